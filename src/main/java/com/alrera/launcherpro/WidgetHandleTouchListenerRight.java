/*
 * Resizes a home-page widget by dragging its right handle, with the left edge fixed. On down or
 * move, the frame's width follows the touch's raw X, with a minimum width and a limit at the
 * page's right edge. The holder gets either that width or one snapped to the grid cell under the
 * handle. On release the frame animates to the holder's width and the size is saved; touches while
 * another page or orientation is showing cancel the resize and are not consumed.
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

public class WidgetHandleTouchListenerRight extends WidgetHandleTouchListener implements View.OnTouchListener {

    WidgetHandleTouchListenerRight(WidgetDragListener dragListener, FrameLayout layout, RelativeLayout.LayoutParams params, ViewGroup widgetHolder, int homePageItem, String orientation) {
        super(homePageItem, orientation, widgetHolder, layout, dragListener);
        this.params = params;
    }

    /**
     * Moves the frame's width from its layout value to the holder's measured width over 100 ms;
     * each step writes params back so the frame is laid out again.
     */
    void animate() {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(params.width, widgetHolder.getWidth());

        valueAnimator.setDuration(100);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.width = (Integer) (animation.getAnimatedValue());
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

                // startResize runs only while the drag listener reports no resize in progress.
                if (!dragListener.isResizing()) startResize();

                // Finger X minus the frame's left plus 20 converted units; e.g. raw X 700, frame X
                // 200 and a 40-pixel conversion give 540.
                int width = (int) (event.getRawX() - widgetFrame.getX()) + Properties.numtodp(20, v.getContext());

                if (width < Properties.numtodp(70, v.getContext()))
                    width = Properties.numtodp(70, v.getContext());

                // Keeps the right edge on the page: with frame X 200 on a 720-wide page, 540 is
                // cut to 520.
                if (widgetFrame.getX() + width > context.getHomePageAt(homePageItem).getWidth())
                    width = (int) (context.getHomePageAt(homePageItem).getWidth() - widgetFrame.getX());

                params.width = width;
                widgetFrame.setLayoutParams(params);

                if (!Properties.homePageProp.widgetGridSnap) {
                    widgetHolder.getLayoutParams().width = width;
                    widgetHolder.getChildAt(0).getLayoutParams().width = width;
                } else {
                    context.getHomePageAt(homePageItem).calcRects();
                    // Recomputes the cell rects, then probes 30 converted units left of the
                    // dragged right edge at the frame's vertical centre to find the cell the
                    // handle sits in.
                    Rect rect = context.getHomePageAt(homePageItem).touchingWhatRect(params.leftMargin + params.width - Properties.numtodp(30, v.getContext()), widgetFrame.getTop() + params.height / 2);

                    // The snapped width runs from the left margin to that cell's right edge; a
                    // non-positive result leaves the holder unchanged.
                    width = rect.right - params.leftMargin;

                    if (width > 0) {
                        widgetHolder.getLayoutParams().width = width;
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
        Log.d("LL", "WidgetHandleTouchListenerRight disposed");
    }
}
