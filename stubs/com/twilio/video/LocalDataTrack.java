// Stand-in for Twilio Video's local data track (see Video.java): a message sent on it reaches the data track
// listeners of the other participants in the rooms where it is published (posted on the main looper).
package com.twilio.video;

import android.content.Context;

public class LocalDataTrack {
    private boolean released;

    private LocalDataTrack() {
    }

    public static LocalDataTrack create(Context context) {
        return new LocalDataTrack();
    }

    public boolean send(String message) {
        if (released) return false;
        for (LocalParticipant publisher : Room.connectedParticipants()) {
            synchronized (publisher.dataTracks) {
                if (!publisher.dataTracks.contains(this)) continue;
            }
            for (RemoteParticipant view : Room.viewsOf(publisher)) {
                RemoteDataTrack track = view.publicationOf(this).getRemoteDataTrack();
                Room.post(() -> {
                    RemoteDataTrack.Listener listener = track.listener;
                    if (listener != null) listener.onMessage(track, message);
                });
            }
        }
        return true;
    }

    public void release() {
        released = true;
    }
}
