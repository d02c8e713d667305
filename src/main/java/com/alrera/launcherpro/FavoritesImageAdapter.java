/*
 * Backs the sidebar favorites list: it loads the saved favorites, fills in each app's unread badge
 * count, and builds a card row with icon, label and badge for each entry. The constructor starts a
 * background load, while notifyDataSetChanged reloads on the calling thread before redrawing. Both
 * paths replace one shared favorites reference under the adapter's lock. The async load only
 * writes its result when no other load has replaced the reference since it began. Every read takes
 * a single snapshot of that reference, so getCount and getView each see one consistent object.
 */
package com.alrera.launcherpro;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.core.widget.TextViewCompat;

import fenrafen.FavoritesSerializable;
import fenrafen.SerializerTools;

public class FavoritesImageAdapter extends BaseAdapter {
	Activity activity;

	// Shared between the loader thread and the UI thread
	private volatile FavoritesSerializable favorites;

	FavoritesImageAdapter(Activity c) {
		activity = c;
		reloadDataAsync();
	}

	// Synchronized read of the current favorites
	synchronized FavoritesSerializable getFavoritesSnapshot() {
		return favorites;
	}

	// Synchronized replacement of the current favorites
	synchronized void setFavorites(FavoritesSerializable newFav) {
		this.favorites = newFav;
	}

	/**
	 * Loading and badge lookup run off the UI thread; only the redraw is posted back to it.
	 */
	private void reloadDataAsync() {
		final Activity act = activity;
		// The reference in place when the load starts; the later identity check compares against
		// it.
		final FavoritesSerializable before = getFavoritesSnapshot();
		new Thread(() -> {
			FavoritesSerializable temp = SerializerTools.loadFavoritesSerializable(act);
			// Badge counts are filled in only when the file loaded and MainActivity's badge data
			// exists; otherwise the loaded counts are kept as they are.
			if (temp != null && temp.apps != null && MainActivity.badges != null && MainActivity.badges.badges != null) {
				for (int i = 0; i < temp.apps.size(); i++) {
					temp.apps.get(i).badgeCount = MainActivity.badges.getAppBadgeCount(
							temp.apps.get(i).appName,
							temp.apps.get(i).cpAppName);
				}
			}
			// A reload made meanwhile by notifyDataSetChanged read newer data; this older load leaves it.
			synchronized (this) {
				// The check is by identity, so any replacement made since the start wins, even one
				// holding equal data.
				if (getFavoritesSnapshot() == before) {
					setFavorites(temp);
				}
			}
			// No redraw is posted once the activity is finishing.
			if (!act.isFinishing()) {
				act.runOnUiThread(this::superNotifyDataSetChanged);
			}
		}).start();
	}

	/**
	 * Same load and badge fill as the async path, but it runs on the caller's thread and always
	 * replaces the current favorites, null included.
	 */
	private void reloadDataSync() {
		FavoritesSerializable temp = SerializerTools.loadFavoritesSerializable(activity);
		if (temp != null && temp.apps != null && MainActivity.badges != null && MainActivity.badges.badges != null) {
			for (int i = 0; i < temp.apps.size(); i++) {
				temp.apps.get(i).badgeCount = MainActivity.badges.getAppBadgeCount(
						temp.apps.get(i).appName,
						temp.apps.get(i).cpAppName);
			}
		}
		setFavorites(temp);
	}

	/**
	 * Calls the base notify directly, because calling the overridden notifyDataSetChanged would
	 * start another reload.
	 */
	private void superNotifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Each external notify rereads the favorites file before the list redraws.
	 */
	@Override
	public void notifyDataSetChanged() {
		reloadDataSync();
		superNotifyDataSetChanged();
	}

	@Override
	public int getCount() {
		FavoritesSerializable favs = getFavoritesSnapshot();
		// With no data loaded yet, the list shows zero rows.
		return (favs != null && favs.apps != null) ? favs.apps.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Items are not exposed through the adapter; callers read favorites through the snapshot
		// instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row is bound from one snapshot, so a reload that lands midway cannot mix two data
		// sets.
		FavoritesSerializable favs = getFavoritesSnapshot();

		// When data is missing or the position is past the end, an unbound row is returned, which
		// avoids an index error.
		if (favs == null || favs.apps == null || position >= favs.apps.size()) {
			return (convertView != null) ? convertView :
					activity.getLayoutInflater().inflate(R.layout.favorites_item_with_badge_card, null);
		}

		ViewHolder holder;
		// Rows are reused only if their tag is a ViewHolder; anything else is inflated afresh.
		if (convertView != null && convertView.getTag() instanceof ViewHolder) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = activity.getLayoutInflater().inflate(R.layout.favorites_item_with_badge_card, null);
			convertView.setLayoutParams(new LinearLayoutCompat.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			holder = new ViewHolder();
			holder.favoritesText = convertView.findViewById(R.id.favorites_text);
			holder.favoritesIcon = convertView.findViewById(R.id.favorites_icon);
			holder.badgeIcon = convertView.findViewById(R.id.badge);
			// The icon's id and "app" tag are set only when a row is inflated, not on reuse.
			holder.favoritesIcon.setId(position);
			holder.favoritesIcon.setTag("app");
			convertView.setTag(holder);
		}

		// The card behind the icon is shown and styled only when icon backgrounds are enabled.
		if (Properties.sidebarProp.iconBackground) {
			convertView.findViewById(R.id.fav_card).setVisibility(View.VISIBLE);
			((CardView) convertView.findViewById(R.id.fav_card)).setCardBackgroundColor(Properties.sidebarProp.iconBackgroundColor);
			((CardView) convertView.findViewById(R.id.fav_card)).setRadius(Properties.sidebarProp.cornerRadius);
		} else {
			convertView.findViewById(R.id.fav_card).setVisibility(View.GONE);
		}

		// A font-size code that matches no case leaves the text appearance unchanged.
		switch (Properties.sidebarProp.fontSize) {
			case 's':
				TextViewCompat.setTextAppearance(holder.favoritesText, android.R.style.TextAppearance_Small);
				break;
			case 'm':
				TextViewCompat.setTextAppearance(holder.favoritesText, android.R.style.TextAppearance_Medium);
				break;
			case 'd':
				TextViewCompat.setTextAppearance(holder.favoritesText, android.R.style.TextAppearance_DeviceDefault);
				break;
			case 'l':
				TextViewCompat.setTextAppearance(holder.favoritesText, android.R.style.TextAppearance_Large);
				break;
			// 't' starts from the small appearance and then overrides the size with
			// Properties.numtodp(4, activity).
			case 't':
				TextViewCompat.setTextAppearance(holder.favoritesText, android.R.style.TextAppearance_Small);
				holder.favoritesText.setTextSize(Properties.numtodp(4, activity));
				break;
		}

		if (Properties.sidebarProp.favoritesBold)
			holder.favoritesText.setTypeface(null, Typeface.BOLD);
		else
			holder.favoritesText.setTypeface(null, Typeface.NORMAL);

		holder.favoritesText.setText(favs.apps.get(position).appLabel);

		holder.favoritesIcon.setImageDrawable(favs.apps.get(position).getIcon(activity));
		// The size is changed, and layout requested, only when the width differs, so unchanged
		// rows skip a relayout.
		if (holder.favoritesIcon.getLayoutParams().width != Properties.sidebarProp.SidebarIconSize) {
			holder.favoritesIcon.getLayoutParams().width = Properties.sidebarProp.SidebarIconSize;
			holder.favoritesIcon.getLayoutParams().height = Properties.sidebarProp.SidebarIconSize;
			holder.favoritesIcon.requestLayout();
		}
		// Padding is compared on the left side only and then set equally on all four sides.
		if (holder.favoritesIcon.getPaddingLeft() != Properties.sidebarProp.SidebarIconPadding) {
			holder.favoritesIcon.setPadding(Properties.sidebarProp.SidebarIconPadding, Properties.sidebarProp.SidebarIconPadding,
					Properties.sidebarProp.SidebarIconPadding, Properties.sidebarProp.SidebarIconPadding);
		}

		// A badge appears only when unread display is on and the count is above zero.
		if (Properties.appProp.showUnread) {
			if (favs.apps.get(position).badgeCount > 0) {
				holder.badgeIcon.setVisibility(View.VISIBLE);
				holder.badgeIcon.setText(favs.apps.get(position).badgeCount + "");
			} else {
				holder.badgeIcon.setVisibility(View.GONE);
			}
		} else {
			holder.badgeIcon.setVisibility(View.GONE);
		}

		if (!Properties.sidebarProp.showLabel) {
			if (holder.favoritesText.getVisibility() != View.GONE) {
				holder.favoritesText.setVisibility(View.GONE);
			}
		} else {
			if (holder.favoritesText.getVisibility() != View.VISIBLE) {
				holder.favoritesText.setVisibility(View.VISIBLE);
			}
		}

		holder.favoritesText.setTextColor(Properties.sidebarProp.sideBarTextColor);

		String label = favs.apps.get(position).appLabel;
		// A null label becomes an empty content description.
		convertView.setContentDescription((label == null) ? "" : label);

		return convertView;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	static class ViewHolder {
		TextView favoritesText;
		ImageView favoritesIcon;
		Button badgeIcon;
	}
}
