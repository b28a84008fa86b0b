// Stand-in for the maps SDK's style property constants.
package com.mapbox.mapboxsdk.style.layers;

public final class Property {

    public static final String LINE_CAP_ROUND = "round";
    public static final String LINE_JOIN_ROUND = "round";

    private Property() {
    }
}
