package com.alrera.launcherpro;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alrera.launcher.view.AppIconView;

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableApp;
import fenrafen.HomeSerializable;
import fenrafen.HomeSerializableShortcut;
import fenrafen.HomeShortcutList;
import fenrafen.SerializerTools;

import tools.Tools;

/**
 * Drag listener for a home-screen shortcut, attached like the app and folder listeners to the
 * page overlay, the trash targets and the page indicators. A drop on the overlay moves the
 * shortcut to a new spot or into the folder it is on, on an indicator to that page, and on a
 * trash target deletes it.
 */
class ShortcutDragListener extends DragListener implements View.OnDragListener {

    private View draggedView;
    private Rect shortcutRect = new Rect();

    ShortcutDragListener(MainActivity activity) {
        super(activity);
    }

    /** The view tag "shortcutN" is the shortcut's index in the current page's saved list. */
    private int shortcutNum() {
        return Integer.parseInt(draggedView.getTag().toString().replace("shortcut", ""));
    }

    private HomeSerializable loadCurrentPage() {
        return SerializerTools.loadHomeSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
    }

    /**
     * Removes the dragged shortcut from the current page's saved list and from the page, and
     * renumbers the later shortcut views down by one so tags keep matching list positions. Its
     * icon file is deleted only when the shortcut is deleted; a move keeps it for the new copy.
     */
    private void deleteCurrentShortcut(boolean delete) {
        int num = shortcutNum();
        HomeSerializable home = loadCurrentPage();
        if (home == null || home.shortcuts == null || num >= home.shortcuts.size())
            return;

        HomeSerializableShortcut removed = delete ? home.shortcuts.remove(num) : home.shortcuts.removeDontDelete(num);
        // As when it is removed from its popup (EditItem), a deleted pinned shortcut may be
        // pinned again.
        if (delete && removed.pinnedShortcutPackageName != null && removed.label != null) {
            MainActivity.globalPrefs.edit().remove("pin_accepted_" + removed.pinnedShortcutPackageName + "_"
                    + removed.label.replaceAll("[^a-zA-Z0-9]", "_")).apply();
        }
        SerializerTools.serializeHome(activity.homePager.getCurrentItem(), home, activity.getOrientationString(true), activity);

        VG.removeView(draggedView);
        // The list is already one shorter, so size() is the old last index.
        for (int i = num + 1; i <= home.shortcuts.size(); i++) {
            View next = VG.findViewWithTag("shortcut" + i);
            if (next != null)
                next.setTag("shortcut" + (i - 1));
        }
    }

    @Override
    void moveToPage(int page) {
        if (activity.editFolder != null) {
            activity.editFolder.dismissPopupWindow();
            activity.editFolder = null;
        }

        HomeSerializable source = loadCurrentPage();
        if (source == null || source.shortcuts == null)
            return;

        // A page with nothing saved yet starts empty.
        HomeSerializable destination = SerializerTools.loadHomeSerializable(page, activity.getOrientationString(true), activity);
        if (destination == null)
            destination = new HomeSerializable();
        if (destination.shortcuts == null)
            destination.shortcuts = new HomeShortcutList();

        HomeSerializableShortcut shortcut = source.shortcuts.get(shortcutNum());
        Point p = LauncherHandler.getXYPositionToAddObject(activity, page);
        shortcut.setLocation(p.x, p.y, activity);
        destination.shortcuts.add(shortcut);
        SerializerTools.serializeHome(page, destination, activity.getOrientationString(true), activity);

        // The appended shortcut's index, size() - 1, becomes its view tag on the new page.
        shortcut.makeAndAddAppView(null, null, destination.shortcuts.size() - 1, activity.getHomePageAt(page), activity);

        // Removed last, since this reads the dragged view's tag and the current page's list.
        deleteCurrentShortcut(false);
    }

    private void dismissEditFolder() {
        if (activity.editFolder != null) {
            activity.editFolder.dismissPopupWindow();
            activity.editFolder = null;
        }
    }

    private static boolean isIndicator(View v) {
        return v instanceof ImageView && v.getTag() != null && v.getTag().toString().contains("i");
    }

    @Override
    public boolean onDrag(final View v, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // The local state passed to startDrag is the shortcut view being dragged.
                draggedView = (View) event.getLocalState();
                VG = activity.getHomePageAt(activity.homePager.getCurrentItem());
                numFolders = pageFolders != null && pageFolders.folders != null ? pageFolders.folders.size() : 0;

                // Only the overlay sets up the grid preview, locks paging and shows the targets.
                if (v.getId() == R.id.float_hold_bg) {
                    int[] loc = Tools.getRelativeLoc(activity.homePager, draggedView);

                    activity.pager.setPagingEnabled(false);
                    activity.homePager.setPagingEnabled(false);

                    VG.enableGrid(true);
                    VG.invalidate();
                    VG.setDrawable(((AppIconView) draggedView.findViewById(R.id.home_item_icon)).getDrawable(), false);
                    VG.drawThisRect(new Rect(loc[0], loc[1], loc[0] + draggedView.getWidth(), loc[1] + draggedView.getHeight()));
                    // Holding the shortcut on its own spot opens its edit popup.
                    VG.setLoadRect(draggedView.getHeight(), loc[0] + draggedView.getWidth() / 2, loc[1] + draggedView.getHeight() / 2,
                            shortcutNum(), EditItem.TYPE_SHORTCUT);

                    // Hidden on a later pass, so the drag shadow is built first.
                    draggedView.post(new Runnable() {
                        @Override
                        public void run() {
                            draggedView.setVisibility(View.INVISIBLE);
                        }
                    });

                    // With the action bar hidden the page's own trash icon is shown; otherwise the
                    // action bar turns into the trash bar and its trash can gets a listener.
                    final View trashIcon = v.findViewById(R.id.trash_icon);
                    if (Properties.appProp.shouldHideOnHome(activity) && trashIcon != null) {
                        trashIcon.post(new Runnable() {
                            @Override
                            public void run() {
                                trashIcon.setVisibility(View.VISIBLE);
                            }
                        });
                    } else if (!Properties.appProp.shouldHideOnHome(activity)) {
                        SetupLayouts.setUpActionBar(SetupLayouts.ACTIONBAR_TRASH, activity);
                        activity.actionBar.getCustomView().findViewById(R.id.trash_can).setOnDragListener(new ShortcutDragListener(activity));
                    }

                    v.findViewById(R.id.move_down_icon).post(new Runnable() {
                        @Override
                        public void run() {
                            v.findViewById(R.id.move_down_icon).setVisibility(View.VISIBLE);
                        }
                    });
                }
                return true;
            case DragEvent.ACTION_DRAG_ENTERED:
                if (v.getId() == R.id.trash_icon || v.getId() == R.id.trash_can) {
                    trashHighlight();
                } else if (isIndicator(v)) {
                    showIndicators();
                    inIndicator = true;
                    ((ImageView) v).setImageResource(R.drawable.ic_pageindicator_current);
                    v.setBackgroundColor(Color.GRAY);
                    dismissEditFolder();
                } else if (v.getId() == R.id.float_hold_bg) {
                    // As for apps and folders: from N on the indicators hide on entering the page,
                    // before N on leaving the indicator bar.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        hideIndicators();
                } else if (v.getId() == R.id.move_down_icon) {
                    showIndicators();
                    dismissEditFolder();
                }
                return true;
            case DragEvent.ACTION_DRAG_LOCATION:
                if (v.getId() == R.id.float_hold_bg) {
                    if (draggedView == null)
                        draggedView = (View) event.getLocalState();

                    // With grid snap the cell under the finger is highlighted, otherwise the
                    // shortcut's rectangle centred on the finger.
                    if (Properties.homePageProp.gridSnap) {
                        VG.drawThisRect(VG.touchingWhatRect((int) event.getX(), (int) event.getY()));
                    } else {
                        shortcutRect = viewToRect(draggedView, shortcutRect);
                        shortcutRect.offsetTo((int) event.getX() - shortcutRect.width() / 2, (int) event.getY() - shortcutRect.height() / 2);
                        VG.drawThisRect(shortcutRect);
                    }
                    folderEdgeDetect(event);
                }
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                if (v.getId() == R.id.trash_icon || v.getId() == R.id.trash_can) {
                    trashUnhighlight();
                } else if (isIndicator(v)) {
                    ((ImageView) v).setImageResource(R.drawable.ic_pageindicator_default);
                    v.setBackgroundColor(Color.TRANSPARENT);
                } else if (v.getId() == R.id.float_hold_bg) {
                    dismissEditFolder();
                } else if (v.getId() == R.id.move_down_icon) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                        hideIndicators();
                }
                draggedView = (View) event.getLocalState();
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                // Every target detaches itself; a later drag attaches new listeners.
                v.setOnDragListener(null);

                // The pager follows the shortcut to the page of the indicator it was dropped on.
                if (movedToPage != -1 && isIndicator(v) && Integer.valueOf(v.getTag().toString().substring(1)) == movedToPage) {
                    activity.homePager.setCurrentItem(movedToPage);
                }

                if (v.getId() == R.id.float_hold_bg) {
                    VG.enableGrid(false);
                    SetupLayouts.setUpActionBar(SetupLayouts.ACTIONBAR_NORMAL, activity);

                    draggedView = (View) event.getLocalState();

                    activity.pager.setPagingEnabled(true);
                    activity.homePager.setPagingEnabled(true);

                    // Shown again only when it stays on this page.
                    if (!deletedItem && movedToPage == -1 && !addedToFolder) {
                        draggedView.post(new Runnable() {
                            @Override
                            public void run() {
                                draggedView.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    if (VG.findViewById(R.id.float_hold_bg) != null)
                        VG.removeView(VG.findViewById(R.id.float_hold_bg));
                }
                return true;
            case DragEvent.ACTION_DROP:
                draggedView = (View) event.getLocalState();

                // Set right away so ACTION_DRAG_ENDED sees them; -2 marks a move still pending
                // until the posted work stores the page.
                if (v.getId() == R.id.trash_icon || v.getId() == R.id.trash_can)
                    deletedItem = true;
                if (isIndicator(v))
                    movedToPage = -2;

                if (v instanceof ImageView) {
                    draggedView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (v.getId() == R.id.trash_icon || v.getId() == R.id.trash_can) {
                                trashHighlight();
                                draggedView.setVisibility(View.GONE);
                                deleteCurrentShortcut(true);
                                trashUnhighlight();
                            } else if (isIndicator(v)) {
                                int page = Integer.valueOf(v.getTag().toString().substring(1));
                                Log.d("LL", "shortcut dropped on page " + page);
                                moveToPage(page);
                                movedToPage = page;
                            }
                        }
                    });
                } else if (v.getId() == R.id.float_hold_bg && folderEdgeDetect(event)) {
                    // As an app does (AppDragListener): the shortcut joins the folder with its
                    // label, intent and icon, the folder icon is built again, and it leaves the page.
                    addedToFolder = true;
                    HomeSerializableShortcut shortcut = loadCurrentPage().shortcuts.get(shortcutNum());
                    FolderSerializableApp app = new FolderSerializableApp();
                    app.appLabel = shortcut.label;
                    app.appName = shortcut.intent;
                    app.appIcon = shortcut.getIconBase64(activity);
                    app.pinnedShortcutID = shortcut.pinnedShortcutID;
                    app.pinnedShortcutPackageName = shortcut.pinnedShortcutPackageName;
                    app.shortcut = true;
                    int page = activity.homePager.getCurrentItem();
                    FolderSerializable folders = SerializerTools.loadFolderSerializable(page, activity.getOrientationString(true), activity);
                    folders.folders.get(folderNum).apps.add(app);
                    SerializerTools.serializeFolder(page, folders, activity.getOrientationString(true), activity);
                    VG.removeView(VG.findViewWithTag("folder" + folderNum));
                    folders.folders.get(folderNum).makeAndAddFolderView(folderNum, page, new HomePageFolderClickListener(activity),
                            new HomePageFolderLongPress(activity), activity);
                    deleteCurrentShortcut(true);
                } else if (v.getId() == R.id.float_hold_bg) {
                    VG = activity.getHomePageAt(activity.homePager.getCurrentItem());
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) draggedView.getLayoutParams();

                    if (Properties.homePageProp.gridSnap) {
                        // Centred in the cell it touches.
                        Rect rect = VG.touchingWhatRect((int) event.getX(), (int) event.getY());
                        VG.drawThisRect(rect);
                        params.leftMargin = rect.left + (rect.width() / 2) - (Properties.homePageProp.iconSize / 2);
                        params.topMargin = rect.top + (rect.height() / 2) - (Properties.homePageProp.iconSize / 2);
                    } else {
                        // Centred on the drop point.
                        params.leftMargin = (int) event.getX() - draggedView.getWidth() / 2;
                        params.topMargin = (int) event.getY() - draggedView.getHeight() / 2;
                    }
                    draggedView.setLayoutParams(params);

                    // The new margins are saved, so the spot survives a reload.
                    HomeSerializable home = loadCurrentPage();
                    int num = shortcutNum();
                    if (home != null && home.shortcuts != null && num < home.shortcuts.size()) {
                        home.shortcuts.get(num).setLocation(params.leftMargin, params.topMargin, activity);
                        SerializerTools.serializeHome(activity.homePager.getCurrentItem(), home, activity.getOrientationString(true), activity);
                    }
                }
                return true;
            default:
                break;
        }
        return true;
    }

}
