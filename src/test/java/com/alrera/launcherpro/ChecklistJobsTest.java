package com.alrera.launcherpro;

import static com.alrera.launcherpro.LauncherTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

import fenrafen.FavoritesSerializableApp;
import fenrafen.HomeSerializableApp;
import fenrafen.SerializerTools;

import tools.SortTool;

/** The app checklists: hidden apps, add apps to home and to the favorites. */
@RunWith(RobolectricTestRunner.class)
public class ChecklistJobsTest {

    @Before
    public void setUp() {
        installChecklistApps();
        skipTutorial();
    }

    /** Alpha, Beta and enough apps for a checklist to scroll, the first of them with no label. */
    static void installChecklistApps() {
        installApp("org.example.alpha", "Alpha");
        installApp("org.example.beta", "Beta");
        installApp("org.example.blank", "");
        for (String label : List.of("Gamma", "Delta", "Epsilon", "Zeta", "Eta")) {
            installApp("org.example." + label.toLowerCase(), label);
        }
    }

    /** The settings screen's Hidden apps row opens the list; ticked apps leave the drawer, an unticked one comes back. */
    @Test
    public void hiddenAppsChecklistFromSettings() {
        ActivityController<MainActivity> controller = startLauncher();
        MainActivity launcher = controller.get();
        SettingsV2 settings = FolderJobsTest.openSettings(launcher);
        FolderJobsTest.tapSetting(settings, R.string.hidden_apps);
        Intent hiddenApps = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), hiddenApps.getComponent().getClassName());
        settings.finish();
        shadowOf(launcher).receiveResult(settings.getIntent(), Activity.RESULT_CANCELED, null);
        controller.newIntent(hiddenApps);
        idle();

        tickChecklist(R.id.hidden_app_text, R.id.hidden_app_checkbox, "Alpha", "Beta", "Alpha");
        assertEquals(List.of("Beta"), labels(MainActivity.hiddenPacs));
        assertTrue(labels(MainActivity.pacs).contains("Alpha"));
        assertEquals(MainActivity.pacs.size(), launcher.drawerAdapter.getItemCount());
        fastScrollThroughEmptySearch();
        assertNothingFound();

        startLauncher();
        assertEquals(List.of("Beta"), labels(MainActivity.hiddenPacs));
    }

    /** The home menu's Add apps puts ticked apps on the page shown and takes an unticked one off. */
    @Test
    public void addAppsToHomeChecklist() {
        MainActivity launcher = HomeJobsTest.launch().get();
        HomeJobsTest.mainMenu(R.id.main_add_apps);
        tickChecklist(R.id.fav_app_text, R.id.fav_add_checkbox, "Alpha", "Beta", "Alpha");
        assertEquals(List.of("org.example.beta"), homeApps(launcher));
        assertNotNull(HomeJobsTest.current().findViewWithTag(0));
        fastScrollThroughEmptySearch();
        Properties.gridProp.sortMethod = SortTool.SORT_BY_INSTALL_DATE;
        fastScrollThroughEmptySearch();
        assertNothingFound();

        MainActivity restarted = HomeJobsTest.launch().get();
        assertEquals(List.of("org.example.beta"), homeApps(restarted));

        // Of two activities of one package, the unticked one leaves and the other stays.
        ComponentName second = new ComponentName("org.example.beta", "org.example.beta.Second");
        ShadowPackageManager device = shadowOf(app().getPackageManager());
        device.addActivityIfNotPresent(second).nonLocalizedLabel = "Beta two";
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        device.addIntentFilterForActivity(second, filter);
        launcher = HomeJobsTest.launch().get();
        HomeJobsTest.mainMenu(R.id.main_add_apps);
        tickChecklist(R.id.fav_app_text, R.id.fav_add_checkbox, "Beta two", "Beta two");
        HomeSerializableApp kept = HomeJobsTest.home(launcher, MainActivity.homePager.getCurrentItem()).apps.get(0);
        assertEquals("org.example.beta.Main", kept.cpAppName);
    }

    /** With the favorites sidebar open, the bar's Add apps adds ticked apps to the favorites and removes an unticked one. */
    @Test
    public void addAppsToFavoritesChecklist() {
        MainActivity launcher = startLauncher().get();
        launcher.drawerLayout.openDrawer(MainActivity.favoritesListView, false);
        idle();
        assertEquals(SetupLayouts.ACTIONBAR_FAVORITES, SetupLayouts.actionBarNum);
        assertTrue(launcher.toolbar.getMenu().performIdentifierAction(R.id.main_add_apps, 0));
        tickChecklist(R.id.fav_app_text, R.id.fav_add_checkbox, "Alpha", "Beta", "Alpha");
        assertEquals(List.of("org.example.beta"), favoriteApps(launcher));
        assertEquals(1, MainActivity.favoritesListView.getAdapter().getCount());
        fastScrollThroughEmptySearch();
        Properties.gridProp.sortMethod = SortTool.SORT_BY_INSTALL_DATE;
        fastScrollThroughEmptySearch();
        assertNothingFound();

        assertEquals(List.of("org.example.beta"), favoriteApps(startLauncher().get()));
    }

    /** Taps, in turn, the checkbox of the row with each label in the checklist shown. */
    private static void tickChecklist(int textId, int boxId, String... labels) {
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.add_apps_recycler);
        for (String label : labels) {
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                idle();
                View row = list.findViewHolderForAdapterPosition(i).itemView;
                if (((TextView) row.findViewById(textId)).getText().toString().equals(label)) {
                    row.findViewById(boxId).performClick();
                    idle();
                    break;
                }
            }
        }
    }

    /**
     * Grabs the fast-scroll thumb of the checklist shown at the top, where its indicator reads the
     * first app, holds it while a search finds nothing, moves it and lets go; then clears the search.
     */
    static void fastScrollThroughEmptySearch() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.add_apps_recycler);
        SearchView search = dialog.findViewById(R.id.add_apps_searchview);
        list.scrollToPosition(0);
        idle();
        float edge = list.getWidth() - 1;
        ActionBarGestureJobsTest.touch(list, MotionEvent.ACTION_DOWN, edge, list.getPaddingTop() + 1);
        search.setQuery("zzz", false);
        idle();
        ActionBarGestureJobsTest.touch(list, MotionEvent.ACTION_MOVE, edge, list.getHeight() / 2f);
        ActionBarGestureJobsTest.touch(list, MotionEvent.ACTION_UP, edge, list.getHeight() / 2f);
        search.setQuery("", false);
        idle();
    }

    /** A search that matches no label leaves the checklist empty. */
    private static void assertNothingFound() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SearchView) dialog.findViewById(R.id.add_apps_searchview)).setQuery("zzz", false);
        assertEquals(0, ((RecyclerView) dialog.findViewById(R.id.add_apps_recycler)).getAdapter().getItemCount());
    }

    private static List<String> labels(List<Pac> pacs) {
        List<String> labels = new ArrayList<>();
        for (Pac pac : pacs) {
            labels.add(pac.label);
        }
        return labels;
    }

    private static List<String> homeApps(MainActivity launcher) {
        List<String> apps = new ArrayList<>();
        for (HomeSerializableApp app : HomeJobsTest.home(launcher, MainActivity.homePager.getCurrentItem()).apps) {
            apps.add(app.appName);
        }
        return apps;
    }

    private static List<String> favoriteApps(MainActivity launcher) {
        List<String> apps = new ArrayList<>();
        for (FavoritesSerializableApp app : SerializerTools.loadFavoritesSerializable(launcher).apps) {
            apps.add(app.appName);
        }
        return apps;
    }
}
