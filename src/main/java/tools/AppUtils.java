/*
 * Builds launcher drawer entries (Pac objects) for activities and applies the chosen icon theme to
 * them. The constructor's initValues reads the theme package from preferences and loads its back,
 * mask and front bitmaps, paints and colour filter into fields, and generateFullAppPac then uses
 * that shared state for each ResolveInfo. For each entry it reuses a PNG cached under the app's
 * data directory, or rebuilds the icon and rewrites the cache. A rebuilt icon comes from the
 * theme's own drawable, a zip theme file, or the app icon composited with back, mask and front. A
 * custom icon, when available, replaces the result, and install time, usage count and hidden flag
 * are set last.
 */
package tools;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Pac;
import com.alrera.launcherpro.Properties;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import fenrafen.SerializerTools;

public class AppUtils {

    private PackageManager pm;
    /**
     * p draws backs, fronts and the final composite; origP draws the app's own icon and carries
     * the theme colour filter; maskp erases with DST_OUT wherever the mask is opaque.
     */
    private Paint p, origP, maskp;
    private Resources res;
    /**
     * Theme overlay bitmaps decoded once in initValues and shared by every icon build; null when
     * the theme has none or decoding fails.
     */
    private Bitmap mask, front;
    /**
     * Candidate back plates; stays null rather than empty when none decode, so the random pick in
     * generateFullAppPac never sees an empty list.
     */
    private ArrayList<Bitmap> backs;
    private BitmapFactory.Options uniformOptions;
    private float scaleFactor;
    /**
     * Per-call scratch values, overwritten by each generateFullAppPac run.
     */
    String iconResource;
    boolean hidden;
    private int intres;
    private String resPacName;
    private MainActivity activity;
    boolean isZipTheme;

    /**
     * Packages that get the dated icon lookup even when their theme resource is not named
     * "calendar".
     */
    public static ArrayList<String> calendarApps = new ArrayList<>(Arrays.asList("com.google.android.calendar", "com.android.calendar"));

    public AppUtils(MainActivity activity) {
        this.activity = activity;
        pm = MainActivity.pm;
        initValues();
    }

    private void initValues() {
        // Defaults to this launcher's own package as the theme source.
        resPacName = MainActivity.globalPrefs.getString("icontheme", activity.getPackageName());

        isZipTheme = MainActivity.globalPrefs.getBoolean("zipTheme", false);

        scaleFactor = 1f;
        p = new Paint(Paint.FILTER_BITMAP_FLAG);
        p.setAntiAlias(true);
        origP = new Paint(Paint.FILTER_BITMAP_FLAG);
        origP.setAntiAlias(true);
        maskp = new Paint(Paint.FILTER_BITMAP_FLAG);
        maskp.setAntiAlias(true);
        maskp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        String[] iconBackAndMaskResourceName;
        String[] backNames = null;
        String colorAndMode;

        int backResourceID[] = null;
        int frontResourceID = 0;
        int maskResourceID = 0;

        PorterDuff.Mode colorFilterMode = null;
        int colorFilter = -1;

        if (!resPacName.equals("")) {
            try {
                if (!isZipTheme) {
                    // Zip themes leave res null, which disables every resource-based step below; a
                    // package that cannot be found also leaves it null through the empty catch.
                    res = pm.getResourcesForApplication(resPacName);
                }
            } catch (Exception e) {
            }

            if (res != null && !isZipTheme) {

                // Index 0 holds a comma-separated list of back names, 1 the mask name, 2 the front
                // name, 3 the colour string and 4 the blend mode name; null entries are skipped.
                iconBackAndMaskResourceName = Tools.getIconBackAndMaskResourceName(res, resPacName, activity);

                if (iconBackAndMaskResourceName[0] != null) {
                    backNames = iconBackAndMaskResourceName[0].split(",");
                    backResourceID = new int[backNames.length];

                    for (int i = 0; i < backNames.length; i++) {
                        // getIdentifier returns 0 for an unknown name; such ids simply fail to
                        // decode later.
                        backResourceID[i] = res.getIdentifier(backNames[i], "drawable", resPacName);
                    }

                }
                if (iconBackAndMaskResourceName[1] != null) {
                    maskResourceID = res.getIdentifier(iconBackAndMaskResourceName[1], "drawable", resPacName);
                }

                if (iconBackAndMaskResourceName[2] != null) {
                    frontResourceID = res.getIdentifier(iconBackAndMaskResourceName[2], "drawable", resPacName);
                }

                colorAndMode = null;
                // A colour filter is only considered when both the colour and the mode are given.
                if (iconBackAndMaskResourceName[3] != null && iconBackAndMaskResourceName[4] != null) {
                    colorFilter = Color.parseColor(iconBackAndMaskResourceName[3]);
                    colorFilterMode = null;
                    colorAndMode = iconBackAndMaskResourceName[4];

                    // Names are matched exactly against PorterDuff mode names; an unknown name
                    // leaves colorFilterMode null, so no PorterDuff filter is set.
                    if (colorAndMode.equals("ADD"))
                        colorFilterMode = PorterDuff.Mode.ADD;
                    if (colorAndMode.equals("CLEAR"))
                        colorFilterMode = PorterDuff.Mode.CLEAR;
                    if (colorAndMode.equals("DARKEN"))
                        colorFilterMode = PorterDuff.Mode.DARKEN;
                    if (colorAndMode.equals("DST"))
                        colorFilterMode = PorterDuff.Mode.DST;
                    if (colorAndMode.equals("DST_ATOP"))
                        colorFilterMode = PorterDuff.Mode.DST_ATOP;
                    if (colorAndMode.equals("DST_IN"))
                        colorFilterMode = PorterDuff.Mode.DST_IN;
                    if (colorAndMode.equals("DST_OUT"))
                        colorFilterMode = PorterDuff.Mode.DST_OUT;
                    if (colorAndMode.equals("DST_OVER"))
                        colorFilterMode = PorterDuff.Mode.DST_OVER;
                    if (colorAndMode.equals("LIGHTEN"))
                        colorFilterMode = PorterDuff.Mode.LIGHTEN;
                    if (colorAndMode.equals("MULTIPLY"))
                        colorFilterMode = PorterDuff.Mode.MULTIPLY;
                    if (colorAndMode.equals("OVERLAY"))
                        colorFilterMode = PorterDuff.Mode.OVERLAY;
                    if (colorAndMode.equals("SCREEN"))
                        colorFilterMode = PorterDuff.Mode.SCREEN;
                    if (colorAndMode.equals("SRC"))
                        colorFilterMode = PorterDuff.Mode.SRC;
                    if (colorAndMode.equals("SRC_ATOP"))
                        colorFilterMode = PorterDuff.Mode.SRC_ATOP;
                    if (colorAndMode.equals("SRC_IN"))
                        colorFilterMode = PorterDuff.Mode.SRC_IN;
                    if (colorAndMode.equals("SRC_OUT"))
                        colorFilterMode = PorterDuff.Mode.SRC_OUT;
                    if (colorAndMode.equals("SRC_OVER"))
                        colorFilterMode = PorterDuff.Mode.SRC_OVER;
                    if (colorAndMode.equals("XOR"))
                        colorFilterMode = PorterDuff.Mode.XOR;
                    // DESATURATE installs a zero-saturation (greyscale) matrix instead; since
                    // colorFilterMode stays null in that case, the check below does not overwrite
                    // it.
                    if (colorAndMode.equals("DESATURATE")) {
                        ColorMatrix cm = new ColorMatrix();
                        cm.setSaturation(0);
                        origP.setColorFilter(new ColorMatrixColorFilter(cm));
                    }
                }


            }
        }

        // colorFilterMode is set only with a parsed colour, so white (-1) is applied too.
        if (colorFilterMode != null) {
            origP.setColorFilter(new PorterDuffColorFilter(colorFilter, colorFilterMode));
        }

        uniformOptions = new BitmapFactory.Options();
        // Decode at the resource's native pixel size instead of scaling by screen density, so the
        // resize matrices work on real pixel dimensions.
        uniformOptions.inScaled = false;
        uniformOptions.inDither = false;
        uniformOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        scaleFactor = Tools.getScaleFactor(res, resPacName);

        backs = null;
        mask = null;
        front = null;

        // Each decode is guarded; an exception inside the back loop stops the remaining backs,
        // while the mask and front are attempted independently.
        if (!resPacName.equals("") && res != null) {

            if (backResourceID != null) {
                try {
                    for (int i = 0; i < backResourceID.length; i++) {
                        Bitmap back = BitmapFactory.decodeResource(res, backResourceID[i], uniformOptions);

                        if (back != null) {

                            if (backs == null)
                                backs = new ArrayList<>();

                            // DENSITY_NONE keeps Canvas from rescaling the bitmap when it is
                            // drawn.
                            back.setDensity(Bitmap.DENSITY_NONE);
                            backs.add(back);
                        }
                    }
                } catch (Exception e) {
                }

            }

            try {
                if (maskResourceID != 0) {
                    mask = BitmapFactory.decodeResource(res, maskResourceID, uniformOptions);
                }
                if (mask != null) {
                    mask.setDensity(Bitmap.DENSITY_NONE);
                }
            } catch (Exception e1) {
            }

            try {
                if (frontResourceID != 0) {
                    front = BitmapFactory.decodeResource(res, frontResourceID, uniformOptions);
                }
                if (front != null) {
                    front.setDensity(Bitmap.DENSITY_NONE);
                }
            } catch (Exception e1) {
            }

        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (front != null) front.recycle();

        if (backs != null) {
            for (Bitmap b : backs) {
                if (b != null)
                    b.recycle();
            }
        }

        if (mask != null) mask.recycle();


        front = null;
        backs = null;
        mask = null;
        p = null;
        maskp = null;
        resPacName = null;
        iconResource = null;
        intres = 0;

        Log.d("LL", "AppUtils disposed");
    }

    /**
     * Returns the drawer entry for one activity; forceDispose skips the icon cache and rebuilds
     * and rewrites it.
     */
    public Pac generateFullAppPac(ResolveInfo ri, boolean forceDispose) {

        // This local shadows the field, so cached PNGs decode with dithering while theme drawables
        // below use this.uniformOptions.
        BitmapFactory.Options uniformOptions = new BitmapFactory.Options();
        uniformOptions.inJustDecodeBounds = false;
        uniformOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        uniformOptions.inDither = true;

        Pac tempPac = null;
        Bitmap fullImage = null;
        Bitmap notTouchedbmp = null;


        Map<String, String> zipTheme = null;

        if (isZipTheme()) {
            zipTheme = SerializerTools.loadZipTheme(activity);
        }

        // An entry counts as hidden only when both the activity-name key and the package-name key
        // are true.
        hidden = MainActivity.globalPrefs.getBoolean("hiddenapp" + ri.activityInfo.name, false)
                && MainActivity.globalPrefs.getBoolean("hiddenapp" + ri.activityInfo.packageName, false);


        Pac pac = new Pac(ri.activityInfo.packageName, ri.activityInfo.name);


        // Cache file name is the package name and activity class name joined with no separator.
        File pacImage = new File(activity.getApplicationInfo().dataDir + "/appicons/" + ri.activityInfo.packageName + ri.activityInfo.name);

        // Reuse the cached icon unless it is a calendar app or a rebuild is forced
        if (!(ri.activityInfo.packageName.contains("calendar")) && (pacImage.exists()) && !forceDispose) {
            // With a custom icon the cached file is ignored; tempPac is rebuilt from the custom
            // icon further down.
            if (!pac.isCustomIconAvaliable()) {
                BitmapDrawable pacdrawable = new BitmapDrawable(activity.getResources(), BitmapFactory.decodeFile(pacImage.getAbsolutePath(), uniformOptions));
                tempPac = new Pac(pacdrawable, ri.activityInfo.packageName, ri.loadLabel(pm).toString(), ri.activityInfo.name);
            }
            if (pac.isCustomIconAvaliable()) {
                tempPac = null;
            }
        } else {


            // Google Calendar ships one drawable per day, e.g. on the 5th "dd" gives
            // "logo_calendar_05_adaptive"; a missing id makes getDrawable throw NotFoundException,
            // caught here so the generic icon below is used.
            if (ri.activityInfo.packageName.equals("com.google.android.calendar")) {
                try {
                    Resources resources = activity.getPackageManager().getResourcesForApplication("com.google.android.calendar");
                    Date date = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("dd");

                    final int iconId = resources.getIdentifier("logo_calendar_" + sdf.format(date) + "_adaptive", "drawable", "com.google.android.calendar");

                    tempPac = new Pac(resources.getDrawable(iconId), ri.activityInfo.packageName, ri.loadLabel(pm).toString(), ri.activityInfo.name);

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    tempPac = null;
                } catch (android.content.res.Resources.NotFoundException e) {
                    e.printStackTrace();
                    tempPac = null;
                }
            }

            if (tempPac == null) {
                tempPac = new Pac(ri.loadIcon(pm), ri.activityInfo.packageName, ri.loadLabel(pm).toString(), ri.activityInfo.name);
            }

            // Zip theme files are keyed by "name/cpName"; a missing or undecodable file is only
            // logged and the current icon stays.
            if (isZipTheme) {
                if (zipTheme != null) {
                    Bitmap bmp = BitmapFactory.decodeFile(zipTheme.get(tempPac.name + "/" + tempPac.cpName));
                    if (bmp != null) {
                        tempPac.setLoadedIcon(new BitmapDrawable(activity.getResources(), bmp));
                    } else {
                        Log.d("LL", "NULL:" + tempPac.name + "/" + tempPac.cpName);
                    }

                }
            }
            // Only a theme installed as a package has resources; compositing and themed drawables
            // both depend on it.
            if (res != null) {

                iconResource = null;
                intres = 0;

                // Themes map components written as "ComponentInfo{package/activity}" to drawable
                // names.
                iconResource = Tools.getResourceName(res, resPacName, "ComponentInfo{" + tempPac.name + "/" + tempPac.cpName + "}");

                if (iconResource != null) {

                    if (iconResource.equals("calendar") || calendarApps.contains(ri.activityInfo.packageName)) {
                        // "d" has no leading zero, so the 5th gives "5" and the 12th "12".
                        String date = new SimpleDateFormat("d").format(new Date());
                        // Strips an existing day suffix before adding today's: "cal_icon_5" loses
                        // "_5" to become "cal_icon", and "cal_12" loses "_12" to become "cal"; the
                        // result is looked up as "<name>_<day>".
                        if (iconResource.length() > 3) {
                            if (iconResource.substring(iconResource.length() - 2).contains("_"))
                                iconResource = iconResource.substring(0, iconResource.length() - 2);
                            if (iconResource.substring(iconResource.length() - 3).contains("_"))
                                iconResource = iconResource.substring(0, iconResource.length() - 3);
                        }


                        intres = res.getIdentifier(iconResource + "_" + date, "drawable", resPacName);
                    }

                    // Falls back to the undated name when no dated drawable exists or the app is
                    // not a calendar.
                    if (intres == 0) {
                        intres = res.getIdentifier(iconResource, "drawable", resPacName);
                    }
                }

                // No themed drawable: compose the icon on an iconSize square from a random back,
                // the scaled and masked app icon, and the front.
                if (intres == 0) {

                    int iW;
                    int iH;

                    Drawable loadedIcon = tempPac.getLoadedIcon();

                    iW = loadedIcon.getIntrinsicWidth();
                    iH = loadedIcon.getIntrinsicHeight();

                    // A drawable with no intrinsic size (0 or -1) is rendered at 40 dp so the bitmap
                    // can be created.
                    if ((iW <= 0) || (iH <= 0)) {
                        iW = Properties.numtodp(40, activity);
                        iH = Properties.numtodp(40, activity);
                    }

                    // The loaded icon is first rendered at its own size so any drawable type can
                    // be resized as a bitmap.
                    fullImage = Bitmap.createBitmap(iW, iH, Bitmap.Config.ARGB_8888);
                    fullImage.setDensity(Bitmap.DENSITY_NONE);
                    Canvas bmCanvas = new Canvas(fullImage);

                    loadedIcon.setBounds(0, 0, iW, iH);
                    tempPac.getLoadedIcon().draw(bmCanvas);

                    notTouchedbmp = Bitmap.createBitmap(Properties.gridProp.iconSize, Properties.gridProp.iconSize, Bitmap.Config.ARGB_8888);
                    notTouchedbmp.setDensity(Bitmap.DENSITY_NONE);

                    Bitmap newbmp = Bitmap.createBitmap(Properties.gridProp.iconSize, Properties.gridProp.iconSize, Bitmap.Config.ARGB_8888);
                    newbmp.setDensity(Bitmap.DENSITY_NONE);
                    Canvas c = new Canvas(newbmp);

                    if (backs != null) {
                        // Math.random() is below 1, so the index runs from 0 to size-1; with 3
                        // backs, 0.7 picks index 2.
                        Bitmap back = backs.get((int) (Math.random() * backs.size()));
                        if (back != null) {
                            Matrix resizedM = Tools.getResizedMatrix(back, Properties.gridProp.iconSize, Properties.gridProp.iconSize);
                            c.drawBitmap(back, resizedM, p);
                        }
                    }

                    Canvas newc = new Canvas(notTouchedbmp);

                    // scaleFactor shrinks or grows the app icon inside the plate, e.g. iconSize
                    // 100 and factor 0.8 give an 80-pixel icon.
                    fullImage = Tools.getResizedBitmap(fullImage, (int) (Properties.gridProp.iconSize * scaleFactor), (int) (Properties.gridProp.iconSize * scaleFactor));

                    if (fullImage != null) {
                        fullImage.setDensity(Bitmap.DENSITY_NONE);
                    }

                    // The offset W - F/2 - W/2 centres the icon: with W 100 and F 80 it draws at
                    // (10, 10); the width is used for both axes because the canvas is square.
                    newc.drawBitmap(fullImage, notTouchedbmp.getWidth() - (fullImage.getWidth() / 2) - (notTouchedbmp.getWidth() / 2), notTouchedbmp.getWidth() - (fullImage.getWidth() / 2) - (notTouchedbmp.getWidth() / 2), origP);

                    // Drawn after the icon, so DST_OUT erases the icon's pixels wherever the mask
                    // is opaque, while the back on the other canvas is untouched.
                    if (mask != null)
                        newc.drawBitmap(mask, Tools.getResizedMatrix(mask, Properties.gridProp.iconSize, Properties.gridProp.iconSize), maskp);

                    Bitmap resizedOrig = Tools.getResizedBitmap(notTouchedbmp, Properties.gridProp.iconSize, Properties.gridProp.iconSize);

                    // The masked icon is laid over the back; the front then goes on top of both.
                    c.drawBitmap(resizedOrig, 0, 0, p);

                    if (front != null) {
                        Matrix resizedM = Tools.getResizedMatrix(front, Properties.gridProp.iconSize, Properties.gridProp.iconSize);
                        c.drawBitmap(front, resizedM, p);
                    }


                    // newbmp now backs the returned drawable, so it is not recycled with the
                    // intermediate bitmaps.
                    tempPac.setLoadedIcon(new BitmapDrawable(activity.getResources(), newbmp));


                } else {

                    // A themed drawable is used as is, decoded at native size with the field's
                    // options.
                    tempPac.setLoadedIcon(new BitmapDrawable(activity.getResources(), BitmapFactory.decodeResource(res, intres, this.uniformOptions)));


                }
            }

            // The cache is rewritten on every rebuild. A failed write is only logged, the file is
            // closed either way, and the icon built in memory is still returned.
            new File(activity.getApplicationInfo().dataDir + "/appicons/").mkdirs();
            try (FileOutputStream out = new FileOutputStream(activity.getApplicationInfo().dataDir + "/appicons/" + ri.activityInfo.packageName + ri.activityInfo.name)) {
                // Icons wider than 200 dp are stored as a 200 dp square to bound the cache size;
                // smaller ones are stored at their own size.
                if (tempPac.getLoadedIcon().getIntrinsicWidth() > Properties.numtodp(200, activity)) {
                    Bitmap iconImage = Tools.drawableToBitmap(tempPac.getLoadedIcon());
                    iconImage = Tools.getResizedBitmap(iconImage, Properties.numtodp(200, activity), Properties.numtodp(200, activity));


                    iconImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                } else {
                    Bitmap iconImage = Tools.drawableToBitmap(tempPac.getLoadedIcon());
                    iconImage.compress(Bitmap.CompressFormat.PNG, 100, out);

                }

                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A custom icon always wins over a cached, themed or generated one.
        if (pac.isCustomIconAvaliable()) {

            tempPac = new Pac(pac.getCustomDrawerIcon(activity), ri.activityInfo.packageName, ri.loadLabel(pm).toString(), ri.activityInfo.name);

        }

        if (tempPac != null) {
            try {
                // firstInstallTime is in milliseconds; dividing by 1000 gives seconds that fit an
                // int.
                tempPac.installationDate = (int) (pm.getPackageInfo(ri.activityInfo.packageName, 0).firstInstallTime / 1000);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Usage count is stored under the same package-plus-activity key as the cache file.
            tempPac.usageCounter = activity.mostUsedPrefs.getInt(ri.activityInfo.packageName + ri.activityInfo.name, 0);

            tempPac.setHidden(hidden);
            // Both bitmaps are only intermediates of the compositing step and are null when it did
            // not run.
            if (notTouchedbmp != null) {
                notTouchedbmp.recycle();
            }

            if (fullImage != null) {
                fullImage.recycle();
            }
        }
        return tempPac;
    }

    public String getResPacName() {
        return resPacName;
    }

    public boolean isZipTheme() {
        return isZipTheme;
    }
}
