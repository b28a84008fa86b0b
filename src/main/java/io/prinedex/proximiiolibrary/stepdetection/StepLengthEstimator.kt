/*
 * Converts a step's duration and peak amplitudes into a length, then splits it into x and y
 * components along the compass heading at the step's midpoint. Returns null when there is no
 * heading.
 */
package io.prinedex.proximiiolibrary.stepdetection

import io.prinedex.proximiiolibrary.stepdetection.sensors.Compass
import timber.log.Timber

class StepLengthEstimator(private val compass: Compass) {

    companion object {
        private const val MIN_STEP_LENGTH = 30.0
    }

    fun estimateStep(from: Long, to: Long, topPeak: Double, botPeak: Double): Step? {
        val x1 = (to - from) / 300.0
        val x2 = (topPeak + botPeak) / 0.45

        val cTime = (from / 2) + (to / 2)

        val heading = compass.getHeading(cTime)

        if (heading == null) {
            Timber.e("No compass data for step was found! This should not occur!")
            return null
        }

        Timber.d("heading: ${(heading / Math.PI * 180 + 360) % 360}")

        // For 400 ms and peaks 0.5 and 0.3: x1 is 1.333 and x2 is 1.778. This gives 37.59, then
        // 46.98 after multiplying by 1.25, which stays above 30, then 0.47 after dividing by 100.
        var stepLength = 13.424 * x1 + 7.001 * x2 + 7.238

        stepLength *= 1.25

        stepLength = Math.max(stepLength, MIN_STEP_LENGTH)

        stepLength /= 100.0

        Timber.d("Step was detected: size $stepLength")

        val xLength = Math.cos(heading) * stepLength
        val yLength = Math.sin(heading) * stepLength

        return Step(xLength, yLength, heading)
    }
}
