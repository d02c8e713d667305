/*
 * Resizes a home-page widget by dragging its bottom handle. While the finger is down or moving,
 * the frame's height follows the touch's raw Y. It is held to a minimum and to the page's bottom
 * edge. The holder around the widget view then gets either that height or one snapped to the grid
 * cell under the handle. On release the frame animates to the holder's real height and the size is
 * saved; touches while another page or orientation is showing cancel the resize and are not
 * consumed.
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

public class WidgetHandleTouchListenerBottom extends WidgetHandleTouchListener implements View.OnTouchListener {

    WidgetHandleTouchListenerBottom(WidgetDragListener dragListener, FrameLayout layout, RelativeLayout.LayoutParams params, ViewGroup widgetHolder, int homePageItem, String orientation) {
        super(homePageItem, orientation, widgetHolder, layout, dragListener);
        this.params = params;
    }

    /**
     * Moves the frame's height from its layout value to the holder's measured height over 100 ms,
     * so after a snapped drag the frame settles onto the holder's size; each step writes params
     * back so the frame is laid out again.
     */
    void animate() {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(params.height, widgetHolder.getHeight());

        valueAnimator.setDuration(100);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                params.height = (Integer) (animation.getAnimatedValue());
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

                // startResize runs only while the drag listener reports no resize in progress,
                // which keeps it to the start of a drag.
                if (!dragListener.isResizing()) startResize();

                // The finger's screen Y minus the frame's top, less searchbarPadding; e.g. raw Y
                // 900, frame Y 300 and padding 50 give 550.
                int height = (int) (event.getRawY() - widgetFrame.getY()) - searchbarPadding;

                // Floors the height at the 70 value converted by Properties.numtodp, so the widget
                // cannot collapse.
                if (height < Properties.numtodp(70, v.getContext()))
                    height = Properties.numtodp(70, v.getContext());

                // Keeps the bottom edge on the page: with frame Y 300 on an 800-tall page, 550 is
                // cut to 500.
                if (widgetFrame.getY() + height > context.getHomePageAt(homePageItem).getHeight())
                    height = (int) (context.getHomePageAt(homePageItem).getHeight() - widgetFrame.getY());

                params.height = height;
                widgetFrame.setLayoutParams(params);

                if (!Properties.homePageProp.widgetGridSnap) {
                    widgetHolder.getLayoutParams().height = height;
                    widgetHolder.getChildAt(0).getLayoutParams().height = height;
                } else {
                    context.getHomePageAt(homePageItem).calcRects();
                    // Recomputes the cell rects, then probes the frame's horizontal centre at 30
                    // converted units above the dragged bottom edge to find the cell the handle
                    // sits in.
                    Rect rect = context.getHomePageAt(homePageItem).touchingWhatRect(widgetFrame.getLeft() + params.width / 2, params.topMargin + params.height - Properties.numtodp(30, v.getContext()));

                    height = rect.bottom - params.topMargin;

                    // A non-positive snapped height is skipped and the holder keeps its last
                    // height.
                    if (height > 0) {
                        widgetHolder.getLayoutParams().height = height;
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

            // Consuming every event on the matching page keeps the later MOVE and UP events coming
            // to this listener.
            return true;
        }

        cancelResize();
        return false;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.d("LL", "WidgetHandleTouchListenerBottom disposed");
    }
}
