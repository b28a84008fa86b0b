/*
 * Adds a row to the system call log for a number and vibrates the device for a given time. The
 * call-log row is stamped with the current time, zero duration and empty cached caller details,
 * and is flagged as new. Both use platform services that need the matching permissions.
 */
package com.peldevo.library.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Vibrator;
import android.provider.CallLog;

public class PhoneTools {
	public static void addCallLogEntry(ContentResolver contentResolver, String incomingNumber, int callType) {
		ContentValues values = new ContentValues();

		// callType is stored as given; it is meant to hold one of the CallLog.Calls type
		// constants.
		values.put(CallLog.Calls.NUMBER, incomingNumber);
		values.put(CallLog.Calls.DATE, Long.valueOf(System.currentTimeMillis()));
		values.put(CallLog.Calls.DURATION, 0);
		values.put(CallLog.Calls.TYPE, Integer.valueOf(callType));
		// NEW set to 1 flags the entry as not yet seen.
		values.put(CallLog.Calls.NEW, 1);
		values.put(CallLog.Calls.CACHED_NAME, "");
		values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
		values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");

		contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
	}

	public static void doVibratePhone(Context context, long millisecondsDuration) {
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(millisecondsDuration);
	}
}
