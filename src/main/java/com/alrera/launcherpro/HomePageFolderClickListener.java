/*
 * Opens a home-screen folder when its icon is tapped, unless the tap only dismissed an edit popup,
 * by starting FolderActivity with the current page, orientation and folder number.
 */
package com.alrera.launcherpro;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

public class HomePageFolderClickListener implements View.OnClickListener
{
	private MainActivity activity;

	public HomePageFolderClickListener(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View appIcon)
	{
		if (!activity.dismissEditPopup())
		{
			ViewGroup appHolder = (ViewGroup) appIcon.getParent();
			ViewGroup appHolderHolder = (ViewGroup) appHolder.getParent();

			// The holder's tag has the form folderN; folder3 gives 3.
			final int foldernum = Integer.parseInt(appHolderHolder.getTag().toString().replace("folder", ""));

			Intent intent = new Intent(activity, FolderActivity.class);

			intent.putExtra("page", activity.homePager.getCurrentItem());
			intent.putExtra("orientation", activity.getOrientationString(true));

			intent.putExtra("foldernum", foldernum);
			LauncherHandler.launchIntent(intent, appIcon, activity);
		}
	}
}
