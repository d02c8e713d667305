/*
 * A RecyclerView adapter that lists Pacs with a hidden-flag checkbox and can filter them by label.
 * The full list stays in pacsForAdapter. Binding, counts and ids read searchedPacs, which starts
 * as a copy of the full list and is rebuilt by search. The constructor also sets up the
 * fast-scroll indicator of the given recycler view. Depending on Properties.gridProp.sortMethod,
 * the indicator shows the first letter of the label or the install date of the app under the
 * thumb.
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

import tools.SortTool;

class HiddenAppsRecyclerAdapter extends RecyclerView.Adapter<HiddenAppsRecyclerAdapter.ViewHolder> {
    public final Context mContext;
    private final List<Pac> pacsForAdapter;
    /**
     * Filtered view of pacsForAdapter; after a search it holds the matches in full-list order.
     */
    private final List<Pac> searchedPacs;
    int itemLayoutRes;

    HiddenAppsRecyclerAdapter(List<Pac> pacsForAdapter, Context mContext, final FastScrollRecyclerView fastScrollRecyclerView, int itemLayoutRes) {
        this.mContext = mContext;
        this.pacsForAdapter = pacsForAdapter;
        this.itemLayoutRes = itemLayoutRes;
        searchedPacs = new ArrayList<>();
        searchedPacs.addAll(pacsForAdapter);
        this.notifyDataSetChanged();

        FastScrollDelegate delegate = fastScrollRecyclerView.getFastScrollDelegate();

        delegate.initIndicatorPopup(new FastScrollDelegate.IndicatorPopup.Builder(delegate).build());

        if(Properties.gridProp.sortMethod == SortTool.SORT_BY_ALPH || Properties.gridProp.sortMethod == SortTool.SORT_BY_ALPH_REV) {
            delegate.initIndicatorPopup(new FastScrollDelegate.IndicatorPopup.Builder(delegate)
                    .build());

        } else {
            // Sorts other than alphabetical get a smaller indicator text size of numtodp(5).
            delegate.initIndicatorPopup(new FastScrollDelegate.IndicatorPopup.Builder(delegate)
                    .indicatorTextSize(Properties.numtodp(5,mContext))
                    .build());
        }
        delegate.setOnFastScrollListener(new FastScrollDelegate.OnFastScrollListener() {

            @Override
            public void onFastScrollStart(View view, FastScrollDelegate delegate) {

            }

            @Override
            public void onFastScrolled(View view, FastScrollDelegate delegate, int scrollX, int scrollY, float fraction) {
                // Maps the thumb fraction onto an item: with 41 items, fraction 0.5 gives
                // (40*0.5)=20 and fraction 1 gives 40, the last item.
                int index = (int) ((getItemCount() - 1) * fraction);
                String text = null;
                // Alphabetical, reverse alphabetical and usage sorts show the label's first
                // character; every other sort shows a date.
                if(Properties.gridProp.sortMethod == SortTool.SORT_BY_ALPH || Properties.gridProp.sortMethod == SortTool.SORT_BY_ALPH_REV || Properties.gridProp.sortMethod == SortTool.SORT_BY_USAGE) {
                    // A null or empty label leaves text null, and that null is passed to
                    // setIndicatorText.
                    if(index >= 0 && index<searchedPacs.size() && searchedPacs.get(index).label != null && searchedPacs.get(index).label.length() > 0) {
                        text = "" + searchedPacs.get(index).label.charAt(0);
                    }
                } else {
                    // installationDate is multiplied by 1000L, so it is treated as seconds and
                    // turned into milliseconds for MM/dd/yy.
                    if(index >= 0 && index<searchedPacs.size())
                        text = new SimpleDateFormat("MM/dd/yy").format(searchedPacs.get(index).installationDate * 1000L);
                }
                delegate.setIndicatorText(text);
            }

            @Override
            public void onFastScrollEnd(View view, FastScrollDelegate delegate) {

            }
        });
    }



    /**
     * Case-insensitive substring filter: a non-match is removed, and a match is removed and
     * appended, so matches end up in full-list order; for Alpha, Beta, Gamma, "ET" leaves only
     * Beta, and an empty string brings back all three. An empty or null full list returns with no
     * change.
     */
    public void search(String lookForMe) {
        Log.d("dtube","Search:"+lookForMe);
        if(pacsForAdapter == null || pacsForAdapter.size() <=0) return;
        // Locks both lists, so other code that synchronizes on the same list objects cannot
        // interleave with the rebuild.
        synchronized (pacsForAdapter) {
            for (int i = 0; i < pacsForAdapter.size(); i++) {
                Pac pac = pacsForAdapter.get(i);
                boolean doesContain = pac.label.toLowerCase().contains(lookForMe.toLowerCase());
                synchronized (searchedPacs) {
                    if (!doesContain) {
                        searchedPacs.remove(pac);
                        this.notifyDataSetChanged();
                    } else {
                        searchedPacs.remove(pac);
                        searchedPacs.add(pac);
                        this.notifyDataSetChanged();
                    }

                }
            }
            Log.d("dtube","Searched:"+searchedPacs.size());
        }
    }

    @Override
    public HiddenAppsRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return new ViewHolder(inflater.inflate(itemLayoutRes, null));
    }

    @Override
    public void onBindViewHolder(final HiddenAppsRecyclerAdapter.ViewHolder holder, int position) {
        // Rows are inflated without a parent in onCreateViewHolder, so their layout params are set
        // here: full width, wrapped height.
        holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        holder.icon.getLayoutParams().width = Properties.numtodp(70,mContext);
        holder.icon.getLayoutParams().height = Properties.numtodp(70,mContext);

        holder.check.setChecked(searchedPacs.get(position).hidden);

        holder.text.setText(searchedPacs.get(position).label);
        holder.icon.setImageDrawable(searchedPacs.get(position).getCustomDrawerIcon(mContext));

        // The tag holds the Pac itself, so a checkbox handler gets the app object directly.
        holder.check.setTag(searchedPacs.get(position));
        holder.check.setChecked(searchedPacs.get(position).hidden);

    }

    @Override
    public long getItemId(int i) {
        // Ids come from the Pac at that position in the filtered list, not from the position.
        return searchedPacs.get(i).hashCode();
    }

    @Override
    public int getItemCount() {
        Log.d("c","count:+"+searchedPacs.size());
        // Counts the filtered list, so positions and the fast-scroll index refer to searchedPacs.
        return searchedPacs.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        ImageView icon;
        CheckBox check;

        public ViewHolder(View itemView) {
            super(itemView);
            text = (TextView)itemView.findViewById(R.id.hidden_app_text);
            icon = (ImageView) itemView.findViewById(R.id.hidden_app_icon);
            check = (CheckBox)itemView.findViewById(R.id.hidden_app_checkbox);
        }
    }
}
