/*
 * Shared base for both ends of a Messenger-based link. Each Message arriving on its Handler is
 * routed to the subclass's handleIncomingMessage. It also defines the message codes and Bundle
 * keys that both sides use.
 */
package io.prinedex.proximiiolibrary.stepdetection

import android.os.Handler
import android.os.Message
import android.os.Messenger

abstract class AbstractMessageManager {
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * that thread needs a Looper, and handling runs on it.
     */
    private val incomingMessageHandler: Handler =
        object : Handler() {
            override fun handleMessage(msg: Message) {
                handleIncomingMessage(msg)
            }
        }

    internal val incomingMessenger: Messenger = Messenger(incomingMessageHandler)

    abstract fun handleIncomingMessage(message: Message)

    companion object {
        // These codes go from clients to the service. They share numbers with the MESSAGE_ codes
        // below, so the direction of a message decides its meaning.
        const val CLIENT_MESSAGE_REGISTER_CLIENT = 1
        const val CLIENT_MESSAGE_UNREGISTER_CLIENT = 2
        const val CLIENT_MESSAGE_LOCATION_FIX = 3

        const val CLIENT_MESSAGE_LOCATION_FIX_DATA = "location_fix_data"
        const val CLIENT_MESSAGE_LOCATION_FIX_DATA_FLOOR_ID = "location_fix_data_floor_id"

        // These codes go from the service to clients.
        const val MESSAGE_STEP = 1
        const val MESSAGE_ACCURACY = 2
        const val MESSAGE_ACCELEROMETER_SAMPLING_RATE = 3
        const val MESSAGE_WALL_DETECTED = 4

        const val MESSAGE_STEP_DATA_STEP = "step_data_step"
        const val MESSAGE_STEP_DATA_LOCATION = "step_data_location"

        const val MESSAGE_ACCURACY_DATA_SENSOR = "accuracy_data_sensor"
        const val MESSAGE_ACCURACY_DATA_ACCURACY = "accuracy_data_accuracy"

        const val MESSAGE_ACCELEROMETER_SAMPLING_RATE_DATA = "accelerometer_sampling_rate_data"
    }
}
