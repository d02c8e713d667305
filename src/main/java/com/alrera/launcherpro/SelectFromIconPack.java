/*
 * Shows the drawable resources of another installed package, named by the "name" extra, in a
 * four-column fast-scroll grid, and returns the tapped icon's bytes as the "icon" result extra.
 * onCreate loads that package's Resources, then a background thread builds and filters the list of
 * names and passes it to the UI thread, which creates the adapter and sets loaded. The action-bar
 * search field also serves as the title. The menu item enables searching only after loading, and
 * back either leaves search mode, clearing the filter, or finishes.
 */
package com.alrera.launcherpro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.alrera.launcher.view.CustomEditText2;
import com.alrera.launcher.view.FastScrollDelegate;
import com.alrera.launcher.view.FastScrollRecyclerView;

import java.util.LinkedHashSet;
import java.util.Vector;

import tools.Tools;

public class SelectFromIconPack extends AppCompatActivity{
	FastScrollRecyclerView grid;
	Resources res;
	String packageName, activityTitle;
	Vector<String> resources;
	SelectFromIconPackAdapter adapter;
	CustomEditText2 searchBar;
	/**
	 * searching decides whether text changes filter the adapter, so setting the title text does
	 * not filter. loaded turns true only after the adapter is attached, so search and filtering
	 * cannot start before the adapter exists.
	 */
	boolean searching, loaded;
	Activity activity;

	@SuppressLint({"DefaultLocale", "InflateParams"}) @Override protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_from_icon_pack);

		activity = this;

		grid = findViewById(R.id.select_from_icon_theme_grid);
		grid.setHasFixedSize(true);
		FastScrollDelegate fastScrollDelegate = grid.getFastScrollDelegate();
		FastScrollDelegate.IndicatorPopup popup = new FastScrollDelegate.IndicatorPopup.Builder(fastScrollDelegate).build();
		fastScrollDelegate.initIndicatorPopup(popup);
		fastScrollDelegate.setOnFastScrollListener(new FastScrollDelegate.OnFastScrollListener(){

			@Override public void onFastScrollStart(View recyclerView, FastScrollDelegate fastScrollDelegate){
			}

			@Override public void onFastScrollEnd(View recyclerView, FastScrollDelegate fastScrollDelegate){
			}

			@Override public void onFastScrolled(View recyclerView, FastScrollDelegate fastScrollDelegate, int offset,
												 int range, float progress){
				// Maps scroll progress to an item index: 200 items at progress 0.5 gives 100. At
				// progress 1.0 the index equals the size, so the else branch falls back to the
				// last item, offset2 - 1.
				int offset2 = (int) (adapter.getItemCount() * progress);
				String indicatorText = null;

				if(adapter.getResources() != null && offset2 < adapter.getResources().size()){
					Log.d("LL", adapter.getResources().get(offset2));

					// An empty name leaves the indicator text null.
					if(adapter.getResources().get(offset2).length() > 0){
						indicatorText = "" + adapter.getResources().get(offset2).charAt(0);
					}
				}else if(adapter.getResources() != null && offset2 - 1 < adapter.getResources().size() &&
										   adapter.getResources().get(offset2 - 1).length() > 0){
					indicatorText = "" + adapter.getResources().get(offset2 - 1).charAt(0);
				}

				fastScrollDelegate.setIndicatorText(indicatorText);
			}

		});

		searchBar = (CustomEditText2) getLayoutInflater().inflate(R.layout.select_from_icon_pack_search_view, null);

		// The "title" extra is read later, when the window title is built.
		packageName = getIntent().getExtras().getString("name");

		try{
			res = MainActivity.pm.getResourcesForApplication(packageName);
		}catch(Exception e){
			// If the package's resources cannot be loaded the activity finishes and no loader
			// thread is started.
			finish();
			e.printStackTrace();
			return;
		}

		Runnable r = new Runnable(){
			public void run(){

				resources = new Vector<>();
				String[] temp;
				temp = Tools.getIconBackAndMaskResourceName(res, packageName);
				// Only the first returned name is used, and only when it is non-null; it is placed
				// at the front of the list.
				if(temp[0] != null) resources.add(temp[0]);

				// Add the rest of the resource
				resources.addAll(Tools.getAllResourceNames(res, packageName));

				// The LinkedHashSet drops duplicate names and keeps first-seen order, so the name
				// added first stays at index 0 even if the full list repeats it.
				LinkedHashSet<String> hashSet = new LinkedHashSet<>(resources);
				resources.clear();
				resources.addAll(hashSet);

				// Names made only of digits, and names with no drawable identifier (getIdentifier
				// returns 0), are removed; null entries are kept. After a removal the later
				// elements shift left, so j is decremented to check the same index again.
				for(int j = 0; j < resources.size(); j++){
					if(resources.get(j) != null && packageName != null){
						if(resources.get(j).matches("[0-9]+")){
							resources.remove(j);
							j--;
						}else if(res.getIdentifier(resources.get(j), "drawable", packageName) == 0){
							resources.remove(j);
							j--;
						}
					}
				}

				if(resources.size() == 0){
					activityTitle = getIntent().getExtras().getString("title") + " - " +
									getResources().getString(R.string.no_icons);
				}else{
					// For example, a title of "Pack" with 250 names gives "Pack (250)".
					activityTitle = getIntent().getExtras().getString("title") + " (" + resources.size() + ")";
				}

				runOnUiThread(new Runnable(){
					public void run(){

						searchBar.setText(activityTitle);

						AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){
							@Override public void onItemClick(AdapterView<?> a, View v, int position, long id){
								Intent data = new Intent();

								byte[] image = ((SelectFromIconPackAdapter) grid.getAdapter()).getIconAt(position);

								// When the adapter returns null bytes, no result is set and the
								// activity stays open.
								if(image != null){
									data.putExtra("icon", image);
									setResult(Activity.RESULT_OK, data);
									finish();
								}
							}
						};

						adapter = new SelectFromIconPackAdapter(resources, res, packageName, onItemClickListener,
																activity);
						adapter.setHasStableIds(true);

						((ViewGroup) findViewById(R.id.select_icon_rootview)).removeViewAt(0);

						grid.setLayoutManager(new GridLayoutManager(getApplicationContext(), 4));
						grid.setAdapter(adapter);

						loaded = true;
					}
				});
			}
		};

		new Thread(r).start();

		searchBar.addTextChangedListener(new TextWatcher(){
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after){
			}

			@Override public void onTextChanged(CharSequence s, int start, int before, int count){
				// Only in search mode does typing narrow the grid.
				if(searching){
					adapter.getFilter().filter(s);
				}
			}

			@Override public void afterTextChanged(Editable s){
			}
		});

		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(searchBar);
		searchBar.setActivity(this);
		// The field stays disabled until the search menu item enables it.
		searchBar.setEnabled(false);

	}

	@Override public void onBackPressed(){
		// searching can only be true after loading, so adapter is set here. Filtering with an
		// empty string restores the full list.
		if(searching){
			searching = false;
			searchBar.setText(activityTitle);
			searchBar.setEnabled(false);
			adapter.getFilter().filter("");
		}else{
			finish();
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.selectfromiconpack_menu_popup, menu);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId() == R.id.start_search && loaded){
			searchBar.setEnabled(true);
			// The text is cleared while searching is still false, so clearing does not trigger a
			// filter call.
			searchBar.setText("");
			searchBar.attatchKeyboard(activity);
			searching = true;
		}

		return super.onOptionsItemSelected(item);
	}
}
