/*
 * Checks the values Properties reads from the default SharedPreferences in three cases: a fresh
 * store, page slots set by hand, and every list choice of the SettingsV2 screen. Properties keeps
 * its results in static fields, so each assertion reads what the last updatePreferences or
 * initPageDefaults call left there.
 */
package com.alrera.launcherpro;

import static com.alrera.launcherpro.LauncherTestSupport.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules Properties rests on: defaults, page slots and the primary page, and the parsing of stored values. */
@RunWith(RobolectricTestRunner.class)
public class PropertiesRulesTest {

    /** A launcher activity not yet created: Properties must load before its views exist. */
    private static MainActivity launcher() {
        // get() without setup() gives an instance whose lifecycle has not run, so none of its
        // views exist yet.
        return Robolectric.buildActivity(MainActivity.class).get();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** A fresh store gives a working launcher, and the screen's defaults are stored for it to show. */
    @Test
    public void defaultsGiveAWorkingLauncher() {
        MainActivity launcher = launcher();
        Properties.updatePreferences(launcher);
        // By default the three pages take slots 0 to 2, with drawer, home and browser in that
        // order. The primary page is home, in slot 1.
        assertEquals(0, Properties.drawerLocation);
        assertEquals(1, Properties.homeLocation);
        assertEquals(2, Properties.browserLocation);
        assertEquals(3, Properties.NumPages);
        assertEquals(1, Properties.primaryPage);
        assertEquals('h', Properties.primaryPageKey);
        assertEquals('g', Properties.gridProp.style);
        assertEquals(4, Properties.gridProp.numColumns);
        // The default icon size is 56, converted through numtodp for this device.
        assertEquals(Properties.numtodp(56, launcher), Properties.gridProp.iconSize);
        assertEquals(3, Properties.homePageProp.numHomePages);
        assertEquals(0, Properties.homePageProp.defaultPage);
        assertEquals(4, Properties.homePageProp.numColumnsPort);
        assertEquals(5, Properties.homePageProp.numRowsPort);
        assertEquals(1f, Properties.homePageProp.iconScalePortrait, 0);
        assertEquals(0x99000000, Properties.sidebarProp.sideBarColor);
        assertEquals(Color.WHITE, Properties.appProp.actionBarColor);
        assertFalse(Properties.showcase.showcasedMain);
        assertFalse(Properties.controls.lockDesktop);
        // Loading also writes the defaults back as Strings, which is the form the settings lists
        // keep.
        assertEquals("g", prefs().getString("drawerstyle", null));
        assertEquals("4", prefs().getString("drawercolumns", null));
    }

    /** Absent pages (-1) leave NumPages; a primary page that is absent gives way to the page in slot 0. */
    @Test
    public void pageSlotsAndPrimaryPage() {
        // Drawer absent and primary set to 'd': the primary falls to the page in slot 0, which is
        // home. The returned text names that page in parentheses, and NumPages counts only the two
        // pages present.
        prefs().edit().putInt("drawerLocation", -1).putInt("homeLocation", 0).putInt("browserLocation", 1).putString("primarypage", "d").commit();
        assertEquals("(" + app().getString(R.string.home_screen) + ")", Properties.initPageDefaults(app()));
        assertEquals(2, Properties.NumPages);
        assertEquals(0, Properties.primaryPage);
        assertEquals('h', Properties.primaryPageKey);

        // Here home is absent and the primary 'h' is too, so slot 0 holds the browser and it
        // becomes primary as 'b'.
        prefs().edit().putInt("drawerLocation", 1).putInt("homeLocation", -1).putInt("browserLocation", 0).putString("primarypage", "h").commit();
        assertEquals("(" + app().getString(R.string.browser) + ")", Properties.initPageDefaults(app()));
        assertEquals(0, Properties.primaryPage);
        assertEquals('b', Properties.primaryPageKey);

        // All three pages are present and the drawer is asked for, so it stays primary at slot 2.
        prefs().edit().putInt("drawerLocation", 2).putInt("homeLocation", 0).putInt("browserLocation", 1).putString("primarypage", "d").commit();
        assertEquals("(" + app().getString(R.string.app_drawer) + ")", Properties.initPageDefaults(app()));
        assertEquals(3, Properties.NumPages);
        assertEquals(2, Properties.primaryPage);
        assertEquals('d', Properties.primaryPageKey);
    }

    /** Every choice the settings screen offers is stored as a String that Properties parses. */
    @Test
    public void everyChoiceOfTheSettingsScreenLoads() {
        MainActivity launcher = launcher();
        SettingsV2 settings = Robolectric.buildActivity(SettingsV2.class).setup().get();
        List<ListPreference> lists = new ArrayList<>();
        collect(settings.getPreferenceScreen(), lists);
        // Pass n sets each list to its n-th value, or to its last when it has fewer. Properties
        // reloads after every pass, so any stored value it cannot parse fails the test. Example: a
        // list of 3 values gets index 0, 1, 2, 2, 2, 2, 2, 2.
        for (int choice = 0; choice < 8; choice++) {
            for (ListPreference list : lists) {
                CharSequence[] values = list.getEntryValues();
                list.setValue(values[Math.min(choice, values.length - 1)].toString());
            }
            Properties.updatePreferences(launcher);
        }
        // The expected style and icon size come from each list's last choice after the eighth
        // pass.
        assertEquals('l', Properties.gridProp.style);
        assertEquals(Properties.numtodp(96, launcher), Properties.gridProp.iconSize);
        assertEquals(Color.parseColor(prefs().getString("drawerlabelcolor", null)), Properties.gridProp.labelColor);
        assertEquals(Integer.parseInt(prefs().getString("drawercolumns", null)), Properties.gridProp.numColumns);
        assertEquals(Float.parseFloat(prefs().getString("iconscaleportrait", null)), Properties.homePageProp.iconScalePortrait, 0);
        // fontSize keeps only the first character of the stored String.
        assertEquals(prefs().getString("homefontsize", null).charAt(0), Properties.homePageProp.fontSize);
    }

    /**
     * Nested groups are searched recursively, so lists inside categories or sub-screens are
     * collected too.
     */
    private static void collect(PreferenceGroup group, List<ListPreference> lists) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p instanceof ListPreference) {
                lists.add((ListPreference) p);
            } else if (p instanceof PreferenceGroup) {
                collect((PreferenceGroup) p, lists);
            }
        }
    }
}
