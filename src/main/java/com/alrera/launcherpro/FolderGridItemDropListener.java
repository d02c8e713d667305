package com.alrera.launcherpro;

import android.os.AsyncTask;

import com.alrera.launcher.arrangeablegrid.DynamicGridView;

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableItem;
import fenrafen.SerializerTools;

/**
 * Persists a folder's new app order after a drag inside the folder grid, then refreshes the
 * folder's icon on the drawer or the current home page.
 */
public class FolderGridItemDropListener implements DynamicGridView.OnDropListener {


    private FolderGridAdapter adapter;
    int folderNum;
    private DynamicGridView grid;
    MainActivity activity;
    private FolderSerializable pageFolder;

    /**
     * The pageFolder argument is not stored; the field is reloaded from storage on every drop.
     */
    public FolderGridItemDropListener(FolderGridAdapter adapter, int folderNum, DynamicGridView grid, FolderSerializable pageFolder, MainActivity activity) {
        this.adapter = adapter;
        this.folderNum = folderNum;
        this.grid = grid;
        this.activity = activity;
    }

    @Override
    public void onActionDrop() {
        grid.stopEditMode();
        // The pagers are read once here, on the UI thread, so a swipe during the save cannot
        // make the load, the save and the rebuild use different slots.
        final boolean inDrawer = activity.pager.getCurrentItem() == Properties.drawerLocation;
        final int homePage = activity.homePager.getCurrentItem();
        new AsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... params) {
                // Drawer folders are stored under page 0 with key "DRAWER"; home folders under the
                // current home page and orientation. Load and save use the same slot.
                if (inDrawer) {
                    pageFolder = SerializerTools.loadFolderSerializable(0, "DRAWER", activity);
                } else {
                    pageFolder = SerializerTools.loadFolderSerializable(homePage, activity.getOrientationString(true), activity);
                }

                // Missing or unreadable folder data loads as null; there is nothing to save then.
                if (pageFolder == null) {
                    return null;
                }


                // Replaces only this folder's app list with the adapter's current order, leaving
                // the other folders on the page as they were loaded.
                pageFolder.folders.get(folderNum).apps = adapter.getItemsAsSerializableApps();

                if (inDrawer) {
                    SerializerTools.serializeFolder(0, pageFolder, "DRAWER", activity);
                } else {
                    SerializerTools.serializeFolder(homePage, pageFolder, activity.getOrientationString(true), activity);
                }

                return null;
            }


            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (inDrawer) {
                    activity.loadDrawerFolderIcons();
                    activity.drawerAdapter.notifyDataSetChanged();
                } else if (pageFolder != null) {

                    // Runs on the UI thread after the save. The old folder view, found by tag
                    // "folder" plus the index, is removed before a fresh one is built so the page
                    // never holds two views for one folder.
                    FolderSerializableItem itemSave = pageFolder.folders.get(FolderGridItemDropListener.this.folderNum);
                    activity.getHomePageAt(homePage).removeView(activity.getHomePageAt(homePage).findViewWithTag("folder" + FolderGridItemDropListener.this.folderNum));
                    itemSave.makeAndAddFolderView(FolderGridItemDropListener.this.folderNum, homePage, new HomePageFolderClickListener(activity), new HomePageFolderLongPress(activity), activity);
                }
            }
        }.execute();
    }

}
