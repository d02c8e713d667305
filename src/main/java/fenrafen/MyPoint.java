package fenrafen;

import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Properties;

import java.io.Serializable;

import tools.Tools;

/**
 * A serializable x/y pair for saved home positions and sizes (android.graphics.Point is not
 * Serializable).
 */
public class MyPoint implements Serializable {

	/**
	 * Must stay fixed so saved home pages keep loading.
	 */
	private static final long serialVersionUID = 2982506606637173175L;
	public int x, y;

	public MyPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * A global setup keeps one layout for both orientations, saved in portrait terms, so values
	 * set or shown in landscape are converted.
	 */
	static boolean isGlobalLandscape(MainActivity activity) {
		return Properties.homePageProp.globalSetup && activity.getOrientationString(false).equals("LANDSCAPE");
	}

	/**
	 * Converts landscape pixels to portrait terms: x is scaled by (height + status margin) / width
	 * and y by (width - status margin) / height, as HomeSerializableApp.setLocation does.
	 */
	static MyPoint toPortraitTerms(int x, int y, MainActivity activity) {
		int m = Tools.getStatusMargine(activity);
		return new MyPoint(Math.round(x * ((float) activity.homePager.getHeight() + m) / activity.homePager.getWidth()),
				Math.round(y * ((float) activity.homePager.getWidth() - m) / activity.homePager.getHeight()));
	}

	/**
	 * The reverse of toPortraitTerms, for showing a saved value in landscape.
	 */
	MyPoint fromPortraitTerms(MainActivity activity) {
		int m = Tools.getStatusMargine(activity);
		return new MyPoint(Math.round(x * ((float) activity.homePager.getWidth()) / ((float) activity.homePager.getHeight() + m)),
				Math.round(y * ((float) activity.homePager.getHeight()) / ((float) activity.homePager.getWidth() - m)));
	}
}
