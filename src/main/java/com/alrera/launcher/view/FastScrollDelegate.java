package com.alrera.launcher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a thumb on the right edge of its list and lets it be dragged to jump through the list.
 * While the thumb is held, an indicator popup beside it shows the text the listener gives.
 */
public class FastScrollDelegate {

	/**
	 * Space kept free between the top of the list and the indicator popup. This is a static field,
	 * so the value is shared by every FastScrollDelegate user.
	 */
	public static int extraYpadding;

	public interface OnFastScrollListener {
		void onFastScrollStart(View view, FastScrollDelegate delegate);

		/**
		 * Called on every thumb move with the list's first visible position, the number of
		 * visible children and the thumb position as a fraction from 0 (top) to 1 (bottom).
		 */
		void onFastScrolled(View view, FastScrollDelegate delegate, int firstVisible, int visibleCount, float fraction);

		void onFastScrollEnd(View view, FastScrollDelegate delegate);
	}

	private final RecyclerView view;
	private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF thumbRect = new RectF();
	private final int thumbWidth;
	private final int thumbHeight;
	private final int touchWidth;
	private final int accentColor;
	private IndicatorPopup indicatorPopup;
	private OnFastScrollListener listener;
	private String indicatorText;
	private boolean dragging;
	private float dragFraction;
	private float grabOffset;

	FastScrollDelegate(RecyclerView view) {
		this.view = view;
		thumbWidth = dp(6);
		thumbHeight = dp(48);
		touchWidth = dp(32);

		TypedValue value = new TypedValue();
		if (view.getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, value, true) && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
				&& value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			accentColor = value.data;
		} else {
			accentColor = Color.DKGRAY;
		}
	}

	public void initIndicatorPopup(IndicatorPopup indicatorPopup) {
		this.indicatorPopup = indicatorPopup;
	}

	public void setOnFastScrollListener(OnFastScrollListener listener) {
		this.listener = listener;
	}

	/** Text for the indicator popup; null shows no popup. */
	public void setIndicatorText(String text) {
		indicatorText = text;
		view.invalidate();
	}

	/** The list's scroll position as a fraction from 0 to 1, or -1 when the list cannot scroll. */
	float getScrollFraction() {
		int range = view.computeVerticalScrollRange() - view.computeVerticalScrollExtent();
		if (range <= 0)
			return -1;
		return clamp(view.computeVerticalScrollOffset() / (float) range);
	}

	/** The thumb position for a finger at y, as a fraction of the track the thumb travels. */
	float fractionForY(float y) {
		float travel = trackHeight() - thumbHeight;
		if (travel <= 0)
			return 0;
		return clamp((y - grabOffset - view.getPaddingTop()) / travel);
	}

	/** Draws over the list's children; while dragging the thumb follows the finger. */
	void draw(Canvas canvas) {
		float fraction = dragging ? dragFraction : getScrollFraction();
		if (fraction < 0)
			return;

		placeThumb(fraction);
		thumbPaint.setColor(dragging ? accentColor : Color.argb(140, 128, 128, 128));
		canvas.drawRoundRect(thumbRect, thumbWidth / 2f, thumbWidth / 2f, thumbPaint);

		if (dragging && indicatorPopup != null && indicatorText != null)
			indicatorPopup.draw(canvas, thumbRect, indicatorText, view.getHeight());
	}

	boolean onInterceptTouchEvent(MotionEvent ev) {
		return ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag(ev);
	}

	boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				return dragging || startDrag(ev);
			case MotionEvent.ACTION_MOVE:
				if (dragging) {
					dragTo(ev.getY());
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					dragging = false;
					view.invalidate();
					if (listener != null)
						listener.onFastScrollEnd(view, this);
					return true;
				}
				break;
		}
		return false;
	}

	/**
	 * A drag starts only on the thumb's strip at the right edge, within the height of the thumb.
	 * The point where the thumb was grabbed stays under the finger.
	 */
	private boolean startDrag(MotionEvent ev) {
		float fraction = getScrollFraction();
		if (fraction < 0)
			return false;
		placeThumb(fraction);
		if (ev.getX() < view.getWidth() - touchWidth || ev.getY() < thumbRect.top - thumbWidth || ev.getY() > thumbRect.bottom + thumbWidth)
			return false;

		dragging = true;
		grabOffset = ev.getY() - thumbRect.top;
		if (view.getParent() != null)
			view.getParent().requestDisallowInterceptTouchEvent(true);
		if (listener != null)
			listener.onFastScrollStart(view, this);
		// The list is not moved by the grab itself, only the indicator is filled in.
		dragFraction = fraction;
		notifyScrolled();
		return true;
	}

	/** Scrolls the item at the thumb's fraction of the adapter to the top of the list. */
	private void dragTo(float y) {
		dragFraction = fractionForY(y);

		RecyclerView.Adapter<?> adapter = view.getAdapter();
		int count = adapter == null ? 0 : adapter.getItemCount();
		if (count > 0) {
			int position = Math.min(count - 1, (int) (dragFraction * count));
			if (view.getLayoutManager() instanceof LinearLayoutManager)
				((LinearLayoutManager) view.getLayoutManager()).scrollToPositionWithOffset(position, 0);
			else
				view.scrollToPosition(position);
		}
		notifyScrolled();
	}

	private void notifyScrolled() {
		if (listener != null) {
			int first = view.getChildCount() > 0 ? view.getChildAdapterPosition(view.getChildAt(0)) : RecyclerView.NO_POSITION;
			listener.onFastScrolled(view, this, first, view.getChildCount(), dragFraction);
		}
		view.invalidate();
	}

	private void placeThumb(float fraction) {
		float top = view.getPaddingTop() + fraction * (trackHeight() - thumbHeight);
		thumbRect.set(view.getWidth() - thumbWidth - dp(2), top, view.getWidth() - dp(2), top + thumbHeight);
	}

	private int trackHeight() {
		return view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, view.getResources().getDisplayMetrics());
	}

	private static float clamp(float fraction) {
		return Math.max(0f, Math.min(1f, fraction));
	}

	/** Rounded label drawn to the left of the thumb while it is dragged. */
	public static class IndicatorPopup {
		private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final RectF bounds = new RectF();
		private final float size;
		private final float margin;

		private IndicatorPopup(FastScrollDelegate delegate, float textSizePx) {
			backgroundPaint.setColor(delegate.accentColor);
			textPaint.setColor(Color.WHITE);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTextSize(textSizePx);
			size = Math.max(delegate.dp(64), textSizePx * 2);
			margin = delegate.dp(16);
		}

		/** Centred on the thumb, kept inside the list and at least extraYpadding below its top. */
		void draw(Canvas canvas, RectF thumb, String text, int viewHeight) {
			float width = Math.max(size, textPaint.measureText(text) + size / 2);
			float top = Math.max(extraYpadding, Math.min(thumb.centerY() - size / 2, viewHeight - size));
			bounds.set(thumb.left - margin - width, top, thumb.left - margin, top + size);
			canvas.drawRoundRect(bounds, size / 2, size / 2, backgroundPaint);

			Paint.FontMetrics metrics = textPaint.getFontMetrics();
			canvas.drawText(text, bounds.centerX(), bounds.centerY() - (metrics.ascent + metrics.descent) / 2, textPaint);
		}

		public static class Builder {
			private final FastScrollDelegate delegate;
			private int textSize = 40;

			public Builder(FastScrollDelegate delegate) {
				this.delegate = delegate;
			}

			/** Text size in sp; 40 when not set. */
			public Builder indicatorTextSize(int textSize) {
				this.textSize = textSize;
				return this;
			}

			public IndicatorPopup build() {
				Context context = delegate.view.getContext();
				return new IndicatorPopup(delegate, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, context.getResources().getDisplayMetrics()));
			}
		}
	}

}
