// Stand-in for the maps SDK's geographic coordinate (the real SDK's renderer runs only on Android's native code).
package com.mapbox.mapboxsdk.geometry;

import android.location.Location;

public class LatLng {

    private final double latitude;
    private final double longitude;

    /**
     * There is no range check here. The SDK throws for a latitude outside -90 to 90 or one that is
     * NaN.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LatLng(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return "LatLng [latitude=" + latitude + ", longitude=" + longitude + "]";
    }
}
