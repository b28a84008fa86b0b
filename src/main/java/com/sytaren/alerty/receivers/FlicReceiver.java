/*
 * Reacts to Flic button events from the poiclib adapter callbacks; the connection callbacks only
 * log. A single click that is not a stale queued event either reports a passed accessory test, or
 * opens the find-phone dialog, posts a notification and reports the press to the server through
 * AddFlicTestAsyncTask. A hold of about three seconds is timed from button-down by a delayed
 * Runnable on a static Handler and checked again on button-up. Either check that passes calls
 * startFlicAlert, which opens Tab with the start-alert extras unless an accessory test is running.
 */
package com.sytaren.alerty.receivers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.sytaren.alerty.AlertyApplication;
import com.sytaren.alerty.DialogActivity;
import com.sytaren.alerty.Tab;
import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.comm.AppConstants;
import com.sytaren.alerty.comm.URIConstantsPS;
import com.peldevo.library.comm.HttpHelper;
import com.peldevo.library.utils.PhoneTools;

import eu.alerty.enterprise.R;

import io.flic.poiclib.FlicButton;
import io.flic.poiclib.FlicButtonAdapter;

public class FlicReceiver extends FlicButtonAdapter {

    private static final String TAG = "FlicReceiver";
    private Context context;

    public FlicReceiver(Context context) {
        this.context = context;
    }

    @Override
    public void onConnect(FlicButton button) {
        Log.i(TAG, "onConnect: " + button.getBdAddr());
    }

    @Override
    public void onReady(FlicButton button) {
        Log.i(TAG, "onReady: " + button.getBdAddr());
    }

    @Override
    public void onDisconnect(FlicButton button, int disconnectReason, boolean wasReady) {
        Log.i(TAG, "onDisconnect: " + button.getBdAddr() + ", error: " + disconnectReason +", willReconnect: " + wasReady);
    }

    @Override
    public void onConnectionFailed(FlicButton button, int error) {
        Log.e(TAG, "onConnectionFailed " + button.getBdAddr() + ", status " + error);
    }

    @Override
    public void onButtonClickOrHold(FlicButton button, boolean wasQueued, int lastQueuedInterval, boolean isSingleClick, boolean isDoubleClick) {
        if (isSingleClick) {
            // Clicks delivered from the button's queue count only when lastQueuedInterval is below
            // 10, so a queued click with 3 is handled and one with 12 is ignored.
            if (!wasQueued || lastQueuedInterval < 10) {
                // During an accessory test a click only confirms that the button works, and no
                // dialog, notification or server call follows.
                if (AlertyApplication.testingAccessory) {
                    if (AlertyApplication.accessoriesActivity != null) {
                        AlertyApplication.accessoriesActivity.doShowTestSuccessful();
                    }
                    return;
                }
                Intent dialogIntent = new Intent(context, DialogActivity.class);
                dialogIntent.putExtra("message", context.getString(R.string.settings_accessories_flic_find));
                dialogIntent.putExtra("flicfind", true);
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(dialogIntent);
                showNotification(context);
                String userId = String.valueOf(AlertySettingsMgr.getInstance(context).getUserID());
                // The user id is turned into a string and sent off the main thread as the userid
                // query parameter.
                new AddFlicTestAsyncTask().execute(userId);
            }
        }
    }

    /**
     * Created when the class loads, so it posts to the Looper of the thread that loads the class;
     * all instances share it.
     */
    private static Handler handler = new Handler();
    /**
     * Time of the last counted button-down in milliseconds, or 0 when no hold is being timed; all
     * instances share it.
     */
    private static long flicPressDown = 0;

    // Starts the alert once the button has been held down for about three seconds
    private Runnable flicTestHold = new Runnable() {
        @Override
        public void run() {
            // Zeroing flicPressDown before starting the alert sends the later button-up into its
            // else branch, so one hold starts only one alert.
            if (flicPressDown > 0 && System.currentTimeMillis() - flicPressDown >= 2999) {
                flicPressDown = 0;
                startFlicAlert(context);
            }
        }
    };

    @Override
    public void onButtonUpOrDown(FlicButton button, boolean wasQueued, int lastQueuedInterval, boolean isUp, boolean isDown) {
        // Only live events, or queued ones with lastQueuedInterval of 2 or less, are timed, which
        // is a tighter limit than the click path's below 10.
        if (!wasQueued || lastQueuedInterval <= 2) {
            if (isDown) {
                // Example: a press at t=0 schedules the check for t=3000; if the button is
                // released at t=1500, the callback is removed and 1500 < 2999 resets the state.
                handler.postDelayed(flicTestHold, 3000);
                flicPressDown = System.currentTimeMillis();
            } else {
                handler.removeCallbacks(flicTestHold);
                // Covers a release at or after 2999 ms that arrives before the delayed callback
                // ran; if the callback already ran, flicPressDown is 0 and nothing starts.
                if (flicPressDown > 0 && System.currentTimeMillis() - flicPressDown >= 2999) {
                    Log.e("FLIC", "started by up: " + (System.currentTimeMillis() - flicPressDown));
                    startFlicAlert(context);
                } else {
                    flicPressDown = 0;
                }
            }
        }
    }

    public void showNotification(Context context) {
        //vibrate the phone
        PhoneTools.doVibratePhone(context, 1000);

        String firstLine = context.getString(R.string.settings_accessories_flic_find);

        //Notification
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "channel_default6";
            String name = "Flic " + "channel";
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            // The builder below must use the same channel id; creating a channel whose id already
            // exists leaves that channel unchanged.
            notificationManager.createNotificationChannel(channel);
        }

        //Small icon depends on API level 21
        int icon = Build.VERSION.SDK_INT >= 21 ? R.drawable.ic_mandown : R.drawable.ic_launcher;
        NotificationCompat.Builder nb =
                new NotificationCompat.Builder(context, "channel_default6")
                        .setSmallIcon(icon)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(firstLine))
                        .setContentText(firstLine);

        // The fixed id 1112 makes each find notification replace the earlier one instead of
        // stacking.
        notificationManager.notify(1112, nb.build());

    }

    private void startFlicAlert(Context context) {
        //Start alert activity and so SOS
        if (AlertyApplication.testingAccessory) {
            // Same test shortcut as the click path, so a hold during an accessory test reports
            // success instead of raising an alert.
            if (AlertyApplication.accessoriesActivity != null) {
                AlertyApplication.accessoriesActivity.doShowTestSuccessful();
            }
            return;
        }
        Intent alertScreenIntent = new Intent(context, Tab.class);
        // Need the FLAG_ACTIVITY_NEW_TASK flag or you get error:
        // AndroidRuntimeException: Calling startActivity() from outside of an Activity
        // context requires the FLAG_ACTIVITY_NEW_TASK flag. Is this really what you want?
        alertScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        alertScreenIntent.putExtra("startalert", "1");
        alertScreenIntent.putExtra("source", AppConstants.ALERT_SOURCE_EXTERNAL_BUTTON);
        context.startActivity(alertScreenIntent);
    }

    /**
     * Static, so it keeps no reference to the receiver; it returns the response string, but
     * nothing here reads it.
     */
    public static class AddFlicTestAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Only params[0] is read, so the first argument passed to execute is the one appended
            // as userid.
            return HttpHelper.getStringFromURL(URIConstantsPS.ALERTY_URL + "/wss/addflictest.php?userid=" + params[0]);
        }
    }
}
