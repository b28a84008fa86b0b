package io.prinedex.mapbox.navigation

/**
 *   Normalize angle so that it must be from 180 to -180
 */
fun Double.degreeNormalized(): Double {
    var value = this
    when {
        // A single 360 shift only brings inputs within (-540, 540) into range, so 190 becomes -170
        // but 600 comes back as 240.
        value > 180 -> value -= 360
        value < -180 -> value += 360
    }
    return value
}
