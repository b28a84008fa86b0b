package io.prinedex.mapbox.navigation

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.view.Surface
import android.view.WindowManager
import io.prinedex.mapbox.library.NavigationInterface
import io.prinedex.mapbox.library.Route
import io.prinedex.mapbox.library.RouteUpdateData
import kotlin.math.abs

/**
 * Manages wrong way direction data, handling data required for wrong away detection
 * detects user's heading direction
 */
internal class GuidanceHeadingCorrectionManager(private val context: Context) {

    private var lastNode: Route.RouteNode? = null
    private var lastRemainingDistance: Double? = null
    private var lastRawLocation: Location? = null

    var callback: NavigationInterface.HeadingCorrectionCallback? = null

    //Custom object for getting device heading
    private var headingListener: CustomSensorListener? = null

    /** Increase of remaining distance in meters that is treated as going the wrong way */
    var wrongWayThresholdMeters = 3.0

    /** Minimal angle between device heading and step bearing that is treated as going the wrong way */
    var wrongWayThresholdDegrees = 90.0

    fun onStart() {
        // Registration with the sensor manager happens in the listener's init, so each start
        // registers listeners again; onStop must run before onStart is called again.
        headingListener = CustomSensorListener(context)
    }

    fun onStop() {
        headingListener?.stop()
        headingListener = null
    }

    /**
     * Returns sensor heading if available, otherwise bearing of the last raw location
     */
    fun getHeading(): Double? {
        // Only a non-null sensor heading wins; a location bearing is used only when the location
        // reports hasBearing.
        return if (headingListener?.currentHeading != null) {
            headingListener?.currentHeading
        } else lastRawLocation?.takeIf { it.hasBearing() }?.bearing?.toDouble()
    }

    /**
     *  compares last remaining distance with current one, if it grew by more than
     *  the error threshold then route goes in wrong direction
     *  and checks if device heading differs from step bearing by at least the degree threshold,
     *  which mostly means we go to opposite side of route
     */
    fun processWrongWay(data: RouteUpdateData): Boolean {
        // Copied into a local so the smart cast holds; the field is a mutable var that can change
        // between the check and the use.
        val lastRemainingDistance = this.lastRemainingDistance
        // The first update after start or resetWrongWay only seeds the baseline and can never
        // report wrong way.
        return if (lastRemainingDistance == null) {
            this.lastRemainingDistance = data.pathLengthRemaining
            false
        } else {
            // Positive when the user got closer. Example: baseline 50 m, now 54 m gives diff -4,
            // which passes the 3 m threshold.
            val diff = lastRemainingDistance - data.pathLengthRemaining
            if (diff < -this.wrongWayThresholdMeters) { // Threshold is to defeat imprecision
                this.lastRemainingDistance = data.pathLengthRemaining

                // With no sensor heading, growth in distance alone counts as wrong way; with one,
                // the heading must also be at least the degree threshold away from the step
                // bearing.
                this.headingListener?.currentHeading?.let {
                    abs((it - data.stepBearing).degreeNormalized()) >= this.wrongWayThresholdDegrees
                } ?: true
            } else {
                // The baseline only moves on progress or on a reported increase, so small
                // increases under the threshold add up across updates until they pass it.
                if (diff > 0.0) {
                    this.lastRemainingDistance = data.pathLengthRemaining
                }
                false
            }
        }
    }

    /**
     * Clears the baseline so the next processWrongWay call starts a fresh comparison, for example
     * after a new route.
     */
    fun resetWrongWay() {
        this.lastRemainingDistance = null
    }

    fun updateRawLocation(rawPosition: Location) {
        this.lastRawLocation = rawPosition
    }

    /**
     * Implements SensorEventListener with device rotation vector reading to
     * perform device rotation matrices and calculate device heading depending on screen orientation
     */
    private class CustomSensorListener(
            context: Context
    ) : SensorEventListener {
        private val sensorManager: SensorManager =
                context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        private var windowManager: WindowManager =
                context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        /**
         * Sampling period in microseconds, 20 ms, about 50 Hz.
         */
        private val SAMPLING_US = 20 * 1000
        /**
         * Low-pass weight for new samples: each reading moves the smoothed value 45% of the way
         * toward the new one.
         */
        private val ALPHA = 0.45f
        private var gravityValues: FloatArray = FloatArray(3)
        private var magneticValues: FloatArray = FloatArray(3)
        private var rotationValues: FloatArray = FloatArray(9)
        /**
         * Reused buffer, so the returned array is overwritten by the next event that has more than
         * four values.
         */
        private val truncatedRotationVectorValue: FloatArray = FloatArray(4)
        private var rotationVectorValue: FloatArray? = null

        private var currentHeadingDegrees: Double? = null

        init {
            //Creating list of few Default Sensors
            val accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            val magnetic = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

            //Create listener for each sensor
            this.sensorManager.registerListener(this, accelerometer, this.SAMPLING_US)
            this.sensorManager.registerListener(this, magnetic, this.SAMPLING_US)
            this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), this.SAMPLING_US)

            // Falls back to another compass source when there is no rotation vector sensor
            var rotationVectorSensor =
                    this.sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            // Without a rotation vector sensor, orientation events deliver a heading directly in
            // values[0], and magnetic events feed the accelerometer plus magnetometer matrix path.
            if (rotationVectorSensor == null) {
                if (this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
                    rotationVectorSensor =
                            this.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION)
                } else {
                    rotationVectorSensor =
                            this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
                }
            }
            if (rotationVectorSensor != null) {
                this.sensorManager.registerListener(this, rotationVectorSensor, this.SAMPLING_US)
            }
        }

        override fun onSensorChanged(event: SensorEvent) {
            when (event.sensor.type) {
                Sensor.TYPE_ROTATION_VECTOR -> {
                    this.rotationVectorValue = this.getRotationVectorFromSensorEvent(event)
                    this.updateOrientation()
                }
                Sensor.TYPE_ACCELEROMETER -> {
                    // For three-axis events this returns event.values itself, not a copy.
                    val accelerometerEventValues = this.getRotationVectorFromSensorEvent(event)
                    // The first filter call blends toward the all-zero initial array, so gravity
                    // and magnetic values settle over several events.
                    this.gravityValues = this.lowPassFilter(accelerometerEventValues, this.gravityValues)
                    this.updateOrientation()
                }
                Sensor.TYPE_MAGNETIC_FIELD -> {
                    val magneticEventValues = this.getRotationVectorFromSensorEvent(event)
                    this.magneticValues = this.lowPassFilter(magneticEventValues, this.magneticValues)
                    this.updateOrientation()
                }
                Sensor.TYPE_ORIENTATION -> {
                    this.storeNewEvent(event.values[0].toDouble())
                }
                else -> throw IllegalStateException("Unsupported event type received!")
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

        private fun getRotationVectorFromSensorEvent(event: SensorEvent): FloatArray = if (event.values.size > 4) {
            System.arraycopy(event.values, 0, this.truncatedRotationVectorValue, 0, 4)
            this.truncatedRotationVectorValue
        } else {
            event.values
        }

        private fun lowPassFilter(newValues: FloatArray, smoothedValues: FloatArray?): FloatArray {
            if (smoothedValues == null) {
                return newValues
            }
            val length = newValues.size
            for (i in 0 until length) {
                smoothedValues[i] = smoothedValues[i] + this.ALPHA * (newValues[i] - smoothedValues[i])
            }
            return smoothedValues
        }

        /**
         * Calculates all rotation sides with following orientation depending on device screen rotation matrices
         * Indices represent device matrix
         *
         * 0 1 2 -> x y z coordinate axes: 1 -> y axis
         * 3 4 5
         * 6 7 8
         */
        private fun updateOrientation() {
            // Once a rotation vector value exists it is always used; the gravity plus magnetic
            // matrix is used only before the first rotation vector event.
            this.rotationVectorValue?.run {
                SensorManager.getRotationMatrixFromVector(this@CustomSensorListener.rotationValues, this)
            } ?: SensorManager.getRotationMatrix(this.rotationValues, null, this.gravityValues, this.magneticValues)

            var xAxis = SensorManager.AXIS_X
            var yAxis = SensorManager.AXIS_Y
            var devicePitch: Float
            // First remap aligns the device axes with the current screen rotation so that pitch is
            // measured relative to the display.
            when (this.windowManager.defaultDisplay.rotation) {
                Surface.ROTATION_90 -> {
                    xAxis = SensorManager.AXIS_Y
                    yAxis = SensorManager.AXIS_MINUS_X
                }
                Surface.ROTATION_180 -> {
                    xAxis = SensorManager.AXIS_MINUS_X
                    yAxis = SensorManager.AXIS_MINUS_Y
                }
                Surface.ROTATION_270 -> {
                    xAxis = SensorManager.AXIS_MINUS_Y
                    yAxis = SensorManager.AXIS_X
                }
            }

            //Updating rotation values following with screen rotation
            val adjustedRotationMatrix = FloatArray(9)
            SensorManager.remapCoordinateSystem(
                    this.rotationValues,
                    xAxis,
                    yAxis,
                    adjustedRotationMatrix
            )

            //Orientation sides navigation
            //Local Y axis corresponds to window Y axis
            val orientation = FloatArray(3)
            SensorManager.getOrientation(adjustedRotationMatrix, orientation)
            //Engaging into updated device rotation pitch
            devicePitch = orientation[1]

            // Pitch beyond 45 degrees up or down, or roll beyond 90 degrees, selects axes that use
            // the screen's Z axis, so the azimuth stays usable when the device is held upright or
            // tilted.
            when {
                devicePitch < -(Math.PI / 4) -> {
                    val screenRotation = this.windowManager.defaultDisplay.rotation
                    xAxis = when (screenRotation) {
                        Surface.ROTATION_90  -> SensorManager.AXIS_Z
                        Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X
                        Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Z
                        else                 -> SensorManager.AXIS_X
                    }
                    yAxis = when (screenRotation) {
                        Surface.ROTATION_90  -> SensorManager.AXIS_MINUS_X
                        Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_Z
                        Surface.ROTATION_270 -> SensorManager.AXIS_X
                        else                 -> SensorManager.AXIS_Z
                    }
                }
                devicePitch > (Math.PI / 4) -> {
                    val screenRotation = this.windowManager.defaultDisplay.rotation
                    xAxis = when (screenRotation) {
                        Surface.ROTATION_90  -> SensorManager.AXIS_MINUS_Z
                        Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X
                        Surface.ROTATION_270 -> SensorManager.AXIS_Z
                        else                 -> SensorManager.AXIS_X
                    }
                    yAxis = when (screenRotation) {
                        Surface.ROTATION_90  -> SensorManager.AXIS_MINUS_X
                        Surface.ROTATION_180 -> SensorManager.AXIS_Z
                        Surface.ROTATION_270 -> SensorManager.AXIS_X
                        else                 -> SensorManager.AXIS_MINUS_Z
                    }
                }
                abs(orientation[2]) > Math.PI / 2 -> {
                    val screenRotation = this.windowManager.defaultDisplay.rotation
                    xAxis = when (screenRotation) {
                        Surface.ROTATION_90  -> SensorManager.AXIS_MINUS_Y
                        Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X
                        Surface.ROTATION_270 -> SensorManager.AXIS_Y
                        else                 -> SensorManager.AXIS_X
                    }
                    yAxis = when (screenRotation) {
                        Surface.ROTATION_90  -> SensorManager.AXIS_MINUS_X
                        Surface.ROTATION_180 -> SensorManager.AXIS_Y
                        Surface.ROTATION_270 -> SensorManager.AXIS_X
                        else                 -> SensorManager.AXIS_MINUS_Y
                    }
                }
            }

            //Turn again system coordinates updated with new rotation matrices from x y coordinates bases on Y axis
            SensorManager.remapCoordinateSystem(
                    this.rotationValues,
                    xAxis,
                    yAxis,
                    adjustedRotationMatrix
            )
            //Invoking device orientation by coordinates
            SensorManager.getOrientation(adjustedRotationMatrix, orientation)

            // getOrientation gives the azimuth in radians within -pi to pi, so the stored heading
            // lies within -180 to 180 degrees.
            this.storeNewEvent(Math.toDegrees(orientation[0].toDouble()))
        }

        /**
         * Stores the latest device heading
         *
         * @param headingDegrees heading in degrees
         */
        private fun storeNewEvent(headingDegrees: Double) {
            this.currentHeadingDegrees = headingDegrees
        }

        val currentHeading get() = this.currentHeadingDegrees

        /**
         * Unregisters this listener from all of its sensors at once.
         */
        fun stop() {
            this.sensorManager.unregisterListener(this)
        }
    }
}
