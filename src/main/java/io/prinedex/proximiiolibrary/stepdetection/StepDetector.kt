/*
 * Detects walking steps from the accelerometer magnitude and hands each accepted step, with its
 * length and heading, to the listener. Accelerometer events go to an Accelerometer that has this
 * class as its listener; its onNewAccelerationValue callback smooths the magnitude with a Hamming
 * window, tracks a base level, and advances a state machine through NONE, START, TOP_PEAK, ZERO
 * and BOTTOM_PEAK before processStep checks timing and peak bounds. Compass events feed Compass,
 * which StepLengthEstimator reads for the heading. start() registers the sensors; stop()
 * unregisters them and clears buffered values.
 */
package io.prinedex.proximiiolibrary.stepdetection

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import io.prinedex.proximiiolibrary.stepdetection.sensors.Accelerometer
import io.prinedex.proximiiolibrary.stepdetection.sensors.Compass
import io.prinedex.proximiiolibrary.stepdetection.utils.BaseCalculator
import io.prinedex.proximiiolibrary.stepdetection.utils.HammingWindow
import io.prinedex.proximiiolibrary.stepdetection.utils.StepDetectorState

class StepDetector(private val context: Context, private var listener: Listener) : SensorEventListener, Accelerometer.Listener {

    interface Listener {
        fun onStepDetected(step: Step)
        fun onAccelerometerSamplingRateFulfillment(satisfied: Boolean)
        fun onAccuracyChanged(sensor: Sensor, accuracy: Int)
    }

    companion object {
        /**
         * True only with an accelerometer plus at least one of the rotation vector, magnetic field
         * or orientation sensors.
         */
        @JvmStatic fun isSupported(context: Context): Boolean {
            val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

            val hasAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
            val hasCompass = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null
                    || sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null
                    || sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null

            return hasAccelerometer && hasCompass
        }

        /**
         * Passed to registerListener as the sampling period in microseconds, so 20000 requests
         * about 50 samples per second.
         */
        private const val SAMPLING_RATE = 20000

        /**
         * Allowed step duration in milliseconds, measured from the START time to the bottom peak
         * time.
         */
        private const val STEP_LENGTH_MIN: Long = 220
        private const val STEP_LENGTH_MAX: Long = 700
        /**
         * Bounds on topPeak and bottomPeak, which are distances from baseValue in acceleration
         * units.
         */
        private const val TOP_PEAK_THRESHOLD_MIN = 0.25
        private const val TOP_PEAK_THRESHOLD_MAX = 1.76
        private const val BOT_PEAK_THRESHOLD_MIN = 0.085
        private const val BOT_PEAK_THRESHOLD_MAX = 1.2
        /**
         * A bottom peak is rejected when it is at least 1.5 times the top peak.
         */
        private const val BOT_PEAK_THRESHOLD_COEF = 1.5

        /**
         * The smoothed value must exceed the base by more than this to begin a step.
         */
        private const val START_DETECT_THRESHOLD = 0.18
    }

    /**
     * These hold the last two smoothed values. They are null until the window yields an average
     * and again after a reset, and processAcceleration waits until the previous one is set.
     */
    private var previousAccelerationValue: Double? = null
    private var accelerationValue: Double? = null

    private val accelerometer = Accelerometer(this, SAMPLING_RATE)
    private val compass = Compass(context)
    private val stepLengthEstimator = StepLengthEstimator(compass)

    private val hammingWindow = HammingWindow(20)
    private val baseCalculator = BaseCalculator()

    private var baseValue: Double? = null

    /**
     * Each processed sample advances this by at most one state.
     */
    private var state = StepDetectorState.NONE

    /**
     * Wall-clock milliseconds from System.currentTimeMillis, taken when each state is entered.
     */
    private var zeroTime: Long = 0
    private var startTime: Long = 0
    private var topTime: Long = 0
    private var bottomTime: Long = 0

    private var topPeak: Double = 0.0
    private var bottomPeak: Double = 0.0

    /**
     * Set by start(). Decides whether accelerometer events are also forwarded to the compass.
     */
    private var compassSensorType: Int? = null

    /**
     * The first rise after the zero crossing marks the previous sample as the minimum. bottomPeak
     * is its depth below the base.
     */
    private fun detectBottomPeak() {
        if (previousAccelerationValue!! < accelerationValue!!) {
            bottomPeak = baseValue!! - previousAccelerationValue!!
            bottomTime = System.currentTimeMillis()
            setState(StepDetectorState.BOTTOM_PEAK)
        }
    }

    private fun detectStart() {
        if (accelerationValue!! > baseValue!! + START_DETECT_THRESHOLD) {
            startTime = System.currentTimeMillis()
            setState(StepDetectorState.START)
        }
    }

    /**
     * The first fall marks the previous sample as the maximum. For example, base 9.8, then 10.3
     * followed by 10.1, gives a topPeak of 0.5.
     */
    private fun detectTopPeak() {
        if (previousAccelerationValue!! > accelerationValue!!) {
            topPeak = previousAccelerationValue!! - baseValue!!
            topTime = System.currentTimeMillis()
            setState(StepDetectorState.TOP_PEAK)
        }
    }

    /**
     * Waits for the signal to cross the base from above to below.
     */
    private fun detectZero() {
        if (previousAccelerationValue!! > baseValue!! && accelerationValue!! < baseValue!!) {
            zeroTime = System.currentTimeMillis()
            setState(StepDetectorState.ZERO)
        }
    }

    private fun processAcceleration() {
        if (previousAccelerationValue == null || baseValue == null) {
            return
        }
        when (state) {
            StepDetectorState.NONE -> detectStart()
            StepDetectorState.START -> detectTopPeak()
            StepDetectorState.TOP_PEAK -> detectZero()
            StepDetectorState.ZERO -> detectBottomPeak()
            // Evaluation happens on the sample after the bottom peak is found.
            StepDetectorState.BOTTOM_PEAK -> processStep()
            else -> setState(StepDetectorState.NONE)
        }
    }

    /**
     * State is reset first, so every outcome restarts detection. Checks run in order: duration,
     * top peak, bottom peak, ratio. Example: start at 1000 and bottom at 1400 gives 400 ms; a
     * topPeak of 0.5 and a bottomPeak of 0.3, which is below 0.75, is accepted.
     */
    private fun processStep() {
        setState(StepDetectorState.NONE)
        if (bottomTime - startTime > STEP_LENGTH_MAX || bottomTime - startTime < STEP_LENGTH_MIN) {
            Log.d("StepDetector", "log rejected: step too short/long - " + (bottomTime - startTime) + " ms")
        } else if (topPeak > TOP_PEAK_THRESHOLD_MAX || topPeak < TOP_PEAK_THRESHOLD_MIN) {
            Log.d("StepDetector", "log rejected: top peak out of bounds - $topPeak")
        } else if (bottomPeak > BOT_PEAK_THRESHOLD_MAX || bottomPeak < BOT_PEAK_THRESHOLD_MIN) {
            Log.d("StepDetector", "log rejected: bottom peak out of bounds - $bottomPeak")
        } else if (bottomPeak >= BOT_PEAK_THRESHOLD_COEF * topPeak) {
            Log.d("StepDetector", "log rejected: bottom peak too big - $bottomPeak < ${BOT_PEAK_THRESHOLD_COEF * topPeak}")
        } else {
            val step = stepLengthEstimator.estimateStep(startTime, bottomTime, topPeak, bottomPeak)

            // Null when the compass has no heading for the step.
            if(step != null) {
                Log.d("StepDetector", "log step: $step")
                listener.onStepDetected(step)
            }
        }
    }

    /**
     * Leaves state, baseCalculator and baseValue as they are.
     */
    private fun resetStepDetection() {
        hammingWindow.reset()

        previousAccelerationValue = null
        accelerationValue = null
    }

    private fun setState(value: StepDetectorState) {
        state = value
    }

    /**
     * Computes the magnitude sqrt(x²+y²+z²). For example, (0, 0, 9.81) gives 9.81. The value is
     * smoothed over 20 samples, and the base is updated from the smoothed value.
     */
    private fun storeAcceleration(acceleration: FloatArray) {
        var mod = 0f
        for (ac in acceleration) {
            mod += ac * ac
        }
        mod = Math.sqrt(mod.toDouble()).toFloat()

        hammingWindow.addValue(mod.toDouble())

        previousAccelerationValue = accelerationValue
        accelerationValue = hammingWindow.getAverage()

        if(accelerationValue != null) {
            baseCalculator.addValue(accelerationValue!!)
        }

        baseValue = baseCalculator.getBaseValue()
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        listener.onAccuracyChanged(sensor, accuracy)
    }

    override fun onNewAccelerationValue(values: FloatArray) {
        // Storing before processing shifts the previous and current pair, so the detectors compare
        // consecutive samples.
        storeAcceleration(values)
        processAcceleration()
    }

    override fun onSamplingRateFulfillment(satisfied: Boolean) {
        listener.onAccelerometerSamplingRateFulfillment(satisfied)
    }

    /**
     * When the compass uses the magnetic field sensor, it also receives accelerometer events. Any
     * other sensor type throws.
     */
    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            accelerometer.onSensorChanged(event)
            if (compassSensorType ?: 0 == Sensor.TYPE_MAGNETIC_FIELD) {
                compass.onSensorChanged(event)
            }
        } else if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD || event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
            compass.onSensorChanged(event)
        } else if (event.sensor.type == Sensor.TYPE_ORIENTATION) {
            compass.onSensorChanged(event)
        } else {
            throw IllegalStateException("Event received has unsupported sensor type")
        }
    }

    /**
     * Picks one compass source and records it in compassSensorType for event routing.
     */
    fun start() {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SAMPLING_RATE)

        var magnetometer: Sensor?

        // Prefer the rotation vector; otherwise orientation if a gyroscope and orientation sensor exist, else the magnetic field sensor
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

        if (magnetometer != null) {
            compassSensorType = Sensor.TYPE_ROTATION_VECTOR
        } else {
            if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null && sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null) {
                compassSensorType = Sensor.TYPE_ORIENTATION
                magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION)
            } else {
                compassSensorType = Sensor.TYPE_MAGNETIC_FIELD
                magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
            }
        }

        // Asserts that the chosen sensor exists; a null sensor throws here.
        sensorManager.registerListener(this, magnetometer!!, SAMPLING_RATE)

        Log.d("StepDetector", "Starting...")
    }

    /**
     * Unregisters every sensor registered with this listener, then clears compass, accelerometer
     * and smoothing state.
     */
    fun stop() {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        sensorManager.unregisterListener(this)

        compass.reset()
        accelerometer.reset()
        resetStepDetection()
    }
}
