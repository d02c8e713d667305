/*
 * Lets the user reorder, add and remove the launcher's drawer, home and browser screens, and pick
 * the primary one, shown as a single-row draggable grid over a dimmed, blurred window. The pages
 * list is rebuilt from the screen locations held in Properties. Each edit writes new locations to
 * MainActivity.globalPrefs, and resetGrid then reloads Properties, rebuilds the main activity's
 * pager and refreshes the grid adapter. Tapping a screen returns a result naming it. A long press
 * starts edit mode, shows the remove popup and arms a drop listener that saves the new order.
 * onStop asks the main activity to reinitialise its home screen once data has changed.
 */
package com.alrera.launcherpro;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alrera.launcher.arrangeablegrid.DynamicGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class LayoutArrangerActivity extends AppCompatActivity {
    /**
     * Grid adapter that owns the on-screen order; after a drag, getItemsAsPages reflects the
     * dropped order before pages does.
     */
    LayoutArrangerGridAdapter adapter;
    /**
     * Set by every resetGrid call, including the one that ends onCreate; onStop and goHome use it
     * to tell the main activity to refresh.
     */
    boolean changedData;
    View.OnClickListener addClickListener;
    private Activity activity;
    private MainActivity mainActivity;
    /**
     * Cleared only when a grid item is tapped, so onBackPressed and the onStop cleanup stay
     * inactive once a screen has been chosen.
     */
    boolean startActOnStop;
    /**
     * Set by goHome so onStop can tell a result-carrying finish from a plain finish.
     */
    boolean requestedFinish;
    /**
     * Single popup holding the remove button, reused for every long press; the button's click
     * listener is replaced each time.
     */
    PopupWindow pw;
    /**
     * One entry per placed screen, ordered by location; refilled in place by setupPagesList.
     */
    List<Page> pages;



    // Background blur values
    private final int mBackgroundBlurRadius = 80;

    private final int mBlurBehindRadius = 20;

    private final float mDimAmountWithBlur = 0.1f;

    private final float mDimAmountNoBlur = 0.4f;

    private final int mWindowBackgroundAlphaWithBlur = 170;

    private final int mWindowBackgroundAlphaNoBlur = 255;

    /**
     * Background drawable whose alpha updateWindowForBlurs changes; it must be set before that
     * method first runs.
     */
    private Drawable mWindowBackgroundDrawable;

    private static boolean buildIsAtLeastS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * Registers the blur callback only while the decor view is attached, so the window manager
     * stops calling it after detach.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)

    private void setupWindowBlurListener() {
        // Apply blur effects on Android12.
        Consumer<Boolean> windowBlurEnabledListener =
                this::updateWindowForBlurs;
        getWindow()
                .getDecorView()
                .addOnAttachStateChangeListener(
                        new View.OnAttachStateChangeListener() {
                            @Override
                            public void onViewAttachedToWindow(View view) {
                                getWindowManager().addCrossWindowBlurEnabledListener(
                                        windowBlurEnabledListener);
                            }

                            @Override
                            public void onViewDetachedFromWindow(View view) {
                                getWindowManager().removeCrossWindowBlurEnabledListener(
                                        windowBlurEnabledListener);
                            }
                        });
    }

    // Change necessary view properties to have blur effects
    private void updateWindowForBlurs(boolean blursEnabled) {
        // Example: with blur on, the background is drawn at alpha 170 of 255 and the dim is 0.1;
        // without blur it is fully opaque with a dim of 0.4, so the content behind stays readable
        // either way.
        int alpha = blursEnabled ? mWindowBackgroundAlphaWithBlur : mWindowBackgroundAlphaNoBlur;
        mWindowBackgroundDrawable.setAlpha(alpha);

        // Set window dim amount to make blur visible.
        float dim = blursEnabled ? mDimAmountWithBlur : mDimAmountNoBlur;
        getWindow().setDimAmount(dim);

        // Before S this method is only reached with false, so only alpha and dim change there.
        if (buildIsAtLeastS()) {
            // From S onwards set both the background blur and the blur behind the window.
            getWindow().setBackgroundBlurRadius(mBackgroundBlurRadius);
            getWindow().getAttributes().setBlurBehindRadius(mBlurBehindRadius);
            // Re-applying the attributes is what makes the changed blur-behind radius take effect.
            getWindow().setAttributes(getWindow().getAttributes());
        }
    }


    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the exit animation replaces the default transition.
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
    }

    /**
     * Finishes with RESULT_OK and extras for the caller: "gotoscreen" is the given index, or
     * Properties.primaryPage when screen is -1, and "notify" is added when the layout changed.
     */
    public void goHome(int screen) {
        requestedFinish = true;
        Intent intent = new Intent();
        if (changedData) intent.putExtra("notify", true);

        if (screen == -1) intent.putExtra("gotoscreen", Properties.primaryPage);
        else intent.putExtra("gotoscreen", screen);
        setResult(RESULT_OK, intent);
        if (!isFinishing()) finish();
    }

    @Override
    public void onBackPressed() {
        // Back does nothing once a grid tap has started leaving; inside settings it just closes,
        // otherwise it returns to the primary screen.
        if (startActOnStop) {
            if (mainActivity == null || mainActivity.inSettingsActivity) {
                finish();
            } else goHome(-1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_arranger_main);
        if (Properties.appProp.darkTheme) {
            this.setTheme(R.style.BookmarksThemeDark);
        } else {
            this.setTheme(R.style.BookmarksThemeLight);
        }

        // Fetched before any blur update, because updateWindowForBlurs changes this drawable's
        // alpha.
        mWindowBackgroundDrawable = getDrawable(R.drawable.blur_window_bg);
        getWindow().setBackgroundDrawable(mWindowBackgroundDrawable);

        // Blur background on S+
        if (buildIsAtLeastS()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            setupWindowBlurListener();
        } else {
            updateWindowForBlurs(false);
        }

        // Dim the content behind the window
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        Toolbar toolbar = findViewById(R.id.la_toolbar);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.manage_screens);
        }
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
        toolbar.setTitleTextColor(Properties.appProp.actionBarItemColor);
        toolbar.setBackgroundColor(Properties.appProp.actionBarColor);

        Window window = getWindow();
// clear FLAG_TRANSLUCENT_STATUS flag:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

// finally change the color
        window.setStatusBarColor(Properties.appProp.actionBarColor);

        findViewById(R.id.la_toolbar_holder).setBackgroundColor(Properties.appProp.actionBarColor);

        activity = this;
        mainActivity = RecieverService.getActivity();
        changedData = false;
        // Reset here so back presses and onStop behave as if no screen has been chosen yet.
        startActOnStop = true;
        requestedFinish = false;


        // Locks the arranger to the orientation the main activity last recorded.
        if (mainActivity.orientationValue == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        ((DynamicGridView) findViewById(R.id.layoutarrangergrid)).setWobbleInEditMode(false);

        // Pages must exist before the adapter is built from them.
        setupPagesList();

        LinearLayout layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.arranger_screen_popup, null);
        pw = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The adapter shares the pages list and the popup with this activity.
        adapter = new LayoutArrangerGridAdapter(this, mainActivity, pages, 3, pw);
        ((DynamicGridView) findViewById(R.id.layoutarrangergrid)).setAdapter(adapter);

        //Go to the clicked screen
        final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                // From settings there is no pager to jump to, so the tap only closes the arranger.
                if (mainActivity == null || mainActivity.inSettingsActivity) {
                    LayoutArrangerActivity.this.finish();
                } else {
                    startActOnStop = false;
                    goHome(pos);
                }
            }
        };

        //In edit mode, show remove icon for screens
        final AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> arg0, View view, final int pos, long id) {

                // Horizontal offset that centres the popup under the pressed cell: with a value of
                // 300 from Properties.numtodp and a 200-wide cell, width is 100 and the popup
                // starts 50 left of the cell's edge.
                int width = Properties.numtodp(105, activity) - view.getWidth();
                pw.setFocusable(true);
                pw.setBackgroundDrawable(new ColorDrawable());
                pw.setAnimationStyle(R.style.AnimationPopup);

                int[] loc = new int[2];
                view.getLocationOnScreen(loc);

                List<Page> arrangerPages = adapter.getItemsAsPages();
                //drawer and home pages can only be removed while both of them are present
                int count = 0;
                for (int i = 0; i < arrangerPages.size(); i++) {
                    if (arrangerPages.get(i).type == Page.TYPE_DRAWER) count++;
                    if (arrangerPages.get(i).type == Page.TYPE_HOME) count++;
                }

                boolean show = true;
                // Example: grid [drawer, browser] gives count 1, so pressing the drawer hides the
                // popup while pressing the browser still shows it.
                if (count < 2) {
                    show = true;
                    if (arrangerPages.get(pos).type == Page.TYPE_DRAWER) {
                        show = false;
                    }
                    if (arrangerPages.get(pos).type == Page.TYPE_HOME) {
                        show = false;
                    }
                }


                if (show) {
                    pw.showAtLocation((View) findViewById(R.id.layoutarrangergrid), Gravity.NO_GRAVITY, loc[0] - (width / 2), loc[1] + view.getHeight());

                    pw.getContentView().findViewById(R.id.arrangerRemove).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            SharedPreferences.Editor editor = MainActivity.globalPrefs.edit();

                            // The removed type gets -1 first; the loop below skips pos, so that -1
                            // survives while the other screens are renumbered.
                            if (((Page) adapter.getItem(pos)).type == Page.TYPE_DRAWER)
                                editor.putInt("drawerLocation", -1);
                            if (((Page) adapter.getItem(pos)).type == Page.TYPE_HOME)
                                editor.putInt("homeLocation", -1);
                            if (((Page) adapter.getItem(pos)).type == Page.TYPE_BROWSER)
                                editor.putInt("browserLocation", -1);

                            List<Page> arrangerPages = adapter.getItemsAsPages();
                            // Packs the remaining screens into consecutive locations: removing pos
                            // 1 from [home, drawer, browser] gives home 0 and browser 1, with
                            // drawer left at -1.
                            int loc = 0;
                            for (int i = 0; i < arrangerPages.size(); i++) {
                                if (arrangerPages.get(i).type == Page.TYPE_DRAWER && i != pos) {
                                    editor.putInt("drawerLocation", loc);
                                    loc++;
                                }
                                if (arrangerPages.get(i).type == Page.TYPE_HOME && i != pos) {
                                    editor.putInt("homeLocation", loc);
                                    loc++;
                                }
                                if (arrangerPages.get(i).type == Page.TYPE_BROWSER && i != pos) {
                                    editor.putInt("browserLocation", loc);
                                    loc++;
                                }
                            }
                            editor.apply();

                            pw.dismiss();
                            // Properties must reload the new locations before the pager view is
                            // destroyed and the grid rebuilt from them.
                            Properties.updatePreferences(mainActivity);

                            // remove the page view of the removed screen from the pager
                            if (mainActivity.pager.findViewById(R.id.pager_container) != null && mainActivity.pager.findViewWithTag(pos) != null) {
                                // Drops the pager view tagged with the removed position, when the
                                // pager still holds one.
                                mainActivity.pageAdapter.destroyItem((ViewGroup) mainActivity.pager.findViewById(R.id.pager_container), pos, mainActivity.pager.findViewWithTag(pos));
                            }
                            // Rebuilds pages from the new locations, so the grid loses the removed
                            // cell.
                            resetGrid(true);

                        }

                    });
                }

                // Created per long press and cleared after one drop, so only the drag started here
                // saves locations.
                DynamicGridView.OnDropListener drop = new DynamicGridView.OnDropListener() {

                    @Override
                    public void onActionDrop() {
                        SharedPreferences.Editor editor = MainActivity.globalPrefs.edit();
                        List<Page> arrangerPages = adapter.getItemsAsPages();
                        // Each screen's location becomes its index in the dropped order, e.g.
                        // [browser, home, drawer] gives browser 0, home 1 and drawer 2.
                        for (int i = 0; i < arrangerPages.size(); i++) {
                            if (arrangerPages.get(i).type == Page.TYPE_DRAWER) {
                                editor.putInt("drawerLocation", i);
                            }
                            if (arrangerPages.get(i).type == Page.TYPE_HOME) {
                                editor.putInt("homeLocation", i);
                            }
                            if (arrangerPages.get(i).type == Page.TYPE_BROWSER) {
                                editor.putInt("browserLocation", i);
                            }
                        }
                        editor.apply();
                        Properties.updatePreferences(mainActivity);
                        // The adapter already holds the dropped order; the pages list takes it, so
                        // the primary star counts positions in the new order.
                        pages = adapter.getItemsAsPages();
                        // False because the adapter already shows the dropped order; rebuilding
                        // would only recreate the same list.
                        resetGrid(false);
                        ((DynamicGridView) findViewById(R.id.layoutarrangergrid)).stopEditMode();
                        ((DynamicGridView) findViewById(R.id.layoutarrangergrid)).setOnDropListener(null);
                    }

                };
                ((DynamicGridView) findViewById(R.id.layoutarrangergrid)).setOnDropListener(drop);
                ((DynamicGridView) findViewById(R.id.layoutarrangergrid)).startEditMode(pos);

                // Consumes the long press so a click does not follow it.
                return true;
            }
        };

        addClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LayoutArrangerActivity.this.activity);
                builder.setTitle(getResources().getString(R.string.select_screen));
                final List<String> list = new ArrayList<String>();

                // Offers only the screen types whose location is -1, meaning not placed.
                if (Properties.homeLocation == -1)
                    list.add(getResources().getString(R.string.home_screen));
                if (Properties.drawerLocation == -1)
                    list.add(getResources().getString(R.string.app_drawer));
                if (Properties.browserLocation == -1)
                    list.add(getResources().getString(R.string.browser));

                ListView lv = new ListView(LayoutArrangerActivity.this.activity);
                ArrayAdapter<String> adapter2 = new ArrayAdapter<>(LayoutArrangerActivity.this.activity, android.R.layout.simple_list_item_1, android.R.id.text1, list);
                lv.setAdapter(adapter2);
                builder.setView(lv);
                final Dialog dialog = builder.create();
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v,
                                            int position, long id) {

                        dialog.dismiss();
                        // New screens go just after the last placed one: with home 0, browser 1
                        // and drawer -1, the drawer is added at 2; with none placed, pos is 0.
                        int pos = Math.max(Properties.homeLocation, Math.max(Properties.browserLocation, Properties.drawerLocation)) + 1;

                        SharedPreferences.Editor editor = MainActivity.globalPrefs.edit();
                        // The chosen entry is matched by its displayed text, so each label must
                        // differ from the other two.
                        if (list.get(position).compareTo(getResources().getString(R.string.home_screen)) == 0)
                            editor.putInt("homeLocation", pos);
                        if (list.get(position).compareTo(getResources().getString(R.string.app_drawer)) == 0)
                            editor.putInt("drawerLocation", pos);
                        if (list.get(position).compareTo(getResources().getString(R.string.browser)) == 0)
                            editor.putInt("browserLocation", pos);
                        editor.apply();
                        resetGrid(true);
                    }
                });

                dialog.show();
            }
        };
        // Three is the number of screen types, so with all placed there is nothing left to add.
        if (pages.size() == 3) {
            findViewById(R.id.layoutarrangeradd).setVisibility(View.GONE);
            findViewById(R.id.layoutarrangeradd).setEnabled(false);
        } else {
            findViewById(R.id.layoutarrangeradd).setOnClickListener(addClickListener);
        }
        // Pushes the grid down by a fifth of the pager's height.
        findViewById(R.id.layoutarrangergrid).setPadding(0, mainActivity.pager.getHeight() / 5, 0, 0);
        ((DynamicGridView) findViewById(R.id.layoutarrangergrid)).setOnItemLongClickListener(onItemLongClickListener);
        ((DynamicGridView) findViewById(R.id.layoutarrangergrid)).setOnItemClickListener(onItemClickListener);

        // Forces a full first refresh, which also marks the data as changed.
        resetGrid(true);

    }

    @Override
    public void onStop() {
        super.onStop();

        // The main activity is refreshed only when it is not inside settings.
        if (mainActivity != null && !mainActivity.inSettingsActivity) {
            if (changedData) mainActivity.initHome();
            // A finish not made through goHome, such as a plain finish, still returns the pager to
            // the primary screen and ends the screen manager.
            if (startActOnStop && !requestedFinish && isFinishing()) {
                if (mainActivity != null && mainActivity.pager != null) {
                    mainActivity.pager.setCurrentItem(Properties.primaryPage);
                    Log.d("LL", "end sm called from act");
                    LauncherHandler.endScreenManager(mainActivity);
                }
            }
        }
    }


    /**
     * Reloads Properties, rebuilds the main activity's layouts and pager, then optionally the grid
     * list, and updates the add button and column count; rebuildArrayList is false when the
     * adapter already shows the current order.
     */
    public void resetGrid(boolean rebuildArrayList) {
        Log.d("LL", "resetGrid:" + rebuildArrayList);
        changedData = true;

        Properties.updatePreferences(mainActivity);
        SetupLayouts.advancedSetup(RecieverService.getActivity());
        SetupLayouts.advancedSetupWeb(RecieverService.getActivity());

        mainActivity.pageAdapter.notifyDataSetChanged();
        // Keeps every screen alive off-screen, with the limit matching the current screen count.
        mainActivity.pager.setOffscreenPageLimit(Properties.NumPages);
        mainActivity.pager.requestLayout();

        if (rebuildArrayList) {
            setupPagesList();
            // The adapter is cleared and refilled from the rebuilt pages list.
            adapter.clear();
            adapter.add(pages);
            adapter.notifyDataSetChanged();
        }

        // The add button is shown, enabled and given its listener only when fewer than three
        // screens are placed.
        if (pages.size() == 3) {
            findViewById(R.id.layoutarrangeradd).setVisibility(View.GONE);
            findViewById(R.id.layoutarrangeradd).setEnabled(false);
            findViewById(R.id.layoutarrangeradd).setOnClickListener(null);
        } else {
            findViewById(R.id.layoutarrangeradd).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutarrangeradd).setOnClickListener(addClickListener);
            findViewById(R.id.layoutarrangeradd).setEnabled(true);
        }

        setColumnCount();
    }

    /**
     * One column per page keeps the grid to a single row.
     */
    public void setColumnCount() {
        DynamicGridView mgridView = activity.findViewById(R.id.layoutarrangergrid);
        if (mgridView.getNumColumns() != pages.size()) mgridView.setNumColumns(pages.size());
    }

    /**
     * The clicked view's tag holds a page type; the matching index becomes Properties.primaryPage,
     * and its key letter is saved under "primarypage".
     */
    public void setPrimaryPageIconClicked(View v) {
        int type = (int) v.getTag();


        //mark only the pages of the clicked type as primary
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).type == type) {
                pages.get(i).primaryPage = true;
                Properties.primaryPage = i;
            } else {
                pages.get(i).primaryPage = false;
            }
        }

        // Maps the type to the one-letter key that setupPagesList compares against when marking
        // the primary page.
        switch (type) {
            case Page.TYPE_DRAWER:
                Properties.primaryPageKey = 'd';
                break;
            case Page.TYPE_HOME:
                Properties.primaryPageKey = 'h';
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // Choosing home as primary also asks which numbered home page opens by default,
                // e.g. with three pages the list reads "… 1" to "… 3".
                String[] items = new String[Properties.homePageProp.numHomePages];

                for (int n = 0; n < Properties.homePageProp.numHomePages; n++) {
                    items[n] = activity.getResources().getString(R.string.home_screen) + " " + (n + 1);
                }

                builder.setTitle(R.string.defaulthomepagesummary);
                builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // The choice is applied to Properties immediately and saved under
                        // "defaultpage".
                        Properties.homePageProp.defaultPage = item;
                        SharedPreferences.Editor editor = MainActivity.globalPrefs.edit();
                        editor.putInt("defaultpage", item).apply();
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                // Checks the stored default in the dialog's list so the current choice is shown.
                alert.getListView().setItemChecked(Properties.homePageProp.defaultPage, true);
                break;
            case Page.TYPE_BROWSER:
                Properties.primaryPageKey = 'b';
                break;
        }


        SharedPreferences.Editor editor = MainActivity.globalPrefs.edit();
        editor.putString("primarypage", Properties.primaryPageKey + "").apply();
        // Redraws the grid so only the chosen type shows as primary.
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds pages in location order by scanning 0 to NumPages-1; types located at -1 or at
     * NumPages or beyond are left out, and several types sharing one location are added in drawer,
     * home, browser order.
     */
    public void setupPagesList() {

        // setup array list
        if (pages == null) pages = new ArrayList<>();
        else pages.clear();

        for (int i = 0; i < Properties.NumPages; i++) {
            if (Properties.drawerLocation == i)
                pages.add(new Page(Page.TYPE_DRAWER, (Properties.primaryPageKey == 'd')));
            if (Properties.homeLocation == i)
                pages.add(new Page(Page.TYPE_HOME, (Properties.primaryPageKey == 'h')));
            if (Properties.browserLocation == i)
                pages.add(new Page(Page.TYPE_BROWSER, (Properties.primaryPageKey == 'b')));

        }
    }

    /**
     * One grid cell: a screen type and whether it is the primary page.
     */
    public class Page {
        /**
         * Type codes matched against the view tags read in setPrimaryPageIconClicked.
         */
        final static int TYPE_DRAWER = 1;
        final static int TYPE_HOME = 2;
        final static int TYPE_BROWSER = 3;

        public int type;
        boolean primaryPage;

        public Page(int type, boolean primaryPage) {
            this.type = type;
            this.primaryPage = primaryPage;
        }
    }


}
