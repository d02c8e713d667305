package com.alrera.launcher.arrangeablegrid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.GridView;

/**
 * GridView whose items can be rearranged. startEditMode lifts the item under the finger that
 * long-pressed it; as the finger passes other cells the adapter (a BaseDynamicGridAdapter) is
 * reordered live, and lifting the finger drops the item and calls the OnDropListener. Edit mode
 * lasts until stopEditMode.
 */
public class DynamicGridView extends GridView {

	public interface OnDropListener {
		void onActionDrop();
	}

	private OnDropListener onDropListener;
	private boolean wobbleInEditMode = true;
	private boolean editMode;
	private int dragPosition = INVALID_POSITION;
	private Bitmap hoverBitmap;
	private final Rect hoverStart = new Rect();
	private final Paint hoverPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private float downX;
	private float downY;
	private float touchX;
	private float touchY;

	public DynamicGridView(Context context) {
		super(context);
	}

	public DynamicGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Called when a dragged item is dropped; null removes the listener. */
	public void setOnDropListener(OnDropListener onDropListener) {
		this.onDropListener = onDropListener;
	}

	/** Whether items rock slightly while edit mode is on. */
	public void setWobbleInEditMode(boolean wobbleInEditMode) {
		this.wobbleInEditMode = wobbleInEditMode;
	}

	/**
	 * Turns edit mode on and starts dragging the item at position, which must be on screen. The
	 * drag follows the touch that is in progress, such as the long press that called this.
	 */
	public void startEditMode(int position) {
		editMode = true;
		View cell = getChildAt(position - getFirstVisiblePosition());
		if (cell != null && cell.getWidth() > 0 && cell.getHeight() > 0) {
			dragPosition = position;
			hoverBitmap = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
			cell.draw(new Canvas(hoverBitmap));
			hoverStart.set(cell.getLeft(), cell.getTop(), cell.getRight(), cell.getBottom());
			downX = touchX;
			downY = touchY;
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
		}
		updateChildren();
		invalidate();
	}

	/** Ends edit mode; a drag still going on is ended without a drop call. */
	public void stopEditMode() {
		editMode = false;
		dragPosition = INVALID_POSITION;
		hoverBitmap = null;
		updateChildren();
		invalidate();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		touchX = ev.getX();
		touchY = ev.getY();
		if (dragPosition == INVALID_POSITION)
			return super.dispatchTouchEvent(ev);

		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				int target = pointToPosition((int) touchX, (int) touchY);
				if (target != INVALID_POSITION && target != dragPosition) {
					((BaseDynamicGridAdapter) getAdapter()).reorderItems(dragPosition, target);
					dragPosition = target;
				}
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragPosition = INVALID_POSITION;
				hoverBitmap = null;
				updateChildren();
				invalidate();
				// The list and the pressed child still follow the touch they saw start; a cancel
				// ends it for them without a click.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
				if (onDropListener != null)
					onDropListener.onActionDrop();
				break;
		}
		return true;
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// Reordering rebinds the cells, so the gap and the wobble are applied again to the new ones.
		updateChildren();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (hoverBitmap != null)
			canvas.drawBitmap(hoverBitmap, hoverStart.left + touchX - downX, hoverStart.top + touchY - downY, hoverPaint);
	}

	/** The dragged item's cell is left empty, and cells wobble while edit mode wants it. */
	private void updateChildren() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (getFirstVisiblePosition() + i == dragPosition)
				child.setVisibility(INVISIBLE);
			else if (child.getVisibility() == INVISIBLE)
				child.setVisibility(VISIBLE);

			boolean wobbling = child.getAnimation() instanceof RotateAnimation;
			if (editMode && wobbleInEditMode && !wobbling) {
				RotateAnimation wobble = new RotateAnimation(-2f, 2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				wobble.setDuration(120);
				wobble.setRepeatMode(Animation.REVERSE);
				wobble.setRepeatCount(Animation.INFINITE);
				child.startAnimation(wobble);
			} else if (!(editMode && wobbleInEditMode) && wobbling) {
				child.clearAnimation();
			}
		}
	}

}
