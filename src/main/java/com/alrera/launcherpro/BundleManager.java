package com.alrera.launcherpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;
import android.util.Log;

/**
 * Keeps the browser tabs across restarts: one Bundle with "numtabs", "tabnumber" (the shown tab)
 * and each tab's WebView state under "WV" + index, stored marshalled in the private preferences
 * file "browserTabs".
 */
public class BundleManager {
    private static final String PREFS = "browserTabs";
    private static final String KEY = "tabs";

    private final MainActivity activity;

    public BundleManager(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Saves every tab in activity.webWindows with currentTab as the shown one. Runs on the UI
     * thread, since WebView state is read there.
     */
    public void saveToPreferences(int currentTab) {
        Bundle bundle = new Bundle();
        bundle.putInt("numtabs", activity.webWindows.size());
        bundle.putInt("tabnumber", currentTab);
        for (int i = 0; i < activity.webWindows.size(); i++) {
            Bundle tab = new Bundle();
            activity.webWindows.get(i).saveState(tab);
            bundle.putBundle("WV" + i, tab);
        }

        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(bundle);
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY, Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP)).apply();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * The saved tabs, or null when none were saved or the saved data is unreadable. Touches no
     * views, so it may run off the UI thread.
     */
    public Bundle restoreFromPreferences() {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String saved = prefs.getString(KEY, null);
        if (saved == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            byte[] bytes = Base64.decode(saved, Base64.NO_WRAP);
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            return parcel.readBundle(getClass().getClassLoader());
        } catch (RuntimeException e) {
            Log.e("LB", "saved tabs are unreadable", e);
            return null;
        } finally {
            parcel.recycle();
        }
    }
}
