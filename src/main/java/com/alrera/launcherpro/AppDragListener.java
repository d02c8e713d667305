/*
 * Handles dragging an app icon on the home screen. When a drag starts on the full-page holder
 * view, the page switches into edit mode. On drop, the icon is deleted, moved to another home
 * page, added into a folder, or saved at its new position. Each change reloads the current page's
 * serialized list for the current orientation, edits it and writes it back, and an icon view's
 * integer tag is its index into that list. The inherited flags deletedItem, movedToPage and
 * addedToFolder carry the result of ACTION_DROP to ACTION_DRAG_ENDED, which restores the page.
 */
package com.alrera.launcherpro;

import android.animation.LayoutTransition;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alrera.launcher.view.AppIconView;

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableApp;
import fenrafen.FolderSerializableItem;
import fenrafen.HomeAppList;
import fenrafen.HomeSerializable;
import fenrafen.HomeSerializableApp;
import fenrafen.SerializerTools;

import tools.Tools;

class AppDragListener extends DragListener implements View.OnDragListener {
	/**
	 * The dragged icon view, taken from the drag's local state; its integer tag indexes the
	 * current page's app list.
	 */
	private View dv;
	/**
	 * Reused scratch rectangles for the highlight drawn under the pointer, so ACTION_DRAG_LOCATION
	 * does not allocate on every move.
	 */
	private Rect appRect;
	private Rect rectToDraw;

	AppDragListener(MainActivity a) {
		super(a);
		// Captures the page and its folder data at construction; ACTION_DRAG_STARTED refreshes VG
		// again because the pager may have moved since then.
		VG = activity.getHomePageAt(activity.homePager.getCurrentItem());
		pageFolders = SerializerTools.loadFolderSerializable(
				activity.homePager.getCurrentItem(),
				activity.getOrientationString(true),
				activity);

		appRect = new Rect();
		rectToDraw = new Rect();
	}

	/**
	 * Appends a copy of the app entry to folder number folderNum of the current page and saves the
	 * folder data. It returns the updated folder, or null when the page has no folder data. The
	 * copy is always marked as not a shortcut. It carries an embedded base64 icon only when the
	 * app has a custom icon location.
	 */
	private FolderSerializableItem addToFolder(int folderNum,
			HomeSerializableApp serializedAppPackage) {
		FolderSerializable folderSerializable = SerializerTools
				.loadFolderSerializable(activity.homePager.getCurrentItem(),
						activity
								.getOrientationString(true),
						activity);
		if (folderSerializable != null) {
			FolderSerializableItem folderSerializableItem = folderSerializable.folders
					.get(folderNum);
			FolderSerializableApp addApp = new FolderSerializableApp();

			addApp.appLabel = serializedAppPackage.appLabel;
			addApp.appName = serializedAppPackage.appName;
			addApp.cpAppName = serializedAppPackage.cpAppName;
			addApp.shortcut = false;

			if (serializedAppPackage.customIconLocation != null)
				addApp.appIcon = serializedAppPackage.getIconBase64(activity);

			folderSerializableItem.apps.add(addApp);

			SerializerTools
					.serializeFolder(
							activity.homePager.getCurrentItem(),
							folderSerializable,
							activity
									.getOrientationString(true),
							activity);
			return folderSerializableItem;
		}
		return null;
	}

	/**
	 * Removes the dragged icon's entry and view from the current page. deleteFromMemory chooses
	 * between remove and removeDontDelete on the list. The DISAPPEARING transition is switched off
	 * around the removal, so the view vanishes at once, and switched back on at the end even when
	 * no list could be loaded.
	 */
	private void deleteCurrentApp(boolean deleteFromMemory) {
		VG.getLayoutTransition().disableTransitionType(
				LayoutTransition.DISAPPEARING);
		HomeSerializable apps = SerializerTools
				.loadHomeSerializable(activity.homePager.getCurrentItem(),
						activity
								.getOrientationString(true),
						activity);
		if (apps != null && apps.apps != null) {
			int appNum = (Integer) dv.getTag();
			if (deleteFromMemory) {
				apps.apps.remove(appNum);
			} else {
				apps.apps.removeDontDelete(appNum);
			}

			SerializerTools
					.serializeHome(activity.homePager.getCurrentItem(), apps,
							activity
									.getOrientationString(true),
							activity);

			// Remove the icon view
			VG.removeView(dv);

			// Shift appviews down the memory
			for (int i = (Integer) dv.getTag() + 1; i < apps.apps.size() + 1; i++) {
				// Views after the removed one are retagged one lower so tags keep matching list
				// indexes. Example: removing tag 2 from five apps leaves four, so i runs from 3 to
				// 4 and tags 3 and 4 become 2 and 3.
				if (VG.findViewWithTag(i) != null) {
					VG.findViewWithTag(i).setTag(i - 1);
				}
			}
		}

		VG.getLayoutTransition().enableTransitionType(
				LayoutTransition.DISAPPEARING);
	}

	/**
	 * Looks up the dragged icon's entry by its tag in a freshly loaded copy of the current page's
	 * list; returns null if the page has no saved data.
	 */
	private HomeSerializableApp getCurrintAppPackageData() {
		HomeSerializable apps = SerializerTools
				.loadHomeSerializable(activity.homePager.getCurrentItem(),
						activity
								.getOrientationString(true),
						activity);
		if (apps != null) {
			int appNum = (Integer) dv.getTag();
			return apps.apps.get(appNum);
		}
		return null;
	}

	/**
	 * Moves the dragged app to page movedToPage. It appends the entry at a free position chosen by
	 * LauncherHandler, saves that page, and builds the view there with the new last index. Only
	 * then is the entry removed from the current page, through removeDontDelete, while dv's tag
	 * still indexes the source list.
	 */
	@Override
	void moveToPage(int movedToPage) {
		Log.d("LL", "moveToPage");
		if (activity.editFolder != null) {
			activity.editFolder.dismissPopupWindow();
			activity.editFolder = null;
		}

		HomeSerializableApp serializedAppPackage = getCurrintAppPackageData();
		HomeSerializable serializableApps = SerializerTools
				.loadHomeSerializable(movedToPage,
						activity
								.getOrientationString(true),
						activity);// Existing apps before adding the icon from dv

		// A page with nothing saved yet gets an empty list, so the first icon moved onto an empty
		// page still has somewhere to go.
		if (serializableApps == null)
			serializableApps = new HomeSerializable();
		if (serializableApps.apps == null)
			serializableApps.apps = new HomeAppList();

		if (serializedAppPackage != null) {
			Point loc = LauncherHandler.getXYPositionToAddObject(activity,
					movedToPage);
			serializedAppPackage.setLocation(loc.x, loc.y, activity);

			serializableApps.apps.add(serializedAppPackage);

			SerializerTools
					.serializeHome(
							movedToPage,
							serializableApps,
							activity
									.getOrientationString(true),
							activity);

			serializedAppPackage.makeAndAddAppView(null, null,
					serializableApps.apps.size() - 1,
					activity.getHomePageAt(movedToPage), activity);

			deleteCurrentApp(false);
		}
	}

	/**
	 * Every view given this listener receives the drag events; v tells which target is reporting.
	 * Returning true keeps each one registered for the rest of the drag.
	 */
	@Override
	public boolean onDrag(final View v, DragEvent event) {
		switch (event.getAction()) {
		case DragEvent.ACTION_DRAG_STARTED:
			Log.d("LL", "start");
			dv = (View) event.getLocalState();

			VG = activity.getHomePageAt(activity.homePager.getCurrentItem());

			if (pageFolders != null && pageFolders.folders != null)
				numFolders = pageFolders.folders.size();
			else
				numFolders = 0;

			// Only the full-page holder sets up edit mode: paging is frozen, the grid is shown,
			// and the icon's drawable and starting rectangle (relative to homePager) are handed to
			// the page for drawing.
			if (v.getId() == R.id.float_hold_bg) {
				int[] loc = Tools.getRelativeLoc(activity.homePager, dv);
				activity.pager.setPagingEnabled(false);
				activity.homePager.setPagingEnabled(false);

				VG.enableGrid(true);
				VG.invalidate();
				VG.setDrawable(
						((AppIconView) dv.findViewById(R.id.home_item_icon))
								.getDrawable(), false);
				VG.drawThisRect(new Rect(loc[0], loc[1], loc[0]
						+ dv.getWidth(), loc[1] + dv.getHeight()));
				VG.setLoadRect(dv.getHeight(),
						loc[0] + (dv.getWidth() / 2), loc[1]
								+ (dv.getHeight() / 2), Integer.parseInt(dv
								.getTag().toString()), EditItem.TYPE_APP);

				// The original icon is hidden through post, so it disappears on a later UI pass
				// while the drag shadow stands in for it.
				dv.post(new Runnable() {
					public void run() {
						dv.setVisibility(View.INVISIBLE);
					}
				});

				// The trash target is either an icon inside the holder or the action bar switched
				// to trash mode. The action bar's trash can gets its own new listener.
				if (Properties.appProp.shouldHideOnHome(activity)) {
					v.findViewById(R.id.trash_icon).post(new Runnable() {
						public void run() {
							v.findViewById(R.id.trash_icon).setVisibility(
									View.VISIBLE);
						}
					});
				} else {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							SetupLayouts.setUpActionBar(SetupLayouts.ACTIONBAR_TRASH,
									activity);

							activity.actionBar
									.getCustomView()
									.findViewById(R.id.trash_can)
									.setOnDragListener(
											new AppDragListener(activity));

						}
					});
				}

				v.findViewById(R.id.move_down_icon).post(new Runnable() {
					public void run() {
						v.findViewById(R.id.move_down_icon).setVisibility(
								View.VISIBLE);
					}
				});
			}
			break;
		case DragEvent.ACTION_DRAG_ENTERED:
			// Page indicators are the ImageViews whose tags contain "i"; entering one highlights
			// it and closes any open folder popup so it does not cover the side bar.
			if (v instanceof ImageView) {
				if (v.getId() == R.id.trash_icon || v.getId() == R.id.trash_can) {
					trashHighlight();
				} else if (v.getTag() != null && v.getTag().toString().contains("i")) {
					showIndicators();
					inIndicator = true;
					Log.d("LL", "indecator entered");
					((ImageView) v).setImageResource(R.drawable.ic_pageindicator_current);
					v.setBackgroundColor(Color.GRAY);

					if (activity.editFolder != null) {
						activity.editFolder.dismissPopupWindow();
						activity.editFolder = null;
					}
				}
			} else if (v.getId() == R.id.float_hold_bg) {
				Log.d("LL", "entered home screen");
				// From Android N the indicators hide when the pointer comes back over the page,
				// while older versions hide them on leaving the side bar; the two branches are the
				// same step timed per platform.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					hideIndicators();
			} else if (v.getId() == R.id.move_down_icon) {
				showIndicators();

				if (activity.editFolder != null) {
					activity.editFolder.dismissPopupWindow();
					activity.editFolder = null;
				}
			}
			break;
		case DragEvent.ACTION_DRAG_EXITED:
			if (v instanceof ImageView) {
				if (v.getId() == R.id.trash_icon || v.getId() == R.id.trash_can) {
					trashUnhighlight();
				} else if (v.getTag() != null && v.getTag().toString().contains("i")) {
					// Indecator exited
					Log.d("LL", "indecator exited");
					((ImageView) v).setImageResource(R.drawable.ic_pageindicator_default);
					v.setBackgroundColor(Color.TRANSPARENT);
				}
			} else if (v.getId() == R.id.float_hold_bg) {
				Log.d("LL", "exited home screen");

				if (activity.editFolder != null) {
					activity.editFolder.dismissPopupWindow();
					activity.editFolder = null;
				}
			} else if (v.getId() == R.id.move_down_icon) {
				Log.d("LL", "side targets exit");
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
					hideIndicators();
			}
			dv = (View) event.getLocalState();
			break;
		case DragEvent.ACTION_DRAG_LOCATION:

			// Location updates matter only over the holder. With grid snap the highlight is the
			// grid cell under the pointer; otherwise it is the icon's own size centred on the
			// pointer.
			if (v.getId() == R.id.float_hold_bg) {
				if (dv == null)
					dv = (View) event.getLocalState();

				if (Properties.homePageProp.gridSnap) {
					appRect = viewToRect(dv, appRect);
					rectToDraw = VG.touchingWhatRect((int) event.getX(),
							(int) event.getY());

					VG.drawThisRect(rectToDraw);
				} else {
					appRect = viewToRect(dv, appRect);
					appRect.offsetTo((int) event.getX() - appRect.width() / 2,
							(int) event.getY() - appRect.height() / 2);

					VG.drawThisRect(appRect);
				}
				
				folderEdgeDetect(event);
			}
			break;
		case DragEvent.ACTION_DRAG_ENDED:
			// Each target unregisters itself when the drag ends, so the next drag has to attach
			// fresh listeners.
			v.setOnDragListener(null);

			// After a drop on an indicator, the indicator whose tag number equals movedToPage
			// switches the pager; for example tag "i3" gives substring "3", which is page 3.
			if (movedToPage != -1 && v.getTag() != null && v.getTag().toString().contains("i") && Integer.valueOf(v.getTag().toString().substring(1)) == movedToPage) {
				activity.homePager.setCurrentItem(movedToPage);
			}

			if (v.getId() == R.id.float_hold_bg) {
				Log.d("LL", "end main");
				VG.enableGrid(false);
				SetupLayouts.setUpActionBar(SetupLayouts.ACTIONBAR_NORMAL, activity);

				dv = (View) event.getLocalState();

				activity.pager.setPagingEnabled(true);
				activity.homePager.setPagingEnabled(true);

				// The icon is made visible again only when the drop deleted nothing, moved nothing
				// to another page (movedToPage still -1) and added nothing to a folder.
				if (!deletedItem && movedToPage == -1 && !addedToFolder) {
					dv.post(new Runnable() {
						public void run() {
							dv.setVisibility(View.VISIBLE);
						}
					});
				}

				if (VG.findViewById(R.id.float_hold_bg) != null)
					VG.removeView(VG.findViewById(R.id.float_hold_bg));

				folderTempBitmap = null;
			}

			break;
		case DragEvent.ACTION_DROP:
			RelativeLayout.LayoutParams params;

			dv = (View) event.getLocalState();
			dv.post(new Runnable() {
				@Override
				public void run() {
				}
			});

			VG = activity.getHomePageAt(activity.homePager.getCurrentItem());
			params = (RelativeLayout.LayoutParams) dv.getLayoutParams();

			if (v.getId() == R.id.trash_icon || v.getId() == R.id.trash_can) {
				deletedItem = true;
			}

			// -2 marks an indicator drop before the posted move runs, so ENDED, which checks for
			// -1, does not re-show the icon meanwhile.
			if (v.getTag() != null && v.getTag().toString().contains("i")) {
				movedToPage = -2;
			}

			if (v instanceof ImageView) {
				// Deleting and moving run later on dv's message queue rather than inside the drop
				// callback, and the real page number replaces -2 once moveToPage has finished.
				dv.post(new Runnable() {
					public void run() {
						if (v.getId() == R.id.trash_icon
								|| v.getId() == R.id.trash_can) {
							Log.d("LL", "delete icon");
							trashHighlight();
							dv.setVisibility(View.INVISIBLE);
							deleteCurrentApp(true);
							trashUnhighlight();
						} else if (v.getTag() != null
								&& v.getTag().toString().contains("i")) {
							final int newPos = Integer.valueOf(v.getTag().toString().substring(1));
							Log.d("LL", "indecator drop into page "	+ newPos);
							moveToPage(newPos);
							movedToPage = newPos;
						}
					}
				});
			} else if (v.getId() == R.id.float_hold_bg) {
				// A drop onto a folder removes the folder's view, saves the app into it, rebuilds
				// the folder view, and then deletes the app from the page with deleteFromMemory
				// true.
				if (folderEdgeDetect(event)) {
					addedToFolder = true;
					HomeSerializableApp serializedAppPackage = getCurrintAppPackageData();
					activity.getHomePageAt(
							activity.homePager.getCurrentItem())
							.removeView(
									activity.getHomePageAt(
											activity.homePager.getCurrentItem())
											.findViewWithTag(
													"folder" + folderNum));
					FolderSerializableItem folder = addToFolder(folderNum,
							serializedAppPackage);
					if (folder != null) {
						folder.makeAndAddFolderView(folderNum,
								activity.homePager.getCurrentItem(),
								new HomePageFolderClickListener(activity),
								new HomePageFolderLongPress(activity),
								activity);
						deleteCurrentApp(true);
					}
				} else {
					if (Properties.homePageProp.gridSnap) {
						rectToDraw = VG.touchingWhatRect((int) event.getX(),
								(int) event.getY());
						VG.drawThisRect(rectToDraw);
						// Snapped drops centre an icon of homePageProp.iconSize in the cell.
						// Example: a cell with left 100 and width 120 and an icon size of 64 gives
						// 100 + 60 - 32 = 128.
						params.leftMargin = rectToDraw.left
								+ (rectToDraw.width() / 2)
								- (Properties.homePageProp.iconSize / 2);
						params.topMargin = rectToDraw.top
								+ (rectToDraw.height() / 2)
								- (Properties.homePageProp.iconSize / 2);
					} else {
						// Free drops centre the view on the drop point, so x 300 with a width of
						// 80 gives a left margin of 260.
						params.leftMargin = ((int) event.getX() - dv.getWidth() / 2);
						params.topMargin = ((int) event.getY() - dv.getHeight() / 2);
					}

					dv.setLayoutParams(params);

					if (!deletedItem && movedToPage == -1 && !addedToFolder) {
						dv.post(new Runnable() {
							public void run() {
								dv.setVisibility(View.VISIBLE);
							}
						});
					}

					dv = (View) event.getLocalState();
					HomeSerializable apps = SerializerTools
							.loadHomeSerializable(
									activity.homePager.getCurrentItem(),
									activity
											.getOrientationString(true),
									activity);
					if (apps != null && apps.apps != null) {
						// The margins just applied to the view are also stored in the page's list
						// and saved, so the position survives a reload; the paddings are then
						// applied to the view.
						apps.apps.get((Integer) dv.getTag()).setLocation(
								params.leftMargin, params.topMargin, activity);
						SerializerTools
								.serializeHome(
										activity.homePager.getCurrentItem(),
										apps,
										activity
												.getOrientationString(true),
										activity);
						apps.apps.get((Integer) dv.getTag()).applyPaddings(
								(RelativeLayout) dv, activity,
								Properties.homePageProp.showLabel);
					}
				}
			}
			break;
		default:
			break;
		}
		return true;
	}
}
