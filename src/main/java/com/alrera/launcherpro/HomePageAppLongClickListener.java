/*
 * Handles a long press on a home-screen app icon in one of two modes. With the desktop unlocked,
 * it covers the current page with a full-size drop layer holding an optional trash target and a
 * page-indicator column, then drags the icon's holder, with AppDragListener on each target. With
 * the desktop locked, on API 25 and later it shows the shared EditItem popup for the app instead.
 */
package com.alrera.launcherpro;

import android.content.ClipData;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alrera.launcher.view.CustomHomeView;

import tools.Tools;

public class HomePageAppLongClickListener implements View.OnLongClickListener
{
	MainActivity activity;

	public HomePageAppLongClickListener(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean onLongClick(final View ll)
	{
		Log.d("LL", "long press app");
		CustomHomeView homearea = activity.getHomePageAt(activity.homePager.getCurrentItem());

		// The drag uses the icon's grandparent, the same holder whose tag identifies the app.
		final View dragTarget = (View) ((ViewGroup) ll.getParent()).getParent();

		// Returning false declines the press while the pager is moving or unusable, the favorites
		// drawer is open or visible, or no page view is found.
		if (!MainActivity.horizontalPagerIdle || activity.drawerLayout.isDrawerOpen(activity.favoritesListView) || !activity.homePager.isUsable() || homearea == null
				|| activity.drawerLayout.isDrawerVisible(activity.favoritesListView))
		{
			return false;
		}

		if (!Properties.controls.lockDesktop)
		{
			//insurance
			if (homearea.findViewById(R.id.widget_resizer_layout) != null)
			{
				homearea.removeView(homearea.findViewById(R.id.widget_resizer_layout));
			}

			if (homearea.findViewById(R.id.float_hold_bg) != null)
			{

				if (homearea.findViewById(R.id.trash_icon) != null)
				{
					homearea.findViewById(R.id.trash_icon).setOnDragListener(null);
				}
				homearea.findViewById(R.id.float_hold_bg).setOnDragListener(null);
				homearea.removeView(homearea.findViewById(R.id.float_hold_bg));
			}

			RelativeLayout rl = new RelativeLayout(activity);
			rl.setLayoutParams(new LinearLayout.LayoutParams(homearea.getWidth(), homearea.getHeight()));

			rl.setId(R.id.float_hold_bg);
			rl.setFocusable(true);
			rl.setFocusableInTouchMode(true);

			homearea.addView(rl);

			if (Properties.appProp.shouldHideOnHome(activity))
			{
				ImageView trash = Tools.makeNiceDragTarget(R.drawable.abc_ic_clear_material, R.id.trash_icon, activity);

				trash.setOnDragListener(new AppDragListener(activity));

				rl.addView(trash, Tools.makeDragTargetParams(10, activity));
			}

			// -- move down icon --
			LinearLayout moveDownIcon = new LinearLayout(activity);
			moveDownIcon.setId(R.id.move_down_icon);

			if (Properties.homePageProp.numHomePages > 1)
			{
				moveDownIcon.setOrientation(LinearLayout.VERTICAL);

				moveDownIcon.setGravity(Gravity.CENTER_VERTICAL);
				// The weight sum equals the page count and each indicator has weight 1, so the
				// column is split evenly; three pages give each a third.
				moveDownIcon.setWeightSum(Properties.homePageProp.numHomePages);

				moveDownIcon.setBackgroundResource(R.drawable.rightsidebartarget);

				moveDownIcon.setOnDragListener(new AppDragListener(activity));

				moveDownIcon.setAlpha(0f);
				moveDownIcon.setVisibility(LinearLayout.INVISIBLE);

				for (int i = 0; i < Properties.homePageProp.numHomePages; i++)
				{
					ImageView iv = new ImageView(activity);
					iv.setImageResource(R.drawable.ic_pageindicator_default);

					// Each indicator is tagged i plus its page index, such as i0 for the first
					// page.
					iv.setTag("i" + i);
					iv.setOnDragListener(new AppDragListener(activity));
					iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
					);

					params.weight = 1f;

					moveDownIcon.addView(iv, params);
				}
			}

			rl.addView(moveDownIcon, Tools.makeDragTargetParams(11, activity));

			final ClipData data = ClipData.newPlainText("", "");

			rl.setOnDragListener(new AppDragListener(activity));
			// The holder view is passed as the drag's local state.
			dragTarget.startDrag(data, new View.DragShadowBuilder(dragTarget), dragTarget, 0);

		}
		else
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
			{
				if (activity.editFolder == null)
				{
					activity.editFolder = new EditItem(activity);
				}

				// The popup is reused across presses and reset each time to this holder's tag and
				// the app type; its result becomes the long-press result.
				activity.editFolder.setTag((Integer) dragTarget.getTag());
				activity.editFolder.setType(EditItem.TYPE_APP);
				return activity.editFolder.showPopupWindow(Tools.viewToRect(dragTarget, new RectF()));
			}
			else
			{
				return false;
			}
		}

		return true;
	}
}
