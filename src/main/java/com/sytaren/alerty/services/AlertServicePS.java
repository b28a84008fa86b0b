/*
 * Runs as a started Android service whose only entry point is the action string on each incoming
 * intent. Static helpers build those intents, and onStartCommand dispatches on them. START
 * registers the headset media-button receiver and the SOS receiver, registers a connectivity
 * receiver, and goes foreground when any Flic button is known; STOP undoes all of this. The
 * keep-alive action pings the server from a background thread and reports whether the app is in
 * the foreground. The timer-alarm action opens the man-down screen, or posts a notification
 * instead. The static mIsStartedHeadset flag tracks the media-button registration across every
 * action that toggles it.
 */
package com.sytaren.alerty.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.comm.URIConstantsPS;
import com.sytaren.alerty.mandown.MandownActivity;
import com.sytaren.alerty.receivers.ConnectivityReceiver;
import com.sytaren.alerty.receivers.IsafeButtonReceiver;
import com.sytaren.alerty.receivers.MediaButtonIntentReceiver;
import com.peldevo.library.comm.HttpHelper;
import com.peldevo.library.utils.SysLog;

import eu.alerty.enterprise.R;

import io.flic.flic2libandroid.Flic2Manager;
import io.flic.poiclib.FlicManager;

public class AlertServicePS extends Service {

    /**
     * Every action is this prefix plus a suffix, and onStartCommand matches actions with exact
     * string equality, so a sender must use these constants.
     */
    private static final String ALERT_SVC_ID                = "viking.shareroutes.AlertService";
    private static final String ACTION_KEEP_ALIVE           = ALERT_SVC_ID + ".KEEP_ALIVE";
    private static final String ACTION_START                = ALERT_SVC_ID + ".START";
    private static final String ACTION_STOP                 = ALERT_SVC_ID + ".STOP";
    private static final String ACTION_START_HEADSET        = ALERT_SVC_ID + ".START_HEADSET";
    private static final String ACTION_STOP_HEADSET         = ALERT_SVC_ID + ".STOP_HEADSET";
    private static final String ACTION_START_MANDOWN        = ALERT_SVC_ID + ".START_MANDOWN";
    private static final String ACTION_STOP_MANDOWN         = ALERT_SVC_ID + ".STOP_MANDOWN";
    private static final String ACTION_START_MOTION         = ALERT_SVC_ID + ".START_MOTION";
    private static final String ACTION_STOP_MOTION          = ALERT_SVC_ID + ".STOP_MOTION";

    private static final String ACTION_START_TIMER_ALARM    = ALERT_SVC_ID + ".ACTION_START_TIMER_ALARM";

    /**
     * Created in onCreate; the same component is passed to both register and unregister, so the
     * two calls always refer to one receiver.
     */
    private ComponentName mMediaButtonReceiver = null;
    private SysLog sysLog = null;
    private IsafeButtonReceiver receiver;
    /** Registered while the service is started (connectivity broadcasts reach no manifest receiver); null otherwise. */
    private ConnectivityReceiver connectivityReceiver;
    /**
     * The flag is static, so it outlives a single service instance within the process. Each branch
     * flips it with ! only after checking its current value, which keeps it equal to the real
     * registration state.
     */
    private static boolean mIsStartedHeadset = false;
    /**
     * On Android O and later the channel is created before use; calling createNotificationChannel
     * again with the same ID does not make a duplicate. The channel ID here must match the literal
     * below.
     */
    private Notification buildForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel_default6", "Flic channel", NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        String NOTIFICATION_CHANNEL_ID = "channel_default6";

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

            b.setOngoing(true)
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_mandown : R.drawable.ic_launcher);
        return b.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is only ever driven through
        // startService intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mMediaButtonReceiver = new ComponentName(this, MediaButtonIntentReceiver.class);
        sysLog = new SysLog(toString());

        // A single receiver instance is shared by both SOS filters and by unregisterSosReceiver.
        receiver = new IsafeButtonReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        sysLog.logg("service destroyed.");
    }

    public static void actionStart(@NonNull Context context) {
        Intent intent = new Intent(context, AlertServicePS.class);
        intent.setAction(ACTION_START);
        context.startService(intent);
    }

    public static void actionStop(@NonNull Context context) {
        Intent intent = new Intent(context, AlertServicePS.class);
        intent.setAction(ACTION_STOP);
        context.startService(intent);
    }

    public static void actionEnableHeadset(@NonNull Context context) {
        Intent intent = new Intent(context, AlertServicePS.class);
        intent.setAction(ACTION_START_HEADSET);
        context.startService(intent);
    }

    public static void actionDisableHeadset(@NonNull Context context) {
        Intent intent = new Intent(context, AlertServicePS.class);
        intent.setAction(ACTION_STOP_HEADSET);
        context.startService(intent);
    }

    /**
     * The intent is returned rather than sent, so delivering it with the keep-alive action is up
     * to the caller.
     */
    public static Intent getKeepAliveIntent(@NonNull Context context) {
        Intent intent = new Intent(context, AlertServicePS.class);
        intent.setAction(ACTION_KEEP_ALIVE);
        return intent;
    }

    public static Intent getStartTimerAlarmIntent(@NonNull Context context) {
        Intent intent = new Intent(context, AlertServicePS.class);
        intent.setAction(ACTION_START_TIMER_ALARM);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky service can be restarted with a null intent; such calls, and calls with no
        // action, do nothing but keep the service sticky.
        if (intent == null) {
            return START_STICKY;
        }

        String action = intent.getAction();
        if (action == null) {
            return START_STICKY;
        }

        if (intent.getAction().equals(ACTION_START)) {
            if (!mIsStartedHeadset) {
                AudioManager mgr = (AudioManager) this.getSystemService(AUDIO_SERVICE);
                mgr.registerMediaButtonEventReceiver(mMediaButtonReceiver);
                mIsStartedHeadset = !mIsStartedHeadset;
            }
            // The service goes foreground only when at least one button is known to either the
            // first-generation Flic manager or the Flic 2 manager. Otherwise it stays a plain
            // started service.
            if (FlicManager.getManager().getKnownButtons().size() > 0 || Flic2Manager.getInstance().getButtons().size() > 0) {
                // Checking first avoids calling startForeground again when notification 1 is
                // already showing.
                if (!AlertServicePS.isServiceRunningInForeground(this, AlertServicePS.class)) {
                    startForeground(1, buildForegroundNotification());
                }
            }
            // This runs on every ACTION_START, so any earlier registration of the same receiver
            // is dropped first.
            unregisterSosReceiver();
            registerSosReceiver();
            // The null check keeps repeated ACTION_STARTs to a single registration. The filter
            // also accepts the app's own connectivity_change action alongside the system
            // connectivity broadcast.
            if (connectivityReceiver == null) {
                connectivityReceiver = new ConnectivityReceiver();
                IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                filter.addAction("eu.alerty.enterprise.connectivity_change");
                registerReceiver(connectivityReceiver, filter);
            }
        } else if (intent.getAction().equals(ACTION_STOP)) {
            if (mIsStartedHeadset) {
                AudioManager mgr = (AudioManager) this.getSystemService(AUDIO_SERVICE);
                mgr.unregisterMediaButtonEventReceiver(mMediaButtonReceiver);
                mIsStartedHeadset = !mIsStartedHeadset;
            }
            // Passing true removes the foreground notification; the call is harmless when the
            // service was never in the foreground.
            stopForeground(true);
            unregisterSosReceiver();
            if (connectivityReceiver != null) {
                unregisterReceiver(connectivityReceiver);
                // Clearing the field lets the next ACTION_START register a fresh receiver.
                connectivityReceiver = null;
            }
        } else if (intent.getAction().equals(ACTION_START_HEADSET)) {
            if (!mIsStartedHeadset) {
                AudioManager mgr = (AudioManager) this.getSystemService(AUDIO_SERVICE);
                mgr.registerMediaButtonEventReceiver(mMediaButtonReceiver);
                mIsStartedHeadset = !mIsStartedHeadset;
            }
        } else if (intent.getAction().equals(ACTION_STOP_HEADSET)) {
            if (mIsStartedHeadset) {
                AudioManager mgr = (AudioManager) this.getSystemService(AUDIO_SERVICE);
                mgr.unregisterMediaButtonEventReceiver(mMediaButtonReceiver);
                mIsStartedHeadset = !mIsStartedHeadset;
            }
        } else if (intent.getAction().equals(ACTION_START_MANDOWN)) {
            // The man-down and motion actions, both start and stop, only release the headset
            // media-button receiver when it is held; they register nothing.
            if (mIsStartedHeadset) {
                AudioManager mgr = (AudioManager) this.getSystemService(AUDIO_SERVICE);
                mgr.unregisterMediaButtonEventReceiver(mMediaButtonReceiver);
                mIsStartedHeadset = !mIsStartedHeadset;
            }
        } else if (intent.getAction().equals(ACTION_STOP_MANDOWN)) {
            if (mIsStartedHeadset) {
                AudioManager mgr = (AudioManager) this.getSystemService(AUDIO_SERVICE);
                mgr.unregisterMediaButtonEventReceiver(mMediaButtonReceiver);
                mIsStartedHeadset = !mIsStartedHeadset;
            }
        } else if (intent.getAction().equals(ACTION_START_MOTION)) {
            if (mIsStartedHeadset) {
                AudioManager mgr = (AudioManager) this.getSystemService(AUDIO_SERVICE);
                mgr.unregisterMediaButtonEventReceiver(mMediaButtonReceiver);
                mIsStartedHeadset = !mIsStartedHeadset;
            }
        } else if (intent.getAction().equals(ACTION_STOP_MOTION)) {
            if (mIsStartedHeadset) {
                AudioManager mgr = (AudioManager) this.getSystemService(AUDIO_SERVICE);
                mgr.unregisterMediaButtonEventReceiver(mMediaButtonReceiver);
                mIsStartedHeadset = !mIsStartedHeadset;
            }
        } else if (intent.getAction().equals(ACTION_KEEP_ALIVE)) {
            // onStartCommand runs on the main thread, so the blocking HTTP call is moved to a new
            // thread.
            new Thread() {
                public void run() {

                    // With user ID 42 and the app in the foreground, the final request becomes
                    // ALERTY_URL + "/ws/keepalive.php?id=42&active=1".
                    String qry = String.format(URIConstantsPS.ALERTY_URL + "/ws/keepalive.php?id=%s",
                            AlertySettingsMgr.getInstance(AlertServicePS.this).getUserID());

                    // reports whether the app is currently in the foreground
                    Lifecycle.State currentState = ProcessLifecycleOwner.get().getLifecycle().getCurrentState();
                    // Only STARTED or RESUMED counts as active, meaning some activity is visible;
                    // CREATED or lower sends active=0.
                    boolean isActive = (currentState == Lifecycle.State.STARTED || currentState == Lifecycle.State.RESUMED);
                    // The response string is ignored; the request itself is the keep-alive.
                    HttpHelper.getStringFromURL(qry + "&active=" + (isActive ? "1" : "0"));
                }
            }.start();
        } else if (intent.getAction().equals(ACTION_START_TIMER_ALARM)) {
            startManDown();
        }

        return START_STICKY;
    }

    /**
     * The "timerAlarm" extra marks the launch as coming from the timer. FLAG_ACTIVITY_NEW_TASK is
     * needed because the activity is started from a service context.
     */
    private void startManDown() {
        Intent intent = new Intent(getApplicationContext(), MandownActivity.class);
        intent.putExtra("timerAlarm", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Lifecycle.State currentState = ProcessLifecycleOwner.get().getLifecycle().getCurrentState();
        boolean isActive = (currentState == Lifecycle.State.STARTED || currentState == Lifecycle.State.RESUMED);
        // From Android Q, a backgrounded app cannot start activities freely. So when the app is
        // not visible there, the alarm is posted as a notification the user taps; otherwise the
        // activity is started directly.
        if (!isActive) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0 for
                // this activity, so the newest intent and extras are the ones used.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_incoming_alarm")
                        .setSmallIcon(R.drawable.ic_mandown)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setContentTitle(getString(R.string.app_name))
                        .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.man_down_notification)))
                        .setContentText(getString(R.string.man_down_notification))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(android.app.Notification.CATEGORY_ALARM)
                        .setContentIntent(pendingIntent)
                        .addAction(0, getString(R.string.cancel), pendingIntent);
                // ID 2 keeps this notification apart from foreground notification 1, and a repeat
                // alarm replaces the earlier one.
                notificationManager.notify(2, builder.build());
            } else {
                startActivity(intent);
            }
        } else {
            startActivity(intent);
        }
    }

    /**
     * Vibrates for ms milliseconds with the single-argument Vibrator call, using whatever context
     * the caller passes.
     */
    public static void doVibratePhone(Context context, long ms) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(ms);
    }

    /**
     * The same receiver is registered twice, once per action. Android adds both filters to that
     * one receiver, so one unregisterReceiver call removes both.
     */
    private void registerSosReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SOS_BUTTON");
        registerReceiver(receiver, filter);

        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("com.doro.action.ASSISTANCE_BUTTON_ACTIVATED");
        registerReceiver(receiver, filter1);
    }

    /**
     * unregisterReceiver throws when the receiver is not registered, as on the first ACTION_START.
     * Catching the exception makes this usable as an unconditional reset.
     */
    private void unregisterSosReceiver() {
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans the running services for the first one whose class name matches and returns its
     * foreground flag. It returns false when none matches; on recent Android versions only this
     * app's own services are listed.
     */
    public static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return service.foreground;
            }
        }
        return false;
    }
}
