/*
 * Shows a bottom-sheet menu when an app drawer entry is long-pressed, with one menu for folders
 * and another for apps. The pressed view's tag holds its adapter position: positions below the
 * adapter's folder count are folders, the next numApps positions are apps, and any later position
 * gets no menu. Folder menus load the saved drawer folders on a background thread, then build the
 * sheet on the UI thread with edit, add-apps and remove actions, and removal writes the folder
 * list back through SerializerTools. App menus store the chosen app in the shared static
 * pacPicked, drop items according to Properties flags, and append the app's dynamic shortcuts
 * before showing the sheet.
 */
package com.alrera.launcherpro;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.cocosw.bottomsheet.BottomSheet;
import com.alrera.launcher.view.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableItem;
import fenrafen.SerializerTools;

import tools.SortTool;
import tools.Tools;

import static com.alrera.launcherpro.MainActivity.drawerMode;
import static com.alrera.launcherpro.MainActivity.findPac;
import static com.alrera.launcherpro.MainActivity.hiddenPacs;
import static com.alrera.launcherpro.MainActivity.imm;
import static com.alrera.launcherpro.MainActivity.pacPicked;
import static com.alrera.launcherpro.MainActivity.pacs;
import static com.alrera.launcherpro.MainActivity.searchPacks;
import static tools.Tools.dpToPx;

class DrawerLongClickListener implements View.OnLongClickListener{

    /**
     * Owning activity, used for the adapter, the dialogs and shared drawer state such as
     * updatingGrid and editFolder.
     */
    private MainActivity activity;

    DrawerLongClickListener(MainActivity mainActivity){
        activity = mainActivity;
    }

    @Override
    public boolean onLongClick(View paramView) {

        // While the grid is being rebuilt the press is consumed without opening a menu; returning
        // true marks the long click as handled.
        if(activity.updatingGrid)
            return true;

        // The tag must be an Integer, because this cast and unboxing throw on a null tag or a tag
        // of any other type.
        final int position = (Integer) paramView.getTag();

        int numFolders, numApps;
        // Style 'g' means the drawer uses the grid adapter and any other style means the list
        // adapter. Both list folders first and apps after them, so with numFolders 3 and numApps
        // 20, positions 0 to 2 are folders and positions 3 to 22 are apps.
        if(Properties.gridProp.style == 'g') {
            numFolders = ((DrawerRecyclerGridAdapter) activity.drawerAdapter).numFolders;
            numApps = ((DrawerRecyclerGridAdapter) activity.drawerAdapter).numApps;
        } else {
            numFolders = ((DrawerRecyclerListAdapter) activity.drawerAdapter).numFolders;
            numApps = ((DrawerRecyclerListAdapter) activity.drawerAdapter).numApps;
        }

        final int[] cords = new int[2];
        paramView.getLocationOnScreen(cords);

        if(position < numFolders){
            int folderPos = position;
            // In drawer modes 1 and 2 the adapter's folders list can differ from the saved
            // folderPage, so the entry is found by equals() and its index in folderPage.folders is
            // used instead. If no match is found, folderPos keeps the adapter position.
            if(drawerMode == 1 || drawerMode == 2){
                if (Properties.gridProp.style == 'g') {
                    FolderSerializableItem temp = ((DrawerRecyclerGridAdapter)activity.drawerAdapter).folders.get(position);
                    FolderSerializable folderSerializable = ((DrawerRecyclerGridAdapter)activity.drawerAdapter).folderPage;
                    for (int i = 0; i < folderSerializable.folders.size(); i++) {
                        if (folderSerializable.folders.get(i).equals(temp)) {
                            folderPos = i;
                            break;
                        }
                    }

                } else{
                    FolderSerializableItem temp = ((DrawerRecyclerListAdapter)activity.drawerAdapter).folders.get(position);
                    FolderSerializable folderSerializable = ((DrawerRecyclerListAdapter)activity.drawerAdapter).folderPage;
                    for (int i = 0; i < folderSerializable.folders.size(); i++) {
                        if (folderSerializable.folders.get(i).equals(temp)) {
                            folderPos = i;
                            break;
                        }
                    }
                }
            }

            // Effectively final copy of the index so the lambdas and the listener can capture it;
            // it indexes the saved DRAWER folder list.
            int finalPosition = folderPos;
            new Thread(() -> {
                // Loading runs off the UI thread; if nothing loads, or the index is past the end
                // of the folder list, no menu is shown.
                FolderSerializable folderSerializable = SerializerTools.loadFolderSerializable(0, "DRAWER", activity);
                if(folderSerializable != null && folderSerializable.folders != null && finalPosition < folderSerializable.folders.size()) {
                    String label = folderSerializable.folders.get(finalPosition).label;
                    activity.runOnUiThread(() -> {
                        if (activity.isFinishing() || activity.isDestroyed()) //no need to do this if activity is gone
                            return;

                        // The sheet is built from folder_menu, and the listener gets the chosen
                        // item's id as paramInt, which the switch compares with the menu ids.
                        BottomSheet.Builder a = new BottomSheet.Builder(activity).title(label).sheet(R.menu.folder_menu);
                        a.listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                switch (paramInt) {
                                    case R.id.drawerEdit:

                                        activity.dismissPopup();

                                        // One EditItem is created on first use and then kept on
                                        // the activity; the tag passes the saved folder index to
                                        // editFolder().
                                        if (activity.editFolder == null) {
                                            activity.editFolder = new EditItem(activity);
                                        }
                                        activity.editFolder.setTag(finalPosition);
                                        activity.editFolder.setType(EditItem.TYPE_FOLDER);
                                        activity.editFolder.editFolder();
                                        break;
                                    case R.id.drawerAdd:
                                        // Candidates combine visible and hidden apps so that
                                        // hidden apps can also be put in the folder; the merged
                                        // list is sorted before it reaches the adapter.
                                        List<Pac> appList = new ArrayList<Pac>();
                                        appList.addAll(pacs);
                                        appList.addAll(hiddenPacs);

                                        SortTool.sortStringExchange(appList, true);

                                        activity.dismissPopup();

                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                                        builder.setTitle(activity.getResources().getString(R.string.add_apps));

                                        LinearLayout layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.apps_select_layout, null);
                                        SearchView searchBar = layout.findViewById(R.id.add_apps_searchview);
                                        FastScrollRecyclerView listView = layout.findViewById(R.id.add_apps_recycler);

                                        // The adapter receives the folder index and its recycler
                                        // view; each change to the query text refilters it through
                                        // search(), and submit returns false so the SearchView
                                        // handles it as usual.
                                        AddAppsToFolderRecyclerAdapter adapter = new AddAppsToFolderRecyclerAdapter(appList, activity, finalPosition, true, listView);
                                        searchBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                            @Override
                                            public boolean onQueryTextSubmit(String query) {
                                                return false;
                                            }

                                            @Override
                                            public boolean onQueryTextChange(String newText) {
                                                adapter.search(newText);
                                                return false;
                                            }
                                        });
                                        listView.setLayoutManager(new LinearLayoutManager(activity));
                                        listView.setAdapter(adapter);

                                        builder.setView(layout);
                                        builder.show();
                                        break;
                                    case R.id.drawerRemove:

                                        // Remove reloads the folder data on the UI thread, so it
                                        // works on the latest saved state rather than the copy
                                        // loaded before the sheet opened.
                                        FolderSerializable folderSerializable = SerializerTools.loadFolderSerializable(0, "DRAWER", activity);
                                        // With autoHide on, each app in the folder goes through
                                        // hideApp(pac, false), is dropped from hiddenPacs, and is
                                        // added to pacs if it is missing there; pacs is re-sorted
                                        // and the adapter refreshed after each such addition.
                                        if (Properties.gridProp.autoHide) {
                                            for (int i = 0; i < folderSerializable.folders.get(finalPosition).apps.size(); i++) {
                                                Pac pac = findPac(folderSerializable.folders.get(finalPosition).apps.get(i).cpAppName, folderSerializable.folders.get(finalPosition).apps.get(i).appName);
                                                activity.hideApp(pac, false);
                                                if (hiddenPacs.contains(pac)) {
                                                    hiddenPacs.remove(pac);
                                                }
                                                if (!pacs.contains(pac)) {
                                                    pacs.add(pac);
                                                    SortTool.sortStringExchange(pacs, false);
                                                    activity.drawerAdapter.notifyDataSetChanged();
                                                }
                                            }
                                        }

                                        // remove(int) deletes by index, and the shortened list is
                                        // written back under the same page 0 and "DRAWER" key it
                                        // was loaded from.
                                        folderSerializable.folders.remove(finalPosition);
                                        SerializerTools.serializeFolder(0, folderSerializable, "DRAWER", activity);

                                        activity.dismissPopup();

                                        // Folder icons are reloaded and the adapter refreshed
                                        // after the list changes, and only then is the drawer mode
                                        // cleared.
                                        activity.loadDrawerFolderIcons();
                                        activity.drawerAdapter.notifyDataSetChanged();

                                        activity.clearDrawerMode();

                                        break;

                                }

                            }
                        });

                        if (Properties.appProp.darkTheme) {
                            a.darkTheme();
                        }
                        BottomSheet d = a.build();
                        Window window = d.getWindow();
                        // The sheet blurs what lies behind it; on API 31 and later the radius is
                        // set to 22dp, and setAttributes applies the changed attributes to the
                        // window.
                        window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            window.getAttributes().setBlurBehindRadius((int) dpToPx(activity, 22));
                        window.setAttributes(window.getAttributes());
                        d.show();
                    });
                }
            }).start();

        } else if(position >= numFolders && position < (numApps+numFolders)){

            // Apps come after the folders, so subtracting numFolders gives the app index; with 3
            // folders, position 5 is app 2.
            int finalPosition = position - numFolders;
            BottomSheet.Builder a;
            // In search modes the index refers to searchPacks, the keyboard is hidden, and
            // drawerMode is then set to 1 even if it was 2.
            if(drawerMode == 1 || drawerMode == 2){
                pacPicked = searchPacks.get(finalPosition);
                // The newApp flag is cleared on the first long press, and the adapter redraws so
                // the change shows.
                if(searchPacks.get(finalPosition).newApp){
                    searchPacks.get(finalPosition).newApp = false;
                    activity.drawerAdapter.notifyDataSetChanged();
                }
                a = new BottomSheet.Builder(activity).title(searchPacks.get(finalPosition).label).sheet(R.menu.app_menu);
                //Hide keyboard
                imm.hideSoftInputFromWindow(activity.searchBar.getWindowToken(), 0);
                drawerMode = 1;
            } else{
                // Outside search modes the index refers to the full pacs list.
                pacPicked = pacs.get(finalPosition);
                if(pacs.get(finalPosition).newApp){
                    pacs.get(finalPosition).newApp = false;
                    activity.drawerAdapter.notifyDataSetChanged();
                }
                a = new BottomSheet.Builder(activity).title(pacs.get(finalPosition).label).sheet(R.menu.app_menu);
            }


            // Every item click goes to appPopupActionClicker with the item id and app index. All
            // dynamic shortcut items share one id, so each one's shortcut id is looked up by the
            // MenuItem's hashCode in the map filled below. The listener returns false.
            a.listener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    String dynamicShortcutId = null;
                    if (item.getItemId() == R.id.dynamic_shortcut) {
                        dynamicShortcutId = pacPicked.dynamicShortcutMap.get(item.hashCode());
                    }
                    activity.appPopupActionClicker(item.getItemId(), finalPosition, dynamicShortcutId);
                    return false;
                }
            });

            if (Properties.appProp.darkTheme) {
                a.darkTheme();
            }
            BottomSheet d = a.build();

            // The menu only exists after build(), so items are dropped from the built sheet
            // according to feature flags and the app's state.
            if(!Properties.appProp.splitScreenSupport){
                d.getMenu().removeItem(R.id.splitScreen);
            }

            if (!Properties.appProp.floatSupport) {
                d.getMenu().removeItem(R.id.floatTheApp);
            }
            if (!Properties.appProp.splitScreenSupport) {
                d.getMenu().removeItem(R.id.floatTheApp);
            }

            if (Properties.sidebarProp.disable) {
                d.getMenu().removeItem(R.id.addToFavorites);
            }

            // Add-to-home is dropped when the desktop is locked or when homeLocation is -1.
            if (Properties.controls.lockDesktop || Properties.homeLocation == -1) {
                d.getMenu().removeItem(R.id.addToHome);
            }

            if (pacPicked.hidden) {
                d.getMenu().removeItem(R.id.appHide);
            }

            if(!activity.isIconPackStudioInstalled()){
                d.getMenu().removeItem(R.id.iconPackStudio);
            }

            List<DynamicShortcut> dynamicShortcuts = null;
            // Dynamic shortcuts are only queried on API 25 and later. A failed query is printed
            // and the sheet opens without shortcuts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                try {
                    dynamicShortcuts = Tools.getRemoteShortcutsOnAPI25(activity, pacPicked.name);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (dynamicShortcuts != null) {
                // The map is rebuilt for each sheet, so it holds only the items added here, keyed
                // by MenuItem hashCode with the shortcut id as value; i sets each item's order.
                pacPicked.dynamicShortcutMap = new HashMap<>();
                for (int i = 0; i < dynamicShortcuts.size(); i++) {
                    DynamicShortcut shortcut = dynamicShortcuts.get(i);
                    MenuItem menuItem = d.getMenu().add(Menu.NONE, R.id.dynamic_shortcut, i, shortcut.getLabel());

                    menuItem.setIcon(new BitmapDrawable(shortcut.getImage()));
                    pacPicked.dynamicShortcutMap.put(menuItem.hashCode(), shortcut.getId());
                }
            }

            //blurry dialog
            Window window = d.getWindow();
            // App sheets use a 40dp blur radius on API 31 and later, while folder sheets use 22dp.
            window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                window.getAttributes().setBlurBehindRadius((int) Tools.dpToPx(activity, 40));
            window.setAttributes(window.getAttributes());
            d.show();
        }
        // Every press that gets past the updatingGrid check is reported as handled, including
        // positions past the last app, which open no menu.
        return true;
    }

}
