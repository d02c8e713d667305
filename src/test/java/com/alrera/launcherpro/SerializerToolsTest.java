/*
 * Robolectric tests of the launcher's saved data in SerializerTools: home, folder, favorites and
 * zip-theme stores, and the removal side effects of HomeAppList and HomeWidgetList. Home and
 * folder stores are keyed by a page number and an orientation string, or "DRAWER" for the drawer's
 * folders. Each test starts the launcher first, so that its MainActivity can be passed as the
 * context for each store call.
 */
package com.alrera.launcherpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetHost;
import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fenrafen.FavoritesList;
import fenrafen.FavoritesSerializable;
import fenrafen.FavoritesSerializableApp;
import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableItem;
import fenrafen.HomeAppList;
import fenrafen.HomeSerializable;
import fenrafen.HomeSerializableApp;
import fenrafen.HomeSerializableWidget;
import fenrafen.HomeWidgetList;
import fenrafen.SerializerTools;

/** Rules of the saved launcher data: one store per page, orientation and kind. */
@RunWith(RobolectricTestRunner.class)
public class SerializerToolsTest {

    @Test
    public void eachStoreRoundTripsApartFromTheOthers() {
        LauncherTestSupport.skipTutorial();
        MainActivity activity = LauncherTestSupport.startLauncher().get();

        // The same page under two orientations, and another page, give three stores that must not
        // overwrite each other.
        SerializerTools.serializeHome(7, home("com.a"), "PORTRAIT", activity);
        SerializerTools.serializeHome(7, home("com.b"), "LANDSCAPE", activity);
        SerializerTools.serializeHome(8, home("com.c"), "PORTRAIT", activity);
        assertEquals("com.a", SerializerTools.loadHomeSerializable(7, "PORTRAIT", activity).apps.get(0).appName);
        assertEquals("com.b", SerializerTools.loadHomeSerializable(7, "LANDSCAPE", activity).apps.get(0).appName);
        assertEquals("com.c", SerializerTools.loadHomeSerializable(8, "PORTRAIT", activity).apps.get(0).appName);
        // A page that was never saved loads as null. So does page 7's folder store, even though
        // page 7 has a home store.
        assertNull(SerializerTools.loadHomeSerializable(9, "PORTRAIT", activity));
        assertNull(SerializerTools.loadFolderSerializable(7, "PORTRAIT", activity));

        // a loaded store is a copy: changing it saves nothing
        SerializerTools.loadHomeSerializable(7, "PORTRAIT", activity).apps.get(0).appName = "changed";
        assertEquals("com.a", SerializerTools.loadHomeSerializable(7, "PORTRAIT", activity).apps.get(0).appName);

        // the drawer's folders (0, "DRAWER") and home page 0's folders are separate stores, and
        // FolderSerializable.getFolder picks the one of the main page shown
        String orientation = activity.getOrientationString(true);
        SerializerTools.serializeFolder(0, folders("drawer folder"), "DRAWER", activity);
        SerializerTools.serializeFolder(0, folders("home folder"), orientation, activity);
        // Home page 0 is shown, so the home-side lookup reads the folder store of page 0.
        activity.homePager.setCurrentItem(0, false);
        activity.pager.setCurrentItem(Properties.drawerLocation, false);
        assertEquals("drawer folder", FolderSerializable.getFolder(activity).folders.get(0).label);
        activity.pager.setCurrentItem(Properties.homeLocation, false);
        assertEquals("home folder", FolderSerializable.getFolder(activity).folders.get(0).label);
        assertEquals("drawer folder", SerializerTools.loadFolderSerializable(0, "DRAWER", activity).folders.get(0).label);

        FavoritesSerializable favorites = new FavoritesSerializable();
        favorites.apps = new FavoritesList();
        favorites.apps.add(new FavoritesSerializableApp());
        favorites.apps.get(0).appName = "com.fav";
        SerializerTools.serializeFavorites(favorites, activity);
        assertEquals("com.fav", SerializerTools.loadFavoritesSerializable(activity).apps.get(0).appName);

        Map<String, String> theme = new HashMap<>();
        // Theme entries map package/activity class to an icon path.
        theme.put("com.a/com.a.Main", "/icons/a.png");
        SerializerTools.serializeZipTheme(theme, activity);
        // The loaded map must equal the saved one entry for entry.
        assertEquals(theme, SerializerTools.loadZipTheme(activity));
    }

    @Test
    public void removingFromHomeListsFreesIconFilesAndWidgetIds() throws Exception {
        LauncherTestSupport.skipTutorial();
        MainActivity activity = LauncherTestSupport.startLauncher().get();

        HomeAppList apps = home("com.a").apps;
        apps.add(app("com.b"));
        File iconA = new File(activity.getFilesDir(), "iconA");
        File iconB = new File(activity.getFilesDir(), "iconB");
        assertTrue(iconA.createNewFile() && iconB.createNewFile());
        apps.get(0).customIconLocation = iconA.getPath();
        apps.get(1).customIconLocation = iconB.getPath();
        // removeDontDelete takes the app out of the list but keeps its custom icon file.
        apps.removeDontDelete(1);
        assertTrue(iconB.exists());
        // remove also deletes the removed app's custom icon file.
        apps.remove(0);
        assertFalse(iconA.exists());
        assertTrue(apps.isEmpty());

        final List<Integer> released = new ArrayList<>();
        // The static widget host is replaced by one that records the ids it is asked to release
        // instead of deleting them.
        MainActivity.appWidgetHost = new AppWidgetHost(activity, 1) {
            @Override
            public void deleteAppWidgetId(int appWidgetId) {
                released.add(appWidgetId);
            }
        };
        HomeWidgetList widgets = new HomeWidgetList();
        for (int id = 11; id <= 13; id++) {
            widgets.add(new HomeSerializableWidget(id, new ComponentName("com.w", "com.w.Provider")));
        }
        // remove(index, false) releases nothing, so widget 13 leaves the list with its id kept.
        widgets.remove(2, false);
        // The one-argument remove releases the id of widget 11. Widget 12 is now at index 0.
        widgets.remove(0);
        assertEquals(List.of(11), released);
        // remove(index, true) releases widget 12's id as well.
        widgets.remove(0, true);
        assertEquals(List.of(11, 12), released);
    }

    /**
     * Builds a home entry whose activity name is the package plus ".Main".
     */
    private static HomeSerializableApp app(String pkg) {
        HomeSerializableApp app = new HomeSerializableApp();
        app.appName = pkg;
        app.cpAppName = pkg + ".Main";
        return app;
    }

    private static HomeSerializable home(String pkg) {
        HomeSerializable home = new HomeSerializable();
        home.apps = new HomeAppList();
        home.apps.add(app(pkg));
        return home;
    }

    /**
     * One folder with the given label and an empty app list.
     */
    private static FolderSerializable folders(String label) {
        FolderSerializable folders = new FolderSerializable();
        folders.folders = new ArrayList<>();
        folders.folders.add(new FolderSerializableItem());
        folders.folders.get(0).label = label;
        folders.folders.get(0).apps = new ArrayList<>();
        return folders;
    }
}
