/*
 * Location engine fed by the app instead of a sensor. newLocation stores each location and passes
 * it to every registered callback, synchronously on the calling thread. Callbacks join through
 * requestLocationUpdates and leave through removeLocationUpdates. The PendingIntent variants only
 * log a warning. getLastLocation answers only after a first location has arrived.
 */
package io.prinedex.mapbox.library

import android.app.PendingIntent
import android.location.Location
import android.os.Looper
import android.util.Log

import com.mapbox.mapboxsdk.location.engine.LocationEngine
import com.mapbox.mapboxsdk.location.engine.LocationEngineCallback
import com.mapbox.mapboxsdk.location.engine.LocationEngineRequest
import com.mapbox.mapboxsdk.location.engine.LocationEngineResult

class ProximiioMapboxLocationEngine: LocationEngine {
    private val TAG = "ProximiioMapboxLocationEngine"
    private val locationListeners = mutableListOf<LocationEngineCallback<LocationEngineResult>>()
    private var lastLocation: Location? = null

    fun newLocation(location: Location) {
        lastLocation = location
        locationListeners.forEach { listener ->
            listener.onSuccess(LocationEngineResult.create(location))
        }
    }

    override fun removeLocationUpdates(callback: LocationEngineCallback<LocationEngineResult>) {
        locationListeners.removeAll { it == callback }
    }

    override fun removeLocationUpdates(pendingIntent: PendingIntent) {
        Log.w(TAG, "PendingIntent: remove nearestLocationOnPath updates not supported.")
    }

    /**
     * Ignores the request settings and the looper; the duplicate check ensures each callback
     * receives each location only once.
     */
    override fun requestLocationUpdates(request: LocationEngineRequest, callback: LocationEngineCallback<LocationEngineResult>, looper: Looper?) {
        if (!locationListeners.contains(callback)) {
            locationListeners.add(callback)
        }
    }

    override fun requestLocationUpdates(request: LocationEngineRequest, pendingIntent: PendingIntent) {
        Log.w(TAG, "PendingIntent: remove requestLocationUpdates updates not supported.")
    }

    override fun getLastLocation(callback: LocationEngineCallback<LocationEngineResult>) {
        // Before the first newLocation the callback is not called at all, not even with a failure.
        lastLocation?.let {
            callback.onSuccess(LocationEngineResult.create(it))
        }
    }
}
