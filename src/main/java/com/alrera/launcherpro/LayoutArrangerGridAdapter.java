package com.alrera.launcherpro;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alrera.launcher.arrangeablegrid.BaseDynamicGridAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Tiles of the screen manager, one per main page. A tile has the shape of the launcher's pager
 * and shows the page name; the star under it marks the primary page and, when tapped, calls
 * LayoutArrangerActivity.setPrimaryPageIconClicked with the page type as the view's tag.
 */
public class LayoutArrangerGridAdapter extends BaseDynamicGridAdapter {

    private final MainActivity mainActivity;
    private final PopupWindow removePopup;

    /**
     * removePopup is the remove button shown on long press; it points at the pressed position, so
     * it is closed once a drag moves the pages.
     */
    public LayoutArrangerGridAdapter(LayoutArrangerActivity activity, MainActivity mainActivity, List<LayoutArrangerActivity.Page> pages, int columnCount, PopupWindow removePopup) {
        super(activity, pages, columnCount);
        this.mainActivity = mainActivity;
        this.removePopup = removePopup;
    }

    public List<LayoutArrangerActivity.Page> getItemsAsPages() {
        List<LayoutArrangerActivity.Page> pages = new ArrayList<>();
        for (int i = 0; i < getCount(); i++)
            pages.add((LayoutArrangerActivity.Page) getItem(i));
        return pages;
    }

    @Override
    public void reorderItems(int from, int to) {
        super.reorderItems(from, to);
        removePopup.dismiss();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated with the arranger's context, which holds the star's onClick handler.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_arranger_item, parent, false);

        LayoutArrangerActivity.Page page = (LayoutArrangerActivity.Page) getItem(position);

        int name;
        switch (page.type) {
            case LayoutArrangerActivity.Page.TYPE_DRAWER:
                name = R.string.app_drawer;
                break;
            case LayoutArrangerActivity.Page.TYPE_HOME:
                name = R.string.home_screen;
                break;
            default:
                name = R.string.browser;
                break;
        }
        ((TextView) convertView.findViewById(R.id.arranger_label)).setText(name);

        ImageView primaryIcon = (ImageView) convertView.findViewById(R.id.arranger_primary_icon);
        primaryIcon.setTag(page.type);
        primaryIcon.setImageResource(page.primaryPage ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);

        // The tile keeps the pager's proportions once both sizes are known, but takes at most half
        // of the grid's height.
        int tileWidth = ((GridView) parent).getColumnWidth() - convertView.getPaddingLeft() - convertView.getPaddingRight();
        if (tileWidth > 0 && mainActivity.pager.getWidth() > 0) {
            int height = tileWidth * mainActivity.pager.getHeight() / mainActivity.pager.getWidth();
            if (parent.getHeight() > 0)
                height = Math.min(height, parent.getHeight() / 2);
            convertView.findViewById(R.id.arranger_tile).getLayoutParams().height = height;
        }

        return convertView;
    }

}
