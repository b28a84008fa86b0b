/*
 * Runs man-down detection inside a foreground service. onCreate builds a MandownHandler, registers
 * this service as its listener, takes a partial wake lock and posts the ongoing notification.
 * Start and stop intents then switch the handler on or off in onStartCommand. When the handler
 * calls onMandown, MandownActivity is opened unless SOS mode is active or the app state is
 * disabled. onDestroy stops the handler and releases the wake lock.
 */
package com.sytaren.alerty.mandown;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.sytaren.alerty.AlertScreenPSParent;
import com.sytaren.alerty.AlertyApplication;
import com.sytaren.alerty.Tab;
import com.sytaren.alerty.comm.AppConstants;

import eu.alerty.enterprise.R;

public class MandownService extends Service implements OnMandownListener {
    /**
     * Used only as the prefix of the two action strings below.
     */
    private static final String MANDOWN_SVC_ID = "com.sytaren.alerty.mandown.MandownHandler";
    private MandownHandler mandownHandler;
    private static final String ACTION_START = MANDOWN_SVC_ID + ".START";
    private static final String ACTION_STOP = MANDOWN_SVC_ID + ".STOP";

    private PowerManager.WakeLock mandownWakeLock;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler and its listener exist before any start command arrives, because onCreate
        // runs before onStartCommand.
        this.mandownHandler = new MandownHandler(this);
        this.mandownHandler.addOnShakeListener(this);
        PowerManager powerManager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; it is held while the
        // service exists and released in onDestroy.
        this.mandownWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "alerty:mandownWakeLock");
        this.mandownWakeLock.acquire();

        // Create the notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and newer the channel must exist before startForeground posts a
            // notification on it. Creating it again with the same id on a later onCreate adds no
            // second channel.
            NotificationChannel channel = new NotificationChannel("channel_mandown", getString(R.string.functions_mandown), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        Intent notificationIntent = new Intent(this, Tab.class);
        // Tapping the notification opens Tab. Apps targeting Android 12 or newer must give a
        // mutability flag for a pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, "channel_mandown")
                .setContentTitle(getText(R.string.app_name))
                .setContentText(getText(R.string.man_down_title))
                .setSmallIcon(R.drawable.ic_mandown)
                .setContentIntent(pendingIntent)
                .build();

        // The foreground notification has id 2222 and stays up while the service runs.
        startForeground(2222, notification);
    }

    @Override
    public void onDestroy() {
        this.mandownHandler.stop();
        // The isHeld check avoids releasing a lock that is no longer held, which would throw.
        if (this.mandownWakeLock != null && this.mandownWakeLock.isHeld()) {
            this.mandownWakeLock.release();
        }
        super.onDestroy();
    }

    public static void actionStart(Context context) {
        Intent service = new Intent(context, MandownService.class);
        service.setAction(ACTION_START);
        context.startService(service);
    }

    public static void actionStop(Context context) {
        Intent service = new Intent(context, MandownService.class);
        service.setAction(ACTION_STOP);
        // stopService does not deliver this intent to onStartCommand, so ACTION_STOP has no effect
        // of its own here. Detection ends through onDestroy.
        context.stopService(service);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a sticky restart the intent can be null, so detection is restarted in that case.
        if(intent != null && intent.getAction() != null) {
            // An intent with any other action, or with a null action, changes nothing, but the
            // service still stays sticky.
            if(intent.getAction().equals(ACTION_START)) {
                this.mandownHandler.start();
            } else if(intent.getAction().equals(ACTION_STOP)) {
                this.mandownHandler.stop();
            }
        } else if (intent == null) {
            this.mandownHandler.start();
        }
        // START_STICKY asks the system to recreate the service after it is killed. The system then
        // calls onStartCommand again with a null intent.
        return Service.START_STICKY;
    }

    @Override
    public void onMandown() {
        //if in a SOS mode then don't show any activity again
        if (AlertScreenPSParent.getInstance() != null && AlertScreenPSParent.getInstance().isInSoSMode()) {
            return;
        }

        final AlertyApplication alertyApplication = (AlertyApplication) getApplicationContext();
        if (alertyApplication.getAlertyState() == AppConstants.APP_STATE_DISABLED) {
            return;
        }

        Intent mandownIntent = new Intent(getBaseContext(), MandownActivity.class);
        // A service context has no task of its own, so the activity must be started in a new task.
        mandownIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(mandownIntent);
    }

    @Override
    public void onMotion() {

    }
}
