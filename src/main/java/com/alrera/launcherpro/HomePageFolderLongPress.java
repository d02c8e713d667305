/*
 * Lets a home-page folder be dragged on long press by laying a full-page overlay of drop targets
 * over the current home page and starting the drag from that overlay. The view that is dragged is
 * the pressed view's grandparent, and it is handed to the drop listeners as the drag's local
 * state. Any overlay or widget resize frame left from an earlier gesture is removed first, so the
 * page holds only one float_hold_bg at a time. FolderDragListener instances receive drops on the
 * overlay, on an optional removal target and on a strip of page indicators that is filled only
 * when there is more than one page.
 */
package com.alrera.launcherpro;

import android.content.ClipData;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alrera.launcher.view.CustomHomeView;

import tools.Tools;

public class HomePageFolderLongPress implements View.OnLongClickListener {

    private MainActivity activity;

    public HomePageFolderLongPress(MainActivity a) {
        this.activity = a;
    }

    @Override
    public boolean onLongClick(View v) {

        // May be null, and a null page makes the press be refused below.
        CustomHomeView homePage = activity.getHomePageAt(activity.homePager.getCurrentItem());

        ViewGroup viewGroup = (ViewGroup) v.getParent();
        ViewGroup parent = (ViewGroup) viewGroup.getParent();

        // The press is refused while the desktop is locked, the pager is moving or unusable, or
        // the favorites drawer is open or visible. Returning false leaves the long press
        // unconsumed.
        if (Properties.controls.lockDesktop || !MainActivity.horizontalPagerIdle
                || activity.drawerLayout.isDrawerOpen(activity.favoritesListView)
                || !activity.homePager.isUsable() || homePage == null
                || activity.drawerLayout.isDrawerVisible(activity.favoritesListView)
                ) {
            return false;
        } else {


            // The old overlay's listeners are detached before removal so its targets stop taking
            // drag events.
            if (homePage.findViewById(R.id.float_hold_bg) != null) {
                if (homePage.findViewById(R.id.trash_icon) != null) {
                    homePage.findViewById(R.id.trash_icon).setOnDragListener(null);
                }
                homePage.findViewById(R.id.float_hold_bg).setOnDragListener(null);
                homePage.removeView(homePage.findViewById(R.id.float_hold_bg));
            }
            if (homePage.findViewById(R.id.widget_resizer_layout) != null) {
                homePage.removeView(homePage.findViewById(R.id.widget_resizer_layout));
            }

            // Sized to the home page, and its float_hold_bg id is what later presses use to find
            // and remove it.
            RelativeLayout container = new RelativeLayout(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(homePage.getWidth(), homePage.getHeight());
            container.setLayoutParams(params);
            container.setId(R.id.float_hold_bg);
            container.setFocusable(true);
            container.setFocusableInTouchMode(true);

            homePage.addView(container);

            // The removal target is added only when shouldHideOnHome returns true.
            if (Properties.appProp.shouldHideOnHome(activity)) {
                //remove option
                ImageView topItem = Tools.makeNiceDragTarget(R.drawable.abc_ic_clear_material, R.id.trash_icon, activity);
                topItem.setOnDragListener(new FolderDragListener(activity));

                container.addView(topItem, Tools.makeDragTargetParams(10, activity));
            }

            // Always added under the move_down_icon id, but with a single page it stays an empty
            // view with no listener.
            LinearLayout bottomItem = new LinearLayout(activity);
            bottomItem.setId(R.id.move_down_icon);

            if (Properties.homePageProp.numHomePages > 1) {
                LinearLayout layout = bottomItem;
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setGravity(Gravity.CENTER_VERTICAL);
                layout.setWeightSum(Properties.homePageProp.numHomePages);
                layout.setBackgroundResource(R.drawable.rightsidebartarget);
                layout.setOnDragListener(new FolderDragListener(activity));

                layout.setAlpha(0);
                layout.setVisibility(View.INVISIBLE);

                // One indicator per page, each with weight 1 against a weight sum equal to the
                // page count, so 3 pages each take a third of the strip. A tag such as "i2"
                // carries the page index.
                for (int i = 0; i < Properties.homePageProp.numHomePages; i++) {
                    ImageView icon = new ImageView(activity);
                    icon.setImageResource(R.drawable.ic_pageindicator_default);
                    icon.setTag("i" + i);
                    icon.setOnDragListener(new FolderDragListener(activity));
                    icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                    LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    indicatorParams.weight = 1;
                    layout.addView(icon, indicatorParams);
                }
            }
            container.addView(bottomItem, Tools.makeDragTargetParams(11, activity));

            // The clip only carries empty text, because the dragged view travels as local state.
            ClipData data = ClipData.newPlainText("", "");

            container.setOnDragListener(new FolderDragListener(activity));
            // The shadow is drawn from the dragged view, while the overlay is the view that starts
            // the drag.
            container.startDrag(data, new View.DragShadowBuilder(parent), parent, 0);

            return true;
        }
    }
}
