/*
 * Slides the toolbar's CardView parent between a shown position just under the status bar and a
 * hidden position one action-bar height above it, fading its alpha and tinting the status bar as
 * it goes. While it slides, the web layout and app drawer holder on the current pager page follow
 * it, and the favorites and browser lists and the drawer side panels are placed relative to it.
 * hideNew and showNew run animators (200 ms, or 0 for an immediate hide) whose listeners act only
 * while the shared status field still matches their direction, so a newer animation silences an
 * older one. move follows scroll deltas directly, and lock freezes move and showOrHideForce.
 */
package com.alrera.launcherpro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import tools.Tools;

public class ActionBarControls {
	MainActivity activity;
	private final ActionBar actionBar;
	private final Toolbar toolbar;
	public boolean hidden = false;
	/**
	 * When true, move reports the full bar height without moving anything, and showOrHideForce
	 * does nothing.
	 */
	private boolean locked;
	/**
	 * Set by hideNew and showNew before they start their animators; listeners of an animation
	 * whose direction no longer matches this value skip their work.
	 */
	private int status; //1,2 open, close
	final int STATUS_OPENING = 1;
	final int STATUS_CLOSING = 2;
	private final int actionBarHeight;

	ActionBarControls(ActionBar bar, Toolbar toolbar, MainActivity activity) {
		this.actionBar = bar;
		this.toolbar = toolbar;
		this.activity = activity;
		actionBarHeight = getActionBarHeight(activity);
	}

	/**
	 * Takes the visible bar height in pixels and places the favorites and tab panels that far
	 * below the status bar, e.g. 56 with a 24 status bar puts them at 80. Panels missing from the
	 * layout are skipped.
	 */
	private void adjustDrawerSidePanels(int actionBarY) {
		if (activity != null) {
			int statusHeight = Tools.getStatusSize(activity);
			actionBarY = actionBarY + statusHeight;
			View favLayout = activity.findViewById(R.id.drawer_fav);
			if (favLayout != null) {
				favLayout.setY(actionBarY);
			}

			View tabLayout = activity.findViewById(R.id.drawer_tabs);
			if (tabLayout != null) {
				tabLayout.setY(actionBarY);
			}
		}
	}

	/**
	 * Skips the call when there is no tint manager or the color is already set, so repeated scroll
	 * updates do not reapply it.
	 */
	private void colorStatus(int color) {
		if (activity.tintManager != null && activity.tintManager.getStatusBarTintColor() != color) {
			activity.tintManager.setStatusBarTintColor(color);
		}
	}

	public static int getActionBarHeight(Context context) {
		return (int) context.getResources().getDimension(R.dimen.actionBarSize);
	}

	private void setRadius(int radius) {
		((CardView) toolbar.getParent()).setRadius(radius);
	}

	/**
	 * Maps the bar offset (0 shown, -actionBarHeight hidden) to alpha: with a height of 56, an
	 * offset of -28 gives 1 - 28/56 = 0.5. Positive offsets count as 0, and the result is clamped
	 * to 0..1.
	 */
	private void updateToolbarFade(ViewGroup tb, float actionBarY) {
		float newAlpha = 1 - (Math.abs(Math.min(0, actionBarY)) / (float) actionBarHeight);
		newAlpha = Math.min(1, newAlpha);
		newAlpha = Math.max(0, newAlpha);
		tb.setAlpha(newAlpha);
	}

	/**
	 * Re-runs hide or show for the last recorded state, snapping a partly dragged bar back to one
	 * end.
	 */
	public void actionCanceled() {
		Log.d("LL", "actionCanceled");
		if (hidden) {
			hide();
		} else {
			show();
		}
	}

	public void autoPadding() {
		if (Properties.appProp.searchCorners) {
			setPadding(10);
		} else {
			setPadding(0);
		}
	}

	/**
	 * Called at the end of hideNew so that no search field keeps focus or the soft keyboard once
	 * the bar is gone.
	 */
	void clearFocuses() {
		Log.d("LL", "clearFocuses");

		if (activity.actionBar.getCustomView().findViewById(R.id.finder) != null) {
			SetupLayouts.dismissFindBar(activity);
		}

		if (activity.browserBar.findViewById(R.id.browser_searchbar) != null) {
			MainActivity.imm.hideSoftInputFromWindow(activity.browserBar.findViewById(R.id.browser_searchbar).getWindowToken(), 0);
			activity.browserBar.findViewById(R.id.browser_searchbar).clearFocus();
		}
	}

	/**
	 * setPadding changes margins only, so the layout request at the end is what applies both
	 * changes.
	 */
	public void enableRadius(boolean enable) {
		if (enable) {

			setRadius(Properties.appProp.searchRadius);

			setPadding(10);
		} else {
			setRadius(0);

			setPadding(0);
		}
		((CardView) (toolbar.getParent())).requestLayout();
	}

	/**
	 * Unlike hideIfSetToHide, this always runs an animation, and it returns whether the page's
	 * setting chose hiding.
	 */
	boolean forceHideOrShowBasedOnPage() {
		Log.d("LL", "forceHideOrShowBasedOnPage");
		if (isSetToHide()) {
			hideNew(false);
			return true;
		} else {
			showNew();
			return false;
		}
	}

	public int getActionBarHeight() {
		return actionBarHeight;
	}

	/**
	 * Uses the animated hideNew. The check below compares against the hidden rest position, which
	 * is the status height minus the bar height.
	 */
	public void hide() {
		ViewGroup tb = (ViewGroup) activity.toolbar.getParent();
		Log.d("LL", "HIDEABN");

		//prevents continuous hiding
		if (tb.getY() != -actionBarHeight + Tools.getStatusSize(activity)) {
			hideNew(false);
		}
	}

	boolean hideIfSetToHide() {
		if (isSetToHide()) {
			hide();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * With immediate true the animator runs with zero duration. The animated value is the bar's
	 * offset from its shown position, running from the current offset to -actionBarHeight. Adding
	 * actionBarHeight gives the visible height, which sets the Y of the current page's web layout
	 * or drawer holder and of the side panels.
	 */
	void hideNew(boolean immediate) {
		if (activity != null && activity.pager != null) {
			final CardView tb = (CardView) activity.toolbar.getParent();

			status = STATUS_CLOSING;

			Log.d("LL", "HIDE AB");

			hidden = true;

			// While the bar is hidden, the list views sit at the top with no padding; showNew
			// moves them down by the bar height.
			View v = activity.favoritesListView;
			v.setY(0);
			v = activity.browserListView;
			v.setY(0);

			if (activity.favoritesListView.getPaddingBottom() != 0) {
				activity.favoritesListView.setPadding(0, 0, 0, 0);
			}
			if (activity.browserListView.getPaddingBottom() != 0) {
				activity.browserListView.setPadding(0, 0, 0, 0);
			}

			ValueAnimator anim = ValueAnimator.ofInt((int) (tb.getY() - Tools.getStatusSize(activity)), -actionBarHeight);
			if (immediate) {
				anim.setDuration(0);
			} else {
				anim.setDuration(200);
			}
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					if (status == STATUS_CLOSING) {
						int animValue = (Integer) animation.getAnimatedValue();

						if (activity != null && activity.pager != null && activity.pager.getCurrentItem() == Properties.browserLocation && activity.webLayout != null) {
							// Views already at 0 are left alone.
							if (activity.webLayout.getY() != 0) {
								activity.webLayout.setY(actionBarHeight + animValue);
							}
						}

						if (activity != null && activity.pager != null && activity.pager.getCurrentItem() == Properties.drawerLocation && activity.findViewById(R.id.app_drawer_holder) != null) {
							if (activity.findViewById(R.id.app_drawer_holder).getY() != 0) {
								activity.findViewById(R.id.app_drawer_holder).setY(actionBarHeight + animValue);
							}
						}

						tb.setY(animValue + Tools.getStatusSize(activity));
						updateToolbarFade(tb, animValue);
						animValue += actionBarHeight;
						adjustDrawerSidePanels(animValue);
					}
				}
			});
			anim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// Views on other pages did not follow the animation, so they are placed at 0
					// here.
					if (status == STATUS_CLOSING) {
						if (activity != null && activity.pager != null && activity.pager.getCurrentItem() != Properties.browserLocation && activity.webLayout != null) {
							activity.webLayout.setY(0);
							activity.webLayout.requestLayout();
						}

						if (activity != null && activity.pager != null && activity.pager.getCurrentItem() != Properties.drawerLocation && activity.findViewById(R.id.app_drawer_holder) != null) {
							activity.findViewById(R.id.app_drawer_holder).setY(0);
							activity.findViewById(R.id.app_drawer_holder).requestLayout();
						}

						if (activity != null && activity.pager != null && activity.findViewById(R.id.app_drawer_holder) != null) {
							if (activity.findViewById(R.id.app_drawer_holder).getPaddingBottom() != 0) {
								activity.findViewById(R.id.app_drawer_holder).setPadding(0, 0, 0, 0);
							}
						}

						if (activity != null && activity.pager != null && activity.pager.getCurrentItem() != Properties.browserLocation) {
							colorStatus(0);
						}

						tb.setAlpha(0);
						adjustDrawerSidePanels(0);
					}
				}
			});
			anim.start();

			clearFocuses();
		}
	}

	/**
	 * On home, drawer and browser pages whose settings ask for it, hides at once with no
	 * animation; on the drawer, scrolling mode also starts hidden. Without a pager it shows.
	 */
	public void init() {
		if (activity != null && activity.pager != null) {
			if (activity.pager.getCurrentItem() == Properties.homeLocation && Properties.appProp.hideSearchbarHome) {
				hideNew(true);
			} else if (activity.pager.getCurrentItem() == Properties.drawerLocation && (Properties.appProp.scrollSearchbarDrawer || Properties.appProp.hideSearchbarDrawer)) {
				hideNew(true);
			} else if (activity.pager.getCurrentItem() == Properties.browserLocation && (Properties.appProp.hideSearchbarBrowser)) {
				hideNew(true);
			} else {
				showNew();
			}
		} else {
			showNew();
		}
	}

	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Returns true only for the home page with hiding enabled, for the home page with landscape
	 * hiding while in landscape, and for the drawer page with hiding enabled; every other case
	 * returns false.
	 */
	boolean isSetToHide() {
		if (activity.pager.getCurrentItem() == Properties.homeLocation && Properties.appProp.hideSearchbarHome) {
			return true;
		} else if (activity.pager.getCurrentItem() == Properties.homeLocation && Properties.appProp.hideSearchbarLandscape && activity.orientationValue == Configuration.ORIENTATION_LANDSCAPE) {
			return true;
		} else if (activity.pager.getCurrentItem() == Properties.drawerLocation && Properties.appProp.hideSearchbarDrawer) {
			return true;
		} else if (activity.pager.getCurrentItem() == Properties.drawerLocation && Properties.appProp.scrollSearchbarDrawer) {
			return false;
		} else if (activity.pager.getCurrentItem() == Properties.browserLocation && Properties.appProp.hideSearchbarBrowser) {
			return false;
		}
		return false;
	}

	void lock(boolean lock) {
		locked = lock;
	}

	/**
	 * Shifts the bar by a scroll delta and returns the visible height, 0..actionBarHeight. With
	 * status 24, height 56 and the bar shown at Y 24, a delta of -20 gives offset -20, Y 4 and a
	 * return of 36.
	 */
	public int move(float move) {
		if (locked) {
			return actionBarHeight;
		}

		ViewGroup tb = (ViewGroup) activity.toolbar.getParent();
		Float tempY = tb.getY() - Tools.getStatusSize(activity);
		tempY += move;

		// The fade uses the offset before clamping; updateToolbarFade clamps the alpha itself.
		updateToolbarFade(tb, tempY);

		// Past the hidden limit the status bar tint is cleared, except on the browser page.
		// Otherwise it takes the action bar color for style 2 or on the browser page.
		if (tempY < -actionBarHeight) {
			tempY = (float) -actionBarHeight;
			if (activity.pager.getCurrentItem() != Properties.browserLocation) {
				colorStatus(0);
			}
		} else {
			if (Properties.appProp.searchbarStyle == 2 || activity.pager.getCurrentItem() == Properties.browserLocation) {
				colorStatus(Properties.appProp.actionBarColor);
			} else {
				colorStatus(0);
			}
		}

		if (tempY > 0) {
			tempY = (float) 0;
		}

		if (tb.getY() != tempY + Tools.getStatusSize(activity)) {
			tb.setY(tempY + Tools.getStatusSize(activity));
		}

		int ret = (int) (tempY + actionBarHeight);
		adjustDrawerSidePanels(ret);
		return ret;
	}

	public void setColor(int color) {
		((CardView) toolbar.getParent()).setCardBackgroundColor(color);
		actionBar.setBackgroundDrawable(null);
	}

	/**
	 * The level goes through Properties.numtodp before being used as the left and right margins;
	 * no layout is requested here.
	 */
	public void setPadding(int paddingLevel) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) ((CardView) (toolbar.getParent())).getLayoutParams();

		paddingLevel = Properties.numtodp(paddingLevel, activity);
		params.setMargins(paddingLevel, 0, paddingLevel, 0);
	}

	public void show() {
		if (activity != null && activity.pager != null) {
			if (Properties.appProp.searchbarStyle == 2 || activity.pager.getCurrentItem() == Properties.browserLocation) {
				colorStatus(Properties.appProp.actionBarColor);
			} else {
				colorStatus(0);
			}
			ViewGroup tb = (ViewGroup) activity.toolbar.getParent();
			Log.d("LL", "SHOWABN");

			//prevents continuous show: the shown bar rests just under the status bar
			if (tb.getY() != Tools.getStatusSize(activity)) {
				showNew();
			}

			// hidden becomes false even when the bar was already shown and no animation ran.
			hidden = false;
		}
	}

	/**
	 * The animator value is the visible bar height. It starts at the current offset plus
	 * actionBarHeight (0 from fully hidden) and ends at actionBarHeight, and the bar's Y is that
	 * value plus the status height minus actionBarHeight.
	 */
	void showNew() {
		if (activity != null && activity.pager != null) {
			final CardView tb = (CardView) activity.toolbar.getParent();

			status = STATUS_OPENING;

			Log.d("LL", "SHOW AB");

			if (activity.pager.getCurrentItem() == Properties.browserLocation || Properties.appProp.searchbarStyle == 2) {
				colorStatus(Properties.appProp.actionBarColor);
			} else {
				colorStatus(0);
			}

			hidden = false;

			// The lists move down by the bar height so their content begins below it.
			View v = activity.favoritesListView;
			v.setY(actionBarHeight);
			v = activity.browserListView;
			v.setY(actionBarHeight);

			//adds padding at the bottom for the dockbar and searchbar to be overlaped on
			if (activity.favoritesListView.getPaddingBottom() != actionBarHeight) {
				activity.favoritesListView.setPadding(0, Properties.numtodp(5, activity), 0, actionBarHeight);
			}
			if (activity.browserListView.getPaddingBottom() != actionBarHeight) {
				activity.browserListView.setPadding(0, Properties.numtodp(5, activity), 0, actionBarHeight);
			}

			ValueAnimator anim = ValueAnimator.ofInt((int) tb.getY() - Tools.getStatusSize(activity) + actionBarHeight, actionBarHeight);
			anim.setDuration(200);
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					if (status == STATUS_OPENING) {
						int animValue = (Integer) animation.getAnimatedValue();
						if (activity != null && activity.pager != null) {
							if (activity.pager.getCurrentItem() == Properties.browserLocation && activity.webLayout != null) {
								if (activity.webLayout.getY() != actionBarHeight) {
									activity.webLayout.setY(animValue);
								}
							}

							if (activity.pager.getCurrentItem() == Properties.drawerLocation && activity.findViewById(R.id.app_drawer_holder) != null) {
								if (activity.findViewById(R.id.app_drawer_holder).getY() != actionBarHeight) {
									activity.findViewById(R.id.app_drawer_holder).setY(animValue);
								}
							}

							tb.setY(animValue + Tools.getStatusSize(activity) - actionBarHeight);
							updateToolbarFade(tb, animValue - actionBarHeight);
							adjustDrawerSidePanels(animValue);
						}
					}
				}
			});
			anim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					if (status == STATUS_OPENING) {
						// Views on other pages did not animate, so they are placed directly below
						// the bar here.
						if (activity != null && activity.pager != null && activity.pager.getCurrentItem() != Properties.browserLocation && activity.webLayout != null) {
							activity.webLayout.setY(actionBarHeight);
							activity.webLayout.requestLayout();
						}

						if (activity != null && activity.pager != null && activity.pager.getCurrentItem() != Properties.drawerLocation && activity.findViewById(R.id.app_drawer_holder) != null) {
							activity.findViewById(R.id.app_drawer_holder).setY(actionBarHeight);
							activity.findViewById(R.id.app_drawer_holder).requestLayout();
						}

						// Gives the drawer holder a bottom padding of one bar height; hideNew
						// resets it to 0.
						if (activity != null && activity.findViewById(R.id.app_drawer_holder) != null) {
							if (activity.findViewById(R.id.app_drawer_holder).getPaddingBottom() != actionBarHeight) {
								activity.findViewById(R.id.app_drawer_holder).setPadding(0, 0, 0, actionBarHeight);
							}
						}

						tb.setAlpha(1);
						adjustDrawerSidePanels(actionBarHeight);
					}
				}
			});
			anim.start();

			if (!actionBar.isShowing()) {
				actionBar.show();
			}
		}

	}

	/**
	 * Any bar whose Y is at or below the hidden position (status height minus bar height) hides
	 * instantly; a bar that is still partly visible animates fully open.
	 */
	public void showOrHideForce() {
		Log.d("LL", "showOrHideForce");
		if (!locked) {
			ViewGroup tb = (ViewGroup) toolbar.getParent();
			int abmin = Tools.getStatusSize(activity) - actionBarHeight;

			if (tb.getY() <= abmin) {
				hideNew(true);
			} else {
				showNew();
			}
		}
	}

}
