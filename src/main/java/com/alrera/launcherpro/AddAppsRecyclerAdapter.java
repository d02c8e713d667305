/*
 * Lists apps with a checkbox each, checking those found in folder, a list of home-page apps.
 * notifyDataChanged here only refreshes and never loads folder, so every row stays unchecked while
 * folder is null; AddAppsHomeRecyclerAdapter overrides it to load the current page first. The
 * constructor fills the filtered list, calls notifyDataChanged, and then sets up the fast-scroll
 * indicator. search narrows the filtered list and refreshes.
 */
package com.alrera.launcherpro;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alrera.launcher.view.FastScrollDelegate;
import com.alrera.launcher.view.FastScrollRecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import fenrafen.HomeAppList;

import tools.SortTool;

//A recyclerview screen of apps that can be checked to add them to a home page
class AddAppsRecyclerAdapter extends RecyclerView.Adapter<AddAppsRecyclerAdapter.ViewHolder> {


    public final MainActivity mContext;
    /**
     * Full source list, only read here; search holds its lock while walking it.
     */
    private final List<Pac> pacsForAdapter;
    /**
     * Saved apps the rows are compared against; it is null until a subclass assigns it, and it is
     * package-visible so a subclass can.
     */
    HomeAppList folder;
    int itemLayoutRes;
    private boolean appChecked;
    /**
     * Rows actually shown, starting as a copy of all apps; positions, ids and the scroll indicator
     * all index into this list.
     */
    private final List<Pac> searchedPacs;

    AddAppsRecyclerAdapter(List<Pac> pacs, MainActivity context, FastScrollRecyclerView fastScrollRecyclerView, int layout) {
        this.mContext = context;
        this.pacsForAdapter = pacs;
        this.itemLayoutRes = layout;

        searchedPacs = new ArrayList<>();
        searchedPacs.addAll(pacs);

        // Runs while a subclass's own constructor body has not yet run, so any override may use
        // only mContext, the lists and itemLayoutRes.
        notifyDataChanged();

        FastScrollDelegate delegate = fastScrollRecyclerView.getFastScrollDelegate();

        delegate
                .initIndicatorPopup(
                        new FastScrollDelegate.IndicatorPopup.Builder(delegate)
                                .build()
                );

        // The alphabetical sorts use the default popup; all other sorts use text sized numtodp(5).
        if (Properties.gridProp.sortMethod != SortTool.SORT_BY_ALPH && Properties.gridProp.sortMethod != SortTool.SORT_BY_ALPH_REV) {
            delegate
                    .initIndicatorPopup(
                            new FastScrollDelegate.IndicatorPopup.Builder(delegate)
                                    .indicatorTextSize(Properties.numtodp(5, context))
                                    .build()
                    );
        } else {
            delegate
                    .initIndicatorPopup(
                            new FastScrollDelegate.IndicatorPopup.Builder(delegate)
                                    .build()
                    );
        }
        delegate.setOnFastScrollListener(new FastScrollDelegate.OnFastScrollListener() {
            @Override
            public void onFastScrollStart(View v, FastScrollDelegate delegate) {
            }

            @Override
            public void onFastScrollEnd(View v, FastScrollDelegate delegate) {
            }

            @Override
            public void onFastScrolled(View v, FastScrollDelegate delegate, int firstVisible, int visibleCount, float scroll) {
                // Scroll fraction to row index: 21 rows at scroll 0.25 gives 20 * 0.25 = 5. An
                // empty list gives 0 or less, which the checks below turn into no text.
                int idx = (int) ((getItemCount() - 1) * scroll);

                String text = null;

                if (Properties.gridProp.sortMethod == SortTool.SORT_BY_ALPH || Properties.gridProp.sortMethod == SortTool.SORT_BY_ALPH_REV || Properties.gridProp.sortMethod == SortTool.SORT_BY_USAGE) {
                    if (idx >= 0 && idx < searchedPacs.size() && searchedPacs.get(idx).label != null && searchedPacs.get(idx).label.length() > 0) {
                        text = "" + searchedPacs.get(idx).label.charAt(0);
                    }
                } else {

                    // Non-letter sorts show the install date; the value is multiplied by 1000
                    // because it is kept in seconds and format takes milliseconds.
                    if (idx >= 0 && idx < searchedPacs.size())
                        text = new SimpleDateFormat("MM/dd/yy").format(searchedPacs.get(idx).installationDate * 1000L);
                }
                delegate.setIndicatorText(text);
            }
        });
    }

    @Override
    public int getItemCount() {
        Log.d("c", "count:+" + searchedPacs.size());
        return searchedPacs.size();
    }

    @Override
    public long getItemId(int position) {
        // Equal Pacs give equal ids, since the id is the hashCode widened to long.
        return searchedPacs.get(position).hashCode();

    }

    public void notifyDataChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The row is inflated without a parent, so its root size attributes are lost; this sets
        // them here.
        holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        holder.icon.getLayoutParams().width = Properties.numtodp(70, mContext);
        holder.icon.getLayoutParams().height = Properties.numtodp(70, mContext);

        // Cleared on each bind so a recycled row does not inherit a check. A match needs both
        // cpName and name equal; a null in either leaves the row unchecked.
        appChecked = false;

        if (folder != null) {
            for (int z = 0; z < folder.size(); z++) {
                if (searchedPacs.get(position).cpName != null && searchedPacs.get(position).name != null && searchedPacs.get(position).cpName.equals(folder.get(z).cpAppName) && searchedPacs.get(position).name.equals(folder.get(z).appName)) {
                    appChecked = true;
                }
            }
        }
        holder.text.setText(searchedPacs.get(position).label);
        holder.icon.setImageDrawable(searchedPacs.get(position).getCustomDrawerIcon(mContext));
        holder.check.setTag(searchedPacs.get(position));
        holder.check.setChecked(appChecked);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return new ViewHolder(inflater.inflate(itemLayoutRes, null));
    }

    /**
     * Case-insensitive substring filter over the full source. Matches are re-appended in source
     * order and the rest are removed, so [Notes, Maps, Mail] with "ma" gives [Maps, Mail]. An
     * empty constraint restores every app, and an empty source skips the refresh.
     */
    public void search(String constraint) {
        Log.d("dtube", "Search:" + constraint);
        if (pacsForAdapter != null && pacsForAdapter.size() > 0) {
            synchronized (pacsForAdapter) {
                for (int i = 0; i < pacsForAdapter.size(); i++) {
                    Pac p = pacsForAdapter.get(i);
                    boolean contains = p.label.toLowerCase().contains(constraint.toLowerCase());
                    synchronized (searchedPacs) {
                        if (!contains) {
                            searchedPacs.remove(p);
                        } else {
                            searchedPacs.remove(p);
                            searchedPacs.add(p);
                        }
                    }
                }
                notifyDataChanged();
                Log.d("dtube", "Searched:" + searchedPacs.size());
            }
        }
    }

    /**
     * Finds the label, icon and checkbox by id once per inflated row; the item layout must provide
     * all three.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView text;
        ImageView icon;
        CheckBox check;

        public ViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.fav_app_text);
            icon = (ImageView) itemView.findViewById(R.id.fav_app_icon);
            check = (CheckBox) itemView.findViewById(R.id.fav_add_checkbox);
        }
    }
}
