/*
 * Holds every launcher setting in static fields, grouped into nested classes by screen area, so
 * any code can read them without a reference. updatePreferences fills them in one pass: it writes
 * the settings screen's defaults, reloads the pager slots through initPageDefaults, and then reads
 * each group through small helpers that turn stored Strings into ints, chars, floats and colours.
 * Sizes given in dp go through numtodp, so the fields hold pixels for the current display. Until
 * updatePreferences runs, the fields keep Java's defaults of zero, false and null.
 */
package com.alrera.launcherpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import java.util.logging.Logger;

/**
 * The launcher's settings, loaded from the default shared preferences. Values the settings screen
 * (res/xml/settings.xml) offers take their defaults from there; numbers, dp sizes, colours and
 * one-letter choices are stored as Strings. Sizes are kept here in pixels.
 */
public class Properties {

    public static final boolean DEBUG = false;
    public static final Logger logger = Logger.getLogger("LL");

    /** Slot of each main page in the pager; -1 when the page is absent. */
    public static int drawerLocation, homeLocation, browserLocation;
    /** Number of main pages present. */
    public static int NumPages;
    /** Slot of the page the launcher opens on, and its type: 'd', 'h' or 'b'. */
    public static int primaryPage;
    public static char primaryPageKey;
    /**
     * Pixel height of the action bar, read from the dimension resource rather than from
     * preferences.
     */
    public static int ActionbarSize;

    /**
     * App-wide look and behaviour: theme, window bars and search bar.
     */
    public static class appProp {
        public static boolean darkTheme, showUnread, fullscreen, transparentNav, transparentStatus;
        public static boolean hideSearchbarHome, hideSearchbarDrawer, hideSearchbarBrowser, hideSearchbarLandscape;
        public static boolean scrollSearchbarDrawer, splitScreenSupport, floatSupport, boldSearchText, searchCorners;
        /**
         * actionBarColor and actionBarItemColor are derived from darkTheme and never stored;
         * searchRadius is in pixels; searchbarStyle 2 is the style SystemBarTintManager.setStyle
         * tints to the action bar colour.
         */
        public static int actionBarColor, actionBarItemColor, searchbarStyle, searchRadius, pageTransformation;
        public static char fontSize;
        public static String searchText;
        /** The sensor mode of SensorOrientationActivity: "portraitsensor", "portrait", "landscapesensor", "landscape" or "allsensor". */
        public static String orientationMode;

        /** The search bar hides on the home page, or there in landscape when set so. */
        public static boolean shouldHideOnHome(MainActivity activity) {
            // Landscape hiding depends on the orientation the activity has recorded when this is
            // called, not on the current configuration.
            return hideSearchbarHome || (hideSearchbarLandscape && activity.orientationValue == Configuration.ORIENTATION_LANDSCAPE);
        }
    }

    public static class homePageProp {
        /**
         * iconSize and widgetPadding are pixels; defaultPage is stored as an int, not as a
         * settings-screen String.
         */
        public static int iconSize, numHomePages, widgetPadding, defaultPage, labelColor, pageTransformation;
        /**
         * The Port and Land counts are stored as ints, while the Global counts are parsed from
         * Strings.
         */
        public static int numColumnsPort, numRowsPort, numColumnsLand, numRowsLand, numColumnsGlobal, numRowsGlobal;
        public static boolean globalSetup, gridSnap, widgetGridSnap, boldLabels, hidelabellandscape, showLabel, showShortcutLabel;
        /**
         * Parsed from Strings, so a stored "1.2" gives 1.2f.
         */
        public static float iconScalePortrait, iconScaleLandscape;
        public static char fontSize;
        /** Folder looks offered by FolderStyleSelectionAdapter. */
        public static final int numFolderStyles = 5;
    }

    /** The app drawer. */
    public static class gridProp {
        /**
         * iconSize, iconPadding and verticalSpacing are pixels.
         */
        public static int sortMethod, iconSize, iconPadding, numColumns, verticalSpacing, labelColor;
        public static char style, fontSize;
        public static boolean firstLetterSearch, searchPackages, searchHiddenApps, searchContacts;
        public static boolean showLabel, boldLabels, disableNewAppGlow, autoHide;
    }

    public static class folderProp {
        /**
         * iconSize is pixels; both colours are parsed from stored colour Strings.
         */
        public static int foldermode, folderlabelcolor, foldercolor, numColumns, iconSize, folderStyle;
        public static char fontSize;
        public static boolean autoColor, bold;
    }

    /** The favorites sidebar. */
    public static class sidebarProp {
        public static boolean disable, iconBackground, showLabel, favoritesBold;
        /**
         * SidebarSize, SidebarIconSize and SidebarIconPadding are pixels.
         */
        public static int sideBarColor, sideBarTextColor, iconBackgroundColor, SidebarSize, SidebarIconSize, SidebarIconPadding;
        /**
         * Filled from a rounded pixel count, so it always holds a whole number.
         */
        public static float cornerRadius;
        public static char fontSize;
    }

    public static class webpageProp {
        public static int urlBarColor;
        public static boolean showBackdrop, disablesuggestions;
        /**
         * Start page for the browser page, loaded from the app's bundled assets.
         */
        public static final String assetHomePage = "file:///android_asset/home.html";
    }

    public static class controls {
        public static boolean lockDesktop;
    }

    public static class showcase {
        public static boolean showcasedMain;
    }

    /** Converts dp to pixels, rounded. */
    public static int numtodp(int dp, Context context) {
        // applyDimension multiplies by the display density; 48 dp at density 2.625 gives 126.0,
        // rounded to 126 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * (Re)loads the main page slots and the primary page, and names the primary page. A primary
     * page that is no longer present gives way to the page in slot 0.
     */
    public static String initPageDefaults(Context context) {
        // Reads the same default shared preferences that updatePreferences fills.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing stored the pages run drawer, home, browser in slots 0, 1, 2.
        drawerLocation = prefs.getInt("drawerLocation", 0);
        homeLocation = prefs.getInt("homeLocation", 1);
        browserLocation = prefs.getInt("browserLocation", 2);
        // Counts the slots that are not -1; with only browserLocation at -1 this gives 2.
        NumPages = (drawerLocation != -1 ? 1 : 0) + (homeLocation != -1 ? 1 : 0) + (browserLocation != -1 ? 1 : 0);

        // Only the first character matters.
        primaryPageKey = prefs.getString("primarypage", "h").charAt(0);
        // Any key other than 'd' or 'b' is treated as the home page.
        primaryPage = primaryPageKey == 'd' ? drawerLocation : primaryPageKey == 'b' ? browserLocation : homeLocation;
        if (primaryPage == -1) {
            primaryPage = 0;
            // The key follows whichever page holds slot 0, and falls to 'b' when neither drawer
            // nor home does. Example: primary 'b', browserLocation -1, homeLocation 0 gives
            // primaryPage 0 and key 'h'.
            primaryPageKey = drawerLocation == 0 ? 'd' : homeLocation == 0 ? 'h' : 'b';
        }
        int name = primaryPageKey == 'd' ? R.string.app_drawer : primaryPageKey == 'b' ? R.string.browser : R.string.home_screen;
        // The page's localized name in parentheses, e.g. "(" + home_screen + ")".
        return "(" + context.getString(name) + ")";
    }

    /**
     * Loads every setting. Only the activity's resources are used, so this works before its views
     * exist. The home grid sizes stay at their defaults until AsyncTaskMain has measured the screen.
     */
    public static void updatePreferences(MainActivity activity) {
        // Writes the screen's defaults for keys not stored yet, so every read below finds a value.
        PreferenceManager.setDefaultValues(activity, R.xml.settings, true);
        // Obtained after setDefaultValues, so the reads below see the written defaults.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Only its side effects on the page fields are wanted here; the returned label is dropped.
        initPageDefaults(activity);
        ActionbarSize = activity.getResources().getDimensionPixelSize(R.dimen.actionBarSize);
        showcase.showcasedMain = prefs.getBoolean("showcasedMain", false);
        controls.lockDesktop = isOn(prefs, "lockdesktop");

        appProp.darkTheme = isOn(prefs, "darktheme");
        // Dark theme gives a dark grey bar with white items; light theme gives a white bar with
        // dark grey items.
        appProp.actionBarColor = appProp.darkTheme ? 0xFF303030 : Color.WHITE;
        appProp.actionBarItemColor = appProp.darkTheme ? Color.WHITE : 0xFF424242;
        appProp.orientationMode = prefs.getString("orientationmode", null);
        appProp.fullscreen = isOn(prefs, "fullscreen");
        appProp.transparentStatus = isOn(prefs, "transparentstatus");
        appProp.transparentNav = isOn(prefs, "transparentnav");
        appProp.searchbarStyle = intOf(prefs, "searchbarstyle");
        appProp.hideSearchbarHome = isOn(prefs, "hidesearchbarhome");
        appProp.hideSearchbarLandscape = isOn(prefs, "hidesearchbarlandscape");
        appProp.hideSearchbarDrawer = isOn(prefs, "hidesearchbardrawer");
        appProp.scrollSearchbarDrawer = isOn(prefs, "scrollsearchbardrawer");
        appProp.hideSearchbarBrowser = isOn(prefs, "hidesearchbarbrowser");
        appProp.searchText = prefs.getString("searchtext", null);
        appProp.fontSize = charOf(prefs, "searchfontsize");
        appProp.boldSearchText = isOn(prefs, "boldsearchtext");
        appProp.searchCorners = isOn(prefs, "searchcorners");
        // Stored in dp and converted, as are the other size settings below.
        appProp.searchRadius = numtodp(intOf(prefs, "searchradius"), activity);
        appProp.pageTransformation = intOf(prefs, "pagetransformation");
        appProp.showUnread = isOn(prefs, "showunread");
        appProp.splitScreenSupport = isOn(prefs, "splitscreensupport");
        appProp.floatSupport = isOn(prefs, "floatsupport");

        gridProp.style = charOf(prefs, "drawerstyle");
        gridProp.numColumns = intOf(prefs, "drawercolumns");
        gridProp.sortMethod = intOf(prefs, "sortmethod");
        gridProp.iconSize = numtodp(intOf(prefs, "drawericonsize"), activity);
        gridProp.iconPadding = numtodp(intOf(prefs, "drawericonpadding"), activity);
        gridProp.verticalSpacing = numtodp(intOf(prefs, "drawerspacing"), activity);
        gridProp.showLabel = isOn(prefs, "drawershowlabel");
        gridProp.labelColor = colorOf(prefs, "drawerlabelcolor");
        gridProp.fontSize = charOf(prefs, "drawerfontsize");
        gridProp.boldLabels = isOn(prefs, "drawerboldlabels");
        gridProp.disableNewAppGlow = isOn(prefs, "disablenewappglow");
        gridProp.autoHide = isOn(prefs, "autohide");
        gridProp.firstLetterSearch = isOn(prefs, "firstlettersearch");
        gridProp.searchPackages = isOn(prefs, "searchpackages");
        gridProp.searchHiddenApps = isOn(prefs, "searchhiddenapps");
        gridProp.searchContacts = isOn(prefs, "searchcontacts");

        homePageProp.numHomePages = intOf(prefs, "numhomepages");
        // Read with getInt and a default of 0, since this key is not one of the screen's String
        // settings.
        homePageProp.defaultPage = prefs.getInt("defaultpage", 0);
        homePageProp.globalSetup = isOn(prefs, "globalsetup");
        homePageProp.numColumnsGlobal = intOf(prefs, "homeglobalcols");
        homePageProp.numRowsGlobal = intOf(prefs, "homeglobalrows");
        // Read with getInt, so these keys hold ints; the defaults are 4 by 5 in portrait and 6 by
        // 3 in landscape.
        homePageProp.numColumnsPort = prefs.getInt("homeportcols", 4);
        homePageProp.numRowsPort = prefs.getInt("homeportrows", 5);
        homePageProp.numColumnsLand = prefs.getInt("homelandcols", 6);
        homePageProp.numRowsLand = prefs.getInt("homelandrows", 3);
        homePageProp.gridSnap = isOn(prefs, "gridsnap");
        homePageProp.widgetGridSnap = isOn(prefs, "widgetgridsnap");
        homePageProp.widgetPadding = numtodp(intOf(prefs, "widgetpadding"), activity);
        homePageProp.iconSize = numtodp(intOf(prefs, "homeiconsize"), activity);
        // Float.parseFloat throws NumberFormatException on text that is not a number, and
        // NullPointerException if the key is missing.
        homePageProp.iconScalePortrait = Float.parseFloat(prefs.getString("iconscaleportrait", null));
        homePageProp.iconScaleLandscape = Float.parseFloat(prefs.getString("iconscalelandscape", null));
        homePageProp.showLabel = isOn(prefs, "homeshowlabel");
        homePageProp.showShortcutLabel = isOn(prefs, "homeshowshortcutlabel");
        homePageProp.hidelabellandscape = isOn(prefs, "hidelabellandscape");
        homePageProp.labelColor = colorOf(prefs, "homelabelcolor");
        homePageProp.fontSize = charOf(prefs, "homefontsize");
        homePageProp.boldLabels = isOn(prefs, "homeboldlabels");
        homePageProp.pageTransformation = intOf(prefs, "homepagetransformation");

        folderProp.foldermode = intOf(prefs, "foldermode");
        folderProp.folderStyle = intOf(prefs, "folderstyle");
        folderProp.numColumns = intOf(prefs, "foldercolumns");
        folderProp.iconSize = numtodp(intOf(prefs, "foldericonsize"), activity);
        folderProp.autoColor = isOn(prefs, "folderautocolor");
        folderProp.foldercolor = colorOf(prefs, "foldercolor");
        folderProp.folderlabelcolor = colorOf(prefs, "folderlabelcolor");
        folderProp.fontSize = charOf(prefs, "folderfontsize");
        folderProp.bold = isOn(prefs, "folderbold");

        sidebarProp.disable = isOn(prefs, "disablesidebar");
        sidebarProp.SidebarSize = numtodp(intOf(prefs, "sidebarsize"), activity);
        sidebarProp.SidebarIconSize = numtodp(intOf(prefs, "sidebariconsize"), activity);
        sidebarProp.SidebarIconPadding = numtodp(intOf(prefs, "sidebariconpadding"), activity);
        sidebarProp.sideBarColor = colorOf(prefs, "sidebarcolor");
        sidebarProp.sideBarTextColor = colorOf(prefs, "sidebartextcolor");
        sidebarProp.showLabel = isOn(prefs, "sidebarshowlabel");
        sidebarProp.fontSize = charOf(prefs, "sidebarfontsize");
        sidebarProp.favoritesBold = isOn(prefs, "sidebarbold");
        sidebarProp.iconBackground = isOn(prefs, "sidebariconbg");
        sidebarProp.iconBackgroundColor = colorOf(prefs, "sidebariconbgcolor");
        // The int pixel count is widened to float.
        sidebarProp.cornerRadius = numtodp(intOf(prefs, "sidebarcornerradius"), activity);

        webpageProp.showBackdrop = isOn(prefs, "showbackdrop");
        webpageProp.urlBarColor = colorOf(prefs, "urlbarcolor");
        // Web page settings come last; none of them depend on values read earlier.
        webpageProp.disablesuggestions = isOn(prefs, "disablesuggestions");
    }

    /* Settings of the screen always hold a value here: setDefaultValues has written their defaults. */

    private static boolean isOn(SharedPreferences prefs, String key) {
        // A missing key reads as false.
        return prefs.getBoolean(key, false);
    }

    private static int intOf(SharedPreferences prefs, String key) {
        // A stored "4" gives 4; Integer.parseInt throws NumberFormatException on null or
        // non-numeric text.
        return Integer.parseInt(prefs.getString(key, null));
    }

    private static char charOf(SharedPreferences prefs, String key) {
        // Keeps only the first character, so a stored "abc" gives 'a'.
        return prefs.getString(key, null).charAt(0);
    }

    private static int colorOf(SharedPreferences prefs, String key) {
        // Color.parseColor takes "#RRGGBB" or "#AARRGGBB" (and some colour names) and throws
        // IllegalArgumentException otherwise; "#FF0000" gives 0xFFFF0000.
        return Color.parseColor(prefs.getString(key, null));
    }
}
