/*
 * Robolectric tests that drive the launcher's app drawer: tapping an app, searching, the
 * long-press app menu, drawer folders and hidden apps. Helpers reach a cell by scrolling the
 * drawer's RecyclerView to an adapter position and reading its view holder, and act on menus
 * through the bottom sheet a long press shows. The tests share state through MainActivity's static
 * fields (pacs, hiddenPacs, searchPacks, drawerMode) and the default SharedPreferences. A
 * preference change takes effect only after Properties.updatePreferences or a restart of the
 * launcher. ContactsProvider is registered as the contacts authority, and ShortcutService shadows
 * LauncherApps for the one test that asks for it.
 */
package com.alrera.launcherpro;

import static com.alrera.launcherpro.LauncherTestSupport.app;
import static com.alrera.launcherpro.LauncherTestSupport.idle;
import static com.alrera.launcherpro.LauncherTestSupport.installApp;
import static com.alrera.launcherpro.LauncherTestSupport.skipTutorial;
import static com.alrera.launcherpro.LauncherTestSupport.startLauncher;
import static com.alrera.launcherpro.LauncherTestSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cocosw.bottomsheet.BottomSheet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableApp;
import fenrafen.FolderSerializableItem;
import fenrafen.HomeSerializable;
import fenrafen.SerializerTools;

/**
 * Each test installs its apps and calls skipTutorial before startLauncher, because the apps are
 * listed when the launcher starts.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobsTest {

    /**
     * Tests write keys here such as "drawerstyle" or "searchpackages" with commit(), so each write
     * is finished before the launcher restarts or updatePreferences reads it.
     */
    static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** The drawer cell at an adapter position, laid out as the user sees it. */
    static View drawerCell(MainActivity activity, int position) {
        // The RecyclerView binds holders only for laid-out positions, so without this scroll and
        // the idle below, findViewHolderForAdapterPosition could return null and itemView would
        // throw.
        activity.drawerView.scrollToPosition(position);
        // Runs the pending main-looper work, including the layout pass that follows the scroll.
        idle();
        return activity.drawerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The drawer cell of the listed app with this label (after the drawer folders). */
    static View appCell(MainActivity activity, String label) {
        // Drawer folders come before the apps, so the offset is the item count minus the app
        // count. For example, 1 folder and 7 apps give 8 items, an offset of 1, and the app at
        // pacs index 2 sits at position 3. This only holds while the adapter shows every app in
        // pacs, not search results.
        int folders = activity.drawerAdapter.getItemCount() - MainActivity.pacs.size();
        for (int i = 0; i < MainActivity.pacs.size(); i++) {
            // The first app with a matching label wins. The app installed with an empty label can
            // only be found by "".
            if (MainActivity.pacs.get(i).label.equals(label)) {
                return drawerCell(activity, folders + i);
            }
        }
        // A missing label fails the test with a clear message instead of an index error.
        throw new AssertionError(label + " is not in the drawer");
    }

    /** The bottom sheet a long press in the drawer shows, once it is showing. */
    static BottomSheet shownSheet() {
        // The sheet can appear after the long press returns, so this waits for it. Checking
        // isShowing also skips an older sheet that has already been dismissed.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheet && ShadowDialog.getLatestDialog().isShowing());
        return (BottomSheet) ShadowDialog.getLatestDialog();
    }

    /** Long-presses a drawer cell and taps the item of its menu. */
    static void menu(View cell, int itemId) {
        cell.performLongClick();
        // The sheet's GridView uses the bottom-sheet library's own resource id, and its adapter
        // items are MenuItems.
        GridView items = shownSheet().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by id, not position, because the items shown change with the
            // settings (see appMenuHidesItemsAsSettingsSay).
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                // A null view is enough to run the grid's item-click listener.
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Reached when settings or the app's state have left the item out of the menu.
        throw new AssertionError("no item " + itemId);
    }

    /** Types a search into the drawer's search field; the labels found. */
    static List<String> search(MainActivity activity, String text) {
        // Empties the field first, so every call starts from an empty query.
        activity.searchBar.setText(null);
        activity.searchBar.setText(text);
        // Waits for drawerMode to read 2 before reading searchPacks, so the labels returned belong
        // to this query.
        waitFor(() -> MainActivity.drawerMode == 2);
        List<String> found = new ArrayList<>();
        // The labels keep searchPacks' order, which is the ranking the tests assert.
        for (Pac p : MainActivity.searchPacks) {
            found.add(p.label);
        }
        return found;
    }

    /** Adds a folder with the apps to the saved folders under key (page 0) and shows it. */
    static void addFolder(MainActivity activity, String key, String label, ComponentName... apps) {
        // The folders are saved per page (0) and key, and the load returns null when nothing has
        // been saved yet. In that case a new container starts with an empty list.
        FolderSerializable folders = SerializerTools.loadFolderSerializable(0, key, activity);
        if (folders == null) {
            folders = new FolderSerializable();
            folders.folders = new ArrayList<>();
        }
        FolderSerializableItem folder = new FolderSerializableItem();
        folder.label = label;
        folder.apps = new ArrayList<>();
        // Each component becomes an entry with its package in appName and its class in cpAppName.
        // Passing no components saves an empty folder.
        for (ComponentName c : apps) {
            FolderSerializableApp app = new FolderSerializableApp();
            app.appName = c.getPackageName();
            app.cpAppName = c.getClassName();
            folder.apps.add(app);
        }
        // The folder is appended, so folders added later come after earlier ones in storage.
        // Search results can still order them differently.
        folders.folders.add(folder);
        SerializerTools.serializeFolder(0, folders, key, activity);
        // After saving, the folder icons are reloaded, the adapter is notified and the home pages
        // are rebuilt, so the new folder shows without a restart.
        activity.loadDrawerFolderIcons();
        activity.drawerAdapter.notifyDataSetChanged();
        activity.setUpHomePagesWithNewSystem(true);
        idle();
    }

    /** The result an icon pack returns to the edit dialog (REQUEST_PICK_THEME_ICON). */
    static Intent iconResult(int color) {
        // A one-colour 8×8 bitmap, PNG-encoded under the "icon" extra. The colour only tells one
        // call's icon from another.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return new Intent().putExtra("icon", out.toByteArray());
    }

    /** The phone-number table the drawer search reads: a row per number. */
    public static class ContactsProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Every query gets the same three rows, whatever the uri, selection or arguments.
            // Cameron appears twice with contact id 7, as one contact with two numbers. The search
            // test expects a single Cameron cell.
            MatrixCursor cursor = new MatrixCursor(new String[]{"photo_thumb_uri", "contact_id", "display_name"});
            cursor.addRow(new Object[]{null, "7", "Cameron"});
            cursor.addRow(new Object[]{null, "7", "Cameron"});
            cursor.addRow(new Object[]{null, "8", "Dana"});
            return cursor;
        }
        /**
         * Only query is used by the drawer search. The other operations return nothing.
         */
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The system's shortcut service: each app has one shortcut, "compose"; starts are recorded. */
    @Implements(LauncherApps.class)
    public static class ShortcutService extends ShadowLauncherApps {
        /**
         * A static list that persists between tests, so the test that uses it clears it first.
         */
        static final List<String> started = new ArrayList<>();

        @Implementation
        protected List<ShortcutInfo> getShortcuts(LauncherApps.ShortcutQuery query, UserHandle user) {
            // Any query for any user returns one shortcut, "compose", with the label Compose and a
            // VIEW intent, so every app's menu can offer a dynamic shortcut.
            return Collections.singletonList(new ShortcutInfo.Builder(app(), "compose").setShortLabel("Compose")
                    .setIntent(new Intent(Intent.ACTION_VIEW)).build());
        }

        @Implementation
        protected Drawable getShortcutIconDrawable(ShortcutInfo shortcut, int density) {
            // The shortcut has no icon drawable.
            return null;
        }

        @Implementation
        protected void startShortcut(String pkg, String id, Rect bounds, Bundle options, UserHandle user) {
            // Records "package/id" instead of starting anything. The menu test expects
            // "org.example.beta/compose".
            started.add(pkg + "/" + id);
        }
    }

    /** A tap in the drawer launches the app, in grid and in list style, counted and recorded. */
    @Test
    public void drawerTapLaunchesAppInGridAndListStyle() {
        installApp("org.example.alpha", "Alpha");
        ComponentName beta = installApp("org.example.beta", "Beta");
        skipTutorial();
        ActivityController<MainActivity> controller = startLauncher();
        MainActivity activity = controller.get();
        // The default drawer style gives the grid adapter.
        assertTrue(activity.drawerAdapter instanceof DrawerRecyclerGridAdapter);

        appCell(activity, "Beta").performClick();
        assertEquals(beta, shadowOf(activity).getNextStartedActivity().getComponent());
        // The most-used key is the package name followed directly by the class name, with no
        // separator.
        assertEquals(1, activity.mostUsedPrefs.getInt("org.example.betaorg.example.beta.Main", 0));
        // The launch-times key does use a slash: "package/class".
        assertTrue(app().getSharedPreferences(SplitScreenPickerActivity.PREFS_LAUNCH_TIMES, Context.MODE_PRIVATE)
                .contains("org.example.beta/org.example.beta.Main"));

        // "l" switches to list style. The style is read when the launcher starts, hence the
        // restart below.
        settings().edit().putString("drawerstyle", "l").commit();
        controller.pause().stop().destroy();
        activity = startLauncher().get();
        assertTrue(activity.drawerAdapter instanceof DrawerRecyclerListAdapter);
        // The usage count from the first tap survives the restart as 1, and the second tap raises
        // the stored count to 2.
        assertEquals(1, MainActivity.findPacSpecial("org.example.beta.Main", "org.example.beta").usageCounter);
        appCell(activity, "Beta").performClick();
        assertEquals(beta, shadowOf(activity).getNextStartedActivity().getComponent());
        assertEquals(2, activity.mostUsedPrefs.getInt("org.example.betaorg.example.beta.Main", 0));
    }

    /**
     * Typing searches labels (prefix matches first), package names, hidden apps, drawer
     * folders and contacts as set; a contact result opens it; a launch clears the search.
     */
    @Test
    public void drawerSearchFindsAppsFoldersAndContactsAndClearsAfterLaunch() {
        // Calc matches nothing. Snapcam has "cam" mid-label, Camera starts with it, Tool matches
        // only through its package org.cam.tool, and Camhide is hidden and starts with it.
        installApp("org.example.calc", "Calc");
        ComponentName snap = installApp("org.example.snap", "Snapcam");
        installApp("org.example.camera", "Camera");
        installApp("org.cam.tool", "Tool");
        installApp("org.example.hid", "Camhide");
        // An app is hidden only when both its activity key and its package key are set (see
        // hideAppWritesBothKeysThatLoadingReads).
        settings().edit().putBoolean("searchpackages", true).putBoolean("searchhiddenapps", true).putBoolean("searchcontacts", true)
                .putBoolean("hiddenapporg.example.hid.Main", true).putBoolean("hiddenapporg.example.hid", true).commit();
        // With the permission granted and the provider registered, the contact search returns
        // rows.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        skipTutorial();
        MainActivity activity = startLauncher().get();
        addFolder(activity, "DRAWER", "Cam folder");

        // Camera (prefix) comes before Snapcam. Tool, a package match, follows the label matches.
        // Camhide comes last even though its label starts with "cam", so hidden apps follow the
        // other results.
        assertEquals(asList("Camera", "Snapcam", "Tool", "Camhide"), search(activity, "cam"));
        // Folders, then apps, then contacts (one per contact, however many numbers).
        assertEquals(6, activity.drawerAdapter.getItemCount());
        assertEquals("Cam folder", drawerCell(activity, 0).getContentDescription());
        assertEquals("Cameron", drawerCell(activity, 5).getContentDescription());

        // Position 5 is the contact: 1 folder + 4 apps + 1 Cameron gives the 6 items above.
        // Tapping it views the contact URI with contact id "7" appended.
        drawerCell(activity, 5).performClick();
        Intent contact = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"), contact.getData());

        // Position 0 is the folder and 1 is Camera, so 2 is Snapcam.
        drawerCell(activity, 2).performClick();
        assertEquals(snap, shadowOf(activity).getNextStartedActivity().getComponent());
        // The search is cleared only after the launch, so the looper is advanced 300 ms before
        // checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, MainActivity.drawerMode);
        assertEquals("", activity.searchBar.getText().toString());
        // The full drawer is back: every app plus the one drawer folder.
        assertEquals(MainActivity.pacs.size() + 1, activity.drawerAdapter.getItemCount());
    }

    /** Every item of the drawer app menu does its action for the long-pressed app. */
    @Test
    @Config(shadows = ShortcutService.class)
    public void drawerAppMenuItemsActOnTheApp() {
        // Clears shortcut starts left over from other tests.
        ShortcutService.started.clear();
        installApp("org.example.alpha", "Alpha");
        installApp("org.example.beta", "Beta");
        // "floatsupport" adds the float item that the menu test taps below.
        settings().edit().putBoolean("floatsupport", true).commit();
        skipTutorial();
        MainActivity activity = startLauncher().get();
        activity.pager.setCurrentItem(Properties.drawerLocation, false);
        // The per-app key in the preference stores: package name followed by class name.
        String beta = "org.example.betaorg.example.beta.Main";

        menu(appCell(activity, "Beta"), R.id.addToHome);
        // The home page is loaded for page 0 and the current orientation. The added app is the
        // last entry, and the page holds a view tagged with its index.
        HomeSerializable home = SerializerTools.loadHomeSerializable(0, activity.getOrientationString(true), activity);
        int last = home.apps.size() - 1;
        assertEquals("org.example.beta", home.apps.get(last).appName);
        assertTrue(MainActivity.getHomePageAt(0).findViewWithTag(last) != null);
        menu(appCell(activity, "Beta"), R.id.addToFavorites);
        assertEquals("Beta", SerializerTools.loadFavoritesSerializable(activity).apps.get(0).appLabel);

        // Edit: a label and an icon from an icon pack, saved when the dialog closes ...
        menu(appCell(activity, "Beta"), R.id.appEdit);
        ((EditText) activity.dialog.findViewById(R.id.app_edit_edittext)).setText("Bee");
        // Feeds the result an icon pack would return. The label and icon are saved only when the
        // dialog is dismissed.
        activity.onActivityResult(ActivityIds.REQUEST_PICK_THEME_ICON, Activity.RESULT_OK, iconResult(Color.BLUE));
        activity.dialog.dismiss();
        idle();
        assertEquals("Bee", MainActivity.prefs.getString("label" + beta, null));
        assertTrue(MainActivity.imagePrefs.contains(beta));
        // The cell shows the custom label, while appCell still finds it by "Beta", so the app's
        // own label is unchanged.
        assertEquals("Bee", ((TextView) appCell(activity, "Beta").findViewById(R.id.icon_text)).getText().toString());
        // ... and restored from the edit menu.
        menu(appCell(activity, "Beta"), R.id.appEdit);
        // Opens the edit dialog's popup menu. Restore is then run through the popup's listener
        // directly.
        activity.appEditActionClicked(activity.dialog.findViewById(R.id.app_edit_menu));
        PopupMenu editMenu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(editMenu).getOnMenuItemClickListener().onMenuItemClick(editMenu.getMenu().findItem(R.id.item_edit_restore));
        activity.dialog.dismiss();
        idle();
        // Restore removes both the saved label and the saved icon.
        assertFalse(MainActivity.prefs.contains("label" + beta) || MainActivity.imagePrefs.contains(beta));
        assertEquals("Beta", MainActivity.findPacSpecial(null, "org.example.beta").getCustomLabel());

        menu(appCell(activity, "Beta"), R.id.appInfo);
        Intent info = shadowOf(activity).getNextStartedActivity();
        // Action and data are joined so one assertion checks both.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS package:org.example.beta", info.getAction() + " " + info.getData());
        menu(appCell(activity, "Beta"), R.id.appUninstall);
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE + " package:org.example.beta", uninstall.getAction() + " " + uninstall.getData());
        menu(appCell(activity, "Beta"), R.id.splitScreen);
        Intent split = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplitScreenPickerActivity.class.getName(), split.getComponent().getClassName());
        assertEquals("org.example.beta", split.getStringExtra(SplitScreenPickerActivity.EXTRA_PRIMARY_PACKAGE));
        menu(appCell(activity, "Beta"), R.id.floatTheApp);
        Intent floating = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.beta.Main", floating.getComponent().getClassName());
        // Floating launches the app's own activity with FLAG_ACTIVITY_LAUNCH_ADJACENT set.
        assertTrue((floating.getFlags() & Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT) != 0);
        menu(appCell(activity, "Beta"), R.id.dynamic_shortcut);
        assertEquals(asList("org.example.beta/compose"), ShortcutService.started);

        // Hiding moves the app from pacs to hiddenPacs and writes both keys. This test adds no
        // folders, so the adapter count equals pacs.size().
        menu(appCell(activity, "Beta"), R.id.appHide);
        Pac hidden = MainActivity.findPacSpecial(null, "org.example.beta");
        assertTrue(MainActivity.hiddenPacs.contains(hidden) && !MainActivity.pacs.contains(hidden));
        assertTrue(MainActivity.globalPrefs.getBoolean("hiddenapporg.example.beta.Main", false)
                && MainActivity.globalPrefs.getBoolean("hiddenapporg.example.beta", false));
        assertEquals(MainActivity.pacs.size(), activity.drawerAdapter.getItemCount());
    }

    /**
     * The bar's New folder on the drawer page adds an empty drawer folder, which opens, is
     * renamed and re-iconed, takes apps from the checklist (hidden from the drawer with auto-hide)
     * and is removed, which gives its apps back. A locked desktop offers no new folder.
     */
    @Test
    public void drawerFolderOpensEditsTakesAppsAndIsRemoved() {
        // Installs Alpha, Beta, an unlabelled app and five more, enough apps for the checklist to
        // scroll.
        ChecklistJobsTest.installChecklistApps();
        skipTutorial();
        MainActivity activity = startLauncher().get();
        activity.pager.setCurrentItem(Properties.drawerLocation, false);
        idle();
        // performIdentifierAction returns true when the toolbar menu handles New folder.
        assertTrue(activity.toolbar.getMenu().performIdentifierAction(R.id.main_new_folder, 0));
        // The new, empty folder is cell 0 and carries the blank folder label.
        assertEquals(activity.getString(R.string.folder_label_blank), drawerCell(activity, 0).getContentDescription());

        drawerCell(activity, 0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(FolderActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("DRAWER", open.getStringExtra("orientation"));
        // Opening a drawer folder starts FolderActivity with orientation "DRAWER" and foldernum 0.
        assertEquals(0, open.getIntExtra("foldernum", -1));

        menu(drawerCell(activity, 0), R.id.drawerEdit);
        ((EditText) activity.dialog.findViewById(R.id.app_edit_edittext)).setText("Jobs");
        activity.onActivityResult(ActivityIds.REQUEST_PICK_THEME_ICON, Activity.RESULT_OK, iconResult(Color.GREEN));
        activity.dialog.dismiss();
        idle();
        // Reads the folder back from storage, so the checks below test what was saved, not only
        // what is shown.
        FolderSerializableItem folder = SerializerTools.loadFolderSerializable(0, "DRAWER", activity).folders.get(0);
        assertEquals("Jobs", folder.label);
        assertTrue(folder.icon != null);
        assertEquals("Jobs", drawerCell(activity, 0).getContentDescription());

        menu(drawerCell(activity, 0), R.id.drawerAdd);
        RecyclerView checklist = ShadowDialog.getLatestDialog().findViewById(R.id.add_apps_recycler);
        // Unlike tickChecklist, this loop does not stop at the first match, so it ticks every row
        // labelled Beta. Here there is just one.
        for (int i = 0; i < checklist.getAdapter().getItemCount(); i++) {
            checklist.scrollToPosition(i);
            idle();
            View row = checklist.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(R.id.fav_app_text)).getText().toString().equals("Beta")) {
                row.findViewById(R.id.fav_add_checkbox).performClick();
            }
        }
        folder = SerializerTools.loadFolderSerializable(0, "DRAWER", activity).folders.get(0);
        assertEquals(1, folder.apps.size());
        assertEquals("org.example.beta", folder.apps.get(0).appName);
        Pac betaPac = MainActivity.findPacSpecial(null, "org.example.beta");
        // With auto-hide, an app placed in a drawer folder moves out of pacs and into hiddenPacs.
        assertTrue(MainActivity.hiddenPacs.contains(betaPac) && !MainActivity.pacs.contains(betaPac));
        // Runs the fast-scroll-through-empty-search path on this folder's checklist too.
        ChecklistJobsTest.fastScrollThroughEmptySearch();
        ShadowDialog.getLatestDialog().dismiss();

        // Removing the folder empties the saved list and returns its app to the drawer.
        menu(drawerCell(activity, 0), R.id.drawerRemove);
        assertTrue(SerializerTools.loadFolderSerializable(0, "DRAWER", activity).folders.isEmpty());
        assertTrue(MainActivity.pacs.contains(betaPac) && !MainActivity.hiddenPacs.contains(betaPac));
        // With a default of true, a false result means the key was written as false, not just left
        // missing.
        assertFalse(MainActivity.globalPrefs.getBoolean("hiddenapporg.example.beta", true));
        assertEquals(MainActivity.pacs.size(), activity.drawerAdapter.getItemCount());

        // Sets the lock directly and rebuilds the toolbar menu, so the next check sees the locked
        // state.
        Properties.controls.lockDesktop = true;
        activity.invalidateOptionsMenu();
        idle();
        assertNull(activity.toolbar.getMenu().findItem(R.id.main_new_folder));
    }

    /**
     * Search rules: prefix matches rank before other matches (folders too); package names and
     * hidden apps are searched only when set; first-letter search keeps prefix matches only.
     */
    @Test
    public void searchRanksPrefixFirstAndFollowsItsOptions() {
        // Aircam has "cam" mid-label, Camera starts with it, Tool matches only through its package
        // cam.example.tool, and Camhide is hidden.
        installApp("org.example.air", "Aircam");
        installApp("org.example.camera", "Camera");
        installApp("cam.example.tool", "Tool");
        installApp("org.example.hid", "Camhide");
        settings().edit().putBoolean("hiddenapporg.example.hid.Main", true).putBoolean("hiddenapporg.example.hid", true).commit();
        skipTutorial();
        MainActivity activity = startLauncher().get();
        addFolder(activity, "DRAWER", "Old cams");
        addFolder(activity, "DRAWER", "Cameras");

        // By default package names and hidden apps are not searched, so only the two label matches
        // come back, prefix first.
        assertEquals(asList("Camera", "Aircam"), search(activity, "cam"));
        // 4 items = 2 folders + 2 apps. Cameras, a prefix match added later, ranks before Old
        // cams.
        assertEquals(4, activity.drawerAdapter.getItemCount());
        assertEquals("Cameras", drawerCell(activity, 0).getContentDescription());
        assertEquals("Old cams", drawerCell(activity, 1).getContentDescription());

        // First-letter search drops Aircam and Old cams. With package search on, Tool enters
        // through its package prefix "cam.".
        settings().edit().putBoolean("firstlettersearch", true).putBoolean("searchpackages", true).commit();
        Properties.updatePreferences(activity);
        assertEquals(asList("Camera", "Tool"), search(activity, "cam"));
        // 3 items = Cameras + Camera + Tool.
        assertEquals(3, activity.drawerAdapter.getItemCount());
        assertEquals("Cameras", drawerCell(activity, 0).getContentDescription());
        settings().edit().putBoolean("searchhiddenapps", true).commit();
        Properties.updatePreferences(activity);
        // With hidden apps searched, Camhide comes after the visible results.
        assertEquals(asList("Camera", "Tool", "Camhide"), search(activity, "cam"));
    }

    /**
     * Hiding rules: loading hides an app only when both its activity and package keys are set;
     * hideApp writes both, so the app stays hidden when the apps load again, and clears both.
     */
    @Test
    public void hideAppWritesBothKeysThatLoadingReads() {
        installApp("org.example.alpha", "Alpha");
        installApp("org.example.beta", "Beta");
        // Only the activity key is set, so Beta stays in pacs.
        settings().edit().putBoolean("hiddenapporg.example.beta.Main", true).commit();
        skipTutorial();
        MainActivity activity = startLauncher().get();
        assertTrue(MainActivity.pacs.contains(MainActivity.findPacSpecial(null, "org.example.beta")));

        // hideApp writes both keys. RefreshDrawer reloads the apps, and waiting for updatingGrid
        // to be false makes sure the reload has finished.
        activity.hideApp(MainActivity.findPacSpecial(null, "org.example.alpha"), true);
        new MainActivity.RefreshDrawer(activity).execute();
        waitFor(() -> !MainActivity.updatingGrid);
        Pac alpha = MainActivity.findPacSpecial(null, "org.example.alpha");
        assertTrue(MainActivity.hiddenPacs.contains(alpha) && !MainActivity.pacs.contains(alpha));
        assertEquals(MainActivity.pacs.size(), activity.drawerAdapter.getItemCount());

        // Unhiding clears both keys, so the next reload hides nothing.
        activity.hideApp(alpha, false);
        new MainActivity.RefreshDrawer(activity).execute();
        waitFor(() -> !MainActivity.updatingGrid);
        assertTrue(MainActivity.hiddenPacs.isEmpty());
    }

    /** The ids of the app menu's items for the drawer cell, as its long press shows them. */
    static List<Integer> menuItems(View cell) {
        // Reads the sheet's menu in its order, then dismisses the sheet so the next long press
        // shows a new one.
        cell.performLongClick();
        BottomSheet sheet = shownSheet();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < sheet.getMenu().size(); i++) {
            ids.add(sheet.getMenu().getItem(i).getItemId());
        }
        sheet.dismiss();
        idle();
        return ids;
    }

    /**
     * Menu rules (DrawerLongClickListener): split screen needs its support, float needs both
     * supports, favorites the sidebar, home an unlocked desktop; no hide for a hidden app; Icon
     * Pack Studio only when installed.
     */
    @Test
    public void appMenuHidesItemsAsSettingsSay() {
        installApp("org.example.alpha", "Alpha");
        skipTutorial();
        MainActivity activity = startLauncher().get();
        // By default the menu has no float item and no icon-pack item, while split screen is
        // present.
        assertEquals(asList(R.id.addToHome, R.id.addToFavorites, R.id.appEdit, R.id.appInfo, R.id.appUninstall,
                R.id.appHide, R.id.splitScreen), menuItems(appCell(activity, "Alpha")));

        // Installing this package and turning float support on adds the float and icon-pack items
        // at the end.
        installApp("ginlemon.iconpackstudio", "Studio");
        settings().edit().putBoolean("floatsupport", true).commit();
        Properties.updatePreferences(activity);
        assertEquals(asList(R.id.addToHome, R.id.addToFavorites, R.id.appEdit, R.id.appInfo, R.id.appUninstall,
                R.id.appHide, R.id.splitScreen, R.id.floatTheApp, R.id.iconPackStudio), menuItems(appCell(activity, "Alpha")));

        // These settings turn off split screen, the sidebar (so no favorites) and home (the
        // desktop is locked), and let hidden apps be searched.
        settings().edit().putBoolean("splitscreensupport", false).putBoolean("disablesidebar", true)
                .putBoolean("lockdesktop", true).putBoolean("searchhiddenapps", true).commit();
        Properties.updatePreferences(activity);
        activity.hideApp(MainActivity.findPacSpecial(null, "org.example.alpha"), true);
        // Searching finds the now-hidden Alpha at position 0 (this test adds no folders). Its menu
        // has no Hide item.
        search(activity, "alp");
        assertEquals(asList(R.id.appEdit, R.id.appInfo, R.id.appUninstall, R.id.iconPackStudio), menuItems(drawerCell(activity, 0)));
    }
}
