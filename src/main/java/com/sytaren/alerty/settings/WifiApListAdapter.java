/*
 * Backs a list of WifiAp entries. getView inflates a row or reuses one, fills in the name and
 * info, shows the add icon only for type 0 items and tags the row with its current item. The click
 * and long-click listeners are attached once per inflated row and read that tag, so a reused row
 * always reports the item it now shows to ItemDisplayCallBack. setItemList replaces the data.
 */
package com.sytaren.alerty.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.alerty.enterprise.R;

import java.util.ArrayList;
import java.util.Arrays;

public class WifiApListAdapter extends BaseAdapter {

	private Context context = null;
	private LayoutInflater inflater = null;
	/**
	 * Starts empty and is never left null; setItemList either clears it or swaps in a new list.
	 */
	private ArrayList<WifiAp> itemList = null;
	private ItemDisplayCallBack callBack = null;

	public WifiApListAdapter(Context context, ItemDisplayCallBack callBack) {
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		itemList = new ArrayList<WifiAp>();
		this.callBack = callBack;
	}

	public int getCount() {
		return itemList.size();
	}

	public Object getItem(int position) {
		return itemList.get(position);
	}

	public long getItemId(int position) {
		// Uses the WifiAp's own ID, not the row position.
		return itemList.get(position).getId();
	}

	/**
	 * Inflates a separate divider row; getView does not add it itself.
	 */
	public View getDividerView(ViewGroup parent) {
		return inflater.inflate(R.layout.list_divider, parent, false);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.wifiap_list_item,
					parent, false);
			// Listeners are added only when a row is inflated; because they read the row's tag,
			// they stay correct after the row is reused.
			convertView.setClickable(true);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					callBack.displayItem((WifiAp)v.getTag());

				}
			});
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// A long press asks the callback to delete the item now tagged on the row.
					callBack.deleteItem((WifiAp)v.getTag());
					// Returning true consumes the long press, so no click follows it.
					return true;
				}
			});
		}
		WifiAp item;

		item = (WifiAp) getItem(position);
		TextView textView = (TextView) convertView
				.findViewById(R.id.TVWifiApName);
		textView.setText(item.getName());
		textView = (TextView) convertView
				.findViewById(R.id.TVWifiApInfo);
		textView.setText(item.getInfo());
		ImageView btnAdd = (ImageView) convertView.findViewById(R.id.IBtnAddWifi);
		// Both branches set the visibility because a reused row keeps whatever state the previous
		// item left on it.
		if (item.getType() == 0) {
			btnAdd.setVisibility(View.VISIBLE);
		}
		else {
			btnAdd.setVisibility(View.GONE);
		}
		// The tag is refreshed on every call, so the listeners act on the item now shown rather
		// than the one the row was first inflated for.
		convertView.setTag(item);

		return convertView;
	}

	/**
	 * A null array clears the list, and an array is copied into a new ArrayList; the list is not
	 * redrawn until the caller calls notifyDataSetChanged.
	 */
	public void setItemList(WifiAp[] itemList) {
		if (itemList == null) {
			this.itemList.clear();
		} else {
			this.itemList = new ArrayList<WifiAp>(Arrays.asList(itemList));
		}

	}

	/**
	 * Receives the item behind a tapped row (displayItem) or a long-pressed row (deleteItem).
	 */
	public static interface ItemDisplayCallBack {
		public void displayItem(WifiAp item);
		public void deleteItem(WifiAp item);
	}
}
