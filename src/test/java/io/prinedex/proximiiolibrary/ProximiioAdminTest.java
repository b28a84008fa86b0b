/*
 * Drives the SDK's admin object against the SdkHarness test server and checks what the server
 * stores. Each test signs in with a token, waits for the listener's itemsLoaded callback and takes
 * the admin from the API. Edits reach the server in the background, so the tests first wait on the
 * server's copy. One test restarts the server between an edit and its arrival; another shows that
 * an application-type token yields no admin.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ProximiioAdminTest extends SdkHarness {
    boolean loaded;
    final ProximiioListener listener = new ProximiioListener() {
        @Override
        public void itemsLoaded() {
            loaded = true;
        }
    };

    ProximiioAdmin admin() throws InterruptedException {
        return admin("token-1");
    }

    ProximiioAdmin admin(String token) throws InterruptedException {
        ProximiioAPI api = connect(listener);
        api.setAuth(token, true);
        // getAdmin is read only after loading ends, which the listener signals by setting the flag
        // in itemsLoaded.
        waitFor(() -> loaded);
        return api.getAdmin();
    }

    @Test
    public void theAdminEditsAnObject() throws Exception {
        admin().editGeofence("Main entrance", null, 60.1701, 24.9401, 15, null, null, "geo-1");
        // The edit is sent in the background, so this waits until the server's geofence has the
        // new name before its other fields are read.
        waitFor(() -> server.get("geofences", "geo-1").get("name").getAsString().equals("Main entrance"));
        JsonObject geofence = server.get("geofences", "geo-1");
        assertEquals(15, geofence.get("radius").getAsDouble(), 0);
        assertEquals(60.1701, geofence.getAsJsonObject("area").get("lat").getAsDouble(), 0);
    }

    @Test
    public void theAdminEditsTheApplicationsMaximumBeaconDistance() throws Exception {
        admin().editApplication("App", true, true, false, null, null, false, ProximiioApplication.NativeAccuracy.WIFI_BALANCED_POWER,
                false, false, null, null, null, null, ProximiioApplication.AccelerometerMode.DISABLED,
                null, null, null, null, null, null, null, null, "app-1", 30);
        // Waits until the stored settings carry nativeAccuracy before checking that the distance
        // 30, passed as the last argument, was stored.
        waitFor(() -> server.get("applications", "app-1").getAsJsonObject("settings").has("nativeAccuracy"));
        assertEquals(30, server.get("applications", "app-1").getAsJsonObject("settings").get("max_beacon_distance").getAsInt());
    }

    @Test
    public void anEditMadeWhileTheServerIsDownIsSentLater() throws Exception {
        ProximiioAdmin admin = admin();
        // The port is kept so the server restarts at the address the SDK already uses.
        int port = server.port();
        server.stop();
        admin.editGeofence("Main entrance", null, 60.1701, 24.9401, 15, null, null, "geo-1");
        // Waiting for the failed PUT in the SDK log shows the first attempt happened while the
        // server was down, so a later arrival must come from a resend.
        waitFor(() -> ShadowLog.getLogsForTag("ProximiioNetworkOp").stream().anyMatch(log -> log.msg.startsWith("Failed to put to geofences")));
        server.start(port);
        waitFor(() -> server.get("geofences", "geo-1").get("name").getAsString().equals("Main entrance"));
    }

    @Test
    public void anApplicationTokenGivesNoAdmin() throws Exception {
        // The token is registered as an application token for app-1, and with it admin(token) gets
        // null from getAdmin.
        server.addToken("token-app", "application", "app-1");
        assertNull(admin("token-app"));
    }
}
