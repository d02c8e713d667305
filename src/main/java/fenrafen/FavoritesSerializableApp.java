package fenrafen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Pac;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

import tools.Tools;

/**
 * An app (or shortcut) in the favorites sidebar, saved with an optional custom icon file.
 */
public class FavoritesSerializableApp implements Serializable {

	/**
	 * Must stay fixed so saved favorites keep loading.
	 */
	private static final long serialVersionUID = -1769947091264466365L;
	public String appName, appLabel;
	public String cpAppName;
	public boolean shortcut;
	/**
	 * Not saved; filled in from MainActivity.badges each time the favorites are loaded.
	 */
	public transient int badgeCount;
	private String customIconLocation;

	/**
	 * Removes the custom icon file, so the app's own icon is shown again.
	 */
	public void deleteIconCache() {
		if (customIconLocation != null) {
			new File(customIconLocation).delete();
			customIconLocation = null;
		}
	}

	/**
	 * The custom icon when one was set and its file exists, else the app's icon.
	 */
	public Drawable getIcon(Activity activity) {
		if (customIconLocation != null && new File(customIconLocation).exists()) {
			Bitmap bmp = BitmapFactory.decodeFile(customIconLocation);
			if (bmp != null) {
				return new BitmapDrawable(activity.getResources(), bmp);
			}
		}
		return new Pac(appName, cpAppName).getBaseIcon(activity);
	}

	/**
	 * Writes the icon as a PNG under customicons, reusing this entry's file when it has one.
	 */
	public void setIcon(Drawable icon, MainActivity activity) {
		if (customIconLocation == null) {
			File f;
			int i = 0;
			new File(activity.getApplicationInfo().dataDir + "/customicons/").mkdirs();
			do {
				f = new File(activity.getApplicationInfo().dataDir + "/customicons/fav" + appName + cpAppName + (i++));
			} while (f.exists());
			customIconLocation = f.getAbsolutePath();
		}
		try (FileOutputStream fos = new FileOutputStream(customIconLocation)) {
			Tools.drawableToBitmap(icon).compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (IOException e) {
			e.printStackTrace();
			//the file could not be written, so the app's own icon stays in use
			customIconLocation = null;
		}
	}
}
