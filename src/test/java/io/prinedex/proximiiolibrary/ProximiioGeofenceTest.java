/*
 * Robolectric test of geofence enter and exit. It adds a 90 m Hall geofence and a far iBeacon
 * input to the harness server, then listens for enter and exit callbacks and for the
 * ACTION_GEOFENCE_EXIT broadcast. It moves the position by changing which beacons are heard and
 * how strongly. The event list shows enter and exit firing in order, with each exit also
 * broadcast.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProximiioGeofenceTest extends SdkHarness {
    final List<String> events = new ArrayList<>();
    /**
     * Set by itemsLoaded; beacons are advertised only after it is true, so the added geofence and
     * input are already loaded.
     */
    boolean loaded;
    final ProximiioListener listener = new ProximiioListener() {
        @Override
        public void itemsLoaded() {
            loaded = true;
        }

        @Override
        public void geofenceEnter(ProximiioGeofence geofence) {
            events.add("enter " + geofence.getName());
        }

        @Override
        public void geofenceExit(ProximiioGeofence geofence, Long dwellTime) {
            events.add("exit " + geofence.getName());
        }
    };

    @Test
    public void enteringAndLeavingAGeofenceFireItsCallbacks() throws Exception {
        // A wider geofence at the door, and a beacon 111 m north of it.
        server.put("geofences", "{\"id\":\"geo-2\",\"name\":\"Hall\",\"department_id\":\"dep-1\",\"area\":{\"lat\":60.1700,\"lng\":24.9400},\"radius\":90}");
        server.put("inputs", "{\"id\":\"in-far\",\"name\":\"Gate\",\"type\":\"iBeacon\",\"department_id\":\"dep-1\",\"data\":{\"marker\":{\"lat\":60.1710,\"lng\":24.9400},"
                + "\"uuid\":\"f7826da6-4fa2-4e98-8024-bc5b71e0893e\",\"major\":1,\"minor\":3}}");
        BluetoothAdapter adapter = bluetooth();
        // The same exit action is passed to connect and registered on the receiver below, so each
        // exit reaches both the listener and the receiver.
        ProximiioAPI api = connect(listener, ProximiioAPI.ACTION_GEOFENCE_EXIT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add("broadcast exit " + intent.<ProximiioGeofence>getParcelableExtra(ProximiioAPI.EXTRA_GEOFENCE).getName());
            }
        }, new IntentFilter(ProximiioAPI.ACTION_GEOFENCE_EXIT), Context.RECEIVER_NOT_EXPORTED);
        api.setAuth("token-1", true);
        waitFor(() -> loaded);
        locationSettingsResult(api);
        // At the door (inside both geofences).
        advertise(adapter, "00:11:22:33:44:55", iBeacon(), -59);
        // Both enter events are awaited before the weaker signal is sent, so no exit can
        // interleave with them.
        waitFor(() -> events.size() > 1);
        // At the gate (the door heard faintly), within about 6 m: well out of the entrance; beyond the hall's exit
        // edge (90 m and the 20 % tolerance: 108 m) by less than that accuracy.
        advertise(adapter, "00:11:22:33:44:55", iBeacon(), -95);
        // The second advertisement comes from another address with signal value -75, stronger than
        // the door's -95 sent just before.
        advertise(adapter, "00:11:22:33:44:77", hex("0201061aff4c000215f7826da64fa24e988024bc5b71e0893e00010003c5"), -75);
        waitFor(() -> events.size() > 3);
        assertEquals("[enter Entrance, enter Hall, exit Entrance, broadcast exit Entrance]", events.toString());
        // Then out of every beacon's range.
        waitFor(() -> events.size() > 5);
        // The first four events are settled above, so the Hall exit and its broadcast are the
        // fifth and sixth; no beacon is advertised again before them.
        assertEquals("[exit Hall, broadcast exit Hall]", events.subList(4, 6).toString());
    }
}
