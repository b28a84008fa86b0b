/*
 * Checks that SMSReceiver turns an SMS_RECEIVED intent into a map from sender number to message
 * text and hands that map to its listener. The intent carries one raw PDU under "pdus" with format
 * "3gpp", the layout the platform uses for received messages.
 */
package com.peldevo.library.receivers;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.provider.Telephony;

import androidx.test.core.app.ApplicationProvider;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SMSReceiverTest {

	/**
	 * Two hex digits per byte, e.g. "0F" gives 15 and "F0" gives -16 as a signed byte; an odd last
	 * character is ignored.
	 */
	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	@Test
	public void handsReceivedSmsToListener() {
		// A one-element array lets the lambda store the result.
		final HashMap<String, String>[] got = new HashMap[1];
		SMSReceiver receiver = new SMSReceiver(message -> got[0] = message);

		// GSM SMS-DELIVER from +31641600986, 7-bit text "How are you?"
		Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		intent.putExtra("pdus", new Object[] { hex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07") });
		intent.putExtra("format", "3gpp");
		receiver.onReceive(ApplicationProvider.getApplicationContext(), intent);

		HashMap<String, String> expected = new HashMap<>();
		expected.put("+31641600986", "How are you?");
		// Map equality also requires that no other entry was produced.
		assertEquals(expected, got[0]);
	}
}
