package com.alrera.launcherpro;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.alrera.launcher.view.CustomWebView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Suggestions for the browser's URL bar: the open tabs whose title or address contains the typed
 * text. Picking one puts its address into the bar.
 */
class BrowserBarAdapter extends BaseAdapter implements Filterable {

    private final MainActivity activity;
    private List<String[]> suggestions = new ArrayList<>();

    BrowserBarAdapter(MainActivity activity) {
        this.activity = activity;
    }

    /** The bundled home page is no address to suggest, so it is left out. */
    private List<String[]> readTabs() {
        List<String[]> list = new ArrayList<>();
        if (activity.webWindows != null) {
            for (CustomWebView tab : activity.webWindows) {
                String url = tab.getUrl();
                if (url != null && !url.startsWith("file:///android_asset/"))
                    list.add(new String[]{tab.getTitle() == null ? "" : tab.getTitle(), url});
            }
        }
        return list;
    }

    /**
     * Title and address of each open tab, as they are when the filter thread asks. Web views may
     * only be read on the UI thread, so the filter thread waits for them there.
     */
    private List<String[]> readTabsOnUiThread() {
        FutureTask<List<String[]>> read = new FutureTask<>(this::readTabs);
        activity.runOnUiThread(read);
        try {
            return read.get();
        } catch (InterruptedException | ExecutionException e) {
            return new ArrayList<>();
        }
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public Object getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);

        String[] suggestion = suggestions.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(suggestion[0]);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(suggestion[1]);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<String[]> matches = new ArrayList<>();
                if (constraint != null && constraint.length() > 0) {
                    String typed = constraint.toString().toLowerCase(Locale.ROOT);
                    Set<String> urls = new HashSet<>();
                    for (String[] tab : readTabsOnUiThread()) {
                        if ((tab[0].toLowerCase(Locale.ROOT).contains(typed) || tab[1].toLowerCase(Locale.ROOT).contains(typed)) && urls.add(tab[1]))
                            matches.add(tab);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                suggestions = (List<String[]>) results.values;
                if (results.count > 0)
                    notifyDataSetChanged();
                else
                    notifyDataSetInvalidated();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((String[]) resultValue)[1];
            }
        };
    }

}
