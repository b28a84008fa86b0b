package io.prinedex.mapbox.navigation

/**
 * Side of the path on which a landmark lies.
 */
internal enum class LandmarkSide {
    LEFT,
    RIGHT
}
