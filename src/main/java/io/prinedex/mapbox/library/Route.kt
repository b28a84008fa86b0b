package io.prinedex.mapbox.library

private const val TAG = "Route"
/**
 * Extra keys read from location updates for the raw coordinates, the moving state and the
 * transitional flag.
 */
private const val PRINEDEX_LOCATION_EXTRA_RAW_LATITUDE = "io.prinedex.proximiiolibrary.snapping.rawLatitude"
private const val PRINEDEX_LOCATION_EXTRA_RAW_LONGITUDE = "io.prinedex.proximiiolibrary.snapping.rawLongitude"
private const val PRINEDEX_LOCATION_EXTRA_DEVICE_MOVING = "io.prinedex.proximiiolibrary.deviceMoving"
private const val PRINEDEX_LOCATION_EXTRA_TRANSITIONAL = "io.prinedex.proximiiolibrary.transitional"
