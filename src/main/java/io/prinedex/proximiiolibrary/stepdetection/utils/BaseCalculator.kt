/*
 * Averages only inputs that arrive while the last 10 are steady (spread below 0.01), and reports
 * that mean once 40 steady inputs have been counted.
 */
package io.prinedex.proximiiolibrary.stepdetection.utils

class BaseCalculator {

    private val baseSize = 40

    private var base = 0.0
    private var currentSize = 0

    private val deviationWindow = StandardDeviationWindow(10)

    fun addValue(value: Double) {
        deviationWindow.addValue(value)

        if (deviationWindow.getDeviation() >= 0.01) return

        base = (base * currentSize + value) / (currentSize + 1)

        // After the count caps at 40, each new steady value gets weight 1/41.
        if (currentSize < baseSize) currentSize++
    }

    fun getBaseValue(): Double? {
        if (baseSize != currentSize) return null

        return base
    }
}
