/*
 * Lets the user pick a second app to open beside a primary app named in the starting intent,
 * showing a recently-used grid above a full app grid. onCreate reads the extras, themes the views
 * and hands two empty adapters to loadTwoPhase, which on a worker thread fills the recent grid
 * from stored launch times first and the full grid from PackageManager second, posting each to the
 * UI thread. Stored keys have the form package/activity with a long timestamp; recordLaunch writes
 * and prunes them. Tapping an app closes the picker, starts the primary app and, 300 ms later,
 * calls LauncherHandler.popupFloatApp.
 */
package com.alrera.launcherpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Bottom-sheet style split-screen app picker.
 *
 * UX highlights:
 *  - Bottom sheet with handle bar
 *  - "Recently used" row (from SharedPreferences)
 *  - Full scrollable app grid (phase-2 load)
 *  - Dark / light theme from Properties.appProp.darkTheme
 */
public class SplitScreenPickerActivity extends AppCompatActivity {

    /**
     * Intent extra keys read in onCreate; the primary package given here is both excluded from the
     * grids and relaunched when an app is picked.
     */
    public static final String EXTRA_PRIMARY_ACTIVITY = "primaryActivity";
    public static final String EXTRA_PRIMARY_PACKAGE  = "primaryPackage";
    public static final String EXTRA_PRIMARY_LABEL    = "primaryLabel";
    /**
     * Name of the preferences file shared by loadTwoPhase and recordLaunch; each entry maps
     * package/activity to a launch time in milliseconds.
     */
    public static final String PREFS_LAUNCH_TIMES     = "app_launch_times";

    private static final String TAG        = "SplitPicker";
    /**
     * Size recordLaunch prunes the stored launch times toward; the recent grid shows however many
     * valid entries remain.
     */
    private static final int    MAX_RECENT = 12;

    /**
     * If the intent has no primary package this stays null, and shouldSkip then excludes only the
     * picker's own package.
     */
    private String  primaryPackage;
    private String  primaryActivity;
    private boolean isDark;

    /**
     * Views shared between onCreate and the loader's UI-thread callbacks.
     */
    private ProgressBar  progressBar;
    private RecyclerView allAppsRecycler;
    private RecyclerView recentRecycler;

    // ── data model ───────────────────────────────────────────────────────────
    static class AppItem {
        String  label;
        String  packageName;
        String  activityName;
        Drawable icon;
        /**
         * Set only for recently used items, where it holds the stored launch time that orders the
         * recent grid newest first; items of the full grid keep 0.
         */
        long    lastLaunch = 0L;
    }

    // ── Activity lifecycle ─────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Apply theme before setContentView
        isDark = Properties.appProp.darkTheme;
        // The theme is chosen once here; isDark also decides the label color on every later bind.
        if (isDark) {
            setTheme(R.style.SplitPickerTheme_Dark);
        } else {
            setTheme(R.style.SplitPickerTheme_Light);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_split_screen_picker);

        // Light theme colors
        if (!isDark) {
            // Only the light theme is recolored here; in the dark theme the views keep the colors
            // given by the layout and theme.
            int textPrimary   = getResources().getColor(R.color.split_picker_text_primary_light);
            int textSecondary = getResources().getColor(R.color.split_picker_text_secondary_light);
            int divider       = getResources().getColor(R.color.split_picker_divider_light);
            int scrim         = getResources().getColor(R.color.split_picker_scrim_light);

            findViewById(R.id.split_picker_root).setBackgroundColor(scrim);
            findViewById(R.id.split_picker_sheet).setBackgroundResource(R.drawable.split_picker_bg_light);
            findViewById(R.id.split_picker_handle).setBackgroundColor(
                getResources().getColor(R.color.split_picker_handle_light));

            ((TextView) findViewById(R.id.split_picker_title)).setTextColor(textPrimary);
            ((TextView) findViewById(R.id.split_picker_subtitle)).setTextColor(textSecondary);
            ((ImageView) findViewById(R.id.split_picker_close))
                    .setColorFilter(textSecondary, PorterDuff.Mode.SRC_IN);

            findViewById(R.id.split_picker_header_divider).setBackgroundColor(divider);
            findViewById(R.id.split_picker_divider_recent).setBackgroundColor(divider);

            TextView recentLabel = findViewById(R.id.split_picker_recent_label);
            recentLabel.setTextColor(textSecondary);

            ProgressBar pb = findViewById(R.id.split_picker_progress);
            pb.setIndeterminateTintList(ColorStateList.valueOf(textSecondary));
        }

        // Parse intent extras
        primaryPackage  = getIntent().getStringExtra(EXTRA_PRIMARY_PACKAGE);
        primaryActivity = getIntent().getStringExtra(EXTRA_PRIMARY_ACTIVITY);
        String primaryLabel = getIntent().getStringExtra(EXTRA_PRIMARY_LABEL);

        // Set header text
        TextView title = findViewById(R.id.split_picker_title);
        // Without a label the title keeps the text from the layout.
        if (title != null && primaryLabel != null) {
            title.setText(getString(R.string.split_picker_title_format, primaryLabel));
        }

        // Close on scrim tap
        View scrim = findViewById(R.id.split_picker_scrim);
        // Tapping the scrim or the close button only finishes the picker; nothing is launched.
        if (scrim != null) {
            scrim.setOnClickListener(v -> finish());
        }

        // Close button
        View closeBtn = findViewById(R.id.split_picker_close);
        if (closeBtn != null) {
            closeBtn.setOnClickListener(v -> finish());
        }

        // Views
        progressBar     = findViewById(R.id.split_picker_progress);
        allAppsRecycler = findViewById(R.id.split_picker_recycler);
        recentRecycler  = findViewById(R.id.split_picker_recent_recycler);

        // Both grids use four columns.
        allAppsRecycler.setLayoutManager(new GridLayoutManager(this, 4));
        recentRecycler.setLayoutManager(new GridLayoutManager(this, 4));

        // Both adapters start empty and receive data only through replace() from loadTwoPhase.
        AppAdapter allAdapter    = new AppAdapter(new ArrayList<>());
        AppAdapter recentAdapter = new AppAdapter(new ArrayList<>());

        allAppsRecycler.setAdapter(allAdapter);
        recentRecycler.setAdapter(recentAdapter);

        // Show progress, hide content recyclers until loaded
        allAppsRecycler.setVisibility(View.GONE);
        recentRecycler.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // The recent divider and label stay hidden unless phase 1 finds at least one recent app;
        // the progress bar stays until phase 2 is posted.
        findViewById(R.id.split_picker_divider_recent).setVisibility(View.GONE);
        findViewById(R.id.split_picker_recent_label).setVisibility(View.GONE);

        // Two-phase load
        loadTwoPhase(allAdapter, recentAdapter);
    }

    // ── loading ────────────────────────────────────────────────────────────────

    private void loadTwoPhase(AppAdapter allAdapter, AppAdapter recentAdapter) {
        // Package queries and icon loading run on a named worker thread, and results reach the
        // views only through runOnUiThread; phase 1 is posted before phase 2 is built, so the
        // recent row can appear while the full list is still loading.
        new Thread(() -> {
            SharedPreferences prefs = getSharedPreferences(PREFS_LAUNCH_TIMES, Context.MODE_PRIVATE);
            Map<String, ?> launchTimes = prefs.getAll();
            PackageManager pm = getPackageManager();

            // Phase 1 — recently used
            List<AppItem> recentList = new ArrayList<>();
            for (Map.Entry<String, ?> entry : launchTimes.entrySet()) {
                String key   = entry.getKey();
                // A key such as com.example.mail/com.example.mail.Inbox splits at its first slash
                // into package and activity; a key without a slash is ignored.
                int    slash = key.indexOf('/');
                if (slash < 0) continue;
                String pkg      = key.substring(0, slash);
                String act      = key.substring(slash + 1);
                if (shouldSkip(pkg)) continue;
                // A stored value that is not a Long fails the cast, and a package that is no
                // longer installed fails getApplicationInfo; either exception drops only that
                // entry.
                try {
                    AppItem item  = new AppItem();
                    item.packageName  = pkg;
                    item.activityName = act;
                    item.lastLaunch   = (Long) entry.getValue();
                    ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
                    item.label  = pm.getApplicationLabel(ai).toString();
                    item.icon   = pm.getApplicationIcon(pkg);
                    recentList.add(item);
                } catch (Exception ignored) {}
            }
            // Newest first: a launch time of 2000 sorts ahead of 1000.
            Collections.sort(recentList, (a, b) -> Long.compare(b.lastLaunch, a.lastLaunch));
            List<AppItem> phase1 = new ArrayList<>(recentList);
            runOnUiThread(() -> {
                if (!phase1.isEmpty()) {
                    recentAdapter.replace(phase1);
                    recentRecycler.setVisibility(View.VISIBLE);
                    findViewById(R.id.split_picker_divider_recent).setVisibility(View.VISIBLE);
                    findViewById(R.id.split_picker_recent_label).setVisibility(View.VISIBLE);
                }
            });

            // Phase 2 — full list (replaces initial data)
            List<AppItem> phase2 = buildAllApps(launchTimes, pm);
            // Phase 2 is built only after phase 1 was posted; because buildAllApps leaves out
            // every stored key, the two grids never list the same package/activity pair.
            runOnUiThread(() -> {
                allAdapter.replace(phase2);
                allAppsRecycler.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            });
        }, "SplitPickerLoader").start();
    }

    /**
     * Query all launcher activities. Falls back to MainActivity.pacs if needed.
     */
    private List<AppItem> buildAllApps(Map<String, ?> launchTimes, PackageManager pm) {
        // Asks for every activity handling MAIN with the LAUNCHER category; an empty result is
        // retried with MATCH_ALL, and if that is empty too the list is built from
        // MainActivity.pacs instead.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> ris = pm.queryIntentActivities(mainIntent, 0);
        if (ris == null || ris.isEmpty()) {
            ris = pm.queryIntentActivities(mainIntent, PackageManager.MATCH_ALL);
        }
        if (ris == null || ris.isEmpty()) {
            return buildFromPacs(launchTimes, pm);
        }

        List<AppItem> list = new ArrayList<>();
        for (ResolveInfo ri : ris) {
            String pkg = ri.activityInfo.packageName;
            String act = ri.activityInfo.name;
            if (shouldSkip(pkg)) continue;
            if (launchTimes.containsKey(pkg + "/" + act)) continue; // avoid duplicating recent items
            AppItem item = new AppItem();
            item.packageName  = pkg;
            item.activityName = act;
            // An item whose label or icon cannot be loaded is left out.
            try {
                item.label = ri.loadLabel(pm).toString();
                item.icon  = ri.loadIcon(pm);
            } catch (Exception e) {
                continue;
            }
            list.add(item);
        }
        // Sorted by label ignoring case, so "apple" comes before "Banana".
        Collections.sort(list, (a, b) -> a.label.compareToIgnoreCase(b.label));
        return list;
    }

    /**
     * Fallback: build list from MainActivity.pacs when PackageManager returns nothing.
     */
    private List<AppItem> buildFromPacs(Map<String, ?> launchTimes, PackageManager pm) {
        // With no pacs available the full grid ends up empty.
        if (MainActivity.pacs == null || MainActivity.pacs.isEmpty()) {
            return new ArrayList<>();
        }
        List<AppItem> list = new ArrayList<>();
        for (Pac pac : MainActivity.pacs) {
            // Entries lacking a package or activity name are skipped, and a missing label falls
            // back to the package name, so every added item has a non-null label for the sort.
            if (pac.name == null || pac.cpName == null) continue;
            if (shouldSkip(pac.name)) continue;
            if (launchTimes.containsKey(pac.name + "/" + pac.cpName)) continue;
            AppItem item = new AppItem();
            item.packageName  = pac.name;
            item.activityName = pac.cpName;
            item.label = pac.label != null ? pac.label : pac.name;
            // Try to load icon; gracefully skip if not available
            try {
                item.icon = pac.getIcon(this);
            } catch (Exception e) {
                // If both icon sources fail, the item is still added with a null icon.
                try {
                    item.icon = pm.getApplicationIcon(pac.name);
                } catch (Exception ignored) {}
            }
            list.add(item);
        }
        Collections.sort(list, (a, b) -> a.label.compareToIgnoreCase(b.label));
        return list;
    }

    /**
     * Keeps the primary app and the picker's own package out of both grids; since equals is called
     * on pkg, a null primaryPackage matches nothing.
     */
    private boolean shouldSkip(String pkg) {
        return pkg.equals(primaryPackage) || pkg.equals(getPackageName());
    }

    // ── app launch ─────────────────────────────────────────────────────────────

    private void launchSplitScreen(AppItem item) {
        Log.d(TAG, "launchSplitScreen primary=" + primaryPackage + " second=" + item.packageName);

        // The picker finishes before anything is launched; the primary app is then started in a
        // new task, reset if needed, only when PackageManager has a launch intent for it, and a
        // failure is just logged.
        finish();

        try {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(primaryPackage);
            if (launchIntent != null) {
                launchIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(launchIntent);
            }
        } catch (Exception e) {
            Log.e(TAG, "primary launch failed", e);
        }

        // The chosen app is handed to LauncherHandler.popupFloatApp 300 ms later on the main
        // looper, whether or not the primary launch succeeded.
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> LauncherHandler.popupFloatApp(item.packageName, item.activityName, this),
                300);
    }

    // ── recently-used tracking ─────────────────────────────────────────────────

    /**
     * Record a split-screen launch so it shows up in the "recently used" row next time.
     */
    public static void recordLaunch(Context context, String packageName, String activityName) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_LAUNCH_TIMES, Context.MODE_PRIVATE);
        Map<String, ?>   all   = prefs.getAll();
        SharedPreferences.Editor editor = prefs.edit();
        String key = packageName + "/" + activityName;
        // Writes the current time under the package/activity key, replacing any earlier time
        // stored for the same pair.
        editor.putLong(key, System.currentTimeMillis());

        // The all map is read before the new key is added. Pruning removes the oldest entries so
        // that about MAX_RECENT remain. For example, with 12 stored, 12 - 12 + 1 = 1 entry is
        // removed, which makes room for the new one. The launched key itself is never pruned (a
        // remove would cancel its put); if it was already stored, the total can end up at 11.
        if (all.size() >= MAX_RECENT) {
            List<Map.Entry<String, ?>> entries = new ArrayList<>(all.entrySet());
            entries.removeIf(e -> e.getKey().equals(key));
            // Oldest first, with any non-Long value counted as 0 so it is removed before real
            // timestamps.
            Collections.sort(entries, (a, b) -> {
                long va = (a.getValue() instanceof Long) ? (Long) a.getValue() : 0L;
                long vb = (b.getValue() instanceof Long) ? (Long) b.getValue() : 0L;
                return Long.compare(va, vb);
            });
            int toRemove = all.size() - MAX_RECENT + 1;
            for (int i = 0; i < toRemove && i < entries.size(); i++) {
                editor.remove(entries.get(i).getKey());
            }
        }
        // apply() makes the put and all removals visible together in memory and writes them to
        // disk in the background.
        editor.apply();
    }

    // ── adapter ────────────────────────────────────────────────────────────────

    class AppAdapter extends RecyclerView.Adapter<AppAdapter.VH> {

        /**
         * Replaced as a whole by replace(), never changed in place.
         */
        private List<AppItem> items;

        AppAdapter(List<AppItem> initial) {
            this.items = new ArrayList<>(initial);
        }

        /**
         * Copies the given list so later changes to the caller's list do not reach the grid, then
         * redraws every row.
         */
        void replace(List<AppItem> newItems) {
            this.items = new ArrayList<>(newItems);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() { return items.size(); }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            AppItem item = items.get(position);
            holder.icon.setImageDrawable(item.icon);
            holder.label.setText(item.label);

            // Apply theme-appropriate text color at runtime
            holder.label.setTextColor(isDark
                    ? getResources().getColor(R.color.split_picker_text_primary_dark)
                    : getResources().getColor(R.color.split_picker_text_primary_light));

            // The click handler captures this row's item, so a tap launches the app shown in that
            // row.
            holder.itemView.setOnClickListener(v -> launchSplitScreen(item));
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row view to the grid itself.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_split_screen_app, parent, false);
            return new VH(v);
        }

        class VH extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView  label;

            /**
             * The icon and label views are looked up once per inflated row, so binding does not
             * search the layout again.
             */
            VH(View v) {
                super(v);
                icon  = v.findViewById(R.id.split_app_icon);
                label = v.findViewById(R.id.split_app_label);
            }
        }
    }
}
