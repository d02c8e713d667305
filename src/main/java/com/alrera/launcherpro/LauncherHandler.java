/*
 * Static helpers that a launcher's main activity calls to start apps and intents, to find free
 * spots on a home page for new icons, folders and widgets, and to edit the saved home, folder and
 * favorites data. Placement runs through getXYPositionToAddObject or getXYPositionToAddWidget.
 * These try grid cells from getAvailableSnapPlacement, then rotating center slots from
 * getnextFancyPlacement, then random points, and test each one with isPositionOverlaping and its
 * isTouching helpers. The popup actions read the app held in MainActivity.pacPicked, load the data
 * for the current page and orientation, change it, write it back, and then build or rebuild views.
 * startScreenManager and endScreenManager set and clear shared static state on MainActivity around
 * the layout arranger screen. Its one instance method is a touch dispatch override; all other
 * members are static.
 */
package com.alrera.launcherpro;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.alrera.launcher.view.CustomHomeView;

import java.util.ArrayList;

import fenrafen.FavoritesList;
import fenrafen.FavoritesSerializable;
import fenrafen.FavoritesSerializableApp;
import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableItem;
import fenrafen.HomeAppList;
import fenrafen.HomeSerializable;
import fenrafen.HomeSerializableApp;
import fenrafen.SerializerTools;

import tools.SortTool;
import tools.Tools;

public class LauncherHandler extends AppCompatActivity {

	/**
	 * Undoes what startScreenManager set once the arranger closes. It restores the opaque status
	 * bar where needed, redraws any embedded web page, shows the control bar unless it is set to
	 * hide, restores the third wallpaper slot and clears isInScreenManager.
	 */
	public static void endScreenManager(MainActivity a) {
		Log.d("LL", "final end of screenmanager");

		if (a.tintManager != null) {
			// On the drawer or browser page, or when the control bar is set to hide, the status
			// bar tint goes fully opaque. Fullscreen mode leaves it alone, and a null tintManager
			// skips this step.
			if (a.pager.getCurrentItem() == Properties.drawerLocation || a.pager.getCurrentItem() == Properties.browserLocation || a.actionBarControls.isSetToHide()) {
				if (!Properties.appProp.fullscreen)
					a.tintManager.setStatusBarAlpha(1);
			}
		}

		final WebView webToRedraw;
		// The web page view is looked up inside the pager's web holder. If either lookup finds
		// nothing, no redraw happens.
		if (a.pager.findViewById(R.id.web_holder) != null) {
			View frame = a.pager.findViewById(R.id.web_holder);
			webToRedraw = (WebView) frame.findViewById(R.id.browser_page);
			if (webToRedraw != null) {
				webToRedraw.invalidate();
			}

		}

		//show the controlbar if it hasnt shown its self already
		if (!a.actionBarControls.hideIfSetToHide())
			a.actionBarControls.show();

		//if the wallpaper position was reset, copy it from the first entry
		if (MainActivity.wallpaperLocation[2] == -1)
			MainActivity.wallpaperLocation[2] = MainActivity.wallpaperLocation[0];

		MainActivity.isInScreenManager = false;
	}


	/**
	 * Launches the favorite at position in a floating or adjacent window. position is an index
	 * into the saved favorites apps list. Missing favorites data or a null app list returns
	 * silently, and a failed launch shows the failed toast.
	 */
	public static void favFloatApp(int position, final MainActivity a) {
		// Drawers close before anything loads, so they close even when the data turns out to be
		// missing.
		a.drawerLayout.closeDrawers();

		//get the favorites info
		final FavoritesSerializable fs = SerializerTools.loadFavoritesSerializable(a);
		if (fs != null) {
			if (fs.apps == null)
				return;
		} else
			return;

		Intent intent = getFloatableIntent(fs.apps.get(position).appName, fs.apps.get(position).cpAppName);

		try {
			a.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(a, R.string.failed, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Scans the current page's grid row by row, left to right, and returns the first cell whose
	 * centered icon-sized spot does not overlap, or null if no cell is free. The first pass tests
	 * against apps, shortcuts, widgets and folders. The second pass ignores widgets, so a cell
	 * covered only by a widget can be returned. widgetSize may be null to place a single icon;
	 * home and folders must be non-null.
	 */
	public static Point getAvailableSnapPlacement(MainActivity activity, Point widgetSize, HomeSerializable home, FolderSerializable folders) {
		CustomHomeView hpv = activity.getHomePageAt(activity.homePager.getCurrentItem());
		// calcRects must run before getGridBounds so the bounds match the current layout.
		hpv.calcRects();//make sure it has updated grid info

		// The grid is indexed as grid[column][row].
		Rect[][] grid = hpv.getGridBounds();


		//second pass only checks collisions with apps
		for (int tries = 0; tries < 2; tries++) {

			for (int y = 0; y < hpv.getNumRows(); y++) {
				for (int x = 0; x < hpv.getNumColumns(); x++) {
					// Top-left point that centers an icon in the cell. Example: a cell spanning x
					// 0 to 200 with iconSize 120 gives x = 0 + 100 - 60 = 40.
					Point gridPointPos = new Point(grid[x][y].left + (grid[x][y].width() / 2) - (Properties.homePageProp.iconSize / 2),
							grid[x][y].top + (grid[x][y].height() / 2) - (Properties.homePageProp.iconSize / 2));

					boolean isPlaceOverlaping = isPositionOverlaping(activity, gridPointPos, widgetSize, home, folders, tries == 1);
					if (!isPlaceOverlaping) {
						return gridPointPos;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Builds an explicit launcher intent for package appName and class cpAppName.
	 * FLAG_ACTIVITY_LAUNCH_ADJACENT asks the system to open it beside the current activity in
	 * multi-window mode. The other flags start it in its own task and keep that task in recents
	 * after it finishes.
	 */
	private static Intent getFloatableIntent(String appName, String cpAppName) {
		Intent intent = new Intent("android.intent.action.MAIN");
		ComponentName cn = new ComponentName(appName, cpAppName);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
				Intent.FLAG_ACTIVITY_RETAIN_IN_RECENTS |
				Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);

		intent.setComponent(cn);
		return intent;
	}

	/**
	 * Finds a free top-left point for one icon on page pageIndex, where -1 means the current page.
	 * It tries the snap grid first. If no cell is free, it switches to the rotating fancy slots
	 * while tries are below 9, then to random points inside the pager. After 50 tries widgets stop
	 * counting as obstacles. After 101 passes without a free spot it returns the fancy slot taken
	 * at entry.
	 */
	public static Point getXYPositionToAddObject(MainActivity activity, int pageIndex) {
		//index -1 ,will choose the current page from pager
		if (pageIndex == -1)
			pageIndex = activity.homePager.getCurrentItem();

		// Taken before the search, so each call advances the shared slot counter once even when
		// the grid supplies the spot.
		Point nextFancyPlacement = getnextFancyPlacement(activity);

		HomeSerializable home = SerializerTools.loadHomeSerializable(pageIndex, activity.getOrientationString(true), activity);
		FolderSerializable folders = SerializerTools.loadFolderSerializable(pageIndex, activity.getOrientationString(true), activity);

		// Missing saved data becomes empty containers, so the overlap test treats the page as
		// having no items of that kind.
		if (folders == null)
			folders = new FolderSerializable();
		if (home == null)
			home = new HomeSerializable();

		boolean badPos = true;
		int numTries = 0;
		Point nextPos = null;
		boolean useRandom = false;
		// On the first pass nextPos is null, so the snap grid is asked. A found cell sets badPos
		// false and ends the loop at once, because the snap search already tested it. A null cell
		// sets useRandom; each later pass makes a candidate, which is tested at the start of the
		// following pass.
		while (badPos && numTries < 101) {
			badPos = true;

			if (nextPos != null) {
				// Past 50 tries, only apps, shortcuts and folders block a spot.
				badPos = isPositionOverlaping(activity, nextPos, null, home, folders, numTries > 50);
			}

			if (badPos) {

				if (!useRandom) {
					nextPos = getAvailableSnapPlacement(activity, null, home, folders);
					badPos = nextPos == null;
					if (nextPos == null) {
						useRandom = true;
					}
				} else {

					//use fancy placements first, then random ones
					if (numTries < 9) {
						nextPos = getnextFancyPlacement(activity);
					} else {
						// Random top-left point kept at least one icon size away from the right
						// and bottom edges of the pager.
						nextPos = new Point((int) (Math.random() * (activity.homePager.getWidth() - Properties.homePageProp.iconSize)),
								(int) (Math.random() * (activity.homePager.getHeight() - Properties.homePageProp.iconSize)));
					}
				}
			}

			numTries++;
		}

		// No free spot was found, so the icon goes to the fancy slot even though it may overlap.
		if (badPos) {
			return nextFancyPlacement;
		}

		return nextPos;
	}

	/**
	 * Finds a free top-left point on the current page for a widget of size widgetSize, which must
	 * be non-null because the edge checks read its x and y. Unlike the icon search, a snap cell is
	 * not accepted at once. badPos stays true, and the cell is tested again with the widget's full
	 * size on the next pass. After 100 passes without a free spot it returns (0, 0).
	 */
	public static Point getXYPositionToAddWidget(MainActivity activity, Point widgetSize) {
		int pageIndex = activity.homePager.getCurrentItem();
		Point nextFancyPlacement = new Point(0, 0);

		HomeSerializable home = SerializerTools.loadHomeSerializable(pageIndex, activity.getOrientationString(true), activity);
		FolderSerializable folders = SerializerTools.loadFolderSerializable(pageIndex, activity.getOrientationString(true), activity);

		if (folders == null)
			folders = new FolderSerializable();
		if (home == null)
			home = new HomeSerializable();

		boolean badPos = true;
		int numTries = 0;
		Point nextPos = null;
		boolean useRandom = false;
		while (badPos && numTries < 100) {
			badPos = true;

			if (nextPos != null) {
				badPos = isPositionOverlaping(activity, nextPos, widgetSize, home, folders, numTries > 50);
			}

			if (badPos) {

				Log.d("LL", "bad pos to add widget:" + numTries);
				if (!useRandom) {
					nextPos = getAvailableSnapPlacement(activity, widgetSize, home, folders);
					// Forces a second test of the snap cell with the widget size on the next pass.
					// A null cell leaves nextPos null, so that pass skips the test.
					badPos = true;
					if (nextPos == null) {
						useRandom = true;
					}
				} else {

					//use fancy placements first, then random ones
					if (numTries < 9) {
						nextPos = getnextFancyPlacement(activity);
						// A fancy slot whose widget would reach more than 15 dp past the right or
						// bottom edge is dropped. The null makes the next pass skip the test and
						// draw a new candidate.
						if (nextPos.x + widgetSize.x > activity.homePager.getWidth() + Properties.numtodp(15, activity))
							nextPos = null;

						//make sure it isnt outside the bottom edge
						if (nextPos != null) {
							if (nextPos.y + widgetSize.y > activity.homePager.getHeight() + Properties.numtodp(15, activity)) {
								nextPos = null;
							}

						}

					} else {
						// x and y are bounded by the icon size, not the widget size, so a wide or
						// tall widget can spill past an edge; the checks below drop such points.
						// Example: pager width 1080, widget width 600, and numtodp(15) giving 45:
						// x = 700 gives 1300 > 1125, so the point is dropped.
						nextPos = new Point((int) (Math.random() * (activity.homePager.getWidth() - Properties.homePageProp.iconSize)),
								(int) (Math.random() * (activity.homePager.getHeight() - Properties.homePageProp.iconSize)));


						//make sure it is on the screen
						if (nextPos.x + widgetSize.x > activity.homePager.getWidth() + Properties.numtodp(15, activity)) {
							nextPos = null;
						}

						//make sure it isnt outside the bottom edge
						if (nextPos != null) {
							if (nextPos.y + widgetSize.y > activity.homePager.getHeight() + Properties.numtodp(15, activity)) {
								nextPos = null;
							}

						}
					}

				}
			}

			numTries++;
		}

		if (badPos) {
			return nextFancyPlacement;
		}

		return nextPos;
	}

	//cycles through a 3x3 grid of positions around the homescreen center
	public static Point getnextFancyPlacement(MainActivity activity) {

		// Reads the slot counter kept in preferences under homeplacementpos (default 1) and stores
		// the next value, with 9 wrapping to 1. It then returns the point for the slot it read, so
		// successive calls walk slots 1 to 9 in order.
		Point nextFancyPlacement = new Point(0, 0);

		//create the homescreen center point
		int centerx = activity.homePager.getWidth() / 2 - Properties.homePageProp.iconSize / 2;
		// centery sits one and a half icons above the vertical middle, so the middle row's icon is
		// centered there. Example: width 1080, height 1920 and iconSize 150 give centerx = 465 and
		// centery = 735. Rows fall at 735, 885 + 5 dp and 1035 + 10 dp; columns at 315 - 5 dp, 465
		// and 615 + 5 dp.
		int centery = activity.homePager.getHeight() / 2 - Properties.homePageProp.iconSize - Properties.homePageProp.iconSize / 2;

		int pos = MainActivity.prefs.getInt("homeplacementpos", 1);

		// The counter is written before the point is built, so the next call gets the next slot
		// even if the caller discards this one.
		if (pos == 9) {
			MainActivity.prefs.edit().putInt("homeplacementpos", 1).apply();
		} else
			MainActivity.prefs.edit().putInt("homeplacementpos", pos + 1).apply();


		nextFancyPlacement.x = centerx;
		nextFancyPlacement.y = centery;

		//top left
		if (pos == 1) {
			nextFancyPlacement.x = centerx - Properties.homePageProp.iconSize - Properties.numtodp(5, activity);
			nextFancyPlacement.y = centery;
			return nextFancyPlacement;
		}

		//top center
		if (pos == 2) {
			nextFancyPlacement.x = centerx;
			nextFancyPlacement.y = centery;
			return nextFancyPlacement;
		}

		//top right
		if (pos == 3) {
			nextFancyPlacement.x = centerx + Properties.homePageProp.iconSize + Properties.numtodp(5, activity);
			nextFancyPlacement.y = centery;
			return nextFancyPlacement;
		}


		//left
		if (pos == 4) {
			nextFancyPlacement.x = centerx - Properties.homePageProp.iconSize - Properties.numtodp(5, activity);
			nextFancyPlacement.y = centery + Properties.homePageProp.iconSize + Properties.numtodp(5, activity);
			return nextFancyPlacement;
		}

		//center
		if (pos == 5) {
			nextFancyPlacement.x = centerx;
			nextFancyPlacement.y = centery + Properties.homePageProp.iconSize + Properties.numtodp(5, activity);
			return nextFancyPlacement;
		}

		//right
		if (pos == 6) {
			nextFancyPlacement.x = centerx + Properties.homePageProp.iconSize + Properties.numtodp(5, activity);
			nextFancyPlacement.y = centery + Properties.homePageProp.iconSize + Properties.numtodp(5, activity);
			return nextFancyPlacement;
		}

		//bottom left
		if (pos == 7) {
			nextFancyPlacement.x = centerx - Properties.homePageProp.iconSize - Properties.numtodp(5, activity);
			nextFancyPlacement.y = centery + Properties.homePageProp.iconSize * 2 + Properties.numtodp(10, activity);
			return nextFancyPlacement;
		}

		//bottom center
		if (pos == 8) {
			nextFancyPlacement.x = centerx;
			nextFancyPlacement.y = centery + Properties.homePageProp.iconSize * 2 + Properties.numtodp(10, activity);
			return nextFancyPlacement;
		}

		//bottom right
		if (pos == 9) {
			nextFancyPlacement.x = centerx + Properties.homePageProp.iconSize + Properties.numtodp(5, activity);
			nextFancyPlacement.y = centery + Properties.homePageProp.iconSize * 2 + Properties.numtodp(10, activity);
			return nextFancyPlacement;
		}

		// A stored value outside 1 to 9 reaches here and yields the base point (centerx, centery).
		return nextFancyPlacement;
	}

	/**
	 * Launches the activity class app in package cpApp. The app name "NULL" means the package's
	 * default launch intent is used instead, and the settings class opens settings through the
	 * activity. Otherwise the launch is counted, the drawer is resorted if it sorts by usage, and
	 * an explicit component intent is started with the view's launch animation. If that fails, it
	 * falls back to the package launch intent.
	 */
	public static void handleApp(String cpApp, String app, View v, MainActivity activity) {

		// compareTo returning 0 is an exact string match. This path skips the usage count and the
		// launch animation.
		if (app.compareTo("NULL") == 0) {
			try {
				activity.startActivity(MainActivity.pm.getLaunchIntentForPackage(cpApp));
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(activity, R.string.failed, Toast.LENGTH_LONG).show();
			}
			return;
		}

		// Built before the settings check, but used only by the component and fallback launches.
		// When it is null, the plain startActivity calls run instead.
		ActivityOptionsCompat options = Tools.getActivityAnimation(v, activity);

		if (app.equals(SettingsV2.class.getName())) {
			activity.openSettings(false);
			return;
		}

		//increment usage count
		Pac tempPac = MainActivity.findPacSpecial(app, cpApp);
		// Only apps found in the shared package list are counted. The saved count is keyed by
		// cpApp and app joined with no separator, and the Pac's in-memory usageCounter is raised
		// as well. The launch is also recorded for the split-screen picker.
		if (tempPac != null) {
			int usageCount = activity.mostUsedPrefs.getInt(cpApp + app, 0);
			activity.mostUsedPrefs.edit().putInt(cpApp + app, usageCount + 1).apply();
			tempPac.usageCounter++;

			//record this launch for the split-screen picker
			SplitScreenPickerActivity.recordLaunch(activity, cpApp, app);

			// Resorting and notifying happen only when the drawer sorts by usage and its adapter
			// exists.
			if (Properties.gridProp.sortMethod == SortTool.SORT_BY_USAGE && activity.drawerAdapter != null) {
				SortTool.sortStringExchange(MainActivity.pacs, true);
				activity.drawerAdapter.notifyDataSetChanged();
			}
		}

		Intent intent = new Intent("android.intent.action.MAIN");

		ComponentName cn = new ComponentName(cpApp, app);

		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.setComponent(cn);

		try {
			if (options != null)
				ActivityCompat.startActivity(activity, intent, options.toBundle());
			else
				activity.startActivity(intent);
		} catch (Exception e) {
			// Any failure of the explicit launch retries with the package's own launch intent. A
			// second failure only prints the trace and shows the failed toast.
			try {
				Intent fallbackIntent = MainActivity.pm.getLaunchIntentForPackage(cpApp);
				if (options != null)
					ActivityCompat.startActivity(activity, fallbackIntent, options.toBundle());
				else
					activity.startActivity(fallbackIntent);
			} catch (Exception e2) {
				e2.printStackTrace();
				Toast.makeText(activity, R.string.failed, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Returns true if a candidate at thisPos would hit anything saved on the page. With item null,
	 * the candidate is one icon, tested against icons by center distance and against widgets by
	 * rectangles. With item set, it is a widget of that size and is first rejected if it reaches
	 * more than 15 dp past the right or bottom edge. Apps, shortcuts, widgets and folders are
	 * checked in that order; widgets are skipped when onlypreventcollidingwithapps is true. Each
	 * later group is skipped once a hit is found.
	 */
	public static boolean isPositionOverlaping(MainActivity context, Point thisPos, Point item, HomeSerializable home, FolderSerializable folders, boolean onlypreventcollidingwithapps) {
		//if incoming item dimensions are known, use them to check the item if it is overlapping anything in the screen area
		if (item != null) {
			// Example: pager width 1080, a 15 dp tolerance of 45 px and a widget width of 500. x =
			// 600 gives 1100 and is allowed; x = 700 gives 1200 and is rejected.
			if (thisPos.x + item.x > context.homePager.getWidth() + Properties.numtodp(15, context)) {
				return true;
			}

			//make sure it isnt outside the bottom edge
			if (thisPos.y + item.y > context.homePager.getHeight() + Properties.numtodp(15, context)) {
				return true;
			}

		}

		boolean isPlaceOverlaping = false;
		if (home.apps != null) {
			for (int i = 0; i < home.apps.size(); i++) {
				boolean check = false;
				if (item != null) {
					// Argument order matters here. The existing icon's point is passed first, as
					// the app square, and thisPos second, as the widget rectangle of size item.
					check = isTouching(
							new Point(home.apps.get(i).getxLocation(context), home.apps.get(i).getyLocation(context)),
							thisPos,
							item,
							Properties.homePageProp.iconSize, context);
				} else {
					check = isTouching(
							thisPos,
							new Point(home.apps.get(i).getxLocation(context), home.apps.get(i).getyLocation(context)),
							Properties.homePageProp.iconSize);
				}


				if (check) {
					isPlaceOverlaping = true;
				}
			}
		}

		if (!isPlaceOverlaping && home.shortcuts != null) {
			for (int i = 0; i < home.shortcuts.size(); i++) {
				boolean check = false;
				if (item != null) {
					check = isTouching(
							new Point(home.shortcuts.get(i).getxLocation(context), home.shortcuts.get(i).getyLocation(context)),
							thisPos,
							item,
							Properties.homePageProp.iconSize, context);
				} else {
					check = isTouching(
							thisPos,
							new Point(home.shortcuts.get(i).getxLocation(context), home.shortcuts.get(i).getyLocation(context)),
							Properties.homePageProp.iconSize);
				}


				if (check) {
					isPlaceOverlaping = true;
				}
			}
		}

		if (!onlypreventcollidingwithapps) {

			//check collision with existing widgets only if ordered to not only check apps
			if (!isPlaceOverlaping && home.widgets != null) {
				for (int i = 0; i < home.widgets.size(); i++) {
					Point info = null;
					try {
						// A NullPointerException from getWH leaves info null, so that widget is
						// skipped as an obstacle.
						info = home.widgets.get(i).getWH(context, null);
					} catch (NullPointerException e) {
						//widget size unavailable, skip it
					}


					if (info != null) {
						boolean check = false;
						if (item != null) {
							// Widget against widget: both rectangles are inset by the padding, so
							// widgets may meet in their padded borders without counting as
							// overlap.
							check = isTouching(
									thisPos,
									new Point(home.widgets.get(i).getxLocation(context), home.widgets.get(i).getyLocation(context)),
									item,
									info,
									context);
						} else {
							// Icon against widget: the widget's rectangle uses its saved size, and
							// the candidate is an iconSize square at thisPos.
							check = isTouching(
									thisPos,
									new Point(home.widgets.get(i).getxLocation(context), home.widgets.get(i).getyLocation(context)),
									info,
									Properties.homePageProp.iconSize, context);
						}

						if (check) {
							isPlaceOverlaping = true;
						}
					}
				}
			}
		}

		if (!isPlaceOverlaping && folders.folders != null) {
			for (int i = 0; i < folders.folders.size(); i++) {
				boolean check = false;
				if (item != null) {
					check = isTouching(
							new Point(folders.folders.get(i).getxLocation(context), folders.folders.get(i).getyLocation(context)),
							thisPos,
							item,
							Properties.homePageProp.iconSize, context);
				} else {
					check = isTouching(
							thisPos,
							new Point(folders.folders.get(i).getxLocation(context), folders.folders.get(i).getyLocation(context)),
							Properties.homePageProp.iconSize);
				}

				if (check) {
					isPlaceOverlaping = true;
				}
			}
		}

		return isPlaceOverlaping;
	}

	/**
	 * Icon against icon by center distance. The same half-size offset is added to both points, so
	 * the distance equals the distance between the top-left corners. A hit is any distance below
	 * size / 1.2. Example: size 120 gives a limit of 100, so icons 90 px apart touch and icons 100
	 * px apart do not.
	 */
	public static boolean isTouching(Point thisPos, Point other, int size) {
		int halfise = size / 2;

		double dist = Math.sqrt((Math.pow((thisPos.x + halfise) - (other.x + halfise), 2) + Math.pow((thisPos.y + halfise) - (other.y + halfise), 2)));

		return dist < size / 1.2;
	}

	/**
	 * Icon against widget rectangle. The widget at otherPos with size incommingWidgetInfo is
	 * shrunk on every side by the larger of widgetPadding and 15 dp, and the icon is an itemSize
	 * square at thisPosApp. Example: an inset of 40 and a widget at (100, 100) sized 400 by 200
	 * give (140, 140, 460, 260). An icon at (450, 250) sized 100 spans (450, 250, 550, 350) and
	 * overlaps it.
	 */
	public static boolean isTouching(Point thisPosApp, Point otherPos, Point incommingWidgetInfo, int itemSize, Context a) {
		Rect thisWidgetRect = new Rect(otherPos.x + Math.max(Properties.homePageProp.widgetPadding, Properties.numtodp(15, a)),
				otherPos.y + Math.max(Properties.homePageProp.widgetPadding, Properties.numtodp(15, a)),
				otherPos.x + incommingWidgetInfo.x - Math.max(Properties.homePageProp.widgetPadding, Properties.numtodp(15, a)),
				otherPos.y + incommingWidgetInfo.y - Math.max(Properties.homePageProp.widgetPadding, Properties.numtodp(15, a))
		);

		Rect thisAppRect = new Rect(thisPosApp.x, thisPosApp.y,
				thisPosApp.x + itemSize, thisPosApp.y + itemSize);

		return thisWidgetRect.intersect(thisAppRect);
	}

	/**
	 * Widget against widget. The existing widget at otherWidgetPos uses size incommingWidgetInfo,
	 * and the candidate at thisPosApp uses thisWidgetInfo; both are inset by the larger of
	 * widgetPadding and 15 dp before the intersect test. Example: with an inset of 40, two
	 * 400-wide widgets at x 0 and x 330 have inner spans 40 to 360 and 370 to 690, so they do not
	 * overlap although their outer boxes do.
	 */
	public static boolean isTouching(Point thisPosApp, Point otherWidgetPos, Point thisWidgetInfo, Point incommingWidgetInfo, Context a) {
		Rect thisWidgetRect = new Rect(otherWidgetPos.x + Math.max(Properties.homePageProp.widgetPadding, Properties.numtodp(15, a)),
				otherWidgetPos.y + Math.max(Properties.homePageProp.widgetPadding, Properties.numtodp(15, a)),
				otherWidgetPos.x + incommingWidgetInfo.x - Math.max(Properties.homePageProp.widgetPadding, Properties.numtodp(15, a)),
				otherWidgetPos.y + incommingWidgetInfo.y - Math.max(Properties.homePageProp.widgetPadding, Properties.numtodp(15, a))
		);

		Rect incommingWidgetRect = new Rect(thisPosApp.x + Math.max(Properties.homePageProp.widgetPadding, Properties.numtodp(15, a)),
				thisPosApp.y + Math.max(Properties.homePageProp.widgetPadding, Properties.numtodp(15, a)),
				thisPosApp.x + thisWidgetInfo.x - Math.max(Properties.homePageProp.widgetPadding, Properties.numtodp(15, a)),
				thisPosApp.y + thisWidgetInfo.y - Math.max(Properties.homePageProp.widgetPadding, Properties.numtodp(15, a))
		);

		return thisWidgetRect.intersect(incommingWidgetRect);
	}

	/**
	 * Starts intent with the view's launch animation when one is available. A SecurityException
	 * requests the call and SMS permissions with request code 1 if any are missing; the intent is
	 * not retried here. Any other failure shows the failed toast.
	 */
	public static void launchIntent(Intent intent, View v, Activity a) {
		Log.d("LL", "launchIntent");
		ActivityOptionsCompat options = Tools.getActivityAnimation(v, a);

		try {
			if (options != null)
				ActivityCompat.startActivity(a, intent, options.toBundle());
			else
				a.startActivity(intent);
		} catch (SecurityException e) {
			e.printStackTrace();

			String[] permissions = {
					Manifest.permission.CALL_PHONE,
					Manifest.permission.READ_SMS,
					Manifest.permission.SEND_SMS,
			};

			if (!Tools.hasPermissions(a, permissions))
				ActivityCompat.requestPermissions(a, permissions, 1);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(a, R.string.failed, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Works like launchIntent, but the result comes back under requestCode. Failures are only
	 * printed, with no toast and no permission request.
	 */
	public static void launchIntentForResult(Intent intent, View v, Activity a, int requestCode) {
		Log.d("LL", "launchIntentForResult");
		ActivityOptionsCompat options = Tools.getActivityAnimation(v, a);

		try {
			if (options != null)
				ActivityCompat.startActivityForResult(a, intent, requestCode, options.toBundle());
			else
				a.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Adds an empty folder with the blank label at a free spot on the current page. The spot is
	 * found first, the folder is appended to the saved folder list and written back, and then its
	 * view is built from the last list index, which is the new folder's position.
	 */
	public static void newFolder(MainActivity activity) {
		// -1 selects the current page, which is the same page the folder data below is loaded and
		// saved for.
		Point pointToDrop = getXYPositionToAddObject(activity, -1);
		FolderSerializable folderSerializable;
		folderSerializable = SerializerTools.loadFolderSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);

		if (folderSerializable != null) {
			Log.d("LL", "folder page data allready exists");
		} else {
			Log.d("LL", "folder page data does not yet exists");
			folderSerializable = new FolderSerializable();
		}

		FolderSerializableItem fsApp = new FolderSerializableItem();
		fsApp.label = activity.getResources().getString(R.string.folder_label_blank);
		fsApp.apps = new ArrayList<>();

		fsApp.setLocation(pointToDrop.x, pointToDrop.y, activity);

		if (folderSerializable.folders == null) {
			folderSerializable.folders = new ArrayList<>();
		}

		folderSerializable.folders.add(fsApp);
		SerializerTools.serializeFolder(activity.homePager.getCurrentItem(), folderSerializable, activity.getOrientationString(true), activity);

		folderSerializable.folders.get(folderSerializable.folders.size() - 1).makeAndAddFolderView(
				folderSerializable.folders.size() - 1,
				activity.homePager.getCurrentItem(),
				new HomePageFolderClickListener(activity),
				new HomePageFolderLongPress(activity),
				activity);
	}

	/**
	 * Appends MainActivity.pacPicked to the saved favorites, creating the data and its list when
	 * missing. On the home page the picked item's label is used as it is; elsewhere its custom
	 * label is used. An icon is stored only when a custom one exists. The list view is refreshed
	 * only when called on the main thread, where Android requires adapter changes to happen.
	 * pacPicked must be set and is left set.
	 */
	public static void popupAddToFavorites(MainActivity activity) {
		FavoritesSerializable fs = SerializerTools.loadFavoritesSerializable(activity);
		if (fs == null)
			fs = new FavoritesSerializable();

		if (fs.apps == null)
			fs.apps = new FavoritesList();

		FavoritesSerializableApp app = new FavoritesSerializableApp();

		if (activity.pager.getCurrentItem() == Properties.homeLocation) {
			app.appLabel = MainActivity.pacPicked.label;
		} else
			app.appLabel = MainActivity.pacPicked.getCustomLabel();

		app.appName = MainActivity.pacPicked.name;
		app.cpAppName = MainActivity.pacPicked.cpName;

		if (MainActivity.pacPicked.isCustomIconAvaliable())
			app.setIcon(MainActivity.pacPicked.getCustomDrawerIcon(activity), activity);

		fs.apps.add(app);

		SerializerTools.serializeFavorites(fs, activity);
		if (activity.favoritesListViewAdapter != null) {
			if (Looper.getMainLooper().getThread() == Thread.currentThread())
				activity.favoritesListViewAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Places MainActivity.pacPicked on the current home page at a free spot. It stores an icon and
	 * a label only where they differ from the app's defaults, then writes the page, builds the
	 * icon's view and clears pacPicked.
	 */
	public static void popupAddToHome(MainActivity activity) {
		Point pointToDrop = getXYPositionToAddObject(activity, -1);

		HomeSerializable home = SerializerTools.loadHomeSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);

		HomeSerializableApp app = new HomeSerializableApp();

		if (home == null)
			home = new HomeSerializable();

		if (home.apps == null)
			home.apps = new HomeAppList();

		boolean iconIsTheSame = false;
		String customLabel = null;

		Log.d("LL", "home page has " + home.apps.size() + " apps");
		//user is picking from the home page
		if (activity.pager.getCurrentItem() == Properties.homeLocation) {
			// Picked from the home page, so the app's drawer entry gives the defaults. Icons are
			// compared as the same object, not by pixels, and a differing label becomes the custom
			// label.
			Pac tempApk = MainActivity.findPac(MainActivity.pacPicked.cpName, MainActivity.pacPicked.name);

			if (tempApk.getIcon(activity) == MainActivity.pacPicked.getIcon(activity)) {
				//icon is the same as the internal one
				iconIsTheSame = true;
			} else {
				iconIsTheSame = false;
			}

			if (!tempApk.label.equals(MainActivity.pacPicked.label)) {
				customLabel = MainActivity.pacPicked.label;
			}
		} else {
			//user is picking from a drawer, so check custom storage
			if (MainActivity.pacPicked.isCustomIconAvaliable())
				iconIsTheSame = false;
			else
				iconIsTheSame = true;

			// Picked from a drawer: a stored custom icon, or a custom label that differs from the
			// app's label, marks the item as customized.
			if (!MainActivity.pacPicked.label.equals(MainActivity.pacPicked.getCustomLabel())) {
				customLabel = MainActivity.pacPicked.getCustomLabel();
			}
		}

		if (!iconIsTheSame) {
			app.setIcon(MainActivity.pacPicked.getCustomDrawerIcon(activity), activity);
		}

		String labelToUse;
		if (customLabel != null)
			labelToUse = customLabel;
		else
			labelToUse = MainActivity.pacPicked.label;


		app.cpAppName = MainActivity.pacPicked.cpName;
		app.appName = MainActivity.pacPicked.name;
		app.appLabel = labelToUse;

		app.setLocation(pointToDrop.x, pointToDrop.y, activity);

		home.apps.add(app);

		// The page is saved before the view is built. The view gets the last list index, which is
		// the new app's position in home.apps.
		SerializerTools.serializeHome(activity.homePager.getCurrentItem(), home, activity.getOrientationString(true), activity);

		app.makeAndAddAppView(null, null, home.apps.size() - 1, activity.getHomePageAt(activity.homePager.getCurrentItem()), activity);
		// Cleared only on this path; popupAddToFavorites leaves the pick set.
		MainActivity.pacPicked = null;

	}

	/**
	 * Reuses one EditItem per activity, creating it on first use, and opens its drawer edit popup.
	 */
	public static void popupAppEdit(MainActivity activity) {
		//open edit dialog
		if (activity.editFolder == null)
			activity.editFolder = new EditItem(activity);
		activity.editFolder.openEditPopupForDrawer();
	}

	/**
	 * Opens the system app details screen for the package at mainPos. drawerMode 1 or 2 indexes
	 * the search results list, and any other mode indexes the full package list. If the details
	 * screen cannot start, the uninstall dialog for the same package opens instead; a failure
	 * there is not caught.
	 */
	public static void popupAppInfo(int mainPos, Context c) {
		Intent n = new Intent();

		n.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
		n.addCategory(Intent.CATEGORY_DEFAULT);

		if (MainActivity.drawerMode == 1 || MainActivity.drawerMode == 2) {
			n.setData(Uri.parse("package:" + MainActivity.searchPacks.get(mainPos).name));
		} else
			n.setData(Uri.parse("package:" + MainActivity.pacs.get(mainPos).name));

		n.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			c.startActivity(n);
		} catch (Exception ex) {
			Uri packageUri = n.getData();
			c.startActivity(new Intent(Intent.ACTION_DELETE, packageUri));
		}
	}

	/**
	 * Takes the name and class from the search results in drawerMode 1 or 2, or from the full list
	 * otherwise, and launches the app in a floating window.
	 */
	public static void popupFloatApp(int position, Context context) {
		if (MainActivity.drawerMode == 1 || MainActivity.drawerMode == 2) {
			popupFloatApp(MainActivity.searchPacks.get(position).name, MainActivity.searchPacks.get(position).cpName, context);
		} else {
			popupFloatApp(MainActivity.pacs.get(position).name, MainActivity.pacs.get(position).cpName, context);
		}
	}

	/**
	 * Launches package name with class cpName in a floating window; a failure shows the failed
	 * toast.
	 */
	public static void popupFloatApp(String name, String cpName, Context c) {
		Intent intent = getFloatableIntent(name, cpName);
		try {
			c.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(c, R.string.failed, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Starts dynamic shortcut id of the picked package for the current user through LauncherApps,
	 * which is available from API 25. On older versions nothing happens, and errors from the
	 * service are not caught here.
	 */
	public static void popupLaunchDynamicShortcut(String id, MainActivity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			LauncherApps deviceLauncherApps = (LauncherApps) activity.getApplicationContext().getSystemService(Context.LAUNCHER_APPS_SERVICE);
			deviceLauncherApps.startShortcut(MainActivity.pacPicked.name, id, null, null, android.os.Process.myUserHandle());
		}
	}

	/**
	 * Removes the saved entry matching MainActivity.pacPicked from the current page's apps,
	 * deletes its cached icon, saves the page and asks the activity to set up the home pages
	 * again. Missing data or no match leaves everything unchanged, including pacPicked.
	 */
	public static void popupRemoveFromHome(MainActivity activity) {
		HomeSerializable home = SerializerTools.loadHomeSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);

		if (home == null)
			return;

		if (home.apps == null)
			return;

		Log.d("LL", "home page has " + home.apps.size() + " apps");


		HomeSerializableApp toRemove = home.findHomeApp(MainActivity.pacPicked);

		if (toRemove != null) {
			Log.d("LL", "found app " + toRemove.appLabel);
			Log.d("LL", "removed: " + home.apps.remove(toRemove));
			Log.d("LL", "home page " + activity.homePager.getCurrentItem() + " now has " + home.apps.size() + " apps");
			toRemove.deleteIconCache(activity);

			SerializerTools.serializeHome(activity.homePager.getCurrentItem(), home, activity.getOrientationString(true), activity);

			activity.setUpHomePagesWithNewSystem(true);
			MainActivity.pacPicked = null;
		}

	}

	/**
	 * Opens the uninstall dialog for the package at position, taken from the search list in
	 * drawerMode 1 or 2 or from the full list otherwise. A position at or past the list's size
	 * does nothing.
	 */
	public static void popupUninstall(int position, Context context) {
		Uri packageUri = null;

		if (MainActivity.drawerMode == 1 || MainActivity.drawerMode == 2) {
			if (position < MainActivity.searchPacks.size())
				packageUri = Uri.parse("package:" + MainActivity.searchPacks.get(position).name);
		} else {
			if (position < MainActivity.pacs.size())
				packageUri = Uri.parse("package:" + MainActivity.pacs.get(position).name);
		}


		if (packageUri != null)
			context.startActivity(new Intent(Intent.ACTION_DELETE, packageUri));

	}

	/**
	 * Marks the screen manager as active and sets the third wallpaper slot to -1, so
	 * endScreenManager knows to restore it from the first slot. It then opens the layout arranger
	 * for a result, without a launch animation.
	 */
	public static void startScreenManager(Activity a) {
		Log.d("LL", "startScreenManager");
		MainActivity.isInScreenManager = true;
		MainActivity.wallpaperLocation[2] = -1;
		Intent intent = new Intent(a, LayoutArrangerActivity.class);

		launchIntentForResult(intent, null, a, ActivityIds.REQUEST_SCREEN_MANAGER);
	}

	/**
	 * Passes touch events on as usual but catches an IndexOutOfBoundsException whose message
	 * contains "starts before 0" and reports the event as unhandled. Every other such exception is
	 * rethrown.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try {
			return super.dispatchTouchEvent(ev);
		} catch (IndexOutOfBoundsException ex) {

			String message = ex.getMessage();
			if (message != null && message.contains("starts before 0")) {
				return false;
			}

			throw ex;
		}
	}
}
