/*
 * Posts message notifications on their own channel with the default sound, a short vibration and
 * the generic custom layout.
 */
package com.sytaren.alerty.notifications

import android.app.Notification

import eu.alerty.enterprise.R

const val MESSAGE_NOTIFICATION_CHANNEL_ID = "salusMeaMessageNotificationChannel"
const val MESSAGE_NOTIFICATION_CHANNEL_NAME = "Salus Mea message notifications"

object MessageNotifications : NotificationCreator(
    channelId = MESSAGE_NOTIFICATION_CHANNEL_ID,
    channelName = MESSAGE_NOTIFICATION_CHANNEL_NAME,
    soundRes = DEFAULT_NOTIFICATION_SOUND,
    vibrationPattern = VIBRATION_SHORT
 ) {

    /**
     * Builds the notification, posts it under a fresh id through notify and returns the
     * Notification, but does not keep the id.
     */
    fun create(label: String): Notification = notificationBuilder().run {
        setSmallIcon(R.drawable.ic_mandown)
        addGenericCustomView(label)
        build()
    }.also { it ->
        notify(it)
    }
}
