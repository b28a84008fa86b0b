/*
 * Base list adapter that holds the items. The count and item lookup come from that list, while
 * subclasses build the row views with the shared inflater and may pass the filling-in to the
 * delegate.
 */
package com.peldevo.library.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * Adapter over a list of items; subclasses build the row views.
 */
public abstract class ItemListAdapter<T> extends BaseAdapter {

	public interface ItemDisplayDelegate {
		void displayItem(View v, Object item);
	}

	protected LayoutInflater inflater;
	protected ItemDisplayDelegate itemDisplayDelegate;

	private List<T> itemList;

	public ItemListAdapter(Context context, ItemDisplayDelegate itemDisplayDelegate) {
		this.inflater = LayoutInflater.from(context);
		this.itemDisplayDelegate = itemDisplayDelegate;
	}

	// A null list empties the adapter.
	public void setItemList(List<T> itemList) {
		this.itemList = itemList;
	}

	public void setItemList(T[] items) {
		// Arrays.asList wraps the array without copying, so later writes into the array show up in
		// the adapter.
		this.itemList = items != null ? Arrays.asList(items) : null;
	}

	@Override
	public int getCount() {
		return itemList != null ? itemList.size() : 0;
	}

	@Override
	public T getItem(int position) {
		// The position must be below getCount(); with no list set this throws, since the list is
		// null.
		return itemList.get(position);
	}
}
