/*
 * Backs the app drawer grid, where each position holds a folder, an app or a contact, in that
 * order. getItemCount reads MainActivity.drawerMode to pick a mode. In normal mode it counts
 * MainActivity.pacs and the drawer folder page, which is loaded through SerializerTools the first
 * time it is needed. In search mode it counts MainActivity.searchPacks and the filtered folder and
 * contact lists. AppFilter builds those search lists from a query and then calls
 * notifyDataSetChanged, and onBindViewHolder uses the numApps and numFolders that getItemCount
 * stored to map each position into one of the three lists.
 */
package com.alrera.launcherpro;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.ContactsContract;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableItem;
import fenrafen.SerializerTools;

import tools.SortTool;

/**
 * Implements Filterable, and getFilter always returns the same AppFilter, so every query shares
 * its temp vectors and its lock.
 */
public class DrawerRecyclerViewAdapter extends RecyclerView.Adapter<DrawerRecyclerViewAdapter.ViewHolder> implements Filterable{
    /**
     * getItemCount picks MODE_SEARCH whenever MainActivity.drawerMode is 1 or 2, and MODE_NORMAL
     * otherwise.
     */
    private final int MODE_SEARCH = 1;
    private final int MODE_NORMAL = 0;

    /**
     * numFolders and numApps split the positions into ranges. Positions below numFolders are
     * folders, the next numApps positions are apps, and the rest are contacts. With 2 folders and
     * 5 apps, position 6 is app index 4 and position 8 is contact index 1.
     */
    private int numApps;
    private int numFolders;
    /**
     * Set once initContacts has run, even when the provider query returned no cursor, so the
     * provider is read at most once.
     */
    private boolean contactsInitiated;
    /**
     * allContacts holds every contact read, with one entry per contact id. contacts holds only the
     * matches shown in search mode.
     */
    private Vector<Contact> allContacts;
    private Vector<Contact> contacts;
    /**
     * Filled by performFiltering and cloned by publishResults, so the lists shown on screen are
     * separate Vector objects from these working lists.
     */
    private Vector<Pac> tempApps;
    private Vector<Contact> tempContacts;
    private Vector<FolderSerializableItem> tempFolders;
    private int mode;

    /**
     * Page 0 of the saved drawer folders. It stays null until loadFolders runs, and also stays
     * null if that load returns nothing.
     */
    FolderSerializable folderPage;
    Vector<FolderSerializableItem> folders;
    /**
     * The last query, lowercased by performFiltering.
     */
    String search;

    MainActivity activity;
    private AppFilter filter;

    public DrawerRecyclerViewAdapter(MainActivity activity) {
        this.activity = activity;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.text.setShadowLayer(1.0f, 0.0f, 1.0f, Color.argb(100, 0, 0, 0));
        if(!Properties.gridProp.showLabel)holder.text.setVisibility(View.GONE);

        // Only the width is compared because the width and height are always set together to the
        // same size. A holder that already has the right size skips requestLayout.
        if(holder.icon.getLayoutParams().width != Properties.gridProp.iconSize)
        {
            holder.icon.getLayoutParams().width = Properties.gridProp.iconSize;
            holder.icon.getLayoutParams().height = Properties.gridProp.iconSize;
            holder.icon.requestLayout();
        }

        // All four padding sides are set to the same value, so checking the left side is enough.
        if(holder.icon.getPaddingLeft() != Properties.gridProp.iconPadding)
        {
            holder.icon.setPadding(Properties.gridProp.iconPadding, Properties.gridProp.iconPadding, Properties.gridProp.iconPadding, Properties.gridProp.iconPadding);
        }

        // Resets the label in both directions, because a recycled holder may still be hidden or
        // shown from an earlier bind.
        if(!Properties.gridProp.showLabel && holder.text.getVisibility() != View.GONE){
            holder.text.setVisibility(View.GONE);
        }
        else if(Properties.gridProp.showLabel && holder.text.getVisibility() != View.VISIBLE){
            holder.text.setVisibility(View.VISIBLE);
        }
        // In search mode labels are always shown, whatever showLabel says.
        if(mode == MODE_SEARCH)holder.text.setVisibility(View.VISIBLE);
        holder.text.setTextColor(Properties.gridProp.labelColor);

        if(position< numFolders){
            holder.icon.setBackgroundResource(R.drawable.circle_button);
            holder.newBadgeIcon.setVisibility(View.GONE);
            // In search mode the folder position indexes the filtered folders list directly.
            // Otherwise the position indexes the full folderPage list.
            if(mode == MODE_SEARCH && folders!=null){
                holder.icon.setImageBitmap(folders.get(position).getFolderPreview(activity));

                holder.text.setText(folders.get(position).label);

                // The badge is updated only when showUnread is on. A count of zero or less hides
                // it.
                if(Properties.appProp.showUnread)
                {
                    short badgeCount = folders.get(position).getFolderBadgeCount();
                    if(badgeCount > 0)
                    {
                        holder.badgeIcon.setVisibility(View.VISIBLE);
                        holder.badgeIcon.setText(badgeCount+"");
                    }
                    else
                        holder.badgeIcon.setVisibility(View.GONE);
                }
            }
            else if(folderPage != null){
                holder.icon.setImageBitmap(folderPage.folders.get(position).getFolderPreview(activity));
                holder.text.setText(folderPage.folders.get(position).label);
                if(Properties.appProp.showUnread)
                {
                    short badgeCount = folderPage.folders.get(position).getFolderBadgeCount();
                    if(badgeCount > 0)
                    {
                        holder.badgeIcon.setVisibility(View.VISIBLE);
                        holder.badgeIcon.setText(badgeCount+"");
                    }
                    else
                        holder.badgeIcon.setVisibility(View.GONE);
                }
            }
        }
        else if(position< numFolders + numApps)
        {
            // The app index is position minus numFolders, and it is bounds-checked against
            // searchPacks. If that check fails, the pacs branch below is tried instead.
            if(mode == MODE_SEARCH && (position - numFolders < MainActivity.searchPacks.size()))
            {
                holder.icon.setBackgroundResource(R.drawable.circle_button);

                if(MainActivity.searchPacks.get(position-numFolders).newApp && !Properties.gridProp.disableNewAppGlow)
                    holder.newBadgeIcon.setVisibility(View.VISIBLE);
                else
                    holder.newBadgeIcon.setVisibility(View.GONE);

                if(Properties.appProp.showUnread && MainActivity.badges != null)
                {
                    // The badge count is looked up from the app's name and cpName and then written
                    // back onto the Pac, so its notificationCount is refreshed on every bind.
                    MainActivity.searchPacks.get(position-numFolders).notificationCount = MainActivity.badges.getAppBadgeCount(MainActivity.searchPacks.get(position - numFolders).name, MainActivity.searchPacks.get(position - numFolders).cpName);
                    if(MainActivity.searchPacks.get(position-numFolders).notificationCount > 0)
                    {
                        holder.badgeIcon.setVisibility(View.VISIBLE);
                        holder.badgeIcon.setText(MainActivity.searchPacks.get(position - numFolders).notificationCount + "");
                    }
                    else
                    {
                        holder.badgeIcon.setVisibility(View.GONE);
                    }
                }
                holder.icon.setImageDrawable(MainActivity.searchPacks.get(position - numFolders).getCustomDrawerIcon(activity));
                holder.text.setText(MainActivity.searchPacks.get(position - numFolders).getCustomLabel());
            }
            else if(position - numFolders < MainActivity.pacs.size())
            {
                holder.icon.setBackgroundResource(R.drawable.circle_button);

                if(MainActivity.pacs.get(position-numFolders).newApp && !Properties.gridProp.disableNewAppGlow)
                    holder.newBadgeIcon.setVisibility(View.VISIBLE);
                else
                    holder.newBadgeIcon.setVisibility(View.GONE);

                if(Properties.appProp.showUnread && MainActivity.badges != null)
                {
                    MainActivity.pacs.get(position-numFolders).notificationCount = MainActivity.badges.getAppBadgeCount(MainActivity.pacs.get(position - numFolders).name, MainActivity.pacs.get(position-numFolders).cpName);
                    if(MainActivity.pacs.get(position-numFolders).notificationCount > 0)
                    {
                        holder.badgeIcon.setVisibility(View.VISIBLE);
                        holder.badgeIcon.setText(MainActivity.pacs.get(position - numFolders).notificationCount + "");
                    }
                    else
                    {
                        holder.badgeIcon.setVisibility(View.GONE);
                    }
                }
                holder.icon.setImageDrawable(MainActivity.pacs.get(position - numFolders).getCustomDrawerIcon(activity));
                holder.text.setText(MainActivity.pacs.get(position - numFolders).getCustomLabel());
            }
        }
        else if(position - numApps - numFolders < contacts.size()){
            // A contact without a loaded thumbnail gets the default account icon.
            if(contacts.get(position - numApps - numFolders).thumb != null)
            {
                holder.icon.setImageBitmap(contacts.get(position - numApps - numFolders).thumb);
            }
            else
            {
                holder.icon.setImageResource(R.drawable.ic_action_account_circle);
            }

            // Contacts never show the unread badge or the new-app badge, so both are hidden to
            // clear any state from a recycled holder.
            holder.badgeIcon.setVisibility(View.GONE);
            holder.newBadgeIcon.setVisibility(View.GONE);
            holder.text.setText(contacts.get(position - numApps - numFolders).name);
        }
    }

    @Override
    public int getItemCount() {
        numApps = 0;
        int numContacts = 0;

        if(MainActivity.drawerMode != 1 && MainActivity.drawerMode != 2)
        {
            mode = MODE_NORMAL;
            if(MainActivity.pacs!=null)numApps = MainActivity.pacs.size();
            // The first time this runs in normal mode, loadFolders reads the saved page. After
            // that, the folder count comes from the page that is already loaded.
            if(folderPage == null){
                loadFolders();
            }
            else
            {
                numFolders = folderPage.folders.size();
            }
        }
        else
        {
            mode = MODE_SEARCH;
            if(MainActivity.searchPacks!=null)numApps = MainActivity.searchPacks.size();
            // Contacts are counted only in search mode. In normal mode the total covers just
            // folders and apps.
            if(contacts!=null)numContacts = contacts.size();
            if(folders!=null)numFolders = folders.size();

        }

        return numApps+numFolders+numContacts;
    }

    /**
     * Loads page 0 under the key "DRAWER" and sets numFolders from it. A null result leaves
     * folderPage null and numFolders at zero.
     */
    public void loadFolders(){
        folderPage = SerializerTools.loadFolderSerializable(0, "DRAWER", activity);
        if(folderPage==null)numFolders=0;
        else
            numFolders = folderPage.folders.size();
    }

    /**
     * Caches the label, the icon and the two badge views of one grid_item layout.
     */
    static class ViewHolder extends RecyclerView.ViewHolder{
        TextView text;
        ImageView icon;
        Button badgeIcon;
        Button newBadgeIcon;

        public ViewHolder(View v) {
            super(v);
            text = (TextView) v.findViewById(R.id.icon_text);
            icon = (ImageView) v.findViewById(R.id.icon_image);
            badgeIcon = (Button) v.findViewById(R.id.badge);
            newBadgeIcon= (Button) v.findViewById(R.id.newappbadge);
        }
    }

    @Override
    public Filter getFilter() {
        if(filter == null)
        {
            filter = new AppFilter();
        }
        return filter;
    }

    /**
     * performFiltering runs on a worker thread and fills the temp vectors. publishResults then
     * copies them into the lists used for display. It returns null, so no results travel through
     * FilterResults. Both hold the filter's lock, so a publish never copies a pass still filling them.
     */
    private class AppFilter extends Filter
    {

        /**
         * Both sides are lowercased, so matching ignores case. With firstLetterSearch on, a name
         * must start with the query; otherwise it only has to contain it. For the query "ma", the
         * label "Maps" matches in both modes, but "Gmail" matches only in contains mode. The
         * custom label is always checked, and the package name is checked too when searchPackages
         * is on.
         */
        @SuppressLint("DefaultLocale")
        @Override
        protected synchronized FilterResults performFiltering(CharSequence constraint) {
            // The query is lowercased in the default locale, which is what the DefaultLocale
            // suppression covers.
            search = constraint.toString().toLowerCase();
            int i;

            // Reuses the existing vector instead of allocating a new one for each query.
            if(tempApps != null)
            {
                tempApps.clear();
            }
            else
            {
                tempApps = new Vector<Pac>();
            }

            if(Properties.gridProp.firstLetterSearch)
            {
                //first letter search only
                for(i=0; i<MainActivity.pacs.size(); i++)
                {

                    if(Properties.gridProp.searchPackages)
                    {
                        if(MainActivity.pacs.get(i).name.toLowerCase().startsWith(search) || MainActivity.pacs.get(i).getCustomLabel().toLowerCase().startsWith(search))
                        {
                            tempApps.add(MainActivity.pacs.get(i));
                        }
                    }
                    else
                    {
                        if(MainActivity.pacs.get(i).getCustomLabel().toLowerCase().startsWith(search))
                        {
                            tempApps.add(MainActivity.pacs.get(i));
                        }
                    }
                }
            }
            else
            {
                //both first letter and string in search
                for(i=0; i<MainActivity.pacs.size(); i++)
                {
                    if(Properties.gridProp.searchPackages)
                    {
                        if(MainActivity.pacs.get(i).name.toLowerCase().contains(search) || MainActivity.pacs.get(i).getCustomLabel().toLowerCase().contains(search))
                        {
                            tempApps.add(MainActivity.pacs.get(i));
                        }
                    }
                    else
                    {
                        if(MainActivity.pacs.get(i).getCustomLabel().toLowerCase().contains(search))
                        {
                            tempApps.add(MainActivity.pacs.get(i));
                        }
                    }
                }
            }

            // Hidden apps are searched only when searchHiddenApps is on. They are added after the
            // matching visible apps.
            if(Properties.gridProp.searchHiddenApps)
            {
                if(Properties.gridProp.firstLetterSearch)
                {
                    //first letter search only
                    for(i=0; i<MainActivity.hiddenPacs.size(); i++)
                    {

                        if(Properties.gridProp.searchPackages)
                        {
                            if(MainActivity.hiddenPacs.get(i).name.toLowerCase().startsWith(search) || MainActivity.hiddenPacs.get(i).getCustomLabel().toLowerCase().startsWith(search))
                            {
                                tempApps.add(MainActivity.hiddenPacs.get(i));
                            }
                        }
                        else
                        {
                            if(MainActivity.hiddenPacs.get(i).getCustomLabel().toLowerCase().startsWith(search))
                            {
                                tempApps.add(MainActivity.hiddenPacs.get(i));
                            }
                        }
                    }
                }
                else
                {
                    //both first letter and string in search
                    for(i=0; i<MainActivity.hiddenPacs.size(); i++)
                    {
                        if(Properties.gridProp.searchPackages)
                        {
                            if(MainActivity.hiddenPacs.get(i).name.toLowerCase().contains(search) || MainActivity.hiddenPacs.get(i).getCustomLabel().toLowerCase().contains(search))
                            {
                                tempApps.add(MainActivity.hiddenPacs.get(i));
                            }
                        }
                        else
                        {
                            if(MainActivity.hiddenPacs.get(i).getCustomLabel().toLowerCase().contains(search))
                            {
                                tempApps.add(MainActivity.hiddenPacs.get(i));
                            }
                        }
                    }
                }
            }

            // Folders are filtered only once the drawer page has been loaded. Otherwise
            // tempFolders is left unchanged.
            if(folderPage!=null){
                if(tempFolders != null)
                {
                    tempFolders.clear();
                }
                else
                {
                    tempFolders = new Vector<FolderSerializableItem>();
                }

                if(Properties.gridProp.firstLetterSearch)
                {
                    //first letter search only
                    for(i=0; i<folderPage.folders.size(); i++)
                    {
                        if(folderPage.folders.get(i).label.toLowerCase().startsWith(search))
                        {
                            tempFolders.add(folderPage.folders.get(i));
                        }
                    }
                }
                else
                {
                    //both first letter and string in search
                    for(i=0; i<folderPage.folders.size(); i++)
                    {
                        if(folderPage.folders.get(i).label.toLowerCase().contains(search))
                        {
                            tempFolders.add(folderPage.folders.get(i));
                        }
                    }
                }
            }

            if(Properties.gridProp.searchContacts)
            {
                // The first search that includes contacts reads the contacts provider here, on the
                // filter's worker thread.
                if(!contactsInitiated)initContacts();

                if(tempContacts != null)
                {
                    tempContacts.clear();
                }
                else
                {
                    tempContacts = new Vector<Contact>();
                }
                //don't pull up all contacts
                if(!search.equals("") && allContacts!=null){
                    if(Properties.gridProp.firstLetterSearch)
                    {
                        //first letter search only
                        for(i=0; i<allContacts.size(); i++)
                        {
                            if(allContacts.get(i).name.toLowerCase().startsWith(search))
                            {
                                tempContacts.add(allContacts.get(i));
                            }
                        }
                    }
                    else
                    {
                        //both first letter and string in search
                        for(i=0; i<allContacts.size(); i++)
                        {
                            if(allContacts.get(i).name.toLowerCase().contains(search))
                            {
                                tempContacts.add(allContacts.get(i));
                            }
                        }
                    }
                }
            }

            return null;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected synchronized void publishResults(CharSequence constraint, FilterResults results) {
            // While MainActivity.updatingGrid is set, the results are dropped and nothing on
            // screen changes.
            if(!MainActivity.updatingGrid)
            {
                // drawerMode 2 makes the next getItemCount switch to search mode and count the
                // filtered lists.
                MainActivity.drawerMode= 2;
                if(tempApps!=null)
                {
                    // Only for reverse-alphabetical, usage and install-date sorting are the
                    // matches passed through SortTool.sortStringExchange before being shown.
                    if(Properties.gridProp.sortMethod == SortTool.SORT_BY_ALPH_REV || Properties.gridProp.sortMethod == SortTool.SORT_BY_USAGE || Properties.gridProp.sortMethod == SortTool.SORT_BY_INSTALL_DATE)SortTool.sortStringExchange(tempApps);
                    // Vector.clone is a shallow copy: the next performFiltering can clear tempApps
                    // without emptying the displayed list, but both lists still share the same Pac
                    // objects.
                    MainActivity.searchPacks = (Vector<Pac>) tempApps.clone();
                }

                if(tempContacts!=null)
                {
                    contacts = (Vector<Contact>) tempContacts.clone();
                }

                if(tempFolders!=null)
                {
                    folders = (Vector<FolderSerializableItem>) tempFolders.clone();
                }

                notifyDataSetChanged();
            }
        }
    }

    /**
     * Empties the working lists and the filtered folder and contact lists in place. It leaves
     * MainActivity.searchPacks, allContacts and folderPage unchanged.
     */
    public void clearVectors(){
        if(tempContacts != null)
        {
            tempContacts.clear();
        }
        if(tempFolders != null)
        {
            tempFolders.clear();
        }
        if(folders != null)
        {
            folders.clear();
        }
        if(contacts != null)
        {
            contacts.clear();
        }
        if(tempApps != null)
        {
            tempApps.clear();
        }
    }

    /**
     * Queries the phone-number rows of the contacts provider, where one contact can appear once
     * per number. Only the first row for each CONTACT_ID is kept. Photo thumbnails are loaded as
     * contacts are added.
     */
    private void initContacts()
    {
        ContentResolver contentResolver = activity.getContentResolver();
        Cursor cursor =
                contentResolver.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null, null, null, null);
        if (cursor != null)
        {
            // Puts the cursor before the first row, so the first moveToNext lands on row 0.
            cursor.moveToPosition(-1);

            if (cursor.getCount() > 0)
            {
                while (cursor.moveToNext())
                {
                    String thumb = cursor.getString(
                            cursor.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));

                    String id = cursor.getString(
                            cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                    String name = cursor.getString(
                            cursor.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                    // The vector is created only when there is at least one row, so allContacts
                    // stays null when the provider returns none.
                    if(allContacts == null)allContacts = new Vector<Contact>();

                    boolean newContact = true;
                    // Scans every contact already kept to check whether this id has been seen.
                    for(Contact c: allContacts)
                    {
                        if(c.id.equals(id))
                        {
                            newContact = false;
                        }
                    }

                    if(newContact) {
                        Contact contact = new Contact(name, id);
                        // A thumbnail is loaded only when the provider gives a thumbnail URI.
                        // Otherwise the contact keeps a null thumb, and onBindViewHolder shows the
                        // default icon.
                        if (thumb != null) {
                            contact.setThumb(contentResolver, thumb);
                        }
                        allContacts.add(contact);
                    }
                }
            }

            // The cursor is closed once every row has been read.
            cursor.close();
        }
        // Set even when the query returned no cursor, so a failed query is not retried on later
        // searches.
        contactsInitiated = true;
    }
}
