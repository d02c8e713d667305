package fenrafen;

import com.alrera.launcherpro.Pac;

import java.io.Serializable;
import java.util.Iterator;

/**
 * this the object we save to disk as apps are added to the home pages
 *
 */
public class HomeSerializable implements Serializable
{
	/**
	 * The value must stay fixed, or pages already saved to disk will no longer deserialize.
	 */
	private static final long serialVersionUID = 436310965682804054L;
	public HomeAppList apps;
	public HomeShortcutList shortcuts;
	public HomeWidgetList widgets;

	/**
	 * Returns the first saved app whose appName and cpAppName equal the package and activity names,
	 * or null when there is no app list or nothing matches.
	 */
	public HomeSerializableApp findHomeApp(Pac pac) {
		if (apps != null) {
			Iterator<HomeSerializableApp> it =  apps.iterator();
			while(it.hasNext()){
				HomeSerializableApp app = it.next();
				if (app.appName.equals(pac.name) && app.cpAppName.equals(pac.cpName)) {
					return app;
				}
			}
		}
		return null;
	}
}
