package com.alrera.launcherpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import com.alrera.launcher.view.CustomWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BrowserJobsTest {

    /**
     * The browser page loads an address or a search from its bar with suggestions from the
     * tabs; a web address sent to the launcher opens a tab; the tab list switches and closes tabs;
     * the sidebar footer's actions run; the tabs come back on the next start.
     */
    @Test
    public void browserLoadsOpensSwitchesClosesAndRestoresTabs() {
        LauncherTestSupport.skipTutorial();
        ActivityController<MainActivity> controller = LauncherTestSupport.startLauncher();
        MainActivity launcher = controller.get();
        LauncherTestSupport.waitFor(() -> launcher.webWindows.size() == 1);
        launcher.pager.setCurrentItem(Properties.browserLocation, false);
        CustomWebView first = launcher.webWindows.get(0);
        assertEquals(Properties.webpageProp.assetHomePage, shadowOf(first).getLastLoadedUrl());

        AutoCompleteTextView bar = launcher.browserBar.findViewById(R.id.browser_searchbar);
        type(bar, "example.org");
        assertEquals("http://example.org", shadowOf(first).getLastLoadedUrl());
        type(bar, "two words");
        String search = launcher.getString(R.string.main_search_url) + "two%20words";
        assertEquals(search, shadowOf(first).getLastLoadedUrl());
        pageLoaded(first);
        ListAdapter suggestions = bar.getAdapter();
        bar.setText("words");
        LauncherTestSupport.waitFor(() -> suggestions.getCount() == 1);

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/b")));
        assertEquals(2, launcher.webWindows.size());
        CustomWebView second = launcher.webWindows.get(1);
        assertEquals("https://example.com/b", shadowOf(second).getLastLoadedUrl());
        pageLoaded(second);
        assertSame(second, launcher.webLayout.findViewById(R.id.browser_page));
        launcher.browserListView.performItemClick(null, 0, 0);
        assertSame(first, launcher.webLayout.findViewById(R.id.browser_page));

        footer(launcher, R.id.browser_find_on_page);
        assertEquals(SetupLayouts.ACTIONBAR_FIND, SetupLayouts.actionBarNum);
        ((EditText) launcher.actionBar.getCustomView().findViewById(R.id.find_searchbar)).setText("words");
        launcher.onBackPressed();
        assertEquals(SetupLayouts.ACTIONBAR_BROWSER, SetupLayouts.actionBarNum);
        footer(launcher, R.id.browser_share);
        Intent share = shadowOf(launcher).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(search, share.getStringExtra(Intent.EXTRA_TEXT));
        footer(launcher, R.id.browser_set_home);
        type(bar, "example.org");
        footer(launcher, R.id.browser_home);
        assertEquals(search, shadowOf(first).getLastLoadedUrl());
        footer(launcher, R.id.browser_toggle_desktop);
        assertEquals(1, shadowOf(first).getReloadInvocations());
        footer(launcher, R.id.browser_lock_page);
        assertFalse(launcher.pager.IsPagingEnabled());

        controller.pause().stop().destroy();
        MainActivity restarted = LauncherTestSupport.startLauncher().get();
        LauncherTestSupport.waitFor(() -> restarted.webWindows.size() == 2);
        assertEquals(search, restarted.webWindows.get(0).getUrl());
        assertEquals("https://example.com/b", restarted.webWindows.get(1).getUrl());
        assertSame(restarted.webWindows.get(0), restarted.webLayout.findViewById(R.id.browser_page));
        closeTab(restarted, 0);
        assertEquals(1, restarted.webWindows.size());
        assertEquals("https://example.com/b", ((CustomWebView) restarted.webLayout.findViewById(R.id.browser_page)).getUrl());
    }

    /**
     * Saved tabs come back as SetupLayouts reads them: an outdated bundled home page is replaced
     * by the current one; with every tab closed none are saved (numtabs 0), and the next start
     * shows the no-tabs view, whose button opens a new tab; a web address that starts the launcher
     * opens as a tab after the restored ones.
     */
    @Test
    public void savedTabsRestoreAsSaved() {
        LauncherTestSupport.skipTutorial();
        ActivityController<MainActivity> controller = LauncherTestSupport.startLauncher();
        MainActivity launcher = controller.get();
        LauncherTestSupport.waitFor(() -> launcher.webWindows.size() == 1);
        type(launcher.browserBar.findViewById(R.id.browser_searchbar), "file:///android_asset/v1/home.html");
        pageLoaded(launcher.webWindows.get(0));
        controller.pause().stop().destroy();

        ActivityController<MainActivity> second = LauncherTestSupport.startLauncher();
        LauncherTestSupport.waitFor(() -> second.get().webWindows.size() == 1);
        assertEquals(Properties.webpageProp.assetHomePage, shadowOf(second.get().webWindows.get(0)).getLastLoadedUrl());
        closeTab(second.get(), 0);
        assertNotNull(second.get().webLayout.findViewById(R.id.main_new_tab));
        second.pause().stop().destroy();

        MainActivity third = LauncherTestSupport.startLauncher().get();
        LauncherTestSupport.waitFor(() -> third.webLayout.findViewById(R.id.main_new_tab) != null);
        assertTrue(third.webWindows.isEmpty());
        third.webLayout.findViewById(R.id.main_new_tab).performClick();
        assertEquals(1, third.webWindows.size());
        assertSame(third.webWindows.get(0), third.webLayout.findViewById(R.id.browser_page));
        third.finish();

        // A web address that starts the launcher opens after the restored tab.
        MainActivity fourth = LauncherTestSupport.startLauncher(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/c"))).get();
        LauncherTestSupport.waitFor(() -> fourth.webWindows.size() == 2);
        assertEquals("https://example.com/c", ((CustomWebView) fourth.webLayout.findViewById(R.id.browser_page)).getUrl());
        assertEquals(Properties.browserLocation, fourth.pager.getCurrentItem());
    }

    /** The footer's Bookmarks saves the shown page once and opens a saved one in the shown tab after a restart. */
    @Test
    public void bookmarksSaveEachPageOnceAndOpenAfterARestart() {
        LauncherTestSupport.skipTutorial();
        ActivityController<MainActivity> controller = LauncherTestSupport.startLauncher();
        MainActivity launcher = controller.get();
        LauncherTestSupport.waitFor(() -> launcher.webWindows.size() == 1);
        for (String page : new String[]{"https://example.com/a", "https://example.com/b"}) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
            pageLoaded((CustomWebView) launcher.webLayout.findViewById(R.id.browser_page));
            bookmarks(launcher).getListView().performItemClick(null, 0, 0);
        }
        bookmarks(launcher).getListView().performItemClick(null, 0, 0);
        assertEquals("https://example.com/a\nhttps://example.com/b", MainActivity.globalPrefs.getString("bookmarks", null));

        MainActivity restarted = LauncherTestSupport.startLauncher().get();
        LauncherTestSupport.waitFor(() -> restarted.webWindows.size() == 3);
        AlertDialog list = bookmarks(restarted);
        assertEquals(3, list.getListView().getCount());
        list.getListView().performItemClick(null, 1, 1);
        assertEquals("https://example.com/a", shadowOf((CustomWebView) restarted.webLayout.findViewById(R.id.browser_page)).getLastLoadedUrl());
    }

    private static AlertDialog bookmarks(MainActivity launcher) {
        footer(launcher, R.id.browser_open_bookmarks);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void type(AutoCompleteTextView bar, String text) {
        bar.setText(text);
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    /** The stand-in web view keeps (and saves) a history only of pages it is told have loaded. */
    private static void pageLoaded(CustomWebView tab) {
        shadowOf(tab).pushEntryToHistory(tab.getUrl());
    }

    /** Taps the close button of the tab's row in the tabs sidebar. */
    private static void closeTab(MainActivity launcher, int position) {
        View row = launcher.browserListViewAdapter.getView(position, null, launcher.browserListView);
        row.findViewById(R.id.browser_tab_close).performClick();
    }

    /** Taps a button of the tabs sidebar's footer. */
    private static void footer(MainActivity launcher, int id) {
        launcher.browserListView.findViewById(id).performClick();
        LauncherTestSupport.idle();
    }
}
