/*
 * Configures MainActivity's views: window and system bar tinting, search bar styling, the action
 * bar's custom view for each mode, and the browser page's footer, tab list and web views.
 * setuplayouts resets actionBarNum to an invalid value, styles the search bar and browser
 * backdrop, inserts the pager, picks an action bar through getActionBarType and setUpActionBar,
 * and then calls setupWebWindows. setupWebWindows reads saved tabs on a background thread and adds
 * the web views on the UI thread. The static actionBarNum records the mode that setUpActionBar
 * last applied, so a repeated request is skipped unless the favorites-selected mode forces a
 * rebuild. Most browser work runs only when Properties.browserLocation is not -1.
 */
package com.alrera.launcherpro;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.core.widget.TextViewCompat;

import com.alrera.launcher.view.CustomWebView;
import com.alrera.launcher.view.WebLayoutView;

import tools.Tools;

class SetupLayouts {

	/**
	 * Matches none of the type constants, so after setuplayouts stores it, the next setUpActionBar
	 * call always differs from actionBarNum and rebuilds the bar.
	 */
	private static final int ACTIONBAR_INVALID = -3;

	static final int ACTIONBAR_NORMAL = 1;

	static final int ACTIONBAR_BROWSER = 2;
	static final int ACTIONBAR_TRASH = 3;
	static final int ACTIONBAR_FIND = 4;
	static final int ACTIONBAR_FAVORITE_SELECTED = 5;
	static final int ACTIONBAR_SEARCH = 6;
	static final int ACTIONBAR_FAVORITES = 7;


	/**
	 * Type last applied by setUpActionBar, compared on each call to skip rebuilding the same bar;
	 * static, so it is shared by every MainActivity instance.
	 */
	static int actionBarNum;
    /**
     * Trash tint, resolved from resources the first time the trash bar is built and reused
     * afterwards.
     */
    private static Integer cachedTrashColor;

    /**
	 Prepares an activity for advanced mode.
	 */
	static void advancedSetup(MainActivity activity) {
		// Each step is guarded by a null or count check, so repeated calls never inflate a second
		// web layout, add a second footer or replace an existing adapter.
		if(Properties.browserLocation != -1) {
			if(activity.webLayout == null) {
				activity.webLayout = (WebLayoutView) activity.getLayoutInflater().inflate(R.layout.page_web, null);
			}
			// The footer is added before the adapter is set; ListView required that order before
			// Android 4.4.
			if(activity.browserListView.getFooterViewsCount() == 0) {
				activity.browserListView.addFooterView(newBrowserFooter(activity));
			}
			if(activity.browserListViewAdapter == null)
				activity.browserListViewAdapter = new BrowserTabsAdapter(activity);
			if(activity.browserListView.getAdapter() == null)
				activity.browserListView.setAdapter(activity.browserListViewAdapter);
		}
	}

	static void advancedSetupWeb(MainActivity activity) {//called to set up the web window
		// Creates the first tab only when no tab exists yet, clearing the holder so the new web
		// view is its only child.
		if(Properties.browserLocation!=-1 && activity.webWindows.size()==0) {//initialize the web window

			activity.webWindows.add(new CustomWebView(activity, null));

			((LinearLayout) activity.webLayout.findViewById(R.id.webviewholder)).removeAllViews();

			((LinearLayout) activity.webLayout.findViewById(R.id.webviewholder)).addView(activity.webWindows.get(0));

		}
	}

	/**
	 * Expects each of the seven footer buttons to sit directly inside a CardView, because each
	 * parent is cast to CardView; any other parent throws ClassCastException.
	 */
	static void colorBrowserFooter(LinearLayout footer) {
		int sideBarTextColor = Properties.sidebarProp.sideBarTextColor;

		((TextView) footer.findViewById(R.id.browser_open_bookmarks)).setTextColor(sideBarTextColor);
		((TextView) footer.findViewById(R.id.browser_home)).setTextColor(sideBarTextColor);
		((TextView) footer.findViewById(R.id.browser_share)).setTextColor(sideBarTextColor);
		((TextView) footer.findViewById(R.id.browser_find_on_page)).setTextColor(sideBarTextColor);
		((TextView) footer.findViewById(R.id.browser_set_home)).setTextColor(sideBarTextColor);
		((TextView) footer.findViewById(R.id.browser_lock_page)).setTextColor(sideBarTextColor);
		((TextView) footer.findViewById(R.id.browser_toggle_desktop)).setTextColor(sideBarTextColor);


		// With iconBackground off, the cards are set transparent so the buttons show no filled
		// background.
		if(Properties.sidebarProp.iconBackground) {
			((CardView)(footer.findViewById(R.id.browser_open_bookmarks).getParent())).setCardBackgroundColor(Properties.sidebarProp.iconBackgroundColor);
			((CardView)(footer.findViewById(R.id.browser_home).getParent())).setCardBackgroundColor(Properties.sidebarProp.iconBackgroundColor);
			((CardView)(footer.findViewById(R.id.browser_share).getParent())).setCardBackgroundColor(Properties.sidebarProp.iconBackgroundColor);
			((CardView)(footer.findViewById(R.id.browser_find_on_page).getParent())).setCardBackgroundColor(Properties.sidebarProp.iconBackgroundColor);
			((CardView)(footer.findViewById(R.id.browser_set_home).getParent())).setCardBackgroundColor(Properties.sidebarProp.iconBackgroundColor);
			((CardView)(footer.findViewById(R.id.browser_lock_page).getParent())).setCardBackgroundColor(Properties.sidebarProp.iconBackgroundColor);
			((CardView)(footer.findViewById(R.id.browser_toggle_desktop).getParent())).setCardBackgroundColor(Properties.sidebarProp.iconBackgroundColor);
		} else {
			((CardView)(footer.findViewById(R.id.browser_open_bookmarks).getParent())).setCardBackgroundColor(Color.TRANSPARENT);
			((CardView)(footer.findViewById(R.id.browser_home).getParent())).setCardBackgroundColor(Color.TRANSPARENT);
			((CardView)(footer.findViewById(R.id.browser_share).getParent())).setCardBackgroundColor(Color.TRANSPARENT);
			((CardView)(footer.findViewById(R.id.browser_find_on_page).getParent())).setCardBackgroundColor(Color.TRANSPARENT);
			((CardView)(footer.findViewById(R.id.browser_set_home).getParent())).setCardBackgroundColor(Color.TRANSPARENT);
			((CardView)(footer.findViewById(R.id.browser_lock_page).getParent())).setCardBackgroundColor(Color.TRANSPARENT);
			((CardView)(footer.findViewById(R.id.browser_toggle_desktop).getParent())).setCardBackgroundColor(Color.TRANSPARENT);
		}

	}

	static void dismissFindBar(MainActivity activity) {
		// Removes the clear icon that the ACTIONBAR_FIND case installed as the up indicator.
		activity.actionBar.setHomeAsUpIndicator(null);

		CustomWebView wv = (CustomWebView) activity.webLayout.findViewById(R.id.browser_page);
		// Removes the find-on-page highlighting from the web view with id browser_page.
		wv.clearMatches();

		if(wv.getUrl()!=null && wv.getUrl().startsWith("file:///android_asset/")) {//reset searchbar and suggestions for home page
			((TextView) activity.browserBar.findViewById(R.id.browser_searchbar)).setText("");
		}
		else if(wv.getUrl()!=null) {
			((EditText) activity.browserBar.findViewById(R.id.browser_searchbar)).setText(wv.getUrl().replace("http://", "").replace("https://", ""));
		}
		else {
			((EditText) activity.browserBar.findViewById(R.id.browser_searchbar)).setText("");
		}
		// Suggestions are attached again unless disabled, with a new BrowserBarAdapter each time.
		if(!Properties.webpageProp.disablesuggestions)
			((AutoCompleteTextView) activity.browserBar.findViewById(R.id.browser_searchbar)).setAdapter(new BrowserBarAdapter(activity));

		// Hides the keyboard using the find field's window token; this must run before
		// setUpActionBar below replaces the custom view that holds find_searchbar.
		MainActivity.imm.hideSoftInputFromWindow(activity.actionBar.getCustomView().findViewById(R.id.find_searchbar).getWindowToken(), 0);

		activity.actionBar.getCustomView().findViewById(R.id.find_searchbar).clearFocus();
		setUpActionBar(ACTIONBAR_BROWSER, activity);
		// Unlocks the action bar that setUpFindBar locked.
		activity.actionBarControls.lock(false);
	}

	static int getActionBarType(int location, MainActivity activity) {
		// Drawer modes 1 and 2 or a focused search bar take priority over the page; for example,
		// with drawerMode 0, an unfocused bar and location equal to browserLocation, the result is
		// ACTIONBAR_BROWSER.
		if(MainActivity.drawerMode == 2 || MainActivity.drawerMode == 1 || activity.searchBar.isFocused())
			return ACTIONBAR_SEARCH;

		if(location == Properties.browserLocation)
			return ACTIONBAR_BROWSER;
		else
			return ACTIONBAR_NORMAL;
	}

	/**
	 * Get the footer for the Browser sidebar.  This footer contains buttons such as "Bookmarks", "Home" and "Share"
	 * @param a A reference to The launcher.  Should be MainActivity.
	 * @return The Browser footer.
	 */
	private static LinearLayout newBrowserFooter(final MainActivity a) {
		// Inflated with no parent and colored at once, so the footer matches the sidebar colors
		// when it is first shown.
		LinearLayout temp = (LinearLayout) a.getLayoutInflater().inflate(R.layout.web_sidebar_footer, null);

		colorBrowserFooter(temp);

		return temp;
	}

	/**
	 * The NORMAL pre-step below runs on every call; the switch runs only when type differs from
	 * actionBarNum or the current mode is ACTIONBAR_FAVORITE_SELECTED.
	 */
	static void setUpActionBar(int type, final MainActivity activity) {

		// All actionbar activities must be on UI thread and be able to call activity
		if(type == ACTIONBAR_NORMAL) {
			if (!activity.searchBar.isFocused()) {
				activity.drawerToggle.setDrawerIndicatorEnabled(true);
			}
			// Shows the bar only if it is hidden, the search was not requested from another page
			// and hideIfSetToHide returned false.
			if((!activity.searchBar.wasRequestedFromOtherPage()) && !activity.actionBarControls.hideIfSetToHide() && activity.actionBarControls.isHidden())
				activity.actionBarControls.show();
		}

		boolean forceInvalidate = false;
		if(actionBarNum== ACTIONBAR_FAVORITE_SELECTED) {//invalidate options menu if current action bar is one for favorites.  This is done so the delete and edit button are visible.
			activity.invalidateOptionsMenu();
			// Forces the switch even when type equals actionBarNum, so selecting another favorite
			// rebuilds the bar with the new label.
			forceInvalidate = true;
		}

		Log.d("LL","ABT:"+type+",ABN:"+ actionBarNum);
		if(type!= actionBarNum || forceInvalidate) {
			switch(type) {
			case ACTIONBAR_NORMAL: // normal home screen
			case ACTIONBAR_FAVORITES: // favorites mode
				Log.d("LL","FAV/norm");
				// The up button is shown only when the sidebar is enabled.
				activity.actionBar.setDisplayHomeAsUpEnabled(!Properties.sidebarProp.disable);
				actionBarNum = type;
				activity.invalidateOptionsMenu();

				if(!activity.drawerToggle.isDrawerIndicatorEnabled())
					activity.drawerToggle.setDrawerIndicatorEnabled(true);

				if(activity.actionBar.getCustomView()!=activity.searchBar)//prevent searchbar from being "Added" if it wasn't removed
					activity.actionBar.setCustomView(activity.searchBar);
				// Paging and the search bar are enabled only away from the browser page; on the
				// browser page the search bar is disabled and paging is left as it was.
				if(activity.pager.getCurrentItem()!= Properties.browserLocation) {
					activity.pager.setPagingEnabled(true);
					activity.searchBar.setEnabled(true);
				}
				else {
					activity.searchBar.setEnabled(false);
				}

				if(Properties.sidebarProp.disable)//correct offset when the sidebar is disabled
					activity.searchBar.setPadding(Properties.numtodp(20, activity), 0, 0, 0);
				else
					activity.searchBar.setPadding(0, 0, 0, 0);
				break;

			case ACTIONBAR_BROWSER:
				// Browser mode leaves drawer mode, hides both the up arrow and the drawer
				// indicator, and puts browserBar in the action bar.
				activity.clearDrawerMode();
				activity.actionBar.setDisplayHomeAsUpEnabled(false);
				activity.drawerToggle.setDrawerIndicatorEnabled(false);

				activity.actionBar.setCustomView(activity.browserBar);//set up searchbar for active layout
				if(!activity.actionBarControls.hideIfSetToHide() && activity.actionBarControls.isHidden()) {
					activity.actionBarControls.show();
				}
				break;

			case ACTIONBAR_TRASH:
				// When the bar hides on home, nothing changes here, but actionBarNum is still set
				// to ACTIONBAR_TRASH after the switch.
				if(!Properties.appProp.shouldHideOnHome(activity)) {
					activity.actionBar.setDisplayHomeAsUpEnabled(false);
					activity.actionBarControls.show();

					// A new trash layout is inflated on each entry, and its icon is tinted with
					// the cached red.
					RelativeLayout layout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.trash_bar, null);
					if(cachedTrashColor == null)
						cachedTrashColor = activity.getResources().getColor(R.color.holo_red_light);
					((ImageView) layout.findViewById(R.id.trash_can)).setColorFilter(cachedTrashColor);
					activity.actionBar.setCustomView(layout);//set up custom layout
					activity.invalidateOptionsMenu();
				}
				break;

			case ACTIONBAR_FIND: //find on page mode
				// setUpFindBar installs the find layout first; the focus and keyboard lines below
				// look up find_searchbar in that custom view.
				setUpFindBar(activity);
				activity.actionBar.setDisplayHomeAsUpEnabled(true);
				activity.actionBar.setHomeAsUpIndicator(R.drawable.abc_ic_clear_material);
				activity.setUpFindBarListeners();
				TextView searchbar = (TextView) activity.actionBar.getCustomView().findViewById(R.id.find_searchbar);
				searchbar.requestFocus();
				MainActivity.imm.showSoftInput(searchbar, InputMethodManager.SHOW_IMPLICIT);

				break;

			case ACTIONBAR_FAVORITE_SELECTED:
				if(activity.actionBarControls.isHidden())
					activity.actionBarControls.show();
				TextView edit_delete_bar = (TextView) activity.getLayoutInflater().inflate(R.layout.favorites_bar, null);
				// Shows the label of MainActivity.pacPicked, so pacPicked must be set before this
				// mode is requested.
				edit_delete_bar.setText(MainActivity.pacPicked.label);
				edit_delete_bar.setTextColor(Properties.appProp.actionBarItemColor);
				// Stored here and again after the switch; both assignments hold the same value.
				actionBarNum = type;
				activity.invalidateOptionsMenu();
				activity.actionBar.setCustomView(edit_delete_bar);
				activity.actionBar.setDisplayHomeAsUpEnabled(!Properties.sidebarProp.disable);
				if(!activity.drawerToggle.isDrawerIndicatorEnabled()) {
					activity.drawerToggle.setDrawerIndicatorEnabled(true);
				}
				break;

			case ACTIONBAR_SEARCH:
				activity.actionBar.setDisplayHomeAsUpEnabled(true);
				// The clear icon is set on drawerToggle, and its drawer indicator is turned off so
				// that icon shows in place of the drawer icon.
				activity.drawerToggle.setHomeAsUpIndicator(AppCompatResources.getDrawable(activity, R.drawable.abc_ic_clear_material));
				activity.drawerToggle.setDrawerIndicatorEnabled(false);
				// Resets the search bar padding 10 ms later on the view's message queue, removing
				// the 20 dp offset the normal mode adds when the sidebar is disabled.
				activity.searchBar.postDelayed(new Runnable() {
					@Override
					public void run() {
						activity.searchBar.setPadding(0, 0, 0, 0);
					}
				}, 10);
				break;
			default:
				break;
			}
			// Stored for every type, including values the switch ignores, so a repeated unknown
			// type is also skipped.
			actionBarNum = type;
		}

	}

	private static void setUpFindBar(MainActivity activity) {

		// Shows and locks the action bar; dismissFindBar releases the lock.
		activity.actionBarControls.showNew();
		activity.actionBarControls.lock(true);
		View customNav = activity.getLayoutInflater().inflate(R.layout.browser_bar_find_mode, null);

		ImageView backdrop = (ImageView)customNav.findViewById(R.id.backdrop);

		new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Properties.numtodp(3, activity)).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		// With a backdrop, the URL bar color is drawn with SRC and the field's own background is
		// made invisible; without one, the backdrop is cleared and the field background is fully
		// opaque.
		if(Properties.webpageProp.showBackdrop) {
			backdrop.setColorFilter(Properties.webpageProp.urlBarColor, PorterDuff.Mode.SRC);
			customNav.findViewById(R.id.find_searchbar).getBackground().setAlpha(0);
		}
		else {
			backdrop.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			customNav.findViewById(R.id.find_searchbar).getBackground().setAlpha(255);
		}

		activity.actionBar.setCustomView(customNav);
	}

	/**
	 * Discards the current tabs and holder contents, then restores tabs asynchronously; does
	 * nothing without a browser page or web layout.
	 */
	static void setupWebWindows(final MainActivity activity) {
		if(Properties.browserLocation != -1 && activity.webLayout!=null) {
			if (activity.webWindows != null) {
				activity.webWindows.clear();
			}
			((ViewGroup) activity.webLayout.findViewById(R.id.webviewholder)).removeAllViews();

			class LoadRunner implements Runnable {
				MainActivity activity;

				private LoadRunner(MainActivity activity) {
					super();
					this.activity = activity;
				}

				@Override
				public void run() {
					// Preferences are read on the worker thread; the resulting bundle is handed to
					// UIRunner on the UI thread because web views must be created and attached
					// there.
					final Bundle bundle = new BundleManager(activity).restoreFromPreferences();

					activity.runOnUiThread(new UIRunner(bundle));
				}

				private class UIRunner implements Runnable{

					private Bundle mainBundle;
					private UIRunner(Bundle bundle) {
						mainBundle = bundle;
					}

					@Override
					public void run() {
						// Starts at -1, so a null bundle or a BadParcelableException is handled as
						// a first run; a saved count of 0 shows the no-tabs view instead, and 3
						// restores bundles WV0 to WV2.
						int numtabs = -1;
						try {
							if(mainBundle != null) {
								numtabs = mainBundle.getInt("numtabs", -1);
							}
						} catch (BadParcelableException e) {
							Log.e("LB", "Corrupted saved bundle, resetting", e);
						}
						if(numtabs > 0) {
							Log.d("LB", "RESTORING STATE");
							try {
								// tabnumber picks the restored tab that is placed in the holder;
								// if it is out of range, get throws and the catch below leaves the
								// tabs listed but none shown.
								final int tabnumber = mainBundle.getInt("tabnumber", 0);

								for(int i = 0 ; i<numtabs; i++) {//iterate over tabs (count saved as numtabs)

									CustomWebView wv = new CustomWebView(activity, "na");//initialize a new webview

									wv.restoreState(mainBundle.getBundle("WV"+i));
									//Check for home page. Home page should always be current version
									if(wv.getUrl() != null && wv.getUrl().startsWith("file:///android_asset/") && wv.getUrl().contains("home.html") && !wv.getUrl().equals(Properties.webpageProp.assetHomePage)) {
										wv = new CustomWebView(activity, null);
									}
									activity.webWindows.add(wv);
									// The tab list adapter is notified after each tab is added.
									activity.browserListViewAdapter.notifyDataSetChanged();
								}

								((ViewGroup) activity.webLayout.findViewById(R.id.webviewholder)).addView(activity.webWindows.get(tabnumber));
							} catch(Exception e) {
								e.printStackTrace();
							}
						} else if(numtabs != 0) {//This is the part that is run the first time the browser is run, since no file exists
							Intent i = activity.getIntent();
							if(i!=null) {
								String action = i.getAction();

								// Are we just starting the launcher by tapping the launcher, or is it for a web search?
								if (action == null || (!action.equals(Intent.ACTION_WEB_SEARCH) && !action.equals(Intent.ACTION_VIEW))) {
									activity.webWindows.add(new CustomWebView(activity, null));

									((ViewGroup) activity.webLayout.findViewById(R.id.webviewholder)).addView(activity.webWindows.get(0));

									activity.browserListViewAdapter.notifyDataSetChanged();
								}

							}
						} else {
							// Reached only when the saved tab count is exactly 0.
							activity.displayNoTabsView();
						}
						// Called after every branch, including after a restore that threw.
						activity.onTabsRestored();
					}
				}
			}
			// A new thread is started on each call.
			new Thread(new LoadRunner(activity)).start();
		}
	}

	static void setupWindow(MainActivity activity) {
		if(Properties.appProp.fullscreen) {
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Looks up the framework's translucent decor flag; getIdentifier returns 0 when the
		// resource does not exist.
		int translucentDecorId = activity.getResources().getIdentifier("config_enableTranslucentDecor", "bool", "android");

		boolean keepHiddenNav = Properties.appProp.transparentNav;
		boolean keepHiddenStatus = Properties.appProp.transparentStatus;

		// Any existing tint manager is switched off and the translucent flags are cleared first,
		// so options the user turned off are reverted before the new settings apply.
		if(activity.tintManager != null) {
			activity.tintManager.setEnabled(true);
			activity.tintManager.setStatusBarTintEnabled(false);
			activity.tintManager.setNavigationBarTintEnabled(false);
			activity.tintManager.setEnabled(false);
		}
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		if(keepHiddenNav || keepHiddenStatus) {
			// Tinting is set up only where the framework resource exists or on Android 10 and
			// later.
			if(translucentDecorId != 0 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				if(keepHiddenStatus) {
					// A new SystemBarTintManager replaces any earlier one whenever the status bar
					// is transparent.
					activity.tintManager = new SystemBarTintManager(activity);
					activity.tintManager.setEnabled(true);
					activity.tintManager.setStyle(Properties.appProp.searchbarStyle);
					// The status bar tint is fully clear in fullscreen, or when home is the
					// primary page and the bar hides on home; otherwise it is opaque.
					if ((Properties.primaryPage == Properties.homeLocation && Properties.appProp.shouldHideOnHome(activity)) || Properties.appProp.fullscreen) {
						activity.tintManager.setStatusBarAlpha(0);
					} else {
						activity.tintManager.setStatusBarAlpha(1);
					}
				}

				if(keepHiddenNav) {
					// Reuses the manager created for the status bar if there is one.
					if(activity.tintManager == null)
						activity.tintManager = new SystemBarTintManager(activity);
					activity.tintManager.setEnabled(true);
					activity.tintManager.setNavigationBarTintEnabled(true);
					activity.tintManager.setNavigationBarTintColor(Properties.sidebarProp.sideBarColor);
					activity.tintManager.setNavigationBarAlpha(0);

				}
				else if(activity.tintManager != null && activity.tintManager.isEnabled()) {
					activity.tintManager.setNavigationBarTintEnabled(true);
					activity.tintManager.setNavigationBarAlpha(1);
					activity.tintManager.setNavigationBarTintColor(Color.BLACK);//So no odd colours show up behind the nav area
				}
			}
		}
		// Stable layout flags and fitSystemWindows keep the content laid out around the system
		// bars.
		activity.contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		Tools.fitSystemWindows(activity.contentView, true);
		// A transparent nav bar needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS for setNavigationBarColor
		// to take effect; otherwise the nav bar is black.
		if (keepHiddenNav) {
			if (activity.tintManager != null)
				activity.tintManager.setNavigationBarAlpha(0);
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
		}
		else {
			activity.getWindow().setNavigationBarColor(Color.BLACK);
		}
	}

	static void setuplayouts(MainActivity activity) {


		// Ensures the setUpActionBar call below always rebuilds the bar.
		actionBarNum = ACTIONBAR_INVALID;

		activity.searchBar.setHint(Properties.appProp.searchText);
		// Starts disabled; the normal action bar mode enables it again when the pager is not on
		// the browser page.
		activity.searchBar.setEnabled(false);
		activity.searchBar.setText(null);

		// 't' uses Small and then overrides the size with numtodp(4); any other character leaves
		// the current appearance unchanged.
		switch (Properties.appProp.fontSize) {
			case 's':
				TextViewCompat.setTextAppearance(activity.searchBar, android.R.style.TextAppearance_Small);
				break;
			case 'l':
				TextViewCompat.setTextAppearance(activity.searchBar, android.R.style.TextAppearance_Large);
				break;
			case 'd':
				TextViewCompat.setTextAppearance(activity.searchBar, android.R.style.TextAppearance_DeviceDefault);
				break;
			case 'm':
				TextViewCompat.setTextAppearance(activity.searchBar, android.R.style.TextAppearance_Medium);
				break;
			case 't':
				TextViewCompat.setTextAppearance(activity.searchBar, android.R.style.TextAppearance_Small);
				activity.searchBar.setTextSize(Properties.numtodp(4, activity));
				break;
		}

		if(Properties.appProp.boldSearchText)
			activity.searchBar.setTypeface(null, Typeface.BOLD);
		else
			activity.searchBar.setTypeface(null, Typeface.NORMAL);

		if(Properties.webpageProp.showBackdrop) {//set up the backdrop for the color of the searchbar
			(((ImageView) activity.browserBar.findViewById(R.id.backdrop))).setColorFilter(Color.argb(255, Color.red(Properties.webpageProp.urlBarColor), Color.green(Properties.webpageProp.urlBarColor), Color.blue(Properties.webpageProp.urlBarColor)), PorterDuff.Mode.SRC_ATOP);
			activity.browserBar.findViewById(R.id.backdrop).setAlpha((float) Color.alpha(Properties.webpageProp.urlBarColor) / 255);
		}
		else {
			activity.browserBar.findViewById(R.id.backdrop).setAlpha(0f);
		}

		// Ahead of the toolbar card: a drag start then reaches the bar's trash can after the page gave it a listener.
		activity.contentView.addView(activity.pager, 0);

		// Runs after the pager is added, because the normal mode reads pager.getCurrentItem().
		setUpActionBar(getActionBarType(Properties.primaryPage, activity), activity);

		activity.browserListView.setBackgroundColor(Properties.sidebarProp.sideBarColor);
		activity.favoritesListView.setBackgroundColor(Properties.sidebarProp.sideBarColor);
		activity.drawerLayout.setScrimColor(Color.TRANSPARENT);

		// Only the favorites list gets the configured sidebar width; the browser list keeps its
		// layout width.
		activity.favoritesListView.getLayoutParams().width = Properties.sidebarProp.SidebarSize;

		activity.favoritesListView.setVerticalScrollBarEnabled(false);
		activity.browserListView.setVerticalScrollBarEnabled(false);

		// Runs last; its UI-thread part calls browserListViewAdapter.notifyDataSetChanged, so that
		// adapter must already exist, as advancedSetup creates it.
		setupWebWindows(activity);
	}
}
