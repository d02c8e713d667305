package com.alrera.launcherpro;

import android.app.WallpaperManager;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for Robolectric 4.18.1's own WallpaperManager shadow, which names an API 36 class and
 * so cannot load on SDK 35. It records the offsets the launcher sets.
 */
@Implements(WallpaperManager.class)
public class WallpaperManagerShadow {
    static float offsetX = -1;

    @Implementation
    protected void setWallpaperOffsets(IBinder windowToken, float xOffset, float yOffset) {
        offsetX = xOffset;
    }

    @Implementation
    protected void suggestDesiredDimensions(int minimumWidth, int minimumHeight) {
    }

    @Resetter
    public static void reset() {
        offsetX = -1;
    }
}
