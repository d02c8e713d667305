/*
 * Feeds the launcher's app drawer list with folders, then apps, then contacts, all in one position
 * range. getCount picks the mode: search mode when MainActivity.drawerMode is 1 or 2, reading
 * searchPacks, the filtered folders and contacts; otherwise normal mode, reading MainActivity.pacs
 * and the saved drawer folder page. It stores the section sizes and mode, and getView relies on
 * them to map a position to its item. Typing goes through AppFilter, which fills staging vectors
 * off the UI thread and then publishes copies, switches drawerMode to 2 and notifies the list.
 */
package com.alrera.launcherpro;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableItem;
import fenrafen.SerializerTools;

import tools.SortTool;

public class ListImageAdapter extends BaseAdapter implements Filterable{
	/**
	 * Section sizes from the last getCount: positions below numFolders are folders, the next
	 * numApps are apps, and any rest are contacts.
	 */
	int numApps, numFolders;
	/**
	 * Lowercased query of the latest filtering pass, compared against lowercased labels and names.
	 */
	String search;
	/**
	 * Drawer folder page, loaded lazily by loadFolders; normal mode shows it and filtering
	 * searches it.
	 */
	FolderSerializable folderPage;
	/**
	 * Folders matching the last search, replaced as a whole by publishResults.
	 */
	Vector<FolderSerializableItem> folders;

	private final int MODE_SEARCH=1;
	private final int MODE_NORMAL=0;
	/**
	 * Written by getCount and read by getView, so a row is bound in whichever mode the latest
	 * count used.
	 */
	private int mode;

	private int totalItems;

	/**
	 * Every phone contact with a name, one per contact id, sorted by name; built once by
	 * initContacts.
	 */
	private Vector<Contact> allContacts;
	/**
	 * Matching contacts shown after the apps in search mode; in normal mode getCount leaves them
	 * out.
	 */
	Vector<Contact> contacts;
	private boolean contactsInitiated;

	/**
	 * Staging vectors that only the filter fills; the lists getView reads are copies of them.
	 */
	private Vector<Pac> tempApps;
	private Vector<Contact> tempContacts;
	private Vector<FolderSerializableItem> tempFolders;

	private AppFilter filter;
	private MainActivity activity;

	/**
	 * The activity supplies the inflater, the content resolver for contacts and the context for
	 * folder loading.
	 */
	ListImageAdapter(MainActivity a) {
		super();
		activity = a;
	}
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		Log.d("LL", "notifyDataSetChanged");
	}
	@Override
	public void notifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();
		Log.d("LL", "notifyDataSetInvalidated");
	}

	@Override
	public int getCount() {
		// c counts contacts and stays 0 in normal mode, so contacts only get positions during a
		// search.
		int c=0;
		numApps=0;
		// drawer modes 1 and 2 show search results
		if (MainActivity.drawerMode==1
				|| MainActivity.drawerMode==2) {
			if (MainActivity.searchPacks!=null) {
				numApps=MainActivity.searchPacks.size();
			}
			mode=MODE_SEARCH;
			if (contacts!=null) {c=contacts.size();}
			if (folders!=null) {numFolders=folders.size();}
		} else {
			if (MainActivity.pacs!=null) {
				numApps=MainActivity.pacs.size();
			}
			mode=MODE_NORMAL;
			// loadFolders sets numFolders itself; after that the cached page is reused and only
			// its size is read.
			if (folderPage==null) {loadFolders();} 
			else {numFolders=folderPage.folders.size();}
		}


		// Example: 3 folders, 20 apps and 2 contacts give 25, with folders at 0–2, apps at 3–22
		// and contacts at 23–24.
		totalItems = numApps+numFolders+c;

		return totalItems;
	}

	public int getTotalItems() {
		return totalItems;
	}

	/**
	 * Loads page 0 of the "DRAWER" folders through SerializerTools; when nothing is loaded the
	 * folder section is empty.
	 */
	public void loadFolders() {
		Log.d("LL", "loadFolders in ListImageAdapter");
		folderPage=SerializerTools.loadFolderSerializable(0, "DRAWER", activity);
		if (folderPage==null) {
			numFolders=0;
		} else {
			numFolders=folderPage.folders.size();
		}
	}

	/**
	 * Kept in the row's tag so a recycled row skips its findViewById lookups.
	 */
	static class ViewHolder {
		TextView text;
		ImageView icon;
		Button badgeIcon;
		Button newBadgeIcon;
	}

	@Override
	@SuppressLint({ "InflateParams", "SetTextI18n" })
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewHolder viewHolder;
		if (rowView==null) {
			// Inflated without a parent, so the parent's layout params are not applied to the row.
			rowView = inflater.inflate(R.layout.drawer_list_item, null);		
			viewHolder = new ViewHolder();

			viewHolder.text = (TextView) rowView.findViewById(R.id.favorites_text);
			viewHolder.icon=(ImageView) rowView.findViewById(R.id.favorites_icon);
			viewHolder.badgeIcon=(Button) rowView.findViewById(R.id.badge);
			viewHolder.newBadgeIcon=(Button) rowView.findViewById(R.id.newappbadge);
			// Shadow, initial label visibility and single line are set once, when the row is
			// created.
			viewHolder.text.setShadowLayer(1, 0, 1, Color.argb(100, 0, 0, 0));
			if (Properties.gridProp.showLabel==false) {		
				viewHolder.text.setVisibility(View.GONE);
			}
			viewHolder.text.setLines(1);

			rowView.setTag(viewHolder);
		} else {
			viewHolder=(ViewHolder) convertView.getTag();
		}

		viewHolder.text.setTag(position + "");
		//apply grid props
		if (viewHolder.icon.getLayoutParams().width != Properties.gridProp.iconSize) {
			viewHolder.icon.getLayoutParams().width = Properties.gridProp.iconSize;
			viewHolder.icon.getLayoutParams().height = Properties.gridProp.iconSize;
		}
		if (viewHolder.icon.getPaddingLeft() != Properties.gridProp.iconPadding) {
			viewHolder.icon.setPadding(Properties.gridProp.iconPadding, Properties.gridProp.iconPadding,
					Properties.gridProp.iconPadding, Properties.gridProp.iconPadding);
		}
		if (Properties.gridProp.showLabel==false) {	
			if (viewHolder.text.getVisibility()!=View.GONE) {
				viewHolder.text.setVisibility(View.GONE);
			}
		} else {
			if (viewHolder.text.getVisibility()!=View.VISIBLE) {
				viewHolder.text.setVisibility(View.VISIBLE);
			}
		}
		// Search results always show labels, whatever showLabel says.
		if (mode==MODE_SEARCH) {viewHolder.text.setVisibility(View.VISIBLE);}

		viewHolder.text.setTextColor(Properties.gridProp.labelColor);

		if (position<numFolders) {
			// Folders never show the new-app glow.
			viewHolder.newBadgeIcon.setVisibility(View.GONE);
			if (mode==MODE_SEARCH && folders!=null) {
				// As in the folder-page branch, the badge is refreshed before the early return.
				if (Properties.appProp.showUnread==true) {
					short n=folders.get(position).getFolderBadgeCount();
					if (n>0) {
						viewHolder.badgeIcon.setVisibility(View.VISIBLE);
						if (!viewHolder.badgeIcon.getText().toString().equals(n+"")) {
							viewHolder.badgeIcon.setText(n+"");
						}
					} else {
						viewHolder.badgeIcon.setVisibility(View.GONE);
					}
				}
				// The icon tag holds the hashCode of the item last bound to this recycled row;
				// when it matches, the row already shows this item and binding stops early, so
				// the label update placed after this return is skipped.
				if (viewHolder.icon.getTag()!=null && (int) viewHolder.icon.getTag()==folders.get(position).hashCode()) {return rowView;}
				viewHolder.icon.setTag(folders.get(position).hashCode());
				viewHolder.icon.setImageBitmap(folders.get(position).getFolderPreview(activity));
				if (!viewHolder.text.getText().toString().equals(folders.get(position).label)) { viewHolder.text.setText(folders.get(position).label); }
				else {Log.d("LL", "matching label");}
			} else if (folderPage!=null) {
				if (Properties.appProp.showUnread==true) {
					short n=folderPage.folders.get(position).getFolderBadgeCount();
					if (n>0) {
						viewHolder.badgeIcon.setVisibility(View.VISIBLE);
						if (!viewHolder.badgeIcon.getText().toString().equals(n+"")) {
							viewHolder.badgeIcon.setText(n+"");
						}
					} else {
						viewHolder.badgeIcon.setVisibility(View.GONE);
					}
				}	
				if (viewHolder.icon.getTag()!=null && (int) viewHolder.icon.getTag()==folderPage.folders.get(position).hashCode()) {return rowView;}
				viewHolder.icon.setTag(folderPage.folders.get(position).hashCode());
				viewHolder.icon.setImageBitmap(folderPage.folders.get(position).getFolderPreview(activity));
				if (!viewHolder.text.getText().toString().equals(folderPage.folders.get(position).label)) { viewHolder.text.setText(folderPage.folders.get(position).label); }
				else {Log.d("LL", "matching label");}
			}
		} else if (position<numFolders+numApps) {
			// The size check keeps the index inside searchPacks if the list has shrunk since
			// getCount; an index outside it binds nothing new.
			if (mode==MODE_SEARCH && position-numFolders<MainActivity.searchPacks.size()) {
				if (MainActivity.searchPacks.get(position-numFolders).newApp && !Properties.gridProp.disableNewAppGlow) {
					viewHolder.newBadgeIcon.setVisibility(View.VISIBLE);
				} else {
					viewHolder.newBadgeIcon.setVisibility(View.GONE);
				}
				if (Properties.appProp.showUnread==true && MainActivity.badges!=null) {
					// The badge count is fetched again on every bind and stored on the Pac before
					// the row shows it.
					MainActivity.searchPacks.get(position-numFolders).notificationCount=MainActivity.badges.getAppBadgeCount(MainActivity.searchPacks.get(position-numFolders).name, MainActivity.searchPacks.get(position-numFolders).cpName);
					if (MainActivity.searchPacks.get(position-numFolders).notificationCount>0) {
						viewHolder.badgeIcon.setVisibility(View.VISIBLE);
						if (!viewHolder.badgeIcon.getText().toString().equals(MainActivity.searchPacks.get(position-numFolders).notificationCount+"")) {
							viewHolder.badgeIcon.setText(MainActivity.searchPacks.get(position-numFolders).notificationCount+"");
						}
					} else {
						viewHolder.badgeIcon.setVisibility(View.GONE);
					}
				}		
				// When the tag matches, the recycled row already shows this app, so its icon and
				// label are left as they are.
				if (viewHolder.icon.getTag()!=null && (int) viewHolder.icon.getTag()==MainActivity.searchPacks.get(position-numFolders).hashCode()) {return rowView;}
				viewHolder.icon.setTag(MainActivity.searchPacks.get(position-numFolders).hashCode());
				viewHolder.icon.setImageDrawable(MainActivity.searchPacks.get(position-numFolders).getCustomDrawerIcon(activity));
				if (!viewHolder.text.getText().toString().equals(MainActivity.searchPacks.get(position-numFolders).getCustomLabel())) {
					viewHolder.text.setText(MainActivity.searchPacks.get(position-numFolders).getCustomLabel()); }
			} else if (position-numFolders<MainActivity.pacs.size()) {
				// The glow shows only for apps marked new, and not when disableNewAppGlow is set.
				if (MainActivity.pacs.get(position-numFolders).newApp == true && !Properties.gridProp.disableNewAppGlow) { //app is new
					viewHolder.newBadgeIcon.setVisibility(View.VISIBLE);
				} else {
					viewHolder.newBadgeIcon.setVisibility(View.GONE);
				}  
				if (Properties.appProp.showUnread==true && MainActivity.badges!=null) {
					MainActivity.pacs.get(position-numFolders).notificationCount=MainActivity.badges.getAppBadgeCount(MainActivity.pacs.get(position-numFolders).name, MainActivity.pacs.get(position-numFolders).cpName);
					if (MainActivity.pacs.get(position-numFolders).notificationCount>0) {
						viewHolder.badgeIcon.setVisibility(View.VISIBLE);
						if (!viewHolder.badgeIcon.getText().toString().equals(MainActivity.pacs.get(position-numFolders).notificationCount+"")) {
							viewHolder.badgeIcon.setText(MainActivity.pacs.get(position-numFolders).notificationCount+"");
						}
					} else {
						viewHolder.badgeIcon.setVisibility(View.GONE);
					}
				}	
				if (viewHolder.icon.getTag()!=null && (int) viewHolder.icon.getTag()==MainActivity.pacs.get(position-numFolders).hashCode()) {return rowView;}
				viewHolder.icon.setTag(MainActivity.pacs.get(position-numFolders).hashCode());
				viewHolder.icon.setImageDrawable(MainActivity.pacs.get(position-numFolders).getCustomDrawerIcon(activity));
				if (!viewHolder.text.getText().toString().equals(MainActivity.pacs.get(position-numFolders).getCustomLabel())) {
					viewHolder.text.setText(MainActivity.pacs.get(position-numFolders).getCustomLabel()); }
			}
		} else if (position-numApps-numFolders<contacts.size()) {
			// Contacts carry neither badge, so both are hidden on rows that previously showed an
			// app.
			viewHolder.badgeIcon.setVisibility(View.GONE);
			viewHolder.newBadgeIcon.setVisibility(View.GONE);
			if (viewHolder.icon.getTag()!=null && (int) viewHolder.icon.getTag()==contacts.get(position-numApps-numFolders).hashCode()) {return rowView;}
			viewHolder.icon.setTag(contacts.get(position-numApps-numFolders).hashCode());
			if (contacts.get(position-numApps-numFolders).thumb!=null) {
				viewHolder.icon.setImageBitmap(contacts.get(position-numApps-numFolders).thumb);
			} else {
				// Contacts without a thumbnail get the generic account icon.
				viewHolder.icon.setImageResource(R.drawable.ic_action_account_circle);
			}
			// Unlike folders and apps, the contact label is set on every bind that gets past the
			// tag check.
			viewHolder.text.setText(contacts.get(position-numApps-numFolders).name);
		}


		return rowView;
	}

	@Override
	public Object getItem(int position) {
		// Rows expose no item object, and every position reports id 0.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public Filter getFilter() {
		// One filter is created on first use and reused, so each pass runs on the same instance
		// and its lock.
		if (filter==null) {
			filter = new AppFilter();}
		return filter;
	}

	/**
	 * Filtering fills the temp vectors on the filter's worker thread and returns no FilterResults.
	 * publishResults then copies them into the lists getView reads, so the UI never iterates a
	 * vector while it is being refilled; both hold the filter's lock, so no copy is taken mid-pass.
	 */
	private class AppFilter extends Filter {
		@SuppressLint("DefaultLocale")
		@Override
		protected synchronized FilterResults performFiltering(CharSequence constraint) {
			// Lowercasing both the query and the compared strings makes matching case-insensitive.
			search=constraint.toString().toLowerCase();
			if (tempApps!=null) {tempApps.clear();} else {tempApps=new Vector<Pac>();}
			int i=0;
			// With firstLetterSearch a name must start with the query, otherwise containing it is
			// enough; searchPackages also matches the package name besides the label.
			if (Properties.gridProp.firstLetterSearch) {
				for (i=0;i<MainActivity.pacs.size();i++) {
					if (Properties.gridProp.searchPackages) {
						if (MainActivity.pacs.get(i).name.toLowerCase().startsWith(search) || MainActivity.pacs.get(i).getCustomLabel().toLowerCase().startsWith(search)) {
							tempApps.add(MainActivity.pacs.get(i));
						}
					} else {
						if (MainActivity.pacs.get(i).getCustomLabel().toLowerCase().startsWith(search)) {
							tempApps.add(MainActivity.pacs.get(i));
						}
					}
				}
			} else {
				for (i=0;i<MainActivity.pacs.size();i++) {
					if (Properties.gridProp.searchPackages) {
						if (MainActivity.pacs.get(i).name.toLowerCase().contains(search) || MainActivity.pacs.get(i).getCustomLabel().toLowerCase().contains(search)) {
							tempApps.add(MainActivity.pacs.get(i));
						}
					} else {
						if (MainActivity.pacs.get(i).getCustomLabel().toLowerCase().contains(search)) {
							tempApps.add(MainActivity.pacs.get(i));
						}
					}
				}
			}
			// Hidden apps are appended after visible ones, so they follow them in the results.
			if (Properties.gridProp.searchHiddenApps) {
				if (Properties.gridProp.firstLetterSearch) {
					for (i=0;i<MainActivity.hiddenPacs.size();i++) {
						if (Properties.gridProp.searchPackages) {
							if (MainActivity.hiddenPacs.get(i).name.toLowerCase().startsWith(search) || MainActivity.hiddenPacs.get(i).getCustomLabel().toLowerCase().startsWith(search)) {
								tempApps.add(MainActivity.hiddenPacs.get(i));
							}
						} else {
							if (MainActivity.hiddenPacs.get(i).getCustomLabel().toLowerCase().startsWith(search)) {
								tempApps.add(MainActivity.hiddenPacs.get(i));
							}
						}
					}
				} else {
					for (i=0;i<MainActivity.hiddenPacs.size();i++) {
						if (Properties.gridProp.searchPackages) {
							if (MainActivity.hiddenPacs.get(i).name.toLowerCase().contains(search) || MainActivity.hiddenPacs.get(i).getCustomLabel().toLowerCase().contains(search)) {
								tempApps.add(MainActivity.hiddenPacs.get(i));
							}
						} else {
							if (MainActivity.hiddenPacs.get(i).getCustomLabel().toLowerCase().contains(search)) {
								tempApps.add(MainActivity.hiddenPacs.get(i));
							}
						}
					}
				}
			}
			// Folders are searched only once folderPage is loaded; otherwise tempFolders keeps its
			// last contents.
			if (folderPage!=null) {
				if (tempFolders!=null) {tempFolders.clear();} else {tempFolders=new Vector<FolderSerializableItem>();}
				// As for apps, firstLetterSearch matches folders by prefix; otherwise any substring
				// matches.
				if (Properties.gridProp.firstLetterSearch) {
					for (i=0;i<folderPage.folders.size();i++) {
						if (folderPage.folders.get(i).label.toLowerCase().startsWith(search)) {
							tempFolders.add(folderPage.folders.get(i));
						}
					}
				} else {
					for (i=0;i<folderPage.folders.size();i++) {
						if (folderPage.folders.get(i).label.toLowerCase().contains(search)) {
							tempFolders.add(folderPage.folders.get(i));
						}
					}
				}
			}
			if (Properties.gridProp.searchContacts) {
				// Contacts are read on the first pass that searches them, on the filter's worker
				// thread.
				if (!contactsInitiated) {initContacts();}
				if (tempContacts!=null) {tempContacts.clear();} else {tempContacts=new Vector<Contact>();}
				// An empty query matches no contacts, while it matches every app and folder, since
				// every string starts with and contains "".
				if (!search.equals("") && allContacts!=null) {
					if (Properties.gridProp.firstLetterSearch) {
						for (i=0;i<allContacts.size();i++) {
							if (allContacts.get(i).name.toLowerCase().startsWith(search)) {
								tempContacts.add(allContacts.get(i));
							}
						}
					} else {
						for (i=0;i<allContacts.size();i++) {
							if (allContacts.get(i).name.toLowerCase().contains(search)) {
								tempContacts.add(allContacts.get(i));
							}
						}
					}
				}
			}
			// Results are left in the staging fields and read by publishResults.
			return null;
		}

		@Override
		protected synchronized void publishResults(CharSequence constraint, FilterResults results) {
			// While MainActivity.updatingGrid is set, nothing is published and the drawer keeps
			// its current lists until a later pass.
			if (!MainActivity.updatingGrid) {
				MainActivity.drawerMode=2;
				if (tempApps!=null) {
					// SortTool.sortStringExchange is applied only for the usage and install-date
					// sort methods.
					if (Properties.gridProp.sortMethod==SortTool.SORT_BY_USAGE || Properties.gridProp.sortMethod==SortTool.SORT_BY_INSTALL_DATE) {
						SortTool.sortStringExchange(tempApps);
					}
					// A shallow copy, so the next pass clearing tempApps leaves the shown list
					// intact.
					MainActivity.searchPacks=(Vector<Pac>) tempApps.clone();
					
				}
				if (tempContacts!=null) {contacts=(Vector<Contact>) tempContacts.clone();}
				if (tempFolders!=null) {folders=(Vector<FolderSerializableItem>) tempFolders.clone();}
				// Every result is notified, since one of the same size can hold other items; the
				// per-row hashCode tags then skip rows that still show the same item.
				notifyDataSetChanged();
			}
		}   
	}

	/**
	 * Phone data has one row per number, so a contact with two numbers appears twice; rows are
	 * merged by CONTACT_ID with a linear scan of allContacts, and rows without a display name are
	 * skipped.
	 */
	private void initContacts() {
		ContentResolver cr = activity.getContentResolver();
		Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
				null, 
				null, 
				null, null); 
		if (phones!=null) {
			// Placing the cursor before the first row lets the moveToNext loop visit row 0.
			phones.moveToPosition(-1);
			if (phones.getCount()>0) {
				while (phones.moveToNext()) 
				{ 

					String thumbnailUri = phones.getString(phones.getColumnIndex( 
							ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI)); 
					String id = phones.getString(phones.getColumnIndex( 
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID)); 
					String name = phones.getString(phones.getColumnIndex( 
							ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)); 
					if (allContacts==null) {allContacts=new Vector<Contact>();}
					boolean newContact=true;
					for (Contact c:allContacts) {
						if (c.id.equals(id)) {newContact=false;}
					}
					if (newContact && name!=null) {
						Contact contact = new Contact(name, id);
						if (thumbnailUri!=null) {
							// The thumbnail is loaded here, during the one-time read, only for
							// rows that have a thumbnail URI.
							contact.setThumb(cr, thumbnailUri);
						}
						allContacts.add(contact);
					}

				} 
			}
			phones.close();
			if (allContacts!=null) {
				// String.compareTo is case-sensitive, so "Zoe" sorts before "adam".
				Collections.sort(allContacts, new Comparator<Contact>()
				{
					public int compare(Contact one, Contact two)
					{
						return one.name.compareTo(two.name);
					}
				});
			}
		}
		// Set even when the query returned no cursor, so the query is not retried on later passes.
		contactsInitiated=true;
	}

	/**
	 * Empties the staging vectors and the shown folder and contact results in place; searchPacks
	 * and folderPage are left untouched.
	 */
	public void clearVectors() {
		if (tempContacts!=null) {tempContacts.clear();}
		if (tempFolders!=null) {tempFolders.clear();}
		if (folders!=null) {folders.clear();}
		if (contacts!=null) {contacts.clear();}
		if (tempApps!=null) {tempApps.clear();}
	}
}
