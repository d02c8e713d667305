/*
 * Reuses the base adapter's list, search and fast-scroll behaviour, changing only the source of
 * the check marks: the saved apps of the home page currently shown for the current orientation.
 */
package com.alrera.launcherpro;

import com.alrera.launcher.view.FastScrollRecyclerView;

import java.util.List;

import fenrafen.HomeAppList;
import fenrafen.HomeSerializable;
import fenrafen.SerializerTools;

//A recyclerview screen of apps that can be checked to add them to the current home page
public class AddAppsHomeRecyclerAdapter extends AddAppsRecyclerAdapter {

    AddAppsHomeRecyclerAdapter(List<Pac> pacs, MainActivity context, FastScrollRecyclerView fastScrollRecyclerView, int layout
    ) {
        super(pacs, context, fastScrollRecyclerView, layout);
    }

    /**
     * The base constructor calls this after setting mContext, so it already runs during
     * construction; missing data becomes an empty HomeAppList.
     */
    @Override
    public void notifyDataChanged() {
        HomeSerializable s = SerializerTools.loadHomeSerializable(mContext.homePager.getCurrentItem(), mContext.getOrientationString(true), mContext);
        if (s == null) {
            s = new HomeSerializable();
        }
        if (s.apps == null) {
            s.apps = new HomeAppList();
        }
        folder = s.apps;

        super.notifyDataChanged();
    }
}
