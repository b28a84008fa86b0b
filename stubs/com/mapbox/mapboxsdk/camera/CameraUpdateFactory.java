// Stand-in for the maps SDK's camera update factory (moves the centre, optionally to a new zoom).
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return current -> new CameraPosition(latLng, current.zoom);
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final double zoom) {
        return current -> new CameraPosition(latLng, zoom);
    }
}
