/*
 * Robolectric tests that drive the launcher's side screens through their own views and then check
 * the launcher's state: the screen manager, icon packs and theme files, the split-screen picker,
 * the wallpaper offset, the intro and the first-start tutorial. Where one screen starts another
 * for a result, the test takes the started intent from the shadow, builds the target activity from
 * it by hand, and passes that activity's result intent back with receiveResult. Assertions read
 * static fields of MainActivity, Properties and WallpaperManagerShadow, so whatever a screen
 * writes there is what the next step sees. The private helpers build a fake icon pack, find views
 * by tag, type or menu id, and send synthetic touch events.
 */
package com.alrera.launcherpro;

import static com.alrera.launcherpro.LauncherTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The screens beside the launcher: screen manager, icon themes, split screen, wallpaper offset, intro, tutorial. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * Package of the fake icon pack. It serves as the installed app's package, as the theme-name
     * extra, and as the key under which installIconPack registers the pack's Resources.
     */
    private static final String PACK = "com.example.iconpack";

    /** From the home menu, the screen manager removes, reorders and adds pages and sets the primary and default home page. */
    @Test
    public void screenManagerRearrangesPagesAndLauncherFollows() {
        skipTutorial();
        MainActivity launcher = startLauncher().get();
        // Long-pressing the first home page opens the bottom-sheet menu dialog that the next line
        // reads.
        MainActivity.getHomePageAt(0).performLongClick();
        GridView menu = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_gridview);
        // The entry is found by its menu id rather than a fixed index, so the test does not depend
        // on the order of the menu items.
        menu.performItemClick(null, menuPosition(menu, R.id.main_manage_screens), 0);
        // The launcher opened the arranger for a result. This intent is used both to build the
        // arranger and, later, to route its result back to the launcher.
        ShadowActivity.IntentForResult open = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(ActivityIds.REQUEST_SCREEN_MANAGER, open.requestCode);
        ActivityController<LayoutArrangerActivity> controller = Robolectric.buildActivity(LayoutArrangerActivity.class, open.intent).setup();
        LayoutArrangerActivity arranger = controller.get();
        GridView grid = arranger.findViewById(R.id.layoutarrangergrid);

        // remove the browser through its long-press popup, drag home onto the first tile, add the browser back
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(2), 2, 2);
        arranger.pw.getContentView().findViewById(R.id.arrangerRemove).performClick();
        // Lets posted work run so that the grid's children show the removal before the next
        // long-press picks a child by index.
        idle();
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        View first = grid.getChildAt(0);
        // Drops the dragged tile on the centre of the first tile, in grid coordinates. For
        // example, a tile at x 0 with width 100 gives x 50.
        touch(grid, MotionEvent.ACTION_MOVE, first.getX() + first.getWidth() / 2f, first.getY() + first.getHeight() / 2f);
        touch(grid, MotionEvent.ACTION_UP, first.getX() + first.getWidth() / 2f, first.getY() + first.getHeight() / 2f);
        // the drawer's star, now on the second tile, makes the second page primary
        idle();
        grid.getChildAt(1).findViewById(R.id.arranger_primary_icon).performClick();
        assertEquals(1, Properties.primaryPage);
        // The add button opens a list dialog; its first entry is taken.
        arranger.findViewById(R.id.layoutarrangeradd).performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
        idle();
        // home's star: default home page 2; the drawer's star: primary page; then a tap on the drawer's tile
        grid.getChildAt(0).findViewById(R.id.arranger_primary_icon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        grid.getChildAt(1).findViewById(R.id.arranger_primary_icon).performClick();
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // The arranger is taken through pause, stop and destroy before its result intent is read
        // and delivered.
        controller.pause().stop().destroy();
        shadowOf(launcher).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(arranger).getResultIntent());
        // Waits because the launcher rebuilds its pages after the result. A current item of 1
        // matches the default home page that was picked in the dialog above.
        waitFor(() -> MainActivity.homePager.getCurrentItem() == 1);

        // Three pages in the new order: home at page0, drawer at page1 and browser at page2. The
        // pager opens on the drawer, which is the primary page.
        assertEquals(3, launcher.pager.getAdapter().getCount());
        assertSame(launcher.pager.findViewWithTag("page0"), MainActivity.homePager.getParent());
        assertSame(launcher.pager.findViewWithTag("page1"), launcher.drawerView.getParent());
        assertSame(launcher.pager.findViewWithTag("page2"), launcher.webLayout);
        assertEquals(1, launcher.pager.getCurrentItem());
        assertEquals("d", MainActivity.globalPrefs.getString("primarypage", null));
        assertEquals(1, Properties.primaryPage);
    }

    /** An icon pack's intent applies the pack; icons are re-themed; one icon is picked from the pack. */
    @Test
    public void iconPackThemesIconsAndGivesOneIcon() throws IOException {
        // Mail is the app that the pack themes; its icon is later expected to be 16 pixels wide.
        installApp("com.example.mail", "Mail");
        // an icon with no size of its own is drawn on the pack's back too
        installApp("com.example.paint", "Paint");
        // A ColorDrawable has no intrinsic size, so Paint's icon takes the fallback path that
        // sizes it to the grid's icon size.
        shadowOf(app().getPackageManager()).setUnbadgedApplicationIcon("com.example.paint", new ColorDrawable(Color.RED));
        installIconPack();
        skipTutorial();
        MainActivity launcher = startLauncher().get();
        // The intent that icon packs send to ADW-compatible launchers, naming the pack to apply.
        Intent apply = new Intent("org.adw.launcher.SET_THEME").putExtra("org.adw.launcher.theme.NAME", PACK);
        ApplyCustomTheme screen = Robolectric.buildActivity(ApplyCustomTheme.class, apply).setup().get();
        // The screen's title is the pack app's label, which installIconPack sets.
        assertEquals("Pack icons", screen.getTitle().toString());
        screen.findViewById(R.id.apply_custom_button).performClick();
        assertTrue(screen.isFinishing());
        // Applying the pack runs in the background. The test waits until the grid is no longer
        // updating and the refreshTheme preference has been cleared.
        waitFor(() -> !MainActivity.updatingGrid && !MainActivity.globalPrefs.getBoolean("refreshTheme", true));

        assertEquals(16, ((BitmapDrawable) MainActivity.findPac(".Main", "com.example.mail").getLoadedIcon()).getBitmap().getWidth());
        // Paint gets no icon from the pack, so its bitmap width equals the configured grid icon
        // size instead of 16.
        assertEquals(Properties.gridProp.iconSize, ((BitmapDrawable) MainActivity.findPac(".Main", "com.example.paint").getLoadedIcon()).getBitmap().getWidth());

        Intent pick = new Intent(launcher, SelectFromIconPackActivity.class).putExtra("title", "Pack icons").putExtra("name", PACK);
        SelectFromIconPackActivity picker = Robolectric.buildActivity(SelectFromIconPackActivity.class, pick).setup().get();
        // The picker loads the pack's icons asynchronously and sets loaded when it is done.
        waitFor(() -> picker.loaded);
        RecyclerView icons = picker.findViewById(R.id.select_from_icon_theme_grid);
        // The pack lists exactly one icon, so the grid shows a single cell.
        waitFor(() -> icons.getChildCount() == 1);
        icons.getChildAt(0).performClick();
        // The picked icon comes back as PNG bytes. Decoding them confirms the pack drawable's
        // 16-pixel width.
        byte[] png = shadowOf(picker).getResultIntent().getByteArrayExtra("icon");
        assertEquals(16, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    }

    /** The split-screen picker lists the recent app and the others; a tap opens the pair. */
    @Test
    public void splitScreenPickerLaunchesThePair() {
        installApp("com.example.mail", "Mail");
        installApp("com.example.notes", "Notes");
        installApp("com.example.maps", "Maps");
        // Robolectric's device gives an application icon only once it is set
        shadowOf(app().getPackageManager()).setApplicationIcon("com.example.mail", app().getDrawable(R.drawable.android_icon));
        skipTutorial();
        MainActivity launcher = startLauncher().get();
        // Launching Mail from the drawer makes it the recent app that the picker later shows.
        drawerItem(launcher, "com.example.mail").performClick();
        // Consumes Mail's start so that the next call returns the picker's intent.
        shadowOf(launcher).getNextStartedActivity();
        // Notes becomes the primary app of the pair through its long-press menu.
        drawerItem(launcher, "com.example.notes").performLongClick();
        GridView menu = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_gridview);
        menu.performItemClick(null, menuPosition(menu, R.id.splitScreen), 0);
        Intent open = shadowOf(launcher).getNextStartedActivity();
        SplitScreenPickerActivity picker = Robolectric.buildActivity(SplitScreenPickerActivity.class, open).setup().get();
        RecyclerView recent = picker.findViewById(R.id.split_picker_recent_recycler);
        RecyclerView all = picker.findViewById(R.id.split_picker_recycler);
        // The lists fill asynchronously. The test waits until the full list is visible and has
        // rows.
        waitFor(() -> all.getVisibility() == View.VISIBLE && all.getChildCount() > 0);
        assertEquals(1, recent.getChildCount());
        assertEquals(1, all.getChildCount());

        recent.getChildAt(0).performClick();
        // Lets the picker's delayed work run so that both launches have happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(picker.isFinishing());
        Intent second = shadowOf(picker).getNextStartedActivity(); // the latest start comes first
        Intent primary = shadowOf(picker).getNextStartedActivity();
        assertEquals("com.example.notes", primary.getComponent().getPackageName());
        assertEquals("com.example.mail", second.getComponent().getPackageName());
        // The second app is started with the adjacent-launch flag, so it opens beside the primary
        // app.
        assertTrue((second.getFlags() & Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT) != 0);
    }

    /** The settings entry opens the offset screen; a drag shifts, reset clears, OK saves; the launcher uses the saved shift. */
    @Test
    public void wallpaperOffsetIsDraggedSavedAndUsed() {
        skipTutorial();
        ActivityController<MainActivity> launcher = startLauncher();
        SettingsV2 settings = Robolectric.buildActivity(SettingsV2.class).setup().get();
        ListView list = settings.getListView();
        // Clicks every settings row that carries an intent, so the offset screen's row is reached
        // without knowing its position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference p = (Preference) list.getAdapter().getItem(i);
            if (p.getIntent() != null) {
                list.performItemClick(null, i, 0);
            }
        }
        Intent open = shadowOf(settings).getNextStartedActivity();
        WallpaperOffsetActivity screen = Robolectric.buildActivity(WallpaperOffsetActivity.class, open).setup().get();
        View touch = screen.findViewById(R.id.wallpaper_offset_touch);
        // A 100-pixel drag to the left moves the live offset from the centre 0.5 to 0.6.
        drag(touch, 100);
        assertEquals(0.6f, WallpaperManagerShadow.offsetX, 1e-4);
        screen.findViewById(R.id.reset_wallpaper_offset).performClick();
        // Reset puts the live offset back at the centre, 0.5.
        assertEquals(0.5f, WallpaperManagerShadow.offsetX, 1e-4);
        drag(touch, 200);
        screen.findViewById(R.id.ok_wallpaper_offset).performClick();
        assertTrue(screen.isFinishing());
        // After reset, a 200-pixel drag saves a shift of 0.2.
        assertEquals(0.2f, MainActivity.globalPrefs.getFloat("wallpaperoffsetx", 0), 1e-4);

        // Set to -1 so that the next assertion shows that resuming the launcher wrote the offset
        // again.
        WallpaperManagerShadow.offsetX = -1;
        launcher.pause().resume();
        // The launcher applies the saved shift on resume: 0.5 plus 0.2 gives 0.7.
        assertEquals(0.7f, WallpaperManagerShadow.offsetX, 1e-4);
    }

    /** The intro opens from its row on the settings screen; a tap shows its next page, Back leaves. */
    @Test
    public void introTapShowsNextPage() {
        skipTutorial();
        SettingsV2 settings = FolderJobsTest.openSettings(startLauncher().get());
        FolderJobsTest.tapSetting(settings, R.string.intro);
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), open.getComponent().getClassName());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, open).setup().get();
        ViewFlipper pages = intro.findViewById(R.id.intro_flipper);
        assertEquals(0, pages.getDisplayedChild());
        // A tap on the flipper moves it from child 0 to child 1.
        pages.performClick();
        assertEquals(1, pages.getDisplayedChild());
        intro.onBackPressed();
        assertTrue(intro.isFinishing());
    }

    /** The first start shows the tutorial, its button moves to the next step, and it is stored as shown. */
    @Test
    public void firstStartShowsTutorialOnce() {
        // skipTutorial is not called, so this is a first start and the tutorial is shown.
        MainActivity launcher = startLauncher().get();
        ViewGroup content = launcher.findViewById(android.R.id.content);
        // The showcase overlay is the last child added to the content view.
        View welcome = content.getChildAt(content.getChildCount() - 1);
        assertTrue(welcome instanceof ShowcaseView && ((ShowcaseView) welcome).isShowing());
        // The tutorial is marked as shown in the preferences as soon as it is displayed.
        assertTrue(MainActivity.globalPrefs.getBoolean("showcasedMain", false));
        find(welcome, Button.class).performClick();
        View next = content.getChildAt(content.getChildCount() - 1);
        // The button replaces the overlay with a different ShowcaseView that is also showing.
        assertTrue(next != welcome && next instanceof ShowcaseView && ((ShowcaseView) next).isShowing());

        MainActivity second = startLauncher().get();
        // The stored flag keeps the second start free of any showcase.
        assertNull(find(second.getWindow().getDecorView(), ShowcaseView.class));
    }

    /** Rules: the last of drawer and home cannot be removed, add offers only absent pages, back goes to the primary page. */
    @Test
    public void screenManagerKeepsDrawerOrHomeAndBackGoesToPrimaryPage() {
        skipTutorial();
        MainActivity launcher = startLauncher().get();
        // Opens the screen manager directly instead of going through the home menu.
        LauncherHandler.startScreenManager(launcher);
        ShadowActivity.IntentForResult open = shadowOf(launcher).getNextStartedActivityForResult();
        ActivityController<LayoutArrangerActivity> controller = Robolectric.buildActivity(LayoutArrangerActivity.class, open.intent).setup();
        LayoutArrangerActivity arranger = controller.get();
        GridView grid = arranger.findViewById(R.id.layoutarrangergrid);
        // Removes the drawer, the tile at index 0 in the default layout.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        arranger.pw.getContentView().findViewById(R.id.arrangerRemove).performClick();
        idle();
        // The drawer is now absent (-1), and home and browser each move up one page.
        assertEquals(-1, Properties.drawerLocation);
        assertEquals(0, Properties.homeLocation);
        assertEquals(1, Properties.browserLocation);
        arranger.pw.dismiss();
        // Home is now the only one of drawer and home that is left, so long-pressing it must not
        // show the remove popup.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        assertFalse(arranger.pw.isShowing());
        arranger.findViewById(R.id.layoutarrangeradd).performClick();
        ListView choices = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Add offers only the pages that are absent, which here is only the app drawer.
        assertEquals(1, choices.getAdapter().getCount());
        assertEquals(arranger.getString(R.string.app_drawer), choices.getAdapter().getItem(0));
        ShadowDialog.getLatestDialog().dismiss();

        // Back sets the result without a tap on any tile. The launcher then opens on page 0, the
        // primary page.
        arranger.onBackPressed();
        controller.pause().stop().destroy();
        shadowOf(launcher).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(arranger).getResultIntent());
        idle();
        assertEquals(2, launcher.pager.getAdapter().getCount());
        assertEquals(0, launcher.pager.getCurrentItem());
        assertSame(launcher.pager.findViewWithTag("page0"), MainActivity.homePager.getParent());
        // The drawer's holder view is no longer in the pager at all.
        assertNull(launcher.pager.findViewById(R.id.app_drawer_holder));
    }

    /** Rule: a pack applied while the launcher is not running themes the icons at its next start. */
    @Test
    public void iconPackAppliedWithoutLauncherThemesNextStart() throws IOException {
        installApp("com.example.mail", "Mail");
        installIconPack();
        skipTutorial();
        startLauncher();
        // Simulates a new process, so the launcher is not running when the pack is applied.
        freshProcess();
        Intent apply = new Intent("org.adw.launcher.SET_THEME").putExtra("org.adw.launcher.theme.NAME", PACK);
        Robolectric.buildActivity(ApplyCustomTheme.class, apply).setup().get().findViewById(R.id.apply_custom_button).performClick();
        startLauncher();
        // No wait is needed: the icon is already themed when startLauncher returns.
        assertEquals(16, ((BitmapDrawable) MainActivity.findPac(".Main", "com.example.mail").getLoadedIcon()).getBitmap().getWidth());
    }

    /** Theme file: the icon app turns the file into icons that the launcher applies; a file that is no theme is refused; a missing icon app or no icons fail with the loader gone. */
    @Test
    public void themeFileIsAppliedThroughTheIconApp() throws IOException {
        installApp("com.example.mail", "Mail");
        skipTutorial();
        startLauncher();
        // A path to a file that was never written. The screen refuses it, finishes at once and
        // shows the failed toast.
        Intent missing = new Intent().putExtra("icontheme", new File(app().getCacheDir(), "none.zip").getPath()).putExtra("isicondy", true);
        ApplyCustomTheme refused = Robolectric.buildActivity(ApplyCustomTheme.class, missing).setup().get();
        assertTrue(refused.isFinishing());
        assertEquals(app().getString(R.string.failed), ShadowToast.getTextOfLatestToast());

        // A 20-pixel PNG, so that the applied icon can be told apart from the launcher's own.
        File icon = png(new File(app().getCacheDir(), "mail.png"), 20);
        File theme = new File(app().getCacheDir(), "Round.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(theme))) {
            out.putNextEntry(new ZipEntry("mail.png"));
            out.write(Files.readAllBytes(icon.toPath()));
            out.closeEntry();
        }
        Intent file = new Intent().putExtra("icontheme", theme.getPath()).putExtra("isicondy", true);
        ApplyCustomTheme screen = Robolectric.buildActivity(ApplyCustomTheme.class, file).setup().get();
        // The title comes from the zip's file name without its extension.
        assertEquals("Round", screen.getTitle().toString());
        // Makes activity starts fail when nothing resolves, so that the missing icon app shows as
        // the failed toast and the loading dialog is dismissed.
        shadowOf(app()).checkActivities(true);
        screen.findViewById(R.id.apply_custom_button).performClick();
        shadowOf(app()).checkActivities(false);
        assertEquals(app().getString(R.string.failed), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        screen.findViewById(R.id.apply_custom_button).performClick();
        ShadowActivity.IntentForResult toIconApp = shadowOf(screen).getNextStartedActivityForResult();
        // The icon app receives the theme zip's path in the filePath extra.
        assertEquals(theme.getPath(), toIconApp.intent.getStringExtra("filePath"));
        HashMap<String, String> icons = new HashMap<>();
        // An empty icon map means there are no icons. The loader is dismissed and the screen stays
        // open so the user can try again.
        shadowOf(screen).receiveResult(toIconApp.intent, Activity.RESULT_OK, new Intent().putExtra("iconPack", icons));
        assertFalse(ShadowDialog.getLatestDialog().isShowing() || screen.isFinishing());
        screen.findViewById(R.id.apply_custom_button).performClick();
        toIconApp = shadowOf(screen).getNextStartedActivityForResult();
        // Icons are keyed as package/activity class and map to the icon file's path.
        icons.put("com.example.mail/com.example.mail.Main", icon.getPath());
        shadowOf(screen).receiveResult(toIconApp.intent, Activity.RESULT_OK, new Intent().putExtra("iconPack", icons));
        assertTrue(screen.isFinishing());
        waitFor(() -> !MainActivity.updatingGrid && !MainActivity.globalPrefs.getBoolean("refreshTheme", true));
        // The width of 20 shows that the icon from the theme file replaced the default one.
        assertEquals(20, ((BitmapDrawable) MainActivity.findPac(".Main", "com.example.mail").getLoadedIcon()).getBitmap().getWidth());
    }

    /** Rules: launches are kept for the 12 latest apps, the oldest launched again is refreshed; entries of apps no longer installed leave the recent row. */
    @Test
    public void splitScreenRecentKeepsLatestInstalledApps() {
        installApp("com.example.mail", "Mail");
        installApp("com.example.notes", "Notes");
        shadowOf(app().getPackageManager()).setApplicationIcon("com.example.mail", app().getDrawable(R.drawable.android_icon));
        SharedPreferences launches = app().getSharedPreferences(SplitScreenPickerActivity.PREFS_LAUNCH_TIMES, 0);
        // Fills the launch store with 12 entries for apps that are not installed, with times 1 to
        // 12, so entry 1 is the oldest.
        for (long i = 1; i <= 12; i++) {
            launches.edit().putLong("com.gone" + i + "/Main", i).commit();
        }
        // Recording a 13th launch evicts the oldest entry, com.gone1, and leaves 12.
        SplitScreenPickerActivity.recordLaunch(app(), "com.example.mail", "com.example.mail.Main");
        assertEquals(12, launches.getAll().size());
        assertFalse(launches.contains("com.gone1/Main"));
        // Setting Mail's time to 0 makes it the oldest entry. Recording Mail again refreshes its
        // time instead of evicting it.
        launches.edit().putLong("com.example.mail/com.example.mail.Main", 0).commit();
        SplitScreenPickerActivity.recordLaunch(app(), "com.example.mail", "com.example.mail.Main");
        assertTrue(launches.getLong("com.example.mail/com.example.mail.Main", 0) > 0);

        Intent open = new Intent().putExtra(SplitScreenPickerActivity.EXTRA_PRIMARY_PACKAGE, "com.example.notes");
        SplitScreenPickerActivity picker = Robolectric.buildActivity(SplitScreenPickerActivity.class, open).setup().get();
        RecyclerView recent = picker.findViewById(R.id.split_picker_recent_recycler);
        waitFor(() -> recent.getVisibility() == View.VISIBLE && recent.getChildCount() > 0);
        // Only Mail is listed as recent: the com.gone entries belong to apps that are not
        // installed.
        assertEquals(1, recent.getAdapter().getItemCount());
    }

    /** Rules: with one page the wallpaper is centred plus the saved shift; cancel keeps the saved shift. */
    @Test
    public void wallpaperOffsetWithOnePageAndCancel() {
        // A layout with only the home page and a saved shift of 0.1.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("drawerLocation", -1)
                .putInt("homeLocation", 0).putInt("browserLocation", -1).putFloat("wallpaperoffsetx", 0.1f).commit();
        skipTutorial();
        startLauncher();
        // With one page the wallpaper sits at the centre plus the shift: 0.5 plus 0.1 gives 0.6.
        assertEquals(0.6f, WallpaperManagerShadow.offsetX, 1e-4);
        WallpaperOffsetActivity screen = Robolectric.buildActivity(WallpaperOffsetActivity.class).setup().get();
        drag(screen.findViewById(R.id.wallpaper_offset_touch), 300);
        // A 300-pixel drag adds 0.3: 0.6 plus 0.3 gives 0.9.
        assertEquals(0.9f, WallpaperManagerShadow.offsetX, 1e-4);
        screen.findViewById(R.id.cancel_wallpaper_offset).performClick();
        assertTrue(screen.isFinishing());
        // Cancel leaves the saved shift at 0.1.
        assertEquals(0.1f, MainActivity.globalPrefs.getFloat("wallpaperoffsetx", 0), 1e-4);
    }

    /** Rule: with two pages the wallpaper spans from the first to the second, the primary one. */
    @Test
    public void wallpaperOffsetWithTwoPages() {
        // Two pages: the drawer first and home second.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("drawerLocation", 0)
                .putInt("homeLocation", 1).putInt("browserLocation", -1).commit();
        skipTutorial();
        startLauncher();
        // The wallpaper sits at the right end, 1, because home is the second page.
        assertEquals(1f, WallpaperManagerShadow.offsetX, 1e-4);
        WallpaperManagerShadow.offsetX = -1;
        // Opening the offset screen sets the live offset again, to the same value of 1.
        Robolectric.buildActivity(WallpaperOffsetActivity.class).setup();
        assertEquals(1f, WallpaperManagerShadow.offsetX, 1e-4);
    }

    /**
     * Writes a blank square PNG of the given size and returns the same file, so tests can tell an
     * icon apart by its width.
     */
    private static File png(File file, int size) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Installs an icon pack whose appfilter is src/test/resources/iconpack/appfilter.xml, in the
     * pack's assets; its drawables are the launcher's own, found under the pack's name.
     */
    private static void installIconPack() throws IOException {
        installApp(PACK, "Pack icons");
        File apk = new File(app().getCacheDir(), "iconpack.apk");
        // Builds a minimal apk zip that contains only assets/appfilter.xml, copied from the test
        // resources.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk));
             InputStream filter = ScreenJobsTest.class.getResourceAsStream("/iconpack/appfilter.xml")) {
            out.putNextEntry(new ZipEntry("assets/appfilter.xml"));
            out.write(filter.readAllBytes());
            out.closeEntry();
        }
        // The AssetManager holds both the launcher's own resources and the apk, so the pack's
        // drawables and its appfilter asset resolve through one Resources object.
        AssetManager assets = new AssetManager();
        assets.addAssetPath(app().getPackageResourcePath());
        assets.addAssetPath(apk.getPath());
        Resources own = app().getResources();
        // Registered under PACK, so the shadow package manager returns these Resources for the
        // pack's package.
        ShadowPackageManager.resources.put(PACK, new Resources(assets, own.getDisplayMetrics(), own.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                // Lookups for the pack's package are redirected to the launcher's package, where
                // the drawables really are.
                return super.getIdentifier(name, type, PACK.equals(pkg) ? app().getPackageName() : pkg);
            }
        });
    }

    /** The drawer cell of the app in package pkg. */
    static View drawerItem(MainActivity launcher, String pkg) {
        RecyclerView drawer = launcher.drawerView;
        // Drawer cells are tagged with their adapter position, and folders come first. Subtracting
        // numFolders gives the index in MainActivity.pacs: for example, tag 5 with 2 folders gives
        // index 3.
        int folders = ((DrawerRecyclerGridAdapter) launcher.drawerAdapter).numFolders;
        for (int i = 0; i < drawer.getChildCount(); i++) {
            int app = (Integer) drawer.getChildAt(i).getTag() - folders;
            // Folder cells give a negative index and are skipped. The upper bound guards against a
            // tag beyond the app list.
            if (app >= 0 && app < MainActivity.pacs.size() && MainActivity.pacs.get(app).name.equals(pkg)) {
                return drawer.getChildAt(i);
            }
        }
        // Only cells that are currently attached are searched; an app that is not on screen leads
        // to this error.
        throw new AssertionError("no drawer cell for " + pkg);
    }

    /** The position of the menu item id in a bottom sheet's grid. */
    private static int menuPosition(GridView menu, int id) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == id) {
                return i;
            }
        }
        throw new AssertionError("no menu item " + id);
    }

    /** A horizontal drag to the left by dx pixels, ended by lifting the finger. */
    private static void drag(View v, float dx) {
        // Starts at (300, 300) and moves left by dx; for example, dx 100 ends at x 200.
        touch(v, MotionEvent.ACTION_DOWN, 300, 300);
        touch(v, MotionEvent.ACTION_MOVE, 300 - dx, 300);
        touch(v, MotionEvent.ACTION_UP, 300 - dx, 300);
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single event whose down time equals its event time, with no meta state. It is recycled
        // once it has been dispatched.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Depth-first search that returns the root itself if it matches, otherwise the first match
     * among its descendants, or null if there is none.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        // The instanceof check in the loop condition makes leaf views end the search at once.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
