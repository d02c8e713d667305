/*
 * Launches the tapped home-screen app unless the tap only dismissed an edit popup, looking the app
 * up in the saved data for the current page and orientation.
 */
package com.alrera.launcherpro;

import android.view.View;
import android.view.ViewGroup;

import fenrafen.HomeSerializable;
import fenrafen.SerializerTools;

public class HomePageAppClickListener implements View.OnClickListener
{
	private MainActivity activity;

	public HomePageAppClickListener(MainActivity activity)
	{
		this.activity = activity;
		activity.setOrientationValues();
	}

	@Override
	public void onClick(View appIconView)
	{
		if (!activity.dismissEditPopup())
		{
			ViewGroup appHolder = (ViewGroup) appIconView.getParent();
			ViewGroup appHolderHolder = (ViewGroup) appHolder.getParent();

			HomeSerializable hs = SerializerTools.loadHomeSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);

			// The icon's grandparent holder carries an Integer tag that indexes the saved app
			// list.
			int appNum = (Integer) appHolderHolder.getTag();

			try
			{
				// A failed lookup or launch is only logged.
				LauncherHandler.handleApp(hs.apps.get(appNum).appName, hs.apps.get(appNum).cpAppName, appIconView, activity);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}
}
