/*
 * Checks that the indoor locationing screen adds the current Wi-Fi access point at the device's
 * GPS position, sends it to the backend, edits it and deletes it from its list, and that the
 * ask-to-add-network switch is stored and broadcast. The save helper runs the map screen from the
 * intent the list screen started and returns, while the test hands its result back by hand through
 * receiveResult.
 */
package com.sytaren.alerty.settings;

import static com.sytaren.alerty.settings.SettingsApp.backend;
import static com.sytaren.alerty.settings.SettingsApp.dialog;
import static com.sytaren.alerty.settings.SettingsApp.settings;
import static com.sytaren.alerty.settings.SettingsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytaren.alerty.AppHost;
import com.sytaren.alerty.AlertyApplication;

import eu.alerty.enterprise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;

import server.AlertyBackend;

@RunWith(AppHost.class)
public class SettingsIndoorLocationingTest {
	private static final String BSSID = "aa:bb:cc:00:00:01";

	@Test
	public void accessPointIsPlacedOnTheMapSentEditedAndDeleted() {
		SettingsApp.signIn("indoor@example.org", "+3615555555");
		AlertyApplication app = (AlertyApplication) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setBSSID(BSSID);
		shadowOf(wifi).setSSID("Office");
		// The connection info gives the screen a BSSID and SSID to offer; the backend must later
		// receive this same BSSID.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		// The setting starts off, so the switch click at the end must turn it on.
		settings().setAskNetwork(false);
		IndoorLocationingActivity indoor = Robolectric.buildActivity(IndoorLocationingActivity.class).setup().get();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(47.5);
		here.setLongitude(19.05);
		// A GPS fix at 47.5, 19.05 is fed to the location manager; the access point sent to the
		// backend must carry exactly these coordinates.
		shadowOf(locations).simulateLocation(here);
		// An always-true wait runs one round, so the location update is handled before the add.
		waitFor(() -> true);

		// add the current network on the map with its info
		indoor.onClickAddWifiAp(null);
		Intent intent = shadowOf(indoor).getNextStartedActivity();
		// Mode "new" opens the map screen for a fresh access point; the edit below checks for mode
		// "edit".
		assertEquals("new", intent.getStringExtra("mode"));
		IndoorLocationingMapActivity map = save(intent, "Reception", "Floor 2");
		// The map screen's result is delivered to the list screen by hand, after which the backend
		// should receive the access point.
		shadowOf(indoor).receiveResult(intent, Activity.RESULT_OK, null);
		waitFor(() -> backend.wlans().size() == 1);
		AlertyBackend.Wlan sent = backend.wlans().get(0);
		assertEquals(BSSID, sent.bssid);
		assertEquals("Reception", sent.name);
		assertEquals("Floor 2", sent.info);
		assertEquals(47.5, sent.latitude, 1e-9);
		assertEquals(19.05, sent.longitude, 1e-9);
		LinearLayout rows = indoor.findViewById(R.id.LLWifiaps);
		// The list of access points fills in through the app's threads, so it is waited on.
		waitFor(() -> rows.getChildCount() == 1);
		assertEquals("Reception", ((TextView) rows.getChildAt(0).findViewById(R.id.TVWifiApName)).getText().toString());

		// edit it from the list
		rows.getChildAt(0).performClick();
		Intent edit = shadowOf(indoor).getNextStartedActivity();
		assertEquals("edit", edit.getStringExtra("mode"));
		save(edit, "Reception desk", "Floor 2");
		shadowOf(indoor).receiveResult(edit, Activity.RESULT_OK, null);
		// Two waits: first the backend's single entry is renamed in place, then the list row shows
		// the new name.
		waitFor(() -> "Reception desk".equals(backend.wlans().get(0).name));
		waitFor(() -> rows.getChildCount() == 1
				&& "Reception desk".equals(((TextView) rows.getChildAt(0).findViewById(R.id.TVWifiApName)).getText().toString()));

		// delete it with a long press
		rows.getChildAt(0).performLongClick();
		// The positive button of the dialog raised by the long press confirms the deletion.
		SettingsApp.press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> rows.getChildCount() == 0);

		// "ask to add network" switch
		indoor.findViewById(R.id.s_indoor_locationing_add_network).performClick();
		assertTrue(settings().getAskNetwork());
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// The switch's change must end with the connectivity_change broadcast as the last one
		// sent.
		assertEquals("eu.alerty.enterprise.connectivity_change", broadcasts.get(broadcasts.size() - 1).getAction());
	}

	/** Opens the map screen, waits for the map, fills in name and info and saves. */
	private static IndoorLocationingMapActivity save(Intent intent, String name, String info) {
		IndoorLocationingMapActivity map = Robolectric.buildActivity(IndoorLocationingMapActivity.class, intent).setup().get();
		EditText etName = map.findViewById(R.id.ETAPInfo);
		// The BSSID field fills in only after the map screen has read the network, so the test
		// waits for it before typing.
		waitFor(() -> ((TextView) map.findViewById(R.id.ETAPBSSID)).getText().length() > 0);
		etName.setText(name);
		((EditText) map.findViewById(R.id.ETAPAddress)).setText(info);
		map.findViewById(R.id.head_save).performClick();
		// Saving finishes the map screen with RESULT_OK; the caller passes that result on.
		assertTrue(map.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		return map;
	}
}
