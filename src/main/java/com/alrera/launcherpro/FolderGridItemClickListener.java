/*
 * Launches the app or shortcut tapped in a folder grid, then dismisses the popup whatever the
 * outcome. Each tap reloads the folder list from storage: from the drawer store, page 0 with
 * "DRAWER", when the main pager is on the drawer, otherwise from the current home page and
 * orientation. The tapped entry is apps[position] of folders[folderNum]. Pinned shortcuts start
 * through LauncherApps, other shortcuts launch an intent parsed from the URI stored in appName,
 * and regular apps go to LauncherHandler.handleApp.
 */
package com.alrera.launcherpro;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.net.URISyntaxException;

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableApp;
import fenrafen.SerializerTools;

import tools.Tools;

public class FolderGridItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * Index into the loaded folder list; it is checked against the list size on every tap.
     */
    int folderNum;
    MainActivity activity;
    FolderActivity folderActivity;

    public FolderGridItemClickListener(int folderNum, MainActivity activity, FolderActivity folderActivity) {
        this.folderNum = folderNum;
        this.activity = activity;
        this.folderActivity = folderActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	
    	   FolderSerializable fs;
           
           if((activity.pager.getCurrentItem() == Properties.drawerLocation)){
               fs = SerializerTools.loadFolderSerializable(
                       0,
                       "DRAWER",
                       this.activity);
           } else {
               fs = SerializerTools.loadFolderSerializable(
                       activity.homePager.getCurrentItem(),
                       activity.getOrientationString(true),
                       this.activity);
           }
    	
        // A missing list or an out-of-range folder index shows an error toast instead of
        // launching.
        if(fs == null || fs.folders == null || folderNum < 0 || folderNum >= fs.folders.size()){
            Toast.makeText(activity, R.string.error_invalid_folder_selection, Toast.LENGTH_SHORT).show();
        }
        else if(position >= 0 && position < fs.folders.get(this.folderNum).apps.size()){
            FolderSerializableApp app = fs.folders.get(this.folderNum).apps.get(position);

            if(app.shortcut){
                Intent intent = null;

                // Pinned shortcuts need API level N_MR1; on older versions nothing is launched and
                // only the popup is dismissed.
                if(app.pinnedShortcutID != null){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                        LauncherApps launcher =
                                (LauncherApps) this.activity.getSystemService(Context.LAUNCHER_APPS_SERVICE);

                        if (launcher != null) {
                            try {
                                launcher.startShortcut(
                                        app.pinnedShortcutPackageName,
                                        app.pinnedShortcutID,
                                        null,
                                        null,
                                        android.os.Process.myUserHandle());

                                // The folder activity is closed only after a successful launch;
                                // when it is null, only the popup closes.
                                if(folderActivity != null){
                                    folderActivity.finish();
                                }
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                                Tools.toastString(R.string.failed, activity);
                            }
                        }
                    }
                } else {
                    if (app.appName != null) {
                        try {

                            // A malformed URI leaves intent null, and that null is still passed to
                            // launchIntent.
                            intent = Intent.parseUri(app.appName, 0);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }

                        LauncherHandler.launchIntent(intent, v, this.activity);
                        if(this.folderActivity != null){
                            this.folderActivity.finish();
                        }
                    } else {
                        Toast.makeText(activity, R.string.failed, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else{
                // Regular apps are launched by package name and component name.
                LauncherHandler.handleApp(app.appName, app.cpAppName, v, activity);
            }

        } else {
            Toast.makeText(activity, R.string.error_invalid_app_selection, Toast.LENGTH_SHORT).show();
        }

        activity.dismissPopup();
    }
}
