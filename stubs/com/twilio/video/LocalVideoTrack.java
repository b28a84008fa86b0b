// Stand-in for Twilio Video's local video track (see Video.java): holds the capturer; no camera is opened.
package com.twilio.video;

import android.content.Context;

public class LocalVideoTrack extends VideoTrack {
    private final VideoCapturer videoCapturer;
    private final String name;
    private boolean enabled;

    private LocalVideoTrack(boolean enabled, VideoCapturer videoCapturer, String name) {
        this.enabled = enabled;
        this.videoCapturer = videoCapturer;
        this.name = name;
    }

    public static LocalVideoTrack create(Context context, boolean enabled, VideoCapturer videoCapturer, String name) {
        return new LocalVideoTrack(enabled, videoCapturer, name);
    }

    public void release() {
        enabled = false;
    }
}
