package io.prinedex.mapbox.navigation.router.wayfinding

/**
 * Log tag shared by the wayfinding file.
 */
private const val TAG = "Wayfinding2"
