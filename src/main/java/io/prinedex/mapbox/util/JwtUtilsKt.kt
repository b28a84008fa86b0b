package io.prinedex.mapbox.util

/**
 * Host used when the token names none.
 */
private const val DEFAULT_HOSTNAME = "https://api.service.example"
