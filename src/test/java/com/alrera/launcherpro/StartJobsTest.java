/*
 * Runs the launcher's first start under Robolectric, with apps installed through the shared test
 * support, and checks what that start loads, builds and seeds. The first test stores a custom
 * label, a custom icon and hidden-app flags before the start. It then checks the loaded app lists,
 * the pages, the stored grid size and the seeded home page and favorites. The second test turns
 * "globalsetup" off and starts twice. Seeding depends on that setting, and once "grid_int" is true
 * a later start keeps the stored row count and seeds nothing.
 */
package com.alrera.launcherpro;

import static com.alrera.launcherpro.DrawerJobsTest.settings;
import static com.alrera.launcherpro.LauncherTestSupport.app;
import static com.alrera.launcherpro.LauncherTestSupport.installApp;
import static com.alrera.launcherpro.LauncherTestSupport.skipTutorial;
import static com.alrera.launcherpro.LauncherTestSupport.startLauncher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fenrafen.FavoritesSerializable;
import fenrafen.HomeSerializable;
import fenrafen.SerializerTools;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /** The first start loads the apps as stored, builds the pages and seeds home and favorites. */
    @Test
    public void firstStartLoadsAppsBuildsPagesAndSeedsHomeAndFavorites() {
        installApp("com.android.vending", "Store");
        installApp("com.google.android.gm", "Mail");
        installApp("org.example.notes", "Notes");
        installApp("org.example.secret", "Secret");
        // Per-app stored data is keyed by the package followed directly by the activity class
        // name; the label and the image preferences below both use this key.
        String notesKey = "org.example.notesorg.example.notes.Main";
        app().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("label" + notesKey, "My notes").commit();
        // The icon is stored as Base64 text of the bytes a red icon result carries, so the pixel
        // check later can tell it apart from the app's own icon.
        byte[] red = DrawerJobsTest.iconResult(Color.RED).getByteArrayExtra("icon");
        app().getSharedPreferences("imagePrefs", Context.MODE_PRIVATE).edit().putString(notesKey, Base64.encodeToString(red, 0)).commit();
        // Both the activity-level and the package-level hidden keys are set for the secret app
        // before the start reads them.
        settings().edit().putBoolean("hiddenapporg.example.secret.Main", true).putBoolean("hiddenapporg.example.secret", true).commit();

        // A first run: the tutorial has not been seen either.
        MainActivity activity = startLauncher().get();

        // The app keeps its installed label in label, while the stored custom label is returned by
        // getCustomLabel, so the two checks below look at different fields.
        Pac notes = MainActivity.findPacSpecial("org.example.notes.Main", "org.example.notes");
        assertEquals("Notes", notes.label);
        assertEquals("My notes", notes.getCustomLabel());
        // Reading pixel (1,1) of the decoded bitmap: red there shows the stored image replaced the
        // app's own icon.
        assertEquals(Color.RED, ((BitmapDrawable) notes.getLoadedIcon()).getBitmap().getPixel(1, 1));
        assertTrue(MainActivity.pacs.contains(notes));
        // A null activity class makes the lookup go by package alone; the hidden app must be in
        // hiddenPacs and absent from pacs.
        Pac secret = MainActivity.findPacSpecial(null, "org.example.secret");
        assertTrue(MainActivity.hiddenPacs.contains(secret) && !MainActivity.pacs.contains(secret));
        assertNotNull(MainActivity.findPacSpecial(null, "com.android.vending").getLoadedIcon());

        // Pages as the default layout says: drawer, home, browser.
        assertEquals(3, activity.pageAdapter.getCount());
        // The default drawer style uses the grid adapter, with one item per app in pacs, so the
        // hidden app is not counted.
        assertTrue(activity.drawerAdapter instanceof DrawerRecyclerGridAdapter);
        assertEquals(MainActivity.pacs.size(), activity.drawerAdapter.getItemCount());
        // Pages are tagged "page" plus their index, so the drawer's page is found through
        // Properties.drawerLocation rather than a fixed position.
        assertNotNull(activity.pager.findViewWithTag("page" + Properties.drawerLocation).findViewById(R.id.app_drawer_holder));
        assertNotNull(activity.webLayout);

        // First run: the grid was sized and saved, the store seeded on page 0 and favorites.
        assertTrue(MainActivity.globalPrefs.getBoolean("grid_int", false));
        // The row count sized on first start is the one written to "homeportrows", which is what a
        // later start reads back.
        assertEquals(Properties.homePageProp.numRowsPort, MainActivity.globalPrefs.getInt("homeportrows", -1));
        assertTrue(Properties.homePageProp.numColumnsPort > 0);
        // the rows fit in the height left under the action bar
        int rowStep = Properties.homePageProp.iconSize + Properties.numtodp(10, activity);
        int room = activity.getWindowManager().getDefaultDisplay().getHeight() - activity.getResources().getDimensionPixelSize(R.dimen.actionBarSize);
        assertTrue(Properties.homePageProp.numRowsPort * rowStep <= room);
        HomeSerializable home = SerializerTools.loadHomeSerializable(0, activity.getOrientationString(true), activity);
        // Only the two seeded apps are on page 0, Mail before Store because "Mail" sorts before
        // "Store".
        assertEquals(2, home.apps.size());
        // Apps are placed in the order of the sorted drawer list (by label).
        assertEquals("com.google.android.gm", home.apps.get(0).appName);
        assertEquals("com.android.vending", home.apps.get(1).appName);
        // A view tagged 1 must exist on the built home page 0 once the seeded apps are placed.
        assertNotNull(MainActivity.getHomePageAt(0).findViewWithTag(1));
        FavoritesSerializable favorites = SerializerTools.loadFavoritesSerializable(activity);
        assertEquals(2, favorites.apps.size());
        // Favorites hold the same two apps in the other order, Store first, so they do not follow
        // the label sort.
        assertEquals("com.android.vending", favorites.apps.get(0).appName);
        assertEquals("com.google.android.gm", favorites.apps.get(1).appName);
        assertEquals(2, activity.favoritesListViewAdapter.getCount());
        assertNull(MainActivity.pacPicked);
    }

    /**
     * Seeding rules: without a global setup the first start only sizes the grid; a later start
     * keeps the stored grid and seeds nothing, as "grid_int" says the first run is over.
     */
    @Test
    public void seedingOnlyOnFirstRunWithGlobalSetup() {
        installApp("com.android.vending", "Store");
        // "globalsetup" is false before the first start, so this run should size the grid but
        // store no home page or favorites.
        settings().edit().putBoolean("globalsetup", false).commit();
        skipTutorial();
        MainActivity activity = startLauncher().get();
        assertTrue(MainActivity.globalPrefs.getBoolean("grid_int", false));
        // A null load means nothing was serialized for page 0 or for favorites.
        assertNull(SerializerTools.loadHomeSerializable(0, activity.getOrientationString(true), activity));
        assertNull(SerializerTools.loadFavoritesSerializable(activity));

        // Between the two starts the global setup is turned on and 7 rows are stored; because
        // "grid_int" is already true, the second start must keep 7 rows and still seed nothing.
        MainActivity.globalPrefs.edit().putBoolean("globalsetup", true).putInt("homeportrows", 7).commit();
        activity = startLauncher().get();
        assertEquals(7, Properties.homePageProp.numRowsPort);
        assertNull(SerializerTools.loadHomeSerializable(0, activity.getOrientationString(true), activity));
        assertNull(SerializerTools.loadFavoritesSerializable(activity));
    }
}
