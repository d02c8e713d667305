/*
 * Starts a drag for a home-screen widget on long press. It covers the current page with a
 * full-size holder view that has drag targets: a trash icon when the settings call for one, and a
 * side bar of page indicators tagged "i" plus the page number when there is more than one page.
 * WidgetDragListener instances on the holder and targets handle the drag. A static flag blocks a
 * second drag while one is running; it is cleared by clearWidgetDragInProgress, by a 2.5 second
 * timeout, or when the drag cannot start.
 */
package com.alrera.launcherpro;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alrera.launcher.view.CustomHomeView;

import tools.Tools;

public class AppWidgetLongPress implements View.OnLongClickListener {

    /**
     * Runs on the main looper 2500 ms after a drag starts and clears the in-progress flag, so a
     * drag whose end is never reported cannot block long presses for good.
     */
    private static final Runnable dragTimeout = new Runnable() {
        @Override
        public void run() {
            widgetDragInProgress = false;
        }
    };
    private static final Handler dragHandler = new Handler(Looper.getMainLooper());
    /**
     * Static, so it is shared by every instance and blocks a widget drag on any page while another
     * is running.
     */
    private static boolean widgetDragInProgress = false;
    private MainActivity activity;
    private WidgetDragListener dragListener;

    public AppWidgetLongPress(MainActivity activity) {
        this.activity = activity;
    }

    public static void clearWidgetDragInProgress() {
        widgetDragInProgress = false;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns true without acting, which consumes the long press while a drag is already
        // running.
        if (widgetDragInProgress) return true;

        widgetDragInProgress = true;
        final String orientation = activity.orientationString;
        final int position = activity.homePager.getCurrentItem();
        final CustomHomeView vg = activity.getHomePageAt(activity.homePager.getCurrentItem());

        // No drag while the desktop is locked, the horizontal pager is moving, the favorites
        // drawer is open or visible, the home pager is unusable, or the page is missing; the flag
        // set just before is cleared on these early exits.
        if (Properties.controls.lockDesktop || !MainActivity.horizontalPagerIdle || activity.drawerLayout.isDrawerOpen(activity.favoritesListView) || !activity.homePager.isUsable() || vg == null || activity.drawerLayout.isDrawerVisible(activity.favoritesListView)) {
            clearWidgetDragInProgress();
            return false;
        }

        // A holder left over from an earlier drag is detached from its listeners and removed, so
        // the page never holds two.
        if (vg.findViewById(R.id.float_hold_bg) != null) {
            if (vg.findViewById(R.id.trash_icon) != null)
                vg.findViewById(R.id.trash_icon).setOnDragListener(null);

            vg.findViewById(R.id.float_hold_bg).setOnDragListener(null);
            vg.removeView(vg.findViewById(R.id.float_hold_bg));
        }

        RelativeLayout dragHoldBg = new RelativeLayout(activity);
        // The holder matches the page's current pixel size, so drop coordinates on it line up with
        // the page.
        dragHoldBg.setLayoutParams(new LinearLayout.LayoutParams(vg.getWidth(), vg.getHeight()));
        dragHoldBg.setId(R.id.float_hold_bg);

        dragHoldBg.setFocusable(true);
        dragHoldBg.setFocusableInTouchMode(true);
        vg.addView(dragHoldBg);

        WidgetDragListener.disableResizeLayouts(activity, null);

        if (Properties.appProp.shouldHideOnHome(activity)) {
            ImageView trashIcon = Tools.makeNiceDragTarget(R.drawable.abc_ic_clear_material, R.id.trash_icon, activity);

            trashIcon.setOnDragListener(new WidgetDragListener(position, orientation, activity));

            dragHoldBg.addView(trashIcon, Tools.makeDragTargetParams(10, activity));

        }

        View sideBar = new LinearLayout(activity);
        sideBar.setId(R.id.move_down_icon);

        // With a single home page the side bar stays an empty view with no listener, so there is
        // no page to move to.
        if (Properties.homePageProp.numHomePages > 1) {
            LinearLayout sideBarLinearLayout = (LinearLayout) sideBar;

            sideBarLinearLayout.setOrientation(LinearLayout.VERTICAL);
            sideBarLinearLayout.setGravity(Gravity.CENTER_VERTICAL);
            sideBarLinearLayout.setWeightSum(Properties.homePageProp.numHomePages);
            sideBar.setBackgroundResource(R.drawable.rightsidebartarget);
            sideBar.setOnDragListener(new WidgetDragListener(position, orientation, activity));
            sideBar.setAlpha(0);
            sideBar.setVisibility(View.INVISIBLE);

            // Each indicator gets an equal weight of 1 out of numHomePages, so the indicators
            // split the side bar's height evenly.
            for (int i = 0; i < Properties.homePageProp.numHomePages; i++) {
                ImageView indicator = new ImageView(activity);

                indicator.setImageResource(R.drawable.ic_pageindicator_default);
                indicator.setTag("i" + i);
                indicator.setOnDragListener(new WidgetDragListener(position, orientation, activity));
                indicator.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.weight = 1;
                sideBarLinearLayout.addView(indicator, lp);
            }
        }

        dragHoldBg.addView(sideBar, Tools.makeDragTargetParams(11, activity));

        // The widget is rendered into its drawing cache so the listener gets a bitmap preview; the
        // cache is destroyed right after startDrag.
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache(true);

        // The shadow and the local state are the widget's parent, not the touched view itself.
        View dragView = (View) v.getParent();
        ClipData data = ClipData.newPlainText("", "");

        if (dragListener == null)
            dragListener = new WidgetDragListener(position, orientation, activity);

        if (v.getDrawingCache(false) != null) {
            dragListener.setPreview(v.getDrawingCache(false));
        }

        Bitmap b = v.getDrawingCache();

        if (b != null) {
            dragListener.setPreview(b);
        }

        dragHoldBg.setOnDragListener(dragListener);
        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(dragView);

        widgetDragInProgress = true;
        int timeOut = 2500;

        dragHandler.postDelayed(dragTimeout, timeOut);

        boolean startedDrag;
        // The drag starts from the holder, so its listener receives this drag's events.
        startedDrag = dragHoldBg.startDrag(data, shadowBuilder, dragView, 0);
        v.destroyDrawingCache();

        // If the system refuses the drag, the flag, listener and holder are undone so the page
        // looks as it did before the press.
        if (!startedDrag) {
            clearWidgetDragInProgress();
            dragHoldBg.setOnDragListener(null);
            vg.removeView(dragHoldBg);
            return false;
        } else {
            return true;
        }
    }
}
