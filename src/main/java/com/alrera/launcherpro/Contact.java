package com.alrera.launcherpro;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * A phone contact shown among the drawer's search results. Equality is identity, so every
 * contact object keeps its own stable id in the adapters.
 */
public class Contact {
    public String name;
    public String id;
    public Bitmap thumb;

    public Contact(String name, String contactId) {
        this.name = name;
        this.id = contactId;
    }

    /**
     * Loads the contact's thumbnail photo; thumb stays null when it cannot be read.
     */
    public void setThumb(ContentResolver cr, String photoThumbUri) {
        try (InputStream in = cr.openInputStream(Uri.parse(photoThumbUri))) {
            if (in != null) {
                thumb = BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            Log.d("LL", "no thumbnail for contact " + id);
        }
    }
}
