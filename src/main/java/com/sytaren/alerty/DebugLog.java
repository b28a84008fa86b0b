package com.sytaren.alerty;

import com.peldevo.library.utils.YWLog;

/**
 * Debug log through the library logger.
 */
public class DebugLog {
	public static void log(String tag, String msg) {
		// Passes the caller's tag and message straight on, at debug level.
		YWLog.d(tag, msg);
	}
}
