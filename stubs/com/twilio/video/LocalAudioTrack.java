// Stand-in for Twilio Video's local audio track (see Video.java): no microphone is opened.
package com.twilio.video;

import android.content.Context;

public class LocalAudioTrack {
    private final String name;
    private boolean enabled;

    private LocalAudioTrack(boolean enabled, String name) {
        this.enabled = enabled;
        this.name = name;
    }

    public static LocalAudioTrack create(Context context, boolean enabled, String name) {
        return new LocalAudioTrack(enabled, name);
    }

    public void release() {
        enabled = false;
    }
}
