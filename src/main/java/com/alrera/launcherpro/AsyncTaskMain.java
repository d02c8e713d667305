/*
 * Gathers the installed apps in the background. On the first run it sizes the home grid and seeds
 * three default home pages, then chains AsyncTaskHome. doInBackground runs only when no activity
 * is registered or this one is. It hands getAllInstalledApplications a listener that sorts
 * MainActivity.pacs and clears gettingApps. Unless "grid_int" is already set, the listener also
 * computes grid sizes for portrait and landscape and, with no saved page 0 and global setup on,
 * fills pages 0 to 2. The reSetupHome and invalidateFavorites flags tell onPostExecute whether to
 * rebuild the home pages or refresh the favorites adapter.
 */
package com.alrera.launcherpro;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import fenrafen.HomeAppList;
import fenrafen.HomeSerializable;
import fenrafen.HomeSerializableApp;
import fenrafen.SerializerTools;

import tools.SortTool;

class AsyncTaskMain extends AsyncTask<Void, Void, Void> {
	private MainActivity activity;
	/**
	 * Set when the main showcase has not been shown, so onPostExecute rebuilds the home pages.
	 */
	private boolean reSetupHome;
	/**
	 * Set whenever seeding adds an app to favorites, so onPostExecute refreshes the favorites
	 * list.
	 */
	private boolean invalidateFavorites;
	AsyncTaskMain(MainActivity act) {
		invalidateFavorites = reSetupHome = false;
		activity = act;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		if (Properties.DEBUG) Properties.logger.info("AsyncTaskMain started");
		// Proceeds when no activity is registered yet or this one is; otherwise no apps are
		// gathered.
		if(RecieverService.getActivity() == null || activity.equals(RecieverService.getActivity()))
		{
            if(!Properties.showcase.showcasedMain){
                reSetupHome = true;
            }

			activity.getAllInstalledApplications(new MainActivity.OnCompletionListener() {

                @Override
                public void onComplete() {
                    // The list is sorted before gettingApps is cleared, because AsyncTaskHome
                    // waits on that flag before building the drawer.
                    SortTool.sortStringExchange(MainActivity.pacs);
                    MainActivity.gettingApps = false;

                    // "grid_int" makes the grid sizing and default seeding below run once; it is
                    // written with the grid values.
                    if(!MainActivity.globalPrefs.getBoolean("grid_int", false))
                    {
                        int actionBarSize = activity.getResources().getDimensionPixelSize(R.dimen.actionBarSize);
                        Point screenSize = new Point();
                        // Width and height come from the current orientation, so each branch below
                        // swaps them to size the other orientation.
                        screenSize.x = activity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
                        screenSize.y = activity.getWindow().getWindowManager().getDefaultDisplay().getHeight();

                        SharedPreferences.Editor editor = MainActivity.globalPrefs.edit();

                        // A row step is the icon size plus 10 converted by numtodp, and a column
                        // step is the icon size alone.
                        int minDistanceY = Properties.homePageProp.iconSize+Properties.numtodp(10,activity);
                        int minDistanceX= Properties.homePageProp.iconSize;

                        //reconfigure for the orientation
                        if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                        {
                            // Integer division drops partial cells; a width of 1080 with icon size
                            // 150 gives 7 columns.
                            Properties.homePageProp.numColumnsPort = screenSize.x/minDistanceX;
                            // Example: height 1920, action bar 112, row step 200 gives
                            // (1920-112)/200 = 9 rows.
                            Properties.homePageProp.numRowsPort = (screenSize.y-(actionBarSize))/minDistanceY;
                            editor.putInt("homeportrows", Properties.homePageProp.numRowsPort);
                            editor.putInt("homeportcols", Properties.homePageProp.numColumnsPort);

                            // Landscape uses the portrait height as its width; a height of 1920
                            // with icon size 150 gives 12 columns.
                            Properties.homePageProp.numColumnsLand = screenSize.y/minDistanceX;
                            // With a width of 1080, action bar 112 and row step 200, this gives
                            // (1080-112)/200 = 4 rows.
                            Properties.homePageProp.numRowsLand = (screenSize.x-(actionBarSize))/minDistanceY;
                            editor.putInt("homelandrows", Properties.homePageProp.numRowsLand);
                            editor.putInt("homelandcols", Properties.homePageProp.numColumnsLand);
                        }else
                        {
                            // Mirrors the portrait branch when the screen is already landscape,
                            // with width and height swapped.
                            Properties.homePageProp.numColumnsLand = screenSize.x/minDistanceX;
                            Properties.homePageProp.numRowsLand = (screenSize.y-(actionBarSize))/minDistanceY;
                            editor.putInt("homelandrows", Properties.homePageProp.numRowsLand);
                            editor.putInt("homelandcols", Properties.homePageProp.numColumnsLand);

                            Properties.homePageProp.numColumnsPort = screenSize.y/minDistanceX;
                            Properties.homePageProp.numRowsPort = (screenSize.x-(actionBarSize))/minDistanceY;
                            editor.putInt("homeportrows", Properties.homePageProp.numRowsPort);
                            editor.putInt("homeportcols", Properties.homePageProp.numColumnsPort);
                        }

                        // The flag goes into the same editor as the grid values, so one apply()
                        // writes them together.
                        editor.putBoolean("grid_int", true);
                        editor.apply();

                        // Loads page 0 for the current orientation; null means no layout has been
                        // saved yet.
                        HomeSerializable homeSer = SerializerTools.loadHomeSerializable(0, activity.getOrientationString(true), activity);

                        // A list of apps that contains and remove match by appName. remove drops
                        // only the first match.
                        class HomeApps {
                            ArrayList<HomeSerializableApp> appsToAddHome = new ArrayList<>();

                            void add(HomeSerializableApp app) {
                                appsToAddHome.add(app);
                            }

                            boolean contains(String packageName) {
                                for (HomeSerializableApp app : appsToAddHome) {
                                    if (app.appName.equals(packageName)) {
                                        return true;
                                    }
                                }
                                return false;
                            }

                            HomeSerializableApp get(int i) {
                                return appsToAddHome.get(i);
                            }

                            void remove(String packageName) {
                                for (HomeSerializableApp app : appsToAddHome) {
                                    if (app.appName.equals(packageName)) {
                                        appsToAddHome.remove(app);
                                        break;
                                    }
                                }
                            }

                            int size() {
                                return appsToAddHome.size();
                            }
                        }

                        // The three groups become home pages 0, 1 and 2, in that order.
                        HomeApps homeApps = new HomeApps();
                        HomeApps appApps = new HomeApps();
                        HomeApps webApps = new HomeApps();

                        //if there was no homeSer loaded and global setup is enabled
                        if(homeSer == null && Properties.homePageProp.globalSetup)
                        {
                            int numHomeApps = 0;
                            // One pass over pacs; a package matching several lists joins each of
                            // those groups.
                            for (int i = 0; i < MainActivity.pacs.size(); i++) {
                                Pac cPac = MainActivity.pacs.get(i);


                                //fill home apps
                                if(cPac.name.equals("com.android.mms") ||
                                        cPac.name.equals("com.android.dialer") ||
                                        cPac.name.equals("com.android.vending") ||
                                        cPac.name.equals("com.android.chrome") ||
                                        cPac.name.equals("com.android.email") ||
                                        cPac.name.equals("com.google.android.gm") ||
                                        cPac.name.equals("com.google.android.apps.inbox") ||
                                        cPac.name.equals("com.google.android.talk") ||
                                        cPac.name.equals("com.google.android.apps.plus") && !cPac.cpName.toLowerCase().contains("photo") ||
                                        cPac.name.equals("com.android.contacts") ||
                                        cPac.name.equals("com.android.phone"))
                                {
                                    HomeSerializableApp app = new HomeSerializableApp();
                                    app.appLabel = cPac.label;
                                    app.appName = cPac.name;
                                    app.cpAppName = cPac.cpName;
                                    homeApps.add(app);
                                }

                                if(cPac.name.equals("com.cyanogenmod.snap") ||  //gallery
                                        cPac.name.equals("com.android.gallery3d") ||
                                        cPac.name.equals("com.andrew.apollo") ||  //music
                                        cPac.name.equals("com.sec.android.app.camera") ||    //galaxy camera
                                        cPac.name.equals("com.google.android.youtube") ||
                                        cPac.name.equals("com.google.android.apps.photos") ||
                                        cPac.name.equals("com.android.camera") ||
                                        cPac.name.equals("com.gionee.gallery") ||
                                        cPac.name.equals("com.cyanogenmod.snap") ||
                                        cPac.name.equals("com.google.android.music"))
                                {
                                    HomeSerializableApp app = new HomeSerializableApp();
                                    app.appLabel = cPac.label;
                                    app.appName = cPac.name;
                                    app.cpAppName = cPac.cpName;
                                    appApps.add(app);
                                }

                                if(cPac.name.equals("com.android.calculator2") ||
                                        cPac.name.equals("com.android.calendar") ||
                                        cPac.name.equals("com.google.android.calendar") ||
                                        cPac.name.equals("com.android.deskclock") ||
                                        cPac.name.equals("com.android.settings") ||
                                        cPac.name.equals("com.gionee.note") ||
                                        cPac.name.equals("com.cyanogenmod.filemanager") ||
                                        cPac.name.equals("com.sec.android.app.popupcalculator") ||
                                        cPac.name.equals("com.sec.android.app.clockpackage"))
                                {
                                    HomeSerializableApp app = new HomeSerializableApp();
                                    app.appLabel = cPac.label;
                                    app.appName = cPac.name;
                                    app.cpAppName = cPac.cpName;
                                    webApps.add(app);
                                }

                                // This package is also added to favorites and counts toward the
                                // limit of seven used below.
                                if (cPac.name.equals("com.android.vending") ) {
                                    numHomeApps++;
                                    // pacPicked is set just before each popupAddToFavorites call
                                    // and cleared to null once seeding ends.
                                    MainActivity.pacPicked = MainActivity.pacs.get(i);
                                    LauncherHandler.popupAddToFavorites(activity);
                                    invalidateFavorites = true;
                                }
                            }

                            //if still room , add google apps
                            for(int i=0;i<MainActivity.pacs.size();i++)
                            {
                                Pac cPac = MainActivity.pacs.get(i);
                                // Adds packages whose name contains "com.google" until seven are
                                // counted. If the first loop added one, at most six more follow.
                                if(numHomeApps < 7 && cPac.name.contains("com.google") && !cPac.cpName.contains("settings"))
                                {
                                    numHomeApps++;
                                    MainActivity.pacPicked = MainActivity.pacs.get(i);
                                    LauncherHandler.popupAddToFavorites(activity);
                                    invalidateFavorites = true;
                                }
                            }

                            //remove email if gmail or inbox exists
                            if(homeApps.contains("com.android.email") && (homeApps.contains("com.google.android.gm") || homeApps.contains("com.google.android.apps.inbox")))
                            {
                                homeApps.remove("com.android.email");
                            }

                            //remove stock calendar if google calendar exists
                            if(webApps.contains("com.android.calendar") && webApps.contains("com.google.android.calendar"))
                            {
                                webApps.remove("com.android.calendar");
                            }

                            HomeSerializable newHomeSer = new HomeSerializable();
                            newHomeSer.apps = new HomeAppList();
                            // The first four apps get (i, 4) and the next four get (i-4, 3); any
                            // past eight are dropped. With 6 apps, apps 4 and 5 get (0, 3) and (1,
                            // 3).
                            for(int i=0;i<homeApps.size();i++)
                            {
                                if(i < 4)
                                {
                                    homeApps.get(i).setGridLocation(i, 4);
                                    newHomeSer.apps.add(homeApps.get(i));
                                }else if(homeApps.size() > 4 && i < 8)
                                {
                                    homeApps.get(i).setGridLocation(i-4, 3);
                                    newHomeSer.apps.add(homeApps.get(i));
                                }else
                                {
                                    break;
                                }
                            }
                            // Written as page 0 for the current orientation; the other two groups
                            // go to pages 1 and 2 the same way.
                            SerializerTools.serializeHome(0, newHomeSer, activity.getOrientationString(true), activity);

                            newHomeSer = new HomeSerializable();
                            newHomeSer.apps = new HomeAppList();
                            // Same placement as page 0: four on row 4, up to four more on row 3.
                            for(int i=0;i<appApps.size();i++)
                            {
                                if(i < 4)
                                {
                                    appApps.get(i).setGridLocation(i, 4);
                                    newHomeSer.apps.add(appApps.get(i));
                                }else if(appApps.size() > 4 && i < 8)
                                {
                                    appApps.get(i).setGridLocation(i-4, 3);
                                    newHomeSer.apps.add(appApps.get(i));
                                }else
                                {
                                    break;
                                }
                            }
                            SerializerTools.serializeHome(1, newHomeSer, activity.getOrientationString(true), activity);

                            newHomeSer = new HomeSerializable();
                            newHomeSer.apps = new HomeAppList();
                            // Same placement again for the third group, which is written as page
                            // 2.
                            for(int i=0;i<webApps.size();i++)
                            {
                                if(i < 4)
                                {
                                    webApps.get(i).setGridLocation(i, 4);
                                    newHomeSer.apps.add(webApps.get(i));
                                }else if(webApps.size() > 4 && i < 8)
                                {
                                    webApps.get(i).setGridLocation(i-4, 3);
                                    newHomeSer.apps.add(webApps.get(i));
                                }else
                                {
                                    break;
                                }
                            }
                            SerializerTools.serializeHome(2, newHomeSer, activity.getOrientationString(true), activity);
                            MainActivity.pacPicked = null;
                        }
                    }
                }
            });
		}
		else
		{
			if (Properties.DEBUG) Properties.logger.info("no apps gathered due to bad activity");
		}
		if (Properties.DEBUG) Properties.logger.info("AsyncTaskMain ended");
		return null;
	} 

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.d("LL", "AsyncTaskMain disposed");
    }

    @Override
	protected void onPostExecute(Void error) {
		super.onPostExecute(error);
		
		activity.setWallpaperDimension();
        int drawerTransform = Properties.appProp.pageTransformation;
        // A transformation value of 12 leaves the drawer pager's transformer unchanged, as it also
        // does for the home pager below.
        if(drawerTransform!=12&&activity.pager!=null) {
            activity.pager.setPageTransformer(true, new PagerAnimation(drawerTransform));
        }
        int homeTransform = Properties.homePageProp.pageTransformation;
        if(homeTransform!=12&&activity.homePager!=null) {
            activity.homePager.setPageTransformer(true, new HomePagerAnimation(homeTransform));
        }

        // Rebuilds the home pages only when the showcase flag was set and the home pager exists.
        if (reSetupHome && activity.homePager != null) {
            activity.setUpHomePagesWithNewSystem(true);
        }

        // The favorites adapter is notified when either flag is set and the adapter exists.
        if((reSetupHome || invalidateFavorites) && activity.favoritesListViewAdapter != null) {
            activity.favoritesListViewAdapter.notifyDataSetChanged();
        }
        if(activity.equals(RecieverService.getActivity()))
        {
			// AsyncTaskHome is chained only for the registered activity, so a finishing activity
			// never builds its drawer.
			new AsyncTaskHome(activity).execute();
        }else
        {
            if(Properties.DEBUG)
            {
                Properties.logger.info("asynchome not called because activity is finishing");
            }
        }
        if(Properties.DEBUG)
        {
            Properties.logger.info("AsyncTaskMain ended post execute");
        }
	}

}
