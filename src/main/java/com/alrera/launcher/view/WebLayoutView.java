/*
 * Watches vertical drags over its content and moves itself and the activity's action bar with the
 * finger. onInterceptTouchEvent only observes and always returns false, so children still get
 * every event; onTouchEvent sends events reaching this layout through the same logic and consumes
 * them. The activity is fetched lazily from RecieverService, and tracking is skipped when
 * auto-hide is disabled, while the video view is open, or with more than one pointer.
 */
package com.alrera.launcher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Properties;
import com.alrera.launcherpro.RecieverService;

import tools.Tools;

public class WebLayoutView extends LinearLayout{

	public WebLayoutView(Context context) {
		super(context);
	}

	public WebLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebLayoutView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private MainActivity activity;
	float downY;
	float actualY;
	boolean fingerDown;
	/**
	 * True when the drag began with the first child scrolled to its top; then the bar may follow
	 * the finger either way.
	 */
	boolean startedWhenScrollZero;
	boolean enabled = true;
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent me) {
		if(enabled){
			if(activity == null){
				activity = RecieverService.getActivity();
			}
			
			if(!activity.isVideoViewOpen()){
				if(me.getPointerCount() == 1){

					switch(me.getAction()){
					case MotionEvent.ACTION_MOVE:
						if(fingerDown){
							// Moves under 20 numtodp units keep re-anchoring downY, so once the
							// threshold is crossed the offset is measured from the last small-move
							// position, not the first touch.
							if(Math.abs(me.getRawY()-actualY) > Properties.numtodp(20, getContext())){
								// A drag starting below the top only moves the bar if the toolbar
								// is not at minus the action bar height plus the status bar size.
								if(startedWhenScrollZero || (activity.toolbar.getY() != -activity.actionBarControls.getActionBarHeight() + Tools.getStatusSize(activity))){
									setY(activity.actionBarControls.move(me.getY()-downY));
								}
							}
							else{
								//small distance, reset downy to this current y
								downY = me.getY();
							}
						}
						break;
					case MotionEvent.ACTION_DOWN:
						fingerDown = true;
						downY = me.getY();
						// Raw screen Y is kept for the threshold test because getY is relative to
						// this view, which itself moves through setY.
						actualY = me.getRawY();
						if(getChildAt(0) instanceof RecyclerView)
							startedWhenScrollZero = ((RecyclerView) getChildAt(0)).computeVerticalScrollOffset() == 0;
						else{
							startedWhenScrollZero = (getChildAt(0).getScrollY() == 0);
						}
						break;
					case MotionEvent.ACTION_UP:
						if(fingerDown){
							fingerDown = false;
							activity.actionBarControls.showOrHideForce();
							// The break is inside the if, so an ACTION_UP with no tracked down
							// falls into ACTION_CANCEL, where fingerDown is already false and
							// nothing happens.
							break;
						}
					case MotionEvent.ACTION_CANCEL:
						if(fingerDown){
							fingerDown = false;
							activity.actionBarControls.actionCanceled();
						}
					}
				}
				else{
					// A second pointer stops tracking without calling showOrHideForce or
					// actionCanceled.
					fingerDown = false;
				}
			}
		}
		
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		onInterceptTouchEvent(event);
		// Returning true keeps this layout receiving the rest of any gesture delivered to it
		// directly.
		return true;
	}
	
	public void setAutoHideEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
}
