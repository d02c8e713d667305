package com.alrera.launcherpro;

import android.graphics.Bitmap;

/**
 * One of an app's shortcuts (API 25+), as read through LauncherApps: its id, the package that
 * owns it, the short label and the icon.
 */
public class DynamicShortcut {
    public String id;
    public String packageName;
    private CharSequence label;
    private Bitmap image;

    public DynamicShortcut(String id, String packageName, CharSequence label, Bitmap image) {
        this.id = id;
        this.packageName = packageName;
        this.label = label;
        this.image = image;
    }

    public String getId() {
        return id;
    }

    public CharSequence getLabel() {
        return label;
    }

    public Bitmap getImage() {
        return image;
    }
}
