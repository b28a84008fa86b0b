// Stand-in for the third-party indoor positioning engine's logger (engine not available here): logs to logcat.
package com.alrirex.android.sdk._internal;

import android.util.Log;

public class IALogger {
    public static void log(String tag, String message, Exception e) {
        Log.e(tag, message, e);
    }
}
