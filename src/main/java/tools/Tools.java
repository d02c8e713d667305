package tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Process;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.alrera.launcherpro.DynamicShortcut;
import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Pac;
import com.alrera.launcherpro.Properties;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Static helpers shared across the launcher: bitmaps, screen metrics, icon pack reading, drag
 * targets, app shortcuts and the configurable gestures.
 */
public class Tools {

    // Intent actions an icon pack exposes an activity for.
    private static final String[] ICON_PACK_ACTIONS = {
            "org.adw.launcher.THEMES", "com.gau.go.launcherex.theme", "com.novalauncher.THEME"};

    // The icon pack whose appfilter was read last; every app icon asks it again, so it is kept.
    private static IconPackFilter iconPack;

    /**
     * What an icon pack's appfilter holds: the drawable for each component, the back, mask and
     * front (upon) images, an optional colour filter, and the scale of the app icon on the back.
     */
    private static class IconPackFilter {
        final Resources res;
        final String pkg;
        final Map<String, String> components = new HashMap<>();
        final LinkedHashSet<String> drawables = new LinkedHashSet<>();
        // [0] back names comma-separated, [1] mask, [2] front, [3] colour, [4] colour filter mode
        final String[] backMaskFront = new String[5];
        float scale = 1f;

        IconPackFilter(Resources res, String pkg) {
            this.res = res;
            this.pkg = pkg;
        }
    }

    private interface TagReader {
        void read(XmlPullParser parser);
    }

    /**
     * Returns the bitmap a BitmapDrawable already holds, or draws any other drawable at its
     * intrinsic size (1 px when it has none).
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Lets the view take the system bar insets as padding, so its content stays clear of bars the
     * window draws behind.
     */
    public static void fitSystemWindows(View view, boolean fit) {
        view.setFitsSystemWindows(fit);
        ViewCompat.requestApplyInsets(view);
    }

    /**
     * Dims the launcher behind the open folder popup; percent runs from 0 to 100 over the open
     * animation. Home pages show the wallpaper, so the desktop is dimmed more than the drawer.
     * The dim belongs to the popup's window, so it goes when the folder closes.
     */
    public static void folderTintLauncher(int percent, boolean desktop, MainActivity activity) {
        if (MainActivity.popup == null || !MainActivity.popup.isShowing()) {
            return;
        }
        // the top view of a showing popup is its window's root, laid out by the window manager
        View popupRoot = MainActivity.popup.getContentView().getRootView();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) popupRoot.getLayoutParams();
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = (desktop ? 0.6f : 0.4f) * percent / 100f;
        activity.getWindowManager().updateViewLayout(popupRoot, params);
    }

    /**
     * The launch animation grows the new activity out of the tapped view; without a view there is
     * no animation.
     */
    public static ActivityOptionsCompat getActivityAnimation(View v, Activity activity) {
        if (v == null) {
            return null;
        }
        return ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
    }

    /**
     * The drawable names an icon pack offers for picking: its drawable.xml list, or when it has
     * none, the drawables its appfilter assigns to apps.
     */
    public static Collection<String> getAllResourceNames(Resources res, String pkg) {
        final LinkedHashSet<String> names = new LinkedHashSet<>();
        if (res == null) {
            return names;
        }
        readPackXml(res, pkg, "drawable", parser -> {
            String drawable = parser.getAttributeValue(null, "drawable");
            if ("item".equals(parser.getName()) && drawable != null) {
                names.add(drawable);
            }
        });
        if (names.isEmpty()) {
            names.addAll(loadIconPack(res, pkg).drawables);
        }
        return names;
    }

    /**
     * Lists the installed icon packs: label is the pack's app name, name its package. Sorted by
     * label.
     */
    public static List<Pac> getAllThemes() {
        PackageManager pm = MainActivity.pm;
        List<Pac> themes = new ArrayList<>();
        Set<String> packages = new HashSet<>();
        for (String action : ICON_PACK_ACTIONS) {
            for (ResolveInfo ri : pm.queryIntentActivities(new Intent(action), 0)) {
                if (packages.add(ri.activityInfo.packageName)) {
                    themes.add(new Pac(ri.loadIcon(pm), ri.activityInfo.packageName,
                            ri.activityInfo.applicationInfo.loadLabel(pm).toString(), ri.activityInfo.name));
                }
            }
        }
        themes.sort((a, b) -> a.label.compareToIgnoreCase(b.label));
        return themes;
    }

    /**
     * The theme images of an icon pack: [0] back drawable names joined by commas, [1] mask,
     * [2] front, [3] colour and [4] PorterDuff mode name (or "DESATURATE") of the colour filter.
     * An entry the appfilter does not give is null.
     */
    public static String[] getIconBackAndMaskResourceName(Resources res, String pkg) {
        return loadIconPack(res, pkg).backMaskFront.clone();
    }

    /**
     * Same as the two-argument form; the pack's Resources carry everything read here.
     */
    public static String[] getIconBackAndMaskResourceName(Resources res, String pkg, Activity activity) {
        return getIconBackAndMaskResourceName(res, pkg);
    }

    /**
     * Position of v relative to parent, as {x, y}.
     */
    public static int[] getRelativeLoc(View parent, View v) {
        int[] parentLoc = new int[2];
        int[] viewLoc = new int[2];
        parent.getLocationInWindow(parentLoc);
        v.getLocationInWindow(viewLoc);
        return new int[]{viewLoc[0] - parentLoc[0], viewLoc[1] - parentLoc[1]};
    }

    /**
     * The enabled app shortcuts (manifest, dynamic and pinned) of a package, read through
     * LauncherApps. Throws SecurityException unless this launcher is the default home app.
     */
    public static List<DynamicShortcut> getRemoteShortcutsOnAPI25(MainActivity activity, String pkg) {
        LauncherApps launcherApps = (LauncherApps) activity.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery();
        query.setPackage(pkg);
        query.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC
                | LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST | LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED);

        List<DynamicShortcut> shortcuts = new ArrayList<>();
        List<ShortcutInfo> infos = launcherApps.getShortcuts(query, Process.myUserHandle());
        if (infos == null) {
            return shortcuts;
        }
        int density = activity.getResources().getDisplayMetrics().densityDpi;
        for (ShortcutInfo info : infos) {
            if (!info.isEnabled()) {
                continue;
            }
            Drawable icon = launcherApps.getShortcutIconDrawable(info, density);
            if (icon == null) {
                // a shortcut without an icon of its own shows the app's icon
                try {
                    icon = MainActivity.pm.getApplicationIcon(pkg);
                } catch (PackageManager.NameNotFoundException e) {
                    icon = MainActivity.pm.getDefaultActivityIcon();
                }
            }
            shortcuts.add(new DynamicShortcut(info.getId(), pkg, info.getShortLabel(), drawableToBitmap(icon)));
        }
        return shortcuts;
    }

    /**
     * Scales bitmap to the given size.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                getResizedMatrix(bitmap, newWidth, newHeight), true);
    }

    /**
     * The matrix that draws bitmap at the given size.
     */
    public static Matrix getResizedMatrix(Bitmap bitmap, float newWidth, float newHeight) {
        Matrix matrix = new Matrix();
        matrix.postScale(newWidth / bitmap.getWidth(), newHeight / bitmap.getHeight());
        return matrix;
    }

    /**
     * The icon pack's drawable for a "ComponentInfo{pkg/cls}" string, or null when it has none.
     */
    public static String getResourceName(Resources res, String pkg, String componentInfo) {
        return loadIconPack(res, pkg).components.get(componentInfo);
    }

    /**
     * The size of the app icon on the pack's back image, 1 when the pack gives none or there is no
     * pack.
     */
    public static float getScaleFactor(Resources res, String pkg) {
        return loadIconPack(res, pkg).scale;
    }

    /**
     * Height of the screen taken by the status bar outside the launcher's pages; 0 in fullscreen.
     */
    public static int getStatusMargine(MainActivity activity) {
        if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            return 0;
        }
        return statusBarHeight(activity);
    }

    /**
     * Height of the status bar over the window's content: the bar height when the window draws
     * behind a translucent status bar, 0 otherwise or in fullscreen.
     */
    public static int getStatusSize(MainActivity activity) {
        int flags = activity.getWindow().getAttributes().flags;
        if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0
                || (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) == 0) {
            return 0;
        }
        return statusBarHeight(activity);
    }

    public static boolean hasPermissions(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the colour's perceived brightness is below half.
     */
    public static boolean isColorDark(int color) {
        double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return brightness < 128;
    }

    /**
     * Layout for a drag target in the home page's drag overlay: 10 is the trash at the top
     * centre, 11 the bar of page dots along the right edge (20dp wide while closed).
     */
    public static ViewGroup.LayoutParams makeDragTargetParams(int which, MainActivity activity) {
        RelativeLayout.LayoutParams params;
        if (which == 10) {
            int size = Properties.numtodp(56, activity);
            params = new RelativeLayout.LayoutParams(size, size);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.topMargin = Properties.numtodp(16, activity);
        } else {
            params = new RelativeLayout.LayoutParams(Properties.numtodp(20, activity),
                    ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        return params;
    }

    /**
     * A round, white-tinted drop target. It starts invisible; the drag listeners show it when the
     * drag begins and turn its tint red while an item hovers over it.
     */
    public static ImageView makeNiceDragTarget(int drawableRes, int viewId, MainActivity activity) {
        ImageView target = new ImageView(activity);
        target.setId(viewId);
        target.setImageResource(drawableRes);
        target.setColorFilter(Color.WHITE);
        target.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(0x66000000);
        target.setBackground(background);
        int padding = Properties.numtodp(12, activity);
        target.setPadding(padding, padding, padding, padding);
        target.setVisibility(View.INVISIBLE);
        return target;
    }

    /**
     * Turns a size in dp into pixels.
     */
    public static float dpToPx(Context context, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Runs the action the settings give the gesture key ("gestureleft", "gestureright",
     * "favgesturedown", "favgestureup"): "favorites" or "tabs" opens that side bar, "drawer",
     * "home" or "browser" goes to that page when the layout has it, "settings" opens the settings,
     * and "none" does nothing.
     */
    public static void runGesture(String key, MainActivity activity) {
        switch (MainActivity.globalPrefs.getString(key, "none")) {
            case "favorites":
                if (!Properties.sidebarProp.disable) {
                    activity.drawerLayout.openDrawer(MainActivity.favoritesListView);
                }
                break;
            case "tabs":
                if (Properties.browserLocation != -1) {
                    activity.drawerLayout.openDrawer(activity.browserListView);
                }
                break;
            case "drawer":
                goToPage(Properties.drawerLocation, activity);
                break;
            case "home":
                goToPage(Properties.homeLocation, activity);
                break;
            case "browser":
                goToPage(Properties.browserLocation, activity);
                break;
            case "settings":
                activity.openSettings(false);
                break;
        }
    }

    public static void toastString(int resId, MainActivity activity) {
        Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Fills and returns the caller's RectF with v's bounds relative to its parent.
     */
    public static RectF viewToRect(View v, RectF rect) {
        rect.set(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        return rect;
    }

    private static void goToPage(int page, MainActivity activity) {
        if (page != -1) {
            // Posted: an edge swipe runs its gesture before the pager ends its own drag, which
            // would otherwise settle back on the page the swipe began on.
            activity.pager.post(() -> activity.pager.setCurrentItem(page));
        }
    }

    private static int statusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Reads the pack's appfilter once per pack; without Resources (no pack) everything is empty.
     */
    private static synchronized IconPackFilter loadIconPack(Resources res, String pkg) {
        if (iconPack != null && iconPack.res == res && Objects.equals(iconPack.pkg, pkg)) {
            return iconPack;
        }
        final IconPackFilter filter = new IconPackFilter(res, pkg);
        if (res != null) {
            readPackXml(res, pkg, "appfilter", parser -> {
                switch (parser.getName()) {
                    case "item":
                        String component = parser.getAttributeValue(null, "component");
                        String drawable = parser.getAttributeValue(null, "drawable");
                        if (component != null && drawable != null) {
                            filter.components.put(component, drawable);
                            filter.drawables.add(drawable);
                        }
                        break;
                    case "iconback":
                        List<String> backs = new ArrayList<>();
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            if (parser.getAttributeName(i).startsWith("img")) {
                                backs.add(parser.getAttributeValue(i));
                            }
                        }
                        if (!backs.isEmpty()) {
                            filter.backMaskFront[0] = String.join(",", backs);
                        }
                        break;
                    case "iconmask":
                        filter.backMaskFront[1] = parser.getAttributeValue(null, "img1");
                        break;
                    case "iconupon":
                        filter.backMaskFront[2] = parser.getAttributeValue(null, "img1");
                        break;
                    case "colorfilter":
                        // <colorfilter color="#rrggbb" mode="MULTIPLY"/>; both or neither are kept
                        String color = parser.getAttributeValue(null, "color");
                        String mode = parser.getAttributeValue(null, "mode");
                        try {
                            if (color != null && mode != null) {
                                Color.parseColor(color);
                                filter.backMaskFront[3] = color;
                                filter.backMaskFront[4] = mode;
                            }
                        } catch (IllegalArgumentException e) {
                            Log.w("LL", "icon pack " + pkg + " has a bad filter colour " + color);
                        }
                        break;
                    case "scale":
                        String factor = parser.getAttributeValue(null, "factor");
                        try {
                            if (factor != null) {
                                filter.scale = Float.parseFloat(factor);
                            }
                        } catch (NumberFormatException e) {
                            Log.w("LL", "icon pack " + pkg + " has a bad scale factor " + factor);
                        }
                        break;
                }
            });
        }
        iconPack = filter;
        return filter;
    }

    /**
     * Hands every start tag of the pack's res/xml/NAME.xml, or else assets/NAME.xml, to reader.
     * A pack without the file gives no tags.
     */
    private static void readPackXml(Resources res, String pkg, String name, TagReader reader) {
        int id = res.getIdentifier(name, "xml", pkg);
        XmlPullParser parser = null;
        InputStream in = null;
        try {
            if (id != 0) {
                parser = res.getXml(id);
            } else {
                in = res.getAssets().open(name + ".xml");
                parser = Xml.newPullParser();
                parser.setInput(in, null);
            }
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    reader.read(parser);
                }
            }
        } catch (IOException | XmlPullParserException e) {
            Log.d("LL", "icon pack " + pkg + ": no readable " + name + ".xml");
        } finally {
            if (parser instanceof XmlResourceParser) {
                ((XmlResourceParser) parser).close();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.d("LL", "closing " + name + ".xml failed");
                }
            }
        }
    }
}
