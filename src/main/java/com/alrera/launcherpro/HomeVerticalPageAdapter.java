/*
 * A PagerAdapter for the home screen pages. The page count comes from
 * Properties.homePageProp.numHomePages. Each page is a new transparent CustomHomeView that fills
 * the pager, and a long press on it opens the activity's main bottom sheet menu. The other methods
 * change page visibility through activity.getHomePageAt, and each of them does nothing while
 * activity.homePager is null.
 */
package com.alrera.launcherpro;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.alrera.launcher.view.CustomHomeView;

public class HomeVerticalPageAdapter extends PagerAdapter {
    private MainActivity activity;

    HomeVerticalPageAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page view is its own key object, because instantiateItem returns the view it added.
        return view == object;
    }

    @Override
    public int getCount() {
        return Properties.homePageProp.numHomePages;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        CustomHomeView v = new CustomHomeView(activity);
        // Instantiating position 0 sets the id on the container, not on the page, and does so
        // again each time page 0 is recreated.
        if(position==0)
            container.setId(R.id.home_container);
        v.setBackgroundColor(Color.TRANSPARENT);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                activity.showBottomSheetMainMenu();

                // Returning false reports the long press as not consumed.
                return false;
            }
        });
        (container).addView(v);

        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view returned by instantiateItem, so the view itself is removed.
        container.removeView((View) object);
    }

    /**
     * Makes every page from 0 to numHomePages-1 VISIBLE, setting it only on pages that are not
     * already visible.
     */
    public void makeAllPagesVisible() {
        if(activity.homePager != null) {
            for(int i=0;i<Properties.homePageProp.numHomePages;i++) {
                if(activity.getHomePageAt(i).getVisibility()!= View.VISIBLE) {
                    activity.getHomePageAt(i).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Makes the current page VISIBLE and every other page GONE; with 3 pages and current item 1,
     * pages 0 and 2 become GONE.
     */
    public void makeShowingPageVisibleOnly()
    {
        if(activity.homePager != null) {
            Log.d("LL","homePager " + activity.homePager.getCurrentItem() + " makeShowingPageVisible " + System.currentTimeMillis());
            for(int i=0;i<Properties.homePageProp.numHomePages;i++) {
                if(i==activity.homePager.getCurrentItem()) {
                    if(activity.getHomePageAt(i).getVisibility()!= View.VISIBLE) {
                        activity.getHomePageAt(i).setVisibility(View.VISIBLE);
                    }
                } else {
                    if(activity.getHomePageAt(i).getVisibility()!= View.GONE) {
                        activity.getHomePageAt(i).setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    public void makeShowingPageVisible() {
        Log.d("LL", "homePager makeShowingPageVisible");
        if(activity.homePager != null) {
            // This is the only visibility method that checks the page for null before use.
            if(activity.getHomePageAt(activity.homePager.getCurrentItem())!= null && activity.getHomePageAt(activity.homePager.getCurrentItem()).getVisibility()!= View.VISIBLE) {
                activity.getHomePageAt(activity.homePager.getCurrentItem()).setVisibility(View.VISIBLE);
            }
        }
    }
}
