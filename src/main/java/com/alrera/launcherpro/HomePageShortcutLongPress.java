/*
 * Lets a home-page shortcut be dragged on long press, following the same steps as the folder
 * version but with ShortcutDragListener on every target. Refused presses return false, and
 * accepted ones first clear any earlier overlay or widget resize frame. They then cover the
 * current home page with a float_hold_bg overlay holding an optional removal target and a page
 * indicator strip. Finally the drag starts from the overlay, with the pressed view's grandparent
 * as both the shadow source and the local state.
 */
package com.alrera.launcherpro;

import android.content.ClipData;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alrera.launcher.view.CustomHomeView;

import tools.Tools;

public class HomePageShortcutLongPress implements View.OnLongClickListener {

    MainActivity activity;

    public HomePageShortcutLongPress(MainActivity a) {
        this.activity = a;
    }

    @Override
    public boolean onLongClick(View v) {

        // A null page is one of the conditions that refuses the press.
        CustomHomeView homePage = activity.getHomePageAt(activity.homePager.getCurrentItem());

        ViewGroup viewGroup = (ViewGroup) v.getParent();
        // This grandparent is the view that moves, and drop listeners receive it as the drag's
        // local state.
        ViewGroup parent = (ViewGroup) viewGroup.getParent();

        // The press is rejected while the desktop is locked, the pager is mid-swipe or unusable,
        // or the favorites drawer is open or visible. Returning false leaves the press unconsumed.
        if (Properties.controls.lockDesktop || !MainActivity.horizontalPagerIdle
                || activity.drawerLayout.isDrawerOpen(activity.favoritesListView)
                || !activity.homePager.isUsable() || homePage == null
                || activity.drawerLayout.isDrawerVisible(activity.favoritesListView)
                ) {
            return false;
        } else {

            //close widget and remove bounding box
            if (homePage.findViewById(R.id.float_hold_bg) != null) {
                // Detaching the listeners first keeps the discarded targets from reacting to this
                // drag.
                if (homePage.findViewById(R.id.trash_icon) != null)
                    homePage.findViewById(R.id.trash_icon).setOnDragListener(null);
                homePage.findViewById(R.id.float_hold_bg).setOnDragListener(null);
                homePage.removeView(homePage.findViewById(R.id.float_hold_bg));
            }
            if (homePage.findViewById(R.id.widget_resizer_layout) != null) {
                homePage.removeView(homePage.findViewById(R.id.widget_resizer_layout));
            }

            // Matches the home page's current size, and the float_hold_bg id lets the next press
            // find and remove it.
            RelativeLayout container1 = new RelativeLayout(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(homePage.getWidth(), homePage.getHeight());
            container1.setLayoutParams(params);
            container1.setId(R.id.float_hold_bg);
            container1.setFocusable(true);
            container1.setFocusableInTouchMode(true);

            homePage.addView(container1);


            // The removal target appears when the home search bar is hidden, or when the landscape
            // flag is set and the device is in landscape. With only the landscape flag set, a
            // portrait screen gets no removal target.
            if (Properties.appProp.hideSearchbarHome || (Properties.appProp.hideSearchbarLandscape && activity.orientationValue == Configuration.ORIENTATION_LANDSCAPE)) {
                //remove option
                ImageView topItem = Tools.makeNiceDragTarget(R.drawable.abc_ic_clear_material, R.id.trash_icon, activity);
                topItem.setOnDragListener(new ShortcutDragListener(activity));

                container1.addView(topItem, Tools.makeDragTargetParams(10, activity));
            }

            // The move_down_icon view is always added, but it stays empty and has no listener when
            // there is a single page.
            LinearLayout bottomItem = new LinearLayout(activity);
            bottomItem.setId(R.id.move_down_icon);

            if (Properties.homePageProp.numHomePages > 1) {
                LinearLayout layout = bottomItem;
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setGravity(Gravity.CENTER_VERTICAL);
                layout.setWeightSum(Properties.homePageProp.numHomePages);
                layout.setBackgroundResource(R.drawable.rightsidebartarget);
                layout.setOnDragListener(new ShortcutDragListener(activity));

                layout.setAlpha(0);
                layout.setVisibility(View.INVISIBLE);

                // Each page gets one indicator of weight 1 against a weight sum equal to the page
                // count, so 4 pages give each a quarter of the strip. The tag, for example "i0",
                // identifies the page.
                for (int i = 0; i < Properties.homePageProp.numHomePages; i++) {
                    ImageView icon = new ImageView(activity);
                    icon.setImageResource(R.drawable.ic_pageindicator_default);
                    icon.setTag("i" + i);
                    icon.setOnDragListener(new ShortcutDragListener(activity));
                    icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    params1.weight = 1;
                    layout.addView(icon, params1);
                }
            }
            container1.addView(bottomItem, Tools.makeDragTargetParams(11, activity));

            // The clip's empty text carries nothing, since the dropped view arrives as local
            // state.
            ClipData data = ClipData.newPlainText("", "");

            container1.setOnDragListener(new ShortcutDragListener(activity));
            container1.startDrag(data, new View.DragShadowBuilder(parent), parent, 0);

            // Consumes the long press so it does not also count as a click.
            return true;
        }
    }
}
