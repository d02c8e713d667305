package fenrafen;

import java.util.ArrayList;

/**
 * The saved favorites sidebar entries, in display order.
 */
public class FavoritesList extends ArrayList<FavoritesSerializableApp> {

	private static final long serialVersionUID = -1981156132085173168L;
}
