/*
 * Lists apps with a checkbox each, checking those already saved in the favorites. The constructor
 * copies the given apps into a filtered list, loads the saved favorites, and connects the
 * fast-scroll indicator to that filtered list. search narrows the filtered list and then calls
 * notifyDataChanged. That method reloads the favorites from storage before refreshing, so each
 * bind compares its row with the stored state. A row counts as a favorite only when both its
 * cpName and its name match an entry.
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

import fenrafen.FavoritesList;
import fenrafen.FavoritesSerializable;
import fenrafen.SerializerTools;

import tools.SortTool;

//A recyclerview screen of apps that can be checked to add them to the favorites
class AddAppsFavoritesRecyclerAdapter extends RecyclerView.Adapter<AddAppsFavoritesRecyclerAdapter.ViewHolder> {


    public final MainActivity mContext;
    /**
     * Full source list, which this class only reads; search walks it while holding its lock, so
     * other code locking the same list waits until the search is done.
     */
    private final List<Pac> pacsForAdapter;
    FavoritesList folder;
    int itemLayoutRes;
    /**
     * Scratch flag shared by every bind call.
     */
    private boolean appChecked;
    /**
     * Rows actually shown. It starts as a copy of all apps and is narrowed by search; positions,
     * ids and the fast-scroll indicator all index into this list.
     */
    private final List<Pac> searchedPacs;

    AddAppsFavoritesRecyclerAdapter(List<Pac> pacs, MainActivity context, FastScrollRecyclerView fastScrollRecyclerView, int layout) {
        this.mContext = context;
        this.pacsForAdapter = pacs;
        this.itemLayoutRes = layout;

        searchedPacs = new ArrayList<>();
        searchedPacs.addAll(pacs);

        notifyDataChanged();

        FastScrollDelegate delegate = fastScrollRecyclerView.getFastScrollDelegate();

        delegate
                .initIndicatorPopup(
                        new FastScrollDelegate.IndicatorPopup.Builder(delegate)
                                .build()
                );

        // The two alphabetical sorts keep the builder's default popup text size; every other sort
        // gets text sized numtodp(5).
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
                // Maps the scroll fraction to a row: with 50 rows and scroll 0.5, 49 * 0.5 = 24.5
                // truncates to 24. With no rows the index is 0 or negative, which the bounds
                // checks below reject.
                int idx = (int) ((getItemCount() - 1) * scroll);

                String text = null;

                if (Properties.gridProp.sortMethod == SortTool.SORT_BY_ALPH || Properties.gridProp.sortMethod == SortTool.SORT_BY_ALPH_REV || Properties.gridProp.sortMethod == SortTool.SORT_BY_USAGE) {
                    // Uses the first character of the label; an empty list or label shows no indicator.
                    if (idx >= 0 && idx < searchedPacs.size() && searchedPacs.get(idx).label != null && searchedPacs.get(idx).label.length() > 0) {
                        text = "" + searchedPacs.get(idx).label.charAt(0);
                    }
                } else {

                    // Other sorts show the install date, with installationDate treated as seconds
                    // and multiplied by 1000 into the milliseconds that format takes.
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
        // The id is the Pac's int hashCode widened to long, so equal Pacs share an id.
        return searchedPacs.get(position).hashCode();

    }

    public void notifyDataChanged() {
        // Reads favorites from storage on every call, so check marks follow the saved state.
        // Missing saved data, or saved data with no apps list, falls back to an empty
        // FavoritesList, so folder is never null after this.
        FavoritesSerializable saved = SerializerTools.loadFavoritesSerializable(mContext);
        folder = saved != null ? saved.apps : null;
        if (folder == null) {
            folder = new FavoritesList();
        }
        super.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The row is inflated with a null parent, which drops the layout root's own size
        // attributes; this sets full width and wrapped height instead.
        holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        holder.icon.getLayoutParams().width = Properties.numtodp(70, mContext);
        holder.icon.getLayoutParams().height = Properties.numtodp(70, mContext);

        // Reset on each bind so a recycled holder never keeps the previous row's state. The loop
        // sets it when any favorite matches both cpName and name; a row whose cpName or name is
        // null stays unchecked.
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
     * Keeps apps whose label contains constraint, ignoring case; an empty constraint keeps them
     * all. Each match is removed and then re-appended, so after the loop the matches sit in source
     * order: source [Camera, Calc, Maps] with "ca" gives [Camera, Calc]. An empty or null source
     * changes nothing and triggers no refresh.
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
     * Holds the label, icon and checkbox found by id in the inflated row, so the item layout must
     * contain all three ids.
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
