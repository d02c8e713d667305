/*
 * Base drag handling for one launcher home page. The constructor captures the page showing at that
 * moment, loads that page's folder data for the current orientation and resets the shared static
 * flags. During a drag, folderEdgeDetect hit-tests the pointer against each folder icon, swapping
 * in a selection drawable and restoring cached originals. The trash methods switch a red warning
 * on and off, the indicator methods slide a side strip in and out, and subclasses supply
 * moveToPage.
 */
package com.alrera.launcherpro;

import android.animation.LayoutTransition;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.alrera.launcher.view.CustomHomeView;

import fenrafen.FolderSerializable;
import fenrafen.SerializerTools;

public abstract class DragListener  {
	/**
	 * Page view taken in the constructor; the later methods act on this page even if the pager has
	 * moved since.
	 */
	CustomHomeView VG;
	protected MainActivity activity;
	boolean addedToFolder;
	/**
	 * Static, so shared by all listeners; hideIndicators only animates while this is true, and it
	 * clears it.
	 */
	static boolean inIndicator;
	/**
	 * Original folder icons by folder index, filled on the first folderEdgeDetect call. Its length
	 * is fixed then, so numFolders must already be set.
	 */
	Drawable[] folderTempBitmap;
	/**
	 * Reset to -1 by each constructor call, meaning no page move yet.
	 */
	static int movedToPage;
	/**
	 * Index of the folder last hit; when hit squares overlap, the highest index wins.
	 */
	protected int folderNum;
	static boolean deletedItem;
	/**
	 * Not set here; while it is 0, folderEdgeDetect checks nothing and returns false.
	 */
	int numFolders;
	protected FolderSerializable pageFolders;
	
	DragListener(MainActivity activity) {
		this.VG =  activity.getHomePageAt(activity.homePager.getCurrentItem());
		this.activity = activity;
		pageFolders = SerializerTools.loadFolderSerializable(
				activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
		// Static, so each new listener clears what an earlier drag left behind.
		DragListener.deletedItem=false;
		DragListener.movedToPage=-1;
		addedToFolder = false;
	}
	
	
	/**
	 * Returns true when the point lies strictly inside some folder's icon square. With iconSize
	 * 100 and folder x 200, the centre is 250: x 290 gives 40 < 50 (hit), while x 310 gives 60
	 * (miss); y is tested the same way.
	 */
	boolean folderEdgeDetect(final DragEvent event) {
		
		boolean matches = false;
		// A slot stays null when its view is missing, and restoring skips null slots. Once the
		// array exists it is never rebuilt, even after the early null-page return.
		if (folderTempBitmap == null) {
			folderTempBitmap = new Drawable[numFolders];
                for (int i = 0; i < numFolders; i++) {
                    View homePage = activity.getHomePageAt(activity.homePager.getCurrentItem());
                    if (homePage == null) {
                        Log.e("DragListener", "HomePage is null for current item: " + activity.homePager.getCurrentItem());
                        return false;
                    }
                    View v = homePage.findViewWithTag("folder" + i);
                    if (v != null) {
                        ImageButton iconView = v.findViewById(R.id.home_item_icon);
                        folderTempBitmap[i] = iconView.getDrawable();
                    } else {
                        Log.e("DragListener", "No view found with tag: folder" + i);
                    }
                }
		}

		for (int i = 0; i < numFolders; i++) {
			View v = activity.getHomePageAt(
					activity.homePager.getCurrentItem()).findViewWithTag("folder" + i);
			if (v != null) {
				if (Math.abs(event.getX() - (pageFolders.folders.get(i).getxLocation(activity)+Properties.homePageProp.iconSize/2)) < Properties.homePageProp.iconSize/2
						&& Math.abs(event.getY()
								- pageFolders.folders.get(i).getyLocation(activity)
								- Properties.homePageProp.iconSize / 2) < Properties.homePageProp.iconSize / 2) {
					// Styles 0, 3 and 4 share the circle drawable; any other style leaves 0, so
					// nothing is highlighted and the method returns false.
					int drawable = 0;
					switch (Properties.folderProp.folderStyle) {
					case 0:
						drawable = R.drawable.folder_circle_select;
						break;
					case 1:
						drawable = R.drawable.folder_square_select;
						break;
					case 2:
						drawable = R.drawable.folder_triangle_select;
						break;
					case 3:
						drawable = R.drawable.folder_circle_select;
						break;
					case 4:
						drawable = R.drawable.folder_circle_select;
						break;
					}
					if(drawable!=0){
						ImageButton iconView = (ImageButton) v.findViewById(R.id.home_item_icon);
						iconView.setImageResource(drawable);
						matches = true;
						folderNum = i;

					}
				} else {
					// Puts back the cached icon once the pointer leaves this folder's square.
					if(folderTempBitmap[i]!=null){
						ImageButton iconView = (ImageButton) v.findViewById(R.id.home_item_icon);

						iconView.setImageDrawable(folderTempBitmap[i]);
					}
					
				}

			}
		}

			
			if (matches) {

				return true;
			} else {
				return false;
			}

		
	}
	
	abstract void moveToPage(int page);
	
	/**
	 * Copies the view's layout bounds in parent coordinates into the caller's Rect and returns
	 * that same object.
	 */
	Rect viewToRect(View v, Rect mDirtyRect) {
		mDirtyRect.left = v.getLeft();
		mDirtyRect.right = v.getRight();
		mDirtyRect.top = v.getTop();
		mDirtyRect.bottom = v.getBottom();
		return mDirtyRect;
	}
	
	void trashHighlight() {
        // Paired with trashUnhighlight, which turns the DISAPPEARING transition back on.
        VG.getLayoutTransition().disableTransitionType(
                LayoutTransition.DISAPPEARING);

        // On a hide-on-home setup only the trash icon turns red; otherwise the action bar turns
        // red, and the status bar tint too when searchbarStyle is 2.
        if(Properties.appProp.shouldHideOnHome(activity)){
            ImageView trashIcon=VG.findViewById(R.id.trash_icon);
            trashIcon.setColorFilter(Color.RED);
        }else{

            if(Properties.appProp.shouldHideOnHome(activity)&&activity.tintManager!=null){
            activity.tintManager.setTintAlpha(0.5f);
        }
        activity.actionBarControls.setColor(activity.getResources().getColor(R.color.holo_red_light));
        if(activity.tintManager!=null&&Properties.appProp.searchbarStyle==2)
        activity.tintManager.setStatusBarTintColor(activity.getResources().getColor(R.color.holo_red_light));
        }

	}
	
	void trashUnhighlight() {
        VG.getLayoutTransition().enableTransitionType(
                LayoutTransition.DISAPPEARING);


        if(Properties.appProp.shouldHideOnHome(activity)){
            ImageView trashIcon=VG.findViewById(R.id.trash_icon);
            trashIcon.setColorFilter(Color.WHITE);
        }else{


            // Clears the status tint alpha when the search bar is hidden on home.
            if(Properties.appProp.hideSearchbarHome&&activity.tintManager!=null){
            activity.tintManager.setTintAlpha(0.0f);
        }
        // Brings back the configured action bar colour.
        activity.actionBarControls.setColor(Properties.appProp.actionBarColor);
        if(activity.tintManager!=null&&Properties.appProp.searchbarStyle==2)
        activity.tintManager.setStatusBarTintColor(Properties.appProp.actionBarColor);
        }

	}
	
	void hideIndicators() {
		if(VG==null)
			return;

        final View indicatorsHolder=VG.findViewById(R.id.move_down_icon);
        // Runs only while the strip is visible or faded and inIndicator is set; clearing the flag
        // first stops repeated calls from restarting the slide-out.
        if(indicatorsHolder!=null&&( indicatorsHolder.getVisibility()!=View.INVISIBLE||indicatorsHolder.getAlpha()!=1.0f)&&inIndicator){
            Log.d("LL", "animation started to close indicators");
            inIndicator=false;

            ViewGroup.LayoutParams params=indicatorsHolder.getLayoutParams();
            params.width=Properties.numtodp(20, activity);
            indicatorsHolder.setLayoutParams(params);
            indicatorsHolder.post(new Runnable() {
                @Override
                public void run() {

                    // A view that is still animating keeps being drawn after it turns invisible,
                    // so the slide-out still plays.
                    indicatorsHolder.setVisibility(View.INVISIBLE);
                }
            });

            Animation slideDown = AnimationUtils.loadAnimation(VG.getContext(),
                    R.anim.push_right_out_80);
            indicatorsHolder.startAnimation(slideDown);
        }
    }

    void showIndicators() {
		if(VG==null)
			return;

        final View indicatorsHolder=VG.findViewById(R.id.move_down_icon);

        if(indicatorsHolder!=null){
            // Already fully shown, so no second slide-in.
            if(indicatorsHolder.getVisibility()==View.VISIBLE && indicatorsHolder.getAlpha()==1.0f){
                Log.d("LL", "side targets already visible");
                return;
            }

            final ViewGroup.LayoutParams params=indicatorsHolder.getLayoutParams();
            params.width=Properties.numtodp(30, activity);
            indicatorsHolder.setLayoutParams(params);
            // Full opacity, so the next call sees the holder as shown and skips.
            indicatorsHolder.setAlpha(1.0f);

            indicatorsHolder.post(new Runnable() {
                @Override
                public void run() {
                    indicatorsHolder.setVisibility(View.VISIBLE);
                }
            });

            Animation slideUp = AnimationUtils.loadAnimation(VG.getContext(),
                    R.anim.push_left_in);
            indicatorsHolder.startAnimation(slideUp);
            Log.d("LL", "side targets enter");


        }
    }


	
}
