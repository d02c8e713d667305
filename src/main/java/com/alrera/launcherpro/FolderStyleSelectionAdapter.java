/*
 * Supplies the pages of a pager that previews folder styles. Each position inflates a preview with
 * a back shape and a front icon arrangement, tags it with its position and adds it to the
 * container. The page count comes from Properties.homePageProp.numFolderStyles, while only
 * positions 0 to 4 set images. The back layer of the initially selected style gets the starting
 * alpha only once.
 */
package com.alrera.launcherpro;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.viewpager.widget.PagerAdapter;

public class FolderStyleSelectionAdapter extends PagerAdapter {

    /**
     * Alpha for the back layer of initialStyle's page; -1 means none is applied, including after
     * first use.
     */
    private float initTrans;
    private int initialStyle;

    Activity activity;


    public FolderStyleSelectionAdapter(float initTrans, int initialStyle, Activity activity) {
        this.initTrans = initTrans;
        this.initialStyle = initialStyle;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return Properties.homePageProp.numFolderStyles;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are the inflated views themselves, so identity decides the match.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        FrameLayout layout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.folder_style_item, null);


        if (position == 0) {
            ((ImageButton) layout.findViewById(R.id.folder_style_back)).setImageResource(R.drawable.folder_circle);
            ((ImageButton) layout.findViewById(R.id.folder_style_front)).setImageResource(R.drawable.portal_preview_items_4);
        }
        if (position == 1) {
            ((ImageButton) layout.findViewById(R.id.folder_style_back)).setImageResource(R.drawable.folder_square);
            ((ImageButton) layout.findViewById(R.id.folder_style_front)).setImageResource(R.drawable.portal_preview_items_4);
        }
        if (position == 2) {
            ((ImageButton) layout.findViewById(R.id.folder_style_back)).setImageResource(R.drawable.folder_triangle);
            ((ImageButton) layout.findViewById(R.id.folder_style_front)).setImageResource(R.drawable.portal_preview_items_3);
        }
        if (position == 3) {
            ((ImageButton) layout.findViewById(R.id.folder_style_back)).setImageResource(R.drawable.folder_circle);
            ((ImageButton) layout.findViewById(R.id.folder_style_front)).setImageResource(R.drawable.portal_preview_items_3_stacked);
        }
        if (position == 4) {
            ((ImageButton) layout.findViewById(R.id.folder_style_back)).setImageResource(R.drawable.folder_circle);
            ((ImageButton) layout.findViewById(R.id.folder_style_front)).setImageResource(R.drawable.portal_preview_items_3_film);
        }

        // initTrans is reset after first use, so a page rebuilt after scrolling away keeps the
        // layout's default alpha. Example: initialStyle 2 and initTrans 0.5 give page 2 a back
        // alpha of 0.5 only on its first creation.
        if (position == initialStyle && initTrans != -1) {
            layout.findViewById(R.id.folder_style_back).setAlpha(initTrans);
            initTrans = -1;
        }

        // The position tag identifies the style of the page.
        layout.setTag(position);
        container.setId(R.id.pager_container);
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // Removes exactly the view that instantiateItem returned for this page.
        collection.removeView((View) view);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // A null observer is ignored instead of being passed to the base class.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

}
