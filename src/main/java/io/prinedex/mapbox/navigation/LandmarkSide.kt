package io.prinedex.mapbox.navigation

/**
 * Which side of the walking direction a landmark lies on.
 */
enum class LandmarkSide {
    LEFT,
    RIGHT
}
