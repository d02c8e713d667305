package fenrafen;

import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Properties;

import java.io.Serializable;
import java.util.List;

/**
 * The folders of one home page in one orientation, or the drawer's folders (page 0, "DRAWER").
 */
public class FolderSerializable implements Serializable {

	/**
	 * Must stay fixed so saved folders keep loading.
	 */
	private static final long serialVersionUID = 6819377430264417729L;
	public List<FolderSerializableItem> folders;

	/**
	 * Loads the folders of the page being shown: the drawer's when the drawer is the current main
	 * page, else those of the current home page and orientation. May return null.
	 */
	public static FolderSerializable getFolder(MainActivity activity) {
		if (activity.pager.getCurrentItem() == Properties.drawerLocation) {
			return SerializerTools.loadFolderSerializable(0, "DRAWER", activity);
		}
		return SerializerTools.loadFolderSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
	}
}
