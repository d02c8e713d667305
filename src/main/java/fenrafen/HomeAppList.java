package fenrafen;

import android.util.Log;

import com.alrera.launcherpro.RecieverService;

import java.util.ArrayList;

/**
 * List whose index removal also deletes the app's custom icon file.
 */
public class HomeAppList extends ArrayList<HomeSerializableApp> {

	private static final long serialVersionUID = -1480057252064043702L;

	@Override
	public HomeSerializableApp remove(int i)//delete file on disk as well
	{
		Log.d("LL", "Deleting custom icon file "+get(i).customIconLocation);

		get(i).deleteIconCache(RecieverService.getActivity().getApplicationContext());

		return super.remove(i);
	}

	/**
	 * Removes without deleting the icon file, for moving an app while keeping its icon.
	 */
	public HomeSerializableApp removeDontDelete(int i)
	{
		return super.remove(i);
	}
}
