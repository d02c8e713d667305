/*
 * Builds the view for one folder in the constructor, and openFolder then shows that view in a
 * PopupWindow stored on the activity, so the constructor's work must come first. The folder's apps
 * come from item.apps and fill a DynamicGridView. The grid has drop, click and long-click
 * listeners, and the label EditText is read from folderSerializable.folders at index numFolder.
 * Properties.folderProp.foldermode sets the layout size, the popup size, the animations and where
 * the popup sits. Opening also runs a 0–100 tint over 400 ms and hides the action bar controls
 * once that delay has passed.
 */
package com.alrera.launcherpro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.alrera.launcher.arrangeablegrid.DynamicGridView;

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableItem;

import tools.Tools;

/**
 * Builds the view of a folder and shows it in a PopupWindow.
 */
class FolderWindow {

    /**
     * Root view built by the constructor; openFolder wraps this same instance in the popup.
     */
    private LinearLayout folderHolder;
    private MainActivity activity;
    /**
     * numFolder is both the index into folderSerializable.folders for the label and the folder
     * number passed to every grid listener.
     */
    FolderWindow(FolderSerializableItem item, final FolderSerializable folderSerializable, int numFolder, MainActivity activity) {
        this.activity = activity;
        // Inflated without a parent, so only the layout params set below on folder_holder_layout
        // decide its size.
        LinearLayout folderHolder = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.app_folder_holder, null);
        final FolderGridAdapter folderAdapter = new FolderGridAdapter(activity, item.apps, Properties.folderProp.numColumns);
        final DynamicGridView folderGrid = (DynamicGridView) folderHolder.findViewById(R.id.folder_holder_grid);
        LinearLayoutCompat titleHolder = (LinearLayoutCompat) folderHolder.findViewById(R.id.title_holder);
        // One listener instance is handed to the adapter here and set on the grid further down, so
        // both sources of long-clicks reach the same object.
        FolderGridItemLongClickListener folderLongClickListener = new FolderGridItemLongClickListener(folderGrid, numFolder, folderAdapter,titleHolder,activity,null);
        folderAdapter.addFolderGridItemLongClickListener(folderLongClickListener);


        folderHolder.findViewById(R.id.folder_holder_layout).setBackgroundColor(Properties.folderProp.foldercolor);
        folderGrid.setOnDropListener(new FolderGridItemDropListener(folderAdapter,numFolder,folderGrid,folderSerializable,activity));
        folderGrid.setOnItemClickListener(new FolderGridItemClickListener(numFolder,activity,null));
        // A BitmapDrawable with no bitmap draws nothing, so pressed grid items show no selector
        // highlight.
        folderGrid.setSelector(new BitmapDrawable());
        // Uses the same numColumns value the adapter was built with, so the adapter and the grid
        // agree on the layout.
        folderGrid.setNumColumns(Properties.folderProp.numColumns);
        folderGrid.setAdapter(folderAdapter);
        folderGrid.setOnItemLongClickListener(folderLongClickListener);

        // Mode 0 fills the parent and mode 1 is full width with wrapped height; any other value
        // gives a square.
        if(Properties.folderProp.foldermode == 0) {
            folderHolder.findViewById(R.id.folder_holder_layout).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        } else if(Properties.folderProp.foldermode == 1) {
            folderHolder.findViewById(R.id.folder_holder_layout).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            // Square side: in landscape take height minus numtodp(30), otherwise width, then
            // subtract numtodp(70); at a density where numtodp(n) is n, 1920x1080 gives
            // 1080-30-70=980 and 1080x1920 gives 1080-70=1010.
            Display display = activity.getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();
            int size;
            if(height<display.getWidth()) {
                size = display.getHeight()-Properties.numtodp(30,activity);
            } else
                size = width;
            size = size -Properties.numtodp(70,activity);

            folderHolder.findViewById(R.id.folder_holder_layout).setLayoutParams(new LinearLayout.LayoutParams(size, size));

        }


        ((EditText)folderHolder.findViewById(R.id.folder_holder_label)).setTextColor(Color.WHITE);
        ((EditText)folderHolder.findViewById(R.id.folder_holder_label)).setText(folderSerializable.folders.get(numFolder).label);

        folderHolder.findViewById(R.id.folder_holder_label).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled, so Enter or Back hides the keyboard and clears focus
                // once per press rather than again on key-up. Only those two keys are consumed;
                // every other key goes on to the label.
                if(event.getAction()== KeyEvent.ACTION_DOWN) {
                    if(keyCode== KeyEvent.KEYCODE_ENTER||keyCode==KeyEvent.KEYCODE_BACK) {
                        MainActivity.imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        v.clearFocus();
                    }
                }

                return keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        // Assigned only after the whole view is wired, and returned by getFolderHolder.
        this.folderHolder = folderHolder;
    }

    LinearLayout getFolderHolder() {
        return folderHolder;
    }

    /**
     * view is only the anchor passed to showAtLocation; desktop is forwarded to every
     * folderTintLauncher call.
     */
    void openFolder(final View view, final boolean desktop) {


        // Each branch replaces whatever PopupWindow activity.popup held before.
        if(Properties.folderProp.foldermode == 0) {
            // full-screen
            activity.popup = new PopupWindow(folderHolder, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        } else if(Properties.folderProp.foldermode == 2) {
            // center
            activity.popup = new PopupWindow(folderHolder, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        } else if(Properties.folderProp.foldermode == 1) {
            // bottom
            activity.popup = new PopupWindow(folderHolder, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }


        // Full-screen and bottom modes slide in from the bottom; the centered square grows and
        // fades in.
        if(Properties.folderProp.foldermode == 0 || Properties.folderProp.foldermode == 1) {
            folderHolder.startAnimation(AnimationUtils.loadAnimation(activity,R.anim.slide_in_bottom));
            activity.popup.setAnimationStyle(R.style.PopupAnim1);
        } else {
            folderHolder.startAnimation(AnimationUtils.loadAnimation(activity,R.anim.abc_grow_fade_in_from_bottom));
            activity.popup.setAnimationStyle(R.style.Animation_AppCompat_DropDownUp);

        }

        // Focusable so the label EditText inside the popup can take keyboard input.
        activity.popup.setFocusable(true);
        // With no popup background, the color set on folder_holder_layout is the only visible
        // background.
        activity.popup.setBackgroundDrawable(null);

        // One delay value drives both the handler and the animator, so the action bar controls are
        // hidden as the tint reaches 100.
        int delayTime = 400;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.actionBarControls.hideNew(false);
            }
        },delayTime);

        // Each animated integer from 0 to 100 goes to folderTintLauncher; the end listener applies
        // 100 once more so the tint ends at its full value.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0,100);
        valueAnimator.setDuration(delayTime).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Tools.folderTintLauncher((Integer) (animation.getAnimatedValue()), desktop, activity);
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Tools.folderTintLauncher(100,desktop,activity);
            }
        });
        valueAnimator.start();
        // Only bottom mode is anchored to the screen bottom; the other modes are centered.
        if (Properties.folderProp.foldermode != 1) {
            activity.popup.showAtLocation(view, Gravity.CENTER, 0, 0);
        } else {
            activity.popup.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Runs when the garbage collector reclaims the object and only logs it.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.d("LL", "FolderWindow disposed");
    }
}
