package io.prinedex.proximiiolibrary;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.LocationSettingsStates;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

import io.prinedex.proximiiolibrary.routesnapping.database.PxDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import servers.PositioningApiServer;

/** Runs the SDK the way an app does, against the API server stand-in; the test plays the OS's part. */
public abstract class SdkHarness {
    /**
     * Single quotes become double quotes before storing, so no value here may contain an
     * apostrophe.
     */
    public static final String APP = "{'id':'app-1','name':'App','type':'mobile','settings':{'eddystone':true,'ibeacons':true,"
            + "'bleTrilateration':false,'remoteMode':false}}";
    /** A venue: a place with one floor and department, an iBeacon and an Eddystone input 20 m apart, a geofence at the iBeacon. */
    public static final String[][] VENUE = {
            {"places", "{'id':'place-1','name':'Office','location':{'lat':60.1700,'lng':24.9400},'address':'Street 1'}"},
            {"floors", "{'id':'floor-1','name':'Ground','place_id':'place-1','level':0}"},
            {"departments", "{'id':'dep-1','name':'Lobby','floor_id':'floor-1'}"},
            {"inputs", "{'id':'in-ib','name':'Door','type':'iBeacon','department_id':'dep-1','data':{'marker':{'lat':60.1700,'lng':24.9400},"
                    + "'uuid':'f7826da6-4fa2-4e98-8024-bc5b71e0893e','major':1,'minor':2}}"},
            {"inputs", "{'id':'in-ed','name':'Desk','type':'Eddystone Beacon','department_id':'dep-1','data':{'marker':{'lat':60.1702,'lng':24.9400},"
                    + "'namespaceid':'00112233445566778899','instanceid':'aabbccddeeff'}}"},
            {"geofences", "{'id':'geo-1','name':'Entrance','department_id':'dep-1','area':{'lat':60.1700,'lng':24.9400},'radius':10}"},
    };

    final Application app = ApplicationProvider.getApplicationContext();
    PositioningApiServer server;
    ServiceController<ProximiioService> service;

    @Before
    public void startServer() throws Exception {
        // Each test is a new app process: the SDK's process-wide caches start empty.
        for (Class<?> owner : new Class<?>[] {ProximiioStorage.class, PxDatabase.class}) {
            for (Field field : owner.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // Every test gets a new server. token-1 is a user token of app-1.
        server = PositioningApiServer.start();
        server.addToken("token-1", "user", "app-1");
        server.put("applications", APP.replace('\'', '"'));
        for (String[] object : VENUE) server.put(object[0], object[1].replace('\'', '"'));
    }

    @After
    public void stopServer() {
        // service is null when a test never called connect().
        if (service != null) service.destroy();
        server.stop();
    }

    /** Starts the SDK as an app does; actions listed get a manifest-declared receiver (as an app declares one). */
    ProximiioAPI connect(ProximiioListener listener, String... receiverActions) {
        // All actions go to the one component test.Receiver, so its filters add up.
        for (String action : receiverActions) {
            ComponentName receiver = new ComponentName(app, "test.Receiver");
            ActivityInfo info = new ActivityInfo();
            info.name = receiver.getClassName();
            info.packageName = app.getPackageName();
            shadowOf(app.getPackageManager()).addOrUpdateReceiver(info);
            shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter(action));
        }
        // An installed app is signed.
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        ShadowSigningInfo signing = Shadow.extract(signingInfo);
        signing.setSignatures(new Signature[] {new Signature("0102")});
        signing.setPastSigningCertificates(new Signature[] {new Signature("0102")});
        // The signing info is written into the package manager's package info, where a lookup of
        // this package finds it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signingInfo;
        Intent intent = new Intent(app, ProximiioService.class);
        // The created service's binder is registered for bindService, so the SDK binds to this
        // instance.
        service = Robolectric.buildService(ProximiioService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProximiioService.class), service.get().onBind(intent));
        ProximiioAPI api = new ProximiioAPI("test", app, new ProximiioOptions().setNotificationMode(ProximiioOptions.NotificationMode.DISABLED));
        // The base URL and listener are set before the service is started.
        api.setBaseUrl(server.url());
        api.setListener(listener);
        service.startCommand(0, 1);
        // The network is up (the platform's connectivity broadcast).
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Work already posted to the main looper runs before the API is returned.
        idle();
        return api;
    }

    /**
     * Google Play services can't run here, so its location-settings check never answers: the app hands the SDK the
     * settings dialog's result instead (location and Bluetooth usable), as it forwards activity results.
     */
    public static void locationSettingsResult(ProximiioAPI api) {
        Intent data = new Intent();
        // The states go in under the extra name the Play services location library reads.
        SafeParcelableSerializer.serializeToIntentExtra(new LocationSettingsStates(true, true, true, true, true, true), data,
                "com.google.android.gms.location.LOCATION_SETTINGS_STATES");
        api.onActivityResult(ProximiioAPI.LOCATION_REQUEST, Activity.RESULT_CANCELED, data);
    }

    /** The device's Bluetooth is on and the app may scan; returns the adapter whose scanner the SDK uses. */
    BluetoothAdapter bluetooth() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** The radio hears an advertisement from the device at address. */
    public static void advertise(BluetoothAdapter adapter, String address, byte[] record) throws InterruptedException {
        advertise(adapter, address, record, -59);
    }

    static void advertise(BluetoothAdapter adapter, String address, byte[] record, int rssi) throws InterruptedException {
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // Results can only be delivered once the SDK has started a scan and registered its
        // callback.
        waitFor(() -> !scanner.getScanCallbacks().isEmpty());
        // ScanRecord.parseFromBytes isn't public API, so it is called by reflection.
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, record));
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            // Every registered callback gets the result, stamped with the current nanoTime.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(address), scanRecord, rssi, System.nanoTime()));
        }
    }

    /** An iBeacon advertisement (Apple manufacturer data) of the Door input, measured power -59 dBm at 1 m. */
    public static byte[] iBeacon() {
        return hex("0201061aff4c000215" + "f7826da64fa24e988024bc5b71e0893e" + "0001" + "0002" + "c5");
    }

    /** An Eddystone-UID frame of the Desk input, power -59 dBm at 0 m. */
    static byte[] eddystoneUid() {
        return hex("0303aafe" + "1716aafe" + "00c5" + "00112233445566778899" + "aabbccddeeff" + "0000");
    }

    static byte[] hex(String s) {
        // An odd-length string loses its last digit. "ff" parses to 255 and casts to the byte -1.
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock going on 50 ms a step, until the condition holds (HTTP answers come on other threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The limit is 1500 steps: 75 s of looper time, and at least 15 s of real time from the 10
        // ms sleeps, which let the HTTP threads run.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // One last idle runs what the final step posted before the condition is checked again.
        idle();
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
