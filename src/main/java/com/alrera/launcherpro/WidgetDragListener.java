/*
 * Handles drag-and-drop of a widget holder view on a home page. Where the holder is dropped
 * decides the outcome: on the page it is repositioned, on a trash target it is deleted, and on a
 * page indicator it is moved to that page. Each outcome updates the serialized home data for the
 * page and orientation, and keeps the holder tags of the form "widget" plus index in step with
 * list positions. After an in-page drop, ACTION_DRAG_ENDED attaches a resize border whose four
 * handle listeners share this listener's resizing flag and cancel timer. That timer later removes
 * the border through disableResizeLayouts, and cancelDrag restores paging and the action bar.
 */
package com.alrera.launcherpro;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alrera.launcher.view.CustomHomeView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import fenrafen.HomeSerializable;
import fenrafen.HomeWidgetList;
import fenrafen.SerializerTools;

public class WidgetDragListener extends DragListener implements View.OnDragListener {

	/**
	 * The dragged holder taken from the event's local state; it is reassigned on start, location,
	 * drop and end, and read by the posted visibility runnables.
	 */
	private ViewGroup dv;

	/**
	 * Pending timer that removes the resize border; each schedule replaces it and
	 * cancelCancelTimer stops it.
	 */
	private MyTimer cancelTimer;

	/**
	 * Set through setResizing by the handle listeners and checked when the cancel timer fires, so
	 * a border in use is not removed.
	 */
	private boolean resizing = false;

	/**
	 * Resize border inflated on the first in-page drop end, tagged with the holder's tag at that
	 * moment, then reused.
	 */
	private FrameLayout widgetEditFrame;

	/**
	 * Scratch rect refilled by viewToRect on each grid-snapped location event.
	 */
	private Rect appRect;

	/**
	 * Reset on drag start and set by a drop on the page background; together with movedToPage ==
	 * -1 it decides at drag end whether the resize border appears.
	 */
	private boolean droppedInPage;

	/**
	 * Reference to this instance handed to the four resize handle listeners.
	 */
	private WidgetDragListener dragListener = this;
	/**
	 * homePageItem and orientation record where the drag began; onSamePageAndOrientation compares
	 * them with the activity's current page and orientation.
	 */
	private final int homePageItem;

	private final String orientation;

	/**
	 * Static flag shared by all instances; it is cleared directly by clearWidgetDragInProgress or
	 * when dragTimeout runs on the main-thread handler.
	 */
	private static boolean widgetDragInProgress = false;
	private static final Handler dragHandler = new Handler(Looper.getMainLooper());
	private static final Runnable dragTimeout = new Runnable() {
		@Override
		public void run() {
			widgetDragInProgress = false;
		}
	};

	WidgetDragListener(int page, String orientation, MainActivity activity){
		super(activity);
		this.homePageItem = page;
		this.orientation = orientation;
		appRect = new Rect();
	}

	/**
	 * Puts the UI back after a drag: clears the long-press flag, removes every page's resize
	 * border (null tag), restores the action bar for the current pager item, stops the timer,
	 * re-enables paging and hides the grid.
	 */
	private void cancelDrag(){
		AppWidgetLongPress.clearWidgetDragInProgress();
		disableResizeLayouts(activity, null);

		SetupLayouts.setUpActionBar(SetupLayouts.getActionBarType(activity.pager.getCurrentItem(), activity), activity);
		this.cancelCancelTimer();
		activity.pager.setPagingEnabled(true);
		activity.homePager.setPagingEnabled(true);
		VG.enableGrid(false);

		// Showing the holder is posted to its queue, so it runs after the current drag event has
		// been handled.
		if(dv != null){
			dv.post(new Runnable() {

				@Override
				public void run() {
					dv.setVisibility(View.VISIBLE);
				}
			});
		}

	}

	/**
	 * Also removes any pending dragTimeout, so the handler holds no stale callback.
	 */
	public static void clearWidgetDragInProgress() {
		widgetDragInProgress = false;
		dragHandler.removeCallbacks(dragTimeout);
	}

	/**
	 * Removes the currently dragged widget from its original home page and
	 * serialized data. Assumes dv tag is of form "widgetX" where X is index.
	 */
	private void deleteCurrentWidget() {
		HomeSerializable home = SerializerTools.loadHomeSerializable(homePageItem, activity.getOrientationString(true), activity);
		if (dv.getTag().toString().contains("widget")) {
			// For a tag such as "widget3", stripping "widget" leaves 3.
			int widgetIndex = Integer.parseInt(dv.getTag().toString().replace("widget", ""));
			if (home != null && home.widgets != null && widgetIndex < home.widgets.size()){
				// movedToPage stays -1 for a trash drop and holds the target page when reached
				// from moveToPage, which selects between the one-argument remove and remove(index,
				// false).
				if(movedToPage == -1){
				    home.widgets.remove(widgetIndex);
                } else {
                    home.widgets.remove(widgetIndex, false);
                }
				SerializerTools.serializeHome(homePageItem, home, activity.getOrientationString(true), activity);
				// Removing index widgetIndex shifts every later widget down by one, so the views tagged
				// widget(widgetIndex+1) through widget(old size) are renamed to keep tag and list index in
				// step. The loop's upper bound is size()+1 because the list has already shrunk by
				// one.
				for (int r = widgetIndex + 1; r < home.widgets.size() + 1; r++) {
					if (VG.findViewWithTag("widget" + (r)) != null)
						VG.findViewWithTag("widget" + (r)).setTag("widget" + (r - 1));
				}
				// The view leaves the page only after the later tags are renumbered.
				VG.removeView(dv);
			}
		}
	}

	/**
	 * Disables and removes resize layout(s) that are attached to VG layouts.
	 * Also enables scrolling when resize layout is close.
	 */
	@SuppressWarnings("ConstantConditions")
	public static void disableResizeLayouts(final MainActivity activity, String tag){
		// Returns early, leaving paging untouched, if the pager, home pager or its adapter is not
		// yet set.
		if(activity.pager == null) return;
		if(activity.homePager == null) return;
		if(activity.homePager.getAdapter() == null) return;
		for(int i = 0; i < activity.homePager.getAdapter().getCount(); i++){
			CustomHomeView vg;
			vg = activity.getHomePageAt(i);
			// Pages for which getHomePageAt returns null are skipped.
			if (vg == null) continue;

            // On Android Q and later, clears the gesture exclusion band that drag end sets around
            // the widget, restoring system edge gestures.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                vg.setSystemGestureExclusionRects(new ArrayList<>());
            }
			// The border removal is bracketed by disableLayoutChanges and enableLayoutChanges on
			// each page.
			vg.disableLayoutChanges();

			View widgetResizer = vg.findViewById(R.id.widget_resizer_layout);
			// A null tag matches any border; otherwise only a border whose tag equals the given
			// one, such as "widget2" from the cancel timer, is removed. Its handle touch listeners
			// are detached before the border leaves the page.
			if(widgetResizer !=null && (tag == null || widgetResizer.getTag().equals(tag))){
				widgetResizer.setFocusable(false);
				Log.d("LL", "disabling " + tag);
				if(widgetResizer.findViewById(R.id.widget_handel_left) !=null)
					widgetResizer.findViewById(R.id.widget_handel_left).setOnTouchListener(null);
				if(widgetResizer.findViewById(R.id.widget_handel_right) !=null)
					widgetResizer.findViewById(R.id.widget_handel_right).setOnTouchListener(null);
				if(widgetResizer.findViewById(R.id.widget_handel_top) !=null)
					widgetResizer.findViewById(R.id.widget_handel_top).setOnTouchListener(null);
				if(widgetResizer.findViewById(R.id.widget_handel_bottom) !=null)
					widgetResizer.findViewById(R.id.widget_handel_bottom).setOnTouchListener(null);
				if(vg.findViewById(R.id.widget_resizer_layout) !=null)
					vg.removeView(vg.findViewById(R.id.widget_resizer_layout));
			}
			vg.enableLayoutChanges();
		}

		// Re-enables the gestures turned off at drag end and the paging turned off in startResize.
		activity.pager.setGesturesEnabled(true);
		activity.pager.setPagingEnabled(true);
		activity.homePager.setPagingEnabled(true);
	}

	// Returns true if home page and orientation remained unchanged
	private boolean onSamePageAndOrientation() {
		return this.homePageItem == activity.homePager.getCurrentItem() && this.orientation.equals(activity.orientationString);
	}

	void cancelCancelTimer(){
		if(cancelTimer!=null) cancelTimer.cancel();
	}

	// True while a resize handle is being dragged
	boolean isResizing() {
		return resizing;
	}

	// Move widget to the specified page
	@Override
	void moveToPage(int page) {
		// Appends the dragged widget's entry from the origin page to the end of the target page's
		// list, saves the target, and builds its view there at the new last index. It then calls
		// deleteCurrentWidget to drop the entry from the origin and renumber tags. For example, a
		// target holding 2 widgets receives this one at index 2.
		HomeSerializable homeToDrag = SerializerTools.loadHomeSerializable(homePageItem, activity.getOrientationString(true), activity);

		if (activity.editFolder != null) {
			activity.editFolder.dismissPopupWindow();
			activity.editFolder = null;
		}

		HomeSerializable newHome = SerializerTools.loadHomeSerializable(page, activity.getOrientationString(true), activity);

		// A page with no saved data or no widget list starts empty, so the append has a list to go
		// into.
		if (newHome == null) newHome = new HomeSerializable();
		if (newHome.widgets == null) newHome.widgets = new HomeWidgetList();

		// Returns before the target is written when the origin has no widget data.
		if (homeToDrag == null || homeToDrag.widgets == null){
		    return;
        }

		int widgetIndex;
		try {
			widgetIndex = Integer.parseInt(dv.getTag().toString().replace("widget", ""));
		} catch (NumberFormatException e) {
			Log.e("WidgetDragListener", "Invalid widget index format", e);
			return;
		}

		if (widgetIndex < 0 || widgetIndex >= homeToDrag.widgets.size()) {
			Log.e("WidgetDragListener", "Widget index out of bounds: " + widgetIndex);
			return;
		}

		newHome.widgets.add(homeToDrag.widgets.get(widgetIndex));
		SerializerTools.serializeHome(page, newHome, activity.getOrientationString(true), activity);
		// The view is built after the target file is saved, using the same index the entry
		// received.
		newHome.widgets.get(newHome.widgets.size() - 1).makeAndAddWidget(activity.getHomePageAt(page), newHome.widgets.size() - 1, activity);

		deleteCurrentWidget();
	}

	/**
	 * The page background (float_hold_bg), the trash targets, the page indicator images and
	 * move_down_icon all route here, and v tells which one got the event. Returning true keeps
	 * each target receiving the rest of the drag.
	 */
	@Override
	public boolean onDrag(View v, DragEvent event) {
		Log.d("LL", "movedToPage=" + movedToPage);

		// Only LinearLayout holders are handled; any other drag is accepted but ignored.
		if (!(event.getLocalState() instanceof LinearLayout))
			return true;

		//stop allowed app and widget dragging to other pages
		if (!onSamePageAndOrientation() && movedToPage == -1)
			return true;

		RelativeLayout.LayoutParams holderParams;

		// Handle various events for drag and drop:
		switch (event.getAction()) {
			// Clears the drop and move state; only the page background then hides the holder,
			// shows the trash bar, stops paging and turns on the grid when snapping is enabled.
			case DragEvent.ACTION_DRAG_STARTED:
				droppedInPage = false;
				movedToPage = -1; //dont move pages by default

				VG = activity.getHomePageAt(activity.homePager.getCurrentItem());

				dv = (LinearLayout) event.getLocalState();
				if (v.getId() == R.id.float_hold_bg) {

					dv.setVisibility(View.INVISIBLE);
					SetupLayouts.setUpActionBar(SetupLayouts.ACTIONBAR_TRASH, activity);
					activity.homePager.setPagingEnabled(false);//disable paging while draging widget
					activity.pager.setPagingEnabled(false);
					if (Properties.homePageProp.widgetGridSnap)
						VG.enableGrid(true);

					// When the search bar is hidden on the home page, the trash icon inside the
					// background is used. Otherwise the action bar's trash_can receives a new
					// listener bound to the same page and orientation.
					if (Properties.appProp.shouldHideOnHome(activity)) {
						v.findViewById(R.id.trash_icon).setVisibility(View.VISIBLE);
					} else {
						SetupLayouts.setUpActionBar(SetupLayouts.ACTIONBAR_TRASH, activity);
						activity.actionBar.getCustomView().findViewById(R.id.trash_can).setOnDragListener(new WidgetDragListener(homePageItem, orientation, activity));
					}
					v.findViewById(R.id.move_down_icon).setVisibility(View.VISIBLE);

				}
				break;
			// Leaving the starting page or orientation mid-drag cancels. With grid snap, the
			// target rect is outlined on the page.
			case DragEvent.ACTION_DRAG_LOCATION:

				if (v.getId() == R.id.float_hold_bg) {
					if(!onSamePageAndOrientation()){
						cancelDrag();
						break;
					}
					if (dv == null)
						dv = (LinearLayout) event.getLocalState();
					// Half a cell is added to the probe point: with finger x = 500, widget width
					// 300 and half-cell 50, probe x = 500 - 150 + 50 = 400, and values below 3 are
					// raised to 3.
					int widthFix = VG.touchingWhatRect(5, 5).width() / 2;
					int heightFix = VG.touchingWhatRect(5, 5).height() / 2;
					if (Properties.homePageProp.widgetGridSnap) {
						appRect = viewToRect(dv, appRect);

						Rect newRect = VG.touchingWhatRect(Math.max((int) event.getX() - dv.getWidth() / 2 + widthFix, 3), Math.max((int) event.getY() - dv.getHeight() / 2 + heightFix, 3));
						// The rect takes the widget's size and is shifted back inside the page: on
						// a 1080-wide page, left 900 with width 300 is offset by -120 to left 780.
						newRect.right = newRect.left + dv.getWidth();
						newRect.bottom = newRect.top + dv.getHeight();
						if (newRect.left + dv.getWidth() > VG.getWidth()) {
							newRect.offset(VG.getWidth() - (newRect.left + dv.getWidth()), 0);
						}
						if (newRect.top + dv.getHeight() > VG.getHeight()) {
							newRect.offset(0, VG.getHeight() - (newRect.top + dv.getHeight()));
						}

						VG.drawThisRect(newRect);

					}
				}
				break;
			// A drop counts only on the starting page and orientation; anywhere else it cancels.
			case DragEvent.ACTION_DROP:
				if (onSamePageAndOrientation()) {
					dv = (LinearLayout) event.getLocalState();//the dragged item
					VG = activity.getHomePageAt(homePageItem);
					holderParams = (RelativeLayout.LayoutParams) dv.getLayoutParams();

					int widthFix = VG.touchingWhatRect(5, 5).width() / 2;
					int heightFix = VG.touchingWhatRect(5, 5).height() / 2;
					if (v.getId() == R.id.trash_icon || v.getId() == R.id.trash_can) {
						// deletedItem is checked later so a trashed holder is not shown again.
						deletedItem = true;
					}
					if (v instanceof ImageView) {
						if (v.getId() == R.id.trash_icon || v.getId() == R.id.trash_can) {
							trashHighlight();
							dv.setVisibility(View.INVISIBLE);
							deleteCurrentWidget();
							trashUnhighlight();
						} else if (v.getTag() != null && v.getTag().toString().contains("i")) {
							int page = Integer.valueOf(v.getTag().toString().substring(1));
							Log.d("LL", "indecator drop into page " + page);

							movedToPage = page;
							moveToPage(page);
						}
					} else if (v.getId() == R.id.float_hold_bg) {
						droppedInPage = true;

						if (Properties.homePageProp.widgetGridSnap) {

							Rect newRect = VG.touchingWhatRect(Math.max((int) event.getX() - dv.getWidth() / 2 + widthFix, 3), Math.max((int) event.getY() - dv.getHeight() / 2 + heightFix, 3));
							if (newRect.left + dv.getWidth() > VG.getWidth()) {
								newRect.offset(VG.getWidth() - (newRect.left + dv.getWidth()), 0);
							}
							if (newRect.top + dv.getHeight() > VG.getHeight()) {
								newRect.offset(0, VG.getHeight() - (newRect.top + dv.getHeight()));
							}
							holderParams.leftMargin = newRect.left;
							holderParams.topMargin = newRect.top;
						} else {
							// Centres the holder on the drop point, e.g. x = 500 with width 300
							// gives leftMargin 350, before clamping to the page.
							holderParams.leftMargin = (int) event.getX() - dv.getWidth() / 2;
							holderParams.topMargin = ((int) event.getY() - dv.getHeight() / 2);


							if (holderParams.leftMargin + dv.getWidth() > VG.getWidth()) {
								holderParams.leftMargin = VG.getWidth() - dv.getWidth(); //prevent app from going off the edge of the screen
							}
							// The left and top edges are clamped to zero, so a drop near them keeps
							// the widget on the page.
							if (holderParams.leftMargin < 0) {
								holderParams.leftMargin = 0;
							}
							if (holderParams.topMargin < 0) {
								holderParams.topMargin = 0;
							}
							if (holderParams.topMargin + dv.getHeight() > VG.getHeight()) {
								holderParams.topMargin = VG.getHeight() - dv.getHeight(); //prevent app from going off the edge of the screen
							}
						}
						dv.setLayoutParams(holderParams);
						// The holder reappears only if it stayed on this page and was not trashed.
						if (!deletedItem && movedToPage == -1)
							dv.post(new Runnable() {
								@Override
								public void run() {
									dv.setVisibility(View.VISIBLE);
								}
							});
						System.out.println("drop");
						dv = (LinearLayout) event.getLocalState();//the dragged item
						// Saves the new margins into the widget's entry; the break skips
						// cancelDrag, which runs only when the index or tag does not match an
						// entry.
						HomeSerializable home = SerializerTools.loadHomeSerializable(homePageItem, activity.getOrientationString(true), activity);
						if (home != null && home.widgets != null){
							int widgetIndex = Integer.parseInt(dv.getTag().toString().replace("widget", ""));
							if (home.widgets != null && widgetIndex < home.widgets.size() && dv.getTag().toString().contains("widget")) {
								home.widgets.get(widgetIndex).setLocation(holderParams.leftMargin, holderParams.topMargin, activity);
								SerializerTools.serializeHome(homePageItem, home, activity.getOrientationString(true), activity);
								break;
							}
							cancelDrag();
						}
					}
				} else {
					cancelDrag();
				}
				break;
			// Every registered target gets this event and detaches itself.
			case DragEvent.ACTION_DRAG_ENDED:
				AppWidgetLongPress.clearWidgetDragInProgress();
				cancelDrag();

				v.setOnDragListener(null);  //stop registering drag events once ended

				// The indicator whose page matches movedToPage, e.g. tag "i2" with movedToPage 2,
				// switches the home pager to that page.
				if(movedToPage!=-1 && v.getTag()!=null && v.getTag().toString().contains("i")) {
					if (Integer.valueOf(v.getTag().toString().substring(1)) == movedToPage) {
						activity.homePager.setCurrentItem(movedToPage);
					}
				}

				// Only the page background tears down the drag: grid off, action bar and paging
				// restored, and the background overlay removed from the page.
				if (v.getId() == R.id.float_hold_bg) {
					System.out.println("end");
					VG.enableGrid(false);
					SetupLayouts.setUpActionBar(SetupLayouts.getActionBarType(activity.pager.getCurrentItem(), activity), activity);
					dv = (LinearLayout) event.getLocalState();//the dragged item
					activity.pager.setPagingEnabled(true);
					activity.homePager.setPagingEnabled(true);
					if (!deletedItem && movedToPage == -1) {
						dv.post(new Runnable() {
							@Override
							public void run() {
								dv.setVisibility(View.VISIBLE);
							}
						});
					}

					try {
						VG.findViewById(R.id.float_hold_bg).setOnDragListener(null);
					} catch (Exception ignored) {
						//ignore error
					}

					VG.removeView(VG.findViewById(R.id.float_hold_bg));
					// After an in-page drop, the border is placed at the holder's size and
					// margins; any earlier border or stale copy of this frame is removed first, so
					// one remains.
					if (droppedInPage && movedToPage == -1) {

						if (widgetEditFrame == null) {
							widgetEditFrame = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.widget_resize_border, null);
							widgetEditFrame.setTag(dv.getTag());
						}

						holderParams = (RelativeLayout.LayoutParams) dv.getLayoutParams();


						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dv.getWidth(), dv.getHeight());
						params.leftMargin = holderParams.leftMargin;
						params.topMargin = holderParams.topMargin;
						if (VG.findViewById(R.id.widget_resizer_layout) != null) {
							VG.removeView(VG.findViewById(R.id.widget_resizer_layout));
						}
						if (VG.indexOfChild(widgetEditFrame) > -1) {
							VG.removeView(widgetEditFrame);
						}
						VG.addView(widgetEditFrame, params);

						(widgetEditFrame.findViewById(R.id.widget_handel_left)).setOnTouchListener(new WidgetHandleTouchListenerLeft(dragListener, widgetEditFrame, params, dv, homePageItem, orientation));
						(widgetEditFrame.findViewById(R.id.widget_handel_right)).setOnTouchListener(new WidgetHandleTouchListenerRight(dragListener, widgetEditFrame, params, dv, homePageItem, orientation));
						(widgetEditFrame.findViewById(R.id.widget_handel_top)).setOnTouchListener(new WidgetHandleTouchListenerTop(dragListener, widgetEditFrame, params, dv, homePageItem, orientation));
						(widgetEditFrame.findViewById(R.id.widget_handel_bottom)).setOnTouchListener(new WidgetHandleTouchListenerBottom(dragListener, widgetEditFrame, params, dv, homePageItem, orientation));

						// On Q and later, a full-width band over the widget's vertical span is
						// excluded from system gestures, so edge touches in that band reach the
						// handles.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							ArrayList<Rect> rectList = new ArrayList<>();
							Rect rect = new Rect();
							rect.left = 0;
							rect.right = VG.getWidth();
							rect.top = dv.getTop();
							rect.bottom = dv.getBottom();
							rectList.add(rect);
							VG.setSystemGestureExclusionRects(rectList);
						}
						// Pager gestures stay off until disableResizeLayouts turns them back on.
						activity.pager.setGesturesEnabled(false);

						// The border is removed after 3 seconds unless a resize is running then.
						scheduleCancelTimer(false, (String) dv.getTag());
					}
				}
				break;
			// Entering a trash target highlights it, while entering an indicator shows the
			// indicators and marks it current. Entering move_down_icon shows the indicators, and
			// entering the page hides them on N and later.
			case DragEvent.ACTION_DRAG_ENTERED:
				System.out.println("entered");

				if (v instanceof ImageView) {
					if (v.getId() == R.id.trash_icon || v.getId() == R.id.trash_can) {
						trashHighlight();
					} else if (v.getTag() != null && v.getTag().toString().contains("i")) {
						showIndicators();
						Log.d("LL", "indecator entered");
						inIndicator = true;

						((ImageView) v).setImageResource(R.drawable.ic_pageindicator_current);
						v.setBackgroundColor(Color.GRAY);
						if (activity.editFolder != null) {
							activity.editFolder.dismissPopupWindow();
							activity.editFolder = null;
						}
					}
				} else if (v.getId() == R.id.float_hold_bg) {
					Log.d("LL", "entered home screen");
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)hideIndicators();
				} else if (v.getId() == R.id.move_down_icon) {
					showIndicators();
					if (activity.editFolder != null) {
						activity.editFolder.dismissPopupWindow();
						activity.editFolder = null;
					}
				}
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				if (v.getId() == R.id.trash_icon || v.getId() == R.id.trash_can) {
					Log.d("LL", "exited delete icon");
					trashUnhighlight();
				} else if (v.getTag() != null && v.getTag().toString().contains("i")) {
					Log.d("LL", "indecator exited");

					((ImageView) v).setImageResource(R.drawable.ic_pageindicator_default);
					v.setBackgroundColor(Color.TRANSPARENT);
				} else if (v.getId() == R.id.float_hold_bg) {
					Log.d("LL", "exited home screen");
				} else if (v.getId() == R.id.move_down_icon) {
					// Below N, the indicators hide when the drag leaves move_down_icon; on N and
					// later they hide on entering the page instead.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        hideIndicators();
                    }
					Log.d("LL", "side targets exit");
				}

				System.out.println("exit");
				break;
			// All six DragEvent actions are handled above, so only another action value reaches
			// here and cancels.
			default:
				cancelDrag();
				break;
		}
		return true;
	}

	/**
	 * Schedules removal of the resize layout with the given tag: after 10 ms
	 * when noDelay is set, otherwise after 3 seconds. Nothing is removed
	 * while a resize is in progress.
	 */
	void scheduleCancelTimer(boolean noDelay, String tag){
		if(cancelTimer!=null){
			cancelTimer.cancel();
		}

		int delay = noDelay ? 10 : 3000;
		// Each call replaces the earlier timer, so only the latest tag is pending.
		cancelTimer = new MyTimer(tag);
		cancelTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the timer's thread, so the view removal is posted to the UI
				// thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						//if we are not currently resizing layout then disable resize layout
						if(!resizing) {
							disableResizeLayouts(activity, cancelTimer.getTag());
						}

					}
				});

			}
		}, delay);
	}

	// Sets a mutable copy of the bitmap as the home page's preview drawable.
	void setPreview(Bitmap bmp) {
		// A null bitmap leaves the preview unchanged.
		if(bmp != null) {
			VG = activity.getHomePageAt(homePageItem);
			VG.setDrawable(bmp.copy(Bitmap.Config.ARGB_8888, true), true);
		}
	}

	void setResizing(boolean param){
		resizing = param;
	}

	/**
	 * Timer that carries the tag of the border it is to remove.
	 */
	class MyTimer extends Timer{
		String tag;
		MyTimer(String tag){
			this.tag = tag;
		}

		public String getTag(){
			return tag;
		}
	}
}
