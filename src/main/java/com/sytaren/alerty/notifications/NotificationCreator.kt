/*
 * Base for notification types, where each instance owns one channel with its importance, priority,
 * vibration, sound and full-screen choice. On Android O and later, sound and vibration go on the
 * channel created during construction; below O they go on each builder. Subclasses get a
 * preconfigured builder from notificationBuilder, then post it with notify under an id from a
 * shared, persisted counter. Tapping opens Tab through a PendingIntent whose data URI names the
 * concrete subclass.
 */
package com.sytaren.alerty.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.sytaren.alerty.AlertyApplication
import com.sytaren.alerty.Tab
import com.sytaren.alerty.comm.AlertySettingsMgr

import java.util.concurrent.atomic.AtomicInteger

/**
 * A value of 0 selects the system notification sound, a positive value a raw resource id, and a
 * negative one silence.
 */
const val DEFAULT_NOTIFICATION_SOUND = 0

const val NO_NOTIFICATION_SOUND = -1

/**
 * The first entry is a delay, and the rest alternate on and off in milliseconds: seven one-second
 * pulses with six pauses, 13 s in total.
 */
val VIBRATION_REPEATING = longArrayOf(0, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000)
val VIBRATION_LONG = longArrayOf(0, 1000)
val VIBRATION_SHORT = longArrayOf(0, 150)
val VIBRATION_OFF = longArrayOf()


open class NotificationCreator (
    val channelId: String,
    private val channelName: String,
    private val channelImportance: Int = NotificationManager.IMPORTANCE_MAX,
    private val notificationPriority: Int = NotificationCompat.PRIORITY_MAX,
    private val vibrationPattern: LongArray = VIBRATION_LONG,
    private val soundRes: Int = DEFAULT_NOTIFICATION_SOUND,
    private val stayOnTop: Boolean = false
){

    protected companion object {
        private var alertySettingsMgr: AlertySettingsMgr =
            AlertySettingsMgr.getInstance(AlertyApplication.getAppContext())
        private val notificationIdCounter: AtomicInteger = AtomicInteger(alertySettingsMgr.getNotificationCounter())

        private val notificationManager by lazy { NotificationManagerCompat.from(AlertyApplication.getAppContext()) }

        /**
         * The counter increments first, so a stored value of 5 yields id 6, which is saved for the
         * next start.
         */
        protected fun createNotificationId(): Int =
            notificationIdCounter.incrementAndGet().also{  alertySettingsMgr.setNotificationCounter(it) }
    }


    private val notificationSoundUri: Uri by lazy {
        // Read only when soundRes >= 0: a positive id becomes a resource URI in this package, and
        // 0 gives the default notification ringtone.
        if ( soundRes > 0 ) {
            Uri.parse(
                "android.resource://" + AlertyApplication.getAppContext()
                    .packageName + "/" + soundRes
            )
        } else {
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        }
    }

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initializeNotificationChannel()
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun initializeNotificationChannel() {
        val notificationChannel =
            NotificationChannel(channelId, channelName, channelImportance)

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        notificationChannel.setVibrationPattern(vibrationPattern)
        // Recreating a channel with an existing id does not change its sound or vibration.
        if ( soundRes >= 0 ) {
            notificationChannel.setSound(notificationSoundUri, audioAttributes)
        } else {
            notificationChannel.setSound(null, null)
        }
        notificationManager.createNotificationChannel(notificationChannel)
    }


    protected fun notificationBuilder (intentExtrasBuilder: (Intent) -> Unit = {}): NotificationCompat.Builder {
        return NotificationCompat.Builder(AlertyApplication.getAppContext(), channelId)
            .apply {
                setAutoCancel(true)
                setPriority(notificationPriority)
                // A full-screen intent can launch the activity without waiting for a tap.
                if (stayOnTop) {
                    setFullScreenIntent(pendingIntent(intentExtrasBuilder = intentExtrasBuilder), true)
                } else {
                    setContentIntent(pendingIntent(intentExtrasBuilder = intentExtrasBuilder))
                }
                // Below O there are no channels, so sound and vibration are set per notification,
                // and a negative soundRes leaves sound unset.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    setVibrate(vibrationPattern)
                    if ( soundRes >= 0 ) {
                        setSound(notificationSoundUri)
                    }
                }
            }
    }


    // Returns the new id, which cancelNotification needs later.
    protected fun notify(notification: Notification) = createNotificationId().also {
        notificationManager.notify(it, notification)
    }

    protected fun cancelNotification(notificationId: Int) {
        notificationManager.cancel(
            notificationId
        )
    }

    protected fun pendingIntent(action: String? = null, intentExtrasBuilder: (Intent) -> Unit) : PendingIntent {
        return Intent(
            AlertyApplication.getAppContext(),
            Tab::class.java
        )
            .apply {
                // Intents that differ only in extras share one PendingIntent. This URI keeps
                // subclasses and actions apart, while request code 0 with FLAG_UPDATE_CURRENT lets
                // a repeat overwrite earlier extras.
                data = Uri.Builder()
                    .scheme("salusMeaNotification")
                    .authority(this@NotificationCreator::class.simpleName)
                    .appendQueryParameter("action", action)
                    .build()

                // An existing Tab instance receives the intent instead of a new one being stacked.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

                intentExtrasBuilder(this)
            }
            .let {
                PendingIntent.getActivity(
                    AlertyApplication.getAppContext(),
                    0,
                    it,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }
    }

}
