package com.sytaren.alerty.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.location.Location;
import android.net.ConnectivityManager;

import com.sytaren.alerty.AlertScreenPS;
import com.sytaren.alerty.AlertyApplication;
import com.sytaren.alerty.Tab;
import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.location.Position;

import eu.alerty.enterprise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

import java.util.List;

import io.prinedex.proximiiolibrary.ProximiioService;
import io.prinedex.proximiiolibrary.SdkHarness;

import servers.PositioningApiServer;

@RunWith(RobolectricTestRunner.class)
public class HomeIndoorPositionTest {

	// With tracking on and follow-me started, a beacon of a department gives the home screen its position through the
	// positioning SDK (token and server from the settings); the position is stored as a track point and goes out with
	// the next sync together with the department's place, floor and address.
	@Test
	public void beaconPositionReachesHomeTrackAndSync() throws Exception {
		PositioningApiServer sdkServer = PositioningApiServer.start();
		sdkServer.addToken("token-1", "user", "app-1");
		sdkServer.put("applications", SdkHarness.APP.replace('\'', '"'));
		for (String[] object : SdkHarness.VENUE) sdkServer.put(object[0], object[1].replace('\'', '"'));
		int me = HomeApp.signIn("Nils", "46700000040", true);
		AlertyApplication app = (AlertyApplication) RuntimeEnvironment.getApplication();
		AlertySettingsMgr settings = AlertySettingsMgr.getInstance(app);
		settings.setString(AlertyApplication.KEY_PROXIMIIO_TOKEN, "token-1");
		settings.setString(AlertyApplication.KEY_PROXIMIIO_SERVER, sdkServer.url());
		settings.setIsTracking(true);

		// The device's part: Bluetooth LE on and allowed, the app signed, the SDK's service there when the app binds it.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
		((ShadowSigningInfo) Shadow.extract(signingInfo)).setSignatures(new Signature[] {new Signature("0102")});
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signingInfo;
		Intent bind = new Intent(app, ProximiioService.class);
		ServiceController<ProximiioService> service = Robolectric.buildService(ProximiioService.class, bind).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProximiioService.class), service.get().onBind(bind));

		Tab tab = HomeApp.startTab();
		AlertScreenPS home = HomeApp.home(tab);
		tab.getTabHost().setCurrentTab(2);
		tab.getCurrentActivity().findViewById(R.id.functions_follow_me).performClick();
		HomeApp.waitFor(() -> app.getProximiioAPI() != null && settings.getBoolean("isFollowMeStarted"));
		service.startCommand(0, 1);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		HomeApp.waitFor(() -> service.get().getProximiioBLEScan() != null);
		SdkHarness.locationSettingsResult(app.getProximiioAPI());
		SdkHarness.advertise(adapter, "00:11:22:33:44:55", SdkHarness.iBeacon());

		HomeApp.waitFor(() -> home.getCurrentLocation() != null && !app.getDbManager().getAllTrackEntry().isEmpty());
		Location here = home.getCurrentLocation();
		assertEquals("60.1700 24.9400", String.format("%.4f %.4f", here.getLatitude(), here.getLongitude()));
		List<Position> track = app.getDbManager().getAllTrackEntry();
		assertEquals("60.1700 24.9400", String.format("%.4f %.4f", track.get(0).latitude, track.get(0).longitude));
		HomeApp.waitFor(() -> HomeApp.backend.indoorLocation(me) != null, 1000);
		assertEquals("Office/Ground/Lobby|Street 1|", HomeApp.backend.indoorLocation(me));
		assertTrue(HomeApp.post("/getposition.php", "id=" + me), HomeApp.post("/getposition.php", "id=" + me).contains("60.17"));
	}
}
