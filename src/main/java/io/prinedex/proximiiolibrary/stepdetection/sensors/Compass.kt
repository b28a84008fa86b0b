/*
 * Turns raw sensor events into a short history of device headings in radians and answers heading
 * lookups by time. Rotation vector events, or low-pass-filtered accelerometer and magnetometer
 * readings, feed updateOrientation, which builds a rotation matrix, remaps it for display rotation
 * and steep pitch or roll, and takes the azimuth. Legacy orientation sensor events skip that path
 * and are stored directly after conversion from degrees. Each heading is stamped with wall-clock
 * milliseconds and kept for HISTORY_INTERVAL. getHeading returns the stored heading nearest a
 * requested time within TIMESTAMP_MAX_DIFF.
 */
package io.prinedex.proximiiolibrary.stepdetection.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.view.Surface
import android.view.WindowManager
import androidx.collection.CircularArray
import timber.log.Timber

class Compass(context: Context, private val verbose: Boolean=false) {
    /**
     * Kept in insertion order; storeNewEvent trims stale entries from the front on every insert.
     */
    private val history : CircularArray<CompassEvent> = CircularArray()
    private var windowManager : WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * Once any rotation vector event arrives this stays set, and updateOrientation then ignores
     * the gravity and magnetic values even when triggered by accelerometer or magnetometer events.
     */
    private var rotationVectorValue : FloatArray? = null
    /**
     * Shared buffer: every truncation writes into it, so the previous truncated result is
     * overwritten by the next event with more than four values.
     */
    private val truncatedRotationVectorValue : FloatArray = FloatArray(4)
    /**
     * Start at zeros, so the filter ramps up from zero instead of starting at the first reading.
     */
    private var gravityValues : FloatArray = FloatArray(3)
    private var magneticValues : FloatArray = FloatArray(3)
    private var rotationMatrix : FloatArray = FloatArray(9)

    companion object {
        // Largest distance in milliseconds between a requested time and a stored heading that
        // getHeading accepts.
        const val TIMESTAMP_MAX_DIFF = 150L
        const val HISTORY_INTERVAL = 4000 // remember heading for the past 4s
        const val ALPHA = 0.45f // low-pass filter smoothing factor
    }

    private fun getRotationVectorFromSensorEvent(event: SensorEvent) : FloatArray {
        var rotationVector = event.values

        if (event.values.size > 4) {
            // only the first four values are used; any extra values are ignored
            System.arraycopy(event.values, 0, truncatedRotationVectorValue, 0, 4)
            rotationVector = truncatedRotationVectorValue
        }

        return rotationVector
    }

    /**
     * Smooths in place: each component moves ALPHA of the way toward the new reading. From 0 with
     * readings of 9.8, a component becomes 4.41, then 4.41 + 0.45 × 5.39 ≈ 6.84. A null smoothed
     * array returns the new values unchanged.
     */
    private fun lowPassFilter(newValues: FloatArray, smoothedValues : FloatArray?) : FloatArray {
        if (smoothedValues == null)
        {
            return newValues
        }

        val n = newValues.size

        for (i in 0 until n) {
            smoothedValues[i] = smoothedValues[i] + ALPHA * (newValues[i] - smoothedValues[i])
        }

        return smoothedValues
    }

    private fun storeNewEvent(newCompassEvent:CompassEvent) {
        // pop events older than the desired history interval
        val historyStartLimit = newCompassEvent.timestamp - HISTORY_INTERVAL

        var lastEventToRemove : Int? = null

        // Because entries are time-ordered, the scan stops at the first one inside the window and
        // only the leading run is removed. For a new event at 10000 the limit is 6000: entries at
        // 5000 and 5900 are dropped, one at 6000 stays.
        for (i in 0 until history.size()) {
            if (history[i].timestamp < historyStartLimit) {
                lastEventToRemove = i
            }
            else {
                break
            }
        }

        if (lastEventToRemove != null) {
            history.removeFromStart(lastEventToRemove + 1)
        }

        history.addLast(newCompassEvent)

        if (verbose) {
            Timber.d(String.format("heading updated: %.2f", newCompassEvent.heading))
        }
    }

    /**
     * Rebuilds the heading from the latest stored sensor state on every call and stamps it with
     * System.currentTimeMillis, not the sensor event time.
     */
    private fun updateOrientation() {
        val rotationVectorValue = this.rotationVectorValue

        if (rotationVectorValue != null) {
            // Rotation vector data takes precedence; otherwise the matrix comes from the filtered
            // gravity and magnetic readings, with no inclination matrix requested.
            SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVectorValue)
        } else {
            SensorManager.getRotationMatrix(rotationMatrix, null, gravityValues, magneticValues)
        }

        var worldAxisX = SensorManager.AXIS_X
        var worldAxisZ = SensorManager.AXIS_Y
        val rotation = windowManager.defaultDisplay.rotation

        // First remap aligns the axes with the current display rotation so the azimuth follows the
        // screen, not the device's natural orientation.
        when (rotation) {
            Surface.ROTATION_0 ->{}
            Surface.ROTATION_90 -> {
                worldAxisX = SensorManager.AXIS_Y
                worldAxisZ = SensorManager.AXIS_MINUS_X
            }
            Surface.ROTATION_180 -> {
                worldAxisX = SensorManager.AXIS_MINUS_X
                worldAxisZ = SensorManager.AXIS_MINUS_Y
            }
            Surface.ROTATION_270 -> {
                worldAxisX = SensorManager.AXIS_MINUS_Y
                worldAxisZ = SensorManager.AXIS_X
            }
        }

        var adjustedRotationMatrix = FloatArray(9)

        SensorManager.remapCoordinateSystem(rotationMatrix, worldAxisX, worldAxisZ, adjustedRotationMatrix)

        val orientation = FloatArray(3)

        // This first result only selects a second remap: pitch beyond ±π/4 brings in the Z axis,
        // otherwise roll beyond ±π/2 flips the Y-based axis, each per display rotation. The
        // azimuth is then recomputed from the unmodified rotationMatrix with those axes.
        SensorManager.getOrientation(adjustedRotationMatrix, orientation)

        // orientation[0] is the azimuth (compass heading)

        // when the device is pitched steeply or rolled over, remap the axes differently
        if (orientation[1] < -Math.PI / 4) {
            when (windowManager.defaultDisplay.rotation) {
                Surface.ROTATION_90 -> {worldAxisX = SensorManager.AXIS_Z; worldAxisZ = SensorManager.AXIS_MINUS_X}
                Surface.ROTATION_180 -> {worldAxisX = SensorManager.AXIS_MINUS_X; worldAxisZ = SensorManager.AXIS_MINUS_Z}
                Surface.ROTATION_270 -> {worldAxisX = SensorManager.AXIS_MINUS_Z; worldAxisZ = SensorManager.AXIS_X}
                else -> {worldAxisX = SensorManager.AXIS_X; worldAxisZ = SensorManager.AXIS_Z}
            }
        } else if (orientation[1] > Math.PI / 4) {
            when (windowManager.defaultDisplay.rotation) {
                Surface.ROTATION_90 -> {worldAxisX = SensorManager.AXIS_MINUS_Z; worldAxisZ = SensorManager.AXIS_MINUS_X}
                Surface.ROTATION_180 -> {worldAxisX = SensorManager.AXIS_MINUS_X; worldAxisZ = SensorManager.AXIS_Z}
                Surface.ROTATION_270 -> {worldAxisX = SensorManager.AXIS_Z; worldAxisZ = SensorManager.AXIS_X}
                else -> {worldAxisX = SensorManager.AXIS_X; worldAxisZ = SensorManager.AXIS_MINUS_Z}
            }
        } else if (Math.abs(orientation[2]) > Math.PI / 2) {
            when (windowManager.defaultDisplay.rotation) {
                Surface.ROTATION_90 -> {worldAxisX = SensorManager.AXIS_MINUS_Y; worldAxisZ = SensorManager.AXIS_MINUS_X}
                Surface.ROTATION_180 -> {worldAxisX = SensorManager.AXIS_MINUS_X; worldAxisZ = SensorManager.AXIS_Y}
                Surface.ROTATION_270 -> {worldAxisX = SensorManager.AXIS_Y; worldAxisZ = SensorManager.AXIS_X}
                else -> {worldAxisX = SensorManager.AXIS_X; worldAxisZ = SensorManager.AXIS_MINUS_Y}
            }
        }

        // re-compute remap
        SensorManager.remapCoordinateSystem(rotationMatrix, worldAxisX, worldAxisZ, adjustedRotationMatrix)

        // update device orientation
        SensorManager.getOrientation(adjustedRotationMatrix, orientation)

        // retain new event
        storeNewEvent(CompassEvent(System.currentTimeMillis(), orientation[0].toDouble()))
    }

    /**
     * timestamp must be wall-clock milliseconds to match stored events. Only headings strictly
     * closer than TIMESTAMP_MAX_DIFF qualify, and on equal distance the earliest stored wins; a
     * request at 1000 against entries at 850 and 1150 returns null because both differ by exactly
     * 150. An empty history also yields null and logs an error.
     */
    fun getHeading(timestamp : Long) : Double? {
        // iterate history to find the closest compass event to the required timestamp
        var bestCompassEvent : CompassEvent? = null
        var bestCompassEventTimeDiff = TIMESTAMP_MAX_DIFF

        for (i in 0 until history.size()) {
            with (history[i]) {
                val timeDiff = Math.abs(this.timestamp - timestamp)

                if (timeDiff < bestCompassEventTimeDiff) {
                    bestCompassEvent = this
                    bestCompassEventTimeDiff = timeDiff
                }
            }
        }

        if (bestCompassEvent == null)
        {
            Timber.e("Compass data buffer size is: ${history.size()}!")
        }

        return bestCompassEvent?.heading
    }

    fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                // The filter writes into the existing gravityValues array, so the smoothed state
                // carries over between events.
                gravityValues = lowPassFilter(getRotationVectorFromSensorEvent(event), gravityValues)
                updateOrientation()
            }

            Sensor.TYPE_MAGNETIC_FIELD -> {
                magneticValues = lowPassFilter(getRotationVectorFromSensorEvent(event), magneticValues)
                updateOrientation()
            }

            @Suppress("DEPRECATION")
            Sensor.TYPE_ORIENTATION -> {
                // The legacy orientation sensor reports azimuth in degrees; it is converted to
                // radians to match the other paths and bypasses filtering and remapping.
                storeNewEvent(CompassEvent(System.currentTimeMillis(), Math.toRadians(event.values[0].toDouble())))
            }

            Sensor.TYPE_ROTATION_VECTOR -> {
                rotationVectorValue = getRotationVectorFromSensorEvent(event)
                updateOrientation()
            }

            else -> {
                // Callers must forward only the four handled sensor types; anything else throws.
                throw IllegalStateException("Unsupported event type received!")
            }
        }
    }

    /**
     * Only the history is cleared; filtered gravity and magnetic values and any rotation vector
     * stay in place for the next update.
     */
    fun reset() {
        history.clear()
    }
}
