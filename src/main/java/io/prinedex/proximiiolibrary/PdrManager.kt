/*
 * Tracks position from detected steps and blends it with incoming positioning results. Setting
 * pdrEnabled starts or stops a StepDetector, whose listener moves its own copy of the fix by each
 * step and hands the result to onLocationUpdated. onLocationUpdated passes it on to
 * onStepCallback, tagged with the fix coordinates. evaluateLocation filters every incoming
 * position by event type: STEP events become the last step location, and other supported positions
 * are passed through, taken as the new fix, or pulled toward the last step location by a
 * coefficient built from distance, heading and age. Per-sensor accuracies reported through
 * onAccuracyChanged gate both the step output and the merging.
 */
package io.prinedex.proximiiolibrary

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.os.Bundle
import android.util.Log
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.turf.TurfMeasurement
import io.prinedex.proximiiolibrary.ProximiioGeofence.EventType
import io.prinedex.proximiiolibrary.stepdetection.Step
import io.prinedex.proximiiolibrary.stepdetection.StepDetector
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow
import timber.log.Timber

class PdrManager(
    private val context: Context,
    private val onStepCallback: (Location) -> Unit,
    private val onSensorAccuracyCallback: (Int, Int) -> Unit
) {
    
    /**
     * In meters. A step location farther than this from the fix counts as stale, and the value
     * also scales the distance factor of the merge coefficient.
     */
    var threshold: Double = 7.0

    /**
     * Each assignment, even of the same value, reruns togglePdr.
     */
    var pdrEnabled: Boolean = false
        set(value) {
            field = value
            togglePdr()
        }

    /**
     * When set and a fix exists, evaluateLocation answers with the last step location or the fix
     * instead of the incoming position.
     */
    var pdrOnly: Boolean = false
        set(value) {
            field = value
            Log.d(TAG, "pdrOnly set to " + value)
        }

    /* step detector */
    private var stepDetector: StepDetector? = null

    /* location fix */
    private var lastPdrLocation: Location? = null
    private var lastPdrLocationTimestamp: Long = 0

    private var fixExists = false
    private var fixLocation: Location? = null
    private var fixTimestamp: Long = 0

    /* sensor accuracy */
    private var sensorAccuracyRotationVector = SensorManager.SENSOR_STATUS_ACCURACY_HIGH
    private var sensorAccuracyGyroscope = SensorManager.SENSOR_STATUS_ACCURACY_HIGH
    private var sensorAccuracyOrientation = SensorManager.SENSOR_STATUS_ACCURACY_HIGH
    private var sensorAccuracyMagnetic = SensorManager.SENSOR_STATUS_ACCURACY_HIGH
    /**
     * All four tracked sensors must report one of these values for steps to be emitted or
     * positions merged; each starts at HIGH until onAccuracyChanged reports otherwise.
     */
    private var sensorAccuracyAcceptable = listOf(
        SensorManager.SENSOR_STATUS_ACCURACY_HIGH,
        SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
    )

    private val stepDetectorListener = object : StepDetector.Listener {

        // The listener's own copy of the fix, moved step by step; updatePdrFix and togglePdr
        // reseed it.
        private var locationFix: Location? = null
        fun locationFix(floorId: String?, location: Location) {
            this.locationFix = location
        }

        // Steps that arrive before any fix are dropped. The adjusted location replaces the fix, so
        // each step builds on the previous one.
        override fun onStepDetected(step: Step) {
            val fix = locationFix ?: run {
                Timber.d("No location fix - cannot process step")
                return
            }

            val newLocation = step.adjustLocation(fix)
            this.locationFix = newLocation
            this@PdrManager.onLocationUpdated(newLocation, step)
        }

        override fun onAccelerometerSamplingRateFulfillment(satisfied: Boolean) {
            this@PdrManager.onAccelerometerSamplingRateFulfillment(satisfied)
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
            this@PdrManager.onAccuracyChanged(sensor.type, accuracy)
        }

        fun clear() {
            locationFix = null
        }
    }

    init {
        togglePdr()
    }

    /**
     * Folds the difference into 0..180; for example, -170 and 170 give 340, which is reported as
     * 20.
     */
    private fun angleDegreesDifference(alpha: Float, beta: Float): Float {
        val phi = abs(beta - alpha) % 360 // This is either the distance or 360 - distance
        return if (phi > 180) 360 - phi else phi
    }

    private fun clearFix() {
        fixExists = false
        fixLocation = null
        lastPdrLocation = null
    }

    /**
     * Tags an outgoing step location with the fix it descends from, creating the extras bundle if
     * needed; nothing is added while there is no fix.
     */
    private fun injectPdrFix(location: Location) {
        fixLocation?.let { currentFixLocation ->
            if (location.extras == null) {
                location.extras = Bundle()
            }
            location.extras!!.putDouble("io.prinedex.proximiiolibrary.pdr.fixLatitude", currentFixLocation.latitude)
            location.extras!!.putDouble("io.prinedex.proximiiolibrary.pdr.fixLongitude", currentFixLocation.longitude)
        }
    }

    private fun sensorAccuracySatisfactory(): Boolean {
        return sensorAccuracyAcceptable.contains(sensorAccuracyRotationVector)
        && sensorAccuracyAcceptable.contains(sensorAccuracyGyroscope)
        && sensorAccuracyAcceptable.contains(sensorAccuracyOrientation)
        && sensorAccuracyAcceptable.contains(sensorAccuracyMagnetic)
    }

    private fun togglePdr() {
        Log.d(TAG, "pdrEnabled set to " + pdrEnabled)

        // keep a running detector while enabled, otherwise create or tear down
        stepDetector = stepDetector?.takeIf { pdrEnabled } ?: run {
            // Reached when no detector is running or PDR is off. On disable, stepDetector?.stop()
            // still sees the old detector, because the property is only reassigned after this
            // block.
            if (pdrEnabled) {
                stepDetectorListener.clear()
                StepDetector(this.context, stepDetectorListener).apply {
                    start()
                }
            } else {
                stepDetectorListener.clear()
                stepDetector?.stop()
                null
            }
        }

        if (pdrEnabled) {
            Log.d(TAG, "starting step detection")

            // A fix kept from earlier positions reseeds the listener, so steps can be processed
            // right away.
            if (fixLocation != null) {
                Log.d(TAG, "initializing with fix at " + fixLocation)
                stepDetectorListener.locationFix(null, fixLocation!!)
            }
        } else {
            Log.d(TAG, "stopping step detection")
            clearFix()
        }
    }

    private fun updatePdrFix(location: Location, eventType: EventType) {
        // Only these two event types may become the anchor. Beacon and AlriRex positions are
        // merged but never stored as the fix.
        if (eventType != EventType.TRILATERATED && eventType != EventType.STEP) {
            return
        }

        Log.d(TAG, "setting new fix")
        stepDetectorListener.locationFix(null, location)
        fixLocation = location
        fixExists = true
        fixTimestamp = System.currentTimeMillis()
    }

    /**
     * Returns the position to use, or null to drop it. Fixed-position input and low sensor
     * accuracy clear the fix and pass through; disabled PDR and unsupported types pass through
     * untouched.
     */
    fun evaluateLocation(location: Location, type: EventType): Location? {
        if (!pdrEnabled) {
            return location
        }

        val extras = location.extras
        if (extras != null && extras.getBoolean("io.prinedex.fixedPosition", false)) {
            Log.d(TAG, "Suspending due to FixedPosition input")
            clearFix()
            return location
        }

        Log.d(TAG, "eval: received event of type " + type)

        val isSupported = type == EventType.BEACON
                || type == EventType.ALRIREX
                || type == EventType.STEP
                || type == EventType.TRILATERATED

        if (!isSupported) {
            return location
        }

        if (!sensorAccuracySatisfactory()) {
            Log.d(TAG, "Low sensor accuracy for PDR, falling back to regular updates")
            clearFix()
            return location
        }

        // Beacon positions are dropped within 20 s of the last step location; before any step the
        // timestamp is 0, so they pass.
        if (type == EventType.BEACON
            && System.currentTimeMillis() - lastPdrLocationTimestamp < PDR_TIMEOUT) {
            Log.d(TAG, "ignoring beacon timestamp within threshold")
            return null
        }

        // Step events become the last step location and pass through unmerged.
        if (type == EventType.STEP) {
            Log.d(TAG, "eval: is step")
            lastPdrLocation = location
            lastPdrLocationTimestamp = System.currentTimeMillis()
            return location
        }

        if (pdrOnly) {
            Log.d(TAG, "eval: pdr only $fixExists")
            if (fixExists) {
                return lastPdrLocation ?: fixLocation!!
            }

            // At this point only TRILATERATED can become the fix, since STEP returned above.
            updatePdrFix(location, type)
        }

        val dt = System.currentTimeMillis() - lastPdrLocationTimestamp

        // Without a recent step location there is nothing to merge with, so the input is used and
        // may become the new fix.
        if (dt > PDR_TIMEOUT || lastPdrLocation == null) {
            Log.d(TAG, "eval: PDR timeout $dt / $PDR_TIMEOUT")

            updatePdrFix(location, type)
            return location
        }

        /* first, compute distance */
        val d = lastPdrLocation!!.distanceTo(fixLocation!!).toDouble()

        // A step location that has drifted beyond threshold from its fix is dropped, and the input
        // restarts tracking.
        if (d > threshold) {
            Log.d(TAG, "eval: pdr over threshold ${d.toFloat()}")
            // extra stale, clear the pdr location
            lastPdrLocation = null

            updatePdrFix(location, type)

            return location
        }

        /* step-replace coefficient */
        val heading1 = fixLocation!!.bearingTo(location)
        // These are the bearings from the fix to the incoming position and to the step location;
        // the angle between them feeds f_heading.
        val heading2 = fixLocation!!.bearingTo(lastPdrLocation!!)

        /* expressed in a range from 0 - 1 */
        val f_distance = 1 - (min((d / threshold).pow(2), 1.0))
        val f_heading = (angleDegreesDifference(heading1, heading2) / 180.0f).pow(2)
        val f_time = 1 - min(dt / PDR_TIMEOUT.toDouble(), 1.0)

        // coeff lies in 0..1. Example with threshold 7: d = 3.5 gives f_distance 0.75, a 90°
        // heading gap gives f_heading 0.25, and dt = 5 s gives f_time 0.75, so coeff = sqrt(0.75 ×
        // 1.0 / 2) ≈ 0.61.
        val coeff = Math.sqrt(((f_distance) * (f_heading + f_time)) / 2.0)

        Log.d(TAG, "eval: merge coefficient: $coeff (distance: $f_distance; heading: $f_heading; time: $f_time)")

        // calculate point-along
        val linestring = listOf(
            Point.fromLngLat(location.longitude, location.latitude),
            Point.fromLngLat(lastPdrLocation!!.longitude, lastPdrLocation!!.latitude)
        )

        // Moves from the incoming position toward the step location by coeff × d, where d is the
        // step-to-fix distance rather than this line's length; in the example that is 0.61 × 3.5 ≈
        // 2.1 m.
        val newPoint = TurfMeasurement.along(
            LineString.fromLngLats(linestring),
            coeff * d,
            "meters"
        )

        location.latitude = newPoint.latitude()
        location.longitude = newPoint.longitude()

        if (location.extras == null) {
            location.extras = Bundle()
        }
        // Marks the result so extUpdatePdrFix will accept it as a fix.
        location.extras!!.putBoolean(LOCATION_EXTRA_IS_MERGED, true)

        return location
    }

    /**
     * Lets the caller promote a merged location to the fix; unmerged locations, and types other
     * than TRILATERATED or STEP, are ignored.
     */
    fun extUpdatePdrFix(location: Location, type: EventType) {
        val extras = location.extras
        if (extras != null && extras.getBoolean(LOCATION_EXTRA_IS_MERGED)) {
            updatePdrFix(location, type)
        }
    }

    fun onWallDetected() { }
    /**
     * Emits a step location only while enabled, anchored by a fix and with acceptable sensor
     * accuracy; the fix coordinates travel in its extras.
     */
    fun onLocationUpdated(location: Location, step: Step) {
        Log.d(TAG, "step recorded")
        if (pdrEnabled) {
            if (fixExists) {
                if (sensorAccuracySatisfactory()) {
                    injectPdrFix(location)
                    onStepCallback(location)
                }
            }
        }
    }

    /**
     * Sensor types other than these four change no state, but every report is still forwarded
     * while enabled.
     */
    fun onAccuracyChanged(sensor: Int, accuracy: Int) {
        when (sensor) {
            Sensor.TYPE_ROTATION_VECTOR -> {
                sensorAccuracyRotationVector = accuracy
            }
            Sensor.TYPE_GYROSCOPE -> {
                sensorAccuracyGyroscope = accuracy
            }
            Sensor.TYPE_ORIENTATION -> {
                sensorAccuracyOrientation = accuracy
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                sensorAccuracyMagnetic = accuracy
            }
        }

        if (pdrEnabled) {
            onSensorAccuracyCallback(sensor, accuracy)
        }
    }

    fun onAccelerometerSamplingRateFulfillment(satisfied: Boolean) { }

    companion object {
        private const val TAG = "PdrManager"

        /**
         * In milliseconds: the age after which a step location is no longer merged, and also the
         * beacon suppression window.
         */
        private const val PDR_TIMEOUT = 20 * 1000L
        private const val FIX_TIMEOUT = 10 * 1000L

        private const val LOCATION_EXTRA_IS_MERGED = "io.prinedex.pdr.is_merged"
    }
}
