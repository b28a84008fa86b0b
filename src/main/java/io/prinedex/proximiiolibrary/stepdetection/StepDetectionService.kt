/*
 * Bound Android Service that turns StepDetector callbacks into dead-reckoned positions. Clients
 * bind, register and send a location fix. Each detected step then moves the last position by that
 * step, and the result is broadcast back through ServiceMessageManager. When the last client
 * leaves, stop clears the position, and steps are ignored until a new fix arrives.
 */
package io.prinedex.proximiiolibrary.stepdetection

import android.app.Service
import android.content.Intent
import android.hardware.Sensor
import android.location.Location
import android.os.IBinder
import android.util.Log
import timber.log.Timber

class StepDetectionService : Service(), StepDetector.Listener, ServiceMessageManager.Listener {
    private val messageManager: ServiceMessageManager = ServiceMessageManager(this)
    private lateinit var stepDetector: StepDetector
    /**
     * Holds the latest fix from a client or the latest stepped position; null means steps cannot
     * be placed.
     */
    private var locationFix: Location? = null

    override fun onBind(intent: Intent): IBinder? {
        return messageManager.binder
    }

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())

        val context = baseContext
        stepDetector = StepDetector(context, this)
    }

    override fun onDestroy() {
        stepDetector.stop()
        super.onDestroy()
    }

    override fun start() {
        Log.d("StepDetector", "SERVICE Starting..." + this)
    }

    override fun stop() {
        locationFix = null
    }

    override fun locationFix(floorId: String?, location: Location) {
        locationFix = location
    }

    override fun onStepDetected(step: Step) {
        if (locationFix == null) {
            Timber.d("No location fix - cannot process step")
            return
        }
        val location = step.adjustLocation(locationFix!!)
        // The stepped location becomes the base for the next step, so positions chain on from the
        // last client fix and accuracy grows with each step.
        locationFix = location
        messageManager.onNewLocation(location, step)
    }

    override fun onAccelerometerSamplingRateFulfillment(satisfied: Boolean) {
        messageManager.onAccelerometerSamplingRateFulfillment(satisfied)
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        messageManager.sendAccuracyChanged(sensor, accuracy)
    }
}
