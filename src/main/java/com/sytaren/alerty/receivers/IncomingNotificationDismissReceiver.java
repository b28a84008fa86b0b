/*
 * Cancels the notification whose id arrives in the notificationId extra.
 */
package com.sytaren.alerty.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IncomingNotificationDismissReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //Get notification id and cancel the notification
        int notificationId = intent.getIntExtra("notificationId", 0);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing extra gives id 0, so the notification with id 0 is cancelled.
        notificationManager.cancel(notificationId);
    }
}
