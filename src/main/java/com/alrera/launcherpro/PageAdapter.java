/*
 * Supplies the pages of a ViewPager: the drawer page wraps the activity's shared drawerView in a
 * new WebLayoutView, the home page wraps the shared homePager, and the browser page reuses the
 * activity's webLayout. Each view held by the activity is detached from its previous parent before
 * it is added again. notifyDataSetChanged turns off the loading spinner. Because getItemPosition
 * always returns POSITION_NONE, every page is destroyed and rebuilt after each change
 * notification.
 */
package com.alrera.launcherpro;

import android.database.DataSetObserver;
import androidx.viewpager.widget.PagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.alrera.launcher.view.WebLayoutView;

/**
 * Adapter that creates the main pages (drawer, home and browser)
 * Some of the page views get reattached as opposed to get recreated so the data is persistent and faster to load
 */
class PageAdapter extends PagerAdapter {
    /**
     * Starts true so the first drawer page shows a spinner; notifyDataSetChanged sets it to false,
     * so drawer pages built after any change have no spinner.
     */
    private boolean showLoader = true;
    private MainActivity activity;

    PageAdapter(MainActivity p_activity) {
        activity = p_activity;
    }

    /**
     * Return the number of views available.
     */
    @Override
    public int getCount() {
        return Properties.NumPages;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LinearLayout l = null;

        if (position == Properties.drawerLocation) {
            l = new WebLayoutView(activity);
            l.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Empties any previous drawer holder, found by its id, because a view that still has a
            // parent cannot be added to the new holder.
            if (activity.findViewById(R.id.app_drawer_holder) != null) {
                LinearLayout drawer_holder = (LinearLayout) activity.findViewById(R.id.app_drawer_holder);
                drawer_holder.removeAllViews();
            }

            // Also empties drawerView's current parent directly, in case that parent is not the
            // one found by id.
            if (activity.drawerView != null && activity.drawerView.getParent() != null) {
                LinearLayout drawer_holder = (LinearLayout) activity.drawerView.getParent();
                drawer_holder.removeAllViews();
            }

            if (showLoader) {
                ProgressBar mProgress = new ProgressBar(activity);
                mProgress.setId(R.id.loading_circle);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                l.addView(mProgress, params);
            }

            if (activity.drawerView != null) {
                activity.drawerView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                l.addView(activity.drawerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            ((WebLayoutView) l).setAutoHideEnabled(Properties.appProp.hideSearchbarDrawer);

            // The new holder takes the id that the lookup above uses, so the next rebuild can find
            // and empty it.
            l.setId(R.id.app_drawer_holder);

            // Runs on every drawer rebuild, not just when the page is shown.
            MainActivity.actionBarControls.forceHideOrShowBasedOnPage();
        } else if (position == Properties.homeLocation) {
            l = new LinearLayout(activity);
            l.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (activity.homePager != null) {
                // Assumes the old parent is a LinearLayout; the cast fails otherwise.
                if (activity.homePager.getParent() != null) {
                    LinearLayout v = (LinearLayout) activity.homePager.getParent();
                    v.removeView(activity.homePager);
                }
                // Each rebuild gives homePager a new HomeVerticalPageAdapter.
                activity.homePager.setAdapter(new HomeVerticalPageAdapter(activity));
                activity.homePager.setId(R.id.home_pager);
                activity.homePager.setPagingEnabled(true);
                // The off-screen limit equals the number of home pages, so all of them stay
                // loaded.
                activity.homePager.setOffscreenPageLimit(Properties.homePageProp.numHomePages);

                l.addView(activity.homePager);
            }
            // Top padding of one action-bar height keeps the visible search bar from covering the
            // home content.
            if (!Properties.appProp.hideSearchbarHome)
                l.setPadding(0, ActionBarControls.getActionBarHeight(activity), 0, 0);
        } else if (position == Properties.browserLocation) {
            l = activity.webLayout;

            // Here the view is shifted down by setY instead of padded.
            if (!Properties.appProp.hideSearchbarBrowser)
                l.setY(ActionBarControls.getActionBarHeight(activity));
        }

        // Position 1, for example, gets the tag "page1".
        l.setTag("page" + position);
        container.setId(R.id.pager_container);
        container.addView(l);
        return l;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        // This only detaches the view; the activity fields still hold it for reattachment.
        container.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page view is also the key object returned by instantiateItem.
        return view == object;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Null observers are skipped rather than passed to the superclass.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        showLoader = false;
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // ViewPager treats every page as gone, so it rebuilds each one.
        return POSITION_NONE; //Force page reload
    }
}
