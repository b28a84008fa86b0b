// Stand-in for Twilio Video's local participant (see Video.java): the identity and the tracks it publishes.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class LocalParticipant {
    final String identity;
    final List<LocalAudioTrack> audioTracks;
    final List<LocalVideoTrack> videoTracks;
    final List<LocalDataTrack> dataTracks;
    Room room;

    LocalParticipant(String identity, List<LocalAudioTrack> audioTracks, List<LocalVideoTrack> videoTracks, List<LocalDataTrack> dataTracks) {
        this.identity = identity;
        this.audioTracks = new ArrayList<>(audioTracks);
        this.videoTracks = new ArrayList<>(videoTracks);
        this.dataTracks = new ArrayList<>(dataTracks);
    }

    /** Publishes the track to the others in the room; false if it is published already. */
    public boolean publishTrack(LocalDataTrack localDataTrack) {
        synchronized (dataTracks) {
            if (dataTracks.contains(localDataTrack)) return false;
            dataTracks.add(localDataTrack);
        }
        for (RemoteParticipant participant : Room.viewsOf(this)) {
            RemoteDataTrackPublication publication = participant.publicationOf(localDataTrack);
            Room.post(() -> {
                RemoteParticipant.Listener listener = participant.listener;
                if (listener == null) return;
                listener.onDataTrackPublished(participant, publication);
                listener.onDataTrackSubscribed(participant, publication, publication.getRemoteDataTrack());
            });
        }
        return true;
    }
}
