/*
 * Feeds a RecyclerView drawer with one flat list that puts folders first, then apps, then
 * contacts, and narrows that list when a search runs. getItemCount picks the mode from
 * MainActivity.drawerMode on each call. In normal mode it counts MainActivity.pacs and the folders
 * of the loaded drawer folder page. In search mode it counts MainActivity.searchPacks and the
 * adapter's filtered folders and contacts. getItemId and onBindViewHolder split a position using
 * the numFolders and numApps that getItemCount last set, while AppFilter builds matches in temp
 * vectors that publishResults copies into the live lists before notifying the view.
 */
package com.alrera.launcherpro;

import android.content.ContentResolver;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alrera.launcher.view.BadgeIcon;

import java.util.Locale;
import java.util.Vector;

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableItem;
import fenrafen.SerializerTools;

import tools.SortTool;

public class DrawerRecyclerListAdapter extends RecyclerView.Adapter<DrawerRecyclerListAdapter.ViewHolder> implements Filterable {

    /**
     * Every distinct contact that has a phone entry, filled once by initContacts. It stays null if
     * the query finds no rows.
     */
    private Vector<Contact> allContacts;

    /**
     * Worker-side results of the latest filtering pass. publishResults clones them into
     * searchPacks, contacts and folders, so the lists being bound are never the ones being
     * rebuilt.
     */
    private Vector<Pac> tempApps;
    private Vector<Contact> tempContacts;
    private Vector<FolderSerializableItem> tempFolders;
    /**
     * Set after the first initContacts call even when the query returned nothing or a null cursor,
     * so the provider is queried at most once per adapter.
     */
    private boolean contactsInitiated;

    private final int MODE_SEARCH = 1;
    private final int MODE_NORMAL = 0;
    /**
     * Recomputed on every getItemCount call and read by onBindViewHolder and getItemId to choose
     * between the search lists and the normal lists.
     */
    private int mode;

    /**
     * Sum cached by the last getItemCount, returned by getTotalItems without recounting.
     */
    private int totalItems;
    /**
     * numFolders and numApps mark the section boundaries: positions below numFolders are folders,
     * the next numApps positions are apps, and the rest are contacts. Example: with 2 folders, 5
     * apps and 3 contacts, position 6 is app index 4 and position 8 is contact index 1.
     */
    int numApps;
    int numFolders;

    /**
     * Contact matches of the last search, replaced by a fresh clone in publishResults. Only
     * counted in search mode.
     */
    private Vector<Contact> contacts;
    /**
     * Folder matches of the last search, used instead of folderPage while in search mode.
     */
    Vector<FolderSerializableItem> folders;

    private AppFilter filter;

    MainActivity activity;
    /**
     * Loaded lazily by getItemCount through loadFolders. If the load returns null, each
     * normal-mode count tries the load again.
     */
    FolderSerializable folderPage;

    private View.OnClickListener onClickListener;
    private View.OnLongClickListener onLongClickListener;

    /**
     * Lowercased text of the last filter query. While it is non-null, every bind highlights it
     * inside the label.
     */
    String search;

    /**
     * One click listener and one long-click listener are shared by all rows. Stable ids let
     * RecyclerView match rows across notifyDataSetChanged using getItemId.
     */
    DrawerRecyclerListAdapter(MainActivity activity) {
        this.activity = activity;
        this.onClickListener = new DrawerClickListener(activity);
        this.onLongClickListener = new DrawerLongClickListener(activity);
        setHasStableIds(true);
    }

    /**
     * Caches the child views of drawer_list_item so binding does not repeat findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        ImageView icon;
        BadgeIcon badgeIcon;
        Button newBadgeIcon;
        View view;

        public ViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.favorites_text);
            icon = itemView.findViewById(R.id.favorites_icon);
            badgeIcon = itemView.findViewById(R.id.badge);
            newBadgeIcon = itemView.findViewById(R.id.newappbadge);

            view = itemView;
            // Background and clickability are set once per holder, so each bind only has to attach
            // the listeners.
            view.setBackgroundResource(R.drawable.button);
            view.setClickable(true);
        }
    }

    @Override
    public DrawerRecyclerListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_list_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Reads every row of the phone-number table. A contact with several numbers appears as several
     * rows sharing one CONTACT_ID, so rows whose id is already in allContacts are skipped, and the
     * first row's name and thumbnail are kept. Each new row scans the whole list, so the cost
     * grows with the square of the row count.
     */
    private void initContacts() {
        ContentResolver contentResolver = activity.getContentResolver();
        Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

        if (cursor != null) {
            // Places the cursor before the first row so the loop's first moveToNext lands on row
            // 0.
            cursor.moveToPosition(-1);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // The thumbnail URI column may be null. A thumbnail is only loaded when a URI
                    // is present; otherwise the contact later binds with the default account icon.
                    String thumbNailLoc = cursor.getString(cursor.getColumnIndex("photo_thumb_uri"));
                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                    // Created inside the loop, so allContacts stays null when the cursor is null
                    // or empty.
                    if (allContacts == null) allContacts = new Vector<>();

                    boolean newContact = true;
                    for (Contact contact : allContacts)
                        if (contact.id.equals(id))
                            newContact = false;
                    if (newContact) {
                        Contact contact = new Contact(name, id);
                        if (thumbNailLoc != null)
                            contact.setThumb(contentResolver, thumbNailLoc);
                        allContacts.add(contact);
                    }
                }
            }
            cursor.close();
        }
        contactsInitiated = true;
    }

    /**
     * Empties the temp and live result vectors in place without nulling them, and leaves
     * folderPage and allContacts untouched. MainActivity.searchPacks is a separate clone, so in
     * search mode the apps stay countable while folders and contacts count as zero until the next
     * filter pass.
     */
    public void clearVectors() {
        if (tempContacts != null)
            tempContacts.clear();
        if (tempFolders != null)
            tempFolders.clear();
        if (folders != null)
            folders.clear();
        if (contacts != null)
            contacts.clear();
        if (tempApps != null)
            tempApps.clear();
    }

    /**
     * Returns the live vector itself. publishResults later swaps in a new vector, so a reference
     * kept by a caller stops following later searches.
     */
    public Vector<Contact> getContacts() {
        return contacts;
    }

    @Override
    public Filter getFilter() {
        // One AppFilter is created lazily and reused. Its methods synchronize on that single
        // instance, so overlapping passes run one after another.
        if (filter == null) filter = new AppFilter();
        return filter;
    }

    /**
     * drawerMode 1 or 2 selects search mode; any other value selects normal mode, where contacts
     * always count as zero. Example: a search with 1 folder, 4 apps and 2 contacts returns 7.
     */
    @Override
    public int getItemCount() {
        int numContacts = 0;
        // Reset on each call so that a null source list counts as zero apps rather than keeping
        // the old count.
        numApps = 0;
        if (MainActivity.drawerMode != 1 && MainActivity.drawerMode != 2) {
            if (MainActivity.pacs != null)
                numApps = MainActivity.pacs.size();
            mode = MODE_NORMAL;
            // The first normal-mode count triggers the folder load; after that, only the size of
            // the folder page is read.
            if (folderPage == null)
                loadFolders();
            else numFolders = folderPage.folders.size();
        } else {
            mode = MODE_SEARCH;
            if (MainActivity.searchPacks != null)
                numApps = MainActivity.searchPacks.size();
            if (contacts != null)
                numContacts = contacts.size();
            if (folders != null)
                numFolders = folders.size();
        }
        // Cached here so getTotalItems can report the size without recounting.
        totalItems = numApps + numFolders + numContacts;
        return numApps + numFolders + numContacts;
    }

    /**
     * Returns the hashCode of the item at the position, chosen from the same list onBindViewHolder
     * uses, so a stable id follows the item rather than its slot. How unique these ids are depends
     * on the hashCode of the folder, app and contact classes.
     */
    @Override
    public long getItemId(int position) {
        // items are laid out as folders, then apps, then contacts
        if (position < numFolders) {
            if (mode == MODE_SEARCH && folders != null)
                return folders.get(position).hashCode();
            else if (folderPage != null)
                return folderPage.folders.get(position).hashCode();
        } else if (position >= numFolders && position < (numApps + numFolders)) {
            if (mode == MODE_SEARCH && (position - numFolders) < MainActivity.searchPacks.size())
                return MainActivity.searchPacks.get(position - numFolders).hashCode();
            else if ((position - numFolders) < MainActivity.pacs.size())
                return MainActivity.pacs.get(position - numFolders).hashCode();
        } else if ((position - numApps - numFolders) < contacts.size())
            return contacts.get(position - numApps - numFolders).hashCode();
        // Fallback for a position the backing lists do not cover: the position itself serves as
        // the id.
        return position;
    }

    public int getTotalItems() {
        return totalItems;
    }

    /**
     * Loads folder page 0 stored under the DRAWER key. A null result means zero folders.
     */
    public void loadFolders() {
        folderPage = SerializerTools.loadFolderSerializable(0, "DRAWER", activity);

        if (folderPage == null)
            numFolders = 0;
        else
            numFolders = folderPage.folders.size();
    }

    /**
     * First applies the grid settings (label visibility, icon size, font, weight, padding, colour)
     * to the recycled holder. It then fills the icon and label for the section the position falls
     * in, and finally applies the highlight and content description. The icon tag holds the
     * hashCode of the item last drawn, so rebinding a holder to the same item skips reloading its
     * image and label.
     */
    @Override
    public void onBindViewHolder(DrawerRecyclerListAdapter.ViewHolder holder, int position) {
        // The row keeps the position as an Integer tag and the label keeps it as a String tag.
        holder.view.setTag(position);
        holder.text.setTag("" + position);
        // Shadow with radius 1 and offset (0, 1), black at alpha 100 out of 255.
        holder.text.setShadowLayer(1, 0, 1, Color.argb(100, 0, 0, 0));

        if (!Properties.gridProp.showLabel)
            holder.text.setVisibility(View.GONE);

        // Only the width is compared. Width and height are both set to iconSize so the icon stays
        // square, and layout is requested only when the size actually changed.
        if (holder.icon.getLayoutParams().width != Properties.gridProp.iconSize) {
            holder.icon.getLayoutParams().width = Properties.gridProp.iconSize;
            holder.icon.getLayoutParams().height = Properties.gridProp.iconSize;

            holder.icon.requestLayout();
        }
        // setTextAppearance also resets the text colour, which is why labelColor is applied
        // further down, after this switch. An unknown code leaves whatever appearance the recycled
        // holder already had.
        switch (Properties.gridProp.fontSize) {
            case 'd': //Default
                TextViewCompat.setTextAppearance(holder.text, android.R.style.TextAppearance_DeviceDefault);
                break;
            case 's': //Small
                TextViewCompat.setTextAppearance(holder.text, android.R.style.TextAppearance_Small);
                break;
            case 'm': //Medium
                TextViewCompat.setTextAppearance(holder.text, android.R.style.TextAppearance_Medium);
                break;
            case 'l': //Large
                TextViewCompat.setTextAppearance(holder.text, android.R.style.TextAppearance_Large);
                break;
            case 't': //Tiny
                TextViewCompat.setTextAppearance(holder.text, android.R.style.TextAppearance_Small);
                // Tiny starts from the small appearance and then overrides the size with
                // numtodp(4).
                holder.text.setTextSize(Properties.numtodp(4, activity));
                break;
        }

        // Passing a null family keeps the default typeface and changes only its weight.
        if (Properties.gridProp.boldLabels)
            holder.text.setTypeface(null, Typeface.BOLD);
        else
            holder.text.setTypeface(null, Typeface.NORMAL);

        holder.view.setOnClickListener(onClickListener);
        holder.view.setOnLongClickListener(onLongClickListener);

        // Only the left padding is compared, because all four sides are always set to the same
        // value.
        if (holder.icon.getPaddingLeft() != Properties.gridProp.iconPadding)
            holder.icon.setPadding(Properties.gridProp.iconPadding,
                    Properties.gridProp.iconPadding,
                    Properties.gridProp.iconPadding,
                    Properties.gridProp.iconPadding);

        if (!Properties.gridProp.showLabel) {
            if (holder.text.getVisibility() != View.GONE)
                holder.text.setVisibility(View.GONE);
        } else {
            if (holder.text.getVisibility() != View.VISIBLE)
                holder.text.setVisibility(View.VISIBLE);
        }

        // Search mode forces labels visible even when showLabel is off, so that matches can be
        // read and highlighted.
        if(mode == MODE_SEARCH)
            holder.text.setVisibility(View.VISIBLE);

        holder.text.setTextColor(Properties.gridProp.labelColor);
        // Folder section: the index equals the position. In search mode it reads the filtered
        // folders; otherwise it reads the loaded page.
        if (position < numFolders) {
            holder.newBadgeIcon.setVisibility(View.GONE);

            if (mode == MODE_SEARCH && folders != null) {
                // A fresh holder has no tag. An existing tag is an Integer from an earlier bind,
                // which the cast unboxes.
                if (holder.icon.getTag() == null || (int) holder.icon.getTag() != folders.get(position).hashCode()) {
                    holder.icon.setTag(folders.get(position).hashCode());
                    holder.icon.setImageBitmap(folders.get(position).getFolderPreview(activity));
                    // The label is rewritten only inside the tag-change block and only when it
                    // differs. A highlighted label is a Spannable whose toString still equals the
                    // plain label, so the check still matches it.
                    if (holder.text.getText() != null && !holder.text.getText().toString().equals(folders.get(position).label))
                        holder.text.setText(folders.get(position).label);
                }
                // The badge is loaded on every bind, outside the tag check, so badge changes show
                // up even when the icon is reused.
                holder.badgeIcon.loadBadge(folders.get(position), activity);
            } else if (folderPage != null) {
                holder.badgeIcon.loadBadge(folderPage.folders.get(position), activity);

                if (holder.icon.getTag() == null || (int) holder.icon.getTag() != folderPage.folders.get(position).hashCode()) {
                    holder.icon.setTag(folderPage.folders.get(position).hashCode());
                    holder.icon.setImageBitmap(folderPage.folders.get(position).getFolderPreview(activity));
                    if (holder.text.getText() != null && !holder.text.getText().toString().equals(folderPage.folders.get(position).label))
                        holder.text.setText(folderPage.folders.get(position).label);
                }
            }
        } else if (position >= numFolders && position < (numApps + numFolders)) {
            if (mode == MODE_SEARCH && (position - numFolders) < MainActivity.searchPacks.size()) {
                // The new-app marker is shown only for an app flagged as new while the glow
                // setting is enabled. Otherwise it is hidden, so a recycled holder does not keep
                // the marker.
                if (MainActivity.searchPacks.get(position - numFolders).newApp && !Properties.gridProp.disableNewAppGlow) {
                    if (holder.newBadgeIcon.getVisibility() != View.VISIBLE)
                        holder.newBadgeIcon.setVisibility(View.VISIBLE);
                } else if (holder.newBadgeIcon.getVisibility() != View.GONE) {
                    holder.newBadgeIcon.setVisibility(View.GONE);
                }

                holder.badgeIcon.loadBadge(MainActivity.searchPacks.get(position - numFolders), activity);

                if (holder.icon.getTag() == null || (int) holder.icon.getTag() != MainActivity.searchPacks.get(position - numFolders).hashCode()) {
                    holder.icon.setTag(MainActivity.searchPacks.get(position - numFolders).hashCode());
                    holder.icon.setImageDrawable(MainActivity.searchPacks.get(position - numFolders).getCustomDrawerIcon(activity));
                    if (holder.text.getText() != null && !holder.text.getText().toString().equals(MainActivity.searchPacks.get(position - numFolders).getCustomLabel()))
                        holder.text.setText(MainActivity.searchPacks.get(position - numFolders).getCustomLabel());
                }
            } else if ((position - numFolders) < MainActivity.pacs.size()) {
                if (MainActivity.pacs.get(position - numFolders).newApp && !Properties.gridProp.disableNewAppGlow) {
                    if (holder.newBadgeIcon.getVisibility() != View.VISIBLE)
                        holder.newBadgeIcon.setVisibility(View.VISIBLE);
                } else if (holder.newBadgeIcon.getVisibility() != View.GONE) {
                    holder.newBadgeIcon.setVisibility(View.GONE);
                }

                holder.badgeIcon.loadBadge(MainActivity.pacs.get(position - numFolders), activity);

                if (holder.icon.getTag() == null || (int) holder.icon.getTag() != MainActivity.pacs.get(position - numFolders).hashCode()) {
                    holder.icon.setTag(MainActivity.pacs.get(position - numFolders).hashCode());
                    holder.icon.setImageDrawable(MainActivity.pacs.get(position - numFolders).getCustomDrawerIcon(activity));
                    if (holder.text.getText() != null && !holder.text.getText().toString().equals(MainActivity.pacs.get(position - numFolders).getCustomLabel()))
                        holder.text.setText(MainActivity.pacs.get(position - numFolders).getCustomLabel());
                }
            }
        } else if ((position - numApps - numFolders) < contacts.size()) {
            if (holder.badgeIcon.getVisibility() != View.GONE)
                holder.badgeIcon.setVisibility(View.GONE);
            if (holder.newBadgeIcon.getVisibility() != View.GONE)
                holder.newBadgeIcon.setVisibility(View.GONE);

            if (holder.icon.getTag() == null || (int) holder.icon.getTag() != contacts.get(position - numApps - numFolders).hashCode()) {
                holder.icon.setTag(contacts.get(position - numApps - numFolders).hashCode());

                // Contacts without a thumbnail get the default account-circle icon.
                if (contacts.get(position - numApps - numFolders).thumb != null)
                    holder.icon.setImageBitmap(contacts.get(position - numApps - numFolders).thumb);
                else
                    holder.icon.setImageResource(R.drawable.ic_action_account_circle);

                holder.text.setText(contacts.get(position - numApps - numFolders).name);
            }
            // Contacts get their content description here from the name. Folders and apps get
            // theirs after the highlight step.
            holder.view.setContentDescription(contacts.get(position - numApps - numFolders).name != null ? contacts.get(position - numApps - numFolders).name : "");
        }

        // The highlight is applied to the label set above for this item.
        if(search != null && holder.text != null) {
            // search is lowercased but not trimmed, so an empty query goes through the reset path
            // of setHighLightedText.
            setHighLightedText(holder.text, search);
        }

        // Folder and app descriptions come from the item's plain label rather than from the
        // TextView, so they are unaffected by whether the label was highlighted or left unchanged.
        // A null label becomes an empty string.
        if (position < numFolders) {
            String labelText = "";
            if (mode == MODE_SEARCH && folders != null)
                labelText = folders.get(position).label;
            else if (folderPage != null)
                labelText = folderPage.folders.get(position).label;

            holder.view.setContentDescription(labelText != null ? labelText : "");
        } else if (position >= numFolders && position < (numApps + numFolders)) {
            String labelText = "";
            if (mode == MODE_SEARCH && (position - numFolders) < MainActivity.searchPacks.size())
                labelText = MainActivity.searchPacks.get(position - numFolders).getCustomLabel();
            else if ((position - numFolders) < MainActivity.pacs.size())
                labelText = MainActivity.pacs.get(position - numFolders).getCustomLabel();

            holder.view.setContentDescription(labelText != null ? labelText : "");
        }
    }

    /**
     * Matches case-insensitively by lowercasing both strings with Locale.US, and highlights only
     * the first occurrence. Example: label "Google Maps" and query "ma" give ofs 7, so characters
     * 7 to 8, "Ma", get the background colour.
     */
    public void setHighLightedText(TextView tv, String textToHighlight) {
        String tvt = tv.getText().toString();

        if(textToHighlight == null || textToHighlight.isEmpty()) {
            // A null or empty query sets the plain text back, which removes any span left by an
            // earlier bind of this holder.
            tv.setText(tvt);
            return;
        }

        // indexOf returns -1 when the query does not occur in the label.
        int ofs = tvt.toLowerCase(Locale.US).indexOf(textToHighlight.toLowerCase(Locale.US));
        Spannable wordToSpan = new SpannableString(tvt);
        if(ofs != -1) {

            int[][] states = new int[][]{
                    new int[]{}
            };

            // the colors for the different states
            int[] colors = new int[]{
                    Color.BLUE
            };

            ColorStateList myList = new ColorStateList(states, colors);

            // The highlight background comes from the folder_white_transparent colour resource.
            int backColor = activity.getResources().getColor(R.color.folder_white_transparent);

            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the match outside the
            // span.
            wordToSpan.setSpan(new BackgroundColorSpan(backColor), ofs, ofs + textToHighlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(wordToSpan);
        } else {
            // No match: plain text is set so that a highlight from the holder's previous item does
            // not remain.
            tv.setText(tvt);
        }
    }

    /**
     * The order in which items are added decides their display order: label prefix matches come
     * first, then further matches, then hidden apps, and vectors are cleared rather than recreated
     * after the first pass.
     */
    private class AppFilter extends Filter {

        /**
         * This runs on the Filter's worker thread. It fills only the temp vectors; publishResults
         * copies them into the live lists on the UI thread, holding the same lock as this method, so
         * binding never sees a half-built result. The method returns null because the results
         * travel through fields rather than FilterResults.
         */
        @Override
        protected synchronized FilterResults performFiltering(CharSequence cs) {
            // cs must be non-null. startsWith and contains with an empty string are always true,
            // so an empty query matches every app and folder.
            search = cs.toString().toLowerCase();

            if (tempApps != null)
                tempApps.clear();
            else
                tempApps = new Vector<>();

            // First-letter mode adds apps whose label starts with the query. If package search is
            // on, it then adds apps whose package name or label starts with the query, skipping
            // any already present. Example: for "ca", "Calendar" matches but "Pocket Cast" does
            // not.
            if (Properties.gridProp.firstLetterSearch) {
                for (int a = 0; a < MainActivity.pacs.size(); a++)
                    if (MainActivity.pacs.get(a).getCustomLabel().toLowerCase().startsWith(search))
                        tempApps.add(MainActivity.pacs.get(a));
                for (int a = 0; a < MainActivity.pacs.size(); a++)
                    if (!Properties.gridProp.searchPackages || !(MainActivity.pacs.get(a).name.toLowerCase().startsWith(search)
                            || MainActivity.pacs.get(a).getCustomLabel().toLowerCase().startsWith(search)))
                        continue;
                    else if (!tempApps.contains(MainActivity.pacs.get(a)))
                        tempApps.add(MainActivity.pacs.get(a));
            } else {
                // Otherwise there are three passes: label prefix, then label substring for apps
                // not yet added, then, if package search is on, package name or label substring.
                // Example: for "ca", "Calendar" is listed before "Pocket Cast".
                for (int a = 0; a < MainActivity.pacs.size(); a++)
                    if (MainActivity.pacs.get(a).getCustomLabel().toLowerCase().startsWith(search))
                        tempApps.add(MainActivity.pacs.get(a));
                for (int a = 0; a < MainActivity.pacs.size(); a++)
                    if (tempApps.contains(MainActivity.pacs.get(a)))
                        continue;
                    else if (MainActivity.pacs.get(a).getCustomLabel().toLowerCase().contains(search))
                        tempApps.add(MainActivity.pacs.get(a));
                if (Properties.gridProp.searchPackages) {
                    for (int a = 0; a < MainActivity.pacs.size(); a++)
                        if (MainActivity.pacs.get(a).name.toLowerCase().contains(search)
                                || MainActivity.pacs.get(a).getCustomLabel().toLowerCase().contains(search))
                            if (!tempApps.contains(MainActivity.pacs.get(a)))
                                tempApps.add(MainActivity.pacs.get(a));
                }
            }
            // Hidden apps are searched only when that setting is on, and are appended after all
            // visible matches using the same prefix and substring rules.
            if (Properties.gridProp.searchHiddenApps) {
                if (Properties.gridProp.firstLetterSearch) {
                    for (int a = 0; a < MainActivity.hiddenPacs.size(); a++)
                        if (MainActivity.hiddenPacs.get(a).getCustomLabel().toLowerCase().startsWith(search))
                            tempApps.add(MainActivity.hiddenPacs.get(a));
                    for (int a = 0; a < MainActivity.hiddenPacs.size(); a++)
                        if (!Properties.gridProp.searchPackages || !(MainActivity.hiddenPacs.get(a).name.toLowerCase().startsWith(search)
                                || MainActivity.hiddenPacs.get(a).getCustomLabel().toLowerCase().startsWith(search)))
                            continue;
                        else if (!tempApps.contains(MainActivity.hiddenPacs.get(a)))
                            tempApps.add(MainActivity.hiddenPacs.get(a));
                } else {
                    for (int a = 0; a < MainActivity.hiddenPacs.size(); a++)
                        if (MainActivity.hiddenPacs.get(a).getCustomLabel().toLowerCase().startsWith(search))
                            tempApps.add(MainActivity.hiddenPacs.get(a));
                    for (int a = 0; a < MainActivity.hiddenPacs.size(); a++)
                        if (tempApps.contains(MainActivity.hiddenPacs.get(a)))
                            continue;
                        else if (MainActivity.hiddenPacs.get(a).getCustomLabel().toLowerCase().contains(search))
                            tempApps.add(MainActivity.hiddenPacs.get(a));
                    for (int a = 0; a < MainActivity.hiddenPacs.size(); a++) {
                        if (Properties.gridProp.searchPackages) {
                            if (!tempApps.contains(MainActivity.hiddenPacs.get(a)) && (MainActivity.hiddenPacs.get(a).name.toLowerCase().contains(search)
                                    || MainActivity.hiddenPacs.get(a).getCustomLabel().toLowerCase().contains(search)))
                                tempApps.add(MainActivity.hiddenPacs.get(a));
                        } else if (!tempApps.contains(MainActivity.hiddenPacs.get(a)) && MainActivity.hiddenPacs.get(a).getCustomLabel().toLowerCase().contains(search))
                            tempApps.add(MainActivity.hiddenPacs.get(a));
                    }
                }
            }

            // Folders are filtered only once a folder page has been loaded, which getItemCount
            // does in normal mode.
            if(folderPage != null) {
                if (tempFolders != null)
                    tempFolders.clear();
                else
                    tempFolders = new Vector<>();

                // First-letter mode keeps only folders whose label starts with the query.
                if (Properties.gridProp.firstLetterSearch) {
                    for (int a = 0; a < folderPage.folders.size(); a++)
                        if (folderPage.folders.get(a).label.toLowerCase().startsWith(search))
                            tempFolders.add(folderPage.folders.get(a));
                } else {
                    // Label prefix matches first, then substring matches. The contains checks keep
                    // each folder from being added twice.
                    for (int a = 0; a < folderPage.folders.size(); a++)
                        if (folderPage.folders.get(a).label.toLowerCase().startsWith(search))
                            if (!tempFolders.contains(folderPage.folders.get(a)))
                                tempFolders.add(folderPage.folders.get(a));
                    for (int a = 0; a < folderPage.folders.size(); a++)
                        if (tempFolders.contains(folderPage.folders.get(a)))
                            continue;
                        else if (folderPage.folders.get(a).label.toLowerCase().contains(search))
                            tempFolders.add(folderPage.folders.get(a));
                }
            }

            // Contacts are read the first time a search needs them, on the filter's worker thread
            // rather than the UI thread.
            if (Properties.gridProp.searchContacts) {
                if (!contactsInitiated) {
                    initContacts();
                }
                if (tempContacts != null)
                    tempContacts.clear();
                else
                    tempContacts = new Vector<>();
                // An empty query yields no contacts, even though it matches every app and folder.
                if (!search.equals("")) {
                    if (allContacts != null) {
                        // Same prefix-then-substring rule as apps, applied to contact names. The
                        // name must be non-null for lowercasing to succeed.
                        if (Properties.gridProp.firstLetterSearch) {
                            for (int a = 0; a < allContacts.size(); a++)
                                if (allContacts.get(a).name.toLowerCase().startsWith(search))
                                    tempContacts.add(allContacts.get(a));
                        } else {
                            for (int a = 0; a < allContacts.size(); a++)
                                if (allContacts.get(a).name.toLowerCase().startsWith(search))
                                    tempContacts.add(allContacts.get(a));
                            for (int a = 0; a < allContacts.size(); a++)
                                if (tempContacts.contains(allContacts.get(a)))
                                    continue;
                                else if (allContacts.get(a).name.toLowerCase().contains(search))
                                    tempContacts.add(allContacts.get(a));
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Does nothing while MainActivity.updatingGrid is true, so the results of that pass are
         * never shown. Otherwise drawerMode 2 switches getItemCount into search mode before the
         * view is notified.
         */
        @Override
        protected synchronized void publishResults(CharSequence cs, FilterResults fr) {
            if (!MainActivity.updatingGrid) {
                MainActivity.drawerMode = 2;

                if (tempApps != null) {
                    // For reverse-alphabetical, usage and install-date sorting, the matches go
                    // through SortTool.sortStringExchange. For any other sort method they keep the
                    // match order built above.
                    if (Properties.gridProp.sortMethod == SortTool.SORT_BY_ALPH_REV || Properties.gridProp.sortMethod == SortTool.SORT_BY_USAGE || Properties.gridProp.sortMethod == SortTool.SORT_BY_INSTALL_DATE)
                        SortTool.sortStringExchange(tempApps);
                    // The clones keep the displayed lists separate from the temp vectors, which
                    // the next pass clears and refills.
                    MainActivity.searchPacks = (Vector<Pac>) tempApps.clone();
                }
                if (tempContacts != null) {
                    contacts = (Vector<Contact>) tempContacts.clone();
                }
                if (tempFolders != null) {
                    folders = (Vector<FolderSerializableItem>) tempFolders.clone();
                }
                // A full refresh; with stable ids, RecyclerView can keep the rows whose item ids
                // did not change.
                notifyDataSetChanged();
            }
        }

    }
}
