package com.alrera.launcherpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.function.BooleanSupplier;

/**
 * Starts the launcher on the Robolectric device as the phone would: apps are installed on the
 * device, then MainActivity is created and left to load them.
 */
final class LauncherTestSupport {
    private LauncherTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs a package with one launcher activity, named pkg + ".Main". */
    static ComponentName installApp(String pkg, String label) {
        ShadowPackageManager device = shadowOf(app().getPackageManager());
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo activity = device.addActivityIfNotPresent(component);
        activity.nonLocalizedLabel = label;
        device.addOrUpdateActivity(activity);
        PackageInfo info = device.getInternalMutablePackageInfo(pkg);
        info.applicationInfo.nonLocalizedLabel = label;
        info.firstInstallTime = info.lastUpdateTime = System.currentTimeMillis();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        device.addIntentFilterForActivity(component, filter);
        return component;
    }

    /** Marks the first-start tutorial as seen, so it does not cover the screen. */
    static void skipTutorial() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("showcasedMain", true).commit();
    }

    /**
     * Starts the launcher as a fresh process would (the app's statics outlive a test in the
     * Robolectric sandbox, so they are set back first) and waits until it has loaded its apps,
     * built its drawer and filled its home pages.
     */
    static ActivityController<MainActivity> startLauncher() {
        return startLauncher(null);
    }

    /** The same, for a launcher started by this intent. */
    static ActivityController<MainActivity> startLauncher(Intent intent) {
        freshProcess();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        final MainActivity activity = controller.get();
        waitFor(() -> activity.drawerAdapter != null && !MainActivity.updatingGrid
                && (Properties.homeLocation == -1
                || MainActivity.getHomePageAt(Properties.homePageProp.numHomePages - 1) != null));
        return controller;
    }

    /** Sets the app's statics back to what a new process starts with. */
    static void freshProcess() {
        MainActivity.pacs.clear();
        MainActivity.hiddenPacs.clear();
        MainActivity.searchPacks.clear();
        MainActivity.pacPicked = null;
        MainActivity.drawerMode = 0;
        MainActivity.updatingGrid = true;
        MainActivity.gettingApps = false;
        MainActivity.horizontalPagerIdle = true;
        MainActivity.isInScreenManager = false;
        MainActivity.sideBarIndexPicked = 0;
        MainActivity.wallpaperLocation = new float[]{0.5f, 0.5f, -1};
        MainActivity.badges = null;
        MainActivity.popup = null;
        MainActivity.homePager = null;
        MainActivity.favoritesListView = null;
        MainActivity.actionBarControls = null;
        SetupLayouts.actionBarNum = 0;
        DragListener.inIndicator = false;
        DragListener.movedToPage = 0;
        DragListener.deletedItem = false;
        RecieverService.setActivity(null);
    }

    /** Runs the main looper and lets background tasks finish until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the launcher");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** Runs what is due on the main looper (AsyncTasks run on real background threads). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
