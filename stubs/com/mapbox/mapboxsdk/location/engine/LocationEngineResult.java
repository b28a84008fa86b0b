// Stand-in for the maps SDK's location engine result: the fixes delivered in one update.
package com.mapbox.mapboxsdk.location.engine;

import android.location.Location;

import java.util.Collections;
import java.util.List;

public final class LocationEngineResult {

    private final List<Location> locations;

    private LocationEngineResult(List<Location> locations) {
        this.locations = locations;
    }

    public static LocationEngineResult create(Location location) {
        return new LocationEngineResult(Collections.singletonList(location));
    }

    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
