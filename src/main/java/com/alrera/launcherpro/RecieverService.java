/*
 * Listens for package installs, removals and replacements, media scanner and unmount events, date
 * and time zone changes, shortcut install requests and two badge-count actions, and routes each to
 * the launcher's main activity. setActivity must be called before registerReciever, because the
 * receiver is registered through that activity. Its handlers use the activity's adapters and its
 * badge, widget and calendar methods, and they edit the static app lists shared in MainActivity.
 * One receiver instance is kept in a static field and registered against six filters, so every
 * action arrives in the same onReceive, which branches on the action string.
 */
package com.alrera.launcherpro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import java.util.List;

import tools.AppUtils;
import tools.SortTool;

public class RecieverService {
    /**
     * Held statically so the anonymous receiver can reach it; the cast in setActivity means
     * whatever activity is passed in must be a MainActivity, or a ClassCastException is thrown.
     */
    private static MainActivity activity;
    /**
     * Replaced on each registerReciever call, so getReceiver returns the most recently registered
     * instance.
     */
    private static BroadcastReceiver receiver;
    /**
     * The system-wide badge action and the app's own badge action below are handled by exactly the
     * same branch of onReceive.
     */
    public final static String BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";
    public final static String LUCID_BADGE_COUNT_UPDATE = "com.alrera.launcherpro.action.LUCID_BADGE_COUNT_UPDATE";

    public static MainActivity getActivity() {
        return activity;
    }

    public static void setActivity(Activity activity) {
        RecieverService.activity = (MainActivity) activity;
    }

    public static BroadcastReceiver getReceiver() {
        return receiver;
    }

    /**
     * Builds six filters and registers one receiver for all of them through the stored activity,
     * which must already be set, or the registerReceiver calls throw a NullPointerException.
     */
    public static void registerReciever() {

        Log.d("lucid", "RecieverService Started");
        IntentFilter filter = new IntentFilter();
        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // not match them.
        filter.addDataScheme("package");
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);

        IntentFilter mediaFilter = new IntentFilter();
        // Media broadcasts carry a file: URI, so the scheme is needed here for them to match.
        mediaFilter.addDataScheme("file");
        mediaFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);

        IntentFilter dateFilter = new IntentFilter();
        dateFilter.addAction(Intent.ACTION_DATE_CHANGED);
        dateFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

        IntentFilter badgeFilter = new IntentFilter(BADGE_COUNT_UPDATE);
        IntentFilter lucidBadgeFilter = new IntentFilter(LUCID_BADGE_COUNT_UPDATE);

        IntentFilter shortcutFilter = new IntentFilter("com.android.launcher.action.INSTALL_SHORTCUT");

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction() != null) {
                    Log.d("lucid", "RecieverService onReceived" + intent.getAction());
                    // Both badge actions share one path: with showUnread off they are dropped, a
                    // just_refresh request only redraws, and otherwise the extras name a package,
                    // a class and a count.
                    if (intent.getAction().equals(BADGE_COUNT_UPDATE) || intent.getAction().equals(LUCID_BADGE_COUNT_UPDATE)) {

                        if (!Properties.appProp.showUnread) {
                            return;
                        }

                        // A refresh request carries no count; it redraws the home page badges and
                        // both lists from badge data already stored.
                        if (intent.getBooleanExtra("just_refresh", false)) {
                            activity.updateHomePageBadges();
                            if (activity.favoritesListViewAdapter != null) {
                                activity.favoritesListViewAdapter.notifyDataSetChanged();
                            }
                            if (activity.drawerAdapter != null) {
                                activity.drawerAdapter.notifyDataSetChanged();
                            }
                            return;
                        }

                        String badge_count_package_name = intent.getStringExtra("badge_count_package_name");
                        String badge_count_class_name = intent.getStringExtra("badge_count_class_name");
                        // badge_count may arrive as a String or an Integer; both become a string
                        // here, and any other type leaves it null, which ends handling below. For
                        // example, an Integer 5 becomes "5", which parses back to 5.
                        Object badge = null;
                        if (intent.getExtras() != null) {
                            badge = intent.getExtras().get("badge_count");
                        }
                        String badge_count_string = null;
                        if (badge != null) {
                            if (badge instanceof String) {
                                badge_count_string = (String) badge;
                            } else if (badge instanceof Integer) {
                                badge_count_string = "" + badge;
                            }
                        }
                        // All three extras and the activity are required; if any one is missing,
                        // the broadcast is ignored without error.
                        if (badge_count_string == null || badge_count_class_name == null || badge_count_package_name == null || activity == null) {
                            return;
                        }
                        int badge_count;
                        // A count that is not a plain integer, such as "12+", ends handling
                        // without any update.
                        try {
                            badge_count = Integer.parseInt(badge_count_string);
                        } catch (NumberFormatException e) {
                            return;
                        }

                        // The Pac entry's count is only written when the app lists are not being
                        // loaded and at least one of them has entries; a null result from findPac
                        // means no matching app and nothing is set.
                        if (!MainActivity.gettingApps && (MainActivity.pacs.size() > 0 || MainActivity.hiddenPacs.size() > 0)) {
                            Pac pac = MainActivity.findPac(badge_count_class_name, badge_count_package_name);
                            if (pac != null) pac.setNotificationCount(badge_count);
                        }

                        // updateBadges receives the count as its original string plus the action;
                        // only a true result triggers a redraw, and even then the redraw is
                        // skipped while apps are loading.
                        if (activity.updateBadges(badge_count_package_name, badge_count_class_name, badge_count_string, intent.getAction())) {
                            if (!MainActivity.gettingApps) {
                                activity.updateHomePageBadges();
                                if (activity.favoritesListViewAdapter != null) {
                                    activity.favoritesListViewAdapter.notifyDataSetChanged();
                                }
                                if (activity.drawerAdapter != null) {
                                    activity.drawerAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    } else if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED) || intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                        Log.d("lucid", "ACTION_MEDIA_SCANNER_FINISHED");
                        // A media event rebuilds the drawer asynchronously through RefreshDrawer,
                        // unless an app load is already running.
                        if (activity != null && !MainActivity.gettingApps) {
                            new MainActivity.RefreshDrawer(activity).execute();
                        }
                    } else if (intent.getAction().equals("com.android.launcher.action.INSTALL_SHORTCUT") && MainActivity.pacs != null && MainActivity.hiddenPacs != null && activity != null
                            && activity.homePager != null) {
                        // Shortcut requests are ignored while both app lists are empty, while the
                        // desktop is locked, or while the grid is being updated.
                        if ((MainActivity.pacs.size() <= 0 && MainActivity.hiddenPacs.size() <= 0) || Properties.controls.lockDesktop || MainActivity.updatingGrid) {
                            return;
                        }

                        // Without a target intent in EXTRA_SHORTCUT_INTENT there is nothing to
                        // launch, so the request is dropped.
                        Object i = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

                        if (i == null) {
                            return;
                        }

                        activity.saveNewShortcut(intent, ActivityIds.REQUEST_CREATE_SHORTCUT);

                    } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                        // The scheme-specific part of a package: URI is the bare package name; a
                        // replaced package only has its widgets refreshed here.
                        String pac = intent.getData().getSchemeSpecificPart();
                        Log.d("LL", "REPLACED PAC" + pac);
                        activity.updateWidgetsEverywhere(pac);
                    } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                        String pac = intent.getData().getSchemeSpecificPart();
                        Log.d("LL", "ADDED PAC:" + pac);
                        if (activity == null || MainActivity.pm == null) {
                            return;
                        }
                        List<ResolveInfo> apps = null;

                        // Queries the launcher activities of just the added package, which may
                        // yield none, one or several entries.
                        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);

                        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        mainIntent.setPackage(pac);
                        apps = MainActivity.pm.queryIntentActivities(mainIntent, 0);
                        AppUtils appUtils = new AppUtils(activity);

                        // Entries with that package name are first removed from both lists, so a
                        // reinstall does not leave duplicates; i-- keeps the index on the element
                        // that shifted into the removed slot.
                        if (MainActivity.pacs != null) {
                            for (int i = 0; i < MainActivity.pacs.size(); i++) {
                                if (MainActivity.pacs.get(i).name.equals(pac)) {
                                    Log.d("LL", "Removig" + MainActivity.pacs.get(i).name);
                                    MainActivity.pacs.remove(i);
                                    i--;
                                    if (activity.drawerAdapter != null) {
                                        activity.drawerAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                        if (MainActivity.hiddenPacs != null) {
                            for (int i = 0; i < MainActivity.hiddenPacs.size(); i++) {
                                if (MainActivity.hiddenPacs.get(i).name.equals(pac)) {
                                    Log.d("LL", "Removing" + MainActivity.hiddenPacs.get(i).name);
                                    MainActivity.hiddenPacs.remove(i);
                                    i--;
                                    if (activity.drawerAdapter != null) {
                                        activity.drawerAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }

                        if (apps != null) {
                            for (ResolveInfo app : apps) {
                                Pac p = appUtils.generateFullAppPac(app, true);
                                // EXTRA_REPLACING is false for a fresh install, so only those
                                // entries get the newApp flag, and an update leaves it unset.
                                if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                                    p.newApp = true;
                                    Log.d("LL", "PAC REP " + p.label);
                                }
                                // Each entry goes into the hidden or the visible list according to
                                // its hidden flag, and that list is re-sorted after every single
                                // add.
                                if (p.hidden) {
                                    MainActivity.hiddenPacs.add(p);
                                    SortTool.sortStringExchange(MainActivity.hiddenPacs);
                                    Log.d("LL", "PAC REP HIDDEN ");
                                } else {
                                    MainActivity.pacs.add(p);
                                    SortTool.sortStringExchange(MainActivity.pacs);
                                }
                                if (activity.drawerAdapter != null) {
                                    activity.drawerAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                        // A removal that is part of an update is ignored here, because the system
                        // follows it with ACTION_PACKAGE_ADDED carrying EXTRA_REPLACING, which
                        // rebuilds the entries.
                        if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                            // Removals that arrive while the app lists are being loaded are
                            // ignored too.
                            if (MainActivity.gettingApps) {
                                return;
                            }
                            String packageName = intent.getDataString();

                            // strip the "package:" scheme prefix
                            packageName = packageName.substring(8);

                            Log.d("lucid", "Package Removed " + packageName);
                            activity.removeApp(packageName);
                            activity.removeWidgetsEverywhere(packageName);
                        }
                    } else if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED) || intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                        Log.d("SC", "ACTION_DATE_CHANGED");
                        // Date changes and time zone changes both refresh the dynamic calendars.
                        activity.updateDynamicCalendars(true);
                    }

                }

            }
        };

        // From Android 13 the flag states whether other apps may deliver to the receiver.
        // System-sent package, media and date broadcasts still arrive with NOT_EXPORTED. Shortcut
        // and badge broadcasts are sent by other apps and need EXPORTED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            activity.registerReceiver(receiver, mediaFilter, Context.RECEIVER_NOT_EXPORTED);
            activity.registerReceiver(receiver, dateFilter, Context.RECEIVER_NOT_EXPORTED);
            activity.registerReceiver(receiver, shortcutFilter, Context.RECEIVER_EXPORTED);
            activity.registerReceiver(receiver, badgeFilter, Context.RECEIVER_EXPORTED);
            activity.registerReceiver(receiver, lucidBadgeFilter, Context.RECEIVER_EXPORTED);
            return;
        } else {
            // Older versions take no such flag, so all six filters are registered plainly.
            activity.registerReceiver(receiver, filter);
            activity.registerReceiver(receiver, shortcutFilter);
            activity.registerReceiver(receiver, mediaFilter);
            activity.registerReceiver(receiver, badgeFilter);
            activity.registerReceiver(receiver, lucidBadgeFilter);
            activity.registerReceiver(receiver, dateFilter);
        }
    }
}
