package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProximiioGeofenceTest extends SdkHarness {
    final List<String> events = new ArrayList<>();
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
        BluetoothAdapter adapter = bluetooth();
        ProximiioAPI api = connect(listener);
        api.setAuth("token-1", true);
        waitFor(() -> loaded);
        locationSettingsResult(api);
        // At the door (inside the geofence), then out of the beacon's range.
        advertise(adapter, "00:11:22:33:44:55", iBeacon(), -59);
        waitFor(() -> events.size() > 0);
        waitFor(() -> events.size() > 1);
        assertEquals("[enter Entrance, exit Entrance]", events.toString());
    }
}
