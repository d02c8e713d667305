/*
 * A saved home-page app entry that also builds its own view. Position is held as a pixel point
 * (locationXY) and a grid cell (gridXY), with plain int fields as fallbacks. getxLocation and
 * getyLocation pick among these by the gridSnap and globalSetup settings, and fixLocationIfNeeded
 * clamps the cell to the current page. Icons come from a custom file or a cached file under the
 * app data directory, or else a bundled icon. setIcon writes the custom file on its own thread,
 * and creatingIcon stays set until that thread finishes; the loader thread in makeAndAddAppView
 * waits on it.
 */
package fenrafen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrera.launcher.view.AppIconView;
import com.alrera.launcher.view.CustomHomeView;
import com.alrera.launcherpro.HomePageAppClickListener;
import com.alrera.launcherpro.HomePageAppLongClickListener;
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

import tools.Tools;

public class HomeSerializableApp extends HomeItem implements Serializable{

	private static final long serialVersionUID = 5495666714319309571L;
	public String appName, appLabel;
	public String cpAppName;
	/**
	 * These ints are read only as fallbacks: xLocation and yLocation when locationXY is null, and
	 * gridX and gridY to seed gridXY under globalSetup.
	 */
	private int xLocation, yLocation, gridX, gridY;
	public String customIconLocation;
	/**
	 * Being transient, the flag is not saved; being volatile, a clear made by the writer thread is
	 * seen by the waiting loader thread.
	 */
	private transient volatile boolean creatingIcon;
	private MyPoint locationXY, gridXY;
	/**
	 * Only the custom icon file is removed; the appicons cache file is left alone.
	 */
	public void deleteIconCache(Context appContex){
		fixIconLocation(appContex);
		if(customIconLocation!=null && new File(customIconLocation).exists()){
			new File(customIconLocation).delete();
		}
	}
	/**
	 * Swaps the package directory segment of the stored path for the running app's package, so
	 * that a path saved under the other package's data directory points into this one.
	 */
	private void fixIconLocation(Context appContext){
		if(appContext.getPackageName().equals("com.alrera.launcherpro") && customIconLocation!=null && customIconLocation.contains("/com.alrera.launcher/")){
			customIconLocation = customIconLocation.replace("/com.alrera.launcher/", "/com.alrera.launcherpro/");
		}
		if(appContext.getPackageName().equals("com.alrera.launcher") && customIconLocation!=null &&  customIconLocation.contains("/com.alrera.launcherpro/")) {
			customIconLocation = customIconLocation.replace("/com.alrera.launcherpro/", "/com.alrera.launcher/");
		}
	}

	/**
	 * index -1 means there is no saved entry to rewrite, so only the clamp runs. With a known page
	 * and index and a cell outside this page's grid, the page's saved list is loaded, entry index
	 * is moved to the position from LauncherHandler and saved, and its grid and location are
	 * adopted. The clamp then keeps the cell inside the grid; for example, (6,2) on 5 columns
	 * becomes (4,2).
	 */
	private void fixLocationIfNeeded(MainActivity activity, int index, CustomHomeView homeView){
		int home = activity.getHomePagePosition(homeView);
		homeView.calcRects();

		if(Properties.homePageProp.globalSetup && gridXY == null){
			gridXY = new MyPoint(gridX, gridY); //make sure at least grid values are always filled
		}

		if(gridXY != null && Properties.homePageProp.gridSnap){
			if(home != -1 && index != -1 && (gridXY.x > homeView.getNumColumns()-1 || gridXY.y>homeView.getNumRows()-1)){
				//app was moved from a screen with more grid elements to a screen with less grid elements
				HomeSerializable serial = SerializerTools.loadHomeSerializable(home, activity.getOrientationString(true), activity);
				Point xy = LauncherHandler.getXYPositionToAddObject(activity,home);
				// If no list was loaded or index is past its end, the move is skipped and only the
				// clamp below applies.
				if(serial!=null && index < serial.apps.size()){
					serial.apps.get(index).setLocation(xy.x, xy.y, activity);
					SerializerTools.serializeHome(home, serial, activity.getOrientationString(true), activity);
					
					// The values set on the loaded entry are read back, because setLocation was
					// called on that entry rather than on this object.
					gridXY = serial.apps.get(index).getRawGridXY();
					locationXY = serial.apps.get(index).getRawXYLocation();
				}
			}
			
			
			if(gridXY.x > homeView.getNumColumns()-1){
				gridXY.x = homeView.getNumColumns()-1;
			}
			if(gridXY.y > homeView.getNumRows()-1){
				gridXY.y = homeView.getNumRows()-1;
			}
		}
	}

	public int getBadgeCount(){
		return MainActivity.badges.getAppBadgeCount(appName, cpAppName);
	}

	private MyPoint getRawGridXY(){
		return gridXY;
	}
	
	private MyPoint getRawXYLocation(){
		return locationXY;
	}

	/**
	 * A custom path wins, then the cache at dataDir/appicons/appName+cpAppName; if the chosen file
	 * is missing, the bundled android_icon is used.
	 */
	public Bitmap getIcon(Activity activity){
		fixIconLocation(activity);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inDither = true;
		Bitmap bmpicon;
		if(customIconLocation!=null){
			Log.d("LL","customIconLocation is "+customIconLocation);
			File f = new File(customIconLocation);
			if(f.exists()){
				bmpicon = BitmapFactory.decodeFile(f.getAbsolutePath(), options);			
			}
			else{
				bmpicon = Tools.drawableToBitmap(activity.getResources().getDrawable(R.drawable.android_icon));
			}
		}
		else{
			Log.d("LL","cachedicon is "+activity.getApplicationInfo().dataDir+"/appicons/" + appName + cpAppName);
			File f = new File(activity.getApplicationInfo().dataDir+"/appicons/" + appName + cpAppName);
			if(f.exists()){
				bmpicon = BitmapFactory.decodeFile(f.getAbsolutePath(), options);			
			}
			else{
				bmpicon = Tools.drawableToBitmap(activity.getResources().getDrawable(R.drawable.android_icon));
			}
		}
		return bmpicon;
	}
	public String getIconBase64(Activity activity){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Bitmap bmp = getIcon(activity);
		bmp.compress(Bitmap.CompressFormat.PNG,100,baos);
		// Base64.DEFAULT output contains line breaks.
		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}
	
	public RelativeLayout.LayoutParams getLayoutParams(MainActivity activity){
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Properties.homePageProp.iconSize, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.setMargins(getxLocation(activity), getyLocation(activity), Integer.MIN_VALUE, Integer.MIN_VALUE);
		return lp;
	}

	/**
	 * Branches are tried in order: grid snap centers the icon in its cell, for example cell left
	 * 200, width 150 and iconSize 100 give 225. Global landscape scales the stored portrait-like
	 * value, for example 300 on a 1600x800 pager with a 40 px margin gives 480000/840f, which
	 * rounds to 571. Otherwise locationXY is used, then xLocation.
	 */
	public int getxLocation(MainActivity activity){ //x cord based on left side of home screen
		if(Properties.homePageProp.globalSetup && gridXY == null){
			gridXY = new MyPoint(gridX, gridY); //make sure at least grid values are always filled
		}
		
		if(gridXY != null && Properties.homePageProp.gridSnap){
			CustomHomeView homeView = activity.getHomePageAt(activity.homePager.getCurrentItem());

			fixLocationIfNeeded(activity, -1, homeView);

			return homeView.getGridBounds()[gridXY.x][gridXY.y].left + homeView.getGridBounds()[gridXY.x][gridXY.y].width()/2 - Properties.homePageProp.iconSize / 2;
		}
		else if(Properties.homePageProp.globalSetup && locationXY!=null){
			if(activity.getOrientationString(false).equals("PORTRAIT")){
				return locationXY.x;
			}
			else{
				//LANDSCAPE GLOBAL
				int statusmargine = Tools.getStatusMargine(activity);
				//divide realviewwidth by homepagewidth multiply it by the value from portrait
				return Math.round(locationXY.x*(activity.homePager.getWidth())/((float)activity.homePager.getHeight()+statusmargine));
			}
		}
		else if(locationXY!=null){
			return locationXY.x;
		}
		else{
			return xLocation;
		}
	}

	public int getyLocation(MainActivity activity){ //y cord based on top of home screen
		if(Properties.homePageProp.globalSetup && gridXY == null){
			gridXY = new MyPoint(gridX, gridY); //make sure at least grid values are always filled
		}
		
		if(gridXY != null && Properties.homePageProp.gridSnap){
			CustomHomeView homeView = activity.getHomePageAt(activity.homePager.getCurrentItem());

			fixLocationIfNeeded(activity, -1, homeView);

			return homeView.getGridBounds()[gridXY.x][gridXY.y].top + homeView.getGridBounds()[gridXY.x][gridXY.y].height()/2 - Properties.homePageProp.iconSize / 2;
		}
		else if(Properties.homePageProp.globalSetup && locationXY!=null){
				if(activity.getOrientationString(false).equals("PORTRAIT")){
					return locationXY.y;
				}
				else{
					//LANDSCAPE GLOBAL
					//divide realviewheight by homepageheight multiply it by the value from portrait, less the status bar since this is y
					int statusmargine = Tools.getStatusMargine(activity);
					// The stored y is scaled by height over (width less margin); for example, 500
					// on a 1600x800 pager with a 40 px margin gives 400000/1560f, which rounds to
					// 256.
					return  Math.round(locationXY.y*(activity.homePager.getHeight())/(float)((activity.homePager.getWidth())-statusmargine));
				}
		}
		else if(locationXY!=null ){
			return locationXY.y;
		}
		else{
			return yLocation;
		}
	}

	/**
	 * Null listeners are replaced with new ones. loc is this entry's index in the page's saved
	 * list: it is passed to fixLocationIfNeeded so an entry outside the grid is rewritten, and it
	 * is stored as the view's tag.
	 */
	public void makeAndAddAppView(HomePageAppLongClickListener lc, HomePageAppClickListener ca, int loc, CustomHomeView homeView, MainActivity activity){
		if(ca == null){
			ca = new HomePageAppClickListener(activity);
		}
		if(lc == null){
			lc = new HomePageAppLongClickListener(activity);
		}

		RelativeLayout rl = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.home_item_with_label, null);
		AppIconView img = (AppIconView)rl.findViewById(R.id.home_item_icon);
		TextView txt = (TextView)rl.findViewById(R.id.home_item_label);
		txt.setText(appLabel);
		applyPaddings(rl, activity, Properties.homePageProp.showLabel);
		class bitmapLoader implements Runnable{
			private AppIconView bitmapicon;
			private Activity activity;
			private bitmapLoader(AppIconView bitmapicon, Activity activity) {
				this.bitmapicon = bitmapicon;
				this.activity = activity;
			}
			@Override
			public void run() {
				//wait until a custom icon being written by setIcon has finished
				while (creatingIcon) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Bitmap bmp = getIcon(activity); 
				bitmapicon.setBitmapOnUI(bmp, activity);
			}
		}
		Thread t = new Thread(new bitmapLoader(img, activity));
		t.start();
		img.setBackgroundDrawable(null);
		// The badge is made visible only for a count above zero; otherwise it keeps its state from
		// the layout.
		if(Properties.appProp.showUnread){
			int count = MainActivity.badges.getAppBadgeCount(appName, cpAppName);
			if(count>0){
				rl.findViewById(R.id.badge).setVisibility(View.VISIBLE);
				((Button)rl.findViewById(R.id.badge)).setText(count+"");
			}
		}

		//move the app into the grid of this page if its grid position lies outside of it
		fixLocationIfNeeded(activity, loc, homeView);

		img.setOnLongClickListener(lc);
		img.setOnClickListener(ca);
		rl.setTag(loc);
		homeView.addView(rl, getLayoutParams(activity));
	}

	/**
	 * Only the cell changes here; locationXY is left as it was.
	 */
	public void setGridLocation(int x, int y){
		gridXY = new MyPoint(x, y);
	}
	
	/**
	 * Writes the icon as PNG to the stream, then flushes and closes it; the finally block clears
	 * creatingIcon after the close, so a waiting loader reads the finished file.
	 */
	private class IORunner implements Runnable{

		private OutputStream fos;
		private Drawable icon;
		private IORunner(OutputStream fos, Drawable icon) {
			this.fos = fos;
			this.icon = icon;
		}
		@Override
		public void run() {
			Tools.drawableToBitmap(icon).compress(Bitmap.CompressFormat.PNG, 100, fos);
			try {
				fos.flush();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally{
				creatingIcon = false;
			}
		}
	}

	/**
	 * The flag is set first, so a loader started meanwhile waits for the write. A new path takes
	 * the first unused suffix (appName+cpAppName then 0, 1, …), while an existing path is
	 * overwritten. If the file cannot be opened, the path and flag are cleared, so getIcon falls
	 * back to the cache.
	 */
	public void setIcon(Drawable icon, MainActivity activity){
		creatingIcon = true;
		fixIconLocation(activity);
		if(customIconLocation==null){
			File f;
			int i = 0;
			new File(activity.getApplicationInfo().dataDir+"/customicons/").mkdirs();
			do{
				f = new File(activity.getApplicationInfo().dataDir+"/customicons/" + appName + cpAppName + (i++));
			}while(f.exists());
			customIconLocation = f.getAbsolutePath();
		}

		OutputStream fos = null;
		try {
			fos = new FileOutputStream(customIconLocation);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if(fos!=null){
			Thread iorun = new Thread(new IORunner(fos, icon));
			iorun.start();
		}
		else{
			//we weren't able to open a file handle to the storage device
			customIconLocation = null;
			creatingIcon = false;
		}
	}

	public void setLocation(int x, int y, MainActivity activity){
		locationXY = new MyPoint(x,y);

		// The cell is looked up at the icon's center, x and y plus half of iconSize.
		Point homepageloc = activity.getHomePageAt(activity.homePager.getCurrentItem()).touchingWhatRectLoc(
				Math.abs(x + Properties.homePageProp.iconSize/2), 
				Math.abs(y + Properties.homePageProp.iconSize/2));
		if(homepageloc != null){
			gridXY = new MyPoint(homepageloc.x, homepageloc.y);		
			// With snapping on, the pixel point is replaced by the cell-centered one, using the
			// gridXY just set.
			if(Properties.homePageProp.gridSnap){
				//this is important because we need to snap to our locationXY position
				locationXY = new MyPoint(getxLocation(activity), getyLocation(activity));
			}
		}

		if(Properties.homePageProp.globalSetup && activity.getOrientationString(false).equals("LANDSCAPE")){
			//check for value that is about to be put in
			//its approximate equivalent in portrait orientation
			//NOTE: y is relative to height not width for this calculation
			//this is because y relative to height is approx equal to
			//   x relative to width

			int statusmargine = Tools.getStatusMargine(activity);
			locationXY.y = Math.round(locationXY.y*((activity.homePager.getWidth())-(float)statusmargine)/(activity.homePager.getHeight()));
			// Inverts the getter formulas into portrait-like values; for example, 571 on a
			// 1600x800 pager with a 40 px margin gives 571*840/1600, which rounds to 300, undoing
			// the getxLocation example.
			locationXY.x = Math.round(locationXY.x*((activity.homePager.getHeight())+(float)statusmargine)/(activity.homePager.getWidth()));
		}
	}
}
