package com.peldevo.library.utils;

import android.os.Bundle;
import android.telephony.SmsMessage;

import java.util.HashMap;

/**
 * Reads the SMS carried by an SMS_RECEIVED broadcast.
 */
public class SMSHelpers {

	/**
	 * Returns sender -> message text; the parts of a multipart message are joined in order.
	 */
	public static HashMap<String, String> getMessageFromBundle(Bundle bundle) {
		HashMap<String, String> messages = new HashMap<String, String>();
		if (bundle == null) return messages;

		// "pdus" holds one byte[] per message part, and "format" (3gpp or 3gpp2) tells
		// createFromPdu how to read them.
		Object[] pdus = (Object[]) bundle.get("pdus");
		String format = bundle.getString("format");
		if (pdus == null) return messages;

		for (Object pdu : pdus) {
			SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu, format);
			if (sms == null) continue;
			String sender = sms.getOriginatingAddress();
			// Parts from one sender are appended in pdu order. Two separate messages from the same
			// sender in one broadcast end up as one text.
			String text = messages.containsKey(sender) ? messages.get(sender) : "";
			messages.put(sender, text + sms.getMessageBody());
		}
		return messages;
	}
}
