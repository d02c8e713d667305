/*
 * ViewPager for home screens whose paging can be switched off, and which runs a configured gesture
 * on a quick horizontal fling past the first or last page. Both touch hooks record the down
 * position and time and check the fling on up, then pass the event to ViewPager only while paging
 * is on.
 */
package com.alrera.launcher.view;

import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Properties;

import tools.Tools;

/**
 * This is a custom view pager that allows switching between home screens.
 **/

public class CustomViewPager extends ViewPager {

	private boolean isPagingEnabled = true;
	boolean allowGestures = true;

	long startTime;
	float startX;
	float startY;

	public CustomViewPager(MainActivity context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean IsPagingEnabled() {
		return this.isPagingEnabled;
	}

	/**
	 * Only runs when the home page is the last page.
	 */
	public void gLeft() {
		if (Properties.homeLocation == ((MainActivity) getContext()).pageAdapter
				.getCount() - 1) {
			Tools.runGesture("gestureleft", (MainActivity) getContext());
		}
	}

	public void gRight() {
		if (Properties.homeLocation == 0) {
			Tools.runGesture("gestureright", (MainActivity) getContext());
		}
	}

	/**
	 * A fling counts when the pager is on the home page, it moves over 30 dp, takes under 500 ms
	 * and drifts under 100 dp vertically. Leftward flings count only when home is the last page,
	 * rightward ones only when it is the first.
	 */
	public void gestureUp(MotionEvent ev) {
		if (allowGestures)
			if (((MainActivity) getContext()).pager.getCurrentItem() == Properties.homeLocation) {
				if (Properties.homeLocation == ((MainActivity) getContext()).pageAdapter
						.getCount() - 1)
					if (ev.getX() - startX < -Properties
							.numtodp(30, getContext())
							&& System.currentTimeMillis() - startTime < 500
							&& Math.abs(ev.getY() - startY) < Properties.numtodp(
									100, getContext())) {
						gLeft();
					}
				if (Properties.homeLocation == 0)
					if (ev.getX() - startX > Properties.numtodp(30,
							getContext())
							&& System.currentTimeMillis() - startTime < 500
							&& Math.abs(ev.getY() - startY) < Properties.numtodp(
									100, getContext())) {
						gRight();
					}
			}
	}

	public boolean isGesturesEnabled() {
		return allowGestures;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Recorded in both hooks because a gesture may reach either one.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startY = event.getY();
				startX = event.getX();
				startTime = System.currentTimeMillis();
				break;
			case MotionEvent.ACTION_UP:
				gestureUp(event);
				break;
		}

		// An IllegalArgumentException from ViewPager is treated as not intercepting.
		if (this.isPagingEnabled && event != null) {
			try {
				return super.onInterceptTouchEvent(event);
			} catch (IllegalArgumentException ex) {
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startY = event.getY();
				startX = event.getX();
				startTime = System.currentTimeMillis();
				break;
			case MotionEvent.ACTION_UP:
				gestureUp(event);
				break;
		}

		// With paging off the event is not consumed, though the fling check above still runs.
		if (this.isPagingEnabled) {
			try {
				return super.onTouchEvent(event);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	public void setGesturesEnabled(boolean allowGestures) {
		this.allowGestures = allowGestures;
	}

	public void setPagingEnabled(boolean b) {
		this.isPagingEnabled = b;
	}

}
