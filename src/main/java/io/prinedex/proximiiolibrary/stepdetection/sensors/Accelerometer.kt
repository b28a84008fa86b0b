/*
 * Averages raw accelerometer events over fixed periods and passes each average to the listener.
 * Every event first goes through a gap check that reports when the interval between events rises
 * above or falls back under the tolerance. It is then added to running sums, which are emitted
 * once an event lands more than one period past stamp. reset clears the sums but not the gap-check
 * state.
 */
package io.prinedex.proximiiolibrary.stepdetection.sensors

import android.hardware.SensorEvent
import timber.log.Timber

class Accelerometer(
    private val listener: Listener? = null,
    samplingRate: Int,
    private val verbose: Boolean = false
) {
    /**
     * Scaled by 1000 so it is compared directly against SensorEvent timestamps; the tolerance
     * below uses the constructor parameter times 1100, i.e. 10% above this period.
     */
    private val samplingRate : Long = 1000L * samplingRate
    private var samplingRateSatisfied =  true
    private val samplingRateTolerance : Long = samplingRate * 1100L

    private var previousEventTimestamp = null as Long?
    private var values = FloatArray(3)
    private var sumX = 0f
    private var sumY = 0f
    private var sumZ = 0f
    private var stamp : Long = 0
    private var samples = 0

    interface Listener {
        fun onNewAccelerationValue(values: FloatArray)
        fun onSamplingRateFulfillment(satisfied:Boolean)
    }

    /**
     * Reports only transitions: a gap above the tolerance while satisfied reports false, a gap
     * within it while unsatisfied reports true, so steady input causes no callbacks. The first
     * event just records its timestamp.
     */
    private fun checkSamplingRate(eventTimestamp : Long) {
        previousEventTimestamp?.let {
            if (samplingRateSatisfied && eventTimestamp - it > samplingRateTolerance) {
                    samplingRateSatisfied = false
                    listener?.onSamplingRateFulfillment(false)

                    if (verbose) {
                        Timber.d("acceleration sampling rate not satisfactory")
                    }
            }

            if (!samplingRateSatisfied && eventTimestamp - previousEventTimestamp!! <= samplingRateTolerance) {
                samplingRateSatisfied = true
                listener?.onSamplingRateFulfillment(true)

                if (verbose) {
                    Timber.d("acceleration sampling rate satisfactory")
                }
            }
        }

        previousEventTimestamp = eventTimestamp
    }

    fun onSensorChanged(event: SensorEvent) {
        if (verbose) {
            Timber.d("acceleration updated - timestamp ${stamp}ms value: ${values.contentToString()}")
        }

        checkSamplingRate(event.timestamp)

        // With a parameter of 20 (period 20000): events at 100000 and 110000 emit the first event
        // alone and set stamp to 110000; events at 120000 and 130000 accumulate; 140000 passes
        // 110000 < 120000, emits the average of three samples and moves stamp to 130000.
        if (stamp == 0L && samples == 0 || stamp < event.timestamp - samplingRate) {
            if (samples == 0 && stamp != 0L) {
                throw IllegalStateException("Accelerometer does not provide data fast enough")
            }

            if (samples == 0) {
                // this is the first sample of a set of samples --> no emission yet
                samples = 1
                sumX = event.values[0]
                sumY = event.values[1]
                sumZ = event.values[2]
            } else {
                // this is the first sample of a new set of samples
                values[0] = sumX / samples
                values[1] = sumY / samples
                values[2] = sumZ / samples
                // The same array is passed on every emission and overwritten by the next, so
                // listeners must copy it to keep it.
                listener?.onNewAccelerationValue(values)
                samples = 1
                sumX = event.values[0]
                sumY = event.values[1]
                sumZ = event.values[2]
                // The first emission anchors stamp at the event's own timestamp; afterwards it
                // advances by exactly one period per emission, however long the real gap was.
                stamp += if (stamp == 0L) event.timestamp else samplingRate
            }
        } else {
            // this is a sample of the existing samples
            sumX += event.values[0]
            sumY += event.values[1]
            sumZ += event.values[2]
            samples++
        }
    }

    fun reset() {
        stamp = 0
        sumX = 0f
        sumY = 0f
        sumZ = 0f
        samples = 0
    }
}
