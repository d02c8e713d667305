/*
 * Detects quick vertical flicks on the favorites drag-sort list and runs them as named gestures
 * through Tools.runGesture on the hosting MainActivity. onTouchEvent records start point, time and
 * estimated scroll on ACTION_DOWN, and gestureUD compares them on ACTION_UP to pick down or up.
 * Every event still reaches DragSortListView, so dragging and scrolling are unchanged.
 */
package com.alrera.launcher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Properties;

import com.mobeta.android.dslv.DragSortListView;

import tools.Tools;

public class FavoritesDragSortListView extends DragSortListView {

	public FavoritesDragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void gDown() {
		Tools.runGesture("favgesturedown", (MainActivity)getContext());
	}

	public void gUp() {
		Tools.runGesture("favgestureup", (MainActivity)getContext());
	}

	float startY;
	float startX;
	long startTime;
	int scrollY;

	public void gestureUD(MotionEvent event) {

		// A down flick needs more than 30 numtodp units of downward travel within 300 ms and under
		// 100 units sideways; the up branch mirrors this with a negative threshold.
		if (event.getY() - startY > Properties.numtodp(30, getContext()) && System.currentTimeMillis() - startTime < 300 && Math.abs(event.getX() - startX) < Properties.numtodp(100, getContext())) {
			// Only fires if the list scrolled less than 40 units since ACTION_DOWN, so a flick
			// that really scrolled the list is not a gesture.
			if (Math.abs(scrollY - getScrollPos()) < Properties.numtodp(40, getContext())) {
				gDown();
			}

		}

		else if (event.getY() - startY < -Properties.numtodp(30, getContext()) && System.currentTimeMillis() - startTime < 300 && Math.abs(event.getX() - startX) < Properties.numtodp(100, getContext())
				&& Math.abs(scrollY - getScrollPos()) < Properties.numtodp(40, getContext())) {
			gUp();
		}

	}

	public int getScrollPos() {
		View current;
		int position;
		int height;

		int top = 0;

		if (getCount() > 0) {
			current = getChildAt(0);
			position = getFirstVisiblePosition();
			height = current.getHeight();

			// Assumes every row is as tall as the first visible child: first position 3, height
			// 100, top -20 gives 3*100+20 = 320.
			top = (position * height) + (-current.getTop());
		}

		return top;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startY = event.getY();
			startX = event.getX();
			scrollY = getScrollPos();
			startTime = System.currentTimeMillis();
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			gestureUD(event);
		}

		return super.onTouchEvent(event);
	}

}
