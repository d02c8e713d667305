/*
 * Robolectric tests for launcher folders: home folders in their FolderActivity window, the item
 * bar a long press shows inside a folder, drawer folders saved under the "DRAWER" store, the
 * folder window's guards, moving shortcuts between home and folders, and picking the folder style
 * in settings. Tests write a folder store directly with SerializerTools, rebuild the home pages
 * and tap the folder icon. Robolectric records the activity the tap asks for instead of starting
 * it, so the test builds the recorded FolderActivity intent itself. Assertions read stores back
 * through SerializerTools to check what was saved. The static helpers here are also called from
 * other test classes.
 */
package com.alrera.launcherpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.alrera.launcher.arrangeablegrid.DynamicGridView;
import com.canhub.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableApp;
import fenrafen.FolderSerializableItem;
import fenrafen.HomeSerializable;
import fenrafen.SerializerTools;

@RunWith(RobolectricTestRunner.class)
public class FolderJobsTest {

    /** A home folder opens in its window, launches, reorders by drag, and keeps a new name. */
    @Test
    public void folderWindowLaunchesReordersAndRenames() {
        ComponentName alpha = LauncherTestSupport.installApp("org.example.alpha", "Alpha");
        ComponentName beta = LauncherTestSupport.installApp("org.example.beta", "Beta");
        LauncherTestSupport.skipTutorial();
        // With foldermode 0 and auto colour off, the window takes the full screen and uses these
        // background and label colours; the first asserts below check them.
        PreferenceManager.getDefaultSharedPreferences(LauncherTestSupport.app()).edit().putString("foldermode", "0")
                .putBoolean("folderautocolor", false).putString("foldercolor", "#FF00FF00")
                .putString("folderlabelcolor", "#FFFF0000").commit();
        MainActivity launcher = LauncherTestSupport.startLauncher().get();
        // A shortcut entry has no component: app(null, ...) leaves its fields unset, and its
        // intent goes into appName as a URI string with shortcut set.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/"));
        FolderSerializableApp shortcut = app(null, "Example");
        shortcut.appName = web.toUri(0);
        shortcut.shortcut = true;
        saveHomeFolder(launcher, "Tools", app(alpha, "Alpha"), app(beta, "Beta"), shortcut);

        FolderActivity folder = openHomeFolder(launcher, 0);
        // foldermode 0 fills the screen, in the folder colours the settings give.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, folder.getWindow().getAttributes().height);
        assertEquals(0xFF00FF00, ((ColorDrawable) folder.findViewById(R.id.folder_holder_layout).getBackground()).getColor());
        EditText title = folder.findViewById(R.id.folder_holder_label);
        assertEquals(Color.RED, title.getCurrentTextColor());
        assertEquals("Tools", title.getText().toString());

        DynamicGridView grid = folder.findViewById(R.id.folder_holder_grid);
        View page = MainActivity.getHomePageAt(launcher.homePager.getCurrentItem());
        // The current folder icon view is kept so the wait below can see the home page build a new
        // one.
        View homeFolder = page.findViewWithTag("folder0");
        // Dragging position 1 onto 0 puts Beta before Alpha.
        drag(grid, 1, 0);
        // the drop saves on a background thread, then builds the home folder icon again
        LauncherTestSupport.waitFor(() -> page.findViewWithTag("folder0") != homeFolder);
        assertEquals("Beta", storedHomeFolder(launcher).apps.get(0).appLabel);

        // Position 0 is now Beta, so the tap must start Beta's component.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        assertEquals(beta, shadowOf(launcher).getNextStartedActivity().getComponent());

        // the title takes keys from a keyboard: Delete takes the last letter off
        title.setText("Works");
        // Selection 5 puts the cursor after the last letter of Works, so Delete leaves Work.
        title.setSelection(5);
        title.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        // Tapping the shortcut at position 2 starts its view intent and finishes the folder.
        // Finishing saves the title, and the home icon label is rebuilt from it.
        grid.performItemClick(grid.getChildAt(2), 2, grid.getItemIdAtPosition(2));
        assertEquals(web.getData(), shadowOf(launcher).getNextStartedActivity().getData());
        assertTrue(folder.isFinishing());
        assertEquals("Work", storedHomeFolder(launcher).label);
        assertEquals("Work", ((TextView) page.findViewWithTag("folder0").findViewById(R.id.home_item_label)).getText().toString());
    }

    /**
     * The bar a long press shows inside a folder starts split screen, edits the app (icon from
     * the gallery through the cropper or from an icon pack, restore, app info, label), moves it
     * home and removes it from the folder.
     */
    @Test
    public void folderItemBarSplitsEditsMovesAndRemoves() {
        ComponentName alpha = LauncherTestSupport.installApp("org.example.alpha", "Alpha");
        ComponentName beta = LauncherTestSupport.installApp("org.example.beta", "Beta");
        ComponentName gamma = LauncherTestSupport.installApp("org.example.gamma", "Gamma");
        // The pack is installed before the launcher starts, so the icon source list can offer it.
        ComponentName pack = installIconPack();
        LauncherTestSupport.skipTutorial();
        MainActivity launcher = LauncherTestSupport.startLauncher().get();
        saveHomeFolder(launcher, "Tools", app(alpha, "Alpha"), app(beta, "Beta"), app(gamma, "Gamma"));
        FolderActivity folder = openHomeFolder(launcher, 0);
        DynamicGridView grid = folder.findViewById(R.id.folder_holder_grid);

        // The long press shows the bar with the pressed item's label; the finger stays down for
        // the bar's buttons.
        longPress(grid, 0);
        assertEquals("Alpha", ((TextView) folder.findViewById(R.id.app_label)).getText().toString());
        folder.findViewById(R.id.splitScreen).performClick();
        Intent split = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SplitScreenPickerActivity.class.getName(), split.getComponent().getClassName());
        // Split screen hands the picker the pressed app's package as primaryPackage.
        assertEquals(alpha.getPackageName(), split.getStringExtra("primaryPackage"));

        longPress(grid, 0);
        folder.findViewById(R.id.menu_iv).performClick();
        chooseInSheet(R.id.appEdit);
        Dialog edit = ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.app_edit_icon).performClick();
        // The icon source list's first option opens a picker for result. Returning an image URI to
        // it sends the image on to CropImageActivity.
        clickListItem(ShadowDialog.getLatestDialog(), 0);
        ShadowActivity.IntentForResult gallery = shadowOf(folder).getNextStartedActivityForResult();
        shadowOf(folder).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        assertEquals(CropImageActivity.class.getName(), shadowOf(folder).getNextStartedActivity().getComponent().getClassName());

        edit.findViewById(R.id.app_edit_icon).performClick();
        // The second option leads to the pack list; its first entry starts the pack's picker with
        // the pack's package as name. The returned PNG bytes become the stored appIcon.
        clickListItem(ShadowDialog.getLatestDialog(), 1);
        clickListItem(ShadowDialog.getLatestDialog(), 0);
        ShadowActivity.IntentForResult packIcon = shadowOf(folder).getNextStartedActivityForResult();
        assertEquals(pack.getPackageName(), packIcon.intent.getStringExtra("name"));
        shadowOf(folder).receiveResult(packIcon.intent, Activity.RESULT_OK, new Intent().putExtra("icon", png()));
        assertNotNull(storedHomeFolder(launcher).apps.get(0).appIcon);

        edit.findViewById(R.id.app_edit_menu).performClick();
        // Restore clears the custom icon, leaving appIcon null in the store.
        clickMenuItem(R.id.item_edit_restore);
        assertNull(storedHomeFolder(launcher).apps.get(0).appIcon);
        edit.findViewById(R.id.app_edit_menu).performClick();
        clickMenuItem(R.id.item_edit_app_info);
        // App info opens the settings screen for the app through a package: data URI.
        assertEquals("package:" + alpha.getPackageName(), shadowOf(launcher).getNextStartedActivity().getDataString());
        ((EditText) edit.findViewById(R.id.app_edit_edittext)).setText("First");
        // The label is saved when the edit dialog is dismissed, after idle has run the posted
        // work.
        edit.dismiss();
        LauncherTestSupport.idle();
        assertEquals("First", storedHomeFolder(launcher).apps.get(0).appLabel);

        // Position 1 is Beta. Moving it home appends it as the last app of the current home page
        // and takes it out of the folder.
        longPress(grid, 1);
        folder.findViewById(R.id.menu_iv).performClick();
        chooseInSheet(R.id.moveToHome);
        HomeSerializable home = SerializerTools.loadHomeSerializable(launcher.homePager.getCurrentItem(), launcher.getOrientationString(true), launcher);
        assertEquals(beta.getClassName(), home.apps.get(home.apps.size() - 1).cpAppName);

        // After the move, position 1 is Gamma. Deleting it leaves only First, both in the store
        // and in the grid's adapter.
        longPress(grid, 1);
        folder.findViewById(R.id.delete_iv).performClick();
        List<FolderSerializableApp> left = storedHomeFolder(launcher).apps;
        assertEquals(1, left.size());
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("First", left.get(0).appLabel);
    }

    /**
     * A drawer folder opens from the drawer as folder 0 of page 0 "DRAWER" in the default look (a
     * card, auto colour); its bar reads and saves the drawer store, not the home page's, and with
     * auto-hide an app removed from it comes back to the drawer list.
     */
    @Test
    public void drawerFolderUsesTheDrawerStore() {
        ComponentName alpha = LauncherTestSupport.installApp("org.example.alpha", "Alpha");
        ComponentName beta = LauncherTestSupport.installApp("org.example.beta", "Beta");
        LauncherTestSupport.skipTutorial();
        MainActivity launcher = LauncherTestSupport.startLauncher().get();
        // A home folder is saved too, so the end of the test can show that the drawer folder's
        // changes never touch it.
        saveHomeFolder(launcher, "Home folder", app(beta, "Beta"));
        // saveHomeFolder moved the pager home, so it is set back to the drawer before the drawer
        // folder is built.
        launcher.pager.setCurrentItem(Properties.drawerLocation, false);
        FolderSerializable drawer = new FolderSerializable();
        drawer.folders = new ArrayList<>(List.of(new FolderSerializableItem()));
        drawer.folders.get(0).label = "Drawer folder";
        drawer.folders.get(0).apps = new ArrayList<>(List.of(app(alpha, "Alpha")));
        // Drawer folders are stored as page 0 with the orientation string "DRAWER".
        SerializerTools.serializeFolder(0, drawer, "DRAWER", launcher);
        // Alpha is hidden from the drawer list while it sits in the drawer folder; the assert
        // below confirms it left pacs.
        launcher.hideApp(MainActivity.findPac(alpha.getClassName(), alpha.getPackageName()), true);
        launcher.loadDrawerFolderIcons();
        launcher.drawerAdapter.notifyDataSetChanged();
        LauncherTestSupport.idle();
        assertFalse(MainActivity.pacs.contains(MainActivity.findPac(alpha.getClassName(), alpha.getPackageName())));

        // The drawer folder's tile has tag 0; its open intent carries "DRAWER" as the orientation,
        // which points the window at the drawer store.
        launcher.drawerView.findViewWithTag(0).performClick();
        Intent open = shadowOf(launcher).getNextStartedActivity();
        assertEquals("DRAWER", open.getStringExtra("orientation"));
        FolderActivity folder = Robolectric.buildActivity(FolderActivity.class, open).setup().get();
        assertEquals(folder.getColor(R.color.google_white), ((CardView) folder.findViewById(R.id.folder_holder_cv)).getCardBackgroundColor().getDefaultColor());
        assertEquals(Color.BLACK, ((EditText) folder.findViewById(R.id.folder_holder_label)).getCurrentTextColor());
        DynamicGridView grid = folder.findViewById(R.id.folder_holder_grid);
        longPress(grid, 0);
        assertEquals("Alpha", ((TextView) folder.findViewById(R.id.app_label)).getText().toString());
        // Deleting from a drawer folder empties the drawer store's folder but leaves the home
        // folder's one app. Alpha returns to pacs.
        folder.findViewById(R.id.delete_iv).performClick();

        assertTrue(SerializerTools.loadFolderSerializable(0, "DRAWER", launcher).folders.get(0).apps.isEmpty());
        assertEquals(1, storedHomeFolder(launcher).apps.size());
        assertTrue(MainActivity.pacs.contains(MainActivity.findPac(alpha.getClassName(), alpha.getPackageName())));
        ((EditText) folder.findViewById(R.id.folder_holder_label)).setText("Renamed");
        // Finishing the window saves the new label into the drawer store only; the home folder
        // keeps its own label.
        folder.finish();
        assertEquals("Renamed", SerializerTools.loadFolderSerializable(0, "DRAWER", launcher).folders.get(0).label);
        assertEquals("Home folder", storedHomeFolder(launcher).label);
    }

    /**
     * The folder window's guards: without its extras, or with a folder number past the page's
     * list, it closes without writing any store; with a layout per orientation a configuration
     * change closes a home folder without saving its label; a tap after the folder left the store
     * only shows an error.
     */
    @Test
    public void folderWindowGuards() {
        ComponentName alpha = LauncherTestSupport.installApp("org.example.alpha", "Alpha");
        LauncherTestSupport.skipTutorial();
        // With globalsetup off, a configuration change closes a home folder without saving, as
        // checked below.
        PreferenceManager.getDefaultSharedPreferences(LauncherTestSupport.app()).edit().putBoolean("globalsetup", false).commit();
        MainActivity launcher = LauncherTestSupport.startLauncher().get();
        saveHomeFolder(launcher, "Tools", app(alpha, "Alpha"));
        // The file names in the files dir are taken before the guarded starts, to show afterwards
        // that none was added or removed.
        String[] stores = launcher.getFilesDir().list();

        // Built with no intent, the window has no page, orientation or folder number and finishes
        // during setup.
        assertTrue(Robolectric.buildActivity(FolderActivity.class).setup().get().isFinishing());
        assertArrayEquals(stores, launcher.getFilesDir().list());
        // a folder number past the page's list closes it too
        Intent past = new Intent(launcher, FolderActivity.class).putExtra("page", launcher.homePager.getCurrentItem())
                .putExtra("orientation", launcher.getOrientationString(true)).putExtra("foldernum", 1);
        assertTrue(Robolectric.buildActivity(FolderActivity.class, past).setup().get().isFinishing());

        FolderActivity folder = openHomeFolder(launcher, 0);
        ((EditText) folder.findViewById(R.id.folder_holder_label)).setText("Changed");
        // The new configuration equals the current one, yet the change still closes the window,
        // and the typed label is not saved.
        folder.onConfigurationChanged(new Configuration(folder.getResources().getConfiguration()));
        assertTrue(folder.isFinishing());
        assertEquals("Tools", storedHomeFolder(launcher).label);

        folder = openHomeFolder(launcher, 0);
        // The page's folder list is emptied while the window is open, so the tap finds no folder.
        // It starts nothing and shows the invalid-selection toast.
        FolderSerializable none = new FolderSerializable();
        none.folders = new ArrayList<>();
        SerializerTools.serializeFolder(launcher.homePager.getCurrentItem(), none, launcher.getOrientationString(true), launcher);
        DynamicGridView grid = folder.findViewById(R.id.folder_holder_grid);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertEquals(launcher.getString(R.string.error_invalid_folder_selection), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Moving to home: a shortcut in a folder becomes a home shortcut with its intent, also on a
     * page that holds no shortcuts yet, and leaves the folder.
     */
    @Test
    public void folderShortcutMovesToAPageWithoutShortcuts() {
        LauncherTestSupport.skipTutorial();
        MainActivity launcher = LauncherTestSupport.startLauncher().get();
        FolderSerializableApp shortcut = app(null, "Example");
        shortcut.appName = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/")).toUri(0);
        shortcut.shortcut = true;
        saveHomeFolder(launcher, "Tools", shortcut);
        FolderActivity folder = openHomeFolder(launcher, 0);

        longPress(folder.findViewById(R.id.folder_holder_grid), 0);
        folder.findViewById(R.id.menu_iv).performClick();
        chooseInSheet(R.id.moveToHome);

        HomeSerializable home = SerializerTools.loadHomeSerializable(launcher.homePager.getCurrentItem(), launcher.getOrientationString(true), launcher);
        // The home shortcut keeps the intent string the folder entry held in appName, and the page
        // shows a shortcut0 view.
        assertEquals(shortcut.appName, home.shortcuts.get(0).intent);
        assertNotNull(MainActivity.getHomePageAt(launcher.homePager.getCurrentItem()).findViewWithTag("shortcut0"));
        assertTrue(storedHomeFolder(launcher).apps.isEmpty());
    }

    /**
     * A home shortcut dropped on a home folder leaves the page and joins the folder with
     * its label and icon, and a tap on it in the folder starts its intent.
     */
    @Test
    public void shortcutDroppedOnFolderJoinsIt() {
        LauncherTestSupport.skipTutorial();
        MainActivity launcher = HomeJobsTest.launch().get();
        // newFolder puts a folder on the home page for the shortcut to be dropped on.
        LauncherHandler.newFolder(launcher);
        HomeJobsTest.installShortcut("Site", "https://example.org/");
        // the icon file is written on a background thread
        LauncherTestSupport.waitFor(() -> HomeJobsTest.home(launcher, 0).shortcuts.get(0).getIcon(launcher) != null);
        FolderSerializableItem target = storedHomeFolder(launcher);
        // Adding half the icon size to the folder's stored position drops at the centre of its
        // icon.
        int half = Properties.homePageProp.iconSize / 2;
        HomeJobsTest.dragAndDrop(launcher, "shortcut0", null, target.getxLocation(launcher) + half, target.getyLocation(launcher) + half);

        assertTrue(HomeJobsTest.home(launcher, 0).shortcuts.isEmpty());
        assertNull(HomeJobsTest.page(0).findViewWithTag("shortcut0"));
        FolderSerializableApp joined = storedHomeFolder(launcher).apps.get(0);
        assertTrue(joined.shortcut);
        assertEquals("Site", joined.appLabel);
        assertNotNull(joined.appIcon);
        // a shortcut whose icon file is gone joins without an icon
        HomeJobsTest.installShortcut("Docs", "https://example.org/docs");
        LauncherTestSupport.waitFor(() -> HomeJobsTest.home(launcher, 0).shortcuts.get(0).getIcon(launcher) != null);
        // Every file in customicons is deleted, so the second shortcut's icon file is gone when it
        // is dropped. It joins after Site, at index 1.
        for (File icon : new File(launcher.getApplicationInfo().dataDir, "customicons").listFiles()) {
            icon.delete();
        }
        HomeJobsTest.dragAndDrop(launcher, "shortcut0", null, target.getxLocation(launcher) + half, target.getyLocation(launcher) + half);
        assertEquals("Docs", storedHomeFolder(launcher).apps.get(1).appLabel);
        DynamicGridView grid = openHomeFolder(launcher, 0).findViewById(R.id.folder_holder_grid);
        // Position 0 is Site, so the tap starts its own URL.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        assertEquals(Uri.parse("https://example.org/"), shadowOf(launcher).getNextStartedActivity().getData());
    }

    /** The folder style setting offers the five style previews in a pager; the page picked is the launcher's folder style. */
    @Test
    public void folderStyleIsPickedFromThePreviews() {
        LauncherTestSupport.skipTutorial();
        // The controller is kept because the launcher is rebuilt after settings returns.
        // controller.get() then gives the new instance, which the wait below checks for.
        ActivityController<MainActivity> controller = LauncherTestSupport.startLauncher();
        MainActivity launcher = controller.get();
        SettingsV2 settings = openSettings(launcher);
        tapSetting(settings, R.string.pref_folder_style);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewPager pager = find(chooser.getWindow().getDecorView(), ViewPager.class);
        // The pager holds five style previews and starts on page 0.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // the dialog lays out on the next frame; then the pager shows the preview pages
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Page 3's preview is found by tag 3 once laid out. The positive button saves that page
        // number as the folder style.
        pager.setCurrentItem(3);
        assertNotNull(pager.findViewWithTag(3).findViewById(R.id.folder_style_back));
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LauncherTestSupport.idle();

        settings.finish();
        // The launcher gets settings' result even when it is cancelled, and then rebuilds itself.
        // The wait needs the new instance, its drawer adapter and the grid update finished before
        // reading the style.
        shadowOf(launcher).receiveResult(settings.getIntent(), Activity.RESULT_CANCELED, null);
        LauncherTestSupport.waitFor(() -> controller.get() != launcher && controller.get().drawerAdapter != null && !MainActivity.updatingGrid);
        assertEquals(3, Properties.folderProp.folderStyle);
    }

    /** Opens the settings screen from its drawer entry, as the user does. */
    static SettingsV2 openSettings(MainActivity launcher) {
        // The drawer item for the launcher's own package opens settings for a result. The test
        // builds SettingsV2 from that recorded intent.
        ScreenJobsTest.drawerItem(launcher, launcher.getPackageName()).performClick();
        return Robolectric.buildActivity(SettingsV2.class, shadowOf(launcher).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Taps the settings row with this title. */
    static void tapSetting(SettingsV2 settings, int title) {
        ListView list = settings.getListView();
        // Every row whose title equals the string is clicked, not only the first. A null view is
        // passed, so the click relies on position alone.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (settings.getString(title).equals(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle()))) {
                list.performItemClick(null, i, 0);
            }
        }
    }

    static FolderSerializableApp app(ComponentName component, String label) {
        FolderSerializableApp app = new FolderSerializableApp();
        app.appLabel = label;
        // With a null component, appName and cpAppName stay unset for the caller to fill, as the
        // shortcut tests do.
        if (component != null) {
            app.appName = component.getPackageName();
            app.cpAppName = component.getClassName();
        }
        return app;
    }

    /** Saves a folder with the apps as the home page's first folder and rebuilds the home pages. */
    static void saveHomeFolder(MainActivity launcher, String label, FolderSerializableApp... apps) {
        // The pager goes home first so homePager's current page is the one being written and
        // rebuilt.
        launcher.pager.setCurrentItem(Properties.homeLocation, false);
        FolderSerializable page = new FolderSerializable();
        page.folders = new ArrayList<>();
        FolderSerializableItem folder = new FolderSerializableItem();
        folder.label = label;
        folder.apps = new ArrayList<>(List.of(apps));
        // The folder sits at cell 0, 0, and the page's whole folder list is replaced by this one
        // folder.
        folder.setLocation(0, 0, launcher);
        page.folders.add(folder);
        SerializerTools.serializeFolder(launcher.homePager.getCurrentItem(), page, launcher.getOrientationString(true), launcher);
        // The home pages are rebuilt from the stores, so the folder icon with tag folder0 appears.
        launcher.setUpHomePagesWithNewSystem(true);
    }

    static FolderSerializableItem storedHomeFolder(MainActivity launcher) {
        // This is always the first folder of the current home page and orientation. It throws when
        // the page's list is empty.
        return SerializerTools.loadFolderSerializable(launcher.homePager.getCurrentItem(), launcher.getOrientationString(true), launcher).folders.get(0);
    }

    /** Taps the home folder icon and starts the folder window the tap asked for. */
    static FolderActivity openHomeFolder(MainActivity launcher, int folderNum) {
        // Folder icons are tagged "folder" plus their number; the tap goes to the icon view
        // inside, not the whole cell.
        View folderView = MainActivity.getHomePageAt(launcher.homePager.getCurrentItem()).findViewWithTag("folder" + folderNum);
        folderView.findViewById(R.id.home_item_icon).performClick();
        Intent open = shadowOf(launcher).getNextStartedActivity();
        assertEquals(FolderActivity.class.getName(), open.getComponent().getClassName());
        FolderActivity folder = Robolectric.buildActivity(FolderActivity.class, open).setup().get();
        // idle runs the work the window posted during setup before the test uses it.
        LauncherTestSupport.idle();
        return folder;
    }

    /** Long-presses the item at from, as the grid's listener receives it, and drags it onto to. */
    static void drag(DynamicGridView grid, int from, int to) {
        View start = grid.getChildAt(from);
        // The down touch comes first so the grid knows where the finger is. Then the long-click
        // listener is called directly, without waiting for a timer, and the move and lift at the
        // target's centre drop the item there.
        touch(grid, MotionEvent.ACTION_DOWN, start);
        grid.getOnItemLongClickListener().onItemLongClick(grid, start, from, grid.getItemIdAtPosition(from));
        touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(to));
        touch(grid, MotionEvent.ACTION_UP, grid.getChildAt(to));
    }

    /**
     * Long-presses the item at position. The finger stays down: lifting it would drop the item and
     * save the folder on a background thread while the test goes on with the bar.
     */
    static void longPress(DynamicGridView grid, int position) {
        View item = grid.getChildAt(position);
        touch(grid, MotionEvent.ACTION_DOWN, item);
        grid.getOnItemLongClickListener().onItemLongClick(grid, item, position, grid.getItemIdAtPosition(position));
    }

    private static void touch(View grid, int action, View at) {
        long now = SystemClock.uptimeMillis();
        // Left, right, top and bottom are relative to the grid, the child's parent, so this is the
        // child's centre in the grid's own coordinates.
        MotionEvent event = MotionEvent.obtain(now, now, action, (at.getLeft() + at.getRight()) / 2f, (at.getTop() + at.getBottom()) / 2f, 0);
        grid.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Installs an app that offers itself as an icon pack. */
    static ComponentName installIconPack() {
        ComponentName pack = LauncherTestSupport.installApp("org.example.icons", "Icons");
        // An activity filter for org.adw.launcher.THEMES is what makes the launcher list this app
        // as an icon pack.
        shadowOf(LauncherTestSupport.app().getPackageManager()).addIntentFilterForActivity(pack, new IntentFilter("org.adw.launcher.THEMES"));
        return pack;
    }

    /** An icon as an icon pack's picker returns it. */
    static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 blank bitmap at quality 100 is enough for the launcher to decode and store as
        // an icon.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** Picks the item with the id in the bottom sheet shown last. */
    static void chooseInSheet(int itemId) {
        // The sheet is the latest dialog. Its first GridView is searched for the MenuItem with
        // this id, the first match is clicked, and a missing id fails the test.
        GridView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof MenuItem && ((MenuItem) list.getItemAtPosition(i)).getItemId() == itemId) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no such item in the sheet");
    }

    static void clickListItem(Dialog dialog, int position) {
        // The first ListView in depth-first order is used. idle lets the click's posted work, such
        // as the next dialog, run before the caller reads ShadowDialog again.
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        LauncherTestSupport.idle();
    }

    static void clickMenuItem(int itemId) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the item found in its menu, so the popup
        // never has to be shown.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first and pre-order: the root itself is checked before its children, and null
        // comes back when no view of the type exists.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
