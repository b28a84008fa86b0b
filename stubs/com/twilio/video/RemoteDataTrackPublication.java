// Stand-in for Twilio Video's remote data track publication (see Video.java): every published track is subscribed.
package com.twilio.video;

public class RemoteDataTrackPublication {
    private final RemoteDataTrack remoteDataTrack;

    RemoteDataTrackPublication(RemoteDataTrack remoteDataTrack) {
        this.remoteDataTrack = remoteDataTrack;
    }

    public boolean isTrackSubscribed() {
        return true;
    }

    public RemoteDataTrack getRemoteDataTrack() {
        return remoteDataTrack;
    }
}
