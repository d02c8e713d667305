package fenrafen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.alrera.launcherpro.Pac;
import com.alrera.launcherpro.R;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

import tools.Tools;

/**
 * An app or shortcut inside a folder. A custom icon is kept inline as a Base64 PNG.
 */
public class FolderSerializableApp implements Serializable {

	/**
	 * Must stay fixed so saved folders keep loading.
	 */
	private static final long serialVersionUID = 3475371453727678920L;
	public String appLabel;
	/**
	 * The package name, or for a shortcut that is not pinned its intent URI.
	 */
	public String appName;
	public String cpAppName;
	/**
	 * Base64 PNG of a custom icon; null means the app's own icon.
	 */
	public String appIcon;
	public boolean shortcut;
	public String pinnedShortcutID;
	public String pinnedShortcutPackageName;
	/**
	 * Not saved; the drawable last built by getIcon and the appIcon it was built from, so a
	 * changed or cleared appIcon is decoded again.
	 */
	private transient Drawable loadedIcon;
	private transient String loadedFrom;

	public boolean isShortcut() {
		return shortcut;
	}

	/**
	 * The custom icon if set; else the app's icon, or the default icon for a shortcut.
	 */
	public Drawable getIcon(Activity activity) {
		if (loadedIcon != null && loadedFrom == appIcon) {
			return loadedIcon;
		}
		Drawable icon = null;
		if (appIcon != null) {
			byte[] b = Base64.decode(appIcon, Base64.DEFAULT);
			Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
			if (bmp != null) {
				icon = new BitmapDrawable(activity.getResources(), bmp);
			}
		}
		if (icon == null) {
			icon = shortcut ? activity.getResources().getDrawable(R.drawable.android_icon) : new Pac(appName, cpAppName).getBaseIcon(activity);
		}
		loadedIcon = icon;
		loadedFrom = appIcon;
		return icon;
	}

	/**
	 * Sets a custom icon on this object; the caller saves the folder when it should persist.
	 */
	public void setIcon(Drawable icon) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Tools.drawableToBitmap(icon).compress(Bitmap.CompressFormat.PNG, 100, baos);
		appIcon = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		loadedIcon = icon;
		loadedFrom = appIcon;
	}
}
