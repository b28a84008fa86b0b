/*
 * Shows a title, hidden when the extra is absent, and a message, both taken from the launching
 * intent. The cancel button appears only in add-network mode. The two extras are checked
 * separately, so an intent carrying both would open the map and also clear the notification.
 * Closing an add-network dialog by any route resets AlertyApplication.showingAddNetwork.
 */
package com.sytaren.alerty;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.settings.IndoorLocationingMapActivity;

import eu.alerty.enterprise.R;

/**
 * Small dialog screen started from receivers: "add this network?" (extra addnetwork, with ssid
 * and bssid; yes opens the map to place it, no skips it from now on) and the Flic "find me" message
 * (extra flicfind).
 */
public class DialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog);

		final Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		TextView titleView = (TextView) findViewById(R.id.dialog_title);
		titleView.setText(title);
		titleView.setVisibility(title != null ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.dialog_message)).setText(intent.getStringExtra("message"));

		final boolean addNetwork = intent.getBooleanExtra("addnetwork", false);
		View cancel = findViewById(R.id.dialog_cancel);
		// Hidden outside add-network mode, so the skip action can only happen there.
		cancel.setVisibility(addNetwork ? View.VISIBLE : View.GONE);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the bssid in the skip list; a missing extra stores null.
				AlertySettingsMgr.getInstance(DialogActivity.this).addSkipNetwork(intent.getStringExtra("bssid"));
				finish();
			}
		});
		findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (addNetwork) {
					Intent map = new Intent(DialogActivity.this, IndoorLocationingMapActivity.class);
					// Tells the map screen to place a new network for this ssid and bssid.
					map.putExtra("mode", "new");
					map.putExtra(IndoorLocationingMapActivity.K_SSID, intent.getStringExtra("ssid"));
					map.putExtra(IndoorLocationingMapActivity.K_BSSID, intent.getStringExtra("bssid"));
					startActivity(map);
				}
				// Only for the Flic find message: clears notification 1112.
				if (intent.getBooleanExtra("flicfind", false))
					((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1112);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Resets the flag only for add-network dialogs, whether OK, cancel or back closed them.
		if (getIntent().getBooleanExtra("addnetwork", false))
			AlertyApplication.showingAddNetwork = false;
		super.onDestroy();
	}
}
