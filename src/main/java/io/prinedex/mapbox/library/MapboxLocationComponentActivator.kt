/*
 * Connects a Mapbox location component to a ProximiioMapboxLocationEngine, so the map marker
 * follows locations pushed into that engine. activateLocationComponent builds activation options
 * from the style, the marker options and the engine. It then activates the component, sets the
 * update request and the enabled flag, and finally calls the activation hook. Subclasses can
 * replace the marker options and the enabled flag, and can use both hooks.
 */
package io.prinedex.mapbox.library

import android.content.Context
import android.graphics.Color

import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.location.engine.LocationEngineRequest
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style

import io.prinedex.mapbox.R

open class MapboxLocationComponentActivator(private val context: Context) {
    /**
     * Public so callers can push locations through newLocation into the same instance that the
     * component reads from.
     */
    val locationEngine = ProximiioMapboxLocationEngine()

    /**
     * Rebuilt on every read. The accuracy circle is fully transparent, and the stale timeout of
     * 10,000,000 ms (about 2.8 hours) keeps the marker from turning grey in normal use.
     */
    open val locationComponentOptions: LocationComponentOptions
        get() = LocationComponentOptions.builder(context)
                .foregroundDrawable(R.drawable.location_marker)
                .bearingDrawable(R.drawable.location_marker_bearing)
                .foregroundStaleTintColor(Color.GRAY)
                .accuracyAlpha(0f)
                .elevation(0.0001f)
                .staleStateTimeout(10000000)
                .build()

    open val isLocationComponentEnabled = true

    private fun getLocationComponentActivationOptions(style: Style) =
            LocationComponentActivationOptions
                    .builder(context, style)
                    .locationComponentOptions(locationComponentOptions)
                    .locationEngine(locationEngine)
                    .also { builder ->
                        overrideLocationComponentActivationOptions(builder)
                    }
                    .build()

    /**
     * Runs after the options and engine are set but before build, so changes made here take
     * precedence over them.
     */
    open fun overrideLocationComponentActivationOptions(builder: LocationComponentActivationOptions.Builder) {}

    fun activateLocationComponent(map: MapboxMap, style: Style) {
        getLocationComponentActivationOptions(style).also { options ->
            map.locationComponent.activateLocationComponent(options)
            // Set after activation: a 300 ms interval, a 10 ms fastest interval and a 1000 ms
            // maximum wait.
            map.locationComponent.locationEngineRequest = LocationEngineRequest.Builder(300L)
                    .setFastestInterval(10L)
                    .setMaxWaitTime(1000L).build()
            map.locationComponent.isLocationComponentEnabled = isLocationComponentEnabled
            // Called only after activation, the request and the enabled flag are all set, so the
            // hook sees a fully configured component.
            onLocationComponentActivated()
        }
    }

    open fun onLocationComponentActivated() { }
}
