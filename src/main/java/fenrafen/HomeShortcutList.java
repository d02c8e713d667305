/*
 * A shortcut list whose index removal also deletes the removed shortcut's cached icon file, using
 * RecieverService's activity context. removeDontDelete keeps the file.
 */
package fenrafen;

import android.util.Log;

import com.alrera.launcherpro.RecieverService;

import java.util.ArrayList;

public class HomeShortcutList extends ArrayList<HomeSerializableShortcut> {

	private static final long serialVersionUID = 5901155372385677628L;
	
	@Override
	public HomeSerializableShortcut remove(int i)//delete file on disk as well
	{
		Log.d("SC", "Deleting image cache file "+get(i).customIconLocation);
		
		get(i).deleteIconCache(RecieverService.getActivity().getApplicationContext());
		
		return super.remove(i);
	}
	
	public HomeSerializableShortcut removeDontDelete(int i)
	{
		return super.remove(i);
	}
}
