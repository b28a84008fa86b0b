/*
 * Formats bytes as uppercase two-digit hex pairs separated by spaces, for log output. The short
 * overload formats the whole array. The long one formats dataLength bytes from offset and can
 * append a byte and bit count.
 */
package com.peldevo.library.utils;

public class DebugUtils {
	public static String convertToHexString(byte[] data, boolean messageLength) {
		return DebugUtils.convertToHexString(data, 0, data.length, messageLength);
	}

	public static String convertToHexString(byte[] data, int offset, int dataLength, boolean messageLength) {
		StringBuilder hexStringBuilder = new StringBuilder();

		for (int i = offset; i < offset + dataLength; i++) {
			// Masking with 0xff turns a negative byte into 0..255, so (byte) -1 becomes "FF"
			// instead of a sign-extended value.
			String tValue = Integer.toHexString((data[i] & 0xff)).toUpperCase();

			// Pads single digits, so 0x0A gives "A", then "0A".
			while (tValue.length() < 2) {
				tValue = "0" + tValue;
			}

			if (tValue.length() > 2) {
				tValue = tValue.substring(tValue.length() - 2, tValue.length());
			}

			if (i > offset)
				hexStringBuilder.append(" ");

			hexStringBuilder.append(tValue);
		}

		// The count uses data.length; for example {0x0A, 0xFF} gives "0A FF [2 bytes, 16 bits]".
		if (messageLength)
			hexStringBuilder.append(" [" + data.length + " bytes, " + data.length * 8 + " bits" + "]");

		return hexStringBuilder.toString();
	}
}
