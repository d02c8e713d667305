/*
 * Drives the long-press edit flow for launcher items on the home pages, in the app drawer, in the
 * favorites sidebar and inside folders. A caller sets the item index with setTag and the item kind
 * with setType. showPopupWindow then builds a floating popup next to the item, holding the app's
 * shortcuts and remove/edit buttons that route by type to the delete and edit methods. Each edit
 * method opens a dialog over the shared editView; when it is dismissed, the method reloads the
 * stored page, folder or favorites data, writes the typed label back and refreshes the matching
 * view. setNewEditAppImage and showEditMenu act on whatever editView, tag and type were last set,
 * so they must follow an edit call.
 */
package com.alrera.launcherpro;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alrera.launcher.view.AppIconView;
import com.alrera.launcher.view.CustomHomeView;
import com.alrera.launcher.view.FastScrollRecyclerView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import fenrafen.FavoritesSerializable;
import fenrafen.FavoritesSerializableApp;
import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableApp;
import fenrafen.FolderSerializableItem;
import fenrafen.HomeSerializable;
import fenrafen.HomeSerializableApp;
import fenrafen.HomeSerializableShortcut;
import fenrafen.SerializerTools;

import tools.SortTool;
import tools.Tools;

/**
 * One instance serves the activity. Its fields carry the item being edited from the popup to the
 * dialog, and then to the image and menu callbacks. Home views are found by tag: a plain Integer
 * for apps, "shortcut"+n for shortcuts and "folder"+n for folders. The delete methods renumber
 * these tags so that each tag keeps matching its item's position in the stored list.
 */
public class EditItem {
	/**
	 * Values for type. Each one picks the stored list, the view tag form and the refresh path used
	 * by the image, menu and popup actions. TYPE_NONE is set again when a folder-app dialog
	 * closes, so isEditPopupOpenInFolder turns false.
	 */
	static final int TYPE_NONE = 0;
	static final int TYPE_APP = 1;
	static final int TYPE_SHORTCUT = 2;
	static final int TYPE_FOLDER = 3;
	static final int TYPE_DRAWER = 4;
	static final int TYPE_FAVORITES = 5;
	static final int TYPE_FOLDER_APP = 6;
	/**
	 * Static, so the popup is shared across instances. dismissPopupWindow nulls it after
	 * dismissing, and after that isPWopen reports false.
	 */
	private static PopupWindow pw;
	private MainActivity activity;
	/**
	 * Index of the edited item. It is the position in the page's apps or shortcuts list, or the
	 * folder index. For TYPE_FOLDER_APP it is the index of the folder that holds the app.
	 */
	private int tag;
	private int type;
	/**
	 * Position of the app inside its folder's app list. It is read only by the TYPE_FOLDER_APP
	 * paths.
	 */
	private int posInFolsder;
	private FolderGridAdapter folderGridAdapter;
	/**
	 * Root view of the edit dialog currently or last shown. Each dismiss listener reads its text
	 * field, and the image and restore actions replace its icon. No code in this class resets it
	 * to null.
	 */
	private ScrollView editView;

	public EditItem(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Removes the app at tag from the current page's stored list and deletes its view. It then
	 * shifts the tag of each later app view down by one, so view tags keep equalling list indices.
	 * For example, deleting index 2 of 5 apps retags views 3 and 4 to 2 and 3.
	 */
	private void deleteCurrentApp() {
		CustomHomeView v = activity.getHomePageAt(activity.homePager.getCurrentItem());
		// Drops the touch listener that showPopupWindow put on the page to dismiss the popup.
		v.setOnTouchListener(null);
		dismissPopupWindow();
		View iconContainer = v.findViewWithTag(tag);
		if (iconContainer != null) {
			HomeSerializable hs = SerializerTools.loadHomeSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
			// tag is an int, so this call removes by index rather than by object.
			hs.apps.remove(tag);
			SerializerTools.serializeHome(activity.homePager.getCurrentItem(), hs,
					activity.getOrientationString(true), activity);
			v.removeView(iconContainer);
			// hs.apps is already one shorter here, so the bound size()+1 equals the old size and f
			// reaches the last former index.
			for (int f = tag + 1; f < hs.apps.size() + 1; f++) {
				iconContainer = activity.getHomePageAt(activity.homePager.getCurrentItem()).findViewWithTag(f);
				if (iconContainer != null) {
					iconContainer.setTag(f - 1);
				}
			}
		}
	}

	/**
	 * Removes the folder at tag from the current page's folder store and deletes its view. Later
	 * "folderN" views are renamed to "folder(N-1)" first. For example, with folders 0..3 and tag
	 * 1, views 2 and 3 become folder1 and folder2, because missing is 1 for every f past tag.
	 */
	private void deleteCurrentFolder() {
		CustomHomeView v = activity.getHomePageAt(activity.homePager.getCurrentItem());
		dismissPopupWindow();
		FolderSerializable fs = SerializerTools.loadFolderSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
		// Found before renumbering, which gives the next folder's view this same tag.
		View folderView = v.findViewWithTag("folder" + tag);
		// When the deleted folder is the last one, no later view needs a new tag.
		if (tag != fs.folders.size() - 1) {
			// not last folder - need to rearrange tags
			try {
				int missing = 0;
				for (int f = 0; f < fs.folders.size(); f++) {
					if (f == tag) {
						missing++;
					} else {
						View c = v.findViewWithTag("folder" + f);
						c.setTag("folder" + (f - missing));

					}
				}
			} catch (Exception e) {
			}

		} else {
			Log.d("LL", "the last folder");
		}
		// The stored list is shortened only after the retagging loop, so the loop still runs over
		// the old folder count.
		fs.folders.remove(tag);
		SerializerTools.serializeFolder(activity.homePager.getCurrentItem(), fs, activity.getOrientationString(true), activity);
		Log.d("LL", "folderNum:" + tag);
		// Uses the reference taken before renumbering, because by now a different folder view may
		// carry this tag.
		v.removeView(folderView);
	}

	/**
	 * Removes the shortcut at tag from the stored page and deletes its view. It also removes the
	 * pin-acceptance preference saved for a pinned shortcut, then renames later "shortcutN" views
	 * down by one so tags match list positions again.
	 */
	private void deleteCurrentShortcut() {
		CustomHomeView v = activity.getHomePageAt(activity.homePager.getCurrentItem());
		v.setOnTouchListener(null);
		dismissPopupWindow();
		View iconContainer = v.findViewWithTag("shortcut" + tag);
		if (iconContainer != null) {
			HomeSerializable hs = SerializerTools.loadHomeSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
			HomeSerializableShortcut hsc = null;
			// Extract the actual shortcut index from the tag
			int shortcutIndex = Integer.parseInt(iconContainer.getTag().toString().replace("shortcut", ""));
			if (shortcutIndex < hs.shortcuts.size()) {
				hsc = hs.shortcuts.get(shortcutIndex);
			}
			// Clear the saved pin acceptance pref for the deleted pinned shortcut
			if (hsc != null && hsc.pinnedShortcutPackageName != null && hsc.label != null) {
				// Every character outside a-z, A-Z and 0-9 becomes an underscore before the key is
				// built. For example, label "My App!" in package p gives the key
				// pin_accepted_p_My_App_.
				String safeLabel = hsc.label.replaceAll("[^a-zA-Z0-9]", "_");
				String savedPinKey = "pin_accepted_" + hsc.pinnedShortcutPackageName + "_" + safeLabel;
				MainActivity.globalPrefs.edit().remove(savedPinKey).apply();
			}
			hs.shortcuts.remove(shortcutIndex);
			SerializerTools.serializeHome(activity.homePager.getCurrentItem(), hs,
					activity.getOrientationString(true), activity);
			// Runs from the old index after the deleted one up to the old list size. For example,
			// removing shortcut 1 of 3 renames shortcut2 to shortcut1.
			for (int f = shortcutIndex + 1; f < hs.shortcuts.size() + 1; f++) {
				View next = v.findViewWithTag("shortcut" + f);

				next.setTag("shortcut" + (f - 1));
			}
			// The view is removed by reference, so the retagging above does not affect which view
			// goes.
			v.removeView(iconContainer);
		}
	}

	/**
	 * Opens the label dialog for the shortcut at tag. The dialog is prefilled with the home icon's
	 * drawable and the stored label, and its menu button is hidden. On dismiss, the page data is
	 * reloaded and the typed label is saved and shown on the home view.
	 */
	private void editShortcut() {
		CustomHomeView v = activity.getHomePageAt(activity.homePager.getCurrentItem());
		v.setOnTouchListener(null);
		dismissPopupWindow();
		View iconContainer = v.findViewWithTag("shortcut" + tag);
		int pos = tag;
		if (iconContainer != null) {
			editView = (ScrollView) activity.getLayoutInflater().inflate(R.layout.app_edit_popup, null);
			// In a light theme the menu button's icon gets a black colour filter. The same step is
			// repeated in every dialog builder below.
			if (!Properties.appProp.darkTheme) {
				ImageView iv = (ImageView) editView.findViewById(R.id.app_edit_menu);
				iv.setColorFilter(Color.BLACK);
			}
			HomeSerializable hs = SerializerTools.loadHomeSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);

			((AppIconView) editView.findViewById(R.id.app_edit_icon)).setImageDrawable(((AppIconView) iconContainer.findViewById(R.id.home_item_icon)).getDrawable());
			((EditText) editView.findViewById(R.id.app_edit_edittext)).setText(hs.shortcuts.get(pos).label);
			editView.findViewById(R.id.app_edit_menu).setVisibility(View.GONE);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(editView);
			builder.setCancelable(true);
			AlertDialog d = builder.create();
			// Requested before show(), because window features must be set before the dialog
			// installs its content.
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Stored on the activity so that the activity holds the currently open dialog.
			activity.dialog = d;
			d.show();

			// The listener is attached after show() and runs once the user closes the dialog.
			activity.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// The view and the stored page are looked up again at dismiss time, instead of
					// reusing the ones taken when the dialog opened.
					View iconContainer = activity.getHomePageAt(activity.homePager.getCurrentItem()).findViewWithTag("shortcut" + tag);
					HomeSerializable hs = SerializerTools.loadHomeSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);

					// Writes only if index tag still exists in the reloaded list; otherwise the
					// typed label is dropped.
					if (hs != null && hs.shortcuts != null && tag < hs.shortcuts.size()) {
						hs.shortcuts.get(tag).label = ((EditText) editView.findViewById(R.id.app_edit_edittext)).getText().toString();
						SerializerTools.serializeHome(activity.homePager.getCurrentItem(), hs,
								activity.getOrientationString(true), activity);
						if (iconContainer != null && iconContainer.findViewById(R.id.home_item_label) != null)
							((TextView) iconContainer.findViewById(R.id.home_item_label)).setText(((EditText) editView.findViewById(R.id.app_edit_edittext)).getText().toString());
					}
					System.gc();
				}
			});


		}
	}

	/**
	 * Returns the stored app at tag on the current page. It returns null when no view on the page
	 * carries that integer tag, or when the page data does not load.
	 */
	private HomeSerializableApp getCurrentApp() {
		CustomHomeView v = activity.getHomePageAt(activity.homePager.getCurrentItem());
		if (v.findViewWithTag(tag) != null) {
			HomeSerializable hs = SerializerTools.loadHomeSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
			if (hs != null) {
				return hs.apps.get(tag);
			}
		}
		return null;
	}

	/**
	 * Does nothing unless a popup exists and is showing. Afterwards pw is null, so isPWopen and
	 * later calls see no popup.
	 */
	void dismissPopupWindow() {
		if (pw != null && pw.isShowing()) {
			pw.dismiss();
			pw = null;
			Log.d("LL", "dismissEditPopup");
		}

	}

	/**
	 * Same flow as editShortcut for the app at tag: the dialog is prefilled with the home icon's
	 * drawable and the stored appLabel, and the label is written back on dismiss. Unlike
	 * editShortcut, it leaves the dialog's menu button visible.
	 */
	public void editApp() {
		Log.d("LL", "editApp()");
		CustomHomeView v = activity.getHomePageAt(activity.homePager.getCurrentItem());
		v.setOnTouchListener(null);
		dismissPopupWindow();
		View iconContainer = v.findViewWithTag(tag);
		if (iconContainer != null) {
			HomeSerializable hs = SerializerTools.loadHomeSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);


			editView = (ScrollView) activity.getLayoutInflater().inflate(R.layout.app_edit_popup, null);
			if (!Properties.appProp.darkTheme) {
				ImageView iv = (ImageView) editView.findViewById(R.id.app_edit_menu);
				iv.setColorFilter(Color.BLACK);
			}
			((AppIconView) editView.findViewById(R.id.app_edit_icon)).setImageDrawable(((AppIconView) iconContainer.findViewById(R.id.home_item_icon)).getDrawable());
			((EditText) editView.findViewById(R.id.app_edit_edittext)).setText(hs.apps.get(tag).appLabel);

			activity.dialog = new AlertDialog.Builder(activity)
					.setView(editView)
					.create();
			activity.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			activity.dialog.show();
			activity.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					HomeSerializable hs = SerializerTools.loadHomeSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
					View iconContainer = activity.getHomePageAt(activity.homePager.getCurrentItem()).findViewWithTag(tag);
					// Guards against the list having shrunk while the dialog was open. If index
					// tag is gone, nothing is saved.
					if (tag < hs.apps.size()) {
						hs.apps.get(tag).appLabel = ((EditText) editView.findViewById(R.id.app_edit_edittext))
								.getText().toString();
						SerializerTools.serializeHome(activity.homePager.getCurrentItem(), hs,
								activity.getOrientationString(true), activity);
						if (iconContainer != null && iconContainer.findViewById(R.id.home_item_label) != null)
							((TextView) iconContainer.findViewById(R.id.home_item_label)).setText(((EditText) editView.findViewById(R.id.app_edit_edittext)).getText().toString());
					}
					System.gc();
				}
			});
		}
	}

	/**
	 * Edits the label of folder tag. When the main pager shows the drawer, it uses the drawer's
	 * folder store (page 0, "DRAWER"); otherwise it uses the current home page's store. Drawer
	 * folders have no home view, so the dialog icon comes from getFolderPreview instead of a
	 * view's drawable.
	 */
	void editFolder() {
		CustomHomeView v = activity.getHomePageAt(activity.homePager.getCurrentItem());
		if (v != null) {
			v.setOnTouchListener(null);
		}
		dismissPopupWindow();
		View iconContainer;
		if (activity.pager.getCurrentItem() == Properties.drawerLocation)
			iconContainer = null;
		else
			iconContainer = v.findViewWithTag("folder" + tag);
		// Drawer folders go ahead without a view. Home folders go ahead only when their view is on
		// the page.
		if (activity.pager.getCurrentItem() == Properties.drawerLocation || iconContainer != null) {
			FolderSerializableItem fs = (activity.pager.getCurrentItem() == Properties.drawerLocation) ? SerializerTools.loadFolderSerializable(0, "DRAWER", activity).folders.get(tag)
					: SerializerTools.loadFolderSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity).folders.get(tag);

			editView = (ScrollView) activity.getLayoutInflater().inflate(R.layout.app_edit_popup, null);
			if (!Properties.appProp.darkTheme) {
				ImageView iv = (ImageView) editView.findViewById(R.id.app_edit_menu);
				iv.setColorFilter(Color.BLACK);
			}
			if (iconContainer != null)
				((AppIconView) editView.findViewById(R.id.app_edit_icon)).setImageDrawable(((AppIconView) iconContainer.findViewById(R.id.home_item_icon)).getDrawable());
			else
				((AppIconView) editView.findViewById(R.id.app_edit_icon)).setImageBitmap(fs.getFolderPreview(activity));

			((EditText) editView.findViewById(R.id.app_edit_edittext)).setText(fs.label);

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(editView);
			activity.dialog = builder.create();
			activity.dialog.show();
			activity.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					FolderSerializable largeFs;
					View iconContainer;
					// The drawer check is made again at dismiss time, so the store written is the
					// one that matches the pager position then.
					if (activity.pager.getCurrentItem() == Properties.drawerLocation) {
						largeFs = SerializerTools.loadFolderSerializable(0, "DRAWER", activity);
						iconContainer = null;

					} else {
						iconContainer = activity.getHomePageAt(activity.homePager.getCurrentItem()).findViewWithTag("folder" + tag);
						largeFs = SerializerTools.loadFolderSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
					}
					if (largeFs != null && largeFs.folders != null) {
						FolderSerializableItem fs = largeFs.folders.get(tag);
						if (fs != null)
							fs.label = ((EditText) editView.findViewById(R.id.app_edit_edittext)).getText().toString();

					}
					if (activity.pager.getCurrentItem() == Properties.drawerLocation) {
						SerializerTools.serializeFolder(0, largeFs, "DRAWER", activity);
						// Drawer folders have no home view to relabel, so the drawer's folder
						// icons are reloaded and its adapter is refreshed instead.
						activity.loadDrawerFolderIcons();
						activity.drawerAdapter.notifyDataSetChanged();
					} else {
						SerializerTools.serializeFolder(activity.homePager.getCurrentItem(), largeFs, activity.getOrientationString(true), activity);
					}
					if (iconContainer != null && iconContainer.findViewById(R.id.home_item_label) != null)
						((TextView) iconContainer.findViewById(R.id.home_item_label)).setText(((EditText) editView.findViewById(R.id.app_edit_edittext)).getText().toString());
					System.gc();
				}
			});
		}
	}

	/**
	 * True from openEditPopupForAppInFolder until its dialog closes and resets type. editView
	 * stays non-null after the first dialog, so in practice type decides the result.
	 */
	boolean isEditPopupOpenInFolder() {
		return (editView != null && type == TYPE_FOLDER_APP);

	}

	/**
	 * Reports whether the shared popup is currently on screen; false when none was created or it
	 * was already nulled.
	 */
	public boolean isPWopen() {
		if (pw != null) {
			return pw.isShowing();
		}
		return false;

	}

	/**
	 * Edits one app entry inside an open folder. fs is the folder grid's list, posInFolsder is the
	 * entry's position and tagNum is the folder index. On dismiss, the folder store is reloaded
	 * through FolderSerializable.getFolder, and the label is written only if the stored entry at
	 * that position still matches the grid entry.
	 */
	void openEditPopupForAppInFolder(FolderGridAdapter folderGridAdapter, final List<FolderSerializableApp> fs, int posInFolsder, int tagNum, final Activity a) {
		this.folderGridAdapter = folderGridAdapter;
		this.posInFolsder = posInFolsder;
		tag = tagNum;
		type = TYPE_FOLDER_APP;
		editView = (ScrollView) a.getLayoutInflater().inflate(R.layout.app_edit_popup, null);

		if (!Properties.appProp.darkTheme) {
			ImageView iv = (ImageView) editView.findViewById(R.id.app_edit_menu);
			iv.setColorFilter(Color.BLACK);
		}
		((EditText) editView.findViewById(R.id.app_edit_edittext)).setText(fs.get(posInFolsder).appLabel);
		//fill in icon
		((AppIconView) editView.findViewById(R.id.app_edit_icon)).setImageDrawable(fs.get(posInFolsder).getIcon(activity));
		// Shortcut entries hide the dialog's menu button.
		if (fs.get(posInFolsder).shortcut) {
			editView.findViewById(R.id.app_edit_menu).setVisibility(View.GONE);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setView(editView);
		AlertDialog d = builder.create();
		activity.dialog = d;
		d.show();
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				FolderSerializable largeFs = FolderSerializable.getFolder(activity);
				FolderSerializableItem fi = largeFs.folders.get(tag);
				// If the position lies beyond the reloaded folder's apps, the entry is removed
				// from the grid adapter instead of being renamed.
				if (EditItem.this.posInFolsder < fi.apps.size()) {
					// && binds tighter than ||, so appName is compared only when the grid entry is
					// a shortcut. cpAppName and pinnedShortcutID are compared for any entry, and
					// one match is enough.
					if (fs.get(EditItem.this.posInFolsder).isShortcut() && fs.get(EditItem.this.posInFolsder).appName != null && fs.get(EditItem.this.posInFolsder).appName.equals(fi.apps.get(EditItem.this.posInFolsder).appName) ||
							fs.get(EditItem.this.posInFolsder).cpAppName != null && fs.get(EditItem.this.posInFolsder).cpAppName.equals(fi.apps.get(EditItem.this.posInFolsder).cpAppName) ||
							fs.get(EditItem.this.posInFolsder).pinnedShortcutID != null && fs.get(EditItem.this.posInFolsder).pinnedShortcutID.equals(fi.apps.get(EditItem.this.posInFolsder).pinnedShortcutID)) {
						fi.apps.get(EditItem.this.posInFolsder).appLabel = ((EditText) editView.findViewById(R.id.app_edit_edittext)).getText().toString();
						if (activity.pager.getCurrentItem() == Properties.drawerLocation) {
							SerializerTools.serializeFolder(0, largeFs, "DRAWER", activity);
						} else {
							SerializerTools.serializeFolder(activity.homePager.getCurrentItem(), largeFs, activity.getOrientationString(true), activity);
						}
						((FolderSerializableApp) EditItem.this.folderGridAdapter.getItem(EditItem.this.posInFolsder)).appLabel = fi.apps.get(EditItem.this.posInFolsder).appLabel;
					}
				} else {
					EditItem.this.folderGridAdapter.remove(fs.get(EditItem.this.posInFolsder));
				}

				EditItem.this.folderGridAdapter.notifyDataSetChanged();
				type = TYPE_NONE;
			}
		});

	}

	/**
	 * Edits the drawer entry MainActivity.pacPicked. Its custom label is kept in
	 * MainActivity.prefs under "label"+name+cpName, not in a serialized store.
	 */
	void openEditPopupForDrawer() {
		type = TYPE_DRAWER;

		editView = (ScrollView) activity.getLayoutInflater().inflate(R.layout.app_edit_popup, null);

		if (!Properties.appProp.darkTheme) {
			ImageView iv = (ImageView) editView.findViewById(R.id.app_edit_menu);
			iv.setColorFilter(Color.BLACK);
		}
		((EditText) editView.findViewById(R.id.app_edit_edittext)).setText(MainActivity.pacPicked.getCustomLabel());
		//fill in icon
		((AppIconView) editView.findViewById(R.id.app_edit_icon)).setImageDrawable(MainActivity.pacPicked.getCustomDrawerIcon(activity));
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(editView);
		activity.dialog = builder.create();
		activity.dialog.show();

		activity.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				String label = ((EditText) editView.findViewById(R.id.app_edit_edittext)).getText().toString();
				//default name picked
				if (label.compareTo(MainActivity.pacPicked.label) == 0) {
					MainActivity.prefs.edit().remove("label" + MainActivity.pacPicked.name + MainActivity.pacPicked.cpName).apply();
					MainActivity.pacPicked.setCustomLabel(null);
				} else {

					MainActivity.prefs.edit().putString("label" + MainActivity.pacPicked.name + MainActivity.pacPicked.cpName, label).apply();
					MainActivity.pacPicked.setCustomLabel(label);
				}

				// MainActivity.pacs goes through SortTool.sortStringExchange after the label
				// change and before the drawer adapter is notified.
				SortTool.sortStringExchange(MainActivity.pacs);
				activity.drawerAdapter.notifyDataSetChanged();

				System.gc();
			}
		});
	}

	/**
	 * Edits the favorites entry at MainActivity.sideBarIndexPicked. On dismiss, the favorites
	 * store is reloaded, the typed label is saved into it and the sidebar adapter is refreshed.
	 */
	void openEditPopupForFavorites() {
		type = TYPE_FAVORITES;
		editView = (ScrollView) activity.getLayoutInflater().inflate(R.layout.app_edit_popup, null);

		if (!Properties.appProp.darkTheme) {
			ImageView iv = (ImageView) editView.findViewById(R.id.app_edit_menu);
			iv.setColorFilter(Color.BLACK);
		}
		FavoritesSerializable fs = SerializerTools.loadFavoritesSerializable(activity);

		((EditText) editView.findViewById(R.id.app_edit_edittext)).setText(fs.apps
				.get(MainActivity.sideBarIndexPicked).appLabel);

		((AppIconView) editView.findViewById(R.id.app_edit_icon)).setImageDrawable(fs.apps.get(MainActivity.sideBarIndexPicked).getIcon(activity));
		// Hides the menu button when the entry is a shortcut.
		if (fs.apps.get(MainActivity.sideBarIndexPicked) == null || fs.apps.get(MainActivity.sideBarIndexPicked).shortcut) {
			editView.findViewById(R.id.app_edit_menu).setVisibility(View.GONE);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(editView);
		AlertDialog d = builder.create();
		activity.dialog = d;
		d.show();
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				FavoritesSerializable fs = SerializerTools.loadFavoritesSerializable(activity);
				fs.apps.get(MainActivity.sideBarIndexPicked).appLabel = ((EditText) editView
						.findViewById(R.id.app_edit_edittext)).getText()
						.toString();
				SerializerTools.serializeFavorites(fs, activity);

				activity.favoritesListViewAdapter.notifyDataSetChanged();
				System.gc();
			}
		});
	}

	/**
	 * Applies a picked bitmap to the item named by the last tag and type. A bitmap wider or taller
	 * than numtodp(200) is first passed to Tools.getResizedBitmap with that size for both sides;
	 * if numtodp(200) gives 400, a 600x300 bitmap is resized with 400 by 400. The bitmap is then
	 * shown in the dialog and on the home view, and saved by type: via setIcon for home apps,
	 * shortcuts and favorites, and as Base64 PNG text for folders, folder apps and drawer entries.
	 */
	void setNewEditAppImage(Bitmap b) {
		if (editView != null && b != null) {
			if (b.getWidth() > Properties.numtodp(200, activity) || b.getHeight() > Properties.numtodp(200, activity)) {
				b = Tools.getResizedBitmap(b, Properties.numtodp(200, activity),
						Properties.numtodp(200, activity));
			}
			((AppIconView) editView.findViewById(R.id.app_edit_icon))
					.setImageBitmap(b);

			CustomHomeView v = activity.getHomePageAt(activity.homePager.getCurrentItem());
			View iconContainer = null;
			// Items without a home view get a detached placeholder View, so the non-null check
			// below still lets their save path run. A type of TYPE_NONE leaves null, and nothing
			// is saved.
			switch (type) {
				case TYPE_APP:
					iconContainer = v.findViewWithTag(tag);
					break;
				case TYPE_SHORTCUT:
					iconContainer = v.findViewWithTag("shortcut" + tag);
					break;
				case TYPE_FOLDER:
					if (activity.pager.getCurrentItem() == Properties.drawerLocation)
						iconContainer = new View(activity);
					else
						iconContainer = v.findViewWithTag("folder" + tag);
					break;
				case TYPE_DRAWER:
					iconContainer = new View(activity);
					break;
				case TYPE_FAVORITES:
					iconContainer = new View(activity);
					break;
				case TYPE_FOLDER_APP:
					iconContainer = new View(activity);
					break;
			}
			if (iconContainer != null) {
				// Only home apps, home shortcuts and home folders have an on-page icon to replace.
				if (type != TYPE_DRAWER && type != TYPE_FAVORITES && type != TYPE_FOLDER_APP && iconContainer.findViewById(R.id.home_item_icon) != null) {
					((AppIconView) iconContainer.findViewById(R.id.home_item_icon))
							.setImageBitmap(b);
				}


				// PNG is lossless, so the quality argument of 100 has no effect on the output.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				b.compress(Bitmap.CompressFormat.PNG, 100, baos);
				byte[] byteArrayImage = baos.toByteArray();

				String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);

				switch (type) {
					case TYPE_APP: {
						HomeSerializable hs = SerializerTools.loadHomeSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
						hs.apps.get(tag).setIcon(new BitmapDrawable(b), activity);
						SerializerTools.serializeHome(activity.homePager.getCurrentItem(), hs, activity.getOrientationString(true), activity);
						break;
					}
					case TYPE_SHORTCUT: {
						HomeSerializable hs = SerializerTools.loadHomeSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
						hs.shortcuts.get(tag).setIcon(new BitmapDrawable(b), activity);
						SerializerTools.serializeHome(activity.homePager.getCurrentItem(), hs, activity.getOrientationString(true), activity);
						break;
					}
					case TYPE_FOLDER: {
						FolderSerializable largeFs = (activity.pager.getCurrentItem() == Properties.drawerLocation) ?
								SerializerTools.loadFolderSerializable(0, "DRAWER", activity) :
								SerializerTools.loadFolderSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
						largeFs.folders.get(tag).icon = encodedImage;
						if (activity.pager.getCurrentItem() == Properties.drawerLocation) {
							SerializerTools.serializeFolder(0, largeFs, "DRAWER", activity);
							activity.loadDrawerFolderIcons();
							activity.drawerAdapter.notifyDataSetChanged();
						} else {
							SerializerTools.serializeFolder(activity.homePager.getCurrentItem(), largeFs, activity.getOrientationString(true), activity);
						}
						break;
					}
					case TYPE_DRAWER: {
						//apply to drawer
						MainActivity.pacPicked.setLoadedIcon(new BitmapDrawable(activity
								.getResources(), b));
						// Stored in imagePrefs under name+cpName, the same key that the drawer
						// restore removes.
						MainActivity.imagePrefs.edit().putString(MainActivity.pacPicked.name + MainActivity.pacPicked.cpName, encodedImage).apply();
						activity.drawerAdapter.notifyDataSetChanged();

						break;
					}
					case TYPE_FAVORITES: {
						FavoritesSerializable fs = SerializerTools.loadFavoritesSerializable(activity);
						fs.apps.get(MainActivity.sideBarIndexPicked).setIcon(new BitmapDrawable(b), activity);
						SerializerTools.serializeFavorites(fs, activity);
						activity.favoritesListViewAdapter.notifyDataSetChanged();
						break;
					}
					// After saving, a home folder's view is removed and rebuilt with
					// makeAndAddFolderView so the folder tile reflects the new icon. Drawer
					// folders instead reload the drawer's folder icons.
					case TYPE_FOLDER_APP: {
						FolderSerializable largeFs = (activity.pager.getCurrentItem() == Properties.drawerLocation) ?
								SerializerTools.loadFolderSerializable(0, "DRAWER", activity) :
								SerializerTools.loadFolderSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
						FolderSerializableItem fs = largeFs.folders.get(tag);
						fs.apps.get(posInFolsder).appIcon = encodedImage;
						if (activity.pager.getCurrentItem() == Properties.drawerLocation) {
							SerializerTools.serializeFolder(0, largeFs, "DRAWER", activity);
						} else {
							SerializerTools.serializeFolder(activity.homePager.getCurrentItem(), largeFs, activity.getOrientationString(true), activity);
						}
						//update adapter
						((FolderSerializableApp) folderGridAdapter.getItem(posInFolsder)).setIcon(new BitmapDrawable(activity
								.getResources(), b));
						folderGridAdapter.notifyDataSetChanged();
						if (activity.pager.getCurrentItem() == Properties.drawerLocation) {
							activity.loadDrawerFolderIcons();
							activity.drawerAdapter.notifyDataSetChanged();
						} else {
							//update home view
							activity.getHomePageAt(activity.homePager.getCurrentItem())
									.removeView(activity.getHomePageAt(activity.homePager.getCurrentItem())
											.findViewWithTag("folder" + tag));
							fs.makeAndAddFolderView(tag, activity.homePager.getCurrentItem(),
									new HomePageFolderClickListener(activity),
									new HomePageFolderLongPress(activity), activity);
						}
						break;
					}

				}
			}
		}

	}

	/**
	 * Must be set before showPopupWindow, because every later action reads it.
	 */
	public void setTag(int tag) {
		this.tag = tag;
	}

	/**
	 * Must be set together with the tag, because each action picks its list and view tag form from
	 * it.
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Shows the edit dialog's menu, anchored at v. App info appears only for apps, drawer entries,
	 * favorites and folder apps, and acts only when the entry resolves to a Pac through
	 * MainActivity.findPac. Restore resets the item's icon and label to the Pac's defaults in
	 * storage, on its view and in the open dialog. There is no restore branch for shortcuts.
	 */
	void showEditMenu(View v) {
		PopupMenu menu = new PopupMenu(activity, v);
		menu.getMenuInflater().inflate(R.menu.item_edit_popup_menu, menu.getMenu());
		if (type != TYPE_APP && type != TYPE_DRAWER && type != TYPE_FAVORITES && type != TYPE_FOLDER_APP) {
			menu.getMenu().findItem(R.id.item_edit_app_info).setVisible(false);
		}
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				HomeSerializable hs = null;
				Pac pac = null;
				// Resolves the Pac from the stored entry's cpAppName and appName. Each type has a
				// bounds check, and pac stays null when the index is out of range.
				if (type == TYPE_APP) {
					hs = SerializerTools.loadHomeSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
					if (hs != null && hs.apps != null && tag < hs.apps.size()) {
						pac = MainActivity.findPac(hs.apps
								.get(tag).cpAppName, hs.apps.get(tag).appName);
					}
				}
				if (type == TYPE_DRAWER) {
					pac = MainActivity.pacPicked;
				}
				if (type == TYPE_FAVORITES) {
					FavoritesSerializable fs = SerializerTools.loadFavoritesSerializable(activity);
					if (fs != null && fs.apps != null && MainActivity.sideBarIndexPicked < fs.apps.size())
						pac = MainActivity.findPac(fs.apps.get(MainActivity.sideBarIndexPicked).cpAppName, fs.apps.get(MainActivity.sideBarIndexPicked).appName);
				}
				if (type == TYPE_FOLDER_APP) {
					FolderSerializable fs = (activity.pager.getCurrentItem() == Properties.drawerLocation) ? SerializerTools.loadFolderSerializable(0, "DRAWER", activity)
							: SerializerTools.loadFolderSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
					if (fs != null && fs.folders != null && tag < fs.folders.size() && posInFolsder < fs.folders.get(tag).apps.size()) {
						pac = MainActivity.findPac(fs.folders.get(tag).apps.get(posInFolsder).cpAppName, fs.folders.get(tag).apps.get(posInFolsder).appName);
					}
				}
				CustomHomeView v = activity.getHomePageAt(activity.homePager.getCurrentItem());
				View iconContainer = null;
				if (v != null) {
					if (type == TYPE_APP) {
						iconContainer = v.findViewWithTag(tag);

					} else if (type == TYPE_SHORTCUT) {
						iconContainer = v.findViewWithTag("shortcut" + tag);

					} else if (type == TYPE_FOLDER) {
						iconContainer = v.findViewWithTag("folder" + tag);
					}
				}
				switch (item.getItemId()) {
					case R.id.item_edit_app_info:
						if (pac != null) {
							Intent i = new Intent();
							// Opens the system app-details screen for pac.name in a new task. If
							// starting it throws, ACTION_DELETE is started for the same package
							// URI instead.
							i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.setData(Uri.parse("package:" + pac.name));
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								activity.startActivity(i);
							} catch (Exception e) {
								Uri uri = Uri.parse("package:" + pac.name);
								activity.startActivity(new Intent(
										Intent.ACTION_DELETE, uri));
							}
						}
						break;
					case R.id.item_edit_restore:
						FolderSerializable largeFs;
						FolderSerializableItem fs;
						switch (type) {
							case TYPE_APP:
								if (pac != null && iconContainer != null) {
									hs = SerializerTools.loadHomeSerializable(activity.homePager.getCurrentItem(),
											activity.getOrientationString(true), activity);
									if (hs != null && hs.apps != null && tag < hs.apps.size()) {
										// Drops the app's cached icon and custom icon location and
										// resets the label to pac.label. It then shows the base
										// icon and label on the home view and in the dialog.
										hs.apps.get(tag).deleteIconCache(activity);
										hs.apps.get(tag).customIconLocation = null;
										hs.apps.get(tag).appLabel = pac.label;
										SerializerTools.serializeHome(activity.homePager.getCurrentItem(), hs, activity
												.getOrientationString(true), activity);
										((AppIconView) iconContainer
												.findViewById(R.id.home_item_icon))
												.setImageDrawable(pac.getBaseIcon(activity));

										((AppIconView) editView.findViewById(R.id.app_edit_icon)).setImageDrawable(
												pac.getBaseIcon(activity));

										if (iconContainer.findViewById(R.id.home_item_label) != null)
											((TextView) iconContainer.findViewById(R.id.home_item_label)).setText(pac.label);
										((EditText) editView
												.findViewById(R.id.app_edit_edittext))
												.setText(pac.label);
									}

								}
								break;
							case TYPE_FOLDER:
								largeFs = (activity.pager.getCurrentItem() == Properties.drawerLocation) ?
										SerializerTools.loadFolderSerializable(0, "DRAWER", activity) :
										SerializerTools.loadFolderSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
								fs = largeFs.folders.get(tag);
								// The stored custom folder icon is cleared. The bitmap from
								// getFolderPreview is shown on the home view and in the dialog.
								fs.icon = null;
								Bitmap folderPreview = fs.getFolderPreview(activity);
								if (activity.pager.getCurrentItem() == Properties.drawerLocation) {
									SerializerTools.serializeFolder(0, largeFs, "DRAWER", activity);
									activity.loadDrawerFolderIcons();
									activity.drawerAdapter.notifyDataSetChanged();
								} else {
									SerializerTools.serializeFolder(activity.homePager.getCurrentItem(), largeFs, activity.getOrientationString(true), activity);
									// Reached only for home folders, where iconContainer was
									// looked up by "folder"+tag above.
									if (iconContainer.findViewById(R.id.home_item_icon) != null)
										((AppIconView) iconContainer.findViewById(R.id.home_item_icon)).setImageBitmap(folderPreview);
								}

								((AppIconView) editView.findViewById(R.id.app_edit_icon)).setImageBitmap(folderPreview);
								break;
							case TYPE_DRAWER: {
								// Removes both the icon key and the label key, matching the keys
								// written by setNewEditAppImage and openEditPopupForDrawer. The
								// loaded icon goes back to the base icon.
								MainActivity.imagePrefs.edit().remove(MainActivity.pacPicked.name + MainActivity.pacPicked.cpName).apply();
								MainActivity.prefs.edit().remove("label" + MainActivity.pacPicked.name + MainActivity.pacPicked.cpName).apply();
								MainActivity.pacPicked.setLoadedIcon(MainActivity.pacPicked
										.getBaseIcon(activity));
								((EditText) editView.findViewById(R.id.app_edit_edittext)).setText(MainActivity.pacPicked.label);
								((AppIconView) editView.findViewById(R.id.app_edit_icon)).setImageDrawable(
										MainActivity.pacPicked.getLoadedIcon());
								SortTool.sortStringExchange(MainActivity.pacs);
								activity.drawerAdapter.notifyDataSetChanged();

								break;
							}
							case TYPE_FAVORITES: {
								if (pac != null) {
									FavoritesSerializable favs = SerializerTools
											.loadFavoritesSerializable(activity);
									if (favs != null && favs.apps != null && MainActivity.sideBarIndexPicked < favs.apps.size()) {
										// Clears the favorite's cached icon and resets its label
										// to pac.label before saving the favorites store.
										favs.apps.get(MainActivity.sideBarIndexPicked).deleteIconCache();

										favs.apps
												.get(MainActivity.sideBarIndexPicked).appLabel = pac.label;
										SerializerTools.serializeFavorites(favs, activity);

										((EditText) editView.findViewById(R.id.app_edit_edittext)).setText(pac.label);
										((AppIconView) editView.findViewById(R.id.app_edit_icon)).setImageDrawable(pac.getBaseIcon(activity));
										activity.favoritesListViewAdapter.notifyDataSetChanged();

									}

								}

								break;
							}
							case TYPE_FOLDER_APP: {
								if (pac != null) {
									largeFs = (activity.pager.getCurrentItem() == Properties.drawerLocation) ?
											SerializerTools.loadFolderSerializable(0, "DRAWER", activity) :
											SerializerTools.loadFolderSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
									if (largeFs != null && largeFs.folders != null && tag < largeFs.folders.size()) {
										fs = largeFs.folders.get(tag);
										if (fs != null && fs.apps != null && posInFolsder < fs.apps.size()) {
											// Clears the stored icon and resets the label in both
											// the store and the grid adapter's item, so the grid
											// and the saved folder agree.
											fs.apps.get(posInFolsder).appIcon = null;
											fs.apps.get(posInFolsder).appLabel = pac.label;

											((EditText) editView.findViewById(R.id.app_edit_edittext)).setText(pac.label);
											((AppIconView) editView.findViewById(R.id.app_edit_icon)).setImageDrawable(pac.getBaseIcon(activity));

											((FolderSerializableApp) folderGridAdapter.getItem(posInFolsder)).appLabel = pac.label;
											((FolderSerializableApp) folderGridAdapter.getItem(posInFolsder)).appIcon = null;
											folderGridAdapter.notifyDataSetChanged();

											if (activity.pager.getCurrentItem() == Properties.drawerLocation) {
												SerializerTools.serializeFolder(0, largeFs, "DRAWER", activity);
												activity.loadDrawerFolderIcons();
												activity.drawerAdapter.notifyDataSetChanged();
											} else {
												SerializerTools.serializeFolder(activity.homePager.getCurrentItem(), largeFs, activity.getOrientationString(true), activity);
												//update home view
												activity.getHomePageAt(activity.homePager.getCurrentItem())
														.removeView(activity.getHomePageAt(activity.homePager.getCurrentItem())
																.findViewWithTag("folder" + tag));
												// The home folder view is rebuilt so its preview
												// picks up the restored icon.
												fs.makeAndAddFolderView(tag, activity.homePager.getCurrentItem(),
														new HomePageFolderClickListener(activity),
														new HomePageFolderLongPress(activity), activity);
											}
										}
									}
								}
								break;
							}

						}

						break;
				}
				// Returns false for every menu item, including handled ones.
				return false;
			}
		});

		menu.show();

	}

	/**
	 * Builds the item popup, shows it above or below viewRectIn, and returns true only when app
	 * shortcuts were added. On API 25 and newer, an app's shortcuts are listed first: tapping one
	 * starts it through LauncherApps, and long-pressing pins it via savePinnnedShortcut. Unless
	 * the desktop is locked, the remove, edit, split-screen and add-to-folder buttons are wired by
	 * type. If the desktop is locked and there are no shortcuts, no popup is shown.
	 */
	public boolean showPopupWindow(RectF viewRectIn) {

		Display display = activity.getWindowManager().getDefaultDisplay();
		dismissPopupWindow();
		Log.d("LL", "showPopupWindow");
		boolean hasShortcuts = false;

		LinearLayout shortcutsLayout = null;
		if (type == TYPE_APP) {
			HomeSerializableApp currentApp = getCurrentApp();
			if (currentApp != null) {
				List<DynamicShortcut> listOfRemoteShortcuts = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {

					try {
						// An exception is printed and leaves the list null, so the popup then has
						// no shortcut section.
						listOfRemoteShortcuts = Tools.getRemoteShortcutsOnAPI25(activity, currentApp.appName);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				//if there are any shortcuts
				if (listOfRemoteShortcuts != null && listOfRemoteShortcuts.size() > 0) {
					final OnClickListener listener = new OnClickListener() {
						public void onClick(View view) {
							// launch the shortcut stored in the clicked view's tag
							DynamicShortcut ds = (DynamicShortcut) view.getTag();
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
								((LauncherApps) Objects.requireNonNull(activity.getApplicationContext().getSystemService(Context.LAUNCHER_APPS_SERVICE)))
										.startShortcut(ds.packageName, ds.id, null,
												null, Process.myUserHandle());
							}
							dismissPopupWindow();
						}
					};

					// home_app_popup_new is used when shortcuts exist, and home_app_popup
					// otherwise.
					shortcutsLayout = (LinearLayout) activity
							.getLayoutInflater().inflate(
									R.layout.home_app_popup_new, null);
					for (int i = 0; i < listOfRemoteShortcuts.size(); i++) {
						LinearLayout pItem = (LinearLayout) activity
								.getLayoutInflater().inflate(
										R.layout.home_app_popup_item_new, null);
						hasShortcuts = true;
						//	set every item's data
						final DynamicShortcut shortcut = listOfRemoteShortcuts.get(i);
						BitmapDrawable icon = new BitmapDrawable(shortcut.getImage());
						// Each shortcut icon gets bounds of 25dp square and is drawn at the start
						// of its label.
						int iconSize =Properties.numtodp(25, activity);
						icon.setBounds(0, 0, iconSize, iconSize);
						TextView tv = (TextView) pItem
								.findViewById(R.id.popup_item_text);
						tv.setText(shortcut.getLabel());

						// set compound drawable
						tv.setCompoundDrawables(icon, null, null, null);

						// The shortcut object is stored as the row's tag, so the shared click
						// listener can read the package and id back.
						pItem.setTag(shortcut);
						pItem.setOnClickListener(listener);
						pItem.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(View view) {
								activity.savePinnnedShortcut(shortcut);
								dismissPopupWindow();
								return true;
							}
						});
						((LinearLayout) shortcutsLayout.findViewById(R.id.shortcuts_holder)).addView(pItem);


					}
					// With a locked desktop, the top controls are removed and only the shortcut
					// list remains.
					if (Properties.controls.lockDesktop) {
						shortcutsLayout.removeView(shortcutsLayout.findViewById(R.id.app_popup_top_controls));
					}

				}
			}
		}
		if (!Properties.controls.lockDesktop) {
			// inflate layout
			if (shortcutsLayout == null) {
				shortcutsLayout = (LinearLayout) activity
						.getLayoutInflater().inflate(R.layout.home_app_popup, null);
			}

			// The split-screen button is wired only for home apps with split-screen support turned
			// on, and hidden otherwise.
			if (Properties.appProp.splitScreenSupport && type == TYPE_APP) {
				shortcutsLayout.findViewById(R.id.homeSplitscreenApp).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						HomeSerializable hs = SerializerTools.loadHomeSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
						// The page is reloaded on click, and the app is read only if tag is still
						// inside its list.
						if (tag < hs.apps.size()) {
							HomeSerializableApp app = hs.apps.get(tag);
							if (app != null) {
								activity.openSplitScreenPicker(app.appName, app.cpAppName, app.appLabel);
							}
						}
						dismissPopupWindow();
					}
				});
			} else {
				shortcutsLayout.findViewById(R.id.homeSplitscreenApp).setVisibility(View.GONE);
			}

			if (type != TYPE_FOLDER) {
				shortcutsLayout.findViewById(R.id.homeAddAppsToFolder).setVisibility(View.GONE);
			} else {


				// Add-to-folder merges visible and hidden Pacs into one list sorted by SortTool.
				// It opens a dialog where typing in the search box calls the adapter's search with
				// each change.
				shortcutsLayout.findViewById(R.id.homeAddAppsToFolder)
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {

								final List<Pac> pacs = new ArrayList<>();
								pacs.addAll(MainActivity.pacs);
								pacs.addAll(MainActivity.hiddenPacs);
								SortTool.sortStringExchange(pacs);

								final AlertDialog.Builder builder = new AlertDialog.Builder(activity);


								builder.setTitle(activity.getResources().getString(R.string.add_apps));
								LinearLayout layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.apps_select_layout, null);

								SearchView searchView = (SearchView) layout.findViewById(R.id.add_apps_searchview);
								FastScrollRecyclerView appsList = (FastScrollRecyclerView) layout.findViewById(R.id.add_apps_recycler);

								final AddAppsToFolderRecyclerAdapter adapter = new AddAppsToFolderRecyclerAdapter(pacs, activity, tag, false,appsList);
								searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
									@Override
									public boolean onQueryTextSubmit(String s) {

										return false;
									}

									@Override
									public boolean onQueryTextChange(String s) {
										adapter.search(s);

										return false;
									}
								});


								RecyclerView recyclerView = appsList;
								recyclerView.setLayoutManager(new LinearLayoutManager(activity));
								recyclerView.setAdapter(adapter);

								builder.setView(layout);
								builder.show();


								dismissPopupWindow();
							}
						});
			}

			// Remove deletes by type. Drawer, favorites and folder-app types fall to default and
			// do nothing.
			shortcutsLayout.findViewById(R.id.homeRemove).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {

							switch (type) {
								case TYPE_APP:
									deleteCurrentApp();
									break;
								case TYPE_FOLDER:
									deleteCurrentFolder();
									break;
								case TYPE_SHORTCUT:
									deleteCurrentShortcut();
									break;

								default:
									break;
							}
						}
					});
			// Edit opens the dialog for apps, folders and shortcuts; any other type does nothing.
			shortcutsLayout.findViewById(R.id.homeEdit).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.d("LL", "EDIT");
							switch (type) {
								case TYPE_APP:
									editApp();
									break;
								case TYPE_FOLDER:
									editFolder();
									break;
								case TYPE_SHORTCUT:
									editShortcut();
									break;

								default:
									break;

							}

						}
					});
		}
		if (shortcutsLayout != null) {
			// create and show the popup
			pw = new PopupWindow(shortcutsLayout, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);

			// Not focusable, so the popup does not take input focus. Touches on the page are
			// caught by the touch listener set below.
			pw.setFocusable(false);
			pw.setBackgroundDrawable(new ColorDrawable());
			pw.setAnimationStyle(R.style.AnimationPopup);

			// When the action bar shows on home, its height is added to the y offset.
			int barheight = 0;
			if (!Properties.appProp.shouldHideOnHome(activity)) {
				barheight = ActionBarControls.getActionBarHeight(activity);
			}
			// Measured before showing, so its width and height are known for placement.
			shortcutsLayout.measure(display.getWidth(), display.getHeight());
			Log.d("LL", shortcutsLayout.getMeasuredHeight() + " MH");
			// If the item's top lies in the lower half of the screen, the popup goes above it;
			// otherwise it goes below. x centres the popup on the item: left 100, width 80 and
			// popup width 300 give 100 - 150 + 40 = -10.
			if (viewRectIn.top > display.getHeight() / 2)
				pw.showAtLocation(activity.actionBar.getCustomView(), Gravity.NO_GRAVITY, (int) viewRectIn.left - shortcutsLayout.getMeasuredWidth() / 2 + (int) viewRectIn.width() / 2, (int) viewRectIn.top - shortcutsLayout.getMeasuredHeight() + barheight + (int) viewRectIn.height() / 4);
			else
				pw.showAtLocation(activity.actionBar.getCustomView(), Gravity.NO_GRAVITY, (int) viewRectIn.left - shortcutsLayout.getMeasuredWidth() / 2 + (int) viewRectIn.width() / 2, (int) viewRectIn.bottom + (int) viewRectIn.height() / 4 + barheight);

			// Whenever the popup closes, the page's dismiss-on-touch listener is removed.
			pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					dismissPopupWindow();
					if (activity.homePager != null)
						activity.getHomePageAt(activity.homePager.getCurrentItem()).setOnTouchListener(null);

				}
			});
			// The first touch anywhere on the page dismisses the popup and removes this listener.
			// Returning false lets the touch carry on to the page.
			activity.getHomePageAt(activity.homePager.getCurrentItem()).setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					dismissPopupWindow();
					arg0.setOnTouchListener(null);
					return false;
				}

			});
		}
		// Stays false for folders, shortcuts and apps without shortcuts, even though a popup may
		// still be shown.
		return hasShortcuts;
	}
}
