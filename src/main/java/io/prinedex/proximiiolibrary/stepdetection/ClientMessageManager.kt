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
        // Without the library's class loader the Step parcelable could not be rebuilt from the
        // bundle.
        data.classLoader = ClientMessageManager::class.java.classLoader
        // Both parcelables must be present; a message without them fails here rather than reaching
        // the listener.
        val location = data.getParcelable<Location>("step_data_location")!!
        val step = data.getParcelable<Step>("step_data_step")!!
        listener.onLocationUpdated(location, step)
    }

    private fun wallDetected() {
        listener.onWallDetected()
    }

    private fun sensorAccuracyChanged(msg: Message) {
        val data = msg.data
        data.classLoader = ClientMessageManager::class.java.classLoader
        val sensor = data.getInt("accuracy_data_sensor")
        val accuracy = data.getInt("accuracy_data_accuracy")
        listener.onAccuracyChanged(sensor, accuracy)
    }

    private fun accelerometerSamplingRateChanged(msg: Message){
        val data = msg.data
        data.classLoader = ClientMessageManager::class.java.classLoader
        val fulfilled = data.getBoolean("accelerometer_sampling_rate_data")
        listener.onAccelerometerSamplingRateFulfillment(fulfilled)
    }

    // Message codes sent by the step detection service
    override fun handleIncomingMessage(msg: Message) {
        when (msg.what) {
            1 -> newLocationReceived(msg)
            4 -> wallDetected()
            2 -> sensorAccuracyChanged(msg)
            3 -> accelerometerSamplingRateChanged(msg)
            else -> throw IllegalArgumentException("Unsupported message type (what) received!")
        }
    }

    fun onStart(context: Context) {
        val intent = Intent(context, StepDetectionService::class.java)
        // Starting as well as binding keeps the service running after unbindService, until
        // something stops it.
        context.startService(intent)
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        started = true
    }

    fun onStop(context: Context) {
        // Cleared first so fixes sent during shutdown are buffered rather than sent to a messenger
        // that is going away.
        started = false
        unregisterMessenger()
        try {
            serviceMessenger = null
            // unbindService throws IllegalArgumentException when the connection is not bound, for
            // example on a second onStop; that is caught here.
            context.unbindService(serviceConnection)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    private var started: Boolean = false
    private var bufferFloorIdFix: String? = null
    private var bufferLocationFix: Location? = null

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // registerMessenger relies on this assignment happening first, because it uses the
            // messenger with !!.
            serviceMessenger = Messenger(service)
            registerMessenger()
            // Deliver a fix that arrived before the manager was started
            if (bufferLocationFix != null) {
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
        if (!started) {
            // Only the latest fix is kept; a later call before start overwrites an earlier one.
            bufferFloorIdFix = floorId
            bufferLocationFix = location
            return
        }
        val data = Bundle()
        data.putParcelable("location_fix_data", location)
        data.putString("location_fix_data_floor_id", floorId)
        // 3: new location fix for the service
        val msg = Message.obtain(null, 3)
        msg.data = data
        try {
            // When started but not yet connected the messenger is null and the fix is silently
            // dropped, not buffered.
            serviceMessenger?.send(msg)
        } catch (e: DeadObjectException) {
            e.printStackTrace()
        }
    }

    private fun registerMessenger() {
        try {
            // 1: add this client's incoming messenger to the service
            val msg = Message.obtain(null, 1)
            msg.replyTo = incomingMessenger
            serviceMessenger!!.send(msg)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }

    }

    private fun unregisterMessenger() {
        try {
            // 2: remove this client's incoming messenger from the service
            val msg = Message.obtain(null, 2)
            msg.replyTo = incomingMessenger
            // Safe-call because the service may already have disconnected or never connected.
            serviceMessenger?.send(msg)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }

    }
}
