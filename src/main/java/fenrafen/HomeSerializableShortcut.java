/*
 * Stores one home-page shortcut through Java serialization (its intent URI, label, optional
 * pinned-shortcut identity, position and cached icon file) and builds its view on a home page.
 * Position is held three ways: raw pixels, a pixel point (locationXY) and a grid cell (gridXY).
 * getxLocation and getyLocation choose among them by the gridSnap and globalSetup properties, and
 * setLocation writes them back. setIcon writes the icon as a PNG under the app data directory on a
 * background thread while the transient creatingIcon flag is set. The loader thread started by
 * makeAndAddAppView waits on that flag before decoding the file.
 */
package fenrafen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrera.launcher.view.AppIconView;
import com.alrera.launcher.view.CustomHomeView;
import com.alrera.launcherpro.HomePageShortcutClickListener;
import com.alrera.launcherpro.HomePageShortcutLongPress;
import com.alrera.launcherpro.LauncherHandler;
import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Properties;
import com.alrera.launcherpro.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URISyntaxException;

import tools.Tools;

public class HomeSerializableShortcut extends HomeItem implements Serializable {

	private static final long serialVersionUID = 8886979644122925574L;

	private int xLocation;//raw location, use getxLocation for snapping.
	private int yLocation;

	public String intent;//intent URI
	public String label;

	public String pinnedShortcutID;//if from a pinned shortcut, the id
	public String pinnedShortcutPackageName;//if from a pinned shortcut, the packageName

	String customIconLocation;//Where the BitMap for the icon is stored
	
	private int gridX;//grid location if set otherwise create it.
	private int gridY;
	
	/**
	 * Column and row of the grid cell. It is null until setLocation finds a cell, or until
	 * globalSetup derives it from gridX/gridY.
	 */
	private MyPoint gridXY;
	/**
	 * Pixel position. Under globalSetup in landscape it is stored rescaled by setLocation, and the
	 * getters scale it back.
	 */
	private MyPoint locationXY;
	
	/**
	 * Transient, so it is false after deserialization. Volatile, so the loader thread sees the
	 * writer thread clear it.
	 */
	private transient volatile boolean creatingIcon;

	// Swaps the package directory in the icon path when the data was created by the other edition
	private void fixIconLocation(Context c)
	{
		if (c.getPackageName().equals("com.alrera.launcherpro"))
		{
			if (customIconLocation != null && customIconLocation.contains("/com.alrera.launcher/"))
				customIconLocation = customIconLocation.replace("/com.alrera.launcher/", "/com.alrera.launcherpro/");
		}
		
		if (c.getPackageName().equals("com.alrera.launcher"))
		{
			if (customIconLocation != null && customIconLocation.contains("/com.alrera.launcherpro/"))
				customIconLocation = customIconLocation.replace("/com.alrera.launcherpro/", "/com.alrera.launcher/");
		}
	}
	
	/**
	 * Clamps the grid cell to the page's current column and row counts. When a real shortcutNumber
	 * is given and the cell lies outside the page, it first asks LauncherHandler for a free
	 * position and moves this shortcut's entry in the saved page to it. It then re-serializes the
	 * page and adopts that entry's points. A shortcutNumber of -1, as the getters pass, skips the
	 * relocation and only clamps.
	 */
	private void fixLocationIfNeeded(MainActivity context, int shortcutNumber, CustomHomeView child)
	{
		final int pageNum = context.getHomePagePosition(child);
		child.calcRects();
	
		if (Properties.homePageProp.globalSetup)
		{
			if (gridXY == null)
			{
				gridXY = new MyPoint(gridX, gridY);
			}
		}
		
		if (gridXY != null && Properties.homePageProp.gridSnap)
		{
			if (pageNum != -1 && shortcutNumber != -1)
			{
				if (gridXY.x > child.getNumColumns() - 1 || gridXY.y > child.getNumRows() - 1)
				{
					HomeSerializable home = SerializerTools.loadHomeSerializable(pageNum, context.getOrientationString(true), context);
	
					Point p = LauncherHandler.getXYPositionToAddObject(context, pageNum);
					// The index must fall inside the saved list. Otherwise nothing is saved and
					// only the clamp below applies.
					if (home != null && shortcutNumber < home.shortcuts.size())
					{
						home.shortcuts.get(shortcutNumber).setLocation(p.x, p.y, context);
						SerializerTools.serializeHome(pageNum, home, context.getOrientationString(true), context);
						// The points come from the loaded copy, so this instance matches what was
						// just saved.
						gridXY = home.shortcuts.get(shortcutNumber).getRawGridXY();
						locationXY = home.shortcuts.get(shortcutNumber).getRawXYLocation();
					}
				}
			}

			//should avoid crash on rare condition
			
			if (gridXY.x > child.getNumColumns() - 1)
				gridXY.x = child.getNumColumns() - 1;
			
			if (gridXY.y > child.getNumRows() - 1)
				gridXY.y = child.getNumRows() - 1;
		}
	}
	
	private MyPoint getRawGridXY()
	{
		return gridXY;
	}
	
	private MyPoint getRawXYLocation()
	{
		return locationXY;
	}
	
	
	/**
	 * The path is corrected first, so the delete targets this package's directory.
	 */
	void deleteIconCache(Context c)
	{
		fixIconLocation(c);
		
		if (customIconLocation != null)
		{
			if (new File(customIconLocation).exists())
				new File(customIconLocation).delete();//delete cache file.
		}
	}
	
	/**
	 * Decodes at full size as ARGB_8888. Returns null when no path is set, the file is missing, or
	 * decoding fails.
	 */
	public Bitmap getIcon(Activity c)
	{
		fixIconLocation(c);
		
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = false;
		op.inPreferredConfig = Bitmap.Config.ARGB_8888;
		op.inDither=true;
		
		if (customIconLocation != null)
		{
			File f = new File(customIconLocation);
			if (f.exists())
			{
				return BitmapFactory.decodeFile(f.getAbsolutePath(), op);
			}
		}
		
		return null;
	}
	
	/**
	 * Returns null when there is no cached icon path or the file is gone, as getIcon does.
	 */
	public String getIconBase64(Activity c)
	{
		Bitmap icon = getIcon(c);
		if (icon != null)
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
			return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Width is the icon size and height wraps the label. Position comes only from the top and left
	 * margins given by the getters.
	 */
	public RelativeLayout.LayoutParams getLayoutParams(MainActivity c)
	{
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(Properties.homePageProp.iconSize, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rl.setMargins(getxLocation(c), getyLocation(c), Integer.MIN_VALUE, Integer.MIN_VALUE);

		return rl;
	}
	
	/**
	 * A pinned package name wins. Otherwise it returns the package of the parsed intent, which is
	 * null when the intent names none. A malformed URI is logged and gives null.
	 */
	public String getPackageName()//could return null OR what you want
	{
		if (pinnedShortcutPackageName != null)
		{
			return pinnedShortcutPackageName;
		}
		
		try
		{
			if (intent != null)
				return Intent.parseUri(intent, 0).getPackage();
		}
		catch (URISyntaxException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}

	public String getPinnedShortcutID()
	{
		return pinnedShortcutID;
	}
	
	public String getPinnedShortcutPackageName()
	{
		return pinnedShortcutPackageName;
	}
	
	
	/**
	 * Grid snapping wins and centres the icon in its cell. Next, globalSetup rescales the stored
	 * point in landscape. Otherwise the stored point or the raw value is returned. Calling it can
	 * also create or clamp gridXY.
	 */
	public int getxLocation(MainActivity context)
	{
		if (Properties.homePageProp.globalSetup)
		{
			if (gridXY == null)
			{
				gridXY = new MyPoint(gridX, gridY);
			}
		}
		
		if (gridXY != null && Properties.homePageProp.gridSnap)
		{
			CustomHomeView child = context.getHomePageAt(context.homePager.getCurrentItem());
			fixLocationIfNeeded(context, -1, child);
			// Example: a cell with left 100 and width 200, and iconSize 80, gives 100 + 100 - 40 =
			// 160.
			return child.getGridBounds()[gridXY.x][gridXY.y].left + child.getGridBounds()[gridXY.x][gridXY.y].width() / 2 - Properties.homePageProp.iconSize / 2;
		}
		else if (Properties.homePageProp.globalSetup && locationXY != null)
		{
			if (context.getOrientationString(false).equals("PORTRAIT"))
			{
				return locationXY.x;
			}
			else
			{
				int m = Tools.getStatusMargine(context);
				// Example: width 1920, height 1000 and margin 80 turn a stored 540 into round(540
				// * 1920 / 1080) = 960.
				return Math.round(locationXY.x * ((float)context.homePager.getWidth()) / ((float)context.homePager.getHeight() + m));
			}
		}
		else if (locationXY != null)
		{
			return locationXY.x;
		}
		else
		{
			return xLocation;
		}
	}
	
	/**
	 * Mirrors getxLocation, using the cell's top and height and the inverse landscape ratio.
	 */
	public int getyLocation(MainActivity context)
	{
		if (Properties.homePageProp.globalSetup)
		{
			if (gridXY == null)
			{
				gridXY = new MyPoint(gridX, gridY);
			}
		}
		
		if (gridXY != null && Properties.homePageProp.gridSnap)
		{
			CustomHomeView child = context.getHomePageAt(context.homePager.getCurrentItem());
			fixLocationIfNeeded(context, -1, child);
			
			return child.getGridBounds()[gridXY.x][gridXY.y].top + child.getGridBounds()[gridXY.x][gridXY.y].height() / 2 - Properties.homePageProp.iconSize / 2;
			
		}
		else if (Properties.homePageProp.globalSetup && locationXY != null)
		{
			if (context.getOrientationString(false).equals("PORTRAIT"))
			{
				return locationXY.y;
			}
			else
			{
				int m = Tools.getStatusMargine(context);
				return Math.round(locationXY.y * ((float)context.homePager.getHeight()) / ((float)context.homePager.getWidth() - m));
			}
		}
		else if (locationXY != null)
		{
			return locationXY.y;
		}
		else
		{
			return yLocation;
		}
	}
	
	/**
	 * Inflates the icon-and-label layout, starts the icon loader and corrects the position before
	 * the layout params are built. It then adds the view to the page. Null listeners are replaced
	 * with new instances.
	 */
	public void makeAndAddAppView(HomePageShortcutLongPress longpresslistener, HomePageShortcutClickListener clicklistener, final int shortcutNumber, CustomHomeView child, MainActivity context)
	{
		if (clicklistener == null)
			clicklistener = new HomePageShortcutClickListener(context);

		if (longpresslistener == null)
			longpresslistener = new HomePageShortcutLongPress(context);
		
		final RelativeLayout vi = (RelativeLayout) context.getLayoutInflater().inflate(R.layout.home_item_with_label, null);
		TextView name = (TextView) vi.findViewById(R.id.home_item_label);
		final AppIconView appView = (AppIconView) vi.findViewById(R.id.home_item_icon);
		
		name.setText(label);
		
		// Example: shortcut 3 gets the tag "shortcut3".
		vi.setTag("shortcut"+shortcutNumber);
		
		applyPaddings(vi, context, Properties.homePageProp.showShortcutLabel);
		
		// Waits for any icon write in progress, then loads the icon off the UI thread
		class BitmapLoader implements Runnable {
			
			private AppIconView iconView;
			private Activity activity;
			
			private BitmapLoader(AppIconView iconView, Activity activity)
			{
				this.iconView = iconView;
				this.activity = activity;
			}
			
			@Override
			public void run()
			{
				// Polls in 10 ms steps while setIcon's writer runs, so a half-written file is
				// never decoded. An interrupt is logged and the wait continues.
				while (creatingIcon)
				{
					try
					{
						Log.d("SC", "sleeping");
						Thread.sleep(10);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				
				// This may be null when no cached icon exists.
				Bitmap bitmap = getIcon(activity);
				iconView.setBitmapOnUI(bitmap, activity);
			}
		}
		
		Thread t = new Thread(new BitmapLoader(appView, context));
		t.start();
		
		
		appView.setBackgroundDrawable(null);

		// This must come before getLayoutParams below, because relocation can change the points
		// the margins are read from.
		fixLocationIfNeeded(context, shortcutNumber, child);
				
		appView.setOnLongClickListener(longpresslistener);
		appView.setOnClickListener(clicklistener);
		
		
		child.addView(vi, getLayoutParams(context));
	}
	
	/**
	 * The first call picks a free file name. Later calls overwrite that same file. The flag is
	 * raised before any file work, so loaders wait until the write ends or fails.
	 */
	public void setIcon(Drawable icon, Activity c)
	{
		Log.d("SC", "setIcon");
		fixIconLocation(c);
		creatingIcon = true;
		
		if (customIconLocation == null)
		{
			new File(c.getApplicationInfo().dataDir + "/customicons/").mkdirs();

			int i = 0;

			while (true)
			{
				// Tries the suffixes 0, 1, 2 and so on after this object's string form, until a
				// name is unused.
				File f = new File(c.getApplicationInfo().dataDir + "/customicons/"+this+i);

				i++;

				if (!f.exists())
				{
					customIconLocation = f.getAbsolutePath();
					break;
				}
			}
		}
		
		FileOutputStream fos = null;
		try
		{
            fos = new FileOutputStream(customIconLocation);
        }
		catch (FileNotFoundException e)
		{
            e.printStackTrace();
        }
		
		//null on error opening the file.
        if (fos != null)
        {
        	class IORunner implements Runnable {
				
				private OutputStream os;
				private Drawable icon;
				
				private IORunner(OutputStream os, Drawable icon)
				{
					this.os = os;
					this.icon = icon;
				}
				
				@Override
				public void run()
				{	
					Tools.drawableToBitmap(icon).compress(Bitmap.CompressFormat.PNG, 100, os);

					try
					{
						os.flush();
						os.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					finally
					{
						// Cleared even when flush or close fails, so waiting loaders never spin
						// forever on that path.
						creatingIcon = false;						
					}
				}
			}

			Thread t = new Thread(new IORunner(fos, icon));
			t.start();
        }
        else
        {
        	// The path is dropped so that a later call picks a new file name.
        	customIconLocation = null;
        	creatingIcon = false;
        }
	}

	
	/**
	 * Stores the pixel point, then finds the cell under the icon centre. Example: left 100 with
	 * iconSize 80 probes x 140. When no cell is found, the previous gridXY stays. When snapping,
	 * the point becomes the snapped cell position.
	 */
	public void setLocation(int left, int top, MainActivity context)
	{
		locationXY = new MyPoint(left, top);
		
		CustomHomeView homePage = context.getHomePageAt(context.homePager.getCurrentItem());
		Point p = homePage.touchingWhatRectLoc(Math.abs(left+Properties.homePageProp.iconSize/2), Math.abs(top+Properties.homePageProp.iconSize/2));
		
		if (p != null)
		{
			gridXY = new MyPoint(p.x, p.y);
		
			if (Properties.homePageProp.gridSnap)
			{
				// The getters here already read the gridXY just set.
				locationXY = new MyPoint(getxLocation(context), getyLocation(context));
			}
		}
		
		if (Properties.homePageProp.globalSetup)
		{
			if (context.getOrientationString(false).equals("LANDSCAPE"))
			{
				int m = Tools.getStatusMargine(context);
				
				// This is the inverse of the getters' landscape scaling, so the value reads back
				// unchanged up to rounding.
				locationXY.y = Math.round(locationXY.y * ((float)context.homePager.getWidth() - m) / (float)context.homePager.getHeight());
				locationXY.x = Math.round(locationXY.x * ((float)context.homePager.getHeight() + m) / (float)context.homePager.getWidth());
			}
		}
	}
	
	public void setPinnedShortcutID(String id)
	{
		this.pinnedShortcutID = id;
	}
	
	public void setPinnedShortcutPackageName(String packageName)
	{
		this.pinnedShortcutPackageName = packageName;
	}
}
