// Stand-in for Twilio Video's video track (see Video.java): keeps the views it is shown in; no frames flow.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public abstract class VideoTrack {
    private final List<VideoView> sinks = new ArrayList<>();

    public void addSink(VideoView videoSink) {
        if (!sinks.contains(videoSink)) sinks.add(videoSink);
    }

    public void removeSink(VideoView videoSink) {
        sinks.remove(videoSink);
    }
}
