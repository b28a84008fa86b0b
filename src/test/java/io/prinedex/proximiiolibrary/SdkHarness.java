package io.prinedex.proximiiolibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

import java.util.function.BooleanSupplier;

import servers.PositioningApiServer;

/** Runs the SDK the way an app does, against the API server stand-in; the test plays the OS's part. */
abstract class SdkHarness {
    static final String APP = "{'id':'app-1','name':'App','type':'mobile','settings':{'eddystone':true,'ibeacons':true,"
            + "'bleTrilateration':false,'remoteMode':false}}";
    /** A venue: a place with one floor and department, an iBeacon and an Eddystone input 20 m apart, a geofence at the iBeacon. */
    static final String[][] VENUE = {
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
        server = PositioningApiServer.start();
        server.addToken("token-1", "user", "app-1");
        server.put("applications", APP.replace('\'', '"'));
        for (String[] object : VENUE) server.put(object[0], object[1].replace('\'', '"'));
    }

    @After
    public void stopServer() {
        if (service != null) service.destroy();
        server.stop();
    }

    /** Starts the SDK as an app does; actions listed get a manifest-declared receiver (as an app declares one). */
    ProximiioAPI connect(ProximiioListener listener, String... receiverActions) {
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
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signingInfo;
        Intent intent = new Intent(app, ProximiioService.class);
        service = Robolectric.buildService(ProximiioService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProximiioService.class), service.get().onBind(intent));
        ProximiioAPI api = new ProximiioAPI("test", app, new ProximiioOptions().setNotificationMode(ProximiioOptions.NotificationMode.DISABLED));
        api.setBaseUrl(server.url());
        api.setListener(listener);
        service.startCommand(0, 1);
        // The network is up (the platform's connectivity broadcast).
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        return api;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the HTTP answers arrive on other threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
