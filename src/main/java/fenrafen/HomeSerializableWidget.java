package fenrafen;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.graphics.Point;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alrera.launcher.view.CustomHomeView;
import com.alrera.launcherpro.AppWidgetLongPress;
import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Properties;

import java.io.Serializable;

/**
 * An app widget placed on a home page: its id at the widget host, its provider, and its saved
 * position and size.
 */
public class HomeSerializableWidget implements Serializable {

	/**
	 * Must stay fixed so saved home pages keep loading.
	 */
	private static final long serialVersionUID = 2038508327569724356L;
	public int widgetId;
	/**
	 * The provider's ComponentName, flattened (ComponentName.unflattenFromString reads it back).
	 */
	public String provider;
	/**
	 * Position and size, in portrait terms for a global setup; a width or height of 0 means the
	 * provider's minimum.
	 */
	private MyPoint locationXY = new MyPoint(0, 0);
	private MyPoint sizeWH = new MyPoint(0, 0);

	public HomeSerializableWidget(int widgetId, ComponentName provider) {
		this.widgetId = widgetId;
		this.provider = provider.flattenToString();
	}

	/**
	 * Releases the widget id at the host, for a widget that is removed for good.
	 */
	public void deleteIdFromSystem() {
		MainActivity.appWidgetHost.deleteAppWidgetId(widgetId);
	}

	/**
	 * Width and height in pixels: the saved size, else the provider's minimum size (info may be
	 * null, and is then looked up). Null when a size is needed from a provider that is gone.
	 */
	public Point getWH(MainActivity activity, AppWidgetProviderInfo info) {
		MyPoint wh = MyPoint.isGlobalLandscape(activity) ? sizeWH.fromPortraitTerms(activity) : sizeWH;
		if (wh.x > 0 && wh.y > 0) {
			return new Point(wh.x, wh.y);
		}
		if (info == null) {
			info = MainActivity.appWidgetManager.getAppWidgetInfo(widgetId);
		}
		return info == null ? null : new Point(wh.x > 0 ? wh.x : info.minWidth, wh.y > 0 ? wh.y : info.minHeight);
	}

	public int getxLocation(MainActivity activity) {
		return MyPoint.isGlobalLandscape(activity) ? locationXY.fromPortraitTerms(activity).x : locationXY.x;
	}

	public int getyLocation(MainActivity activity) {
		return MyPoint.isGlobalLandscape(activity) ? locationXY.fromPortraitTerms(activity).y : locationXY.y;
	}

	/**
	 * Adds the widget to the page inside a LinearLayout holder tagged "widget" plus its index in
	 * the page's widget list; a long press on the widget starts its drag. Nothing is added when
	 * the provider is gone.
	 */
	public void makeAndAddWidget(CustomHomeView page, int index, MainActivity activity) {
		AppWidgetProviderInfo info = MainActivity.appWidgetManager.getAppWidgetInfo(widgetId);
		if (info == null) {
			return;
		}
		AppWidgetHostView hostView = MainActivity.appWidgetHost.createView(activity, widgetId, info);
		hostView.setOnLongClickListener(new AppWidgetLongPress(activity));

		LinearLayout holder = new LinearLayout(activity);
		holder.setTag("widget" + index);
		holder.setPadding(Properties.homePageProp.widgetPadding, Properties.homePageProp.widgetPadding,
				Properties.homePageProp.widgetPadding, Properties.homePageProp.widgetPadding);
		holder.addView(hostView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		Point wh = getWH(activity, info);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(wh.x, wh.y);
		lp.leftMargin = getxLocation(activity);
		lp.topMargin = getyLocation(activity);
		page.addView(holder, lp);
	}

	public void setHeight(int height, MainActivity activity) {
		sizeWH.y = MyPoint.isGlobalLandscape(activity) ? MyPoint.toPortraitTerms(0, height, activity).y : height;
	}

	public void setLocation(int x, int y, MainActivity activity) {
		locationXY = MyPoint.isGlobalLandscape(activity) ? MyPoint.toPortraitTerms(x, y, activity) : new MyPoint(x, y);
	}

	public void setWidth(int width, MainActivity activity) {
		sizeWH.x = MyPoint.isGlobalLandscape(activity) ? MyPoint.toPortraitTerms(width, 0, activity).x : width;
	}
}
