package tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.alrera.launcherpro.Pac;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads icon theme files: zip archives of icon images that an external app turns into a theme.
 */
public class IcondyUtil {

    /**
     * The theme in a zip file: label is the file name without its extension, the loaded icon the
     * archive's first image (the preview), name the file path and zipTheme is set. Returns null
     * when the file is no readable zip or holds no image.
     */
    public static Pac getPacFromFile(File file) {
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName().toLowerCase();
                if (entry.isDirectory() || !(entryName.endsWith(".png") || entryName.endsWith(".jpg")
                        || entryName.endsWith(".jpeg") || entryName.endsWith(".webp"))) {
                    continue;
                }
                Bitmap preview;
                try (InputStream in = zip.getInputStream(entry)) {
                    preview = BitmapFactory.decodeStream(in);
                }
                if (preview != null) {
                    String label = file.getName();
                    if (label.lastIndexOf('.') > 0) {
                        label = label.substring(0, label.lastIndexOf('.'));
                    }
                    Pac pac = new Pac(new BitmapDrawable(preview), file.getAbsolutePath(), label, null);
                    pac.zipTheme = true;
                    return pac;
                }
            }
        } catch (IOException e) {
            Log.e("LL", "theme file " + file + " is not readable", e);
        }
        return null;
    }
}
