/*
 * A ListView adapter that shows each Pac as a row with its label, its icon and a checkbox for its
 * hidden flag. Rows are inflated once and reused through a ViewHolder kept in the view tag. The
 * checkbox tag carries the app's cpName and name.
 */
package com.alrera.launcherpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class HiddenAppsAdapter extends BaseAdapter {
    private Context mContext;
    private List<Pac> pacsForAdapter;

    public HiddenAppsAdapter(List<Pac> pacsForAdapter, Context mContext) {
        this.mContext = mContext;
        this.pacsForAdapter = pacsForAdapter;
    }

    @Override
    public int getCount() {
        return pacsForAdapter.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only a new row is inflated and given a holder; a recycled row returns its holder from
        // the tag.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.hidden_app_item, null);
            holder = new ViewHolder();

            //Views
            holder.text = (TextView)convertView.findViewById(R.id.hidden_app_text);
            holder.icon = (ImageView) convertView.findViewById(R.id.hidden_app_icon);
            holder.check = (CheckBox)convertView.findViewById(R.id.hidden_app_checkbox);
            // The icon is sized to numtodp(70) only at inflation; recycled rows keep that size.
            holder.icon.getLayoutParams().width = Properties.numtodp(70,mContext);
            holder.icon.getLayoutParams().height = Properties.numtodp(70,mContext);
            holder.icon.setId(position);
            convertView.setTag(holder);
        }else{

            holder = (ViewHolder) convertView.getTag();
        }

        holder.text.setText(pacsForAdapter.get(position).label);
        holder.icon.setImageDrawable(pacsForAdapter.get(position).getIcon(mContext));
        holder.check.setChecked(pacsForAdapter.get(position).hidden);
        // Tag layout is {cpName, name} at indexes 0 and 1, so a checkbox handler can tell which
        // app was toggled.
        String[] cpName = new String[2]; cpName[0] = pacsForAdapter.get(position).cpName; cpName[1] = pacsForAdapter.get(position).name;
        holder.check.setTag(cpName);

        // Row id is reset to the current position on every bind, unlike the icon id, which is set
        // only at inflation.
        convertView.setId(position);
        return convertView;
    }

    /**
     * Caches the three child views so findViewById runs once per inflated row.
     */
    static class ViewHolder {
        TextView text;
        ImageView icon;
        CheckBox check;
    }
}
