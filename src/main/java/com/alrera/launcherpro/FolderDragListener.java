/*
 * Handles drag-and-drop for a folder icon on the home screen, with this listener attached to the
 * page background, the trash targets, the page indicators and the move-down icon. On drag start
 * the background listener hides the folder, disables paging on both pagers, turns on the grid and
 * shows the trash and move-down targets; while the pointer moves it draws the target rectangle. A
 * drop chooses by target: trash deletes the folder's stored entry and view, an indicator whose tag
 * contains "i" moves the folder to that page, and the background stores new margins. Each folder's
 * index in the stored list is read from its "folderN" view tag, so tags and list order must stay
 * in step. Drag end restores paging, the action bar and, unless the folder was deleted or moved,
 * its visibility.
 */
package com.alrera.launcherpro;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alrera.launcher.view.AppIconView;

import java.util.ArrayList;

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableItem;
import fenrafen.SerializerTools;

import tools.Tools;

/**
 * One instance is registered per target, so each keeps its own draggedView while VG, inIndicator,
 * movedToPage and deletedItem are inherited from DragListener.
 */
public class FolderDragListener extends DragListener implements View.OnDragListener {

    /**
     * Set from the event's local state at drag start and reloaded before use in location, drop and
     * end handling, so an instance that did not handle ACTION_DRAG_STARTED still has it.
     */
    private View draggedView;

    /**
     * Passed back into viewToRect on every location event and replaced by its result.
     */
    private Rect appRect = new Rect();

    FolderDragListener(MainActivity activity) {
        super(activity);

        // Taken for the page showing at construction; drag start and drop read it again because
        // the current page can change in between.
        VG = activity.getHomePageAt(activity.homePager.getCurrentItem());
    }

    /**
     * Removes the dragged folder from the current page's stored list, saves the list and removes
     * the view. Later folders have their tags shifted down one so that tag numbers still match
     * list indices: with folders 0 to 3 and folder 1 removed, folder0 keeps its tag, folder2
     * becomes folder1 and folder3 becomes folder2.
     */
    private void deleteCurrentFolder() {
        // A tag such as "folder3" gives index 3; a tag in any other form makes parseInt throw
        // NumberFormatException.
        int folderNum = Integer.parseInt(this.draggedView.getTag().toString().replace("folder", ""));
        FolderSerializable v = SerializerTools.loadFolderSerializable(
                activity.homePager.getCurrentItem(),
                activity.getOrientationString(true),
                this.activity);


        if(v != null){
            // Removing the last folder leaves no later tags to shift, so renumbering is skipped.
            if(folderNum != (v.folders.size() - 1)){

                // If a view for some index is not found, the exception ends the renumbering at
                // that index and the removal below still goes ahead.
                try {
                    int offset = 0;

                    for (int i = 0; i < v.folders.size(); i++) {
                        if (i == folderNum) {
                            offset++;
                        } else {
                            VG.findViewWithTag("folder" + i).setTag("folder" + (i - offset));
                        }
                    }
                } catch (Exception e) {
                }

            } else {
                Log.d("LL", "the last folder");
            }
            // The index parsed before renumbering is still the right list position, because only
            // the view tags were changed.
            v.folders.remove(folderNum);
            SerializerTools.serializeFolder(this.activity.homePager.getCurrentItem(), v, activity.getOrientationString(true), this.activity);
            Log.d("LL", "folderNum:" + folderNum);

            // The view is removed only when stored data was loaded; with none, nothing changes.
            VG.removeView(this.draggedView);
        }

    }

    /**
     * Copies the dragged folder's entry onto the target page at the free position from
     * getXYPositionToAddObject, saves that page, builds its view there, and only then removes the
     * entry and view from the current page. Any open folder edit popup is closed first.
     */
    @Override
    void moveToPage(int page) {
        if(activity.editFolder != null){
            activity.editFolder.dismissPopupWindow();
            activity.editFolder = null;
        }


        // Parsed before deleteCurrentFolder parses the same tag again; nothing renames the dragged
        // view in between, so both calls see the same index.
        int folderNum = Integer.parseInt(this.draggedView.getTag().toString().replace("folder", ""));
        FolderSerializable v = SerializerTools.loadFolderSerializable(
                activity.homePager.getCurrentItem(),
                activity.getOrientationString(true),
                activity);
        FolderSerializable destination = SerializerTools.loadFolderSerializable(
                page,
                activity.getOrientationString(true),
                activity);

        // A page with no saved folders gets a new empty list, so the moved folder becomes its
        // index 0.
        if(destination == null){
            destination = new FolderSerializable();
        }

        if(destination.folders == null){
            destination.folders = new ArrayList<>();
        }

        if(v != null){
            destination.folders.add(v.folders.get(folderNum));
            Point p = LauncherHandler.getXYPositionToAddObject(activity, page);

            // The new entry is last in the destination list, so size minus one is both its
            // position here and the index passed to makeAndAddFolderView.
            destination.folders.get(destination.folders.size() - 1).setLocation(p.x, p.y, activity);
            SerializerTools.serializeFolder(page, destination, activity.getOrientationString(true), activity);

            destination.folders.get(destination.folders.size() - 1).makeAndAddFolderView(
                    destination.folders.size() - 1,
                    page,
                    new HomePageFolderClickListener(activity),
                    new HomePageFolderLongPress(activity),
                    activity);

            deleteCurrentFolder();
        }
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        int action = event.getAction();

        switch (action) {
            // Every registered target gets this event, but only the background listener sets up
            // the grid, overlay and targets.
            case DragEvent.ACTION_DRAG_STARTED:
                System.out.println("start");
                draggedView = (View) event.getLocalState();
                VG = activity.getHomePageAt(activity.homePager.getCurrentItem());

                if (v.getId() == R.id.float_hold_bg) {

                    // The offsets inside homePager place the start rectangle and its centre: with
                    // loc (100, 200) and an 80 by 80 view, the centre passed to setLoadRect is
                    // (140, 240).
                    int[] loc = Tools.getRelativeLoc(activity.homePager, draggedView);

                    // Both pagers stop paging so that moving the folder does not swipe pages.
                    activity.pager.setPagingEnabled(false);
                    activity.homePager.setPagingEnabled(false);

                    VG.enableGrid(true);
                    VG.invalidate();
                    VG.setDrawable(((AppIconView) draggedView.findViewById(R.id.home_item_icon)).getDrawable(), false);
                    VG.drawThisRect(new Rect(loc[0], loc[1], loc[0] + draggedView.getWidth(), loc[1] + draggedView.getHeight()));
                    VG.setLoadRect(draggedView.getHeight(),
                            loc[0] + draggedView.getWidth() / 2,
                            loc[1] + draggedView.getHeight() / 2,
                            Integer.parseInt(draggedView.getTag().toString().replace("folder", "")), 3);

                    // Hiding is posted to the UI thread's queue instead of being done during the
                    // start event.
                    draggedView.post(new Runnable() {
                        @Override
                        public void run() {
                            draggedView.setVisibility(View.INVISIBLE);
                        }
                    });

                    // The trash target is either the overlay's trash icon or the action bar's
                    // trash can, which gets its own new listener.
                    if (Properties.appProp.shouldHideOnHome(activity)) {
                        v.findViewById(R.id.trash_icon).post(new Runnable() {
                            @Override
                            public void run() {
                                v.findViewById(R.id.trash_icon).setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        SetupLayouts.setUpActionBar(SetupLayouts.ACTIONBAR_TRASH, activity);
                        activity.actionBar.getCustomView().findViewById(R.id.trash_can).setOnDragListener(new FolderDragListener(activity));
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
                System.out.println("entered");

                // Enter events highlight the trash, and an ImageView whose tag contains "i" is
                // treated as a page indicator; entering an indicator or the move-down icon also
                // closes the folder edit popup.
                if (v instanceof ImageView) {
                    if (v.getId() == R.id.trash_icon  || v.getId() == R.id.trash_can) {
                        trashHighlight();

                    } else if (v.getTag() != null && v.getTag().toString().contains("i")) {
                        showIndicators();

                        Log.d("LL", "indecator entered");

                        inIndicator = true;

                        ((ImageView) v).setImageResource(R.drawable.ic_pageindicator_current);
                        v.setBackgroundColor(Color.GRAY);

                        if(activity.editFolder != null){
                            activity.editFolder.dismissPopupWindow();
                            activity.editFolder = null;
                        }
                    }

                } else if (v.getId() == R.id.float_hold_bg) {
                    Log.d("LL", "entered home screen");

                    // From API level N indicators are hidden when the pointer re-enters the
                    // background; below N they are hidden on leaving the move-down icon instead.
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        hideIndicators();
                    }

                } else if (v.getId() == R.id.move_down_icon) {
                    showIndicators();
                    if(activity.editFolder != null){
                        activity.editFolder.dismissPopupWindow();
                        activity.editFolder = null;
                    }
                }
                return true;
            // Only the background tracks movement. With grid snap the cell under the pointer is
            // drawn; otherwise the view's rectangle is centred on the pointer, so an 80 by 80 view
            // at (300, 500) is drawn from (260, 460).
            case DragEvent.ACTION_DRAG_LOCATION:
                if (v.getId() == R.id.float_hold_bg) {
                    if (draggedView == null) {
                        draggedView = (View) event.getLocalState();
                    }
                    if (Properties.homePageProp.gridSnap) {
                        appRect = viewToRect(draggedView, appRect);
                        Rect rect = VG.touchingWhatRect((int) event.getX(), (int) event.getY());

                        VG.drawThisRect(rect);
                    } else {
                        appRect = viewToRect(draggedView, appRect);
                        appRect.offsetTo((int) event.getX() - appRect.width() / 2, (int) event.getY() - appRect.height() / 2);

                        VG.drawThisRect(appRect);
                    }
                }
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                if (v instanceof ImageView) {
                    if (v.getId() == R.id.trash_icon  || v.getId() == R.id.trash_can) {
                        trashUnhighlight();

                    } else if (v.getTag() != null && v.getTag().toString().contains("i")) {
                        Log.d("LL", "indecator exited");

                        ((ImageView) v).setImageResource(R.drawable.ic_pageindicator_default);
                        v.setBackgroundColor(Color.TRANSPARENT);
                    }
                } else if (v.getId() == R.id.float_hold_bg) {
                    Log.d("LL", "exited home screen");

                    if(activity.editFolder != null){
                        activity.editFolder.dismissPopupWindow();
                        activity.editFolder = null;
                    }

                } else if (v.getId() == R.id.move_down_icon) {

                    if(android.os.Build.VERSION.SDK_INT <android.os.Build.VERSION_CODES.N) {
                        hideIndicators();
                    }

                    Log.d("LL", "side targets exit");

                }

                // Reloaded here because this instance may have missed the start event.
                draggedView = (View) event.getLocalState();
                return true;
            // Each target clears its own listener, so none stays registered after this drag.
            case DragEvent.ACTION_DRAG_ENDED:
                System.out.println("end");

                v.setOnDragListener(null);

                // movedToPage is -1 when no move is pending; an indicator tagged "i2" gives page 2
                // from substring(1), and only that indicator's listener switches homePager to it.
                if (movedToPage != -1 && v.getTag() != null && v.getTag().toString().contains("i")
                        && Integer.valueOf(v.getTag().toString().substring(1)) == movedToPage) {
                    activity.homePager.setCurrentItem(movedToPage);
                }

                if (v.getId() == R.id.float_hold_bg) {

                    VG.enableGrid(false);

                    SetupLayouts.setUpActionBar(SetupLayouts.ACTIONBAR_NORMAL, activity);

                    draggedView = (View) event.getLocalState();

                    activity.pager.setPagingEnabled(true);
                    activity.homePager.setPagingEnabled(true);

                    // The folder is shown again only when it was neither deleted nor moved to
                    // another page.
                    if (!deletedItem && movedToPage == -1) {
                        draggedView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (draggedView != null) {
                                    draggedView.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }

                    // Removing the overlay also takes away its listener; a failure here, such as a
                    // view that is not found, is ignored.
                    try {
                        VG.findViewById(R.id.float_hold_bg).setOnDragListener(null);
                        VG.removeView(VG.findViewById(R.id.float_hold_bg));
                    } catch (Exception e){}

                    return true;
                } else {
                    return true;
                }
            case DragEvent.ACTION_DROP:
                System.out.println("drop");
                if (draggedView == null) {
                    draggedView = (View) event.getLocalState();
                }

                // The stored entry is looked up before the target is checked; only the background
                // branch uses it.
                int folderNum = Integer.parseInt(this.draggedView.getTag().toString().replace("folder", ""));
                FolderSerializable fs = SerializerTools.loadFolderSerializable(
                        activity.homePager.getCurrentItem(),
                        activity.getOrientationString(true),
                        activity);
                FolderSerializableItem f = null;
                if (fs != null) {
                    f = fs.folders.get(folderNum);
                }

                // The flags are set at once, during the drop event, while the deletion or move
                // itself is posted to run later.
                if (v.getId() == R.id.trash_icon || v.getId() == R.id.trash_can) {
                        deletedItem = true;
                }

                // Setting -2 rather than -1 keeps the end-of-drag check from showing the folder
                // again; the posted task then stores the real page number.
                if (v.getTag() != null && v.getTag().toString().contains("i")) {
                    // flag a pending move to another page
                    movedToPage = -2;
                }

                // Trash and indicator work runs in a task posted on the dragged view, after this
                // event returns.
                if (v instanceof ImageView) {
                    draggedView.post(new Runnable() {
                        public void run() {
                            if (v.getId() == R.id.trash_icon || v.getId() == R.id.trash_can) {
                                trashHighlight();
                                draggedView.setVisibility(View.GONE);

                                deleteCurrentFolder();
                                trashUnhighlight();
                            } else {
                                if (v.getTag() != null && v.getTag().toString().contains("i")) {
                                    int page = Integer.valueOf(v.getTag().toString().substring(1));
                                    Log.d("LL", "indecator drop into page " + page);

                                    moveToPage(page);

                                    movedToPage = page;
                                }
                            }
                        }
                    });
                } else if (v.getId() == R.id.float_hold_bg) {
                    draggedView = (View) event.getLocalState();

                    VG = activity.getHomePageAt(activity.homePager.getCurrentItem());
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) draggedView.getLayoutParams();

                    // With grid snap the icon is centred in the cell: a cell with left 200 and
                    // width 120 and an iconSize of 80 give leftMargin 200 + 60 - 40 = 220.
                    if (Properties.homePageProp.gridSnap) {
                        Rect rect = VG.touchingWhatRect((int) event.getX(), (int) event.getY());
                        VG.drawThisRect(rect);
                        params.leftMargin = rect.left + (rect.width() / 2) - (Properties.homePageProp.iconSize / 2);
                        params.topMargin = rect.top + (rect.height() / 2) - (Properties.homePageProp.iconSize / 2);
                    } else {
                        // Without snapping the view is centred on the drop point.
                        params.leftMargin = ((int) event.getX() - (draggedView.getWidth() / 2));
                        params.topMargin = ((int) event.getY() - (draggedView.getHeight() / 2));
                    }

                    draggedView.setLayoutParams(params);

                    if (!deletedItem && movedToPage == -1) {
                        draggedView.post(new Runnable() {
                            @Override
                            public void run() {

                                draggedView.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    draggedView = (View) event.getLocalState();

                    // With no stored data the new margins change only the view and are not saved.
                    if (f != null) {

                        f.setLocation(params.leftMargin, params.topMargin, activity);

                        SerializerTools.serializeFolder(activity.homePager.getCurrentItem(), fs, activity.getOrientationString(true), activity);
                    }
                }
                return true;
            default:
                System.out.println("misc");
                break;
        }

        return true;
    }


}
