package io.prinedex.proximiiolibrary.stepdetection.sensors

/**
 * Representation of a single compass reading
 *
 * @param timestamp Timestamp of the reading in milliseconds
 * @param heading   Heading in radians
 */
data class CompassEvent (val timestamp: Long, val heading: Double)
