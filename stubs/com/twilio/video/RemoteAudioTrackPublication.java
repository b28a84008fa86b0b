// Stand-in for Twilio Video's remote audio track publication (see Video.java): a type of the participant listener only.
package com.twilio.video;

public class RemoteAudioTrackPublication {
    RemoteAudioTrackPublication() {
    }
}
