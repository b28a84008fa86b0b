package io.prinedex.mapbox.navigation

/**
 * Converts a relative angle in degrees into a clock-face direction, where 12 is straight ahead
 */
fun Double.degreesToClock(): Int {
    // Each clock hour covers 30 degrees centred on a multiple of 30. For example, 50 degrees gives
    // 2 and -100 gives 9; both ends of the range map to 6.
    val degrees = degreeNormalized(this)
    return if (degrees < -165.0) {
        6
    } else if (degrees < -135.0) {
        7
    } else if (degrees < -105.0) {
        8
    } else if (degrees < -75.0) {
        9
    } else if (degrees < -45.0) {
        10
    } else if (degrees < -15.0) {
        11
    } else if (degrees < 15.0) {
        12
    } else if (degrees < 45.0) {
        1
    } else if (degrees < 75.0) {
        2
    } else if (degrees < 105.0) {
        3
    } else if (degrees < 135.0) {
        4
    } else if (degrees < 165.0) {
        5
    } else {
        6
    }
}
