/*
 * Turns each received broadcast into a string map through SMSHelpers and passes it to the listener
 * given at construction.
 */
package com.peldevo.library.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peldevo.library.utils.SMSHelpers;

import java.util.HashMap;

public class SMSReceiver extends BroadcastReceiver {

	private SMSReceiverListener listener;
	
    public interface SMSReceiverListener {
		void onSMSReceived(HashMap<String, String> message);
	}
	
	public SMSReceiver(SMSReceiverListener listener) {
		super();
		this.listener = listener;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
        if (intent != null) {
        	// The map is built even when no listener is set. A null intent skips both steps.
        	HashMap<String, String> msg = SMSHelpers.getMessageFromBundle(intent.getExtras());
        	if (listener != null) {
        		listener.onSMSReceived(msg);
        	}
        }
	}

}
