package com.alrera.launcherpro;

import static com.alrera.launcherpro.LauncherTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, opened from its drawer entry. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /** The drawer's settings entry opens the screen; a new drawer style is loaded and the drawer follows it, bold labels too. */
    @Test
    public void settingsEntryChangesDrawerStyle() {
        installApp("com.example.mail", "Mail");
        skipTutorial();
        DrawerJobsTest.settings().edit().putBoolean("drawerboldlabels", true).commit();
        ActivityController<MainActivity> controller = startLauncher();
        MainActivity launcher = controller.get();
        ScreenJobsTest.drawerItem(launcher, launcher.getPackageName()).performClick();
        ShadowActivity.IntentForResult open = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(SettingsV2.class.getName(), open.intent.getComponent().getClassName());

        SettingsV2 settings = Robolectric.buildActivity(SettingsV2.class, open.intent).setup().get();
        pick(settings, "drawerstyle", 1);
        settings.finish();
        shadowOf(launcher).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> controller.get() != launcher && controller.get().drawerAdapter != null && !MainActivity.updatingGrid);

        assertEquals('l', Properties.gridProp.style);
        RecyclerView drawer = controller.get().drawerView;
        assertTrue(drawer.getAdapter() instanceof DrawerRecyclerListAdapter);
        assertFalse(drawer.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(MainActivity.pacs.size(), drawer.getAdapter().getItemCount());
        HomeJobsTest.layOut(drawer);
        assertEquals(Typeface.BOLD, ((TextView) drawer.getChildAt(0).findViewById(R.id.favorites_text)).getTypeface().getStyle());
    }

    /** Rule: returning from settings without a change keeps the launcher as it is. */
    @Test
    public void unchangedSettingsKeepTheLauncher() {
        skipTutorial();
        ActivityController<MainActivity> controller = startLauncher();
        MainActivity launcher = controller.get();
        launcher.openSettings(false);
        assertTrue(launcher.inSettingsActivity);
        ShadowActivity.IntentForResult open = shadowOf(launcher).getNextStartedActivityForResult();
        Robolectric.buildActivity(SettingsV2.class, open.intent).setup().get().finish();
        shadowOf(launcher).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertSame(launcher, controller.get());
        assertFalse(launcher.isFinishing());
        assertFalse(launcher.inSettingsActivity);
    }

    /**
     * Picks a choice of a list setting as the user does: a tap on the setting, then on the choice.
     * The dialog closes itself through a runnable posted to its window, which Robolectric does not
     * run, so it is dismissed here as that runnable would.
     */
    private static void pick(SettingsV2 settings, String key, int which) {
        Preference pref = settings.findPreference(key);
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref) {
                list.performItemClick(null, i, 0);
            }
        }
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        choices.getListView().performItemClick(null, which, 0);
        choices.dismiss();
        idle();
    }
}
