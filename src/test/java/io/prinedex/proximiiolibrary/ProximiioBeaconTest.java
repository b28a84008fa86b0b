/*
 * Robolectric tests of beacon positioning. start connects a listener and a broadcast receiver that
 * record found devices, extended positions and their broadcasts as formatted strings, then logs in
 * and waits for the items to load. Each test then advertises a beacon through the harness's
 * Bluetooth adapter. The iBeacon and Eddystone tests check the resolved input name and position,
 * and the first also checks the enter event posted to the server; the custom test reports a custom
 * input's position directly.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProximiioBeaconTest extends SdkHarness {
    final List<String> events = new ArrayList<>();
    /**
     * Set by itemsLoaded and polled before any beacon is advertised or custom position reported.
     */
    boolean loaded;
    final ProximiioListener listener = new ProximiioListener() {
        @Override
        public void itemsLoaded() {
            loaded = true;
        }

        @Override
        public void foundDevice(ProximiioBLEDevice device, boolean registered) {
            events.add("found " + device.getInput().getName());
        }

        @Override
        public void positionExtended(double latitude, double longitude, double accuracy, ProximiioGeofence.EventType type) {
            // Positions are formatted to four decimals, so values that round alike compare equal.
            events.add(String.format("position %.4f %.4f %s", latitude, longitude, type));
        }
    };

    BluetoothAdapter start() throws InterruptedException {
        BluetoothAdapter adapter = bluetooth();
        ProximiioAPI api = connect(listener, ProximiioAPI.ACTION_POSITION_EXTENDED);
        // The receiver is registered before setAuth, so it is already listening when a position
        // broadcast arrives. It logs the extras of the ACTION_POSITION_EXTENDED intent, with 0 for
        // a missing coordinate.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(String.format("broadcast %.4f %.4f %s", intent.getDoubleExtra(ProximiioAPI.EXTRA_LAT, 0),
                        intent.getDoubleExtra(ProximiioAPI.EXTRA_LON, 0), intent.getSerializableExtra(ProximiioAPI.EXTRA_SOURCE)));
            }
        }, new IntentFilter(ProximiioAPI.ACTION_POSITION_EXTENDED), Context.RECEIVER_NOT_EXPORTED);
        api.setAuth("token-1", true);
        waitFor(() -> loaded);
        // locationSettingsResult runs only after loading; the adapter is returned so the caller
        // can advertise on it.
        locationSettingsResult(api);
        return adapter;
    }

    @Test
    public void anIBeaconGivesItsInputAndPosition() throws Exception {
        advertise(start(), "00:11:22:33:44:55", iBeacon());
        // Three events are awaited: the found device, the listener's position and the broadcast,
        // in that order.
        waitFor(() -> events.size() > 2);
        assertEquals("[found Door, position 60.1700 24.9400 BEACON, broadcast 60.1700 24.9400 BEACON]", events.toString());
        waitFor(() -> !server.received("core/events").isEmpty());
        JsonObject event = server.received("core/events").get(0).getAsJsonObject();
        // The first event posted to core/events is flattened to its event type, geofence id and
        // input id.
        assertEquals("enter geo-1 in-ib", event.get("event").getAsString() + " " + event.get("data").getAsJsonObject().get("geofence_id").getAsString()
                + " " + event.get("data").getAsJsonObject().get("input_id").getAsString());
    }

    @Test
    public void anEddystoneGivesItsInputAndPosition() throws Exception {
        advertise(start(), "00:11:22:33:44:66", eddystoneUid());
        waitFor(() -> events.size() > 2);
        assertEquals("[found Desk, position 60.1702 24.9400 BEACON, broadcast 60.1702 24.9400 BEACON]", events.toString());
    }

    @Test
    public void aCustomInputGivesThePositionTheAppReports() throws Exception {
        server.put("inputs", "{\"id\":\"in-cu\",\"name\":\"Kiosk\",\"type\":\"custom\",\"department_id\":\"dep-1\",\"data\":{\"marker\":{\"lat\":60.1701,\"lng\":24.9401}}}");
        ProximiioAPI api = connect(listener);
        api.setAuth("token-1", true);
        waitFor(() -> loaded);
        // The marker would print as 60.1701 24.9401, so the expected 60.1702 24.9402 shows that
        // the reported 60.17015, 24.94015 is used, rounded half up by the four-decimal format. No
        // receiver is registered here, so only the listener's event is recorded.
        api.customInputPosition("in-cu", 60.17015, 24.94015, 3);
        waitFor(() -> !events.isEmpty());
        assertEquals("position 60.1702 24.9402 CUSTOM", events.get(0));
    }
}
