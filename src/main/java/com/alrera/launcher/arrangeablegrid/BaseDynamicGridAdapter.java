package com.alrera.launcher.arrangeablegrid;

import android.content.Context;
import android.widget.BaseAdapter;

import com.alrera.launcherpro.FolderGridItemLongClickListener;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import fenrafen.FolderSerializableApp;

/**
 * Adapter of a DynamicGridView. It keeps its own copy of the item list, which the grid reorders
 * while an item is dragged, and gives every item an id that stays with it when it moves.
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter {

	private final Context context;
	private final int columnCount;
	private final List<Object> items = new ArrayList<>();
	private final IdentityHashMap<Object, Long> ids = new IdentityHashMap<>();
	private long nextId;
	private final List<FolderGridItemLongClickListener> longClickListeners = new ArrayList<>();

	protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
		this.context = context;
		this.columnCount = columnCount;
		addAll(items);
	}

	protected Context getContext() {
		return context;
	}

	public int getColumnCount() {
		return columnCount;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return ids.get(items.get(position));
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	public void add(List<?> newItems) {
		addAll(newItems);
		notifyDataSetChanged();
	}

	public void remove(Object item) {
		items.remove(item);
		if (!items.contains(item))
			ids.remove(item);
		notifyDataSetChanged();
	}

	public void clear() {
		items.clear();
		ids.clear();
		notifyDataSetChanged();
	}

	/** The items of a folder grid, in their current order. */
	public ArrayList<FolderSerializableApp> getItemsAsSerializableApps() {
		ArrayList<FolderSerializableApp> apps = new ArrayList<>();
		for (Object item : items)
			apps.add((FolderSerializableApp) item);
		return apps;
	}

	/**
	 * The listener's item bar acts on the position that was long-pressed, so the bar is closed
	 * once a drag has moved items to other positions.
	 */
	public void addFolderGridItemLongClickListener(FolderGridItemLongClickListener listener) {
		longClickListeners.add(listener);
	}

	/** Called by the grid while dragging: the item at from is moved to to, shifting those between. */
	public void reorderItems(int from, int to) {
		items.add(to, items.remove(from));
		notifyDataSetChanged();
		for (FolderGridItemLongClickListener listener : longClickListeners)
			listener.cancelEdit();
	}

	private void addAll(List<?> newItems) {
		for (Object item : newItems) {
			if (!ids.containsKey(item))
				ids.put(item, nextId++);
			items.add(item);
		}
	}

}
