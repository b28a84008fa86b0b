/*
 * Wraps Android's debug-level log so callers need only one short call.
 */
package com.sytaren.alerty;

import android.util.Log;

/**
 * Short debug log.
 */
public class L {
	public static void l(String tag, String msg) {
		Log.d(tag, msg);
	}
}
