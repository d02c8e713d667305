/*
 * Feeds the app drawer's RecyclerView one grid of folders, apps and contacts, and filters that
 * grid as the user types a search. Each position falls into one of three consecutive ranges:
 * folders, then apps, then contacts. getItemCount recomputes the range sizes on every call. It
 * reads the full lists in normal mode, or the filtered lists in search mode, which it selects when
 * MainActivity.drawerMode is 1 or 2. AppFilter builds filtered vectors in performFiltering;
 * publishResults then copies them into the shown fields, sets drawerMode to 2 and refreshes the
 * adapter.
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

public class DrawerRecyclerGridAdapter extends RecyclerView.Adapter<DrawerRecyclerGridAdapter.ViewHolder> implements Filterable {

    /**
     * mode records which lists getItemCount chose. getItemId and onBindViewHolder read it together
     * with numApps and numFolders, so they rely on getItemCount having already run for the current
     * data.
     */
    private final int MODE_SEARCH = 1;
    private final int MODE_NORMAL = 0;
    private View.OnClickListener onClickListener;
    private View.OnLongClickListener onLongClickListener;
    private AppFilter filter;
    MainActivity activity;
    /**
     * Cached total from the last getItemCount call; getTotalItems returns it without recounting.
     */
    private int totalItems;
    /**
     * Range boundaries for positions. Example: with numFolders 3 and numApps 10, positions 0-2 are
     * folders, 3-12 are apps and 13 onward are contacts.
     */
    int numApps, numFolders;
    private int mode;
    /**
     * Unfiltered drawer folders, loaded lazily by loadFolders; folders holds the filtered subset
     * that is shown in search mode.
     */
    FolderSerializable folderPage;
    Vector<FolderSerializableItem> folders;
    /**
     * allContacts caches every phone contact once, deduplicated by id. tempContacts is rebuilt on
     * each filter pass, and contacts is the published copy that binding reads.
     */
    private Vector<Contact> allContacts, tempContacts, contacts;
    /**
     * Set after the first contact query, so the contacts provider is queried at most once per
     * adapter.
     */
    private boolean contactsInitiated;
    /**
     * tempApps and tempFolders are written only by performFiltering and are copied out in
     * publishResults.
     */
    private Vector<Pac> tempApps;
    private Vector<FolderSerializableItem> tempFolders;
    /**
     * Lowercased text of the last filter constraint; onBindViewHolder highlights it in labels once
     * it is non-null.
     */
    String search;

    DrawerRecyclerGridAdapter(MainActivity activity) {
        this.activity = activity;
        // The same two listener instances are attached to every cell in onBindViewHolder.
        onClickListener = new DrawerClickListener(activity);
        onLongClickListener = new DrawerLongClickListener(activity);
        // Stable ids require getItemId to return the same value for the same item across
        // refreshes; it uses each item's hashCode for this.
        setHasStableIds(true);
    }

    /**
     * Caches the child views of one grid_item cell so binding does not repeat findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        BadgeIcon badgeIcon;
        Button newBadgeIcon;
        TextView text;
        View view;

        public ViewHolder(View v) {
            super(v);
            text = (TextView) v.findViewById(R.id.icon_text);
            icon = (ImageView) v.findViewById(R.id.icon_image);
            badgeIcon = (BadgeIcon) v.findViewById(R.id.badge);
            newBadgeIcon = (Button) v.findViewById(R.id.newappbadge);
            view = v;
            // Every icon gets the circular background once, at holder creation; binding only
            // changes the image and padding.
            icon.setBackgroundResource(R.drawable.circle_button);
            view.setClickable(true);
        }
    }


    private void initContacts() {

        ContentResolver cr = activity.getContentResolver();
        // The Phone data URI returns one row per phone number, so a contact with several numbers
        // comes back several times.
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        if (cur != null) {
            // Positions the cursor before the first row so the moveToNext loop starts at row 0.
            cur.moveToPosition(-1);
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    String photoUri = cur.getString(cur.
                            getColumnIndex("photo_thumb_uri"));
                    String contactId = cur.getString(cur
                            .getColumnIndex("contact_id"));

                    String contactName = cur.getString(cur.getColumnIndex(
                            "display_name"));

                    // Created on the first row only, so allContacts stays null when the query
                    // returns no rows, and filtering then skips contacts.
                    if (allContacts == null)
                        allContacts = new Vector<Contact>();

                    // a contact with several phone numbers appears in several rows
                    boolean newContact = true;
                    // Linear scan over the contacts already kept. A repeated contact_id is skipped
                    // and keeps the name and photo of its first row.
                    for (Contact k : allContacts) {
                        if (k.id.equals(contactId))
                            newContact = false;
                    }
                    if (newContact) {
                        Contact cont = new Contact(contactName, contactId);
                        if (photoUri != null) {
                            // The thumbnail is loaded only when the row has a photo URI; binding
                            // falls back to a generic account icon when thumb is null.
                            cont.setThumb(cr, photoUri);
                        }
                        allContacts.add(cont);

                    }

                }
            }

            cur.close();
        }

        // Set even when the query returns null, so a failed or empty query is not retried later.
        contactsInitiated = true;

    }

    /**
     * Empties the filtered and shown vectors in place but leaves allContacts and folderPage
     * loaded. It does not notify the adapter, so the caller must refresh the grid afterwards.
     */
    public void clearVectors() {
        if (tempContacts != null)
            tempContacts.clear();

        if (tempFolders != null)
            tempFolders.clear();


        if (folders != null) {
            folders.clear();
        }
        if (contacts != null)
            contacts.clear();

        if (tempApps != null)
            tempApps.clear();

    }


    public Vector<Contact> getContacts() {
        return contacts;
    }

    /**
     * One AppFilter is created lazily and reused, so its synchronized methods share a single lock.
     */
    public Filter getFilter() {
        if (filter == null) {
            filter = new AppFilter();
        }
        return filter;
    }

    // items are laid out as folders first, then apps, then contacts
    @Override
    public int getItemCount() {
        // count holds the contact total. It stays 0 in normal mode, so contacts appear only during
        // a search.
        int count = 0;
        numApps = 0;

        // Any drawerMode other than 1 or 2 selects the full lists from MainActivity.pacs and
        // folderPage.
        if (MainActivity.drawerMode != 1 && MainActivity.drawerMode != 2) {
            if (MainActivity.pacs != null)
                numApps = MainActivity.pacs.size();

            mode = MODE_NORMAL;

            // The first call loads the folder page; later calls reuse the loaded page and only
            // read its size.
            if (folderPage == null) {
                loadFolders();
            } else {
                numFolders = folderPage.folders.size();
            }
        } else {
            mode = MODE_SEARCH;
            // In search mode numApps comes from MainActivity.searchPacks, which publishResults
            // sets to a clone of the filtered apps.
            if (MainActivity.searchPacks != null)
                numApps = MainActivity.searchPacks.size();

            if (contacts != null)
                count = contacts.size();

            // When folders is still null, numFolders keeps whatever value an earlier call left in
            // it.
            if (folders != null)
                numFolders = folders.size();
        }

        // Example: 2 matching folders, 5 matching apps and 1 contact give 8 items, and the contact
        // sits at position 7.
        totalItems = numApps + numFolders + count;
        return totalItems;
    }

    @Override
    public long getItemId(int i) {
        // Returns the hashCode of whichever item binding would show at position i, using the same
        // range tests as onBindViewHolder.
        if (i < numFolders) {
            if (mode == MODE_SEARCH && folders != null)
                return folders.get(i).hashCode();
            if (folderPage != null)
                return folderPage.folders.get(i).hashCode();
        } else if (i >= numFolders && i < numApps + numFolders) {
            // The size checks keep a position from reaching past a list that has shrunk since the
            // last count.
            if (mode == MODE_SEARCH && i - numFolders < MainActivity.searchPacks.size())
                return MainActivity.searchPacks.get(i - numFolders).hashCode();
            if (i - numFolders < MainActivity.pacs.size())
                return MainActivity.pacs.get(i - numFolders).hashCode();
        } else if (i - numApps - numFolders < contacts.size()) {
            return contacts.get(i - numApps - numFolders).hashCode();
        }
        // Falls back to the position itself when no list covers i.
        return i;
    }

    public int getTotalItems() {
        return totalItems;
    }

    /**
     * Reads the stored drawer folder page through SerializerTools. A null result leaves zero
     * folder positions, and getItemCount then tries loading again on its next call.
     */
    public void loadFolders() {
        folderPage = SerializerTools.loadFolderSerializable(0, "DRAWER", activity);

        if (folderPage == null) {
            numFolders = 0;
            return;
        }

        numFolders = folderPage.folders.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int i) {
        // Stores the position on the root view and on the label, so code that receives the view
        // can recover which item it holds.
        viewHolder.view.setTag(i);
        viewHolder.text.setTag(i + "");

        // fontSize codes pick a platform text appearance. Any other code leaves the current
        // appearance unchanged.
        switch (Properties.gridProp.fontSize) {
            case 't':
                TextViewCompat.setTextAppearance(viewHolder.text, android.R.style.TextAppearance_Small);
                // 't' starts from the small appearance and then overrides its size with a value
                // from Properties.numtodp.
                viewHolder.text.setTextSize(Properties.numtodp(4, activity));
                break;
            case 's':
                TextViewCompat.setTextAppearance(viewHolder.text, android.R.style.TextAppearance_Small);
                break;
            case 'm':
                TextViewCompat.setTextAppearance(viewHolder.text, android.R.style.TextAppearance_Medium);
                break;
            case 'l':
                TextViewCompat.setTextAppearance(viewHolder.text, android.R.style.TextAppearance_Large);
                break;
            case 'd':
                TextViewCompat.setTextAppearance(viewHolder.text, android.R.style.TextAppearance_DeviceDefault);
                break;
        }

        if (Properties.gridProp.boldLabels) {
            viewHolder.text.setTypeface(null, Typeface.BOLD);
        } else {
            viewHolder.text.setTypeface(null, Typeface.NORMAL);
        }

        // Draws a faint dark shadow under every label, whatever the label color.
        viewHolder.text.setShadowLayer(1, 0, 1, Color.argb(100, 0, 0, 0));

        if (!Properties.gridProp.showLabel) {
            viewHolder.text.setVisibility(View.GONE);
        }

        // The icon is resized only when its width differs from the configured size, which avoids a
        // layout pass on every bind.
        if (viewHolder.icon.getLayoutParams().width != Properties.gridProp.iconSize) {
            viewHolder.icon.getLayoutParams().width = Properties.gridProp.iconSize;
            viewHolder.icon.getLayoutParams().height = Properties.gridProp.iconSize;
            viewHolder.icon.requestLayout();
        }


        viewHolder.view.setOnClickListener(onClickListener);

        viewHolder.view.setOnLongClickListener(onLongClickListener);


        // Padding is compared on the left side only, since it is always set equally on all four
        // sides.
        if (viewHolder.icon.getPaddingLeft() != Properties.gridProp.iconPadding) {
            viewHolder.icon.setPadding(Properties.gridProp.iconPadding, Properties.gridProp.iconPadding, Properties.gridProp.iconPadding, Properties.gridProp.iconPadding);

        }

        // Recycled holders may carry the visibility of an earlier binding, so the label is set
        // visible again when labels are enabled.
        if (!Properties.gridProp.showLabel) {
            if (viewHolder.text.getVisibility() != View.GONE)
                viewHolder.text.setVisibility(View.GONE);
        } else {
            if (viewHolder.text.getVisibility() != View.VISIBLE)
                viewHolder.text.setVisibility(View.VISIBLE);
        }

        // Search results always show their labels, even when labels are hidden in the normal grid,
        // so the highlighted match stays visible.
        if (mode == MODE_SEARCH) {
            viewHolder.text.setVisibility(View.VISIBLE);
        }

        viewHolder.text.setTextColor(Properties.gridProp.labelColor);

        // Folder range. The new-app marker never applies to folders, so it is hidden here.
        if (i < numFolders) {
            viewHolder.newBadgeIcon.setVisibility(View.GONE);
            if (mode == MODE_SEARCH && folders != null) {
                // The icon tag stores the bound item's hashCode. Preview, image and label are
                // reloaded only when a recycled holder showed a different item, which skips
                // building a folder preview again on repeated binds.
                if (viewHolder.icon.getTag() == null || (int) viewHolder.icon.getTag() != folders.get(i).hashCode()) {
                    viewHolder.icon.setTag(folders.get(i).hashCode());
                    viewHolder.icon.setImageBitmap(folders.get(i).getFolderPreview(activity));
                    // The label is written only when it differs from the text already shown.
                    if (viewHolder.text.getText() != null && !viewHolder.text.getText().toString().equals(folders.get(i).label))
                        viewHolder.text.setText(folders.get(i).label);
                }

                // In the search branch the badge is refreshed on every bind, outside the tag
                // check, so a changed badge count appears even when the icon is cached.
                viewHolder.badgeIcon.loadBadge(folders.get(i), activity);
            } else if (folderPage != null) {
                viewHolder.badgeIcon.loadBadge(folderPage.folders.get(i), activity);
                if (viewHolder.icon.getTag() == null || (int) viewHolder.icon.getTag() != folderPage.folders.get(i).hashCode()) {
                    viewHolder.icon.setTag(folderPage.folders.get(i).hashCode());
                    viewHolder.icon.setImageBitmap(folderPage.folders.get(i).getFolderPreview(activity));
                    if (viewHolder.text.getText() != null && !viewHolder.text.getText().toString().equals(folderPage.folders.get(i).label))
                        viewHolder.text.setText(folderPage.folders.get(i).label);
                }
            }
        } else if (i >= numFolders && i < numApps + numFolders) {
            // App range in search mode. The index is the position minus numFolders; for example,
            // position 4 with 3 folders is searchPacks entry 1.
            if (mode == MODE_SEARCH && i - numFolders < MainActivity.searchPacks.size()) {
                // The new-app marker shows only for apps flagged newApp while the glow setting is
                // not disabled.
                if (MainActivity.searchPacks.get(i - numFolders).newApp && !Properties.gridProp.disableNewAppGlow) {
                    if (viewHolder.newBadgeIcon.getVisibility() != View.VISIBLE)
                        viewHolder.newBadgeIcon.setVisibility(View.VISIBLE);
                } else {
                    if (viewHolder.newBadgeIcon.getVisibility() != View.GONE)
                        viewHolder.newBadgeIcon.setVisibility(View.GONE);
                }

                viewHolder.badgeIcon.loadBadge(MainActivity.searchPacks.get(i - numFolders), activity);
                if (viewHolder.icon.getTag() == null || (int) viewHolder.icon.getTag() != MainActivity.searchPacks.get(i - numFolders).hashCode()) {
                    viewHolder.icon.setTag(MainActivity.searchPacks.get(i - numFolders).hashCode());
                    viewHolder.icon.setImageDrawable(MainActivity.searchPacks.get(i - numFolders).getCustomDrawerIcon(activity));
                    if (viewHolder.text.getText() != null && !viewHolder.text.getText().toString().equals(MainActivity.searchPacks.get(i - numFolders).getCustomLabel()))
                        viewHolder.text.setText(MainActivity.searchPacks.get(i - numFolders).getCustomLabel());
                }
            } else if (i - numFolders < MainActivity.pacs.size()) {
                // Normal-mode app branch, with the same marker, badge and cached-icon logic run
                // against MainActivity.pacs.
                if (MainActivity.pacs.get(i - numFolders).newApp && !Properties.gridProp.disableNewAppGlow) {
                    if (viewHolder.newBadgeIcon.getVisibility() != View.VISIBLE)
                        viewHolder.newBadgeIcon.setVisibility(View.VISIBLE);
                } else {
                    if (viewHolder.newBadgeIcon.getVisibility() != View.GONE)
                        viewHolder.newBadgeIcon.setVisibility(View.GONE);
                }

                viewHolder.badgeIcon.loadBadge(MainActivity.pacs.get(i - numFolders), activity);
                if (viewHolder.icon.getTag() == null || (int) viewHolder.icon.getTag() != MainActivity.pacs.get(i - numFolders).hashCode()) {
                    viewHolder.icon.setTag(MainActivity.pacs.get(i - numFolders).hashCode());
                    viewHolder.icon.setImageDrawable(MainActivity.pacs.get(i - numFolders).getCustomDrawerIcon(activity));
                    if (viewHolder.text.getText() != null && !viewHolder.text.getText().toString().equals(MainActivity.pacs.get(i - numFolders).getCustomLabel()))
                        viewHolder.text.setText(MainActivity.pacs.get(i - numFolders).getCustomLabel());
                }
            }
        } else if (i - numApps - numFolders < contacts.size()) {
            // Contacts have no badge or new-app marker, so both are hidden for this range.
            if (viewHolder.badgeIcon.getVisibility() != View.GONE)
                viewHolder.badgeIcon.setVisibility(View.GONE);

            if (viewHolder.newBadgeIcon.getVisibility() != View.GONE)
                viewHolder.newBadgeIcon.setVisibility(View.GONE);

            // Example: with 3 folders and 10 apps, position 14 binds contacts entry 1, since 14 -
            // 10 - 3 = 1.
            if (viewHolder.icon.getTag() == null || (int) viewHolder.icon.getTag() != contacts.get(i - numApps - numFolders).hashCode()) {
                viewHolder.icon.setTag(contacts.get(i - numApps - numFolders).hashCode());
                if (contacts.get(i - numApps - numFolders).thumb != null) {
                    viewHolder.icon.setImageBitmap(contacts.get(i - numApps - numFolders).thumb);
                } else {
                    viewHolder.icon.setImageResource(R.drawable.ic_action_account_circle);
                }
                viewHolder.text.setText(contacts.get(i - numApps - numFolders).name);
            }
            // A null contact name becomes an empty content description rather than null.
            viewHolder.view.setContentDescription(contacts.get(i - numApps - numFolders).name != null ? contacts.get(i - numApps - numFolders).name : "");
        }

        // A highlight span is built from the label text set above for this item.
        if (search != null) {
            if (viewHolder.text != null)
                setHighLightedText(viewHolder.text, search);
        }
        // Folders and apps get their label as content description here, matching the contact case
        // above.
        if (i < numFolders) {
            String label = "";

            if (mode == MODE_SEARCH && folders != null)
                label = folders.get(i).label;
            else if (folderPage != null)
                label = folderPage.folders.get(i).label;

            viewHolder.view.setContentDescription(label != null ? label : "");
        } else if (i >= numFolders && i < numApps + numFolders) {
            String label = "";
            if (mode == MODE_SEARCH && i - numFolders < MainActivity.searchPacks.size()) {
                label = MainActivity.searchPacks.get(i - numFolders).getCustomLabel();
            } else if (i - numFolders < MainActivity.pacs.size()) {
                label = MainActivity.pacs.get(i - numFolders).getCustomLabel();
            }
            viewHolder.view.setContentDescription(label != null ? label : "");
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view_layout = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.grid_item, viewGroup, false);
        return new ViewHolder(view_layout);
    }

    /**
     * Highlights the first case-insensitive match of the search text in the label. Example: label
     * "Calendar" with search "len" gives ofs 2 and ofe 5, so "len" gets the background color. Any
     * previous span is dropped because the text is rebuilt from a plain String.
     */
    public void setHighLightedText(TextView tv, String textToHighlight) {
        String tvt = tv.getText().toString();
        if (textToHighlight != null && !textToHighlight.isEmpty()) {
            int ofs = tvt.toLowerCase(Locale.US).indexOf(textToHighlight.toLowerCase(Locale.US));
            // ofe is computed before the -1 test, but it is used only after a match is confirmed.
            int ofe = textToHighlight.length() + ofs;
            if (ofs != -1) {
                Spannable spannableString = new SpannableString(tvt);
                ColorStateList blueColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{Color.BLUE});
                int color = activity.getResources().getColor(R.color.folder_white_transparent);

                // The background color comes from the folder_white_transparent resource; the
                // inclusive flags make the span cover both ends of the match range.
                spannableString.setSpan(new BackgroundColorSpan(color), ofs, ofe, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                tv.setText(spannableString);
                return;
            }
            // With no match, or with an empty search, the label is reset to plain text, which
            // clears a highlight left by an earlier bind.
            tv.setText(tvt);
            return;
        }
        tv.setText(tvt);
    }

    /**
     * Filters apps, folders and contacts against the constraint. performFiltering runs on the
     * Filter's worker thread and fills only the temp vectors; publishResults runs on the main
     * thread and copies them into the fields that binding reads. Results travel through these
     * fields, not through FilterResults.
     */
    private class AppFilter extends Filter {

        @Override
        protected synchronized FilterResults performFiltering(CharSequence constraint) {
            // The constraint is lowercased once here and compared with lowercased labels and names
            // below, so matching ignores case.
            search = constraint.toString().toLowerCase();
            String checkSearch;

            // The temp vector is reused across passes and cleared first, so results from an
            // earlier query never carry over.
            if (tempApps != null)
                tempApps.clear();
            else
                tempApps = new Vector<>();

            // First-letter mode keeps only prefix matches: labels first, then package names when
            // searchPackages is on. An empty search matches every app, because every string starts
            // with "".
            if (Properties.gridProp.firstLetterSearch) {

                for (int i = 0; i < MainActivity.pacs.size(); i++) {
                    if (MainActivity.pacs.get(i).getCustomLabel().toLowerCase().startsWith(search)) {
                        tempApps.add(MainActivity.pacs.get(i));
                    }
                }


                // The contains check stops an app already added by its label from being added
                // again by its package name.
                for (int i = 0; i < MainActivity.pacs.size(); i++) {

                    checkSearch = MainActivity.pacs.get(i).name;
                    if (Properties.gridProp.searchPackages && (checkSearch.toLowerCase().startsWith(search) || MainActivity.pacs.get(i).getCustomLabel().toLowerCase().startsWith(search)) && !tempApps.contains(MainActivity.pacs.get(i))) {
                        tempApps.add(MainActivity.pacs.get(i));
                    }

                }

                // Hidden apps are searched only when the setting is on, and in the same order:
                // label prefixes, then package names.
                if (Properties.gridProp.searchHiddenApps) {


                    for (int i = 0; i < MainActivity.hiddenPacs.size(); i++) {
                        if (MainActivity.hiddenPacs.get(i).getCustomLabel().toLowerCase().startsWith(search)) {
                            tempApps.add(MainActivity.hiddenPacs.get(i));
                        }
                    }

                    for (int i = 0; i < MainActivity.hiddenPacs.size(); i++) {

                        checkSearch = MainActivity.hiddenPacs.get(i).name;
                        if (Properties.gridProp.searchPackages && (checkSearch.toLowerCase().startsWith(search) || MainActivity.hiddenPacs.get(i).getCustomLabel().toLowerCase().startsWith(search)) && !tempApps.contains(MainActivity.hiddenPacs.get(i))) {
                            tempApps.add(MainActivity.hiddenPacs.get(i));
                        }

                    }
                }
            } else {
                // Substring mode adds label prefix matches first, then label substring matches, so
                // apps starting with the query come before those that only contain it. Example:
                // "cal" lists "Calendar" before "Local".
                for (int i = 0; i < MainActivity.pacs.size(); i++) {
                    if (MainActivity.pacs.get(i).getCustomLabel().toLowerCase().startsWith(search)) {
                        tempApps.add(MainActivity.pacs.get(i));
                    }
                }


                for (int i = 0; i < MainActivity.pacs.size(); i++) {
                    checkSearch = MainActivity.pacs.get(i).getCustomLabel();
                    if (!tempApps.contains(MainActivity.pacs.get(i)) && checkSearch.toLowerCase().contains(search)) {
                        tempApps.add(MainActivity.pacs.get(i));
                    }

                }

                // Package-name substring matches are appended last, and only when searchPackages
                // is on.
                if (Properties.gridProp.searchPackages) {

                    for (int i = 0; i < MainActivity.pacs.size(); i++) {
                        checkSearch = MainActivity.pacs.get(i).name;
                        if ((checkSearch.toLowerCase().contains(search) || MainActivity.pacs.get(i).getCustomLabel().toLowerCase().contains(search)) && !tempApps.contains(MainActivity.pacs.get(i))) {
                            tempApps.add(MainActivity.pacs.get(i));
                        }

                    }
                }
                // Hidden apps follow the same prefix-then-substring ordering and are appended
                // after all visible apps.
                if (Properties.gridProp.searchHiddenApps) {

                    for (int i = 0; i < MainActivity.hiddenPacs.size(); i++) {
                        if (MainActivity.hiddenPacs.get(i).getCustomLabel().toLowerCase().startsWith(search)) {
                            tempApps.add(MainActivity.hiddenPacs.get(i));
                        }
                    }

                    for (int i = 0; i < MainActivity.hiddenPacs.size(); i++) {
                        checkSearch = MainActivity.hiddenPacs.get(i).getCustomLabel();

                        if (!tempApps.contains(MainActivity.hiddenPacs.get(i)) && checkSearch.toLowerCase().contains(search)) {
                            tempApps.add(MainActivity.hiddenPacs.get(i));
                        }

                    }

                    for (int i = 0; i < MainActivity.hiddenPacs.size(); i++) {
                        checkSearch = MainActivity.hiddenPacs.get(i).name;
                        if (Properties.gridProp.searchPackages) {
                            if (!tempApps.contains(MainActivity.hiddenPacs.get(i)) && (checkSearch.toLowerCase().contains(search) || MainActivity.hiddenPacs.get(i).getCustomLabel().toLowerCase().contains(search))) {
                                tempApps.add(MainActivity.hiddenPacs.get(i));
                            }
                        } else {
                            checkSearch = MainActivity.hiddenPacs.get(i).getCustomLabel();

                            if (!tempApps.contains(MainActivity.hiddenPacs.get(i)) && checkSearch.toLowerCase().contains(search)) {
                                tempApps.add(MainActivity.hiddenPacs.get(i));
                            }
                        }

                    }
                }
            }

            // Folders are filtered only after folderPage is loaded; otherwise tempFolders keeps
            // its earlier contents.
            if (folderPage != null) {
                if (tempFolders != null)
                    tempFolders.clear();
                else
                    tempFolders = new Vector<>();
                // Folder matching mirrors app matching: prefix only in first-letter mode,
                // otherwise prefix matches followed by substring matches without duplicates.
                if (Properties.gridProp.firstLetterSearch) {
                    for (int i = 0; i < folderPage.folders.size(); i++) {
                        checkSearch = folderPage.folders.get(i).label;

                        if (checkSearch.toLowerCase().startsWith(search)) {
                            tempFolders.add(folderPage.folders.get(i));
                        }

                    }
                } else {
                    for (int i = 0; i < folderPage.folders.size(); i++) {
                        if (folderPage.folders.get(i).label.toLowerCase().startsWith(search) && !tempFolders.contains(folderPage.folders.get(i))) {
                            tempFolders.add(folderPage.folders.get(i));
                        }
                    }

                    for (int i = 0; i < folderPage.folders.size(); i++) {
                        if (!tempFolders.contains(folderPage.folders.get(i))) {
                            checkSearch = folderPage.folders.get(i).label;

                            if (checkSearch.toLowerCase().contains(search)) {
                                tempFolders.add(folderPage.folders.get(i));
                            }
                        }
                    }
                }
            }

            // Contacts are searched only when enabled, and the provider is queried on the first
            // search that needs them.
            if (Properties.gridProp.searchContacts) {

                if (!contactsInitiated) {
                    initContacts();
                }

                if (tempContacts != null)
                    tempContacts.clear();
                else
                    tempContacts = new Vector<>();
                // An empty search yields no contacts, unlike apps and folders, which all match an
                // empty prefix.
                if (!search.equals("")) {
                    if (allContacts != null) {
                        // Both branches add name prefix matches first; the substring branch then
                        // appends the remaining names that contain the query.
                        if (Properties.gridProp.firstLetterSearch) {
                            for (int i = 0; i < allContacts.size(); i++) {

                                if (allContacts.get(i).name.toLowerCase().startsWith(search)) {
                                    tempContacts.add(allContacts.get(i));
                                }
                            }
                        } else {
                            for (int i = 0; i < allContacts.size(); i++) {

                                if (allContacts.get(i).name.toLowerCase().startsWith(search)) {
                                    tempContacts.add(allContacts.get(i));
                                }
                            }

                            for (int i = 0; i < allContacts.size(); i++) {
                                if (!tempContacts.contains(allContacts.get(i))) {
                                    if (allContacts.get(i).name.toLowerCase().contains(search)) {
                                        tempContacts.add(allContacts.get(i));
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected synchronized void publishResults(CharSequence constraint, FilterResults results) {
            // While MainActivity.updatingGrid is set, the results are not published, and the shown
            // lists stay as they were.
            if (!MainActivity.updatingGrid) {
                // drawerMode 2 makes getItemCount switch to the filtered lists on its next call.
                MainActivity.drawerMode = 2;

                if (tempApps != null) {

                    // Only these three sort methods get SortTool.sortStringExchange applied to the
                    // matches; the others keep the match order built above.
                    if (Properties.gridProp.sortMethod == SortTool.SORT_BY_ALPH_REV || Properties.gridProp.sortMethod == SortTool.SORT_BY_USAGE
                            || Properties.gridProp.sortMethod == SortTool.SORT_BY_INSTALL_DATE) {
                        SortTool.sortStringExchange(tempApps);
                    }
                    // A clone is published so that the next performFiltering, which clears
                    // tempApps on the worker thread, cannot change the list the grid is showing.
                    MainActivity.searchPacks = (Vector<Pac>) tempApps.clone();
                }

                if (tempContacts != null)
                    contacts = (Vector<Contact>) tempContacts.clone();

                if (tempFolders != null) {
                    folders = (Vector<FolderSerializableItem>) tempFolders.clone();
                }

                // A full refresh is needed because any of the three ranges may have changed size.
                notifyDataSetChanged();
            }
        }
    }
}
