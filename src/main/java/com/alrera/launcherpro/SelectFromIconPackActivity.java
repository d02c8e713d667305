/*
 * Lets the user pick one drawable from another installed package, named by the name extra, and
 * returns it as icon bytes in the result intent. onCreate loads that package's resources, then a
 * background thread collects candidate drawable names, reports progress, and hands the list to a
 * four-column grid on the UI thread. A custom search view in the action bar shows the title until
 * the search menu item enables it; after that, typing filters the adapter. Back clears a search
 * before it finishes the activity.
 */
package com.alrera.launcherpro;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;

import com.alrera.launcher.view.CustomEditText2;
import com.alrera.launcher.view.FastScrollDelegate;
import com.alrera.launcher.view.FastScrollRecyclerView;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Vector;

import tools.Tools;

public class SelectFromIconPackActivity extends AppCompatActivity {

    CustomEditText2 searchBar;
    String activityTitle;
    /**
     * Set on the UI thread once the adapter is installed; search cannot start before then, because
     * the adapter would still be null.
     */
    boolean loaded;
    /**
     * True while the search bar holds user text; onBackPressed and the text watcher both check it.
     */
    boolean searching;
    FastScrollRecyclerView grid;
    SelectFromIconPackAdapter adapter;
    Activity activity;
    String packageName;
    Resources res;
    /**
     * Drawable names gathered by the loader thread and then passed to the adapter; the list is
     * complete before the adapter is created.
     */
    Vector<String> resources;

    @Override
    public void onBackPressed() {
        // Back first leaves search mode, restoring the title and clearing the filter; only a
        // second back finishes the activity.
        if (searching) {
            searching = false;
            searchBar.setText(activityTitle);
            searchBar.setEnabled(false);
            adapter.getFilter().filter("");
            return;
        }

        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_from_icon_pack);

        activity = this;
        grid = (FastScrollRecyclerView) findViewById(R.id.select_from_icon_theme_grid);

        grid.setHasFixedSize(true);

        final FastScrollDelegate fastScrollDelegate = grid.getFastScrollDelegate();
        final FastScrollDelegate.IndicatorPopup indicatorPopup = new FastScrollDelegate.IndicatorPopup.Builder(fastScrollDelegate).build();
        fastScrollDelegate.initIndicatorPopup(indicatorPopup);
        fastScrollDelegate.setOnFastScrollListener(new FastScrollDelegate.OnFastScrollListener() {
            public void onFastScrollStart(View fastScrollTrack, FastScrollDelegate fastScrollDelegate) {

            }

            public void onFastScrollEnd(View fastScrollTrack, FastScrollDelegate fastScrollDelegate) {

            }

            public void onFastScrolled(View fastScrollTrack, FastScrollDelegate fastScrollDelegate, int position, int itemCount, float posPercent) {
                // Maps the scroll fraction to an item index. For example, 0.5 of 200 items gives
                // index 100, and the first letter of that name becomes the indicator text.
                int pos = ((int) (posPercent * adapter.getItemCount()));

                String str = null;

                if (adapter.getResources() != null && pos < adapter.getResources().size()) {
                    Log.d("LL", adapter.getResources().get(pos));
                    if (adapter.getResources().get(pos).length() > 0) {
                        str = "" + adapter.getResources().get(pos).charAt(0);
                    }
                } else if (adapter.getResources() != null) {
                    pos -= 1;
                    if (pos < adapter.getResources().size() && adapter.getResources().get(pos).length() > 0) {
                        str = "" + adapter.getResources().get(pos).charAt(0);
                    }
                }

                // A null text is passed on when no name matched or the name was empty.
                fastScrollDelegate.setIndicatorText(str);
            }
        });
        searchBar = (CustomEditText2) getLayoutInflater().inflate(R.layout.select_from_icon_pack_search_view, null);

        // The name extra is the package whose drawables are browsed; if its resources cannot be
        // loaded, the activity finishes at once.
        packageName = getIntent().getExtras().getString("name");

        try {
            res = MainActivity.pm.getResourcesForApplication(packageName);
        } catch (Exception e) {
            finish();
            e.printStackTrace();
            return;
        }

        // Runs off the UI thread because it checks every resource name against the package.
        class LoadRunner implements Runnable {
            @Override
            public void run() {
                resources = new Vector<>();
                // The first entry from the icon back and mask lookup may hold several
                // comma-separated names; they are added first, so they lead the list.
                String resName = Tools.getIconBackAndMaskResourceName(res, packageName, activity)[0];
                if (resName != null) {
                    String[] names = resName.split(",");
                    resources.addAll(Arrays.asList(names));
                }

                resources.addAll(Tools.getAllResourceNames(res, packageName));

                // A LinkedHashSet drops duplicates while keeping first-seen order, so the names
                // from the back and mask lookup stay at the front.
                LinkedHashSet<String> hashSet = new LinkedHashSet<String>(resources);
                resources.clear();
                resources.addAll(hashSet);

                for (int i = 0; i < resources.size(); i++) {
                    if (resources.get(i) != null && packageName != null) {
                        // Names made only of digits are dropped; i-- after each remove keeps the
                        // index on the element that moved into the removed slot.
                        if (resources.get(i).matches("[0-9]+")) {
                            resources.remove(i);
                            i--;
                        } else {
                            // Every 25th index posts a progress update. For example, index 50 of
                            // 400 shows 12.50% (50/400) followed by 50 % 11 = 6 dots. The total is
                            // the current size, which shrinks as names are removed.
                            if (i % 25 == 0) {
                                class ProgressRunner implements Runnable {
                                    int cur;
                                    int max;

                                    ProgressRunner(int cur, int max) {
                                        this.cur = cur;
                                        this.max = max;
                                    }

                                    public void run() {
                                        String trail = "";

                                        for (int i = 0; i < cur % 11; i++) {
                                            trail += ".";
                                        }

                                        ((TextView) findViewById(R.id.icon_pack_load_text)).setText(String.format("%.02f", ((float) cur / (float) max * 100f)) + "%  (" + cur + "/" + max + ") " + trail);
                                    }
                                }
                                runOnUiThread(new ProgressRunner(i, resources.size()));
                            }

                            // Names that do not resolve to a drawable of that package give
                            // identifier 0 and are removed.
                            int id = res.getIdentifier(resources.get(i), "drawable", packageName);

                            if (id == 0) {
                                resources.remove(i);
                                i--;
                            }
                        }
                    }
                }
                Log.d("LLp", "3");
                // The title carries the icon count, or the no_icons text when no names are left
                // after filtering.
                if (resources.size() == 0) {
                    activityTitle = getIntent().getExtras().getString("title") + " - " + getResources().getString(R.string.no_icons);
                } else {
                    activityTitle = getIntent().getExtras().getString("title") + " (" + resources.size() + ")";
                }

                // The views and the adapter are only touched on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        searchBar.setText(activityTitle);

                        AdapterView.OnItemClickListener onClickListener = new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {
                                try {
                                    // The chosen icon is returned as bytes. A RuntimeException
                                    // here is treated as the icon being too large for the result
                                    // intent, and a toast is shown instead of finishing.
                                    byte[] iconByteArray = ((SelectFromIconPackAdapter) grid.getAdapter()).getIconAt(position);
                                    if (iconByteArray != null) {
                                        Intent result = new Intent();
                                        result.putExtra("icon", iconByteArray);
                                        setResult(RESULT_OK, result);
                                        finish();
                                    }
                                } catch (RuntimeException e) {
                                    Log.e("SelectIconPack", "Icon too large to return via Intent", e);
                                    Toast.makeText(SelectFromIconPackActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
                                }
                            }
                        };
                        adapter = new SelectFromIconPackAdapter(resources, res, packageName, onClickListener, activity);
                        adapter.setHasStableIds(true);
                        ((ViewGroup) findViewById(R.id.select_icon_rootview)).removeViewAt(0);
                        // The grid shows four columns per row.
                        grid.setLayoutManager(new GridLayoutManager(getApplicationContext(), 4));
                        grid.setAdapter(adapter);
                        loaded = true;
                    }

                });
            }
        }

        // The loader runs on a plain thread started from onCreate, while the search bar is set up
        // below.
        Thread loader = new Thread(new LoadRunner());
        loader.start();

        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text set while not searching, such as the title, does not filter the grid.
                if (searching) {
                    adapter.getFilter().filter(s);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(searchBar);
        searchBar.setActivity(this);
        searchBar.setEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.selectfromiconpack_menu_popup, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Search only starts after loading, because the adapter it filters is created by the
        // loader.
        if (item.getItemId() == R.id.start_search && loaded) {
            searchBar.setEnabled(true);
            searchBar.setText("");
            searchBar.attatchKeyboard(activity);
            searching = true;
        }

        return super.onOptionsItemSelected(item);
    }
}
