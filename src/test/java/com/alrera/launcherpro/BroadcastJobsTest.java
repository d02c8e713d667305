/*
 * Robolectric tests send badge-count, package, media-scan and date broadcasts through the
 * application context, then check the drawer, home pages, favorites, folders and the saved home
 * data. The helpers build those intents, read the count a badge shows, find a home app's view
 * through its index in the saved home data, and save a bound widget into page 0 before the pages
 * are rebuilt. Most broadcasts go through send, which idles the main looper so receivers finish
 * before the asserts. Results are read from static state on MainActivity, such as pacs, hiddenPacs
 * and badges.
 */
package com.alrera.launcherpro;

import static com.alrera.launcherpro.DrawerJobsTest.addFolder;
import static com.alrera.launcherpro.DrawerJobsTest.appCell;
import static com.alrera.launcherpro.DrawerJobsTest.drawerCell;
import static com.alrera.launcherpro.DrawerJobsTest.settings;
import static com.alrera.launcherpro.LauncherTestSupport.app;
import static com.alrera.launcherpro.LauncherTestSupport.idle;
import static com.alrera.launcherpro.LauncherTestSupport.installApp;
import static com.alrera.launcherpro.LauncherTestSupport.skipTutorial;
import static com.alrera.launcherpro.LauncherTestSupport.startLauncher;
import static com.alrera.launcherpro.LauncherTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alrera.launcher.view.CustomHomeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.Serializable;

import fenrafen.FolderSerializableApp;
import fenrafen.HomeSerializable;
import fenrafen.HomeSerializableWidget;
import fenrafen.HomeWidgetList;
import fenrafen.SerializerTools;

@RunWith(RobolectricTestRunner.class)
public class BroadcastJobsTest {

    /**
     * Idling right after sending lets the receivers queued on the main looper run, so the asserts
     * that follow see their effects.
     */
    static void send(Intent intent) {
        app().sendBroadcast(intent);
        idle();
    }

    /**
     * The count is typed Serializable so tests can pass an Integer, a String or null and check how
     * each one is parsed.
     */
    static Intent badge(String action, ComponentName app, Serializable count) {
        return new Intent(action).putExtra("badge_count_package_name", app.getPackageName())
                .putExtra("badge_count_class_name", app.getClassName()).putExtra("badge_count", count);
    }

    /**
     * Package broadcasts carry the package in a "package:" data URI; for example,
     * "org.example.news" becomes package:org.example.news.
     */
    static Intent packageChange(String action, String packageName) {
        return new Intent(action, Uri.parse("package:" + packageName));
    }

    /** The count an item's badge shows, null when hidden. */
    static String badgeText(View item) {
        TextView badge = item.findViewById(R.id.badge);
        // An invisible badge and a gone badge both count as no badge and give null.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }

    /** The app's view on home page 0, found by its index in the saved apps; null when gone. */
    static View homeApp(MainActivity activity, String packageName) {
        // The view tag on page 0 is the app's index in the saved list, so the saved data for page
        // 0 in the current orientation has to be loaded first to map a package to that index.
        HomeSerializable home = SerializerTools.loadHomeSerializable(0, activity.getOrientationString(true), activity);
        for (int i = 0; i < home.apps.size(); i++) {
            if (home.apps.get(i).appName.equals(packageName)) {
                return MainActivity.getHomePageAt(0).findViewWithTag(i);
            }
        }
        // Also reached when the package is saved on some other page, not only when it has been
        // removed.
        return null;
    }

    /** Places a bound widget of the provider on home page 0 and shows the page again. */
    static void addHomeWidget(MainActivity activity, ComponentName provider) {
        // The provider is registered and the id is bound in the shadow widget manager so the
        // widget host can create a view for this id.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = provider;
        info.minWidth = info.minHeight = 100;
        shadowOf(MainActivity.appWidgetManager).addInstalledProvider(info);
        int id = MainActivity.appWidgetHost.allocateAppWidgetId();
        shadowOf(MainActivity.appWidgetManager).bindAppWidgetId(id, provider);
        HomeSerializable home = SerializerTools.loadHomeSerializable(0, activity.getOrientationString(true), activity);
        // Saved home data may have no widget list yet, so one is created before the new widget is
        // added.
        home.widgets = home.widgets != null ? home.widgets : new HomeWidgetList();
        home.widgets.add(new HomeSerializableWidget(id, provider));
        // Saved before the pages are rebuilt so the rebuild can show the new widget.
        SerializerTools.serializeHome(0, home, activity.getOrientationString(true), activity);
        activity.setUpHomePagesWithNewSystem(true);
    }

    /** A badge broadcast shows the count on the drawer, home, favorites and folders. */
    @Test
    public void badgeBroadcastShowsCountsEverywhere() {
        installApp("com.android.vending", "Store");
        ComponentName mail = installApp("com.google.android.gm", "Mail");
        skipTutorial();
        MainActivity activity = startLauncher().get();
        // Mail is put in both a drawer folder and a home folder, so the badge must also reach
        // folder cells.
        addFolder(activity, "DRAWER", "Inbox", mail);
        addFolder(activity, activity.getOrientationString(true), "Home inbox", mail);

        send(badge(RecieverService.BADGE_COUNT_UPDATE, mail, 5));
        assertEquals("5", badgeText(appCell(activity, "Mail")));
        assertNull(badgeText(appCell(activity, "Store")));
        assertEquals("5", badgeText(drawerCell(activity, 0)));
        assertEquals("5", badgeText(homeApp(activity, mail.getPackageName())));
        assertEquals("5", badgeText(MainActivity.getHomePageAt(0).findViewWithTag("folder0")));
        // The order of favorites is not fixed; Mail's index is 0 when it comes first and 1
        // otherwise.
        int favorite = SerializerTools.loadFavoritesSerializable(activity).apps.get(0).appName.equals(mail.getPackageName()) ? 0 : 1;
        assertEquals("5", badgeText(activity.favoritesListViewAdapter.getView(favorite, null, MainActivity.favoritesListView)));
        // A folder cell that showed Mail's count shows none once the grid reuses it for a shortcut.
        FolderSerializableApp site = FolderJobsTest.app(null, "Site");
        site.appName = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/")).toUri(0);
        site.shortcut = true;
        FolderJobsTest.saveHomeFolder(activity, "Mixed", FolderJobsTest.app(mail, "Mail"), site);
        GridView grid = FolderJobsTest.openHomeFolder(activity, 0).findViewById(R.id.folder_holder_grid);
        assertEquals("5", badgeText(grid.getChildAt(0)));
        assertNull(badgeText(grid.getAdapter().getView(1, grid.getChildAt(0), grid)));

        // A count of "0" (given as text) clears the badges again.
        send(badge(RecieverService.BADGE_COUNT_UPDATE, mail, "0"));
        assertNull(badgeText(appCell(activity, "Mail")));
        assertNull(badgeText(homeApp(activity, mail.getPackageName())));
    }

    /**
     * An installed app joins the drawer marked new; a removed one leaves the drawer, home,
     * favorites and its widgets; a replaced one has its widgets rebuilt; a media change reloads
     * the apps and a date change rebuilds the calendar icons.
     */
    @Test
    public void packageMediaAndDateBroadcastsUpdateTheLauncher() {
        installApp("com.android.vending", "Store");
        installApp("com.google.android.calendar", "Calendar");
        installApp("org.example.weather", "Weather");
        skipTutorial();
        MainActivity activity = startLauncher().get();
        addHomeWidget(activity, new ComponentName("com.android.vending", "com.android.vending.Widget"));
        addHomeWidget(activity, new ComponentName("org.example.weather", "org.example.weather.Widget"));
        CustomHomeView page = MainActivity.getHomePageAt(0);
        assertNotNull(homeApp(activity, "com.android.vending"));

        installApp("org.example.news", "News");
        send(packageChange(Intent.ACTION_PACKAGE_ADDED, "org.example.news"));
        Pac news = MainActivity.findPacSpecial(null, "org.example.news");
        assertTrue(news.newApp && MainActivity.pacs.contains(news));
        assertEquals(View.VISIBLE, appCell(activity, "News").findViewById(R.id.newappbadge).getVisibility());

        // The tag widget1 belongs to the second widget added, Weather; a replaced package must
        // give it a new view object under the same tag.
        View weatherWidget = page.findViewWithTag("widget1");
        send(packageChange(Intent.ACTION_PACKAGE_REPLACED, "org.example.weather"));
        assertNotNull(page.findViewWithTag("widget1"));
        assertNotSame(weatherWidget, page.findViewWithTag("widget1"));

        // The package is deleted from the shadow package manager before the broadcast so the
        // launcher cannot find it again.
        shadowOf(app().getPackageManager()).deletePackage("com.android.vending");
        send(packageChange(Intent.ACTION_PACKAGE_REMOVED, "com.android.vending"));
        assertNull(MainActivity.findPac(null, "com.android.vending"));
        assertNull(homeApp(activity, "com.android.vending"));
        // Of the two favorites, Store is dropped and Calendar stays.
        assertEquals(1, SerializerTools.loadFavoritesSerializable(activity).apps.size());
        assertEquals("com.google.android.calendar", SerializerTools.loadFavoritesSerializable(activity).apps.get(0).appName);
        HomeSerializable home = SerializerTools.loadHomeSerializable(0, activity.getOrientationString(true), activity);
        assertEquals(1, home.widgets.size());
        assertEquals("org.example.weather/org.example.weather.Widget", home.widgets.get(0).provider);
        // Once Store's widget is removed only one widget is saved, and the page no longer has a
        // view tagged widget1.
        assertNull(page.findViewWithTag("widget1"));

        installApp("org.example.late", "Late");
        // Sent without idling because the media-scan reload runs in the background; waitFor polls
        // until updatingGrid is false and Late appears.
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///sdcard")));
        waitFor(() -> !MainActivity.updatingGrid && MainActivity.findPacSpecial(null, "org.example.late") != null);
        // The News app added earlier keeps its new flag through the full reload.
        assertTrue(MainActivity.findPacSpecial(null, "org.example.news").newApp);

        Pac calendar = MainActivity.findPacSpecial(null, "com.google.android.calendar");
        Pac weather = MainActivity.findPacSpecial(null, "org.example.weather");
        // A date change has to replace the calendar's Pac object (assertNotSame) while leaving
        // other apps' Pac objects alone (assertSame).
        send(new Intent(Intent.ACTION_DATE_CHANGED));
        assertNotSame(calendar, MainActivity.findPacSpecial(null, "com.google.android.calendar"));
        assertSame(weather, MainActivity.findPacSpecial(null, "org.example.weather"));
    }

    /**
     * Broadcast rules: no counts while unread counts are off; the second badge action counts too,
     * also for an app not installed, and one without a count or with one that is no number is ignored. An update
     * (EXTRA_REPLACING) keeps the app, not marked new; an added app set hidden stays hidden.
     */
    @Test
    public void badgeAndPackageUpdateRules() {
        ComponentName mail = installApp("org.example.mail", "Mail");
        // Unread counts are turned off before start-up so the first badge broadcast is dropped.
        settings().edit().putBoolean("showunread", false).commit();
        skipTutorial();
        MainActivity activity = startLauncher().get();
        send(badge(RecieverService.BADGE_COUNT_UPDATE, mail, 3));
        assertTrue(MainActivity.badges.badges.isEmpty());

        settings().edit().putBoolean("showunread", true).commit();
        // Editing the preference is not enough; updatePreferences pushes the new flag into the
        // running Properties.
        Properties.updatePreferences(activity);
        send(badge(RecieverService.LUCID_BADGE_COUNT_UPDATE, mail, 3));
        // A count is stored even for a package that is not installed.
        send(badge(RecieverService.LUCID_BADGE_COUNT_UPDATE, new ComponentName("org.example.gone", "org.example.gone.Main"), 2));
        // The null count and the count "many" are both ignored, so Mail stays at 3.
        send(badge(RecieverService.BADGE_COUNT_UPDATE, mail, null));
        send(badge(RecieverService.BADGE_COUNT_UPDATE, mail, "many"));
        assertEquals(3, MainActivity.badges.getAppBadgeCount(mail.getPackageName(), mail.getClassName()));
        assertEquals(2, MainActivity.badges.getAppBadgeCount("org.example.gone", "org.example.gone.Main"));
        assertEquals("3", badgeText(appCell(activity, "Mail")));

        // An update is sent as a removal and then an addition, both marked EXTRA_REPLACING.
        send(packageChange(Intent.ACTION_PACKAGE_REMOVED, mail.getPackageName()).putExtra(Intent.EXTRA_REPLACING, true));
        send(packageChange(Intent.ACTION_PACKAGE_ADDED, mail.getPackageName()).putExtra(Intent.EXTRA_REPLACING, true));
        Pac updated = MainActivity.findPacSpecial(null, mail.getPackageName());
        assertTrue(MainActivity.pacs.contains(updated) && !updated.newApp);
        // Exactly one Pac for Mail remains, so the re-add does not duplicate the app.
        assertEquals(1, MainActivity.pacs.stream().filter(p -> p.name.equals(mail.getPackageName())).count());

        installApp("org.example.secret", "Secret");
        // Hidden flags are set under both the class key and the package key before the app is
        // announced.
        MainActivity.globalPrefs.edit().putBoolean("hiddenapporg.example.secret.Main", true)
                .putBoolean("hiddenapporg.example.secret", true).commit();
        send(packageChange(Intent.ACTION_PACKAGE_ADDED, "org.example.secret"));
        Pac secret = MainActivity.findPacSpecial(null, "org.example.secret");
        assertTrue(MainActivity.hiddenPacs.contains(secret) && !MainActivity.pacs.contains(secret));
    }
}
