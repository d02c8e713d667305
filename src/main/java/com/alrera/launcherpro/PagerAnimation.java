package com.alrera.launcherpro;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.Random;

/**
 * One transform style is shared by every instance through the static pageTransformationValue.
 * Styles 1 to 11 are handled and any other value leaves pages untouched.
 */
public class PagerAnimation implements ViewPager.PageTransformer{

	private int width;
	private static float MIN_SCALE = 0.85f;
	private static float MIN_ALPHA = 0.5f;
	static boolean invalidated;
	private int[] point = new int[2];
	private static int pageTransformationValue;

	/**
	 * Both bounds are included, so randInt(0, 10) returns 0 to 10. max - min + 1 must be positive
	 * or nextInt throws.
	 */
	public static int randInt(int min, int max) {

	    // NOTE: Usually this should be a field rather than a method
	    // variable so that it is not re-seeded every call.
	    Random rand = new Random();

	    // nextInt is normally exclusive of the top value,
	    // so add 1 to make it inclusive
	    return rand.nextInt((max - min) + 1) + min;
	}

	/**
	 * Sets the static style, so the newest instance decides the style for all instances.
	 */
	public PagerAnimation(int type){
		pageTransformationValue = type;
	}

	/**
	 * Can pick 0, which hits the default case and applies no effect. Style 11 is never chosen
	 * here.
	 */
	public void changeType(){
		pageTransformationValue = randInt(0, 10);
	}
	
	@Override
	public void transformPage(View view, float position){
		// The width is re-read for each page because the block at the end overwrites this field
		// with the browser_page width.
		this.width = view.getWidth();
		int ph = view.getHeight();

		switch(pageTransformationValue){

		case 1:

			if (position < -1){ // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);

			}else if(position <= 1){ // [-1,1]
				// Modify the default slide transition to shrink the page as well
				float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
				// At a position of 0.5, scaleFactor is clamped to 0.85, so with ph = 1000 the
				// vertical margin is 75.
				float vertMargin = ph * (1 - scaleFactor) / 2;
				float horzMargin = width * (1 - scaleFactor) / 2;
				if (position < 0){
					view.setTranslationX(horzMargin - vertMargin / 2);
				}else{
					view.setTranslationX(-horzMargin + vertMargin / 2);
				}

				// Scale the page down (between MIN_SCALE and 1)
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);

				// Fade the page relative to its size.
				view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
				// Leaves the switch early; the browser_page check after the switch still runs.
				break;
			}else{
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
			break;

		case 2://depth
			if (position < -1){ // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);

			}else if(position <= 0){ // [-1,0]
				// Use the default slide transition when moving to the left page
				view.setAlpha(1);
				view.setTranslationX(0);
				view.setScaleX(1);
				view.setScaleY(1);

			}else if(position <= 1){ // (0,1]
				// Fade the page out.
				view.setAlpha(1 - position);

				// Counteract the default slide transition
				view.setTranslationX(width * -position);

				// Scale the page down (between MIN_SCALE and 1)
				float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);

			}else{
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
			break;

		case 3://360 doors
			if (position < -1){ // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);

			}else if(position <= 0){ // [-1,0]
				// Use the default slide transition when moving to the left page
				view.setAlpha(1);
				view.setTranslationX(0);
				view.setRotationX(0.0f);
			}else if(position <= 1){ // (0,1]
				// Fade the page out.
				view.setAlpha(1 - position);
				// At a position of 1 this gives 50 degrees.
				view.setRotationX(50.0f*position);
				// Counteract the default slide transition
				view.setTranslationX(width * -position);


			}else{
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
			break;

		case 4://360
			if (position < -1){ // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);

			}else if(position <= 0){ // [-1,0]
				// Use the default slide transition when moving to the left page
				view.setAlpha(1);
				// Pivot stays at the top edge in both branches, so the rotation swings around the
				// top.
				view.setPivotY(0.0f);
				view.setTranslationX(0);
				view.setRotationY(0.0f);
			}else if(position <= 1){ // (0,1]
				// Fade the page out.
				view.setPivotY(0.0f);
				view.setAlpha(1 - position);
				view.setRotationY(50.0f*position);
				// Counteract the default slide transition
				view.setTranslationX(width * -position);

			}else{
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
			break;

		case 5:
			if (position < -1){ // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);

			}else if(position <= 0){ // [-1,0]
				// Use the default slide transition when moving to the left page
				view.setAlpha(1);
				view.setTranslationX(0);
				view.setRotationY(0.0f);
				view.setRotationX(0.0f);
			}else if(position <= 1){ // (0,1]
				// Fade the page out.
				view.setAlpha(1 - position);
				view.setRotationY(50.0f*position);
				view.setRotationX(50.0f*position);
				// Counteract the default slide transition
				view.setTranslationX(width * -position);


			}else{
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
			break;

		case 6:
			if (position < -1){ // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);

			}else if(position <= 0){ // [-1,0]
				// Use the default slide transition when moving to the left page
				view.setAlpha(1);
				view.setTranslationX(0);
				view.setRotation(0.0f);
			}else if(position <= 1){ // (0,1]
				// Fade the page out.
				view.setAlpha(1 - position);
				view.setRotation(50.0f*position);
				// Counteract the default slide transition
				view.setTranslationX(width * -position);


			}else{
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
			break;

		case 7:
			if (position < -1){ // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setTranslationX(width * -position);
				view.setTranslationY(width * -position);
				view.setAlpha(0);

			}else if(position <= 0){ // [-1,0]
				// Use the default slide transition when moving to the left page
				view.setAlpha(1);
				view.setTranslationX(0);
				view.setTranslationY(0);
				view.setRotation(0.0f);
			}else if(position <= 1){ // (0,1]
				// Fade the page out.
				view.setAlpha(1 - position);
				view.setRotation(50.0f*position);
				// Counteract the default slide transition
				view.setTranslationX(width * -position);
				view.setTranslationY(width * -position);


			}else{
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
			break;

		case 8:
			// Nothing is reset here, so values left by an earlier style stay on the view.
			view.setRotationY(-30.0f*position);
			break;

		case 9:
			// Pages on the left (negative position) are left unchanged.
			if(position>=0){
				// At a position of 1, scale is 1 - 0.85 = 0.15 and alpha is 0.
				float scaleFactora = 1 - (MIN_SCALE*position);
				float alphaFactor = (1-position);
				view.setAlpha(alphaFactor);
				view.setScaleX(scaleFactora);
				view.setScaleY(scaleFactora);
				view.setRotationY(-30.0f*position);
				// Equals -width * position, which cancels the slide, as in the other styles.
				view.setTranslationX( -view.getWidth() + ((view.getWidth() * alphaFactor)));
			}
			break;
			
			
		case 10:
			
			view.setRotationY(100.0f*position);
			break;
			
			
		case 11:

			// Pages at or beyond ±1 are hidden. The 0 branch applies the same translation as the
			// else branch, which is 0 at that point.
			if (position <= -1.0F || position >= 1.0F) {
				view.setTranslationX(view.getWidth() * position);
				view.setAlpha(0.0f);
			} else if (position == 0.0F) {
				view.setTranslationX(view.getWidth() * position);
				view.setAlpha(1.0f);
			} else {
				view.setTranslationX(view.getWidth() * -position);
				view.setAlpha(1.0F - Math.abs(position));
			}
			break;
		default:
			break;
		}
		
		// Invalidates browser_page at most once, because invalidated is static and nothing here
		// sets it back to false.
		if(view.findViewById(R.id.browser_page)!=null && !invalidated){
			width = view.findViewById(R.id.browser_page).getWidth();
			view.findViewById(R.id.browser_page).getLocationOnScreen(point);
			// Checks whether the page is partly on screen: it is to the right of the current page
			// and its left edge is within one width, or it straddles the left edge.
			if((position > 0 && point[0] < width) || (point[0] + width > 0 && point[0] < 0) ){
				view.findViewById(R.id.browser_page).invalidate();
				invalidated = true;
				System.out.println("invalidated"+point[0]);
			}
		}
	}

}
