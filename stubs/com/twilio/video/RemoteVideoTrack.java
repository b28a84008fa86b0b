// Stand-in for Twilio Video's remote video track (see Video.java).
package com.twilio.video;

public class RemoteVideoTrack extends VideoTrack {
    RemoteVideoTrack() {
    }
}
