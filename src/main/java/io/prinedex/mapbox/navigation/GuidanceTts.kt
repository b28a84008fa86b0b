package io.prinedex.mapbox.navigation

/**
 * Suppression window in milliseconds, 20 seconds.
 */
private const val IMMEDIATE_SUPPRESS_TIME_MS = 20_000
