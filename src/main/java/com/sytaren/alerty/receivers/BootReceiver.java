/*
 * Restores alert-related state when a broadcast arrives. A saved timer alarm that has already
 * passed is cleared and starts an SOS through Tab, unless SOS mode was already started, and the
 * method then returns. A timer alarm still in the future is scheduled again as an exact wake-up
 * alarm that fires AlertServicePS's timer intent. After that, the man-down service is started if
 * the man_down setting is on, and the alert service is started if any Flic button is known.
 */
package com.sytaren.alerty.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sytaren.alerty.AlertyApplication;
import com.sytaren.alerty.Tab;
import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.comm.AppConstants;
import com.sytaren.alerty.mandown.MandownService;
import com.sytaren.alerty.mandown.VibeManager;
import com.sytaren.alerty.services.AlertServicePS;

import io.flic.poiclib.FlicManager;

import java.util.Calendar;
import java.util.Date;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AlertySettingsMgr alertySettingsMgr = AlertySettingsMgr.getInstance(context);
        Date timerAlarm = alertySettingsMgr.getTimerAlarm();
        if (timerAlarm != null) {
            Date now = new Date();
            if (timerAlarm.before(now)) {
                // Clearing the saved time first means a later broadcast will not start the timer
                // alert a second time.
                alertySettingsMgr.setTimerAlarm(null, null, null);
                if (!AlertyApplication.hasSosModeBeenStarted) {
                    Intent sosModeIntent = new Intent(context, Tab.class);
                    sosModeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    sosModeIntent.putExtra("startalert", "1");
                    sosModeIntent.putExtra("source", AppConstants.ALERT_SOURCE_TIMER_ALARM);
                    context.startActivity(sosModeIntent);
                }
                // This return also skips the man-down and Flic restarts below.
                return;
            } else {
                VibeManager.getInstance().setContext(context);
                Calendar cal = Calendar.getInstance();
                cal.setTime(timerAlarm);
                // The alarm goes off 30 seconds before the saved time: a timer due at 10:00:00 is
                // set for 09:59:30.
                cal.add(Calendar.SECOND, -30);
                Intent timerIntent = AlertServicePS.getStartTimerAlarmIntent(context);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Request code 0 with FLAG_UPDATE_CURRENT yields the same pending intent on every
                // broadcast, so setExact replaces the earlier alarm instead of adding a new one.
                PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                        timerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                am.setExact(AlarmManager.RTC_WAKEUP, cal.getTime().getTime(), pendingIntent);
            }
        }
        boolean manDown = alertySettingsMgr.getBoolean("man_down");
        if (manDown) {
            // The vibrator is set up before the service starts, so later vibrate calls have a
            // Vibrator to use.
            VibeManager.getInstance().setContext(context);
            MandownService.actionStart(context.getApplicationContext());
        }

        if (FlicManager.getManager().getKnownButtons().size() > 0) {
            AlertServicePS.actionStart(context.getApplicationContext());
        }
    }
}
