/*
 * Launches a home-page shortcut when it is tapped, unless the tap only closed the edit popup. The
 * shortcut's index comes from the tag of the tapped view's grandparent and is looked up in the
 * HomeSerializable stored for the current page and orientation. Ordinary shortcuts launch their
 * saved intent URI through LauncherHandler, and pinned ones start through LauncherApps.
 */
package com.alrera.launcherpro;

import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import fenrafen.HomeSerializable;
import fenrafen.SerializerTools;

public class HomePageShortcutClickListener implements View.OnClickListener {

    MainActivity activity;

    public HomePageShortcutClickListener(MainActivity a) {
        this.activity = a;

    }

    @Override
    public void onClick(View v) {
        // don't launch anything if this click only dismissed the edit popup
        if (activity.dismissEditPopup()) {
            return;
        }

        try {
            // Loaded afresh on every click, keyed by the current page index and the orientation
            // string.
            HomeSerializable homeSerializable = SerializerTools.loadHomeSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
            if (homeSerializable != null) {
                ViewGroup viewGroup = (ViewGroup) v.getParent();
                ViewGroup parent = (ViewGroup) viewGroup.getParent();
                // For example, the tag "shortcut3" becomes "3" and selects shortcuts.get(3).
                String stringId = parent.getTag().toString();
                stringId = stringId.replace("shortcut", "");
                int id = Integer.parseInt(stringId);
                // A null pinnedShortcutID marks an ordinary shortcut, whose intent string is
                // parsed as a URI with no flags.
                if (homeSerializable.shortcuts.get(id).pinnedShortcutID == null) {
                    LauncherHandler.launchIntent(Intent.parseUri(homeSerializable.shortcuts.get(id).intent, 0), v, activity);
                } else {
                    // startShortcut needs API 25, so on older versions a pinned shortcut click
                    // does nothing. It starts for the current user with no source bounds or
                    // options.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                        Object service = activity.getSystemService(Context.LAUNCHER_APPS_SERVICE);
                        if (service != null) {
                            ((LauncherApps) service).startShortcut(homeSerializable.shortcuts.get(id).pinnedShortcutPackageName,
                                    homeSerializable.shortcuts.get(id).pinnedShortcutID, null, null, android.os.Process.myUserHandle());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // A bad tag, an out-of-range index or a failed launch is printed and shown as failed.
            ex.printStackTrace();
            Toast.makeText(activity, R.string.failed, Toast.LENGTH_LONG).show();
        }

    }

}
