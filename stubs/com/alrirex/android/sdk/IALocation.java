// Stand-in for the third-party indoor positioning engine's location (engine not available here).
package com.alrirex.android.sdk;

public class IALocation {
    private final double latitude;
    private final double longitude;
    private final float accuracy;
    public final IARegion region;

    public IALocation(double latitude, double longitude, float accuracy, IARegion region) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.region = region;
    }

    public static IALocation from(IARegion region) {
        return new IALocation(0, 0, 0, region);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }
}
