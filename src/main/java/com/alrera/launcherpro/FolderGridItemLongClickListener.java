/*
 * Handles a long press on an app inside an open folder grid: it replaces the folder title with an
 * action bar showing the pressed app's icon and label, records that app as the picked item, and
 * puts the grid into edit mode. The bar's buttons open a split-screen picker, cancel, remove the
 * app, or show a menu to edit it, move it to the home page, or remove it from the folder. Each
 * action reloads the folder data through FolderSerializable.getFolder and indexes it by folderNum
 * and the pressed position, so the grid's order and the saved folder's order are assumed to match.
 * cancelEdit removes the bar and shows the title again.
 */
package com.alrera.launcherpro;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.cocosw.bottomsheet.BottomSheet;
import com.alrera.launcher.arrangeablegrid.DynamicGridView;

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableApp;
import fenrafen.FolderSerializableItem;
import fenrafen.HomeSerializable;
import fenrafen.HomeSerializableShortcut;
import fenrafen.HomeShortcutList;
import fenrafen.SerializerTools;

import tools.SortTool;
import tools.Tools;

public class FolderGridItemLongClickListener implements AdapterView.OnItemLongClickListener {
    private DynamicGridView GV;
    private FolderGridAdapter gridAdapter;
    int folderNum;
    private LinearLayoutCompat titleHolder;
    private TextView titleView;
    MainActivity activity;
    FolderActivity folderActivity;

    // constructor for the GridView item long click listener
    public FolderGridItemLongClickListener(DynamicGridView gridView, int folderNum, FolderGridAdapter adapter, LinearLayoutCompat titleHolder, MainActivity activity, FolderActivity folderActivity) {
        this.GV = gridView;
        // Edit mode, which each long press starts, runs without the wobble animation.
        GV.setWobbleInEditMode(false);
        this.folderNum = folderNum;
        this.gridAdapter = adapter;
        this.titleHolder = titleHolder;
        // The title label is looked up once; the long press hides it while the bar is shown, and
        // cancelEdit shows it again.
        this.titleView = (TextView) titleHolder.findViewById(R.id.folder_holder_label);
        this.activity = activity;
        this.folderActivity = folderActivity;

    }

    /**
     * Prints one line per app in the form "title,label" to standard output.
     */
    public void printStatus(FolderSerializableItem folder, String title) {
        for (FolderSerializableApp app : folder.apps) {
            System.out.println(title + "," + app.appLabel);
        }
    }

    /**
     * Takes app appNum of folder folderNum from freshly loaded folder data and stores it as a new
     * Pac (icon, package, label, component name) in the static MainActivity.pacPicked, which the
     * activity shares.
     */
    public static void folderItemDragStart(int folderNum, int appNum, MainActivity activity) {
        FolderSerializable pageFolder;
        pageFolder = FolderSerializable.getFolder(activity);
        FolderSerializableItem folderItem = pageFolder.folders.get(folderNum);
        FolderSerializableApp dragged = folderItem.apps.get(appNum);
        MainActivity.pacPicked = new Pac(folderItem.apps.get(appNum).getIcon(activity), dragged.appName, dragged.appLabel, dragged.cpAppName);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id) {
        // Removes a bar left by an earlier long press, so a second long press replaces the bar
        // instead of stacking another one.
        if (titleHolder.findViewById(R.id.folder_bar) != null) {
            titleHolder.removeView(titleHolder.findViewById(R.id.folder_bar));
        }
        RelativeLayout layout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.folder_bar, null);
        // With autoColor on, the four icons and the label are turned black only under a light
        // theme; with it off, all five take the configured folder label color.
        if (Properties.folderProp.autoColor) {
            if (!Properties.appProp.darkTheme) {
                ((ImageView) layout.findViewById(R.id.splitScreen)).setColorFilter(Color.BLACK);
                ((ImageView) layout.findViewById(R.id.menu_iv)).setColorFilter(Color.BLACK);
                ((ImageView) layout.findViewById(R.id.delete_iv)).setColorFilter(Color.BLACK);
                ((ImageView) layout.findViewById(R.id.cancelEdit)).setColorFilter(Color.BLACK);
                ((TextView) layout.findViewById(R.id.app_label)).setTextColor(Color.BLACK);
            }
        } else {
            ((ImageView) layout.findViewById(R.id.splitScreen)).setColorFilter(Properties.folderProp.folderlabelcolor);
            ((ImageView) layout.findViewById(R.id.menu_iv)).setColorFilter(Properties.folderProp.folderlabelcolor);
            ((ImageView) layout.findViewById(R.id.delete_iv)).setColorFilter(Properties.folderProp.folderlabelcolor);
            ((ImageView) layout.findViewById(R.id.cancelEdit)).setColorFilter(Properties.folderProp.folderlabelcolor);
            ((TextView) layout.findViewById(R.id.app_label)).setTextColor(Properties.folderProp.folderlabelcolor);

        }
        // The title is hidden and the bar added in its place in the same holder.
        titleView.setVisibility(View.GONE);
        titleHolder.addView(layout);
        FolderSerializable pageFolder;

        // Folder data is loaded again here, and pos from the grid indexes folder.apps directly.
        pageFolder = FolderSerializable.getFolder(activity);

        FolderSerializableItem folder = pageFolder.folders.get(folderNum);
        ((ImageView) layout.findViewById(R.id.app_icon)).setImageDrawable(folder.apps.get(pos).getIcon(activity));
        ((TextView) layout.findViewById(R.id.app_label)).setText(folder.apps.get(pos).appLabel);

        ImageView splitButton = ((ImageView) layout.findViewById(R.id.splitScreen));

        // The split-screen button is wired only when that support is enabled; otherwise it is
        // hidden.
        if (Properties.appProp.splitScreenSupport) {
            splitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reloaded at click time, so the app at pos reflects the folder data as it is
                    // now, not as it was at the long press.
                    FolderSerializable pageFolder = FolderSerializable.getFolder(activity);
                    FolderSerializableItem folder = pageFolder.folders.get(folderNum);
                    if (folder != null && folder.apps != null && !folder.apps.isEmpty()) {
                        FolderSerializableApp primary = folder.apps.get(pos);

                        Intent intent = new Intent(activity, SplitScreenPickerActivity.class);

                        // The picker receives the primary app's package, component name and label
                        // as extras.
                        intent.putExtra("primaryPackage", primary.appName);
                        intent.putExtra("primaryActivity", primary.cpAppName);
                        intent.putExtra("primaryLabel", primary.appLabel);

                        activity.startActivity(intent);
                        // Once the picker is started, any open dialog and popup are dismissed and
                        // the bar is removed.
                        activity.dismissDialog();
                        activity.dismissPopup();
                        cancelEdit();
                    }
                }
            });
        } else {
            splitButton.setVisibility(View.GONE);
        }


        ((ImageView) layout.findViewById(R.id.cancelEdit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelEdit();
            }
        });

        ((ImageView) layout.findViewById(R.id.delete_iv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeCurrentApp(pos);
            }
        });
        ((ImageView) layout.findViewById(R.id.menu_iv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The folder is read again when the menu opens so the sheet's title shows the
                // current label at pos.
                final FolderSerializableItem folder = FolderSerializable.getFolder(activity).folders.get(folderNum);

                BottomSheet.Builder builder = new BottomSheet.Builder(folderActivity).title(folder.apps.get(pos).appLabel).sheet(R.menu.folder_item_menu);

                builder.listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case R.id.appEdit:
                                activity.editFolder = new EditItem(activity);
                                // The editor receives the adapter's current items, so it works on
                                // the grid's order and not on the saved list.
                                activity.editFolder.openEditPopupForAppInFolder(gridAdapter, gridAdapter.getItemsAsSerializableApps(), pos, folderNum, folderActivity);
                                cancelEdit();
                                break;
                            case R.id.moveToHome:
                                // The copy to home runs before the removal, because addAppToHome
                                // reads the item at pos from the adapter, and removeCurrentApp
                                // takes that item out of the adapter.
                                addAppToHome(pos);
                                removeCurrentApp(pos);
                                break;
                            case R.id.removeFromFolder:
                                removeCurrentApp(pos);
                                break;
                        }
                    }
                });
                if (Properties.appProp.darkTheme) {
                    builder.darkTheme();
                }
                BottomSheet sheet = builder.build();

                Window window = sheet.getWindow();

                // Blur behind the sheet; on API 31 and above the radius is 40 dp converted to
                // pixels, and setAttributes reapplies the changed attributes so the radius takes
                // effect.
                window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    window.getAttributes().setBlurBehindRadius((int) Tools.dpToPx(activity, 40));
                }
                window.setAttributes(window.getAttributes());

                sheet.show();

            }
        });
        // The pressed app is stored as the dragged item before edit mode starts at pos; returning
        // true consumes the long press.
        folderItemDragStart(folderNum, pos, activity);
        GV.startEditMode(pos);

        return true;
    }

    /**
     * Shortcuts are written straight into the current home page's data by saveNewShortcut;
     * ordinary apps become pacPicked and go through the add-to-home popup, with a null icon when
     * the folder entry stores no icon.
     */
    public void addAppToHome(int position) {
        boolean shortcut = gridAdapter.getItemsAsSerializableApps().get(position).shortcut;
        if (shortcut) {
            saveNewShortcut(position);
        } else {
            FolderSerializableApp info = gridAdapter.getItemsAsSerializableApps().get(position);

            Pac p;
            if (info.appIcon != null) {
                p = new Pac(info.getIcon(activity), info.appName, info.appLabel, info.cpAppName);
            } else {
                p = new Pac(null, info.appName, info.appLabel, info.cpAppName);
            }
            MainActivity.pacPicked = p;
            LauncherHandler.popupAddToHome(activity);
        }
    }

    public void cancelEdit() {
        if (titleHolder.findViewById(R.id.folder_bar) != null) {
            titleHolder.removeView(titleHolder.findViewById(R.id.folder_bar));
        }
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * Removes the app at pos from the grid adapter and from the reloaded folder list, saves the
     * folder and rebuilds its view. For example, apps [A, B, C] and pos 1 leave [A, C] in both the
     * grid and the saved data.
     */
    public void removeCurrentApp(int pos) {
        gridAdapter.remove(gridAdapter.getItem(pos));
        FolderSerializable pageFolder = FolderSerializable.getFolder(activity);
        FolderSerializableItem folder = pageFolder.folders.get(folderNum);

        // In the drawer with autoHide on, the app found by component and package name is unhidden,
        // dropped from hiddenPacs and added back to the drawer list.
        if (Properties.gridProp.autoHide && activity.pager.getCurrentItem() == Properties.drawerLocation) {
            Pac toReturn = MainActivity.findPac(folder.apps.get(pos).cpAppName, folder.apps.get(pos).appName);

            // The restore happens only when the found Pac's component name equals the folder
            // entry's.
            if (toReturn.cpName.equals(folder.apps.get(pos).cpAppName)) {
                activity.hideApp(toReturn, false);
                if (MainActivity.hiddenPacs.contains(toReturn)) {
                    MainActivity.hiddenPacs.remove(toReturn);
                }
                if (!MainActivity.pacs.contains(toReturn)) {
                    MainActivity.pacs.add(toReturn);
                    // The drawer list is sorted again after the add so the new entry lands in
                    // order before the adapter refreshes.
                    SortTool.sortStringExchange(MainActivity.pacs);
                    activity.drawerAdapter.notifyDataSetChanged();
                }
            }

        }
        // Index pos is removed only after the lookups above, which still read
        // folder.apps.get(pos).
        folder.apps.remove(pos);

        // The drawer's folders are saved under page 0 with key "DRAWER" and the folder icons
        // reloaded; home folders are saved under the current home page and orientation, and the
        // view tagged "folder" plus folderNum is replaced by one built from the updated item.
        if (activity.pager.getCurrentItem() == Properties.drawerLocation) {
            SerializerTools.serializeFolder(0, pageFolder, "DRAWER", activity);
            activity.loadDrawerFolderIcons();
            activity.drawerAdapter.notifyDataSetChanged();
        } else {
            SerializerTools.serializeFolder(activity.homePager.getCurrentItem(), pageFolder, activity.getOrientationString(true), activity);

            activity.getHomePageAt(activity.homePager.getCurrentItem()).removeView(activity.getHomePageAt(activity.homePager.getCurrentItem()).findViewWithTag("folder" + folderNum));
            folder.makeAndAddFolderView(folderNum, activity.homePager.getCurrentItem(), new HomePageFolderClickListener(activity), new HomePageFolderLongPress(activity), activity);

        }

        cancelEdit();
    }

    /**
     * Copies the intent string, label and pinned shortcut ID and package into a new home shortcut,
     * places it at the position from getXYPositionToAddObject, and appends it to the current home
     * page's data, creating the page or its list when missing.
     */
    void saveNewShortcut(int pos) {
        FolderSerializableApp info = gridAdapter.getItemsAsSerializableApps().get(pos);
        HomeSerializableShortcut newShortcut = new HomeSerializableShortcut();
        newShortcut.intent = info.appName;
        newShortcut.label = info.appLabel;
        newShortcut.pinnedShortcutID = info.pinnedShortcutID;
        newShortcut.pinnedShortcutPackageName = info.pinnedShortcutPackageName;

        Point toAdd = LauncherHandler.getXYPositionToAddObject(activity, -1);

        newShortcut.setLocation(toAdd.x, toAdd.y, activity);
        newShortcut.setIcon(info.getIcon(activity), activity);

        HomeSerializable homePageSerializable = SerializerTools.loadHomeSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
        if (homePageSerializable == null) {
            homePageSerializable = new HomeSerializable();
        }
        if (homePageSerializable.shortcuts == null) {
            homePageSerializable.shortcuts = new HomeShortcutList();
        }

        homePageSerializable.shortcuts.add(newShortcut);

        SerializerTools.serializeHome(activity.homePager.getCurrentItem(), homePageSerializable, activity.getOrientationString(true), activity);

        // size() - 1 is the index of the shortcut just appended: with two shortcuts already saved,
        // the new one is index 2.
        newShortcut.makeAndAddAppView(null, null, homePageSerializable.shortcuts.size() - 1, activity.getHomePageAt(activity.homePager.getCurrentItem()), activity);
    }
}
