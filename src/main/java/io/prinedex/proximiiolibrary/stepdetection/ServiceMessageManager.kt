/*
 * Service side of step-detection messaging. It keeps a list of registered client Messengers,
 * passes location fixes from clients to its Listener, and broadcasts step, accuracy, sampling-rate
 * and wall messages to each client. The Listener's start runs when the first client registers. Its
 * stop runs when the list becomes empty, either through an unregister or through dead clients
 * being dropped during a broadcast.
 */
package io.prinedex.proximiiolibrary.stepdetection

import android.hardware.Sensor
import android.location.Location
import android.os.Bundle
import android.os.DeadObjectException
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import timber.log.Timber

class ServiceMessageManager(private val listener: Listener): AbstractMessageManager()
{
    /**
     * Duplicates are not checked: a Messenger registered twice is stored twice and must unregister
     * twice before stop runs, because remove drops only one entry.
     */
    private val clientList = java.util.ArrayList<Messenger>()

    /**
     * Returned from the service's onBind so that clients can build a Messenger that posts into
     * this manager's Handler.
     */
    val binder: IBinder
        get() = incomingMessenger.binder

    override fun handleIncomingMessage(message: Message) {
        // Only the three client codes are accepted; any other what value throws
        // IllegalArgumentException out of handleMessage.
        when (message.what) {
            AbstractMessageManager.CLIENT_MESSAGE_REGISTER_CLIENT -> {
                val clientMessenger = message.replyTo
                registerClient(clientMessenger)
            }

            AbstractMessageManager.CLIENT_MESSAGE_UNREGISTER_CLIENT -> {
                val clientMessenger = message.replyTo
                unregisterClient(clientMessenger)
            }
            CLIENT_MESSAGE_LOCATION_FIX -> receivedLocationFix(message)

            else -> throw IllegalArgumentException("Unknown message received")
        }

    }


    private fun receivedLocationFix(message: Message) {
        // Fixes are ignored while no client is registered.
        if (clientList.size == 0) {
            return
        }

        // The class loader is set on the Bundle before the Location is read out of it with
        // getParcelable.
        message.data.classLoader = ServiceMessageManager::class.java.classLoader

        val location = message.data
            .getParcelable<Location>(AbstractMessageManager.CLIENT_MESSAGE_LOCATION_FIX_DATA)
        val floorId = message.data
            .getString(AbstractMessageManager.CLIENT_MESSAGE_LOCATION_FIX_DATA_FLOOR_ID)

        Timber.d("new location received")
        // The !! throws if the message carried no Location under the fix key; floorId may be null.
        listener.locationFix(floorId, location!!)

    }

    private fun registerClient(clientMessenger: Messenger) {
        clientList.add(clientMessenger)
        Timber.d("New client registered")
        // Only the change from zero clients to one starts the listener.
        if (clientList.size == 1) {
            listener.start()
        }

    }

    private fun sendMessageToAllClients(message: Message) {
        // Tracks whether this broadcast dropped a client, so that stop fires only when those
        // removals empty the list, not on a broadcast to an already empty list.
        var removed = false
        val iterator = clientList.iterator()
        while (iterator.hasNext()) {
            val clientMessenger = iterator.next()
            try {
                // Each client is sent its own copy of the message.
                clientMessenger.send(Message.obtain(message))
            } catch (e: DeadObjectException) {
                e.printStackTrace()
                // Removing through the iterator is what allows the list to change while it is
                // being iterated.
                iterator.remove()
                removed = true
            }

        }
        if (removed && clientList.size == 0) {
            listener.stop()
        }
    }

    /**
     * The list size is checked after every unregister, so unregistering a Messenger that is not in
     * the list also calls stop when the list is empty.
     */
    private fun unregisterClient(clientMessenger: Messenger) {
        clientList.remove(clientMessenger)
        Timber.d("client unregistered | remaining clients: " + clientList.size)
        if (clientList.size == 0) {
            listener.stop()
        }
    }

    fun onAccelerometerSamplingRateFulfillment(satisfied: Boolean) {
        val bundle = Bundle()
        bundle.putBoolean(AbstractMessageManager.MESSAGE_ACCELEROMETER_SAMPLING_RATE_DATA, satisfied)

        val message = Message.obtain(null, AbstractMessageManager.MESSAGE_ACCELEROMETER_SAMPLING_RATE)
        message.data = bundle

        sendMessageToAllClients(message)
    }

    /**
     * Clients receive both the new Location and the Step that produced it, under the step
     * message's two keys.
     */
    fun onNewLocation(location: Location, step: Step) {
        val bundle = Bundle()
        bundle.putParcelable(AbstractMessageManager.MESSAGE_STEP_DATA_LOCATION, location)
        bundle.putParcelable(AbstractMessageManager.MESSAGE_STEP_DATA_STEP, step)

        val message = Message.obtain(null, AbstractMessageManager.MESSAGE_STEP)
        message.data = bundle

        sendMessageToAllClients(message)
    }

    /**
     * This message carries no Bundle; the what code alone signals the event.
     */
    fun onWallDetected() {
        val message = Message.obtain(null, AbstractMessageManager.MESSAGE_WALL_DETECTED)
        sendMessageToAllClients(message)
    }

    fun sendAccuracyChanged(sensor: Sensor, accuracy: Int) {
        val bundle = Bundle()
        // Only the sensor type constant is sent, not the Sensor object, so clients identify the
        // sensor by its type.
        bundle.putInt(AbstractMessageManager.MESSAGE_ACCURACY_DATA_SENSOR, sensor.type)
        bundle.putInt(AbstractMessageManager.MESSAGE_ACCURACY_DATA_ACCURACY, accuracy)

        val message = Message.obtain(null, AbstractMessageManager.MESSAGE_ACCURACY)
        message.data = bundle

        sendMessageToAllClients(message)
    }

    interface Listener {
        fun locationFix(floorId: String?, location: Location)
        fun start()
        fun stop()
    }
}
