/*
 * A widget list whose index removal calls deleteIdFromSystem on the removed widget. The
 * two-argument form lets the caller skip that call.
 */
package fenrafen;

import java.util.ArrayList;

public class HomeWidgetList extends ArrayList<HomeSerializableWidget> {

	private static final long serialVersionUID = 9105516673308164334L;

	@Override
	public HomeSerializableWidget remove(int i)
	{
		get(i).deleteIdFromSystem();
		return super.remove(i);
	}
	
	public HomeSerializableWidget remove(int i, boolean deleteIdFromSystem)
	{
		if (deleteIdFromSystem)
			get(i).deleteIdFromSystem();
		
		return super.remove(i);
	}
}
