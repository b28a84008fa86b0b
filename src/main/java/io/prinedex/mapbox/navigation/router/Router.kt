package io.prinedex.mapbox.navigation.router

/**
 * Log tag for this file.
 */
private const val TAG = "Router"
