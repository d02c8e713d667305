package com.alrera.launcherpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.preference.ListPreference;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The "Folder style" setting: its choices are shown as the folder style previews in a pager,
 * starting at the current style, and OK stores the page shown as the list value of that position.
 */
public class FolderStylePreference extends ListPreference {

    private ViewPager pager;

    public FolderStylePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        int style = findIndexOfValue(getValue());
        pager = new ViewPager(getContext());
        // The current style's backdrop shows the folder colour's transparency.
        pager.setAdapter(new FolderStyleSelectionAdapter(Color.alpha(Properties.folderProp.foldercolor) / 255f, style, (Activity) getContext()));
        pager.setCurrentItem(style);
        builder.setView(pager);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        String value = getEntryValues()[pager.getCurrentItem()].toString();
        if (positiveResult && callChangeListener(value)) {
            setValue(value);
        }
    }
}
