/*
 * Shows one icon theme for the user to confirm and, when its button is pressed, records that theme
 * in the default shared preferences. onCreate reads the theme from the launch extras: an installed
 * package name, or a file path when the "isicondy" flag is set. It shows the theme's label and
 * icon, and closes the screen if either cannot be loaded. A package theme is saved and the drawer
 * is refreshed at once. A file theme is first sent to another app's activity under request code
 * 200, with a progress dialog up until onActivityResult saves the returned icon map.
 */
package com.alrera.launcherpro;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Map;

import fenrafen.SerializerTools;

import tools.IcondyUtil;

public class ApplyCustomTheme extends AppCompatActivity {
    /**
     * Holds a package name in package mode, but a file path when icondy is true.
     */
    String packageName;
    ProgressDialog loadingDialog;
    /**
     * Set only in file mode, when the file exists and IcondyUtil returns a Pac; otherwise it stays
     * null.
     */
    Pac icondyPac;
    /**
     * Set once in onCreate and used by the click handler to pick the package or file branch.
     */
    boolean icondy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_custom);
        // The "icontheme" extra is read first, and the second key is tried only when the first
        // gave nothing.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            packageName = b.getString("icontheme");
        }
        if (packageName == null && b != null) {
            packageName = b.getString("org.adw.launcher.theme.NAME");
        }
        // File mode needs both extras and a true "isicondy" flag; with no extras it is false.
        icondy = b != null && b.getBoolean("isicondy");
        PackageManager pm = getPackageManager();
        try {
            if (icondy) {
                Log.d("LL", packageName);
                // A missing file leaves icondyPac null, so the else branch below shows a failure
                // toast and closes the screen.
                File f = new File(packageName);
                if (f.exists())
                    icondyPac = IcondyUtil.getPacFromFile(f);
                if (icondyPac != null) {
                    setTitle(icondyPac.label);
                    ((ImageView) findViewById(R.id.apply_custom_icon)).setImageDrawable(icondyPac.getLoadedIcon());
                } else {
                    Toast.makeText(getApplicationContext(), R.string.failed, Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                // A missing package throws here; the screen then closes, as for a missing file.
                setTitle(pm.getApplicationInfo(packageName, 0).loadLabel(pm));
                ((ImageView) findViewById(R.id.apply_custom_icon)).setImageDrawable(pm.getApplicationInfo(packageName, 0).loadIcon(pm));
            }
        } catch (Exception e) {
            // finish() does not stop onCreate, so the button listener below is still attached
            // while the screen closes.
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.failed, Toast.LENGTH_SHORT).show();
            finish();
        }

        findViewById(R.id.apply_custom_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences globalPreferences = PreferenceManager.getDefaultSharedPreferences(ApplyCustomTheme.this);
                // With no theme name, pressing the button does nothing.
                if (packageName != null) {
                    //add to prefs that we should be refreshing theme
                    globalPreferences.edit().putBoolean("refreshTheme", true).apply();
                    if (!icondy) {
                        globalPreferences.edit().putBoolean("zipTheme", false).apply();

                        //record theme
                        globalPreferences.edit().putString("icontheme", packageName).apply();

                        //refresh the drawer
                        if (RecieverService.getActivity() != null) {
                            // The drawer refresh runs only when a main activity is registered; the
                            // preferences are saved either way.
                            new MainActivity.RefreshDrawer(RecieverService.getActivity()).execute();
                            Toast.makeText(ApplyCustomTheme.this.getApplicationContext(), getResources().getString(R.string.processing),
                                    Toast.LENGTH_LONG).show();
                        }
                        finish();
                    } else {
                        // In file mode "icontheme" stores the Pac's label rather than the path,
                        // and the screen stays open until the other app returns.
                        globalPreferences.edit().putBoolean("zipTheme", true).apply();
                        //record theme
                        globalPreferences.edit().putString("icontheme", icondyPac.label).apply();
                        processIconpackFrmGivenFilePath(icondyPac.name);
                    }
                }
            }
        });
    }


    /**
     * Builds an explicit intent for the other app's activity and puts the path in "filePath". The
     * dialog is shown before launching so it covers the wait. If that activity is not installed,
     * the dialog is hidden and the screen stays open with a failure toast.
     */
    private void processIconpackFrmGivenFilePath(String filePath) {
        Intent intent = new Intent();
        intent.setAction("ind.fem.black.rayyan.blendicons.ACTION_ICONPACK");
        intent.putExtra("filePath", filePath);
        intent.setClassName("ind.fem.black.rayyan.blendicons", "ind.fem.black.rayyan.blendicons.api.IcondyActivity");

        showLoader();
        try {
            // Code 200 must match the case in onActivityResult, or the result is ignored.
            startActivityForResult(intent, 200);
        } catch (ActivityNotFoundException e) {
            hideLoader();
            Toast.makeText(getApplicationContext(), R.string.failed, Toast.LENGTH_SHORT).show();
        }
    }

    public void hideLoader() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                // Dismissed, not hidden: showLoader makes a new dialog each time, and a hidden one
                // would leak its window when the screen finishes.
                loadingDialog.dismiss();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 200 is handled on success. A cancel hides the dialog and closes the
        // screen.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 200:
                    Bundle bundle = data != null ? data.getExtras() : null;
                    // The "iconPack" extra is read as a raw Map. A missing intent, missing extras
                    // or a missing key all give null.
                    Map map = bundle != null ? (Map) bundle.get("iconPack") : null;

                    // An empty or missing map hides the loader and leaves the screen open.
                    if (map != null && map.size() > 0) {
                        // The map is saved before the drawer refresh starts, and the dialog is
                        // hidden before finish().
                        SerializerTools.serializeZipTheme(map, this);
                        if (RecieverService.getActivity() != null) {
                            new MainActivity.RefreshDrawer(RecieverService.getActivity()).execute();
                            Toast.makeText(ApplyCustomTheme.this.getApplicationContext(), getResources().getString(R.string.processing),
                                    Toast.LENGTH_LONG).show();
                        }
                        hideLoader();
                        finish();
                    } else {
                        hideLoader();
                        Toast.makeText(getApplicationContext(), R.string.failed, Toast.LENGTH_SHORT).show();
                    }

                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            hideLoader();
            finish();
        }
    }


    public void showLoader() {

        // Each call makes a new indeterminate dialog and replaces the stored reference, so
        // hideLoader only reaches the most recent one.
        loadingDialog = ProgressDialog.show(this, "", getResources().getString(R.string.please_wait), true);
    }

}
