/*
 * Checks on a Robolectric device where the launcher places new and dragged home items, and what a
 * drop on a page dot or on the trash does. Each test stores its preferences and installs apps
 * before launching, so the launcher finds them when it starts. The assertions check both a view's
 * margins on the page and the saved home or folder data, so a change that moves only one of them
 * fails. The helpers such as launch, page, home, dragAndDrop and margin come from HomeJobsTest and
 * WidgetShortcutJobsTest through the static imports.
 */
package com.alrera.launcherpro;

import static com.alrera.launcherpro.HomeJobsTest.*;
import static com.alrera.launcherpro.LauncherTestSupport.*;
import static com.alrera.launcherpro.WidgetShortcutJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import com.alrera.launcher.view.CustomHomeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import fenrafen.FolderSerializableItem;
import fenrafen.HomeSerializableWidget;
import fenrafen.SerializerTools;

/** The placement and drop rules the home jobs rest on: free cell, grid snap, page change, trash. */
@RunWith(RobolectricTestRunner.class)
public class PlacementRulesTest {

    @Before
    public void setUp() {
        // Runs before each test body, so the tutorial flag is already stored when the test
        // launches the launcher.
        skipTutorial();
    }

    /** The spot of an icon centred in a cell. */
    private static Point spot(Rect cell) {
        // An icon is a square of iconSize, so half of it is taken off both axes to centre it.
        int size = Properties.homePageProp.iconSize;
        // Example: for a cell with left 0, right 200, top 100 and height 150, and an iconSize of
        // 56, x is 100 - 28 = 72 and y is 100 + 75 - 28 = 147.
        return new Point(cell.centerX() - size / 2, cell.top + cell.height() / 2 - size / 2);
    }

    /** New items take the first free cell row by row, on the page asked for; a widget covers no item. */
    @Test
    public void newItemsTakeTheFirstFreeCell() {
        installClockWidget();
        MainActivity activity = launch().get();
        Rect[][] grid = page(0).getGridBounds();

        // On an empty page the answer for -1 is the spot of the first cell of page 0's grid.
        assertEquals(spot(grid[0][0]), LauncherHandler.getXYPositionToAddObject(activity, -1));
        LauncherHandler.newFolder(activity);
        installShortcut("Site", "https://example.org/");
        FolderSerializableItem folder = folders(activity, 0).folders.get(0);
        assertEquals(spot(grid[0][0]), new Point(folder.getxLocation(activity), folder.getyLocation(activity)));
        // The shortcut installed after the folder takes the next cell, [1][0]. Only its x is
        // compared here.
        assertEquals(spot(grid[1][0]).x, home(activity, 0).shortcuts.get(0).getxLocation(activity));
        // With two cells used, the next free one is [2][0], so the first grid index is the one
        // that advances as cells fill.
        assertEquals(spot(grid[2][0]), LauncherHandler.getXYPositionToAddObject(activity, -1));
        // Page 1 is still empty, so asking for it gives its first cell even though [0][0] on page
        // 0 is taken. The expected spot comes from page 0's grid, so both pages must share the
        // same cell geometry.
        assertEquals(spot(grid[0][0]), LauncherHandler.getXYPositionToAddObject(activity, 1));

        // placeWidget returns the tag of the widget's holder view, which is used to find that view
        // on the page.
        View holder = page(0).findViewWithTag(placeWidget(activity, 4));
        HomeSerializableWidget saved = home(activity, 0).widgets.get(0);
        assertEquals(margin(holder, true), saved.getxLocation(activity));
        // The widget's rectangle is built from its saved top-left corner and the holder's layout
        // size. The loop then checks that neither occupied icon square overlaps it.
        Rect widget = new Rect(saved.getxLocation(activity), saved.getyLocation(activity), 0, 0);
        widget.right = widget.left + holder.getLayoutParams().width;
        widget.bottom = widget.top + holder.getLayoutParams().height;
        int size = Properties.homePageProp.iconSize;
        for (Point item : new Point[]{spot(grid[0][0]), spot(grid[1][0])}) {
            assertFalse(Rect.intersects(widget, new Rect(item.x, item.y, item.x + size, item.y + size)));
        }
    }

    /** Without grid snap a dropped item is centred on the drop point; a widget is kept on the page. */
    @Test
    public void withoutSnapDropsCentreOnThePointAndWidgetsStayOnThePage() {
        // Both snap flags are stored before launch, so free placement applies to apps and to
        // widgets.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("gridsnap", false).putBoolean("widgetgridsnap", false).commit();
        installApp("org.example.store", "Store");
        installClockWidget();
        MainActivity activity = launch().get();
        CustomHomeView page = page(0);
        addToHome(activity, "org.example.store");

        View app = page.findViewWithTag(0);
        dragAndDrop(activity, 0, null, 150, 200);
        // With snap off, the drop point becomes the view's centre. Example: an app 56 wide dropped
        // at x 150 gets a left margin of 150 - 28 = 122.
        assertEquals(150 - app.getWidth() / 2, margin(app, true));
        assertEquals(200 - app.getHeight() / 2, margin(app, false));
        // The saved location must match the view's margins, not just the view itself.
        assertEquals(margin(app, true), home(activity, 0).apps.get(0).getxLocation(activity));
        assertEquals(margin(app, false), home(activity, 0).apps.get(0).getyLocation(activity));

        View holder = page.findViewWithTag(placeWidget(activity, 5));
        // Near the right edge, clear of the page dots along it.
        dragAndDrop(activity, "widget0", null, page.getWidth() - 60, 250);
        // A drop at width - 60 would let a wider holder run past the page. Its left margin is held
        // at page width minus holder width, which puts its right edge on the page edge.
        assertEquals(page.getWidth() - holder.getWidth(), margin(holder, true));
        assertEquals(page.getWidth() - holder.getWidth(), home(activity, 0).widgets.get(0).getxLocation(activity));
        // Only x is held back at the edge; y stays centred on the drop point.
        assertEquals(250 - holder.getHeight() / 2, home(activity, 0).widgets.get(0).getyLocation(activity));
        // Near the top edge it is kept below it.
        dragAndDrop(activity, "widget0", null, 150, 10);
        // A drop at y 10 would put a centred widget's top above the page, so it is held at 0.
        assertEquals(0, margin(holder, false));
        assertEquals(0, home(activity, 0).widgets.get(0).getyLocation(activity));
    }

    /** A drop on a page dot moves an app, a shortcut or a widget there; the source page renumbers the rest. */
    @Test
    public void pageDotsMoveItemsAndTheSourceRenumbers() {
        installApp("org.example.store", "Store");
        installApp("org.example.notes", "Notes");
        installClockWidget();
        MainActivity activity = launch().get();
        addToHome(activity, "org.example.store");
        addToHome(activity, "org.example.notes");
        installShortcut("A", "https://a.example/");
        installShortcut("B", "https://b.example/");

        // App tag 0 is dropped on the view tagged "i1", and the pager follows the item to page 1.
        dragAndDrop(activity, 0, "i1", 5, 5);
        assertEquals(1, MainActivity.homePager.getCurrentItem());
        assertEquals("org.example.store", home(activity, 1).apps.get(0).appName);
        assertNotNull(page(1).findViewWithTag(0));
        MainActivity.homePager.setCurrentItem(0, false);
        // Once Store has left page 0, Notes holds tag 0, so clicking that tag must start Notes.
        icon(0).performClick();
        assertEquals("org.example.notes", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        dragAndDrop(activity, "shortcut0", "i2", 5, 5);
        assertEquals("A", home(activity, 2).shortcuts.get(0).label);
        assertNotNull(page(2).findViewWithTag("shortcut0"));
        MainActivity.homePager.setCurrentItem(0, false);
        // After shortcut A moves to page 2, shortcut B is renumbered to shortcut0, and its click
        // opens B's address.
        icon("shortcut0").performClick();
        assertEquals(Uri.parse("https://b.example/"), shadowOf(activity).getNextStartedActivity().getData());

        dragAndDrop(activity, placeWidget(activity, 6), "i1", 5, 5);
        assertEquals(6, home(activity, 1).widgets.get(0).widgetId);
        assertTrue(home(activity, 0).widgets.isEmpty());
        assertNotNull(page(1).findViewWithTag("widget0"));
        // The widget keeps its id 6 across the move, and that id still has widget info bound to
        // it.
        assertNotNull(MainActivity.appWidgetManager.getAppWidgetInfo(6));
    }

    /** With the bar hidden on home the page's own trash deletes each kind; tags close up and a pin may be redone. */
    @Test
    public void trashDeletesEachKind() {
        // With the bar hidden on home, drops go to the page's own trash view, found by
        // R.id.trash_icon.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("hidesearchbarhome", true).commit();
        installApp("org.example.store", "Store");
        installApp("org.example.notes", "Notes");
        installClockWidget();
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        CustomHomeView page = page(0);
        addToHome(activity, "org.example.store");
        addToHome(activity, "org.example.notes");
        LauncherHandler.newFolder(activity);
        LauncherHandler.newFolder(activity);
        // The pin request arrives as a new intent to the running activity, which adds the home
        // shortcut that is later trashed as shortcut0.
        controller.newIntent(pinRequest("call", "Call Bob"));
        String widget = placeWidget(activity, 8);

        dragAndDrop(activity, 0, R.id.trash_icon, 5, 5);
        assertEquals(1, home(activity, 0).apps.size());
        assertEquals("org.example.notes", home(activity, 0).apps.get(0).appName);
        // Deleting app 0 moves Notes down to tag 0 and leaves no view with tag 1.
        assertNotNull(page.findViewWithTag(0));
        assertNull(page.findViewWithTag(1));

        View second = page.findViewWithTag("folder1");
        dragAndDrop(activity, "folder0", R.id.trash_icon, 5, 5);
        assertEquals(1, folders(activity, 0).folders.size());
        // The view that was folder1 is kept and retagged, rather than built again.
        assertEquals("folder0", second.getTag());

        dragAndDrop(activity, "shortcut0", R.id.trash_icon, 5, 5);
        assertTrue(home(activity, 0).shortcuts.isEmpty());
        // Trashing the pinned shortcut also clears its acceptance key from globalPrefs, so the
        // same pin can be accepted again.
        assertFalse(MainActivity.globalPrefs.contains("pin_accepted_org.example.contacts_Call_Bob"));

        dragAndDrop(activity, widget, R.id.trash_icon, 5, 5);
        assertTrue(home(activity, 0).widgets.isEmpty());
        assertNull(page.findViewWithTag(widget));
    }

    /** One global layout: both orientations show the portrait layout, and a move in landscape keeps its cell. */
    @Test
    public void globalLayoutIsSharedByBothOrientations() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        LauncherHandler.newFolder(activity);
        // Rotation to landscape keeps the portrait layout: orientationString stays PORTRAIT and
        // the page keeps numColumnsGlobal columns.
        rotate(controller, "+land");
        CustomHomeView page = page(0);
        assertEquals("PORTRAIT", activity.orientationString);
        assertEquals(Properties.homePageProp.numColumnsGlobal, page.getNumColumns());
        assertEquals(spot(page.getGridBounds()[0][0]).x, margin(page.findViewWithTag("folder0"), true));

        // Cell [2][3] is taken from the grid while in landscape, and the folder is dropped on its
        // centre.
        Rect cell = page.getGridBounds()[2][3];
        dragAndDrop(activity, "folder0", null, cell.centerX(), cell.centerY());
        rotate(controller, "+port");
        View folder = page(0).findViewWithTag("folder0");
        // After rotating back, the folder sits on the same cell of the portrait grid.
        assertEquals(spot(page(0).getGridBounds()[2][3]), new Point(margin(folder, true), margin(folder, false)));
        assertEquals(1, folders(activity, 0).folders.size());
        // No landscape copy of the folder data is saved, because both orientations use one layout.
        assertNull(SerializerTools.loadFolderSerializable(0, "LANDSCAPE", activity));
    }
}
