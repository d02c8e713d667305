/*
 * Routes a tap on an app drawer cell to the right action, using the cell's integer tag as a
 * position in one flat sequence of folders, then apps, then contacts. The folder and app counts
 * and the contact list come from whichever drawer adapter is active, grid or list. Folders open a
 * drawer-mode FolderActivity, apps go to MainActivity.handleApp, and contacts open a
 * contacts-provider view intent. In search modes (drawerMode 1 or 2), app and folder positions
 * index the filtered lists, and a launched app schedules a reset of the search back to mode 0.
 */
package com.alrera.launcherpro;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.View;

import java.util.Vector;

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableItem;

/**
 * Click listener for app drawer items
 *
 */
class DrawerClickListener implements View.OnClickListener{

		/**
		 * Read on every click for its drawer adapter, popup and search bar.
		 */
		MainActivity activity;

		DrawerClickListener(MainActivity act){
			activity = act;
		}

		@Override
		public void onClick(View v) {
			// The tag is a position in the combined sequence; with 2 folders and 5 apps, tags 0–1
			// are folders, 2–6 are apps at index tag−2, and 7 onwards are contacts at index tag−7.
			int drawerIcon = (Integer) v.getTag();
			int numApps;
			int numFolders;
			Vector<Contact> contacts;

			// Clicks are dropped while the grid is being rebuilt, so counts and lists that are
			// being replaced are never indexed.
			if(!MainActivity.updatingGrid){
				if(Properties.gridProp.style=='g'){
					// Style 'g' means the grid adapter; every other style is cast to the list
					// adapter, which exposes the same counts and contacts.
					numApps = ((DrawerRecyclerGridAdapter)activity.drawerAdapter).numApps;
					numFolders = ((DrawerRecyclerGridAdapter)activity.drawerAdapter).numFolders;
					contacts = ((DrawerRecyclerGridAdapter)activity.drawerAdapter).getContacts();
				}else{
					numApps = ((DrawerRecyclerListAdapter)activity.drawerAdapter).numApps;
					numFolders = ((DrawerRecyclerListAdapter)activity.drawerAdapter).numFolders;
					contacts = ((DrawerRecyclerListAdapter)activity.drawerAdapter).getContacts();
				}

				if(MainActivity.imm.isActive())
					if(activity.searchBar!=null)
						MainActivity.imm.hideSoftInputFromWindow(activity.searchBar.getWindowToken(),0);

				// A showing popup swallows the click.
				if(activity.popup == null || !activity.popup.isShowing()){
					if(drawerIcon < numFolders){
						openFolder(drawerIcon, v);
					}else if(drawerIcon >= numFolders && drawerIcon < numApps+numFolders){
						//normal icon
						try{
							// Search modes index the filtered searchPacks list, otherwise the full
							// pacs list, both offset by the folder count.
							if(MainActivity.drawerMode == 1 || MainActivity.drawerMode == 2)
								MainActivity.handleApp(MainActivity.searchPacks.get(drawerIcon - numFolders).name, MainActivity.searchPacks.get(drawerIcon - numFolders).cpName, v, activity);
							else
								MainActivity.handleApp(MainActivity.pacs.get(drawerIcon - numFolders).name, MainActivity.pacs.get(drawerIcon - numFolders).cpName, v, activity);

							// Launching an app clears its new-app mark and redraws only when the
							// mark was set.
							if(MainActivity.drawerMode == 1 || MainActivity.drawerMode == 2) {
								if (MainActivity.searchPacks.get(drawerIcon - numFolders).newApp) {
									MainActivity.searchPacks.get(drawerIcon - numFolders).newApp = false;
									activity.drawerAdapter.notifyDataSetChanged();
								}
							}else {
								if (MainActivity.pacs.get(drawerIcon - numFolders).newApp) {
									MainActivity.pacs.get(drawerIcon - numFolders).newApp = false;
									activity.drawerAdapter.notifyDataSetChanged();
								}
							}

						}catch(Exception e){
							// Any failure while launching or indexing triggers a drawer refresh,
							// unless one is already running.
							if(!MainActivity.updatingGrid)
								new MainActivity.RefreshDrawer(activity).execute();
						}

						if(MainActivity.drawerMode == 1 || MainActivity.drawerMode == 2){
							// After 300 ms the search bar is emptied, drawerMode returns to 0 and
							// the drawer is redrawn with the full list; focusability is briefly
							// turned off while the text is cleared.
							new Handler().postDelayed(
								new Runnable() {
									@Override
									public void run() {
										activity.searchBar.setFocusable(false);
										activity.searchBar.setFocusableInTouchMode(false);
										activity.searchBar.setText(null);
										MainActivity.drawerMode = 0;
										if(!MainActivity.updatingGrid)
											activity.drawerAdapter.notifyDataSetChanged();
										activity.searchBar.setForceFocus(true);
										activity.searchBar.setFocusable(true);
										activity.searchBar.setFocusableInTouchMode(true);
									}
								},300);
						}
					}else if(contacts != null && (drawerIcon - numApps - numFolders) < contacts.size()){
						// The contact index skips past both folders and apps.
						Contact c = contacts.get(drawerIcon - numApps - numFolders);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// The contact id is appended to the contacts content URI to build the view
						// target.
						Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(c.id));
						intent.setData(uri);
						LauncherHandler.launchIntent(intent, v, activity);
					}

				}
			}
		}

		private void openFolder(int drawerIcon, View v){
			// In search modes the tapped index points into the adapter's filtered folder list, so
			// it is mapped back to that folder's index in folderPage by equality; if no match is
			// found, the filtered index is passed on unchanged.
			if(MainActivity.drawerMode == 1 || MainActivity.drawerMode == 2){
				if(Properties.gridProp.style=='g'){
					FolderSerializableItem folderItem = ((DrawerRecyclerGridAdapter)activity.drawerAdapter).folders.get(drawerIcon);

					FolderSerializable folderPage = ((DrawerRecyclerGridAdapter)activity.drawerAdapter).folderPage;
					for (int i = 0; i < folderPage.folders.size(); i++) {
						if(folderPage.folders.get(i).equals(folderItem)){
							drawerIcon = i;
							break;
						}
					}
				}else{
					FolderSerializableItem folderItem = ((DrawerRecyclerListAdapter)activity.drawerAdapter).folders.get(drawerIcon);

					FolderSerializable folderPage = ((DrawerRecyclerListAdapter)activity.drawerAdapter).folderPage;
					for (int i = 0; i < folderPage.folders.size(); i++) {
						if(folderPage.folders.get(i).equals(folderItem)){
							drawerIcon = i;
							break;
						}
					}
				}
			}

			// FolderActivity receives the folder index, page 0 and a drawer-mode flag.
			Intent intent = new Intent(activity, FolderActivity.class);
			intent.putExtra("orientation", "DRAWER");
			intent.putExtra("foldernum", drawerIcon);
			intent.putExtra("page", 0);
			intent.putExtra("drawermode", true);
			LauncherHandler.launchIntent(intent, v, activity);
		}

	}
