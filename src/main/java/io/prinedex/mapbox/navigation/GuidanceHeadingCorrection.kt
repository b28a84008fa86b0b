/*
 * Declares the file-private log tag for heading correction logging.
 */
package io.prinedex.mapbox.navigation

private const val TAG = "HeadingCorrectionMngr"
