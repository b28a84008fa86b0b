/*
 * Answers an incoming call automatically while SOS mode is running and the auto-answer setting is
 * on. It reaches the hidden ITelephony interface by reflection on the TelephonyManager's class,
 * calls answerRingingCall and then aborts the broadcast. Any failure is only logged.
 */
package com.sytaren.alerty.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.sytaren.alerty.AlertyApplication;
import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.peldevo.library.utils.YWLog;

import java.lang.reflect.Method;

public class IncomingCallReceiverPS extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        YWLog.logg(this.toString(), "onReceive()");

        AlertySettingsMgr mgr = AlertySettingsMgr.getInstance(context);

        // Outside SOS mode, or with auto-answer off, the broadcast passes through untouched.
        if (AlertyApplication.hasSosModeBeenStarted && mgr.getAutoAnswer()) {

            TelephonyManager telephony = null;
            ITelephony telephonyService;
            try {
                // get a TelephonyManager
                telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                YWLog.d(toString(), "TelephonyManager got.");
                YWLog.d(toString(), "Call state: RINGING (" + telephony.getCallState() + ")");

                try {
                    // Use java reflection to reach the hidden telephony service and answer the ringing call
                    Class c = Class.forName(telephony.getClass().getName());
                    Method m = c.getDeclaredMethod("getITelephony");
                    // getITelephony is not public, so it has to be made accessible before invoke
                    // can call it.
                    m.setAccessible(true);
                    telephonyService = (ITelephony)m.invoke(telephony);

                    YWLog.d(toString(),"TelephonyService got.");

                    telephonyService.answerRingingCall();

                    // Stops lower-priority receivers from getting this broadcast; this only has an
                    // effect for an ordered broadcast.
                    abortBroadcast();

                } catch(Exception e) {
                    YWLog.d(toString(), "Exception while blocking call: " + e);
                }
            } catch(Exception e) {
                // An exception here, such as a missing telephony service, leaves the call ringing
                // and is only logged.
                YWLog.d(toString(), "Exception while getting TelephonyManager or changing ringer mode: " + e);
            }


        }
    }
}
