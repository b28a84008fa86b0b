/*
 * Holds shared string keys and work tags, each equal to its own name; the two floorplan names are
 * plain vals, not compile-time constants.
 */
package io.prinedex.mapbox.util

internal object Constants {
    const val AMENITIES = "AMENITIES"
    const val AUTH_KEY = "AUTH_KEY"
    const val FEATURES = "FEATURES"
    const val FEATURES_WITH_AMENITIES_SYNC_WORK_TAG = "FEATURES_WITH_AMENITIES_SYNC_WORK_TAG"
    const val FLOORS = "FLOORS"
    const val FLOORS_SYNC_WORK_TAG = "FLOORS_SYNC_WORK_TAG"
    const val ROUTES = "ROUTES"
    const val ROUTES_SYNC_WORK_TAG = "ROUTES_SYNC_WORK_TAG"

    val SOURCE_RASTER_FLOORPLAN = "SOURCE_RASTER_FLOORPLAN"
    val LAYER_RASTER_FLOORPLAN = "LAYER_RASTER_FLOORPLAN"

}
