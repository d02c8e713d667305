/*
 * Lists apps with a checkbox each, checking those already inside one saved folder. The folder is
 * chosen by folderNumber from the saved folders of either the drawer or the home page currently
 * shown. notifyDataChanged reloads that data on each call, including at the end of the constructor
 * and after every search. The filtered list starts as a copy of all apps; search narrows it, and
 * the fast-scroll indicator reads it.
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

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableItem;
import fenrafen.SerializerTools;

import tools.SortTool;

//A recyclerview screen of apps that can be checked to add them to a folder
class AddAppsToFolderRecyclerAdapter extends RecyclerView.Adapter<AddAppsToFolderRecyclerAdapter.ViewHolder> {

    /**
     * Rows actually shown, a copy of the apps narrowed by search; positions and ids index into it.
     */
    private final List<Pac> searchedPacs;
    /**
     * Folder whose apps are checked. It stays null until a load finds saved data and keeps its
     * last value when a later load finds none.
     */
    FolderSerializableItem folder;
    private List<Pac> pacsForAdapter;
    private MainActivity mContext;
    /**
     * Index of this folder within foldersData.folders, also written as each row view's id.
     */
    private int folderNumber;
    private FolderSerializable foldersData;
    private boolean appChecked;
    /**
     * True selects the drawer's folders, false the current home page's folders.
     */
    private boolean fromDrawer;

    AddAppsToFolderRecyclerAdapter(List<Pac> pacs, MainActivity context, int folder, boolean drawer, FastScrollRecyclerView fastScrollRecyclerView
    ) {
        this.folderNumber = folder;
        this.mContext = context;
        this.pacsForAdapter = pacs;
        this.fromDrawer = drawer;

        searchedPacs = new ArrayList<>();
        searchedPacs.addAll(pacsForAdapter);

        FastScrollDelegate delegate = fastScrollRecyclerView.getFastScrollDelegate();

        delegate
                .initIndicatorPopup(
                        new FastScrollDelegate.IndicatorPopup.Builder(delegate)
                                .build()
                );

        // Alphabetical sorts keep the default popup; the other sorts use text sized numtodp(5).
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
                // Picks the row under the thumb: 11 rows at scroll 0.3 gives 10 * 0.3 = 3. With no
                // rows the index fails the range checks and the indicator gets null.
                int idx = (int) ((getItemCount() - 1) * scroll);

                String text = null;

                if (Properties.gridProp.sortMethod == SortTool.SORT_BY_ALPH || Properties.gridProp.sortMethod == SortTool.SORT_BY_ALPH_REV || Properties.gridProp.sortMethod == SortTool.SORT_BY_USAGE) {
                    if (idx >= 0 && idx < searchedPacs.size() && searchedPacs.get(idx).label != null && searchedPacs.get(idx).label.length() > 0) {
                        text = "" + searchedPacs.get(idx).label.charAt(0);
                    }
                } else {

                    // Install dates are held in seconds; multiplying by 1000 yields the
                    // milliseconds format expects.
                    if (idx >= 0 && idx < searchedPacs.size())
                        text = new SimpleDateFormat("MM/dd/yy").format(searchedPacs.get(idx).installationDate * 1000L);
                }
                delegate.setIndicatorText(text);
            }
        });

        // Loads the folder only after the scroll listener is set; until then folder is null and no
        // row would be checked.
        notifyDataChanged();
    }

    @Override
    public int getItemCount() {
        return searchedPacs.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the Pac's hashCode widened to long.
        return searchedPacs.get(position).hashCode();
    }

    public void notifyDataChanged() {
        // notifyDataSetChanged only asks RecyclerView to rebind later, so the rows bound
        // afterwards read the folder loaded below.
        super.notifyDataSetChanged();

        //reload the saved folders so the check marks match the current folder contents
        if (fromDrawer) {
            // Drawer folders are read from page 0 under the key "DRAWER"; home folders use the
            // pager's current page and the orientation string.
            foldersData = SerializerTools.loadFolderSerializable(0, "DRAWER", mContext);
        } else {
            foldersData = SerializerTools.loadFolderSerializable(mContext.homePager.getCurrentItem(), mContext.getOrientationString(true), mContext);
        }

        if (foldersData != null)
            folder = foldersData.folders.get(folderNumber);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        appChecked = false;

        // Checked only when some folder app matches both cpName and name; a folder with a null
        // apps list leaves every row unchecked.
        if (folder != null && folder.apps != null) {
            for (int z = 0; z < folder.apps.size(); z++) {
                if (searchedPacs.get(position).cpName.equals(folder.apps.get(z).cpAppName) && searchedPacs.get(position).name.equals(folder.apps.get(z).appName))
                    appChecked = true;
            }
        }
        holder.text.setText(searchedPacs.get(position).label);
        holder.icon.setImageDrawable(searchedPacs.get(position).getCustomDrawerIcon(mContext));
        holder.check.setTag(searchedPacs.get(position));
        holder.itemView.setId(folderNumber);
        holder.check.setChecked(appChecked);

        // The row is inflated with a null parent, so its root size attributes are dropped; full
        // width and wrapped height are set here instead.
        holder.icon.getLayoutParams().width = Properties.numtodp(70, mContext);
        holder.icon.getLayoutParams().height = Properties.numtodp(70, mContext);
        holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Always uses drawer_folder_add_item, whose views must carry the three ids ViewHolder
        // looks up.
        return new ViewHolder(inflater.inflate(R.layout.drawer_folder_add_item, null));
    }

    /**
     * Keeps apps whose label contains constraint, ignoring case. Matches are moved to the end in
     * source order and the rest are removed: [Clock, Chrome, Files] with "c" keeps all three,
     * while "fi" gives [Files]. An empty source changes nothing, and a search with results reloads
     * the folder.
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
     * Looks up the label, icon and checkbox by id once per inflated row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView text;
        public ImageView icon;
        public CheckBox check;

        public ViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.fav_app_text);
            icon = (ImageView) itemView.findViewById(R.id.fav_app_icon);
            check = (CheckBox) itemView.findViewById(R.id.fav_add_checkbox);
        }
    }
}
