package com.alrera.launcherpro;

import static com.alrera.launcherpro.DrawerJobsTest.settings;
import static com.alrera.launcherpro.LauncherTestSupport.idle;
import static com.alrera.launcherpro.LauncherTestSupport.installApp;
import static com.alrera.launcherpro.LauncherTestSupport.skipTutorial;
import static com.alrera.launcherpro.LauncherTestSupport.startLauncher;
import static com.alrera.launcherpro.LauncherTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.TextView;

import com.alrera.launcher.view.CustomHomeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActionBarGestureJobsTest {

    /** Sends a touch event to the view as the window would. */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Lets the bar's show or hide animation finish. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * The bar hides on the page set to hide it and a pull on that page brings it back; it
     * switches to search, trash (while dragging), find and favorite-selected modes; the window
     * is set up fullscreen with a transparent navigation bar.
     */
    @Test
    public void actionBarAutoHidesAndSwitchesModes() {
        installApp("com.android.vending", "Store");
        settings().edit().putBoolean("hidesearchbardrawer", true)
                .putBoolean("fullscreen", true).putBoolean("transparentnav", true).commit();
        skipTutorial();
        MainActivity activity = startLauncher().get();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
        assertEquals(Color.TRANSPARENT, activity.getWindow().getNavigationBarColor());
        View bar = (View) activity.toolbar.getParent();
        assertFalse(MainActivity.actionBarControls.isHidden());

        // Auto-hide on the drawer page; a pull down there shows the bar again.
        activity.pager.setCurrentItem(Properties.drawerLocation, false);
        settle();
        assertTrue(MainActivity.actionBarControls.isHidden());
        assertEquals(0f, bar.getAlpha(), 0);
        View drawerPage = activity.findViewById(R.id.app_drawer_holder);
        float pull = Properties.numtodp(80, activity);
        touch(drawerPage, MotionEvent.ACTION_DOWN, 50, 100);
        touch(drawerPage, MotionEvent.ACTION_MOVE, 50, 100 + pull);
        touch(drawerPage, MotionEvent.ACTION_UP, 50, 100 + pull);
        settle();
        assertFalse(MainActivity.actionBarControls.isHidden());
        assertEquals(1f, bar.getAlpha(), 0);

        // Search mode while the search field has the focus; its clear button ends it.
        activity.searchBar.requestFocus();
        assertEquals(SetupLayouts.ACTIONBAR_SEARCH, SetupLayouts.actionBarNum);
        assertFalse(activity.drawerToggle.isDrawerIndicatorEnabled());
        activity.searchBar.setText("st");
        waitFor(() -> MainActivity.drawerMode == 2);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(0, MainActivity.drawerMode);
        assertEquals(SetupLayouts.ACTIONBAR_NORMAL, SetupLayouts.actionBarNum);

        // Trash mode while a home app is dragged.
        activity.pager.setCurrentItem(Properties.homeLocation, false);
        settle();
        CustomHomeView page = MainActivity.getHomePageAt(0);
        // The first start seeds home in the background.
        waitFor(() -> page.findViewWithTag(0) != null);
        View holder = page.findViewWithTag(0);
        holder.findViewById(R.id.home_item_icon).performLongClick();
        page.findViewById(R.id.float_hold_bg).dispatchDragEvent(DragEventBuilder.newBuilder()
                .setAction(DragEvent.ACTION_DRAG_STARTED).setLocalState(holder).build());
        idle();
        assertEquals(SetupLayouts.ACTIONBAR_TRASH, SetupLayouts.actionBarNum);
        assertNotNull(activity.actionBar.getCustomView().findViewById(R.id.trash_can));

        // Find mode from the browser's tab list, left with back.
        activity.pager.setCurrentItem(Properties.browserLocation, false);
        waitFor(() -> activity.webLayout.findViewById(R.id.browser_page) != null);
        activity.browserFooterClicked(activity.browserListView.findViewById(R.id.browser_find_on_page));
        assertEquals(SetupLayouts.ACTIONBAR_FIND, SetupLayouts.actionBarNum);
        assertNotNull(activity.actionBar.getCustomView().findViewById(R.id.find_searchbar));
        activity.onBackPressed();
        assertEquals(SetupLayouts.ACTIONBAR_BROWSER, SetupLayouts.actionBarNum);

        // Favorite-selected mode on a long press in the favorites list.
        activity.pager.setCurrentItem(Properties.homeLocation, false);
        activity.drawerLayout.openDrawer(MainActivity.favoritesListView);
        settle();
        View first = MainActivity.favoritesListView.getChildAt(0);
        touch(MainActivity.favoritesListView, MotionEvent.ACTION_DOWN, first.getWidth() / 2f, first.getTop() + first.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        assertEquals(SetupLayouts.ACTIONBAR_FAVORITE_SELECTED, SetupLayouts.actionBarNum);
        assertEquals("Store", ((TextView) activity.actionBar.getCustomView()).getText().toString());
        assertEquals(Properties.appProp.actionBarItemColor, ((TextView) activity.actionBar.getCustomView()).getCurrentTextColor());
    }

    /**
     * A quick swipe past the first page (home) runs "gestureright", whose page stays, and
     * vertical flicks on the favorites run "favgesturedown" and "favgestureup", each as set.
     */
    @Test
    public void edgeSwipeAndFavoritesFlicksRunTheirGestures() {
        installApp("com.android.vending", "Store");
        settings().edit()
                .putInt("homeLocation", 0).putInt("drawerLocation", 1).putInt("browserLocation", 2)
                .putString("gestureright", "drawer").putString("favgesturedown", "settings")
                .putString("favgestureup", "browser").commit();
        skipTutorial();
        MainActivity activity = startLauncher().get();
        assertEquals(0, activity.pager.getCurrentItem());

        float swipe = Properties.numtodp(60, activity);
        touch(activity.pager, MotionEvent.ACTION_DOWN, 20, 300);
        touch(activity.pager, MotionEvent.ACTION_MOVE, 20 + swipe / 2, 305);
        touch(activity.pager, MotionEvent.ACTION_MOVE, 20 + swipe, 310);
        touch(activity.pager, MotionEvent.ACTION_UP, 20 + swipe, 310);
        settle();
        assertEquals(Properties.drawerLocation, activity.pager.getCurrentItem());

        activity.drawerLayout.openDrawer(MainActivity.favoritesListView);
        idle();
        touch(MainActivity.favoritesListView, MotionEvent.ACTION_DOWN, 30, 100);
        touch(MainActivity.favoritesListView, MotionEvent.ACTION_UP, 30, 100 + swipe);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsV2.class.getName(), settings.getComponent().getClassName());

        touch(MainActivity.favoritesListView, MotionEvent.ACTION_DOWN, 30, 100 + swipe);
        touch(MainActivity.favoritesListView, MotionEvent.ACTION_UP, 30, 100);
        idle();
        assertEquals(Properties.browserLocation, activity.pager.getCurrentItem());
    }

    /**
     * Gesture rules: a swipe runs a gesture only when home is the edge page it leaves past (the
     * default layout has home in the middle): on the last page only "gestureleft".
     */
    @Test
    public void edgeGesturesNeedHomeAtThatEdgeAndAQuickSwipe() {
        installApp("org.example.alpha", "Alpha");
        settings().edit()
                .putString("gestureright", "settings").putString("gestureleft", "settings").commit();
        skipTutorial();
        MainActivity activity = startLauncher().get();
        float swipe = Properties.numtodp(60, activity);
        touch(activity.pager, MotionEvent.ACTION_DOWN, 20, 300);
        touch(activity.pager, MotionEvent.ACTION_UP, 20 + swipe, 300);
        touch(activity.pager, MotionEvent.ACTION_DOWN, 20 + swipe, 300);
        touch(activity.pager, MotionEvent.ACTION_UP, 20, 300);
        assertNull(shadowOf(activity).getNextStartedActivity());

        settings().edit()
                .putInt("homeLocation", 2).putInt("drawerLocation", 0).putInt("browserLocation", 1).commit();
        activity = startLauncher().get();
        assertEquals(2, activity.pager.getCurrentItem());
        touch(activity.pager, MotionEvent.ACTION_DOWN, 20, 300);
        touch(activity.pager, MotionEvent.ACTION_UP, 20 + swipe, 300);
        assertNull(shadowOf(activity).getNextStartedActivity());
        touch(activity.pager, MotionEvent.ACTION_DOWN, 20 + swipe, 300);
        touch(activity.pager, MotionEvent.ACTION_UP, 20, 300);
        assertEquals(SettingsV2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
