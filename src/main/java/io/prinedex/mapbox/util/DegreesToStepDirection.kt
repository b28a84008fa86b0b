/*
 * Maps a turn angle in degrees to a step direction, with negative angles turning left and positive
 * angles turning right.
 */
package io.prinedex.mapbox.util

import io.prinedex.mapbox.library.RouteStepDirection
import io.prinedex.mapbox.navigation.degreeNormalized
import kotlin.math.abs

internal fun Double.degreesToStepDirection(): RouteStepDirection {
    val degree = this.degreeNormalized()

    return when {
        abs(degree) < 22.5 -> RouteStepDirection.STRAIGHT
        // The checks run from the top down, so -90 lands on LEFT and exactly 22.5 gives
        // SLIGHT_RIGHT; only NaN falls through to else.
        abs(degree) > 157.5 -> RouteStepDirection.TURN_AROUND
        // hard turns
        degree < -112.5 -> RouteStepDirection.HARD_LEFT
        degree <= -67.5 -> RouteStepDirection.LEFT
        // slight turns
        degree <= -22.5 -> RouteStepDirection.SLIGHT_LEFT
        // hard turns
        degree > 112.5 -> RouteStepDirection.HARD_RIGHT
        degree >= 67.5 -> RouteStepDirection.RIGHT
        // slight turns
        degree >= 22.5 -> RouteStepDirection.SLIGHT_RIGHT
        else -> RouteStepDirection.STRAIGHT
    }
}
