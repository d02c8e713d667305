package com.alrera.launcher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Pac;
import com.alrera.launcherpro.Properties;

import fenrafen.FolderSerializableItem;

/**
 * Unread-count badge of a drawer cell. Nothing is changed while unread counts are turned off, so
 * the badge keeps the state it had.
 */
public class BadgeIcon extends AppCompatButton {

	public BadgeIcon(Context context) {
		super(context);
	}

	public BadgeIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BadgeIcon(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/** Shows the summed count of the apps in a folder. */
	public void loadBadge(FolderSerializableItem folder, MainActivity activity) {
		if (Properties.appProp.showUnread)
			showCount(folder.getFolderBadgeCount());
	}

	/**
	 * Shows the app's count from the badge store. The count is also written back onto the Pac, so
	 * its notificationCount follows the last bind.
	 */
	public void loadBadge(Pac pac, MainActivity activity) {
		if (Properties.appProp.showUnread && MainActivity.badges != null) {
			pac.notificationCount = MainActivity.badges.getAppBadgeCount(pac.name, pac.cpName);
			showCount(pac.notificationCount);
		}
	}

	/** A count of 0 or less hides the badge. The text is only set when it changes. */
	private void showCount(int count) {
		if (count > 0) {
			setVisibility(View.VISIBLE);
			if (!getText().toString().equals(count + ""))
				setText(count + "");
		} else {
			setVisibility(View.GONE);
		}
	}

}
