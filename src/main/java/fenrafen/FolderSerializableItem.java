package fenrafen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrera.launcher.view.AppIconView;
import com.alrera.launcher.view.CustomHomeView;
import com.alrera.launcherpro.HomePageFolderClickListener;
import com.alrera.launcherpro.HomePageFolderLongPress;
import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Properties;
import com.alrera.launcherpro.R;

import java.io.Serializable;
import java.util.List;

/**
 * One folder: its label, an optional custom icon (Base64 PNG), its apps and, on a home page, its
 * position.
 */
public class FolderSerializableItem extends HomeItem implements Serializable {

	/**
	 * Must stay fixed so saved folders keep loading.
	 */
	private static final long serialVersionUID = 7355708443566376127L;
	/**
	 * Where the first apps' icons go in the preview, as left, top, right, bottom fractions of its
	 * side: a 2x2 grid, a triangle of three, three stacked and three in a row (folder styles).
	 */
	private static final float[][] PREVIEW_GRID = {{.2f, .2f, .48f, .48f}, {.52f, .2f, .8f, .48f}, {.2f, .52f, .48f, .8f}, {.52f, .52f, .8f, .8f}};
	private static final float[][] PREVIEW_TRIANGLE = {{.35f, .24f, .65f, .54f}, {.19f, .5f, .49f, .8f}, {.51f, .5f, .81f, .8f}};
	private static final float[][] PREVIEW_STACKED = {{.22f, .38f, .62f, .78f}, {.3f, .3f, .7f, .7f}, {.38f, .22f, .78f, .62f}};
	private static final float[][] PREVIEW_FILM = {{.1f, .37f, .36f, .63f}, {.37f, .37f, .63f, .63f}, {.64f, .37f, .9f, .63f}};
	public String label;
	/**
	 * Base64 PNG of a custom icon; null means the preview is built from the apps.
	 */
	public String icon;
	public List<FolderSerializableApp> apps;
	/**
	 * The pixel position (in portrait terms for a global setup) and the grid cell it snaps to.
	 */
	private MyPoint locationXY = new MyPoint(0, 0);
	private MyPoint gridXY;

	/**
	 * Sum of the unread counts of the apps in the folder; shortcuts have none.
	 */
	public short getFolderBadgeCount() {
		int count = 0;
		for (FolderSerializableApp app : apps) {
			if (!app.shortcut) {
				count += MainActivity.badges.getAppBadgeCount(app.appName, app.cpAppName);
			}
		}
		return (short) Math.min(count, Short.MAX_VALUE);
	}

	/**
	 * The custom icon if one is set, else the folder style's shape with the first apps' icons on
	 * it.
	 */
	public Bitmap getFolderPreview(MainActivity activity) {
		if (icon != null) {
			byte[] b = Base64.decode(icon, Base64.DEFAULT);
			Bitmap custom = BitmapFactory.decodeByteArray(b, 0, b.length);
			if (custom != null) {
				return custom;
			}
		}
		int shape;
		float[][] cells;
		switch (Properties.folderProp.folderStyle) {
		case 1:
			shape = R.drawable.folder_square;
			cells = PREVIEW_GRID;
			break;
		case 2:
			shape = R.drawable.folder_triangle;
			cells = PREVIEW_TRIANGLE;
			break;
		case 3:
			shape = R.drawable.folder_circle;
			cells = PREVIEW_STACKED;
			break;
		case 4:
			shape = R.drawable.folder_circle;
			cells = PREVIEW_FILM;
			break;
		default:
			shape = R.drawable.folder_circle;
			cells = PREVIEW_GRID;
			break;
		}
		int size = Properties.numtodp(64, activity);
		Bitmap preview = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(preview);
		Drawable back = activity.getResources().getDrawable(shape);
		back.setBounds(0, 0, size, size);
		back.draw(canvas);
		// Drawn from the last cell to the first, so in the stacked style the first app lies on top.
		for (int i = Math.min(cells.length, apps.size()) - 1; i >= 0; i--) {
			Drawable appIcon = apps.get(i).getIcon(activity);
			Rect bounds = appIcon.copyBounds();
			appIcon.setBounds(Math.round(cells[i][0] * size), Math.round(cells[i][1] * size), Math.round(cells[i][2] * size), Math.round(cells[i][3] * size));
			appIcon.draw(canvas);
			appIcon.setBounds(bounds);
		}
		return preview;
	}

	/**
	 * The grid cell of this folder on the current page. A cell from a page with more columns or
	 * rows is clamped into this page's grid.
	 */
	private Rect getCell(MainActivity activity) {
		CustomHomeView homeView = activity.getHomePageAt(activity.homePager.getCurrentItem());
		homeView.calcRects();
		gridXY.x = Math.min(gridXY.x, homeView.getNumColumns() - 1);
		gridXY.y = Math.min(gridXY.y, homeView.getNumRows() - 1);
		return homeView.getGridBounds()[gridXY.x][gridXY.y];
	}

	/**
	 * The snapped cell's centre when grid snap is on, else the saved position (converted back from
	 * portrait terms in a global landscape layout).
	 */
	public int getxLocation(MainActivity activity) {
		if (gridXY != null && Properties.homePageProp.gridSnap) {
			Rect cell = getCell(activity);
			return cell.left + cell.width() / 2 - Properties.homePageProp.iconSize / 2;
		}
		return MyPoint.isGlobalLandscape(activity) ? locationXY.fromPortraitTerms(activity).x : locationXY.x;
	}

	public int getyLocation(MainActivity activity) {
		if (gridXY != null && Properties.homePageProp.gridSnap) {
			Rect cell = getCell(activity);
			return cell.top + cell.height() / 2 - Properties.homePageProp.iconSize / 2;
		}
		return MyPoint.isGlobalLandscape(activity) ? locationXY.fromPortraitTerms(activity).y : locationXY.y;
	}

	/**
	 * Builds the folder icon with its label and badge and adds it to the given home page, tagged
	 * "folder" plus its index in the page's folder list.
	 */
	public void makeAndAddFolderView(int folderIndex, int homePage, HomePageFolderClickListener clickListener, HomePageFolderLongPress longPress, MainActivity activity) {
		CustomHomeView homeView = activity.getHomePageAt(homePage);
		if (homeView == null) {
			return;
		}
		RelativeLayout rl = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.home_item_with_label, null);
		AppIconView img = (AppIconView) rl.findViewById(R.id.home_item_icon);
		((TextView) rl.findViewById(R.id.home_item_label)).setText(label);
		applyPaddings(rl, activity, Properties.homePageProp.showLabel);
		img.setImageBitmap(getFolderPreview(activity));
		img.setBackgroundDrawable(null);
		if (Properties.appProp.showUnread) {
			short count = getFolderBadgeCount();
			if (count > 0) {
				rl.findViewById(R.id.badge).setVisibility(View.VISIBLE);
				((Button) rl.findViewById(R.id.badge)).setText(count + "");
			}
		}
		img.setOnClickListener(clickListener);
		img.setOnLongClickListener(longPress);
		rl.setTag("folder" + folderIndex);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Properties.homePageProp.iconSize, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.setMargins(getxLocation(activity), getyLocation(activity), Integer.MIN_VALUE, Integer.MIN_VALUE);
		homeView.addView(rl, lp);
	}

	/**
	 * Saves the position and the grid cell under the icon's centre; with grid snap the position
	 * becomes that cell's centred spot. A global landscape layout saves it in portrait terms.
	 */
	public void setLocation(int x, int y, MainActivity activity) {
		locationXY = new MyPoint(x, y);
		Point cell = activity.getHomePageAt(activity.homePager.getCurrentItem()).touchingWhatRectLoc(
				Math.abs(x + Properties.homePageProp.iconSize / 2),
				Math.abs(y + Properties.homePageProp.iconSize / 2));
		if (cell != null) {
			gridXY = new MyPoint(cell.x, cell.y);
			if (Properties.homePageProp.gridSnap) {
				locationXY = new MyPoint(getxLocation(activity), getyLocation(activity));
			}
		}
		if (MyPoint.isGlobalLandscape(activity)) {
			locationXY = MyPoint.toPortraitTerms(locationXY.x, locationXY.y, activity);
		}
	}
}
