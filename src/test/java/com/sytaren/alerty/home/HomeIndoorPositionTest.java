package com.sytaren.alerty.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.location.Location;
import android.net.ConnectivityManager;

import com.sytaren.alerty.AppHost;
import com.sytaren.alerty.AppServers;
import com.sytaren.alerty.BoundServices;
import com.sytaren.alerty.AlertScreenPS;
import com.sytaren.alerty.AlertyApplication;
import com.sytaren.alerty.Tab;
import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.location.Position;

import eu.alerty.enterprise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

import java.util.List;

import io.prinedex.proximiiolibrary.ProximiioService;
import io.prinedex.proximiiolibrary.SdkHarness;

@RunWith(AppHost.class)
public class HomeIndoorPositionTest {

	// With tracking on and follow-me started, a beacon of a department on the positioning server gives the home screen
	// its position through the positioning SDK; the position is stored as a track point and goes out with
	// the next sync together with the department's place, floor and address.
	@Test
	public void beaconPositionReachesHomeTrackAndSync() throws Exception {
		for (String[] object : SdkHarness.VENUE) AppServers.positioning.put(object[0], object[1].replace('\'', '"'));
		int me = HomeApp.signIn("Nils", "46700000040", true);
		AlertyApplication app = (AlertyApplication) RuntimeEnvironment.getApplication();
		AlertySettingsMgr settings = AlertySettingsMgr.getInstance(app);
		settings.setIsTracking(true);

		// The device's part: Bluetooth LE on and allowed, the app signed.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
		((ShadowSigningInfo) Shadow.extract(signingInfo)).setSignatures(new Signature[] {new Signature("0102")});
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signingInfo;

		ServiceController<ProximiioService> service = BoundServices.of(ProximiioService.class);   // the SDK's service, which it binds

		Tab tab = HomeApp.startTab();
		AlertScreenPS home = HomeApp.home(tab);
		tab.getTabHost().setCurrentTab(2);
		tab.getCurrentActivity().findViewById(R.id.functions_follow_me).performClick();
		HomeApp.waitFor(() -> app.getProximiioAPI() != null && settings.getBoolean("isFollowMeStarted"));
		service.startCommand(0, 1);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		HomeApp.waitFor(() -> service.get().getProximiioBLEScan() != null);
		SdkHarness.locationSettingsResult(app.getProximiioAPI());

		// The beacon advertises again and again, as one does; a single advertisement can age out before the SDK's next
		// evaluation when the machine is loaded.
		HomeApp.waitFor(() -> {
			SdkHarness.advertise(adapter, "00:11:22:33:44:55", SdkHarness.iBeacon());
			return home.getCurrentLocation() != null && !app.getDbManager().getAllTrackEntry().isEmpty();
		});
		Location here = home.getCurrentLocation();
		assertEquals("60.1700 24.9400", String.format("%.4f %.4f", here.getLatitude(), here.getLongitude()));
		List<Position> track = app.getDbManager().getAllTrackEntry();
		assertEquals("60.1700 24.9400", String.format("%.4f %.4f", track.get(0).latitude, track.get(0).longitude));
		HomeApp.waitFor(() -> HomeApp.backend.indoorLocation(me) != null, 1000);
		assertEquals("Office/Ground/Lobby|Street 1|", HomeApp.backend.indoorLocation(me));
		assertTrue(HomeApp.post("/getposition.php", "id=" + me), HomeApp.post("/getposition.php", "id=" + me).contains("60.17"));
	}
}
