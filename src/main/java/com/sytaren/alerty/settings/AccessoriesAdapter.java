/*
 * Lists the known classic Flic buttons, then the Flic 2 buttons, then one final add row. Both
 * lists are pulled from the Flic managers in the constructor and again on every
 * notifyDataSetChanged. getCount, getItem and getView all follow that layout. getItem maps a
 * position into the first list, then the second, and returns null for the add row, which getView
 * draws with the add label and without subtitle or status.
 */
package com.sytaren.alerty.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import eu.alerty.enterprise.R;

import io.flic.flic2libandroid.Flic2Button;
import io.flic.flic2libandroid.Flic2Manager;
import io.flic.poiclib.FlicButton;
import io.flic.poiclib.FlicManager;

import java.util.ArrayList;
import java.util.List;

public class AccessoriesAdapter extends SimpleAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<FlicButton> buttons;
	private List<Flic2Button> buttons2;

	public AccessoriesAdapter(Context context) {
		// The SimpleAdapter data and mapping are null because the count, items, ids and views all
		// come from the overrides below.
		super(context, null, 0, null, null);
		
		this.context= context;
		this.inflater= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		FlicManager manager= FlicManager.getManager();
		// Without a classic FlicManager the first list is empty, so the rows start with the Flic 2
		// buttons.
		if (manager == null)
			buttons= new ArrayList<>();
		else
			buttons= manager.getKnownButtons();

		buttons2= Flic2Manager.getInstance().getButtons();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AccessoriesViewHolder holder= null;
		// Recycled rows keep their holder in the view tag, so the three TextViews are looked up
		// only when a row is first inflated.
		if (convertView == null) {
			holder= new AccessoriesViewHolder();
			convertView= inflater.inflate(R.layout.accessories_list_item, null);
			holder.name= (TextView)convertView.findViewById(R.id.accessory_name);
			holder.subtitle= (TextView)convertView.findViewById(R.id.accessory_subtitle);
			holder.status= (TextView)convertView.findViewById(R.id.accessory_status);
			convertView.setTag(holder);
		}
		else {
			holder= (AccessoriesViewHolder)convertView.getTag();
		}
		
		Object obj= getItem(position);
		if (obj == null) {
			holder.name.setText(context.getString(R.string.settings_accessories_add_flic));
			holder.subtitle.setVisibility(View.GONE);
			holder.status.setVisibility(View.GONE);
		}
		else {
			holder.name.setText(context.getString(R.string.settings_accessories_flic));
			boolean connected= false;
			if (obj instanceof FlicButton) {
				FlicButton button= (FlicButton)obj;
				// A null name counts as empty, and an empty name hides the subtitle rather than
				// showing a blank line.
				String name= (button.getName() == null) ? "" : button.getName();
				holder.subtitle.setText(name);
				holder.subtitle.setVisibility((name.length() > 0) ? View.VISIBLE : View.GONE);

				int state= button.getConnectionState();
				// For classic buttons, a button that is still connecting is shown as connected.
				connected= (state == FlicButton.STATE_CONNECTED || state == FlicButton.STATE_CONNECTING);
			}
			else if (obj instanceof Flic2Button) {
				Flic2Button button= (Flic2Button)obj;
				float voltage= button.getLastKnownBatteryLevel().getVoltage();
				String name= "";
				// Flic 2 rows always show a subtitle. A last known voltage under 2.6, for example
				// 2.5, gives the low-battery text, and 2.6 or above gives the battery-ok text.
				if (voltage < 2.6F) {
					// Low battery
					name= context.getString(R.string.settings_accessories_flic_battery);
				} else {
					// OK
					name= context.getString(R.string.settings_accessories_flic_battery_ok);
				}
				holder.subtitle.setText(name);
				holder.subtitle.setVisibility(View.VISIBLE);

				int state= button.getConnectionState();
				// Only raw states 2 and 3 are shown as connected.
				connected= (state == 3 || state == 2);
			}

			holder.status.setText(connected ? R.string.settings_accessories_connected : R.string.settings_accessories_not_connected);
			holder.status.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}

	@Override
	public Object getItem(int position) {
		// Example with 2 classic buttons and 1 Flic 2 button: positions 0 and 1 give classic
		// buttons, position 2 gives buttons2.get(0), and position 3, the last of getCount's 4,
		// gives null for the add row.
		if (position < buttons.size()) {
			return buttons.get(position);
		}

		if (position < buttons.size() + buttons2.size()) {
			return buttons2.get(position - buttons.size());
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		// Rows have no stable ids, and the activity works from positions instead.
		return -1;
	}

	@Override
	public int getCount() {
		// The +1 is the add row, which getItem returns as null.
		int count= ((buttons == null) ? 0 : buttons.size()) + 1;

		count+= (buttons2 == null) ? 0 : buttons2.size();

		return count;
	}
	
	@Override
	public void notifyDataSetChanged() {
		FlicManager manager= FlicManager.getManager();
		if (manager == null)
			buttons= new ArrayList<>();
		else
			buttons= manager.getKnownButtons();
		buttons2= Flic2Manager.getInstance().getButtons();

		// Both lists are replaced before the base notification, so the redraw reads the new data.
		super.notifyDataSetChanged();
	}


	static class AccessoriesViewHolder {
		TextView name;
		TextView subtitle;
		TextView status;
	}

}
