/*
 * Google Maps fragment that hands out its map only through requestMap, because its public
 * getMapAsync override always throws.
 */
package io.prinedex.proximiiomap;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

public class ProximiioGoogleMapView extends SupportMapFragment {

    public void requestMap(OnMapReadyCallback callback){
        // Calling super skips the throwing override and reaches the fragment's real asynchronous
        // map request.
        super.getMapAsync(callback);
    }

    /**
     * NOTICE: Do not call manually.
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    public void getMapAsync(OnMapReadyCallback callback) {
        throw new UnsupportedOperationException("Please use ProximiioMapHelper.Listener#mapReady instead!");
    }
}
