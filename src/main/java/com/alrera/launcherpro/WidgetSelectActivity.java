/*
 * Shows a picker of installed app widgets and shortcut-creating activities and returns the user's
 * choice to its caller. onCreate builds a layout holding a search field and a fast-scroll list. It
 * feeds the adapter the widget providers from the shared AppWidgetManager and the activities that
 * answer CREATE_SHORTCUT. Typing in the search field filters the adapter, and fast scrolling shows
 * the first letter of the group under the thumb. The content view set in onCreate is a centred
 * ProgressBar. widgetClicked handles a tapped item: a widget gets an id bound or a bind request, a
 * shortcut is handed to MainActivity. Both paths then close the activity.
 */
package com.alrera.launcherpro;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.alrera.launcher.view.FastScrollDelegate;
import com.alrera.launcher.view.FastScrollRecyclerView;

import java.util.List;

public class WidgetSelectActivity extends AppCompatActivity {

    LinearLayout mainLayout;
    FastScrollRecyclerView widgetListView;
    WidgetSelectAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.gc();

        mainLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.widget_select_layout, null);

        SearchView searchView = mainLayout.findViewById(R.id.widgets_searchview);

        widgetListView = mainLayout.findViewById(R.id.widget_recycler);

        CardView searchCard = mainLayout.findViewById(R.id.widget_search_holder);

        // The dark theme only recolours the search card; the light theme tints the query text,
        // hint, search icon and close button black, and only when the search text view is found.
        if (Properties.appProp.darkTheme) {
            searchCard.setCardBackgroundColor(getResources().getColor(R.color.popup_bg));
        } else {
            EditText searchEditText = searchView.findViewById(R.id.search_src_text);

            if (searchEditText != null) {
                searchEditText.setTextColor(getResources().getColor(android.R.color.black));
                searchEditText.setHintTextColor(getResources().getColor(android.R.color.black));

                // closeImage is reused, first for the magnifier icon and then for the close
                // button.
                ImageView closeImage = searchView.findViewById(R.id.search_mag_icon);
                closeImage.setColorFilter(getResources().getColor(android.R.color.black), PorterDuff.Mode.SRC_IN);

                closeImage = searchView.findViewById(R.id.search_close_btn);
                closeImage.setColorFilter(getResources().getColor(android.R.color.black), PorterDuff.Mode.SRC_IN);
            }
        }

        // Providers come from the static manager on MainActivity.
        List<AppWidgetProviderInfo> widgetList = MainActivity.appWidgetManager.getInstalledProviders();

        Intent shortcutIntent = new Intent("android.intent.action.CREATE_SHORTCUT");

        // Every activity that handles the CREATE_SHORTCUT action is listed alongside the widgets;
        // the loop below only logs each one's app label, package and label under the tag "SC".
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(shortcutIntent, 0);

        for (ResolveInfo res : list) {
            Log.d("SC", "" + res.activityInfo.applicationInfo.loadLabel(getPackageManager()));
            Log.d("SC", res.activityInfo.packageName);
            Log.d("SC", "" + res.loadLabel(getPackageManager()));
        }

        adapter = new WidgetSelectAdapter(this, widgetList, list, MainActivity.pm);

        widgetListView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        widgetListView.setAdapter(adapter);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each change to the query text is passed to the adapter; returning false leaves
                // the SearchView's default handling in place.
                adapter.search(newText);
                return false;
            }
        });

        widgetListView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                // While the list is scrolled less than 700 converted units from the top, the
                // fast-scroll indicator gets 50 units of extra vertical padding, and none after
                // that; returning false lets the list still handle the touch.
                if (widgetListView.computeVerticalScrollOffset() < Properties.numtodp(700, WidgetSelectActivity.this)) {
                    FastScrollDelegate.extraYpadding = Properties.numtodp(50, WidgetSelectActivity.this);
                } else {
                    FastScrollDelegate.extraYpadding = 0;
                }

                return false;
            }
        });

        // Starting padding before any touch.
        FastScrollDelegate.extraYpadding = Properties.numtodp(30, this);
        FastScrollDelegate scrollDelegate = widgetListView.getFastScrollDelegate();
        scrollDelegate.initIndicatorPopup(new FastScrollDelegate.IndicatorPopup.Builder(scrollDelegate).build());
        scrollDelegate.setOnFastScrollListener(new FastScrollDelegate.OnFastScrollListener() {
            @Override
            public void onFastScrollStart(View widgetView, FastScrollDelegate scrollDelegate) {
            }

            @Override
            public void onFastScrollEnd(View indicatorView, FastScrollDelegate scrollDelegate) {
            }

            @Override
            public void onFastScrolled(View indicatorView, FastScrollDelegate scrollDelegate, int firstVisible, int visibleCount, float widgetOffsetRatio) {
                // Maps the thumb's ratio to an item index; e.g. 40 items at ratio 0.5 give 20.
                int position = (int) (adapter.getItemCount() * widgetOffsetRatio);

                String letter = null;

                if (adapter.getWidgetGroups() != null && position < adapter.getWidgetGroups().size()) {
                    if (adapter.getWidgetGroups().get(position).getLabel().length() > 0) {
                        letter = "" + adapter.getWidgetGroups().get(position).getLabel().charAt(0);
                    }
                } else if (adapter.getWidgetGroups() != null) {
                    position -= 1;

                    if (position < adapter.getWidgetGroups().size() && adapter.getWidgetGroups().get(position).getLabel().length() > 0) {
                        letter = "" + adapter.getWidgetGroups().get(position).getLabel().charAt(0);
                    }
                }

                // A null letter is passed when no group matches or the label is empty.
                scrollDelegate.setIndicatorText(letter);
            }
        });

        LinearLayout prog = new LinearLayout(this);
        prog.setGravity(Gravity.CENTER);

        ProgressBar progressBar = new ProgressBar(this);
        int pad = Properties.numtodp(20, this);
        progressBar.setPadding(pad, pad, pad, pad);

        prog.addView(progressBar);

        setContentView(prog);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is detached from the list before its resources are released.
        widgetListView.setAdapter(null);
        adapter.destroyResources();
    }

    public void widgetClicked(View v) {
        if (v.getTag() instanceof AppWidgetProviderInfo) {
            AppWidgetProviderInfo appWidgetInfo = (AppWidgetProviderInfo) v.getTag();

            // A new id is taken from the shared host for each tapped widget.
            int appWidgetId = MainActivity.appWidgetHost.allocateAppWidgetId();

            // On success the caller receives RESULT_OK with only the widget id.
            if (MainActivity.appWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId, appWidgetInfo.provider)) {
                Log.d("LL", "SUC");
                // User allowed the device to bind the widget for us

                Intent result = new Intent();

                result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

                setResult(RESULT_OK, result);
            } else {
                Log.d("LL", "FAIL");
                // When binding is not allowed, the result is RESULT_CANCELED carrying an
                // ACTION_APPWIDGET_BIND intent with the id, stored under both "widgetid" and the
                // standard key, and the provider component.
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
                intent.putExtra("widgetid", appWidgetId);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, appWidgetInfo.provider);
                setResult(RESULT_CANCELED, intent);
            }
        } else if (v.getTag() instanceof ResolveInfo) {
            // Builds an explicit CREATE_SHORTCUT intent aimed at the tapped activity's package and
            // class, then hands it to MainActivity.processShortcut with the activity from
            // RecieverService and the shortcut request code.
            Intent intent = new Intent("android.intent.action.CREATE_SHORTCUT");
            intent.setClassName(((ResolveInfo) v.getTag()).activityInfo.applicationInfo.packageName, ((ResolveInfo) v.getTag()).activityInfo.name);

            MainActivity.processShortcut(intent, RecieverService.getActivity(), ActivityIds.REQUEST_CREATE_SHORTCUT);
        }

        // Every tap closes the picker, including a tag of neither type, which sets no result here.
        finish();
    }
}
