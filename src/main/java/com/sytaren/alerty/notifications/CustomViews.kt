/*
 * Extension functions that fill a NotificationCompat builder's collapsed, heads-up and expanded
 * slots with custom RemoteViews. A shared helper builds each view with the app name as title and
 * the caller's label. The incoming-call variant also attaches accept and optional reject click
 * intents to every copy.
 */
package com.sytaren.alerty.notifications

import android.app.PendingIntent
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.sytaren.alerty.AlertyApplication

import eu.alerty.enterprise.R

/**
 * Each slot gets its own RemoteViews instance, and only the expanded slot uses the big layout.
 */
fun NotificationCompat.Builder.addGenericCustomView(label: String) {
    setCustomContentView(customView(label))
    setCustomHeadsUpContentView(customView(label))
    setCustomBigContentView(
        customView(label, R.layout.notification_generic_big)
    )
}

fun NotificationCompat.Builder.addIncomingCallCustomView(
    label: String,
    acceptPendingIntent: PendingIntent,
    rejectPendingIntent: PendingIntent?
) {
    // Accept is always wired, but reject only when an intent exists.
    fun clickModifier(remoteViews: RemoteViews) {
        remoteViews.setOnClickPendingIntent(R.id.iv_accept_call, acceptPendingIntent)
        rejectPendingIntent?.also {
            remoteViews.setOnClickPendingIntent(R.id.iv_reject_call, it)
        }
    }

    // With no reject intent the reject view is removed from the layout, leaving accept as the only
    // action.
    fun visibilityModifier(remoteViews: RemoteViews) {
        remoteViews.setViewVisibility(
            R.id.iv_reject_call,
            if (rejectPendingIntent != null) View.VISIBLE else View.GONE
        )
    }


    customView(label, R.layout.notification_incoming_call).also {
        clickModifier(it)
        visibilityModifier(it)
        setCustomContentView(it)
    }

    customView(label, R.layout.notification_incoming_call).also {
        clickModifier(it)
        visibilityModifier(it)
        setCustomHeadsUpContentView(it)
    }

    customView(label, R.layout.notification_incoming_call_big)
        .also {
            clickModifier(it)
            visibilityModifier(it)
            setCustomBigContentView(it)
        }
}


/**
 * Any layout passed here must contain tv_title and tv_label, and the call layouts must also
 * contain iv_accept_call and iv_reject_call.
 */
private fun customView(label: String, layout: Int = R.layout.notification_generic)
        : RemoteViews {
    return RemoteViews(
        AlertyApplication.getAppContext().packageName,
        layout
    ).apply {
        setTextViewText(
            R.id.tv_title,
            AlertyApplication.getAppContext().getText(R.string.app_name)
        )
        setTextViewText(R.id.tv_label, label)
    }
}
