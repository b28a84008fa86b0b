// Stand-in for the third-party indoor positioning engine's location callback (engine not available here).
package com.alrirex.android.sdk;

import android.os.Bundle;

public interface IALocationListener {
    void onLocationChanged(IALocation location);

    void onStatusChanged(String provider, int status, Bundle extras);
}
