package com.alrera.launcherpro;

import android.app.Activity;
import android.graphics.Color;
import android.view.WindowManager;

/**
 * The system bar tint of the launcher window. Creating it makes the bars translucent as the
 * transparent status / navigation settings ask, so the tint views are placed behind them. A
 * disabled manager has its tints switched off; SetupLayouts disables the old one before it sets
 * the window up again.
 */
public class SystemBarTintManager extends com.readystatesoftware.systembartint.SystemBarTintManager {
    private boolean enabled;
    private int statusBarTintColor = DEFAULT_TINT_COLOR;

    public SystemBarTintManager(MainActivity activity) {
        super(translucentBars(activity));
    }

    private static Activity translucentBars(MainActivity activity) {
        if (Properties.appProp.transparentStatus) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Properties.appProp.transparentNav) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        return activity;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Disabling switches both tints off.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            setStatusBarTintEnabled(false);
            setNavigationBarTintEnabled(false);
        }
    }

    public int getStatusBarTintColor() {
        return statusBarTintColor;
    }

    @Override
    public void setStatusBarTintColor(int color) {
        statusBarTintColor = color;
        super.setStatusBarTintColor(color);
    }

    /**
     * Shows the status bar tint as the search bar style wants it: style 2 joins the bar to the
     * search bar in the action bar colour, the other styles leave it clear.
     */
    public void setStyle(int searchbarStyle) {
        setStatusBarTintEnabled(true);
        setStatusBarTintColor(searchbarStyle == 2 ? Properties.appProp.actionBarColor : Color.TRANSPARENT);
    }
}
