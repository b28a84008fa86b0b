package io.prinedex.proximiiolibrary.stepdetection.utils

/**
 * This class measures the spread (sum of squared deviations from the mean) of the last [windowSize] values.
 */
class StandardDeviationWindow(private val windowSize: Int) {

    private val values = DoubleArray(windowSize)
    private var pointer: Int = 0

    fun addValue(value: Double) {
        values[pointer] = value
        pointer = (pointer + 1) % windowSize
    }

    fun getDeviation(): Double {
        // The unfilled slots count as zeros, so the spread reads high until the window has been
        // filled once.
        val average = values.average()

        var deviation = 0.0

        values.forEach {
            deviation += (average - it) * (average - it)
        }

        return deviation
    }

    fun reset() {
        pointer = 0

        for (i in 0 until windowSize) {
            values[i] = 0.0
        }
    }
}
