/*
 * Client end of a Messenger link to StepDetectionService. onStart starts and binds the service. On
 * connection the manager registers its incoming messenger, so the service can push step locations,
 * wall detections, sensor accuracy and accelerometer-rate results; handleIncomingMessage unpacks
 * these and forwards them to the Listener. Location fixes flow the other way through
 * sendLocationFix. A fix sent while not started waits in a one-slot buffer until the connection
 * comes up.
 */
package io.prinedex.proximiiolibrary.stepdetection

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.location.Location
import android.os.Bundle
import android.os.DeadObjectException
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException

class ClientMessageManager(private val listener: Listener) : AbstractMessageManager() {

    interface Listener {
        fun onLocationUpdated(location: Location, step: Step)
        fun onWallDetected()
        fun onAccuracyChanged(sensor: Int, accuracy: Int)
        fun onAccelerometerSamplingRateFulfillment(satisfied: Boolean)
    }

    private var serviceMessenger: Messenger? = null

    private fun newLocationReceived(msg: Message) {
        val data = msg.data
        // Setting the class loader lets the Bundle unparcel Step. Both values are required: a
        // missing one throws NullPointerException.
        data.classLoader = ClientMessageManager::class.java.classLoader
        val location = data.getParcelable<Location>(MESSAGE_STEP_DATA_LOCATION)!!
        val step = data.getParcelable<Step>(MESSAGE_STEP_DATA_STEP)!!
        listener.onLocationUpdated(location, step)
    }

    private fun wallDetected() {
        listener.onWallDetected()
    }

    private fun sensorAccuracyChanged(msg: Message) {
        val data = msg.data
        data.classLoader = ClientMessageManager::class.java.classLoader
        val sensor = data.getInt(MESSAGE_ACCURACY_DATA_SENSOR)
        val accuracy = data.getInt(MESSAGE_ACCURACY_DATA_ACCURACY)
        listener.onAccuracyChanged(sensor, accuracy)
    }

    private fun accelerometerSamplingRateChanged(msg: Message){
        val data = msg.data
        data.classLoader = ClientMessageManager::class.java.classLoader
        val fulfilled = data.getBoolean(MESSAGE_ACCELEROMETER_SAMPLING_RATE_DATA)
        listener.onAccelerometerSamplingRateFulfillment(fulfilled)
    }

    // Message codes sent by the step detection service
    override fun handleIncomingMessage(msg: Message) {
        // Any unknown what code throws, so both sides must use the same code set.
        when (msg.what) {
            MESSAGE_STEP -> newLocationReceived(msg)
            MESSAGE_WALL_DETECTED -> wallDetected()
            MESSAGE_ACCURACY -> sensorAccuracyChanged(msg)
            MESSAGE_ACCELEROMETER_SAMPLING_RATE -> accelerometerSamplingRateChanged(msg)
            else -> throw IllegalArgumentException("Unsupported message type (what) received!")
        }
    }

    fun onStart(context: Context) {
        val intent = Intent(context, StepDetectionService::class.java)
        context.startService(intent)
        // Starting as well as binding keeps the service alive beyond this binding. The connection
        // callback comes later, so started becomes true before serviceMessenger exists.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        started = true
    }

    fun onStop(context: Context) {
        // Cleared first so later fixes are buffered rather than sent. The unregister message still
        // goes out before the messenger is nulled.
        started = false
        unregisterMessenger()
        try {
            serviceMessenger = null
            context.unbindService(serviceConnection)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    private var started: Boolean = false
    /**
     * Only the latest fix sent while not started is kept; earlier ones are overwritten.
     */
    private var bufferFloorIdFix: String? = null
    private var bufferLocationFix: Location? = null

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            serviceMessenger = Messenger(service)
            registerMessenger()
            // Deliver a fix that arrived before the manager was started
            if (bufferLocationFix != null) {
                // Registration is sent before the buffered fix, so the service already knows this
                // client when the fix arrives.
                sendLocationFix(bufferFloorIdFix, bufferLocationFix!!)
                bufferFloorIdFix = null
                bufferLocationFix = null
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
            serviceMessenger = null

        }
    }

    fun sendLocationFix(floorId: String?, location: Location) {
        // Before onStart or after onStop, the fix replaces any buffered one instead of being sent.
        if (!started) {
            bufferFloorIdFix = floorId
            bufferLocationFix = location
            return
        }
        val data = Bundle()
        data.putParcelable(CLIENT_MESSAGE_LOCATION_FIX_DATA, location)
        // The floor id may be null and is sent as such.
        data.putString(CLIENT_MESSAGE_LOCATION_FIX_DATA_FLOOR_ID, floorId)
        // new location fix for the service
        val msg = Message.obtain(null, CLIENT_MESSAGE_LOCATION_FIX)
        msg.data = data
        try {
            serviceMessenger?.send(msg)
        } catch (e: DeadObjectException) {
            e.printStackTrace()
        }
    }

    private fun registerMessenger() {
        try {
            // add this client's incoming messenger to the service
            val msg = Message.obtain(null, CLIENT_MESSAGE_REGISTER_CLIENT)
            msg.replyTo = incomingMessenger
            // Runs only from onServiceConnected, right after serviceMessenger is set, so the
            // non-null assertion holds.
            serviceMessenger!!.send(msg)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }

    }

    private fun unregisterMessenger() {
        try {
            // remove this client's incoming messenger from the service
            val msg = Message.obtain(null, CLIENT_MESSAGE_UNREGISTER_CLIENT)
            msg.replyTo = incomingMessenger
            // With no connection, the unregister message is simply not sent.
            serviceMessenger?.send(msg)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }

    }
}
