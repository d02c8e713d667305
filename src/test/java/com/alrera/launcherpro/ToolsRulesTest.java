/*
 * Tests the helpers in tools and several small classes directly, checking sorting, icon-pack
 * reading, browser-tab saving and badge counts. Sorting depends on the static
 * Properties.gridProp.sortMethod, which the sorted helper sets before every sort, so each check
 * depends on the method set just before it. Icon-pack checks run against Resources that the pack
 * helper builds from a temporary zip holding only asset files. The tab and badge tests start the
 * launcher and then work through BundleManager, updateBadges and the static MainActivity.badges
 * store, which folder items also read.
 */
package com.alrera.launcherpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.alrera.launcher.view.CustomWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import fenrafen.FolderSerializableApp;
import fenrafen.FolderSerializableItem;
import tools.SortTool;
import tools.Tools;

/** Rules of the helpers in tools and the small helper classes: sorting, icon packs, tabs, badges. */
@RunWith(RobolectricTestRunner.class)
public class ToolsRulesTest {

    @Test
    public void sortToolOrdersByTheChosenMethod() {
        // MainActivity.prefs is static and is pointed at the file the custom label is written to,
        // since the sort is expected to use the shown label for com.z.
        MainActivity.prefs = LauncherTestSupport.app().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // "zeta" is shown as "Beta": the shown label decides, ignoring case
        MainActivity.prefs.edit().putString("labelcom.zcom.z.Main", "Beta").commit();
        // Worked data: launches a 5, c 5, z 9; install values a 300, c 100, z 200; shown labels
        // "alpha", "Charlie" and "Beta" for z.
        Pac a = pac("com.a", "alpha", 5, 300);
        Pac c = pac("com.c", "Charlie", 5, 100);
        Pac z = pac("com.z", "zeta", 9, 200);

        // Ignoring case, "alpha" < "Beta" < "Charlie" gives a, z, c, and the reverse method gives
        // c, z, a; by usage z (9) leads and the 5-launch tie falls back to label, a before c; by
        // install the largest value, a's 300, counts as newest.
        assertEquals(List.of(a, z, c), sorted(SortTool.SORT_BY_ALPH, c, z, a));
        assertEquals(List.of(c, z, a), sorted(SortTool.SORT_BY_ALPH_REV, a, z, c));
        // most launched first, equal counts by label
        assertEquals(List.of(z, a, c), sorted(SortTool.SORT_BY_USAGE, c, a, z));
        // newest install first
        assertEquals(List.of(a, z, c), sorted(SortTool.SORT_BY_INSTALL_DATE, c, z, a));

        // after a launch under the usage sort, apps of equal count keep their order
        Properties.gridProp.sortMethod = SortTool.SORT_BY_USAGE;
        // The list starts as z, c, a, so the tied a and c are out of label order; the call with
        // true must leave that order, and the call with false re-sorts it to z, a, c.
        List<Pac> drawer = new ArrayList<>(List.of(z, c, a));
        SortTool.sortStringExchange(drawer, true);
        assertEquals(List.of(z, c, a), drawer);
        SortTool.sortStringExchange(drawer, false);
        assertEquals(List.of(z, a, c), drawer);
    }

    @Test
    public void iconPackAppfilterIsRead() throws Exception {
        // The first pack has back, mask and front images, a scale, a colour filter, two component
        // mappings and a drawable.xml pick list.
        Resources pack = pack("<resources><iconback img1=\"back1\" img2=\"back2\"/><iconmask img1=\"mask\"/>"
                        + "<iconupon img1=\"front\"/><scale factor=\"0.75\"/><colorfilter color=\"#ff0000\" mode=\"MULTIPLY\"/>"
                        + "<item component=\"ComponentInfo{com.a/com.a.Main}\" drawable=\"icon_a\"/>"
                        + "<item component=\"ComponentInfo{com.b/com.b.Main}\" drawable=\"icon_b\"/></resources>",
                "<resources><category title=\"All\"/><item drawable=\"pick1\"/><item drawable=\"pick2\"/></resources>");
        // The five entries are: both back images joined by a comma, the mask, the front image, the
        // filter colour and the filter mode.
        assertArrayEquals(new String[]{"back1,back2", "mask", "front", "#ff0000", "MULTIPLY"},
                Tools.getIconBackAndMaskResourceName(pack, "com.pack"));
        assertEquals(0.75f, Tools.getScaleFactor(pack, "com.pack"), 0f);
        // Lookup matches the whole component string: com.b finds its drawable, and com.c, which
        // has no item, gives null.
        assertEquals("icon_b", Tools.getResourceName(pack, "com.pack", "ComponentInfo{com.b/com.b.Main}"));
        assertNull(Tools.getResourceName(pack, "com.pack", "ComponentInfo{com.c/com.c.Main}"));
        // the pack's own pick list comes first
        assertEquals(List.of("pick1", "pick2"), new ArrayList<>(Tools.getAllResourceNames(pack, "com.pack")));

        // a bare pack: no theme images, scale 1, a bad colour drops the filter, and the pick list
        // is made of the drawables the appfilter names
        Resources bare = pack("<resources><colorfilter color=\"red-ish\" mode=\"MULTIPLY\"/>"
                + "<item component=\"ComponentInfo{com.a/com.a.Main}\" drawable=\"icon_a\"/></resources>", null);
        // With no back, mask or front elements and the colour "red-ish" dropped, all five entries
        // are null, equal to new String[5].
        assertArrayEquals(new String[5], Tools.getIconBackAndMaskResourceName(bare, "com.bare"));
        // A pack with no scale element gives a factor of 1.
        assertEquals(1f, Tools.getScaleFactor(bare, "com.bare"), 0f);
        // Without drawable.xml, the pick list is built from the drawables named by the appfilter
        // items.
        assertEquals(List.of("icon_a"), new ArrayList<>(Tools.getAllResourceNames(bare, "com.bare")));
        // no icon pack chosen
        assertEquals(1f, Tools.getScaleFactor(null, ""), 0f);
    }

    @Test
    public void browserTabsAreSavedAndRestored() {
        LauncherTestSupport.skipTutorial();
        MainActivity activity = LauncherTestSupport.startLauncher().get();
        // Clearing webWindows leaves only the two tabs made here to be saved.
        activity.webWindows.clear();
        for (String url : new String[]{"https://example.com/one", "https://example.com/two"}) {
            CustomWebView tab = new CustomWebView(activity, null);
            // the page the tab has visited, as the WebView's history holds it
            shadowOf(tab).pushEntryToHistory(url);
            activity.webWindows.add(tab);
        }
        BundleManager tabs = new BundleManager(activity);
        // Saving with 1 records the second tab as current; the restored bundle is expected to hold
        // numtabs 2, tabnumber 1 and each tab's state under "WV" plus its index from 0.
        tabs.saveToPreferences(1);

        Bundle saved = tabs.restoreFromPreferences();
        assertEquals(2, saved.getInt("numtabs"));
        assertEquals(1, saved.getInt("tabnumber"));
        // Restoring the "WV1" state into a fresh view brings back the history pushed for the
        // second tab, so its URL is the second address.
        CustomWebView restored = new CustomWebView(activity, "na");
        restored.restoreState(saved.getBundle("WV1"));
        assertEquals("https://example.com/two", restored.getUrl());

        // saved data that is not a bundle (a bad magic number) restores as none
        Parcel bad = Parcel.obtain();
        // Per the note above, this parcel does not start as a stored bundle would, and reading it
        // back must give null rather than a bundle.
        bad.writeInt(8);
        bad.writeInt(0x12345678);
        // The bytes go straight into the "tabs" key of "browserTabs" as NO_WRAP Base64, replacing
        // what saveToPreferences stored.
        activity.getSharedPreferences("browserTabs", Context.MODE_PRIVATE).edit()
                .putString("tabs", Base64.encodeToString(bad.marshall(), Base64.NO_WRAP)).commit();
        // The parcel can be recycled here because its bytes were already copied into the stored
        // string.
        bad.recycle();
        assertNull(tabs.restoreFromPreferences());
    }

    @Test
    public void badgeCountsArePerActivityAndSumOverFolders() {
        LauncherTestSupport.skipTutorial();
        // "showunread" is turned on in the default preferences before the start, ahead of the
        // badge broadcast and calls below.
        PreferenceManager.getDefaultSharedPreferences(LauncherTestSupport.app()).edit().putBoolean("showunread", true).commit();
        LauncherTestSupport.installApp("com.a", "A");
        MainActivity activity = LauncherTestSupport.startLauncher().get();
        // an app that is not in the drawer may send a count too
        LauncherTestSupport.app().sendBroadcast(new Intent(RecieverService.BADGE_COUNT_UPDATE)
                .putExtra("badge_count_package_name", "com.gone").putExtra("badge_count_class_name", "com.gone.Main")
                .putExtra("badge_count", 2));
        // Idling delivers the broadcast; the count is stored even for a package that is not
        // installed.
        LauncherTestSupport.idle();
        assertEquals(2, MainActivity.badges.getAppBadgeCount("com.gone", "com.gone.Main"));

        // updateBadges returns true when the stored count changes and false when the same value is
        // sent again.
        assertTrue(activity.updateBadges("com.a", "com.a.Main", "3", "badge"));
        assertFalse(activity.updateBadges("com.a", "com.a.Main", "3", "badge"));
        assertTrue(activity.updateBadges("com.b", "com.b.Main", "4", "badge"));
        assertEquals(3, MainActivity.badges.getAppBadgeCount("com.a", "com.a.Main"));
        // Counts are keyed by package and class together, so another class of com.a reads 0.
        assertEquals(0, MainActivity.badges.getAppBadgeCount("com.a", "com.a.Other"));

        // a folder shows the sum of its apps; a shortcut of the same package counts nothing
        FolderSerializableItem folder = new FolderSerializableItem();
        // Sum: com.a gives 3, com.b gives 4, and the com.a shortcut adds nothing, so 3 + 4 = 7.
        folder.apps = Arrays.asList(folderApp("com.a", false), folderApp("com.b", false), folderApp("com.a", true));
        assertEquals(7, folder.getFolderBadgeCount());

        // Dropping com.a to 0 is a change, and the folder total falls to 4 because the folder
        // reads the shared store each time.
        assertTrue(activity.updateBadges("com.a", "com.a.Main", "0", "badge"));
        assertEquals(0, MainActivity.badges.getAppBadgeCount("com.a", "com.a.Main"));
        assertEquals(4, folder.getFolderBadgeCount());
    }

    /**
     * Builds an app whose activity class is the package plus ".Main", matching the key of the
     * custom label set for com.z.
     */
    private static Pac pac(String pkg, String label, int launches, int installed) {
        Pac pac = new Pac(null, pkg, label, pkg + ".Main");
        pac.usageCounter = launches;
        pac.installationDate = installed;
        return pac;
    }

    /**
     * Sets the static sort method, then sorts a mutable copy so the caller's argument order stays
     * untouched.
     */
    private static List<Pac> sorted(int method, Pac... pacs) {
        Properties.gridProp.sortMethod = method;
        List<Pac> list = new ArrayList<>(Arrays.asList(pacs));
        SortTool.sortStringExchange(list);
        return list;
    }

    /**
     * A folder entry whose activity class is the package plus ".Main"; the shortcut flag decides
     * whether its badge is counted.
     */
    private static FolderSerializableApp folderApp(String pkg, boolean shortcut) {
        FolderSerializableApp app = new FolderSerializableApp();
        app.appName = pkg;
        app.cpAppName = pkg + ".Main";
        app.shortcut = shortcut;
        return app;
    }

    /**
     * The Resources of an icon pack holding assets/appfilter.xml and, when given,
     * assets/drawable.xml, as a package without compiled resources carries them.
     */
    private static Resources pack(String appfilter, String drawable) throws Exception {
        // The pack is written as a temporary zip; deleteOnExit removes it when the test JVM ends.
        File apk = File.createTempFile("iconpack", ".apk");
        apk.deleteOnExit();
        // try-with-resources closes the zip, which writes its central directory, before the
        // AssetManager opens the file.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/appfilter.xml"));
            out.write(appfilter.getBytes(StandardCharsets.UTF_8));
            if (drawable != null) {
                out.putNextEntry(new ZipEntry("assets/drawable.xml"));
                out.write(drawable.getBytes(StandardCharsets.UTF_8));
            }
        }
        // The AssetManager constructor and addAssetPath are not in the public SDK, so both are
        // reached by reflection.
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        Resources app = LauncherTestSupport.app().getResources();
        // Wraps the pack's assets in Resources that use the app's display metrics and
        // configuration.
        return new Resources(assets, app.getDisplayMetrics(), app.getConfiguration());
    }
}
