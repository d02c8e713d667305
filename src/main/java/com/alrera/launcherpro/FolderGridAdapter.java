/*
 * Builds the cells of a folder's app grid, each inflated from grid_item with an icon, a label and
 * a badge, and recycled through a ViewHolder kept in the view's tag. Icon size, padding and the
 * circle background are set only when a cell is first inflated. On every call the icon tag, unread
 * badge, image, label, text style, colour, shadow and weight are set from folderProp and appProp
 * for the app at that position. The column count comes from folderProp.numColumns, not from the
 * value given to the constructor.
 */
package com.alrera.launcherpro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.alrera.launcher.arrangeablegrid.BaseDynamicGridAdapter;

import java.util.List;

import fenrafen.FolderSerializableApp;

import tools.Tools;

public class FolderGridAdapter extends BaseDynamicGridAdapter {

    public FolderGridAdapter(Activity context, List<?> items, int numColumns) {
        super(context, items, numColumns);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Logs when the adapter is garbage collected.
        Log.d("LL", "foldergridadapter disposed");
    }

    @Override
    public int getColumnCount() {
        return Properties.folderProp.numColumns;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        int layoutResourceId = R.layout.grid_item;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only new cells get this setup, so a changed folderProp.iconSize reaches recycled cells
        // only after they are inflated again.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResourceId, null);
            holder = new ViewHolder();

            holder.text = (TextView) convertView.findViewById(R.id.icon_text);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon_image);
            holder.badgeIcon = (Button) convertView.findViewById(R.id.badge);

            holder.icon.getLayoutParams().width = Properties.folderProp.iconSize;
            holder.icon.getLayoutParams().height = Properties.folderProp.iconSize;

            holder.icon.setPadding(Properties.numtodp(11, getContext()), Properties.numtodp(11, getContext()), Properties.numtodp(11, getContext()), Properties.numtodp(11, getContext()));

            holder.icon.setBackgroundResource(R.drawable.circle_button);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final FolderSerializableApp item = (FolderSerializableApp) getItem(position);

        // The icon tag remembers which app the recycled view last showed. The badge is updated
        // on every call, so a changed count for the same app is redrawn.
        if (holder.icon.getTag() == null || !holder.icon.getTag().toString().equals(item.appName + item.cpAppName)) {

            holder.icon.setTag(item.appName + item.cpAppName);
        }

        // Shortcuts never get unread badges, so their badge view is hidden, as it is with
        // badges off. When MainActivity.badges is null, the badge view keeps whatever state it
        // had before.
        if (Properties.appProp.showUnread && !item.shortcut) {
            if (MainActivity.badges != null) {
                int badgeCount = MainActivity.badges.getAppBadgeCount(item.appName, item.cpAppName);

                if (badgeCount > 0) {
                    holder.badgeIcon.setVisibility(View.VISIBLE);
                    holder.badgeIcon.setText("" + badgeCount);
                } else {
                    holder.badgeIcon.setVisibility(View.GONE);
                }
            }
        } else {
            holder.badgeIcon.setVisibility(View.GONE);
        }

        holder.icon.setImageDrawable(item.getIcon((Activity) getContext()));
        holder.text.setText(item.appLabel);


        // The fontSize letters s, m and l pick the small, medium and large appearances, t takes
        // the small one with a text size of numtodp(4), and d takes the device default. Any other
        // letter leaves whatever appearance the recycled label already had.
        switch (Properties.folderProp.fontSize) {
            case 's':
                TextViewCompat.setTextAppearance(holder.text, android.R.style.TextAppearance_Small);
                break;
            case 'm':
                TextViewCompat.setTextAppearance(holder.text, android.R.style.TextAppearance_Medium);
                break;
            case 'l':
                TextViewCompat.setTextAppearance(holder.text, android.R.style.TextAppearance_Large);
                break;
            case 't':
                TextViewCompat.setTextAppearance(holder.text, android.R.style.TextAppearance_Small);
                holder.text.setTextSize(Properties.numtodp(4, getContext()));
                break;
            case 'd':
                TextViewCompat.setTextAppearance(holder.text, android.R.style.TextAppearance_DeviceDefault);
                break;
        }

        // With autoColor the label is white with a black shadow on the dark theme and black with a
        // white shadow otherwise. A custom colour gets a white shadow when isColorDark reports it
        // dark and a black shadow otherwise, keeping the shadow in contrast with the text.
        if (Properties.folderProp.autoColor) {
            if (Properties.appProp.darkTheme) {
                holder.text.setTextColor(Color.WHITE);
                holder.text.setShadowLayer(1.0F, 0.0F, 1.0F, Color.BLACK);
            } else {
                holder.text.setTextColor(Color.BLACK);
                holder.text.setShadowLayer(1.0F, 0.0F, 1.0F, Color.WHITE);
            }
        } else {
            holder.text.setTextColor(Properties.folderProp.folderlabelcolor);

            if(Tools.isColorDark(Properties.folderProp.folderlabelcolor)){
                holder.text.setShadowLayer(1.0F, 0.0F, 1.0F, Color.WHITE);
            } else {
                holder.text.setShadowLayer(1.0F, 0.0F, 1.0F, Color.BLACK);
            }
        }

        if (Properties.folderProp.bold) {
            holder.text.setTypeface(null, Typeface.BOLD);
        } else {
            holder.text.setTypeface(null, Typeface.NORMAL);
        }

        return convertView;
    }

    /**
     * Holds the cell's child views so that recycled cells skip the findViewById lookups.
     */
    static class ViewHolder {
        TextView text;
        ImageView icon;
        Button badgeIcon;
    }

    /**
     * Gets an app's icon on whatever thread runs it and hands the drawable to the UI thread
     * through runOnUiThread, since views may only be changed there.
     */
    private class BitmapLoader implements Runnable {
        ImageView iconView;
        private Activity activity;
        private FolderSerializableApp app;

        private BitmapLoader(ImageView iconView, Activity activity, FolderSerializableApp app) {
            this.iconView = iconView;
            this.activity = activity;
            this.app = app;
        }

        @Override
        public void run() {

            final Drawable icon = app.getIcon(activity);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iconView.setImageDrawable(icon);
                }
            });
        }
    }
}
