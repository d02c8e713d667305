/*
 * Robolectric tests that drive the launcher's widget picker and its ways of taking shortcuts from
 * other apps, end to end. Helpers register a clock widget provider and a CREATE_SHORTCUT activity
 * with the shadow managers, open the picker from the home menu, tap its tiles, and hand the
 * picker's results back to MainActivity through ShadowActivity.receiveResult. The tests share
 * static launcher state (MainActivity.appWidgetManager, appWidgetHost, homePager, globalPrefs) and
 * helpers from HomeJobsTest and LauncherTestSupport. Apps must be installed before launch(), and
 * openPicker needs a launched activity because it goes through the home menu.
 */
package com.alrera.launcherpro;

import static com.alrera.launcherpro.HomeJobsTest.*;
import static com.alrera.launcherpro.LauncherTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPinItemRequest;
import android.content.pm.LauncherApps;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.alrera.launcher.view.CustomHomeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;

import fenrafen.HomeSerializableShortcut;
import fenrafen.HomeSerializableWidget;

@RunWith(RobolectricTestRunner.class)
public class WidgetShortcutJobsTest {
    /**
     * CLOCK is both the provider that gets installed and the provider bound in placeWidget; DIAL
     * is the activity the launcher must start for CREATE_SHORTCUT.
     */
    static final ComponentName CLOCK = new ComponentName("org.example.clock", "org.example.clock.ClockWidget");
    static final ComponentName DIAL = new ComponentName("org.example.contacts", "org.example.contacts.MakeShortcut");

    @Before
    public void setUp() {
        // Runs before every test, ahead of the launch() in each test body.
        skipTutorial();
    }

    /** The clock app with a widget provider, as the system lists it. */
    static AppWidgetProviderInfo installClockWidget() {
        installApp("org.example.clock", "Clock");
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = CLOCK;
        info.label = "Big clock";
        info.minWidth = 150;
        info.minHeight = 70;
        // The provider is listed under the "Clock" app installed above, and its minWidth of 150 is
        // the width the placed widget is expected to get.
        shadowOf(AppWidgetManager.getInstance(app())).addInstalledProvider(info);
        return info;
    }

    /** An app with an activity that answers CREATE_SHORTCUT. */
    static void installShortcutMaker() {
        installApp("org.example.contacts", "Contacts");
        // Registering the activity with a label and an ACTION_CREATE_SHORTCUT filter lets a query
        // for that action resolve it, so the picker lists it as a ResolveInfo tile.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(DIAL).nonLocalizedLabel = "Direct dial";
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(DIAL, new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
    }

    /** Opens the widget picker from the home menu; returns it once its groups are listed and bound. */
    static WidgetSelectActivity openPicker(MainActivity a) {
        mainMenu(R.id.main_add_widget);
        // The menu item only starts the picker for a result, so the test builds the picker itself
        // from the captured request intent.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        WidgetSelectActivity picker = Robolectric.buildActivity(WidgetSelectActivity.class, request).setup().get();
        // Polls until the adapter has groups and the list is attached, then lays the list out so
        // that tile views exist for tapTile.
        waitFor(() -> picker.adapter.getItemCount() > 0 && picker.widgetListView.isAttachedToWindow());
        layOut(picker.widgetListView);
        return picker;
    }

    /** Taps the picker's tile for a widget (AppWidgetProviderInfo) or a shortcut maker (ResolveInfo). */
    static void tapTile(WidgetSelectActivity picker, Class<?> type) {
        RecyclerView list = picker.widgetListView;
        // Only rows that are currently laid out are searched. The first tile whose tag is of the
        // given type is clicked, and if none matches the test fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup tiles = list.getChildAt(i).findViewById(R.id.widgets_container);
            for (int t = 0; t < tiles.getChildCount(); t++) {
                if (type.isInstance(tiles.getChildAt(t).getTag())) {
                    assertTrue(tiles.getChildAt(t).performClick());
                    return;
                }
            }
        }
        fail("no tile");
    }

    /** Places a clock widget on the current page through the picker's result (bound at once); returns its tag. */
    static String placeWidget(MainActivity a, int id) {
        mainMenu(R.id.main_add_widget);
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        // Binding the id ahead of time means the launcher needs no bind-permission round trip. The
        // reply then carries only EXTRA_APPWIDGET_ID, and the tag is built from the page's widget
        // count, so a first widget gives "widget0".
        MainActivity.appWidgetManager.bindAppWidgetIdIfAllowed(id, CLOCK);
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        idle();
        return "widget" + (home(a, MainActivity.homePager.getCurrentItem()).widgets.size() - 1);
    }

    static void touch(View handle, int action, float x, float y) {
        // The event goes straight to the handle instead of through its parents, with downTime,
        // eventTime and metaState all 0.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** The picker lists widgets and shortcuts per app with search; a widget is bound, placed, moved, resized, deleted in the search bar. */
    @Test
    public void pickPlaceMoveResizeAndDeleteWidget() {
        AppWidgetProviderInfo clock = installClockWidget();
        installShortcutMaker();
        // A provider whose package has no installed app and no label, listed next to the real
        // ones.
        AppWidgetProviderInfo unknown = new AppWidgetProviderInfo();
        unknown.provider = new ComponentName("org.example.unknown", "org.example.unknown.Widget");
        shadowOf(AppWidgetManager.getInstance(app())).addInstalledProvider(unknown);
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);

        WidgetSelectActivity picker = openPicker(activity);
        assertEquals(3, picker.adapter.getItemCount());
        assertEquals("Clock", picker.adapter.getWidgetGroups().get(0).getLabel());
        SearchView search = picker.findViewById(R.id.widgets_searchview);
        // The query "cont" leaves only the Contacts group. Clearing it and laying the list out
        // again brings the tiles back before a tap.
        search.setQuery("cont", false);
        assertEquals(1, picker.adapter.getItemCount());
        search.setQuery("", false);
        layOut(picker.widgetListView);
        // The host hands out id 7 on its next allocation, which is the id the saved widget must
        // carry.
        shadowOf(MainActivity.appWidgetHost).setAppWidgetIdToAllocate(7);
        tapTile(picker, AppWidgetProviderInfo.class);
        // Tapping a widget tile ends the picker with a result rather than placing anything itself.
        assertTrue(picker.isFinishing());

        // Not allowed to bind silently: the launcher asks for the bind permission, then places it.
        shadow.receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // CLOCK was not pre-bound here, so the launcher has to ask for ACTION_APPWIDGET_BIND, and
        // only places the widget once that is answered with RESULT_OK.
        ShadowActivity.IntentForResult bind = shadow.getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.intent.getAction());
        shadow.receiveResult(bind.intent, Activity.RESULT_OK, null);
        idle();
        HomeSerializableWidget saved = home(activity, 0).widgets.get(0);
        assertEquals(7, saved.widgetId);
        assertEquals(CLOCK.flattenToString(), saved.provider);
        CustomHomeView page = page(0);
        View holder = page.findViewWithTag("widget0");
        // The holder starts at the provider's minWidth, 150.
        assertEquals(clock.minWidth, holder.getLayoutParams().width);

        // Moved: it snaps to a cell and the resize frame appears; the right handle widens it to a cell edge.
        Rect cell = page.getGridBounds()[1][2];
        // The holder's centre is dropped on the centre of cell [1][2], and the saved position must
        // snap to that cell's top-left corner.
        dragAndDrop(activity, "widget0", null, cell.left + holder.getWidth() / 2f, cell.top + holder.getHeight() / 2f);
        assertEquals(cell.left, home(activity, 0).widgets.get(0).getxLocation(activity));
        assertEquals(cell.top, home(activity, 0).widgets.get(0).getyLocation(activity));
        View right = page.findViewById(R.id.widget_resizer_layout).findViewById(R.id.widget_handel_right);
        int edge = page.getGridBounds()[3][2].left + 20;
        // Down lands at cell.left + 150, the right side of the 150-wide widget. Move and up go 20
        // px inside cell [3][2], and the width snaps to that cell's right edge, so width = right −
        // cell.left.
        touch(right, MotionEvent.ACTION_DOWN, cell.left + 150, cell.top + 10);
        touch(right, MotionEvent.ACTION_MOVE, edge, cell.top + 10);
        touch(right, MotionEvent.ACTION_UP, edge, cell.top + 10);
        assertEquals(page.getGridBounds()[3][2].right - cell.left, home(activity, 0).widgets.get(0).getWH(activity, null).x);

        // Deleting through the search bar is then checked after a full restart, so the removal has
        // to be saved, not just dropped from the view.
        trashInBar(activity, "widget0");
        controller.pause().stop().destroy();
        launch();
        assertTrue(home(activity, 0).widgets.isEmpty());
        assertNull(page(0).findViewWithTag("widget0"));
    }

    /** INSTALL_SHORTCUT, CREATE_SHORTCUT through the picker and a pin request are saved and shown on home. */
    @Test
    public void shortcutsFromOtherApps() {
        installShortcutMaker();
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        CustomHomeView page = page(0);

        // A legacy INSTALL_SHORTCUT broadcast. The saved intent is compared as its toUri(0)
        // string.
        installShortcut("Site", "https://example.org/");
        assertEquals("Site", home(activity, 0).shortcuts.get(0).label);
        assertEquals(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/")).toUri(0), home(activity, 0).shortcuts.get(0).intent);
        assertNotNull(page.findViewWithTag("shortcut0"));

        // Tapping the shortcut-maker tile has the launcher start DIAL for a result with
        // REQUEST_CREATE_SHORTCUT.
        tapTile(openPicker(activity), ResolveInfo.class);
        ShadowActivity.IntentForResult create = shadow.getNextStartedActivityForResult();
        assertEquals(DIAL, create.intent.getComponent());
        assertEquals(ActivityIds.REQUEST_CREATE_SHORTCUT, create.requestCode);
        Intent dial = new Intent(Intent.ACTION_CALL, Uri.parse("tel:123"));
        // The reply carries the target intent, the name and an 8×8 bitmap icon, and it becomes the
        // page's second shortcut.
        shadow.receiveResult(create.intent, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, dial)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Bob").putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        HomeSerializableShortcut bob = home(activity, 0).shortcuts.get(1);
        assertEquals("Bob", bob.label);
        assertEquals(dial.toUri(0), bob.intent);
        assertNotNull(page.findViewWithTag("shortcut1"));

        // The pin request arrives through newIntent. The id and package that get saved come from
        // the ShortcutInfo inside the request.
        controller.newIntent(pinRequest("call", "Call Bob"));
        HomeSerializableShortcut pinned = home(activity, 0).shortcuts.get(2);
        assertEquals("call", pinned.pinnedShortcutID);
        assertEquals("org.example.contacts", pinned.pinnedShortcutPackageName);
        assertEquals("Call Bob", pinned.label);
        assertNotNull(page.findViewWithTag("shortcut2"));
        // The pref key joins the package and the label with spaces replaced, so "Call Bob" gives
        // "pin_accepted_org.example.contacts_Call_Bob".
        assertTrue(MainActivity.globalPrefs.getBoolean("pin_accepted_org.example.contacts_Call_Bob", false));
        // Sending the same pin request again must not add a fourth shortcut.
        controller.newIntent(pinRequest("call", "Call Bob"));
        assertEquals(3, home(activity, 0).shortcuts.size());
    }

    /** The CONFIRM_PIN_SHORTCUT intent the system sends for an app's pin request; the request accepts. */
    static Intent pinRequest(String id, String label) {
        // contextOf gives the ShortcutInfo the package org.example.contacts, which is what the
        // launcher records as the pinning app.
        ShortcutInfo info = new ShortcutInfo.Builder(contextOf("org.example.contacts"), id).setShortLabel(label).setIntent(new Intent(Intent.ACTION_VIEW)).build();
        // A dynamic proxy stands in for the system binder. getShortcutInfo returns the info built
        // above, any method returning boolean gets true (so accepting succeeds), and every other
        // call gets null.
        IPinItemRequest inner = (IPinItemRequest) Proxy.newProxyInstance(IPinItemRequest.class.getClassLoader(), new Class<?>[]{IPinItemRequest.class},
                (proxy, method, args) -> method.getName().equals("getShortcutInfo") ? info : method.getReturnType() == boolean.class ? Boolean.TRUE : null);
        // The proxy is wrapped as a shortcut-type PinItemRequest and put in the extra where the
        // launcher looks for it.
        return new Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT).putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST,
                new LauncherApps.PinItemRequest(inner, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT));
    }
}
