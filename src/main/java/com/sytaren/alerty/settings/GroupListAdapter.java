/*
 * Backs a list of Group rows for a screen whose context is a ContactsTab. setItemList replaces the
 * data, and getView inflates group_list_item rows, tags each row with its Group and routes taps to
 * ContactsTab: a tap opens the group's contacts, a long tap deletes it, and the edit icon makes it
 * the active group. Each handler casts the stored context to ContactsTab; any exception from that
 * call is caught and the tap does nothing.
 */
package com.sytaren.alerty.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytaren.alerty.ContactsTab;

import eu.alerty.enterprise.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Adapter for group list elements
 */
public class GroupListAdapter extends BaseAdapter {

	private Context 	 		context 	= null;
	private LayoutInflater      inflater    = null;
	private ArrayList<Group> 	itemList 	= null;

	public GroupListAdapter(Context context, ItemDisplayCallBack displayCallBack) {
		this.context 				= context;
		this.inflater 				= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.itemList 				= new ArrayList<Group>();
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public Object getItem(int index) {
		return itemList.get(index);
	}

	@Override
	public long getItemId(int index) {
		// Ids come from Group.getId; an index outside the list throws from ArrayList.get.
		return itemList.get(index).getId();
	}

	public String getItemTypee(int index) {
		return itemList.get(index).getType();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so their listeners are attached only once, at inflation, and read the
		// row's tag (set below) to act on the group the row shows now.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.group_list_item, parent, false);
			convertView.setLongClickable(true);

			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					try {
						((ContactsTab)context).doDeleteGroup((Group) v.getTag());
					}  catch(Exception e) {

					}
					return true;
				}
			});
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						((ContactsTab)context).getGroupContacts((Group) v.getTag());
					}  catch(Exception e) {

					}
				}
			});
		}

		// The click handlers are set up only when a new row view is inflated and take the row's
		// group from its tag; the edit icon follows the group shown.
		Group item = (Group) getItem(position);
		ImageView iv_editImg 	= (ImageView)	convertView.findViewById(R.id.TVGroupImg);
		// Groups of type "1" get no edit icon; for the others the listener is replaced on every
		// bind, so its captured position matches the group now shown.
		if (!item.getType().equals("1")){
			iv_editImg.setVisibility(View.VISIBLE);
			iv_editImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						((ContactsTab)context).setActiveGroup((Group) getItem(position));
					}  catch(Exception e) {

					}
				}
			});
		} else {
			iv_editImg.setVisibility(View.GONE);
		}

		TextView tv_Name  	  = (TextView) convertView.findViewById(R.id.TVGroupName);
		tv_Name.setText(item.getName());
		convertView.setTag(item);

		return convertView;
	}

	/**
	 * A null array empties the current list in place; otherwise the array is copied into a new
	 * list, so later changes to the array do not show here. The caller must call
	 * notifyDataSetChanged itself.
	 */
	public void setItemList(Group[] itemList) {
		if(itemList == null) {
			this.itemList.clear();
		} else {
			this.itemList = new ArrayList<Group>(Arrays.asList(itemList));
		}
	}

	public interface ItemDisplayCallBack {
		public void displayItem(Object item);
	}
}
