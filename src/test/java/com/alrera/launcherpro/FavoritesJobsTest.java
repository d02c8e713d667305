/*
 * Robolectric tests that drive the launcher's favorites sidebar with real touch events and menu
 * choices, then check the stored favorites list that labels reads back. Each test installs apps,
 * skips the tutorial and writes gesture preferences before starting the launcher. It then opens
 * the drawer that holds the sidebar list and lets settle run the main looper, so long-press timers
 * and the drop animation finish before any assertion. touch turns a view's window position into an
 * event sent through the decor view, so the drawer and the list both handle it as they would a
 * finger. Assertions also read static state on MainActivity and SetupLayouts, such as the sidebar
 * list view and the current action bar number.
 */
package com.alrera.launcherpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import fenrafen.FavoritesSerializable;
import fenrafen.FavoritesSerializableApp;
import fenrafen.SerializerTools;

@RunWith(RobolectricTestRunner.class)
public class FavoritesJobsTest {

    /**
     * The favorites sidebar opens, launches, reorders by a long-press drag, edits the label
     * and icon of the picked entry, removes it, and a flick down runs its gesture; an entry whose
     * package cannot be launched fails with a message.
     */
    @Test
    public void favoritesSidebarReordersEditsRemovesAndLaunches() {
        ComponentName store = LauncherTestSupport.installApp("com.android.vending", "Play Store");
        LauncherTestSupport.installApp("com.google.android.gm", "Gmail");
        ComponentName maps = LauncherTestSupport.installApp("com.google.android.apps.maps", "Maps");
        FolderJobsTest.installIconPack();
        LauncherTestSupport.skipTutorial();
        // The flick-down gesture is set to open the drawer before the launcher starts, so the
        // plain downward flick later in this test moves the pager to the drawer page.
        PreferenceManager.getDefaultSharedPreferences(LauncherTestSupport.app()).edit().putString("favgesturedown", "drawer").commit();
        MainActivity launcher = LauncherTestSupport.startLauncher().get();
        // The stored favorites start as the installed apps in install order; the drag below
        // reorders them.
        assertEquals(List.of("Play Store", "Gmail", "Maps"), labels(launcher));

        // Opening without animation lets the settle that follows lay out all three rows before
        // their positions are read.
        launcher.drawerLayout.openDrawer(MainActivity.favoritesListView, false);
        settle();
        assertEquals(3, MainActivity.favoritesListView.getChildCount());
        assertEquals(SetupLayouts.ACTIONBAR_FAVORITES, SetupLayouts.actionBarNum);
        // The third row (Maps) is held at half its height through settle, which makes it a long
        // press that picks the entry and switches the action bar. It is then dropped 2 pixels
        // below the top of the first row, ending as Maps, Play Store, Gmail.
        View from = MainActivity.favoritesListView.getChildAt(2);
        View to = MainActivity.favoritesListView.getChildAt(0);
        touch(launcher, MotionEvent.ACTION_DOWN, from, 0, from.getHeight() / 2);
        settle();
        assertEquals(SetupLayouts.ACTIONBAR_FAVORITE_SELECTED, SetupLayouts.actionBarNum);
        touch(launcher, MotionEvent.ACTION_MOVE, to, 0, 2);
        touch(launcher, MotionEvent.ACTION_UP, to, 0, 2);
        settle();
        assertEquals(List.of("Maps", "Play Store", "Gmail"), labels(launcher));

        // Edit and delete act on the entry the long press picked, which is still Maps after the
        // drop.
        launcher.onOptionsItemSelected(new RoboMenuItem(R.id.main_favorite_edit));
        Dialog edit = ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.app_edit_icon).performClick();
        // The icon source list's second option leads to the icon pack list, whose first entry is
        // the pack installed above; its picker is answered with a PNG as a result.
        FolderJobsTest.clickListItem(ShadowDialog.getLatestDialog(), 1);
        FolderJobsTest.clickListItem(ShadowDialog.getLatestDialog(), 0);
        ShadowActivity.IntentForResult packIcon = shadowOf(launcher).getNextStartedActivityForResult();
        shadowOf(launcher).receiveResult(packIcon.intent, Activity.RESULT_OK, new Intent().putExtra("icon", FolderJobsTest.png()));
        // The icon is written under customicons with a name built from fav, the entry's package
        // name, its class name and 0; deleting the entry must remove this file again.
        File icon = new File(launcher.getApplicationInfo().dataDir + "/customicons/fav" + maps.getPackageName() + maps.getClassName() + "0");
        assertTrue(icon.exists());
        ((EditText) edit.findViewById(R.id.app_edit_edittext)).setText("Atlas");
        // Dismissing the edit dialog is what saves the typed label; idle lets that save run before
        // the store is read.
        edit.dismiss();
        LauncherTestSupport.idle();
        assertEquals(List.of("Atlas", "Play Store", "Gmail"), labels(launcher));

        // Deleting the picked entry also drops the selection, so the bar goes back to the plain
        // favorites bar.
        launcher.onOptionsItemSelected(new RoboMenuItem(R.id.main_favorite_delete));
        assertEquals(List.of("Play Store", "Gmail"), labels(launcher));
        assertFalse(icon.exists());
        assertEquals(SetupLayouts.ACTIONBAR_FAVORITES, SetupLayouts.actionBarNum);

        // A press at the top of the first row, lifted numtodp(60) pixels lower with no sideways
        // move, counts as a downward flick and runs favgesturedown, which is drawer here.
        View first = MainActivity.favoritesListView.getChildAt(0);
        touch(launcher, MotionEvent.ACTION_DOWN, first, 0, 0);
        touch(launcher, MotionEvent.ACTION_UP, first, 0, Properties.numtodp(60, launcher));
        LauncherTestSupport.idle();
        assertEquals(Properties.drawerLocation, launcher.pager.getCurrentItem());

        // After the delete, the first row is Play Store, so the tap starts its component.
        MainActivity.favoritesListView.performItemClick(MainActivity.favoritesListView.getChildAt(0), 0, 0);
        assertEquals(store, shadowOf(launcher).getNextStartedActivity().getComponent());

        // The stored entry is rewritten to an uninstalled package with class name NULL; the next
        // tap reads this store, cannot launch it and shows the failed toast.
        FavoritesSerializable favorites = SerializerTools.loadFavoritesSerializable(launcher);
        favorites.apps.get(0).appName = "org.example.gone";
        favorites.apps.get(0).cpAppName = "NULL";
        SerializerTools.serializeFavorites(favorites, launcher);
        MainActivity.favoritesListView.performItemClick(MainActivity.favoritesListView.getChildAt(0), 0, 0);
        assertEquals(launcher.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
    }

    /** Only a vertical flick runs a gesture: one drifting sideways runs none, a flick up its own. */
    @Test
    public void onlyQuickFlicksRunGestures() {
        LauncherTestSupport.installApp("com.android.vending", "Play Store");
        LauncherTestSupport.skipTutorial();
        // Down and up are set to different actions so the test can tell which gesture, if any,
        // ran.
        PreferenceManager.getDefaultSharedPreferences(LauncherTestSupport.app()).edit()
                .putString("favgesturedown", "browser").putString("favgestureup", "drawer").commit();
        MainActivity launcher = LauncherTestSupport.startLauncher().get();
        launcher.drawerLayout.openDrawer(MainActivity.favoritesListView, false);
        settle();
        View entry = MainActivity.favoritesListView.getChildAt(0);
        int flick = Properties.numtodp(60, launcher);

        touch(launcher, MotionEvent.ACTION_DOWN, entry, 0, 0);
        // This lift is 2 * flick to the right and flick down, so it drifts more sideways than it
        // falls; no gesture runs and the pager stays on the home page.
        touch(launcher, MotionEvent.ACTION_UP, entry, 2 * flick, flick);
        assertEquals(Properties.homeLocation, launcher.pager.getCurrentItem());

        // Pressing flick pixels down and lifting at the top is an upward flick, which runs
        // favgestureup and moves the pager to the drawer.
        touch(launcher, MotionEvent.ACTION_DOWN, entry, 0, flick);
        touch(launcher, MotionEvent.ACTION_UP, entry, 0, 0);
        LauncherTestSupport.idle();
        assertEquals(Properties.drawerLocation, launcher.pager.getCurrentItem());
    }

    /**
     * Labels come from the saved favorites store, not the list view, so the assertions check what
     * was persisted.
     */
    private static List<String> labels(MainActivity launcher) {
        List<String> labels = new ArrayList<>();
        for (FavoritesSerializableApp app : SerializerTools.loadFavoritesSerializable(launcher).apps) {
            labels.add(app.appLabel);
        }
        return labels;
    }

    /**
     * Runs a second of the main looper a few milliseconds at a time, so the long-press timer fires
     * and the drop animation of the list, which posts itself again until its time is up, ends.
     */
    private static void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // 250 steps of 4 ms make the one second. Each step runs at most 20 due tasks, so a task
        // that keeps posting itself cannot hold one step forever.
        for (int step = 0; step < 250; step++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(4));
            for (int i = 0; i < 20 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
        }
    }

    /** A touch on the window at dx, dy from the top middle of the view. */
    private static void touch(MainActivity launcher, int action, View view, int dx, int dy) {
        int[] at = new int[2];
        // getLocationInWindow gives the view's top-left in window coordinates, which is what the
        // decor view expects. Half the width centres x; dy is measured from the view's top.
        view.getLocationInWindow(at);
        // Down time and event time are both now, so each event reads as a fresh touch at this
        // moment; the long press comes from the looper time settle advances.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f + dx, at[1] + dy, 0);
        // Dispatching from the decor view, not the list, lets the drawer layout see the touch and
        // intercept it first, as it would for a real finger.
        launcher.getWindow().getDecorView().dispatchTouchEvent(event);
        // The event came from MotionEvent's pool, so it is recycled once dispatch has returned.
        event.recycle();
    }
}
