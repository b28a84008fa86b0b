// Stand-in for Twilio Video's remote data track (see Video.java): the messages of the publishing LocalDataTrack
// reach its listener.
package com.twilio.video;

import java.nio.ByteBuffer;

public class RemoteDataTrack {

    public interface Listener {
        void onMessage(RemoteDataTrack remoteDataTrack, ByteBuffer messageBuffer);
        void onMessage(RemoteDataTrack remoteDataTrack, String message);
    }

    volatile Listener listener;

    RemoteDataTrack() {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
