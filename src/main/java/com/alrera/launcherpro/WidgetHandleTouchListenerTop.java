/*
 * Resizes a home-page widget by dragging its top handle while its bottom edge, origBottom, stays
 * fixed. On down or move, the frame's height and top margin follow the touch's raw Y, with a
 * minimum height and the top margin held at zero or more. The holder gets either that height or
 * one taken from the grid cell under the handle. On release the frame animates to the holder's
 * height and the size is saved. A check of page and orientation, overridden here, decides whether
 * events are handled or the resize is cancelled.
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

public class WidgetHandleTouchListenerTop extends WidgetHandleTouchListener implements View.OnTouchListener {

    WidgetHandleTouchListenerTop(WidgetDragListener dragListener, FrameLayout layout, RelativeLayout.LayoutParams params, ViewGroup widgetHolder, int homePageItem, String orientation) {
        super(homePageItem, orientation, widgetHolder, layout, dragListener);
        this.params = params;
    }

    /**
     * Moves the frame's height from its layout value to the holder's measured height over 100 ms,
     * recomputing topMargin from origBottom each step so the bottom edge stays put; the margin is
     * floored at zero.
     */
    void animate() {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(params.height, widgetHolder.getHeight());

        valueAnimator.setDuration(100);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.height = (Integer) (animation.getAnimatedValue());
                params.topMargin = origBottom - (Integer) (animation.getAnimatedValue());

                if (params.topMargin <= 0) {
                    params.topMargin = 0;
                }

                widgetFrame.setLayoutParams(params);
            }
        });

        valueAnimator.start();
    }

    void cancelResize() {
        endResize(true);
    }

    /**
     * True only when the pager shows this widget's page and the current orientation string equals
     * the one captured at construction.
     */
    public boolean onSamePageAndOrientation() {
        return homePageItem == context.homePager.getCurrentItem() && orientation.equals(context.orientationString);
    }

    public boolean onTouch(View v, MotionEvent event) {

        if (onSamePageAndOrientation()) {

            if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {

                if (!dragListener.isResizing()) startResize();

                // Distance from the finger to the fixed bottom plus searchbarPadding and 40
                // converted units; e.g. origBottom 1200, raw Y 500, padding 50 and an 80-pixel
                // conversion give 830 with top margin 370.
                int height = (int) (origBottom - event.getRawY()) + searchbarPadding + Properties.numtodp(40, context);

                if (height < Properties.numtodp(70, context))
                    height = Properties.numtodp(70, context);

                params.height = height;
                params.topMargin = origBottom - height;

                // When the finger goes above the page the negative margin is taken off the height:
                // a height of 1300 gives margin -100, which become 1200 and 0.
                if (params.topMargin <= 0) {
                    params.height += params.topMargin;
                    height = params.height;
                    params.topMargin = 0;
                }

                widgetFrame.setLayoutParams(params);

                if (!Properties.homePageProp.widgetGridSnap) {
                    widgetHolder.setLayoutParams(params);
                    widgetHolder.getChildAt(0).getLayoutParams().height = height;

                    holderParams.height = height;
                    // holderParams then gets the same height and margin so the holder lines up
                    // with the frame.
                    holderParams.topMargin = origBottom - height;
                    widgetHolder.setLayoutParams(holderParams);
                } else {
                    context.getHomePageAt(homePageItem).calcRects();
                    // Recomputes the cell rects, then probes 30 converted units above the dragged
                    // top edge at the frame's horizontal centre.
                    Rect rect = context.getHomePageAt(homePageItem).touchingWhatRect(widgetFrame.getLeft() + params.width / 2, params.topMargin - Properties.numtodp(30, context));

                    // Height runs from the found cell's bottom edge to origBottom and is floored
                    // at that cell's own height; e.g. origBottom 1200 and a cell spanning 800–1000
                    // give 200.
                    height = origBottom - rect.bottom;

                    if (height < rect.height())
                        height = rect.height();

                    holderParams.height = height;
                    holderParams.topMargin = origBottom - height;

                    // The holder's margin is floored at zero, and a non-positive height leaves the
                    // holder unchanged.
                    if (holderParams.topMargin <= 0) {
                        holderParams.topMargin = 0;
                    }

                    if (height > 0) {
                        widgetHolder.setLayoutParams(holderParams);
                        widgetHolder.getChildAt(0).getLayoutParams().height = height;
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
        Log.d("LL", "WidgetHandleTouchListenerTop disposed");
    }
}
