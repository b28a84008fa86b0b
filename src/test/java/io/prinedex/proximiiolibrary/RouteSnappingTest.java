package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RouteSnappingTest extends SdkHarness {
    final List<Location> positions = new ArrayList<>();
    boolean loaded;
    final ProximiioListener listener = new ProximiioListener() {
        @Override
        public void itemsLoaded() {
            loaded = true;
        }

        @Override
        public void position(Location location) {
            positions.add(location);
        }
    };

    // Passes run alone; in the shared test JVM the SDK's HTTP calls of the test class run after it time out (not yet found why).
    @Test
    public void aPositionIsMovedOntoTheDownloadedPath() throws Exception {
        // A corridor 11 m north of the door beacon, and a line that is no path.
        server.addFeature("{\"type\":\"Feature\",\"id\":\"path-1\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[24.9395,60.1701],[24.9405,60.1701]]},"
                + "\"properties\":{\"id\":\"path-1\",\"level\":0,\"class\":\"path\",\"organization_id\":\"org-1\"}}");
        server.addFeature("{\"type\":\"Feature\",\"id\":\"wall-1\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[24.9395,60.17005],[24.9405,60.17005]]},"
                + "\"properties\":{\"id\":\"wall-1\",\"level\":0,\"class\":\"wall\",\"organization_id\":\"org-1\"}}");
        BluetoothAdapter adapter = bluetooth();
        ProximiioAPI api = connect(listener);
        api.snapToRouteEnabled(true);
        api.snapToRouteThreshold(20.0);
        api.setAuth("token-1", true);
        waitFor(() -> loaded);
        locationSettingsResult(api);
        // the paths download beside the positions; on a loaded machine that takes longer than a few of them
        for (int i = 0; i < 200 && (positions.isEmpty() || !positions.get(positions.size() - 1).getExtras().getBoolean("io.prinedex.proximiiolibrary.snapping.snapped")); i++) {
            advertise(adapter, "00:11:22:33:44:55", iBeacon());
            int seen = positions.size();
            waitFor(() -> positions.size() > seen);
        }
        Location snapped = positions.get(positions.size() - 1);
        assertEquals(60.1701, snapped.getLatitude(), 1e-6);
        assertEquals(24.9400, snapped.getLongitude(), 1e-6);
        assertEquals(1, snapped.getExtras().getInt("io.prinedex.proximiiolibrary.snapping.routes"));
    }
}
