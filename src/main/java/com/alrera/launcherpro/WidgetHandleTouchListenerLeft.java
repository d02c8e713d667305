/*
 * Resizes a home-page widget by dragging its left handle while its right edge, origRight, stays
 * fixed. On down or move, the frame's width and left margin follow the touch's raw X, with a
 * minimum width and the left margin held at zero or more. The holder gets either that width or one
 * snapped to the grid cell under the handle, again measured from origRight. On release the frame
 * animates to the holder's width and the size is saved. Touches on another page or orientation
 * cancel the resize.
 */
package com.alrera.launcherpro;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class WidgetHandleTouchListenerLeft extends WidgetHandleTouchListener implements View.OnTouchListener {

    WidgetHandleTouchListenerLeft(WidgetDragListener dragListener, FrameLayout layout, RelativeLayout.LayoutParams params, ViewGroup widgetHolder, int homePageItem, String orientation) {
        super(homePageItem, orientation, widgetHolder, layout, dragListener);
        this.params = params;
    }

    /**
     * Moves the frame's width from its layout value to the holder's measured width over 100 ms,
     * recomputing leftMargin from origRight each step so the right edge stays put; the margin is
     * floored at zero.
     */
    void animate() {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(params.width, widgetHolder.getWidth());

        valueAnimator.setDuration(100);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                params.width = (Integer) (animation.getAnimatedValue());
                params.leftMargin = origRight - (Integer) (animation.getAnimatedValue());

                if (params.leftMargin <= 0) {
                    params.leftMargin = 0;
                }

                widgetFrame.setLayoutParams(params);
            }
        });

        valueAnimator.start();
    }

    void cancelResize() {
        endResize(true);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (onSamePageAndOrientation()) {

            if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {

                if (!dragListener.isResizing()) startResize();

                // Distance from the finger to the fixed right edge plus 20 converted units; e.g.
                // origRight 1000, raw X 400 and a 40-pixel conversion give 640 and a left margin
                // of 360.
                int width = (int) (origRight - event.getRawX()) + Properties.numtodp(20, v.getContext());

                if (width < Properties.numtodp(70, v.getContext()))
                    width = Properties.numtodp(70, v.getContext());

                params.width = width;
                params.leftMargin = origRight - width;

                // When the finger passes the page's left edge the negative margin is taken off the
                // width: raw X -50 gives width 1090 and margin -90, which become 1000 and 0.
                if (params.leftMargin <= 0) {
                    params.width += params.leftMargin;
                    width = params.width;
                    params.leftMargin = 0;
                }

                widgetFrame.setLayoutParams(params);

                if (!Properties.homePageProp.widgetGridSnap) {
                    widgetHolder.setLayoutParams(params);
                    // holderParams is then set to the same width and margin so the holder lines up
                    // with the frame.
                    widgetHolder.getChildAt(0).getLayoutParams().width = width;

                    holderParams.width = width;
                    holderParams.leftMargin = origRight - width;
                    widgetHolder.setLayoutParams(holderParams);
                } else {
                    context.getHomePageAt(homePageItem).calcRects();
                    // Recomputes the cell rects, then probes 30 converted units right of the new
                    // left edge at the frame's vertical centre to find the cell the handle sits
                    // in.
                    Rect rect = context.getHomePageAt(homePageItem).touchingWhatRect(params.leftMargin + Properties.numtodp(30, v.getContext()), widgetFrame.getTop() + params.height / 2);

                    // The snapped width runs from that cell's left edge to origRight; a
                    // non-positive result leaves the holder unchanged.
                    width = origRight - rect.left;

                    holderParams.width = width;
                    holderParams.leftMargin = origRight - width;

                    if (width > 0) {
                        widgetHolder.setLayoutParams(holderParams);
                        widgetHolder.getChildAt(0).getLayoutParams().width = width;
                    }
                }
            }

            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (onSamePageAndOrientation()) {
                    endResize(false);
                    animate();
                    saveDimens();
                } else cancelResize();
            }

            // Consuming events on the matching page keeps the later MOVE and UP events coming to
            // this listener.
            return true;
        }

        cancelResize();
        return false;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.d("LL", "WidgetHandleTouchListenerLeft disposed");
    }
}
