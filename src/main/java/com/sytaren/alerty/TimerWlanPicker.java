/*
 * Lists the saved WLAN access points from the app's database manager and, when one is tapped,
 * returns its name, info and coordinates to the caller with RESULT_OK. The coordinates are
 * narrowed to float because TimerTabActivity reads them with getFloatExtra. Deleting from this
 * list does nothing, and closing the screen without a choice returns no data.
 */
package com.sytaren.alerty;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.sytaren.alerty.settings.WifiAp;
import com.sytaren.alerty.settings.WifiApListAdapter;

import eu.alerty.enterprise.R;

import java.util.List;

public class TimerWlanPicker extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timer_wlan_picker);
		WifiApListAdapter.ItemDisplayCallBack itemDisplayCallBack = new WifiApListAdapter.ItemDisplayCallBack() {

			@Override
			public void displayItem(WifiAp ap) {
				// The extra keys must match the ones TimerTabActivity reads for
				// REQUEST_WLAN_PICKER.
				Intent result = new Intent();
				result.putExtra("location", ap.getName());
				result.putExtra("address", ap.getInfo());
				result.putExtra("latitude", (float)ap.getLocationLat());
				result.putExtra("longitude", (float)ap.getLocationLon());
				setResult(RESULT_OK, result);
				finish();
			}

			@Override
			public void deleteItem(WifiAp ap) {

			}
		};
		WifiApListAdapter wlanListAdapter = new WifiApListAdapter(this, itemDisplayCallBack);
		AlertyApplication app = (AlertyApplication)getApplicationContext();
		WifiAp[] aps = app.getDbManager().getAllWifiAps();
		wlanListAdapter.setItemList(aps);

		((ListView)findViewById(R.id.timer_wlan_picker_list)).setAdapter(wlanListAdapter);
	}
	
	public void onClickHead(View v){
		this.finish();
	}
}
