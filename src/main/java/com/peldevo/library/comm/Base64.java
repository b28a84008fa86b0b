package com.peldevo.library.comm;

/**
 * Base64 on one line (no wraps), as HTTP headers need it.
 */
public class Base64 {

	public static String encode(byte[] data) {
		// NO_WRAP leaves out the line breaks that DEFAULT would insert.
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
