package com.sytaren.alerty.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sytaren.alerty.AlertScreenPS;
import com.sytaren.alerty.AlertyApplication;
import com.sytaren.alerty.Tab;
import com.sytaren.alerty.comm.AppConstants;

/**
 * Starts SOS mode, or the alert screen if it is not running, when the hardware button broadcast arrives.
 */
public class IsafeButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // When the alert screen exists, SOS is set directly; the flag is set first so a repeated
        // press starts it only once.
        if (AlertScreenPS.getInstance() != null) {
            if (!AlertyApplication.hasSosModeBeenStarted) {
                AlertyApplication.hasSosModeBeenStarted = true;
                AlertScreenPS.getInstance().doSetSoSMode(true, false, AppConstants.ALERT_SOURCE_EXTERNAL_BUTTON);
            }
        }
        else {
            // With no alert screen, Tab is opened with a start-alert request instead.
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
