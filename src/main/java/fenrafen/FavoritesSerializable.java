package fenrafen;

import java.io.Serializable;

/**
 * The single saved favorites store; apps may be null when nothing was added yet.
 */
public class FavoritesSerializable implements Serializable {

	/**
	 * Must stay fixed so saved favorites keep loading.
	 */
	private static final long serialVersionUID = -2877708192894378568L;
	public FavoritesList apps;
}
