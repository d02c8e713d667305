package fenrafen;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.alrera.launcherpro.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Saves and loads the launcher's data with Java serialization, one file per store in the app's
 * files directory: home pages and folders per (page, orientation key), the drawer's folders at
 * (0, "DRAWER"), the favorites and the zip icon theme. A store never saved loads as null. Every
 * load returns a fresh copy, which callers change and save back. Reads and writes are called
 * from the UI thread and from background threads, so they are synchronized, and a file is
 * replaced only once its new content is fully written.
 */
public class SerializerTools {

	private static final String TAG = "SerializerTools";

	public static FavoritesSerializable loadFavoritesSerializable(Activity activity) {
		return (FavoritesSerializable) load(activity, "favorites");
	}

	public static FolderSerializable loadFolderSerializable(int page, String orientation, MainActivity activity) {
		return (FolderSerializable) load(activity, "folders_" + page + "_" + orientation);
	}

	public static HomeSerializable loadHomeSerializable(int page, String orientation, MainActivity activity) {
		return (HomeSerializable) load(activity, "home_" + page + "_" + orientation);
	}

	/**
	 * Keys are "package/activity", values the paths of the theme's icon images.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> loadZipTheme(MainActivity activity) {
		return (Map<String, String>) load(activity, "ziptheme");
	}

	public static void serializeFavorites(FavoritesSerializable favorites, MainActivity activity) {
		save(activity, "favorites", favorites);
	}

	public static void serializeFolder(int page, FolderSerializable folders, String orientation, MainActivity activity) {
		save(activity, "folders_" + page + "_" + orientation, folders);
	}

	public static void serializeHome(int page, HomeSerializable home, String orientation, MainActivity activity) {
		save(activity, "home_" + page + "_" + orientation, home);
	}

	/**
	 * The map comes from an intent extra, so it is copied into a HashMap, which is Serializable.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void serializeZipTheme(Map zipTheme, Activity activity) {
		save(activity, "ziptheme", new HashMap<String, String>(zipTheme));
	}

	private static synchronized Object load(Context context, String name) {
		File file = new File(context.getFilesDir(), name + ".ser");
		if (!file.exists()) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			Log.e(TAG, "could not load " + name, e);
			return null;
		}
	}

	/**
	 * Writes to a temporary file first and renames it over the store, so a failed write leaves the
	 * last saved content in place.
	 */
	private static synchronized void save(Context context, String name, Serializable data) {
		File file = new File(context.getFilesDir(), name + ".ser");
		File temp = new File(context.getFilesDir(), name + ".tmp");
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
			out.writeObject(data);
		} catch (IOException e) {
			Log.e(TAG, "could not save " + name, e);
			temp.delete();
			return;
		}
		if (!temp.renameTo(file)) {
			Log.e(TAG, "could not replace " + name);
		}
	}
}
