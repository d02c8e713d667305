/*
 * Groups installed app widget providers and shortcut activities by package into expandable cards
 * for a RecyclerView. The constructor starts a background thread that builds WidgetGroup objects
 * from the two input lists, loads widget preview bitmaps, sorts groups and their entries by label,
 * and then posts notifyDataSetChanged and the activity's content view to the UI thread.
 * onBindViewHolder fills each card from searchedWidgetGroups, the filtered view that search
 * rebuilds from widgetGroups. destroyResources recycles cached previews and cancels an unfinished
 * load by clearing loadThread, which the loader checks before each step.
 */
package com.alrera.launcherpro;

import android.app.Activity;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tools.Tools;

/**
 * Each adapter item is one package's card; a card's widget and shortcut previews are child views
 * added by hand rather than nested adapter items.
 */
public class WidgetSelectAdapter extends RecyclerView.Adapter<WidgetSelectAdapter.WidgetsSelectViewHolder> {
    /**
     * Holds one provider plus its cached preview; useIcon set means no preview decoded and the
     * group's application icon is shown instead.
     */
    class Widget {
        AppWidgetProviderInfo info;
        Bitmap preview;
        boolean useIcon;

        public Widget(AppWidgetProviderInfo info) {
            this.info = info;
        }
    }

    /**
     * One entry per package name; the loader keeps package names unique within the list it builds.
     */
    public class WidgetGroup {
        Bitmap icon;
        String label;
        String packageName;
        ArrayList<Widget> widgets = new ArrayList<>();
        ArrayList<ResolveInfo> shortcuts = new ArrayList<>();

        public String getLabel() {
            return label;
        }
    }

    class WidgetsSelectViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        LinearLayout container;
        TextView groupTitle;
        ImageView appIcon;

        WidgetsSelectViewHolder(View v) {
            super(v);
            cardView = v.findViewById(R.id.widget_group_card);
            groupTitle = v.findViewById(R.id.widget_group_name);
            container = v.findViewById(R.id.widgets_container);
            appIcon = v.findViewById(R.id.widget_group_image);
        }
    }

    private Activity activity;
    private PackageManager pm;

    /**
     * Doubles as a cancel token: the loader only does work while this field still refers to its
     * own thread.
     */
    private Thread loadThread;

    /**
     * widgetGroups is the full sorted list; searchedWidgetGroups is the subset shown, so
     * getItemCount and binding read only the latter.
     */
    private List<WidgetGroup> widgetGroups;
    private List<WidgetGroup> searchedWidgetGroups;
    private List<AppWidgetProviderInfo> tempWidgetList;
    private List<ResolveInfo> tempShortcutsList;

    /**
     * Starting from the given minimum, doubles the sample size while half the source height
     * divided by it still reaches reqHeight. With reqHeight 340 and a start of 2, a 2000-pixel
     * preview gives 1000/2=500 (so 4), then 1000/4=250 stops at 4; a 1000-pixel one gives
     * 500/2=250 and stays 2.
     */
    private int calculateInSampleSize(int sampleSize, BitmapFactory.Options options, int reqHeight) {
        int height = options.outHeight;
        if (height > reqHeight) {
            height /= 2;
            while (height / sampleSize >= reqHeight) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * Linear scan by package name, so building n groups costs quadratic time in the number of
     * entries.
     */
    private boolean doesWidgetGroupExist(String packageName, List<WidgetGroup> list) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).packageName.equals(packageName))
                return true;
        }
        return false;
    }

    /**
     * Two-pass decode: the first pass fills only the outHeight bounds, which choose the sample
     * size before the real, smaller bitmap is decoded.
     */
    private Bitmap getBitmapFromResource(Resources resources, int resId, int minSampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        // The target height is Properties.numtodp(170, activity), and the minimum sample size
        // passed in sets the floor.
        options.inSampleSize = calculateInSampleSize(minSampleSize, options, Properties.numtodp(170, activity));
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    /**
     * Returns a cached result when one exists, else decodes the provider's previewImage resource
     * from its own package, else falls back to the package's application icon; null only when both
     * fail. Called from the loader thread to warm the cache and again during binding.
     */
    private Bitmap getPreviewImage(WidgetGroup widgetGroup, Widget widget) {
        if (widget.preview != null || widget.useIcon) {
            if (widget.preview != null) {
                return widget.preview;
            }
            return widgetGroup.icon;
        }
        Log.d("SC", widget.info.previewImage + "," + widget.info.label);
        // A previewImage of 0 means the provider declares no preview, so decoding is skipped
        // straight to the icon fallback.
        if (widget.info.previewImage != 0) {
            try {
                Bitmap bitmapFromResource = getBitmapFromResource(pm.getResourcesForApplication(widget.info.provider.getPackageName()), widget.info.previewImage, 2);
                if (bitmapFromResource != null) {
                    widget.preview = bitmapFromResource;
                    return bitmapFromResource;
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        try {
            if (pm.getApplicationIcon(widgetGroup.packageName) != null) {
                Bitmap icon = Tools.drawableToBitmap(pm.getApplicationIcon(widgetGroup.packageName));
                // The icon is stored on the group rather than the widget, so later calls for this
                // widget return widgetGroup.icon without another PackageManager lookup.
                widget.useIcon = true;
                widgetGroup.icon = icon;
                return icon;
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns 0 when the package is absent; every caller here first ensures the group exists.
     */
    private int getWidgetGroupIndex(String packageName, List<WidgetGroup> list) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).packageName.equals(packageName)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The lists are held by reference and read on the loader thread; the activity must be a
     * WidgetSelectActivity because the loader casts it to reach mainLayout.
     */
    WidgetSelectAdapter(Activity ctx, List<AppWidgetProviderInfo> widgetList, List<ResolveInfo> shortcutList, PackageManager pkgmgr) {
        pm = pkgmgr;
        activity = ctx;
        tempWidgetList = widgetList;
        tempShortcutsList = shortcutList;
        widgetGroups = new ArrayList<>();
        searchedWidgetGroups = new ArrayList<>();
        loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int i;
                // Raw list so it can be sorted with typed comparators and then assigned to
                // widgetGroups.
                List groups = new ArrayList();
                // Work is skipped once loadThread no longer points at this thread (e.g. after destroyResources)
                for (i = 0; i < tempWidgetList.size(); i++) {
                    if (loadThread == Thread.currentThread()) {
                        String packageName = tempWidgetList.get(i).provider.getPackageName();
                        // The first provider seen for a package creates its group; later ones
                        // reuse it through getWidgetGroupIndex.
                        if (!doesWidgetGroupExist(packageName, groups)) {
                            WidgetGroup widgetGroup = new WidgetGroup();
                            widgetGroup.packageName = packageName;
                            try {
                                // On lookup failure the package name stands in as the label, so
                                // the group comparator and search never see a null label.
                                widgetGroup.label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                                widgetGroup.label = packageName;
                            }
                            Log.d("WID", "added group " + widgetGroup.label + "," + packageName);
                            groups.add(widgetGroup);
                        }
                        Widget widget = new Widget(tempWidgetList.get(i));
                        // Decodes and caches the preview here, off the UI thread, so the first
                        // bind can reuse widget.preview or the group icon.
                        getPreviewImage((WidgetGroup) groups.get(getWidgetGroupIndex(packageName, groups)), widget);
                        ((WidgetGroup) groups.get(getWidgetGroupIndex(packageName, groups))).widgets.add(widget);
                    }
                }
                // Shortcuts join existing widget groups by package or create new groups; their
                // labels come from loadLabel instead of getApplicationInfo.
                for (i = 0; i < tempShortcutsList.size(); i++) {
                    if (loadThread == Thread.currentThread()) {
                        String packageName = tempShortcutsList.get(i).activityInfo.packageName;
                        if (!doesWidgetGroupExist(packageName, groups)) {
                            WidgetGroup widgetGroup = new WidgetGroup();
                            widgetGroup.packageName = packageName;
                            widgetGroup.label = tempShortcutsList.get(i).activityInfo.applicationInfo.loadLabel(pm).toString();
                            groups.add(widgetGroup);
                        }
                        ((WidgetGroup) groups.get(getWidgetGroupIndex(packageName, groups))).shortcuts.add(tempShortcutsList.get(i));
                    }
                }
                // Sorting and publishing happen only if the load was not cancelled meanwhile.
                if (loadThread == Thread.currentThread()) {
                    // Groups are ordered by label ignoring case; search relies on this order to
                    // keep filtered results sorted.
                    Collections.sort(groups, new Comparator<WidgetGroup>() {
                        public int compare(WidgetGroup widgetGroup, WidgetGroup widgetGroup2) {
                            if (widgetGroup.label != null && widgetGroup2.label != null)
                                return widgetGroup.label.compareToIgnoreCase(widgetGroup2.label);

                            return -1;
                        }
                    });
                    for (i = 0; i < groups.size(); i++)
                        Collections.sort(((WidgetGroup) groups.get(i)).widgets, new Comparator<Widget>() {
                            public int compare(Widget widget, Widget widget2) {
                                return widget.info.label.compareToIgnoreCase(widget2.info.label);
                            }
                        });
                    for (i = 0; i < groups.size(); i++)
                        Collections.sort(((WidgetGroup) groups.get(i)).shortcuts, new Comparator<ResolveInfo>() {
                            public int compare(ResolveInfo r, ResolveInfo r2) {
                                // loadLabel is called on every comparison, so sorting a large
                                // shortcut list performs repeated PackageManager label lookups.
                                return r.loadLabel(pm).toString().compareToIgnoreCase(r2.loadLabel(pm).toString());
                            }
                        });
                    // widgetGroups is replaced with the loader's list and searchedWidgetGroups
                    // starts as a full copy, so every group is shown until a search runs.
                    widgetGroups = groups;
                    searchedWidgetGroups.addAll(widgetGroups);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            notifyDataSetChanged();
                            // The loaded layout is shown only once data exists, after the notify
                            // in the same UI-thread runnable.
                            activity.setContentView(((WidgetSelectActivity) activity).mainLayout);
                        }
                    });
                    // A finished load returns here, so the line below runs only when the load was
                    // cancelled.
                    return;
                }
                tempWidgetList = null;
            }
        });
        loadThread.start();
    }

    /**
     * Recycles preview bitmaps, so no bitmap from this adapter may be drawn afterwards; nulling
     * loadThread makes a running loader skip all remaining work.
     */
    void destroyResources() {
        Log.d("LL", "WidgetSelectAdapter destroyResources");
        for (int i = 0; i < widgetGroups.size(); i++) {
            for (Widget widget : widgetGroups.get(i).widgets) {
                if (widget.preview != null)
                    widget.preview.recycle();
            }
        }
        loadThread = null;
        widgetGroups.clear();
        System.gc();
    }

    /**
     * Counts only the filtered list, so an active search hides the groups that do not match.
     */
    public int getItemCount() {
        if (searchedWidgetGroups != null)
            return searchedWidgetGroups.size();
        return 0;
    }

    List<WidgetGroup> getWidgetGroups() {
        return widgetGroups;
    }

    /**
     * The container's tag records which package the card currently shows; a holder rebound to the
     * same package keeps its child views and skips the rebuild.
     */
    public void onBindViewHolder(WidgetsSelectViewHolder widgetsSelectViewHolder, int i) {
        if (widgetsSelectViewHolder.container.getTag() == null || !widgetsSelectViewHolder.container.getTag().toString().equals(searchedWidgetGroups.get(i).packageName)) {
            // Icon lookup runs when the tag is null or is not the identical String object to the
            // group's package name, so identity rather than equals decides here.
            if (widgetsSelectViewHolder.container.getTag() == null || !(widgetsSelectViewHolder.container.getTag() == null || widgetsSelectViewHolder.container.getTag() == searchedWidgetGroups.get(i).packageName)) {
                // Packages without a launch intent get a bare package-only intent, which has no
                // component, so the Pac built from a component is skipped.
                Intent launchIntent =  pm.getLaunchIntentForPackage(searchedWidgetGroups.get(i).packageName);

                if (launchIntent == null) {
                    launchIntent = new Intent();
                    launchIntent.setPackage(searchedWidgetGroups.get(i).packageName);
                }

                // The launcher's own Pac is looked up first so the card can show the same custom
                // drawer icon as the app drawer.
                Pac pac = MainActivity.findPacSpecial(launchIntent.getComponent() != null ? launchIntent.getComponent().getClassName() : null, searchedWidgetGroups.get(i).packageName);
                if (pac == null && launchIntent.getComponent() != null)
                    pac = new Pac(launchIntent.getComponent().getPackageName(), launchIntent.getComponent().getClassName());

                // A launcher Pac gives the custom drawer icon; otherwise the plain application
                // icon is used and a failed lookup clears the previous image.
                if (pac != null)
                    widgetsSelectViewHolder.appIcon.setImageDrawable(pac.getCustomDrawerIcon(activity));
                else {
                    try {
                        widgetsSelectViewHolder.appIcon.setImageDrawable(pm.getApplicationIcon(searchedWidgetGroups.get(i).packageName));
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        widgetsSelectViewHolder.appIcon.setImageDrawable(null);
                    }
                }
            }
            // The title shows the label plus the combined widget and shortcut count, for example
            // "Clock (3)" for two widgets and one shortcut.
            widgetsSelectViewHolder.groupTitle.setText((searchedWidgetGroups.get(i).label + " (" + (searchedWidgetGroups.get(i).widgets.size() + searchedWidgetGroups.get(i).shortcuts.size())) + ")");
            widgetsSelectViewHolder.container.setTag(searchedWidgetGroups.get(i).packageName);
            // Views from the previous package are dropped before rebuilding, since holders are
            // recycled across groups.
            widgetsSelectViewHolder.container.removeAllViews();
            // Widgets come before shortcuts in a card, each inflated from the same widget_preview
            // layout.
            for (int i2 = 0; i2 < searchedWidgetGroups.get(i).widgets.size(); i2++) {
                LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.widget_preview, null);
                TextView textView = linearLayout.findViewById(R.id.preview_text);
                ImageView imageView = linearLayout.findViewById(R.id.preview_image);
                textView.setText(searchedWidgetGroups.get(i).widgets.get(i2).info.label);
                imageView.setImageBitmap(getPreviewImage(searchedWidgetGroups.get(i), searchedWidgetGroups.get(i).widgets.get(i2)));
                // Each widget child is tagged with its AppWidgetProviderInfo, and each shortcut
                // child below with its ResolveInfo, so a tap on the child can tell which entry it
                // is.
                linearLayout.setTag(searchedWidgetGroups.get(i).widgets.get(i2).info);
                widgetsSelectViewHolder.container.addView(linearLayout);
            }
            for (int i3 = 0; i3 < searchedWidgetGroups.get(i).shortcuts.size(); i3++) {
                LinearLayout linearLayout2 = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.widget_preview, null);
                TextView textView2 = linearLayout2.findViewById(R.id.preview_text);
                ImageView imageView2 = linearLayout2.findViewById(R.id.preview_image);
                textView2.setText(searchedWidgetGroups.get(i).shortcuts.get(i3).loadLabel(pm));
                imageView2.setImageDrawable(searchedWidgetGroups.get(i).shortcuts.get(i3).loadIcon(pm));
                // Shortcut icons and labels are loaded from PackageManager on each rebuild rather
                // than cached like widget previews.
                linearLayout2.setTag(searchedWidgetGroups.get(i).shortcuts.get(i3));
                widgetsSelectViewHolder.container.addView(linearLayout2);
            }
        }
    }

    public WidgetsSelectViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with no parent, so width-matching layout params are set by hand before the
        // holder is built.
        View view = LayoutInflater.from(activity).inflate(R.layout.widget_preview_group, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        WidgetsSelectViewHolder widgetsSelectViewHolder = new WidgetsSelectViewHolder(view);

        // The dark theme is applied once per holder at creation; binding does not touch colours.
        if (Properties.appProp.darkTheme) {
            widgetsSelectViewHolder.cardView.setCardBackgroundColor(activity.getResources().getColor(R.color.popup_bg));
            widgetsSelectViewHolder.groupTitle.setTextColor(Color.WHITE);
        }

        return widgetsSelectViewHolder;
    }

    /**
     * Matching ignores case and uses substring containment, so an empty key matches every group.
     * Does nothing until the loader has published groups.
     */
    public void search(String key) {
        Log.d("dtube", "Search widgets:" + key);
        if (widgetGroups == null || widgetGroups.size() <= 0) return;
        synchronized (widgetGroups) {
            // Each group in sorted order is removed and re-appended if it matches, otherwise just
            // removed, so matches end up unique and in sorted order. For example, with A, B, C
            // shown and only A and C matching, the list becomes A, C.
            for (int i = 0; i < widgetGroups.size(); i++) {
                WidgetGroup widgetGroup = widgetGroups.get(i);
                // Labels are never null: a failed lookup gave the package name.
                if (widgetGroup.label.toLowerCase().contains(key.toLowerCase()))
                    synchronized (searchedWidgetGroups) {
                        searchedWidgetGroups.remove(widgetGroup);
                        searchedWidgetGroups.add(widgetGroup);

                    }
                else searchedWidgetGroups.remove(widgetGroup);
            }
            // A full data-set change is posted because matches may be both removed and reordered.
            notifyDataSetChanged();
            Log.d("dtube", "Searched:" + searchedWidgetGroups.size());
        }
    }
}
