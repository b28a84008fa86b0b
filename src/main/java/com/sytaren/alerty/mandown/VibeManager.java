/*
 * Lazily created, process-wide singleton around the system Vibrator. setContext must be called
 * before any vibrate method, since the vibrator reference stays null until then.
 */
package com.sytaren.alerty.mandown;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class VibeManager {
    private Context context;
    private static VibeManager instance = null;

    public static VibeManager getInstance() {
        if(instance == null) {
            instance = new VibeManager();
        }
        return instance;
    }

    /**
     * Lets callers test whether the singleton exists without creating it.
     */
    public static boolean isNull() {
        return instance == null;
    }

    private Vibrator vibe;
    public void setContext(Context context) {
        this.context = context;
        this.vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void vibrateShort() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and newer this is a 25 ms one-shot tagged with alarm usage. Older versions
            // get a plain 50 ms pulse.
            vibe.vibrate(VibrationEffect.createOneShot(25, VibrationEffect.DEFAULT_AMPLITUDE), new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build());
        } else {
            vibe.vibrate(50);
        }
    }

    public void vibrateLong() {
        vibe.vibrate(500);
    }

    public void vibrate(long milliseconds) {
        vibe.vibrate(milliseconds);
    }

    /**
     * repeat is the index in the pattern to loop from, or -1 to play the pattern once.
     */
    public void vibrate(long[] pattern, int repeat) {
        vibe.vibrate(pattern, repeat);
    }
}
