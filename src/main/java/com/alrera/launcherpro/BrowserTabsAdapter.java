package com.alrera.launcherpro;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrera.launcher.view.CustomWebView;

/**
 * The browser sidebar's list of open tabs (MainActivity.webWindows), one row per tab with its
 * title and address. The row's close button removes the tab; a tap on the row itself reaches the
 * list's item click listener, which MainActivity uses to show that tab.
 */
public class BrowserTabsAdapter extends BaseAdapter {

    private final MainActivity activity;

    public BrowserTabsAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return activity.webWindows == null ? 0 : activity.webWindows.size();
    }

    @Override
    public Object getItem(int position) {
        return activity.webWindows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = activity.getLayoutInflater().inflate(R.layout.browser_tab_item, parent, false);

        final CustomWebView tab = activity.webWindows.get(position);
        TextView title = (TextView) convertView.findViewById(R.id.browser_tab_title);
        TextView address = (TextView) convertView.findViewById(R.id.browser_tab_url);
        ImageView close = (ImageView) convertView.findViewById(R.id.browser_tab_close);

        // The bundled home page shows only its title; other pages also show their address.
        String url = tab.getUrl();
        if (url == null || url.startsWith("file:///android_asset/"))
            url = "";
        else
            url = url.replace("http://", "").replace("https://", "");

        String text = tab.getTitle();
        if (text == null || text.length() == 0)
            text = url.length() > 0 ? url : activity.getString(R.string.browser_tab_blank);

        title.setText(text);
        address.setText(url);
        address.setVisibility(url.length() > 0 ? View.VISIBLE : View.GONE);

        title.setTextColor(Properties.sidebarProp.sideBarTextColor);
        address.setTextColor(Properties.sidebarProp.sideBarTextColor);
        close.setColorFilter(Properties.sidebarProp.sideBarTextColor);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTab(tab);
            }
        });

        return convertView;
    }

    private ViewGroup getHolder() {
        return (ViewGroup) activity.webLayout.findViewById(R.id.webviewholder);
    }

    /**
     * Removes and destroys the tab. When it was the shown tab, the tab that takes its place in the
     * list is shown, or the last one; with no tab left the launcher shows its no-tabs view.
     */
    private void closeTab(CustomWebView tab) {
        int index = activity.webWindows.indexOf(tab);
        boolean shown = tab.getParent() != null;

        activity.webWindows.remove(tab);
        getHolder().removeView(tab);
        tab.closeVideoView();
        tab.destroy();

        if (activity.webWindows.isEmpty()) {
            activity.displayNoTabsView();
        } else if (shown) {
            CustomWebView next = activity.webWindows.get(Math.min(index, activity.webWindows.size() - 1));
            getHolder().addView(next);
            next.showUrlInBar();
        }
        notifyDataSetChanged();
    }

}
