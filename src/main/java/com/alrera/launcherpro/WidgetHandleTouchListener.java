/*
 * Base for the four resize handle listeners. startResize snapshots the border's layout params and
 * right and bottom edges, cancels the pending border removal, and locks paging and the drawer.
 * saveDimens writes the holderParams margins and the holder's size into the page's serialized
 * widget entry. endResize schedules the border's removal and unlocks everything startResize
 * locked.
 */
package com.alrera.launcherpro;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import fenrafen.HomeSerializable;
import fenrafen.SerializerTools;

@SuppressWarnings("deprecation")
abstract class WidgetHandleTouchListener {
	protected MainActivity context;
	int origBottom, origRight;
	/**
	 * Static, so every handle listener shares the same params; startResize copies them into
	 * holderParams.
	 */
	protected static RelativeLayout.LayoutParams params;
	ViewGroup widgetHolder;
	FrameLayout widgetFrame;
	WidgetDragListener dragListener;
	/**
	 * Static snapshot rebuilt on each startResize and read by saveDimens, which skips saving while
	 * it is null.
	 */
	static RelativeLayout.LayoutParams holderParams;
	protected String orientation;
	int homePageItem;

	/**
	 * Zero when the search bar is hidden on the home page, otherwise Properties.ActionbarSize.
	 */
	int searchbarPadding;


	WidgetHandleTouchListener(int homePage, String orientation, ViewGroup widgetHolder, FrameLayout widgetEditLayout, WidgetDragListener dragListener){
		homePageItem = homePage;
		this.orientation = orientation;
		this.widgetHolder = widgetHolder;
		widgetFrame = widgetEditLayout;
		this.dragListener = dragListener;

		// The border's context is cast to MainActivity.
		context = (MainActivity) widgetEditLayout.getContext();

		if(Properties.appProp.shouldHideOnHome(context)){
			searchbarPadding = 0;   //hide the searchbar
		} else {
			searchbarPadding = Properties.ActionbarSize;    //subtract the actionbar
		}
	}

	abstract void cancelResize();
	abstract void animate();

	/**
	 * shortDelay picks a 10 ms removal over 3 seconds. Clearing resizing after scheduling still
	 * works, since the flag is read only when the timer fires.
	 */
	void endResize(boolean shortDelay){
		widgetHolder.requestLayout();
		if(shortDelay) {
			dragListener.scheduleCancelTimer(true, (String) widgetHolder.getTag());
		}else {
			dragListener.scheduleCancelTimer(false, (String) widgetHolder.getTag());
		}
		dragListener.setResizing(false);
		context.homePager.setPagingEnabled(true);
		context.pager.setPagingEnabled(true);
		context.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED); //unlocked
	}

	// Returns true if home page and orientation remained unchanged
	protected boolean onSamePageAndOrientation() {
		return this.homePageItem == context.homePager.getCurrentItem() && this.orientation.equals(context.orientationString);
	}

	/*
     * Saves new widget dimensions and location to serialized file
     */
	void saveDimens(){
		HomeSerializable home = SerializerTools.loadHomeSerializable(homePageItem, context.getOrientationString(true), context);
		// A tag such as "widget4" gives index 4.
		int widgetIndex = Integer.parseInt(widgetHolder.getTag().toString().replace("widget", ""));
		if(home!=null && home.widgets!=null && holderParams!=null && widgetIndex< home.widgets.size() ) {
			home.widgets.get(widgetIndex).setLocation(holderParams.leftMargin, holderParams.topMargin, context);
			home.widgets.get(widgetIndex).setWidth(widgetHolder.getLayoutParams().width, context);
			home.widgets.get(widgetIndex).setHeight(widgetHolder.getLayoutParams().height, context);
			SerializerTools.serializeHome(homePageItem, home, context.getOrientationString(true), context);
		}
	}

	/**
	 * Disable cancel timer, disable scrolling, and lock drawer.
	 */
	void startResize(){
		// A separate copy, so later edits to params leave this snapshot unchanged.
		holderParams = new RelativeLayout.LayoutParams(params.width, params.height);
		holderParams.leftMargin = params.leftMargin;
		holderParams.topMargin = params.topMargin;
		// For a frame at x = 100 and 300 wide, origRight is 400.
		origRight = (int) (widgetFrame.getX() + widgetFrame.getWidth());
		origBottom = (int) (widgetFrame.getY() + widgetFrame.getHeight());

		// The pending removal is cancelled before resizing is flagged, so the border stays for the
		// whole gesture.
		this.dragListener.cancelCancelTimer();
		dragListener.setResizing(true);
		context.homePager.setPagingEnabled(false);
		context.pager.setPagingEnabled(false);
		context.drawerLayout.closeDrawers();
		context.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED); //locked closed
	}
}
