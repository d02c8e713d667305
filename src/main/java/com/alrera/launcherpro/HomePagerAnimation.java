package com.alrera.launcherpro;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Page transformer that picks one of several effects by number; values outside 1 to 11 leave pages
 * untouched.
 */
public class HomePagerAnimation implements ViewPager.PageTransformer {
    private static float MIN_SCALE = 0.85f;
    private static float MIN_ALPHA = 0.5f;

    private int pageTransformationValue;


    public HomePagerAnimation(int pageTransformationValue) {
        this.pageTransformationValue = pageTransformationValue;
    }

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        // Properties set in one case are never reset by another, so changing the value on a live
        // pager can leave stale rotation or scale on pages.
        switch (pageTransformationValue) {
            case 1:
                if (position < -1) { // [-Infinity,-1)
                    // This page is way off-screen to the left.
                    view.setAlpha(0);

                } else if (position <= 1) { // [-1,1]
                    // Modify the default slide transition to shrink the page as well
                    float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                    // With MIN_SCALE 0.85 and position 0.5, scaleFactor is 0.85, so each margin is
                    // 7.5% of the page's height or width.
                    float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                    float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                    // Pages on the left are shifted right and pages on the right shifted left,
                    // pulling them toward the centre as they shrink.
                    if (position < 0) {
                        view.setTranslationX(horzMargin - vertMargin / 2);
                    } else {
                        view.setTranslationX(-horzMargin + vertMargin / 2);
                    }

                    // Scale the page down (between MIN_SCALE and 1)
                    view.setScaleX(scaleFactor);
                    view.setScaleY(scaleFactor);

                    // Fade the page relative to its size.
                    view.setAlpha(MIN_ALPHA +
                            (scaleFactor - MIN_SCALE) /
                                    (1 - MIN_SCALE) * (1 - MIN_ALPHA));

                } else { // (1,+Infinity]
                    // This page is way off-screen to the right.
                    view.setAlpha(0);
                }
                break;
            //zoom
            case 2:
                // In these cases the outgoing page on the left is left as it is, and only the
                // incoming page on the right is changed.
                if (position < -1) { // [-Infinity,-1)
                    // This page is way off-screen to the left.
                    view.setAlpha(0);
                } else if (position <= 0) { // [-1,0]
                    view.setAlpha(1);
                    view.setTranslationY(0);
                    view.setScaleX(1);
                    view.setScaleY(1);

                } else if (position <= 1) { // (0,1]
                    // Fade the page out.
                    view.setAlpha(1 - position);

                    // Counteract the default slide transition
                    view.setTranslationY(pageWidth * -position);
                    // Scale goes from 1 at position 0 to 0.85 at position 1; at 0.5 it is 0.925.
                    float scaleFactor = MIN_SCALE
                            + (1 - MIN_SCALE) * (1 - Math.abs(position));
                    view.setScaleY(scaleFactor);
                    view.setScaleX(scaleFactor);

                } else { // (1,+Infinity]
                    // This page is way off-screen to the right.
                    view.setAlpha(0);
                }
                break;
            case 3:
                if (position < -1) { // [-Infinity,-1)
                    // This page is way off-screen to the left.
                    view.setAlpha(0);
                } else if (position <= 0) { // [-1,0]
                    view.setAlpha(1);
                    view.setTranslationY(0);
                    view.setRotationY(0);
                } else if (position <= 1) { // (0,1]
                    view.setAlpha(1 - position);
                    // Rotation reaches 50 degrees as the page moves fully off to the right.
                    view.setRotationY(50 * position);
                    view.setTranslationY(pageWidth * -position);
                } else { // (1,+Infinity]
                    // This page is way off-screen to the right.
                    view.setAlpha(0);
                }
                break;
            case 4:
                if (position < -1) { // [-Infinity,-1)
                    // This page is way off-screen to the left.
                    view.setAlpha(0);
                } else if (position <= 0) { // [-1,0]
                    view.setAlpha(1);
                    // Pivot at the top edge, so the X rotation swings the page about its top.
                    view.setPivotY(0);
                    view.setTranslationY(0);
                    view.setRotationX(0);
                } else if (position <= 1) { // (0,1]
                    view.setPivotY(0);
                    view.setAlpha(1 - position);
                    view.setRotationX(50 * position);
                    view.setTranslationY(pageWidth * -position);
                } else { // (1,+Infinity]
                    // This page is way off-screen to the right.
                    view.setAlpha(0);
                }
                break;
            case 5:
                if (position < -1) { // [-Infinity,-1)
                    // This page is way off-screen to the left.
                    view.setAlpha(0);
                } else if (position <= 0) { // [-1,0]
                    view.setAlpha(1);
                    view.setTranslationY(0);
                    view.setRotationX(0);
                    view.setRotationY(0);
                } else if (position <= 1) { // (0,1]
                    view.setAlpha(1 - position);
                    view.setRotationX(50 * position);
                    view.setRotationY(50 * position);
                    view.setTranslationY(pageWidth * -position);
                } else { // (1,+Infinity]
                    // This page is way off-screen to the right.
                    view.setAlpha(0);
                }
                break;
            case 6:
                if (position < -1) { // [-Infinity,-1)
                    // This page is way off-screen to the left.
                    view.setAlpha(0);
                } else if (position <= 0) { // [-1,0]
                    view.setAlpha(1);
                    view.setTranslationY(0);
                    view.setRotation(0);
                } else if (position <= 1) { // (0,1]
                    view.setAlpha(1 - position);
                    view.setRotation(50 * position);
                    view.setTranslationY(pageWidth * -position);
                } else { // (1,+Infinity]
                    // This page is way off-screen to the right.
                    view.setAlpha(0);
                }
                break;
            case 7:
                // Pages past -1 are also moved diagonally by their width, unlike the other cases,
                // which only hide them.
                if (position < -1) { // [-Infinity,-1)
                    // This page is way off-screen to the left.
                    view.setTranslationY(pageWidth * -position);
                    view.setTranslationX(pageWidth * -position);
                    view.setAlpha(0);
                } else if (position <= 0) { // [-1,0]
                    view.setAlpha(1);
                    view.setTranslationY(0);
                    view.setTranslationX(0);
                    view.setRotation(0);
                } else if (position <= 1) { // (0,1]
                    view.setAlpha(1 - position);
                    view.setRotation(50 * position);
                    view.setTranslationY(pageWidth * -position);
                    view.setTranslationX(pageWidth * -position);
                } else { // (1,+Infinity]
                    // This page is way off-screen to the right.
                    view.setAlpha(0);
                }
                break;
            case 8:
                // Only rotation is set; alpha and translation stay at whatever a previous
                // transform left.
                view.setRotationX(position * 30);
                break;
            case 9:
                // Negative positions are never touched, so a page moving off to the left keeps
                // whatever it last had.
                if (position >= 0) {
                    // Scale falls from 1 to 0.15 at position 1; at 0.5 it is 0.575.
                    float scalefactor = 1 - MIN_SCALE * position;
                    float alpha = 1 - position;

                    view.setAlpha(alpha);
                    view.setScaleX(scalefactor);
                    view.setScaleY(scalefactor);
                    view.setRotationX(position * -30);

                    // Equal to width times -position, the same vertical shift as the other cases.
                    view.setTranslationY(view.getWidth() * alpha - view.getWidth());
                }
                break;
            case 10:
                view.setRotationX(position * -100);
                break;
            case 11:
                // Pages at or past either edge are moved a full height along and made invisible.
                if (position <= -1 || position >= 1) {
                    view.setTranslationY(view.getHeight() * position);
                    view.setAlpha(0f);
                } else if (position == 0) {
                    view.setTranslationY(view.getHeight() * position);
                    view.setAlpha(1f);
                } else {
                    // Pages in between move against the position by a fraction of their height and
                    // fade by their distance; at -0.25 they move down a quarter height at alpha
                    // 0.75.
                    view.setTranslationY(view.getHeight() * -position);
                    view.setAlpha(1 - Math.abs(position));
                }
                break;
        }
    }
}
