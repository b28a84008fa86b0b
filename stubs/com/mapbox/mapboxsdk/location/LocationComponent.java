// Stand-in for the maps SDK's location component: while enabled it listens to its location engine and keeps the
// last fix (the real one also draws the puck; this one draws nothing).
package com.mapbox.mapboxsdk.location;

import android.location.Location;
import android.os.Looper;

import com.mapbox.mapboxsdk.location.engine.LocationEngine;
import com.mapbox.mapboxsdk.location.engine.LocationEngineCallback;
import com.mapbox.mapboxsdk.location.engine.LocationEngineRequest;
import com.mapbox.mapboxsdk.location.engine.LocationEngineResult;

public final class LocationComponent {

    private LocationComponentActivationOptions options;
    private LocationEngineRequest locationEngineRequest = new LocationEngineRequest.Builder(1000L).build();
    private boolean enabled;
    private Location lastKnownLocation;

    private final LocationEngineCallback<LocationEngineResult> callback = new LocationEngineCallback<LocationEngineResult>() {
        @Override
        public void onSuccess(LocationEngineResult result) {
            if (result.getLastLocation() != null) {
                lastKnownLocation = result.getLastLocation();
            }
        }

        // Engine failures are dropped here; the maps SDK's component logs them.
        @Override
        public void onFailure(Exception exception) {
        }
    };

    public LocationComponent() {
    }

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        stopUpdates();
        this.options = options;
        startUpdates();
    }

    public void setLocationComponentEnabled(boolean enabled) {
        if (options == null) {
            throw new IllegalStateException("The LocationComponent has to be activated before it can be used.");
        }
        stopUpdates();
        this.enabled = enabled;
        startUpdates();
    }

    public boolean isLocationComponentEnabled() {
        return enabled;
    }

    public void setLocationEngineRequest(LocationEngineRequest request) {
        stopUpdates();
        locationEngineRequest = request;
        startUpdates();
    }

    public LocationEngineRequest getLocationEngineRequest() {
        return locationEngineRequest;
    }

    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    private void startUpdates() {
        LocationEngine engine = options != null ? options.locationEngine : null;
        if (enabled && engine != null) {
            engine.requestLocationUpdates(locationEngineRequest, callback, Looper.getMainLooper());
            engine.getLastLocation(callback);
        }
    }

    private void stopUpdates() {
        LocationEngine engine = options != null ? options.locationEngine : null;
        if (enabled && engine != null) {
            engine.removeLocationUpdates(callback);
        }
    }
}
