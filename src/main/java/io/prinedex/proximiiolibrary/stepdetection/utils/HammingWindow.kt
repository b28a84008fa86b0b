package io.prinedex.proximiiolibrary.stepdetection.utils

import kotlin.math.cos

/**
 * This class implements a Hamming Window method to make smooth data from the samples
 * by removing spikes
 */
class HammingWindow(private val windowSize: Int) {

    private val coefficients: DoubleArray = DoubleArray(windowSize)
    private val values: DoubleArray = DoubleArray(windowSize)
    private var coefficientSum: Double = 0.0

    private var windowFilled: Boolean = false
    private var pointer: Int = 0

    // create Hamming Window
    init {
        // Hamming Window Formula : w(n) = 0.54 - 0.46 cos (2 PI n / (N-1))
        for (i in 0 until windowSize) {
            // windowSize must be above 1, otherwise this divides by zero.
            coefficients[i] = 0.54 - 0.46 * cos(2.0 * Math.PI * i / (windowSize - 1))
            coefficientSum += coefficients[i]
        }
    }

    fun addValue(value: Double) {
        values[pointer] = value
        pointer = (pointer + 1) % windowSize

        // Pointer wrapping to zero means every slot has been written once.
        if (pointer == 0) windowFilled = true
    }

    fun getAverage(): Double? {
        if (!windowFilled) return null

        var index = 0
        var sum = 0.0

        for (coefficient in coefficients) {
            // Starting at pointer walks from the oldest value to the newest, matching coefficient
            // order.
            sum += coefficient * values[(pointer + index) % windowSize]
            index++
        }

        // Divides by window size, not coefficientSum, so a constant input of 1.0 with 10
        // coefficients summing to 5.4 gives 0.54.
        return sum / windowSize
    }

    fun reset() {
        for (i in 0 until windowSize) {
            values[i] = 0.0
        }
        pointer = 0
        windowFilled = false
    }
}
