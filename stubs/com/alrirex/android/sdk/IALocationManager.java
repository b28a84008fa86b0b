// Stand-in for the third-party indoor positioning engine's location manager (the engine itself can't be had here):
// it keeps the listeners and the last location it was given, and computes no positions of its own.
package com.alrirex.android.sdk;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class IALocationManager {
    public final List<IALocationListener> locationListeners = new ArrayList<>();
    public final List<IARegion.Listener> regionListeners = new ArrayList<>();
    public IALocation location;
    private final IAExtraInfo extraInfo = new IAExtraInfo();

    public static IALocationManager create(Context context, Bundle extras) {
        return new IALocationManager();
    }

    public boolean requestLocationUpdates(IALocationRequest request, IALocationListener listener) {
        return locationListeners.add(listener);
    }

    public boolean removeLocationUpdates(IALocationListener listener) {
        return locationListeners.remove(listener);
    }

    public boolean registerRegionListener(IARegion.Listener listener) {
        return regionListeners.add(listener);
    }

    public boolean unregisterRegionListener(IARegion.Listener listener) {
        return regionListeners.remove(listener);
    }

    public void setLocation(IALocation location) {
        this.location = location;
    }

    public IAExtraInfo getExtraInfo() {
        return extraInfo;
    }

    public void destroy() {
        locationListeners.clear();
        regionListeners.clear();
    }
}
