// Stand-in for Twilio Video's entry point (the served SDK needs Android's native WebRTC and the vendor's servers):
// connecting joins an in-process room of the same name, so participants of one process see each other and their
// data track messages; the listener callbacks are posted on the main looper. No audio or video flows.
package com.twilio.video;

import android.content.Context;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Video {

    public static Room connect(Context context, ConnectOptions connectOptions, Room.Listener roomListener) {
        LocalParticipant participant = new LocalParticipant(identity(connectOptions.accessToken), connectOptions.audioTracks,
                connectOptions.videoTracks, connectOptions.dataTracks);
        Room room = new Room(connectOptions.roomName, participant, roomListener);
        room.join();
        return room;
    }

    /** The access token names the participant: the "identity" grant of a JWT, else the token itself. */
    static String identity(String token) {
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
                return new JSONObject(payload).getJSONObject("grants").getString("identity");
            } catch (Exception e) {
                // not a JWT with an identity grant
            }
        }
        // Any token is accepted here; Twilio Video rejects an invalid one with a connect failure.
        return token;
    }
}
