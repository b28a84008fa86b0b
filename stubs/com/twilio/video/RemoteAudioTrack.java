// Stand-in for Twilio Video's remote audio track (see Video.java): a type of the participant listener only.
package com.twilio.video;

public class RemoteAudioTrack {
    RemoteAudioTrack() {
    }
}
