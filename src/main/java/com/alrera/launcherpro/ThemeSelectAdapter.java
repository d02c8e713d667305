/*
 * Supplies the rows of a theme picker list, one for each theme in the given list, showing its
 * label and icon. When the default flag is set, two built-in rows follow the list. A row's views
 * are inflated once and kept in a ViewHolder stored as the view's tag, so recycled rows are only
 * rebound. getItem and getItemId return no data, so callers must work from the position alone.
 */
package com.alrera.launcherpro;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ThemeSelectAdapter extends BaseAdapter {
    private Context mContext;
    private List<Pac> themes;
    boolean includeDefault, dark;


    public ThemeSelectAdapter(List<Pac> input, Context c, boolean useDefault) {
        mContext = c;
        themes = input;
        includeDefault = useDefault;
        // The "holodark" value is read once here, so a change made after construction does not
        // reach this adapter's tint.
        dark = PreferenceManager.getDefaultSharedPreferences(c).getBoolean("holodark", false);
    }

    public int getCount() {
        if (includeDefault) {
            // With three themes and includeDefault set the count is 5: positions 0–2 are themes, 3
            // is circular and 4 is default; without the flag those two positions never occur.
            return (themes.size() + 2);
        } else {
            return (themes.size());
        }
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    // the two rows after the installed themes are the built-in circular and default themes
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.favorites_item, null);
            holder = new ViewHolder();
            holder.favoritesText = (TextView) convertView.findViewById(R.id.favorites_text);
            holder.favoritesIcon = (ImageView) convertView.findViewById(R.id.favorites_icon);
            // Size is set only when a row is first inflated, and a recycled view keeps it.
            holder.favoritesIcon.getLayoutParams().width = Properties.numtodp(70, mContext);
            holder.favoritesIcon.getLayoutParams().height = Properties.numtodp(70, mContext);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The default row is the only one tinted, by the dark setting: white when dark, black
        // otherwise.
        if (position == themes.size() + 1) {
            holder.favoritesText.setText(R.string.def);
            holder.favoritesIcon.setImageResource(R.drawable.ic_settings_applications);
            if (dark) {
                holder.favoritesIcon.setColorFilter(0xffffffff);
            } else {
                holder.favoritesIcon.setColorFilter(0xff000000);
            }
        } else if (position == themes.size()) {
            // Clearing the filter is needed because a recycled view may still carry the default
            // row's tint.
            holder.favoritesIcon.setColorFilter(0);
            holder.favoritesText.setText(R.string.circular);
            holder.favoritesIcon.setImageResource(R.drawable.circular_icon_theme);
        } else {
            holder.favoritesIcon.setColorFilter(0);
            holder.favoritesText.setText(themes.get(position).label);
            holder.favoritesIcon.setImageDrawable(themes.get(position)
                    .getIcon(mContext));
        }

        int padding = Properties.numtodp(5, mContext);
        holder.favoritesIcon.setPadding(padding, padding, padding, padding);
        return convertView;
    }

    static class ViewHolder {
        TextView favoritesText;
        ImageView favoritesIcon;
    }
}
