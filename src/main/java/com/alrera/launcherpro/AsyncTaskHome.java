/*
 * Waits in the background until the home pages and the app list are ready, then builds the app
 * drawer on the UI thread. doInBackground polls every 10 ms. It first waits for the last home page
 * view, but only when Properties.homeLocation is not -1. It then waits for MainActivity.pacs to be
 * filled and no longer being gathered. onPostExecute picks a grid or list adapter from
 * Properties.gridProp.style, re-enables search, starts the widget host and clears
 * MainActivity.updatingGrid. On Android O and later it also saves a pending pin-shortcut request.
 */
package com.alrera.launcherpro;

import android.content.Intent;
import android.content.pm.LauncherApps;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

class AsyncTaskHome extends AsyncTask<Void, Void, Void> {
    private MainActivity activity;

    AsyncTaskHome(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Checks only the last page index; with numHomePages 3 it tests page 2.
     */
    private boolean areViewsNull() {
        return activity.getHomePageAt(Properties.homePageProp.numHomePages - 1) == null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (Properties.DEBUG) {
            Properties.logger.info("AsyncTaskHome started " + activity);
        }

        // A homeLocation of -1 skips the wait for home page views entirely.
        if (Properties.homeLocation != -1) {
            // The do-while sleeps at least once, and it also stops if another activity becomes the
            // registered one.
            do {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while ((areViewsNull()) && activity.equals(RecieverService.getActivity()));
        }

        if (activity.equals(RecieverService.getActivity())) {
            // This loop does not recheck the activity; it ends only once pacs is non-null, either
            // pacs or hiddenPacs has entries, and gettingApps is false.
            while (MainActivity.pacs == null || (MainActivity.pacs.size() == 0 && MainActivity.hiddenPacs.size() == 0) || MainActivity.gettingApps) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.d("LL", "AsyncTaskHome disposed");
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        if (activity.equals(RecieverService.getActivity())) {
            // The loading circle is removed only when both it and the drawer holder are present.
            if (activity.findViewById(R.id.app_drawer_holder) != null && activity.findViewById(R.id.loading_circle) != null)
                ((LinearLayout) activity.findViewById(R.id.app_drawer_holder)).removeView(activity.contentView.findViewById(R.id.loading_circle));

            // 'g' selects the grid; any other style falls back to the list.
            if (Properties.gridProp.style == 'g') {
                activity.drawerAdapter = new DrawerRecyclerGridAdapter(activity);
                activity.drawerView.setLayoutManager(new GridLayoutManager(activity, Properties.gridProp.numColumns));
                activity.drawerView.setAdapter(activity.drawerAdapter);
                // Spacing is added only when no decoration exists, so running this again does not
                // stack gaps.
                if (activity.drawerView.getItemDecorationCount() == 0) {
                    activity.drawerView.addItemDecoration(new GridSpacingItemDecoration(Properties.gridProp.numColumns, Properties.gridProp.verticalSpacing, true));
                }
            } else {
                activity.drawerAdapter = new DrawerRecyclerListAdapter(activity);
                activity.drawerView.setLayoutManager(new LinearLayoutManager(activity));
                activity.drawerView.setAdapter(activity.drawerAdapter);
                // The list removes the first decoration, which is the grid spacing added by an
                // earlier grid run.
                if (activity.drawerView.getItemDecorationCount() > 0) {
                    activity.drawerView.removeItemDecorationAt(0);
                }
            }

            activity.updateDynamicCalendars(false);

            MainActivity.updatingGrid = false;

            activity.searchBar.setEnabled(true);

            MainActivity.appWidgetHost.startListening();

            activity.invalidateOptionsMenu();

            if (Properties.DEBUG) {
                Properties.logger.info("AsyncTaskHome ended");
            }
        } else {
            if (Properties.DEBUG) {
                Properties.logger.info("AsyncTaskHome ended because activity is finishing");
            }
        }

        // Runs whether or not this activity is still the registered one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = activity.getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && action.equals(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT)) {
                    // The intent is replaced before saving, so later reads of getIntent no longer
                    // see the pin request.
                    activity.setIntent(new Intent(activity, MainActivity.class));
                    // The shortcut is saved only on a fresh create, and any exception from saving
                    // is printed and ignored.
                    if (activity.isFreshCreate) {
                        try {
                            activity.savePinnedShortcut(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }
    }

}
