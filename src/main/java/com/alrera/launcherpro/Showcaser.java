/*
 * Runs a step-by-step tutorial over MainActivity using ShowcaseView overlays, with the field step
 * recording which screen of the tour is current. next() advances step by one and builds the
 * overlay for that step, or recurses at once when the step does not apply to the current setup.
 * Tapping an overlay restores the bar colors and hides it, and the hide callback calls next()
 * again, so each tap moves the tour on; the show callback tints the bars to match the overlay. The
 * constructor and showcase(int) start at the welcome screen or at any later step.
 */
package com.alrera.launcherpro;

import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.PointTarget;

class Showcaser {
    /**
     * Step numbers run from 0 to 10 in tour order and must stay consecutive, since next() reaches
     * each one by incrementing step; only the non-private ones are meant as starting points passed
     * in from outside.
     */
    static final int STEP_WELCOME = 0;
    private static final int STEP_BASIC_ACTIONS = 1;
    private static final int STEP_FAVORITE_ACTION = 2;
    private static final int STEP_FAVORITES = 3;
    private static final int STEP_CLOSE_FAVORITES = 4;
    static final int STEP_DRAWER = 5;
    private static final int STEP_DRAWER_APP_LONG_PRESS = 6;
    static final int STEP_BROWSER = 7;
    private static final int STEP_BROWSER_SIDEBAR = 8;
    private static final int STEP_BROWSER_CLOSE_SIDEBAR = 9;
    static final int STEP_ORIENTATION = 10;

    /**
     * Holds the step last handled; next() pre-increments it, so before each call it must be one
     * less than the step to run.
     */
    int step;

    MainActivity activity;
    /**
     * Overlay for the current step, replaced each time a step builds a new one; it stays null
     * until the first overlay is built.
     */
    ShowcaseView showcase;
    /**
     * Shared tap handler: it restores the bar colors first and then hides the overlay, which fires
     * onShowcaseViewHide and so the next step.
     */
    private View.OnClickListener showcaseClick;
    private OnShowcaseEventListener showcaseEventListener;

    Showcaser(MainActivity pActivity, int pStep) {
        activity = pActivity;
        showcaseClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uncolorBars();
                showcase.hide();
            }
        };
        // Shared event listener passed to most overlays; an overlay built without it neither
        // advances the tour when hidden nor tints the bars when shown.
        showcaseEventListener = new OnShowcaseEventListener() {
            @Override
            public void onShowcaseViewHide(ShowcaseView showcaseView) {
                next();
                Log.d("LL", "hided");
            }

            @Override
            public void onShowcaseViewShow(ShowcaseView showcaseView) {
                // The tint is posted to the overlay view with a 10 ms delay, so it runs on the UI
                // thread after this callback has returned.
                showcaseView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        colorBars();
                    }
                }, 10);
            }

            @Override
            public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

            }

            @Override
            public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
            }
        };

        // Same start logic as showcase(int): for pStep 7 (STEP_BROWSER), step becomes 6 and next()
        // raises it to 7 before choosing the overlay.
        if (pStep == STEP_WELCOME)
            startShowcase();
        else {
            step = pStep - 1;
            next();
        }
    }

    /**
     * Paints both the navigation bar and the status bar in the overlay background color so the
     * bars match the overlay.
     */
    private void colorBars() {

        activity.getWindow().setNavigationBarColor(activity.getResources().getColor(R.color.sv_backgroundColor));
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.sv_backgroundColor));
    }

    /**
     * Places the overlay button in the bottom-right corner with a margin of Properties.numtodp(20)
     * on the left, top and right, and twice that at the bottom because a second numtodp(20) is
     * added there.
     */
    private RelativeLayout.LayoutParams getButtonLP() {
        RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ll.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ll.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        int margin = Properties.numtodp(20, activity);
        ll.setMargins(margin, margin, margin, margin + Properties.numtodp(20, activity));
        return ll;
    }

    /**
     * Each case either builds an overlay and returns, waiting for its hide callback to call next()
     * again, or calls next() itself to skip a step that does not apply; skips chain, so with the
     * sidebar disabled steps 2 and 3 both recurse on into step 4.
     */
    private void next() {
        switch (++step) {
            case STEP_BASIC_ACTIONS:
                // Skipped while the action bar is set to hide; otherwise the target point sits
                // Properties.numtodp(50) in from the right edge of the display and the same
                // distance down from the top.
                if (!activity.actionBarControls.isSetToHide()) {
                    showcase = new ShowcaseView.Builder(activity)
                            .setTarget(new PointTarget(activity.getWindow().getWindowManager().getDefaultDisplay().getWidth() - Properties.numtodp(50, activity), Properties.numtodp(50, activity)))
                            .setContentTitle(activity.getResources().getString(R.string.step_basic_actions_title))
                            .setContentText(activity.getResources().getString(R.string.step_basic_actions_summary))
                            .setShowcaseEventListener(showcaseEventListener)
                            .setStyle(R.style.CustomShowcaseTheme2)
                            .build();
                    showcase.setButtonPosition(getButtonLP());
                    showcase.setOnClickListener(showcaseClick);
                } else
                    next();
                break;
            case STEP_FAVORITE_ACTION:
                // Shown only when the sidebar is enabled; the target lies on the left edge (x =
                // 0), and hideOnTouchOutside lets a tap anywhere hide the overlay too.
                if (!Properties.sidebarProp.disable) {
                    showcase = new ShowcaseView.Builder(activity)
                            .setTarget(new PointTarget(0, Properties.numtodp(50, activity)))
                            .setContentTitle(activity.getResources().getString(R.string.step_favorite_title))
                            .setContentText(activity.getResources().getString(R.string.step_favorite_action_summary))
                            .setShowcaseEventListener(showcaseEventListener)
                            .hideOnTouchOutside()
                            .setStyle(R.style.CustomShowcaseTheme2)
                            .build();
                    showcase.setButtonPosition(getButtonLP());
                    showcase.setOnClickListener(showcaseClick);
                } else
                    next();
                break;
            case STEP_FAVORITES:
                if (!Properties.sidebarProp.disable) {
                    // The favorites drawer is opened before the overlay is built, and the target
                    // is placed at half the list view's width and a third of its height.
                    activity.drawerLayout.openDrawer(activity.favoritesListView);
                    showcase = new ShowcaseView.Builder(activity)
                            .setContentTitle(activity.getResources().getString(R.string.step_favorite_title))
                            .setContentText(activity.getResources().getString(R.string.step_favorites_summary))
                            .setTarget(new PointTarget(activity.favoritesListView.getWidth() / 2, activity.favoritesListView.getHeight() / 3))
                            .setShowcaseEventListener(showcaseEventListener)
                            .setOnClickListener(showcaseClick)
                            .setStyle(R.style.CustomShowcaseTheme2)
                            .build();
                    showcase.setButtonPosition(getButtonLP());
                    showcase.setOnClickListener(showcaseClick);
                } else
                    next();
                break;
            // Closes the favorites drawer opened by step 3 and builds no overlay, so no hide
            // callback follows from this step to call next().
            case STEP_CLOSE_FAVORITES:
                if (!Properties.sidebarProp.disable) {
                    activity.drawerLayout.closeDrawer(activity.favoritesListView);
                    break;
                }
                break;
            // No target and no click listener are set here, so hiding relies on the overlay's own
            // button; its hide callback then moves on to step 6.
            case STEP_DRAWER:
                showcase = new ShowcaseView.Builder(activity)
                        .setContentTitle(activity.getResources().getString(R.string.step_drawer_title))
                        .setContentText(activity.getResources().getString(R.string.step_drawer_summary))
                        .setShowcaseEventListener(showcaseEventListener)
                        .setStyle(R.style.CustomShowcaseTheme2)
                        .build();
                showcase.setButtonPosition(getButtonLP());
                break;
            case STEP_DRAWER_APP_LONG_PRESS:
                // Built without the event listener, so hiding it does not call next() and no show
                // callback tints the bars; colorBars() is called directly instead. The target is a
                // third of the display width across and a quarter of its height down.
                showcase = new ShowcaseView.Builder(activity)
                        .setContentTitle(activity.getResources().getString(R.string.step_drawer_app_long_press_title))
                        .setContentText(activity.getResources().getString(R.string.step_drawer_app_long_press_summary))
                        .setTarget(new PointTarget(activity.getWindow().getWindowManager().getDefaultDisplay().getWidth() / 3, activity.getWindow().getWindowManager().getDefaultDisplay().getHeight() / 4))
                        .setOnClickListener(showcaseClick)
                        .setStyle(R.style.CustomShowcaseTheme2)
                        .build();
                colorBars();
                showcase.setButtonPosition(getButtonLP());
                showcase.setOnClickListener(showcaseClick);
                break;
            case STEP_BROWSER:
                showcase = new ShowcaseView.Builder(activity)
                        .setContentTitle(activity.getResources().getString(R.string.step_browser_title))
                        .setContentText(activity.getResources().getString(R.string.step_browser_summary))
                        .setShowcaseEventListener(showcaseEventListener)
                        .setStyle(R.style.CustomShowcaseTheme2)
                        .build();
                showcase.setButtonPosition(getButtonLP());
                showcase.setButtonPosition(getButtonLP());
                break;
            case STEP_BROWSER_SIDEBAR:
                // The browser sidebar is opened before the overlay is built; step 9 closes it
                // again.
                activity.drawerLayout.openDrawer(activity.browserListView);
                showcase = new ShowcaseView.Builder(activity)
                        .setContentTitle(activity.getResources().getString(R.string.step_browser_sidebar_title))
                        .setContentText(activity.getResources().getString(R.string.step_browser_sidebar_summary))
                        .setShowcaseEventListener(showcaseEventListener)
                        .setOnClickListener(showcaseClick)
                        .setStyle(R.style.CustomShowcaseTheme2)
                        .build();
                showcase.setButtonPosition(getButtonLP());
                showcase.setOnClickListener(showcaseClick);
                break;
            case STEP_BROWSER_CLOSE_SIDEBAR:
                // Like step 4, this only closes the drawer and builds no overlay, so nothing here
                // calls next().
                activity.drawerLayout.closeDrawer(activity.browserListView);
                break;

            case STEP_ORIENTATION:
                // Skipped entirely when Properties.homePageProp.globalSetup is set; otherwise it
                // runs only when the activity and its pager exist, moving the pager to the home
                // page and opening the browser drawer before the overlay is shown.
                if(Properties.homePageProp.globalSetup)
                    break;
                if(activity!=null && activity.pager!=null) {
                    activity.pager.setCurrentItem(Properties.homeLocation);
                    activity.drawerLayout.openDrawer(activity.browserListView);
                    showcase = new ShowcaseView.Builder(activity)
                            .setContentTitle(activity.getResources().getString(R.string.step_orientation_title))
                            .setContentText(activity.getResources().getString(R.string.step_orientation_summary))
                            .setShowcaseEventListener(showcaseEventListener)
                            .setOnClickListener(showcaseClick)
                            .setStyle(R.style.CustomShowcaseTheme2)
                            .build();
                    showcase.setButtonPosition(getButtonLP());
                    break;
                }
        }
    }

    private void startShowcase() {
        Log.d("LL", "startShowcase");
        // A replay starts the tour over, so next() goes on from the welcome step.
        step = STEP_WELCOME;


        // A homeLocation of -1 skips the welcome overlay, and next() starts straight at step 1
        // (basic actions).
        if (Properties.homeLocation != -1) {
            showcase = new ShowcaseView.Builder(activity)
                    .setContentTitle(activity.getResources().getString(R.string.step_welcome_title))
                    .setContentText(activity.getResources().getString(R.string.step_welcome_summary))
                    .setStyle(R.style.CustomShowcaseTheme2)
                    .setShowcaseEventListener(showcaseEventListener)
                    .setOnClickListener(showcaseClick)
                    .build();
            showcase.setButtonPosition(getButtonLP());
        } else {
            next();
        }
    }

    /**
     * Undoes colorBars(): when a tint manager exists, the status bar gets the search-bar style on
     * every page except the browser page, where it takes the action bar color; the navigation bar
     * is made transparent in every case.
     */
    private void uncolorBars() {
        if (activity.tintManager != null) {
            if (activity.pager.getCurrentItem() != Properties.browserLocation)
                activity.tintManager.setStyle(Properties.appProp.searchbarStyle);
            else
                activity.tintManager.setStatusBarTintColor(Properties.appProp.actionBarColor);
        }
        activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
    }

    /**
     * Reports whether the current step's overlay is on screen.
     */
    boolean isShowcasing() {
        return showcase.isShowing();
    }

    /**
     * Restarts the tour at pStep; STEP_WELCOME rebuilds the welcome overlay, any other value sets
     * step to pStep - 1 so that next() lands on pStep.
     */
    void showcase(int pStep) {
        if (pStep == STEP_WELCOME)
            startShowcase();
        else {
            step = pStep - 1;
            next();
        }
    }
}
