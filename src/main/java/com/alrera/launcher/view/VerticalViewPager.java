package com.alrera.launcher.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager of the home pages that pages vertically. It is a ViewPager whose touches have X and Y
 * swapped, while a base transformer moves each page from its horizontal slot to a vertical one.
 * A transformer given to setPageTransformer is run inside the base one, so it works as on a
 * pager that slides vertically: translations it sets are added to the vertical slide.
 */
public class VerticalViewPager extends ViewPager {

	private boolean pagingEnabled = true;
	private int scrollState = SCROLL_STATE_IDLE;

	public VerticalViewPager(Context context) {
		super(context);
		setPageTransformer(false, null);
		// The edge glow would be drawn on the sides, so it is turned off.
		setOverScrollMode(OVER_SCROLL_NEVER);
		addOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				scrollState = state;
			}
		});
	}

	@Override
	public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer, int pageLayerType) {
		super.setPageTransformer(reverseDrawingOrder, new VerticalTransformer(transformer), pageLayerType);
	}

	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}

	/** True when there are pages and the pager rests on one of them, not between two. */
	public boolean isUsable() {
		return getAdapter() != null && getAdapter().getCount() > 0 && scrollState == SCROLL_STATE_IDLE;
	}

	/** The width, or before the first layout the measured width, or else the screen width. */
	public int getWidthAccurate() {
		if (getWidth() > 0)
			return getWidth();
		if (getMeasuredWidth() > 0)
			return getMeasuredWidth();
		return getResources().getDisplayMetrics().widthPixels;
	}

	/** The height, or before the first layout the measured height, or else the screen height. */
	public int getHeightAccurate() {
		if (getHeight() > 0)
			return getHeight();
		if (getMeasuredHeight() > 0)
			return getMeasuredHeight();
		return getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * The pager's own paging runs sideways inside, but on screen it is vertical. Reporting it that
	 * way lets an outer horizontal pager take sideways swipes over the home pages.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		return false;
	}

	@Override
	public boolean canScrollVertically(int direction) {
		return super.canScrollHorizontally(direction);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!pagingEnabled)
			return false;
		boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
		// Swapped back, since the children still get this event.
		swapXY(ev);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!pagingEnabled)
			return false;
		return super.onTouchEvent(swapXY(ev));
	}

	/**
	 * Maps the point to the other axis, scaled to that axis' length. Applying it twice gives the
	 * original point back.
	 */
	private MotionEvent swapXY(MotionEvent ev) {
		float width = getWidth();
		float height = getHeight();
		if (width > 0 && height > 0)
			ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
		return ev;
	}

	/**
	 * Cancels the horizontal slide and slides the page vertically instead, after the effect
	 * transformer (if any) has set its own properties from zero translations.
	 */
	private static class VerticalTransformer implements PageTransformer {
		private final PageTransformer effect;

		VerticalTransformer(PageTransformer effect) {
			this.effect = effect;
		}

		@Override
		public void transformPage(View page, float position) {
			page.setTranslationX(0);
			page.setTranslationY(0);
			if (effect != null)
				effect.transformPage(page, position);
			page.setTranslationX(page.getTranslationX() + page.getWidth() * -position);
			page.setTranslationY(page.getTranslationY() + page.getHeight() * position);
		}
	}

}
