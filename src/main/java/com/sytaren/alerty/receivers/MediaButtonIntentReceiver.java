/*
 * Turns a long press of media key 90 into an alert. Key down starts a shared 3000 ms PushTimer and
 * key up stops it. If the limit is reached while the key is still down, doSendNotifications hands
 * the press to a registered listener. Without a listener it puts a running AlertScreenPS into SOS
 * mode, or else launches Tab with the start-alert extras. The context, timer and pressed flag are
 * static, so separate receiver instances for the down and up broadcasts share them.
 */
package com.sytaren.alerty.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.sytaren.alerty.AlertScreenPS;
import com.sytaren.alerty.AlertyApplication;
import com.sytaren.alerty.Tab;
import com.sytaren.alerty.comm.AppConstants;
import com.peldevo.library.timers.PushTimer;
import com.peldevo.library.utils.YWLog;

public class MediaButtonIntentReceiver extends BroadcastReceiver {

    /**
     * Set on every onReceive and read later by doSendNotifications, when the timer fires, to build
     * and start the Tab intent.
     */
    private static Context context = null;
    public static final int INTENT_PRIORITY = Integer.MAX_VALUE;
    /**
     * True from the first key-down until key-up, so repeated down events while the key is held do
     * not restart the timer.
     */
    private static boolean started = false;

    public interface MediaButtonIntentReceiverListener {
        public void onMediaButtonLongPress();
    }

    private static PushTimer pushTimer = null;

    public MediaButtonIntentReceiver() {
        // One timer for all instances (the system makes a new receiver for each broadcast), so
        // stopTimer on key up reaches the timer started on key down.
        if (pushTimer == null) pushTimer = new PushTimer(3000L, new PushTimer.PushTimerListener() {
            @Override
            public void onTimeLimitReached() {
                // Acts only while the key is still held, since key-up clears started.
                if (started) {
                    doSendNotifications();
                }
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        AlertyApplication appState = (AlertyApplication) context.getApplicationContext();

        // Checked before anything else, so while the app is disabled even key 90 events are not
        // consumed and other receivers still get them.
        if (appState.getAlertyState() == AppConstants.APP_STATE_DISABLED) {
            YWLog.log("app state disabled, NOT starting alert mode!!!");
            return;
        }

        String intentAction = intent.getAction();
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) {
            return;
        }
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        if (action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_UP) {
            // 90: media fast-forward key
            if (keyCode == 90) {
                if (action == KeyEvent.ACTION_DOWN) {
                    if (!started) {
                        pushTimer.startTimer();
                        started = true;
                    }
                }
                else if (action == KeyEvent.ACTION_UP) {
                    pushTimer.stopTimer();
                    started = false;
                }
                // Consumes key 90 down and up events, while other keys and other actions still
                // reach lower-priority receivers.
                abortBroadcast();
            }
        }
    }

    public void doSendNotifications() {
        // A registered listener takes the long press in place of any SOS handling here.
        if (AlertyApplication.mediaButtonIntentReceiverListener != null) {
            AlertyApplication.mediaButtonIntentReceiverListener.onMediaButtonLongPress();
        }
        else {
            if (AlertScreenPS.getInstance() != null) {
                if (!AlertyApplication.hasSosModeBeenStarted) {
                    // Setting the flag first means a second long press while SOS runs does
                    // nothing.
                    AlertyApplication.hasSosModeBeenStarted = true;
                    AlertScreenPS.getInstance().doSetSoSMode(true, false, AppConstants.ALERT_SOURCE_EXTERNAL_BUTTON);
                }
            }
            else {
                Intent alertScreenIntent = new Intent(context, Tab.class);
                // Need the FLAG_ACTIVITY_NEW_TASK flag or you get error:
                // AndroidRuntimeException: Calling startActivity() from outside of an Activity
                // context requires the FLAG_ACTIVITY_NEW_TASK flag. Is this really what you want?
                alertScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                alertScreenIntent.putExtra("startalert", "1");
                alertScreenIntent.putExtra("source", AppConstants.ALERT_SOURCE_EXTERNAL_BUTTON);
                context.startActivity(alertScreenIntent);
            }
        }

    }

}
