/*
 * Robolectric tests that drive the launcher's home screen as a user would: opening items, dragging
 * them between cells, pages, folders and the search bar's trash, using an item's popup and the
 * long-press main menu, and keeping portrait and landscape layouts apart. Each test starts
 * MainActivity and waits for home page 0 to be laid out. It then feeds long-presses, clicks and
 * synthetic drag events into the view tree and checks both the views and the per-page saved
 * HomeSerializable and FolderSerializable data. Helpers find pages through MainActivity's static
 * pager and page lookup at call time, so they follow page switches and relaunches. Shortcut starts
 * are caught by a LauncherApps shadow whose static record setUp clears before each test.
 */
package com.alrera.launcherpro;

import static com.alrera.launcherpro.LauncherTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alrera.launcher.view.CustomHomeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import fenrafen.FolderSerializable;
import fenrafen.HomeSerializable;
import fenrafen.SerializerTools;

/**
 * Registers RecordingLauncherApps for every test here, so each LauncherApps the launcher obtains
 * uses it in place of the default shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeJobsTest.RecordingLauncherApps.class)
public class HomeJobsTest {

    /** The system's LauncherApps, which cannot start shortcuts on Robolectric: records the start. */
    @Implements(LauncherApps.class)
    public static class RecordingLauncherApps extends ShadowLauncherApps {
        /**
         * Last started shortcut as "package/id", or null if none has started since setUp. It is
         * static so tests can read it without reaching the shadow instance, and so it outlives a
         * single test unless cleared.
         */
        static String started;

        /**
         * Replaces startShortcut; bounds, options and user are ignored, since only which shortcut
         * was asked for is checked.
         */
        @Implementation
        protected void startShortcut(String packageName, String id, Rect bounds, Bundle options, UserHandle user) {
            // For example, package "org.example.store" and id "compose" give
            // "org.example.store/compose", the string launchFromHome and homeItemPopup assert.
            started = packageName + "/" + id;
        }
    }

    @Before
    public void setUp() {
        // Cleared first so a shortcut started in an earlier test cannot make a later assertion
        // pass.
        RecordingLauncherApps.started = null;
        skipTutorial();
    }

    // Helpers shared by the home, widget and placement tests.

    /** Starts the launcher; home pages fill on their first layout. (The apps used are not seeded on home.) */
    static ActivityController<MainActivity> launch() {
        // Pages are filled on their first layout, so until page 0 has a width, lookups by tag
        // would find no items.
        ActivityController<MainActivity> controller = startLauncher();
        waitFor(() -> page(0).getWidth() > 0);
        return controller;
    }

    /** The drawer app menu's "add to home" for an installed app. */
    static void addToHome(MainActivity activity, String pkg) {
        // The click handler below is given only the action id, 0 and null, so the app to add is
        // handed over through this static field, as the drawer menu would set it.
        MainActivity.pacPicked = MainActivity.findPacSpecial(null, pkg);
        activity.appPopupActionClicker(R.id.addToHome, 0, null);
    }

    static HomeSerializable home(MainActivity a, int page) {
        // Loads the saved items of one page for the activity's current orientation string;
        // portrait and landscape are stored apart, as orientationLayoutsAndSensorModes shows with
        // "PORTRAIT" and "LANDSCAPE".
        return SerializerTools.loadHomeSerializable(page, a.getOrientationString(true), a);
    }

    static FolderSerializable folders(MainActivity a, int page) {
        return SerializerTools.loadFolderSerializable(page, a.getOrientationString(true), a);
    }

    static CustomHomeView page(int i) {
        // Static lookup, so after a relaunch it returns the new activity's page rather than one
        // held by an old reference.
        return MainActivity.getHomePageAt(i);
    }

    static CustomHomeView current() {
        // Reads the pager's current item on each call, so after a drop moves the pager to another
        // page, current() and every helper built on it follow.
        return page(MainActivity.homePager.getCurrentItem());
    }

    /** The icon of the item with this tag on the current page (an index for apps, "shortcutN", "folderN"). */
    static View icon(Object tag) {
        // Apps are tagged by their index on the page, so icon(0) is the first app. A missing tag
        // makes findViewWithTag return null and this call throw.
        return current().findViewWithTag(tag).findViewById(R.id.home_item_icon);
    }

    static void send(View target, int action, float x, float y, View local) {
        // The dragged item travels as local state, as in a real drag, so handlers can tell what is
        // being dragged from getLocalState.
        target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).setLocalState(local).build());
    }

    /** Long-presses the item with this tag and returns it. */
    static ViewGroup press(Object tag) {
        // The user presses what is drawn: the frame that lays out new items comes first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Looked up after the idle above, so an item added just before the press is already in the
        // tree.
        ViewGroup item = current().findViewWithTag(tag);
        View pressed = item.findViewById(R.id.home_item_icon);
        // Falls back to the item's first child when it has no home_item_icon. The assertion fails
        // here if no long-click listener consumed the press, not later with a confusing error.
        assertTrue((pressed != null ? pressed : item.getChildAt(0)).performLongClick());
        return item;
    }

    /** Long-presses the item with this tag; DRAG_STARTED reaches the page overlay (which may arm the bar's trash), then each target. */
    static List<View> startDrag(MainActivity a, Object tag) {
        // The pressed item is also passed as the local state of every drag event sent below.
        ViewGroup item = press(tag);
        List<View> targets = new ArrayList<>();
        targets.add(current().findViewById(R.id.float_hold_bg));
        // The overlay at index 0 gets DRAG_STARTED before the trash is looked up, because starting
        // the drag there may be what shows the bar's trash.
        send(targets.get(0), DragEvent.ACTION_DRAG_STARTED, 0, 0, item);
        // The loop rereads targets.size() on each pass, so children appended during the walk are
        // visited too, giving a breadth-first list of the overlay's subtree. For example, an
        // overlay with two children, one of them a group of three, yields six entries.
        for (int i = 0; i < targets.size(); i++) {
            if (targets.get(i) instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) targets.get(i)).getChildCount(); c++) {
                    targets.add(((ViewGroup) targets.get(i)).getChildAt(c));
                }
            }
        }
        // The trash is not inside the overlay, so it is added on its own and only when the custom
        // bar shows one.
        View trashCan = a.actionBar.getCustomView().findViewById(R.id.trash_can);
        if (trashCan != null) {
            targets.add(trashCan);
        }
        // subList(1, …) skips the overlay, which already has DRAG_STARTED; a second start event
        // could reset its state.
        for (View t : targets.subList(1, targets.size())) {
            send(t, DragEvent.ACTION_DRAG_STARTED, 0, 0, item);
        }
        return targets;
    }

    /** Drops on the target with this id, or tag ("i1": dot of page 1), or the page (null); DRAG_ENDED reaches children first. */
    static void drop(List<View> targets, Object target, float x, float y, View local) {
        // Defaults to the overlay when target is null or matches nothing; with several matches the
        // last one in the list wins.
        View on = targets.get(0);
        for (View t : targets) {
            // An Integer target is compared with view ids, and anything else with tags, so R.id
            // values and tags such as "i2" both work.
            if (target != null && (target instanceof Integer ? t.getId() == (Integer) target : target.equals(t.getTag()))) {
                on = t;
            }
        }
        // Only one view receives the drop; the idle lets the work it posts run before the drag
        // ends.
        send(on, DragEvent.ACTION_DROP, x, y, local);
        idle();
        // DRAG_ENDED goes out in reverse list order, so the trash and the deepest children hear it
        // before the overlay that started the drag.
        for (int i = targets.size() - 1; i >= 0; i--) {
            send(targets.get(i), DragEvent.ACTION_DRAG_ENDED, x, y, local);
        }
        idle();
    }

    /** Drags the item with this tag onto the search bar's trash as Android delivers a drag: each event through the window. */
    static void trashInBar(MainActivity a, Object tag) {
        // Unlike startDrag, every event here goes to the decor view, so the window's own dispatch
        // decides from the coordinates which view gets each one.
        View item = press(tag);
        View window = a.getWindow().getDecorView();
        send(window, DragEvent.ACTION_DRAG_STARTED, 0, 0, item);
        // Lets posted work run after the drag starts and before the trash's position is read
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        int[] at = new int[2];
        // Window coordinates of the trash's top-left corner; adding 5 to each puts the point just
        // inside it.
        a.actionBar.getCustomView().findViewById(R.id.trash_can).getLocationInWindow(at);
        // A location event precedes the drop as one would while the finger moves, and each event
        // is followed by idling so its effects land before the next.
        for (int action : new int[]{DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            send(window, action, at[0] + 5, at[1] + 5, item);
            idle();
        }
    }

    static void dragAndDrop(MainActivity a, Object tag, Object target, float x, float y) {
        // Taken before startDrag so the same view is used as the drop's local state.
        View item = current().findViewWithTag(tag);
        drop(startDrag(a, tag), target, x, y, item);
    }

    /** Holds the dragged item still on its own cell until the page's hover timer opens its popup. */
    static View holdForPopup(MainActivity a, Object tag) {
        // The page is captured once so the popup wait below keeps drawing this page even if the
        // pager changes.
        CustomHomeView page = current();
        View item = page.findViewWithTag(tag);
        List<View> targets = startDrag(a, tag);
        // Page coordinates of the item's centre, derived from the margins that position home
        // items; a 48-pixel item at left margin 100 gives x = 124.
        float x = margin(item, true) + item.getWidth() / 2f;
        float y = margin(item, false) + item.getHeight() / 2f;
        // One location event over the item's own cell, and none after it, so the item is held
        // still.
        send(targets.get(0), DragEvent.ACTION_DRAG_LOCATION, x, y, item);
        Bitmap screen = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        // Each poll draws the page into an off-screen bitmap as a frame would, then checks whether
        // editFolder reports its popup open.
        waitFor(() -> {
            page.draw(new Canvas(screen));
            return a.editFolder != null && a.editFolder.isPWopen();
        });
        // Dropping on the overlay at the same point ends the drag; the popup must still be showing
        // afterwards.
        drop(targets, null, x, y, item);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /** Lays a list out tall enough that all its rows are bound. */
    static void layOut(View list) {
        // Fixed 320×2000 pixels so every checklist row is a bound child; a shorter list would
        // leave some apps out of getChildCount().
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
    }

    static int margin(View v, boolean left) {
        // The cast assumes the item's layout params are MarginLayoutParams, which holds for views
        // placed by margins.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        return left ? lp.leftMargin : lp.topMargin;
    }

    /** Long-presses empty home space and picks the main menu entry with this id. */
    static void mainMenu(int itemId) {
        // The long-press goes to the page itself, which stands for empty home space.
        current().performLongClick();
        GridView grid = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
        for (int p = 0; p < grid.getAdapter().getCount(); p++) {
            Object item = grid.getAdapter().getItem(p);
            if (item instanceof MenuItem && ((MenuItem) item).getItemId() == itemId) {
                // The item is clicked by adapter position with a null view, and its position is
                // also passed as the id.
                grid.performItemClick(null, p, p);
                return;
            }
        }
        // Reached only when no menu item in the grid has this id.
        fail("no menu entry " + itemId);
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search in pre-order that returns the first match. The loop condition stops
        // descending once root itself matches, and a non-group or empty group falls through to the
        // root check.
        for (int i = 0; root instanceof ViewGroup && !type.isInstance(root) && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(root) ? type.cast(root) : null;
    }

    /** The INSTALL_SHORTCUT broadcast an app sends to put a shortcut on home. */
    static void installShortcut(String label, String uri) {
        // The app's shortcut is a VIEW intent for the URI under EXTRA_SHORTCUT_INTENT, with the
        // label under EXTRA_SHORTCUT_NAME; the idle lets the receiver run before returning.
        app().sendBroadcast(new Intent("com.android.launcher.action.INSTALL_SHORTCUT").putExtra(Intent.EXTRA_SHORTCUT_NAME, label)
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))));
        idle();
    }

    /** A context of another package, to build that package's ShortcutInfo. */
    static Context contextOf(String pkg) {
        // Only the package name is overridden, so a ShortcutInfo built with this context is owned
        // by that package while everything else uses the app context.
        return new ContextWrapper(app()) {
            @Override
            public String getPackageName() {
                return pkg;
            }
        };
    }

    // The jobs.

    /** A home app icon, an intent shortcut, a pinned shortcut and a home folder each open. */
    @Test
    public void launchFromHome() {
        installApp("org.example.store", "Store");
        MainActivity activity = launch().get();
        // Store is the only app on home, so its index tag is 0.
        addToHome(activity, "org.example.store");
        ShadowActivity shadow = shadowOf(activity);

        icon(0).performClick();
        // getNextStartedActivity consumes each start, so each assertion sees only the start caused
        // by the click before it.
        assertEquals(new ComponentName("org.example.store", "org.example.store.Main"), shadow.getNextStartedActivity().getComponent());

        installShortcut("Site", "https://example.org/");
        icon("shortcut0").performClick();
        assertEquals(Uri.parse("https://example.org/"), shadow.getNextStartedActivity().getData());

        // The pinned shortcut follows the installed one, so it is tagged "shortcut1"; clicking it
        // goes through LauncherApps.startShortcut, which the shadow records.
        activity.savePinnnedShortcut(new DynamicShortcut("compose", "org.example.store", "Compose", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        icon("shortcut1").performClick();
        assertEquals("org.example.store/compose", RecordingLauncherApps.started);

        LauncherHandler.newFolder(activity);
        icon("folder0").performClick();
        Intent folder = shadow.getNextStartedActivity();
        assertEquals(FolderActivity.class.getName(), folder.getComponent().getClassName());
        // The folder activity is told which folder and page to show; -1 defaults make a missing
        // extra fail the check.
        assertEquals(0, folder.getIntExtra("foldernum", -1));
        assertEquals(0, folder.getIntExtra("page", -1));
    }

    /** An app and a shortcut snap to new cells; a second app is trashed in the search bar, the app joins a folder, the folder moves page. */
    @Test
    public void arrangeHomeByDragAndDrop() {
        installApp("org.example.store", "Store");
        installApp("org.example.notes", "Notes");
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        addToHome(activity, "org.example.store");
        CustomHomeView page = page(0);
        // Expected positions are cell centres minus half the icon size.
        int size = Properties.homePageProp.iconSize;
        LauncherHandler.newFolder(activity);
        installShortcut("Site", "https://example.org/");

        Rect cell = page.getGridBounds()[2][1];
        // Dropped near the cell's bottom-left corner, the app must snap to the cell centre: for a
        // cell from 100 to 180 across and an icon of 48, x = 140 − 24 = 116.
        dragAndDrop(activity, 0, null, cell.left + 5, cell.bottom - 5);
        assertEquals(cell.centerX() - size / 2, home(activity, 0).apps.get(0).getxLocation(activity));
        // The saved x and the laid-out top margin are both checked, so data and view must agree.
        assertEquals(cell.top + cell.height() / 2 - size / 2, margin(page.findViewWithTag(0), false));

        Rect other = page.getGridBounds()[1][3];
        dragAndDrop(activity, "shortcut0", null, other.centerX(), other.centerY());
        assertEquals(other.top + other.height() / 2 - size / 2, home(activity, 0).shortcuts.get(0).getyLocation(activity));
        addToHome(activity, "org.example.notes");
        // Notes becomes the second app, index 1, and is trashed through the window as a real drag
        // is delivered.
        trashInBar(activity, 1);

        int fx = folders(activity, 0).folders.get(0).getxLocation(activity) + size / 2;
        // Dropping the app on the centre of folder 0 moves it into the folder and removes it from
        // the page's apps and views.
        dragAndDrop(activity, 0, null, fx, folders(activity, 0).folders.get(0).getyLocation(activity) + size / 2);
        assertEquals("org.example.store", folders(activity, 0).folders.get(0).apps.get(0).appName);
        assertTrue(home(activity, 0).apps.isEmpty());
        assertNull(page.findViewWithTag(0));

        // The target tag "i2" is page 2's dot; the folder leaves page 0's data, reappears on page
        // 2, and the pager moves there.
        dragAndDrop(activity, "folder0", "i2", 5, 5);
        assertTrue(folders(activity, 0).folders.isEmpty());
        assertEquals("org.example.store", folders(activity, 2).folders.get(0).apps.get(0).appName);
        assertNotNull(page(2).findViewWithTag("folder0"));
        assertEquals(2, MainActivity.homePager.getCurrentItem());

        // After a restart page 0 holds no app: the trashed one is gone from the saved data too.
        controller.pause().stop().destroy();
        // The relaunched activity is not kept; the old one is still passed to home() for its
        // orientation string, while page(0) finds the new activity's page.
        launch();
        assertTrue(home(activity, 0).apps.isEmpty());
        assertNull(page(0).findViewWithTag(0));
    }

    /** The item popup launches and pins the app's shortcut, opens split screen, edits and restores, fills a folder, removes. */
    @Test
    public void homeItemPopup() {
        installApp("org.example.store", "Store");
        installApp("org.example.notes", "Notes");
        ComponentName pack = installApp("org.example.pack", "Pack");
        // The intent filter lets the launcher find Pack as an icon pack when it queries for that
        // action.
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(pack, new IntentFilter("org.adw.launcher.THEMES"));
        // A dynamic shortcut owned by Store, which its popup lists first in shortcuts_holder.
        shadowOf(app().getSystemService(LauncherApps.class)).addDynamicShortcut(new ShortcutInfo.Builder(contextOf("org.example.store"), "compose")
                .setShortLabel("Compose").setIntent(new Intent(Intent.ACTION_VIEW)).build());
        MainActivity activity = launch().get();
        addToHome(activity, "org.example.store");
        ShadowActivity shadow = shadowOf(activity);
        CustomHomeView page = page(0);

        ViewGroup shortcuts = holdForPopup(activity, 0).findViewById(R.id.shortcuts_holder);
        shortcuts.getChildAt(0).performClick();
        assertEquals("org.example.store/compose", RecordingLauncherApps.started);
        ((ViewGroup) holdForPopup(activity, 0).findViewById(R.id.shortcuts_holder)).getChildAt(0).performLongClick();
        // A long-click on the popup's shortcut pins it to home as a shortcut that keeps the
        // dynamic shortcut's id.
        assertEquals("compose", home(activity, 0).shortcuts.get(0).pinnedShortcutID);
        assertNotNull(page.findViewWithTag("shortcut0"));

        holdForPopup(activity, 0).findViewById(R.id.homeSplitscreenApp).performClick();
        Intent split = shadow.getNextStartedActivity();
        assertEquals(SplitScreenPickerActivity.class.getName(), split.getComponent().getClassName());
        // The split-screen picker is told which package fills the primary side.
        assertEquals("org.example.store", split.getStringExtra(SplitScreenPickerActivity.EXTRA_PRIMARY_PACKAGE));

        // Edit: a new label, and an icon from the icon pack (Gallery is the other source); then restore both.
        holdForPopup(activity, 0).findViewById(R.id.homeEdit).performClick();
        ((EditText) activity.dialog.findViewById(R.id.app_edit_edittext)).setText("Shop");
        // Opens the icon-source chooser; the next two list clicks pick the source and then the
        // pack.
        activity.dialog.findViewById(R.id.app_edit_icon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The pack picker is started with the pack's package under "name".
        Intent pick = shadow.getNextStartedActivity();
        assertEquals("org.example.pack", pick.getStringExtra("name"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Returns a 16×16 PNG under "icon" as the pack would; the custom icon is saved at once,
        // and the label only once the dialog closes.
        shadow.receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().putExtra("icon", png.toByteArray()));
        assertNotNull(home(activity, 0).apps.get(0).customIconLocation);
        activity.dialog.dismiss();
        idle();
        assertEquals("Shop", home(activity, 0).apps.get(0).appLabel);
        assertEquals("Shop", ((TextView) page.findViewWithTag(0).findViewById(R.id.home_item_label)).getText().toString());

        holdForPopup(activity, 0).findViewById(R.id.homeEdit).performClick();
        // The edit dialog's menu offers restore, which resets both label and icon to the app's
        // own.
        activity.dialog.findViewById(R.id.app_edit_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.item_edit_restore));
        activity.dialog.dismiss();
        idle();
        assertEquals("Store", home(activity, 0).apps.get(0).appLabel);
        assertNull(home(activity, 0).apps.get(0).customIconLocation);

        // A folder's popup adds apps from the checklist.
        LauncherHandler.newFolder(activity);
        // Two folders, so removing the first shows the shift of the second's tag; the idle lets
        // their views be built.
        LauncherHandler.newFolder(activity);
        idle();
        holdForPopup(activity, "folder0").findViewById(R.id.homeAddAppsToFolder).performClick();
        RecyclerView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        layOut(list);
        // Each checkbox is tagged with its app's Pac, so Notes is found by package name, not by
        // row order.
        for (int i = 0; i < list.getChildCount(); i++) {
            View box = list.getChildAt(i).findViewById(R.id.fav_add_checkbox);
            if ("org.example.notes".equals(((Pac) box.getTag()).name)) {
                box.performClick();
            }
        }
        assertEquals("org.example.notes", folders(activity, 0).folders.get(0).apps.get(0).appName);
        // Filling it rebuilt its view after the second folder's; removing it leaves the second as folder0.
        View second = page.findViewWithTag("folder1");
        holdForPopup(activity, "folder0").findViewById(R.id.homeRemove).performClick();
        assertEquals(1, folders(activity, 0).folders.size());
        assertSame(second, page.findViewWithTag("folder0"));

        // Removing the only app empties both the saved list and the page.
        holdForPopup(activity, 0).findViewById(R.id.homeRemove).performClick();
        assertTrue(home(activity, 0).apps.isEmpty());
        assertNull(page.findViewWithTag(0));
    }

    /** A long-press on empty home space offers new folder, add widget, manage screens and settings. */
    @Test
    public void homeMainMenu() {
        MainActivity activity = launch().get();
        ShadowActivity shadow = shadowOf(activity);

        mainMenu(R.id.main_new_folder);
        // A new folder gets the blank folder label as its saved name.
        assertEquals(activity.getString(R.string.folder_label_blank), folders(activity, 0).folders.get(0).label);
        assertNotNull(page(0).findViewWithTag("folder0"));

        mainMenu(R.id.main_add_widget);
        ShadowActivity.IntentForResult widgets = shadow.getNextStartedActivityForResult();
        assertEquals(WidgetSelectActivity.class.getName(), widgets.intent.getComponent().getClassName());
        // The widget picker is started for a result with its own request code, so the result can
        // be routed back to the picker flow.
        assertEquals(ActivityIds.REQUEST_PICK_WIDGET_FROM_WIDGETPICKER, widgets.requestCode);

        mainMenu(R.id.main_manage_screens);
        assertEquals(LayoutArrangerActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Opening the screen manager also sets this static flag.
        assertTrue(MainActivity.isInScreenManager);

        mainMenu(R.id.main_settings);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(SettingsV2.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(ActivityIds.REQUEST_OPEN_SETTINGS, settings.requestCode);
    }

    /** Portrait and landscape keep separate layouts; the chosen sensor mode steers the orientation. */
    @Test
    public void orientationLayoutsAndSensorModes() {
        // commit writes synchronously, so the launch below reads the orientation mode; globalsetup
        // false is part of the setup these launches expect.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("globalsetup", false).putString("orientationmode", "landscapesensor").commit();
        SensorManager sensors = app().getSystemService(SensorManager.class);
        // An accelerometer must exist for the orientation listener to receive the readings sent by
        // tilt().
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // Gravity along positive y is the upright hold; in sensor landscape mode it does not
        // change the requested orientation.
        tilt(sensors, 0, 9.8f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // Gravity on negative x is the turn that must switch the request to reverse landscape.
        tilt(sensors, -9.8f, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());

        LauncherHandler.newFolder(activity);
        // Before rotating, the folder is saved in the portrait layout.
        assertEquals(1, SerializerTools.loadFolderSerializable(0, "PORTRAIT", activity).folders.size());
        rotate(controller, "+land");
        assertEquals("LANDSCAPE", activity.orientationString);
        // The landscape layout starts empty, so the portrait folder is not shown.
        assertNull(page(0).findViewWithTag("folder0"));
        LauncherHandler.newFolder(activity);
        LauncherHandler.newFolder(activity);
        assertEquals(2, SerializerTools.loadFolderSerializable(0, "LANDSCAPE", activity).folders.size());
        // The portrait count stays 1 after two landscape folders, showing the layouts do not share
        // data.
        assertEquals(1, SerializerTools.loadFolderSerializable(0, "PORTRAIT", activity).folders.size());
        assertEquals(Properties.homePageProp.numColumnsLand, page(0).getNumColumns());

        // All sensor modes: the screen follows every turn of the device.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("orientationmode", "allsensor").commit();
        // A fresh launch is needed so the new mode is read at start.
        MainActivity all = launch().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, all.getRequestedOrientation());
        tilt(sensors, -9.8f, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, all.getRequestedOrientation());
    }

    /** An accelerometer reading (x, y), which OrientationEventListener turns into an angle. */
    private static void tilt(SensorManager sensors, float x, float y) {
        // The shadow delivers the reading to every registered listener; the idle lets any posted
        // orientation change run.
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{x, y, 0}).build());
        idle();
    }

    /** Turns the device and waits until the home pages are rebuilt at the new size. */
    static void rotate(ActivityController<MainActivity> controller, String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        // Read after setQualifiers and before the change, so it is the width the rebuilt pages
        // must reach.
        int width = app().getResources().getDisplayMetrics().widthPixels;
        controller.configurationChange(app().getResources().getConfiguration());
        // Waits until page 0 is rebuilt at the new width, so later lookups see the rotated layout.
        waitFor(() -> page(0).getWidth() == width);
    }
}
