package com.alrera.launcherpro;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The start command (see README): installs a few apps on the Robolectric device, starts the
 * launcher as the phone would, saves the home screen and the drawer as target/launcher-home.png and
 * target/launcher-drawer.png, and prints what the drawer lists.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {
    @Test
    public void start() throws IOException {
        LauncherTestSupport.installApp("com.android.vending", "Play Store");
        LauncherTestSupport.installApp("com.google.android.gm", "Gmail");
        LauncherTestSupport.installApp("com.android.camera", "Camera");
        LauncherTestSupport.installApp("com.android.calculator2", "Calculator");
        LauncherTestSupport.installApp("org.example.notes", "Notes");
        // The first start seeds the home pages and shows the tutorial; the screenshots are taken
        // after a second start, as after the phone restarts.
        LauncherTestSupport.startLauncher().pause().stop().destroy();
        MainActivity launcher = LauncherTestSupport.startLauncher().get();

        launcher.pager.setCurrentItem(Properties.homeLocation, false);
        screenshot(launcher, "target/launcher-home.png");
        launcher.pager.setCurrentItem(Properties.drawerLocation, false);
        screenshot(launcher, "target/launcher-drawer.png");

        System.out.println("The drawer lists:");
        for (Pac pac : MainActivity.pacs) {
            System.out.println("  " + pac.label + "  (" + pac.name + "/" + pac.cpName + ")");
        }
    }

    private static void screenshot(MainActivity launcher, String path) throws IOException {
        // Lets a second pass on the device's clock, so the pages' animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = launcher.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
