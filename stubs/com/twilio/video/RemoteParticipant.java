// Stand-in for Twilio Video's remote participant (see Video.java): one room's view of another room's local
// participant, with its published tracks (all subscribed).
package com.twilio.video;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteParticipant {

    public interface Listener {
        void onAudioTrackPublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication);
        void onAudioTrackUnpublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication);
        void onAudioTrackSubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack);
        void onAudioTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, TwilioException twilioException);
        void onAudioTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack);
        void onAudioTrackEnabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication);
        void onAudioTrackDisabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication);
        void onDataTrackPublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication);
        void onDataTrackUnpublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication);
        void onDataTrackSubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack);
        void onDataTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, TwilioException twilioException);
        void onDataTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack);
        void onVideoTrackPublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication);
        void onVideoTrackUnpublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication);
        void onVideoTrackSubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack);
        void onVideoTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, TwilioException twilioException);
        void onVideoTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack);
        void onVideoTrackEnabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication);
        void onVideoTrackDisabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication);
    }

    final Room room;
    final LocalParticipant local;
    Listener listener;
    private final Map<LocalVideoTrack, RemoteVideoTrackPublication> videoPublications = new HashMap<>();
    private final Map<LocalDataTrack, RemoteDataTrackPublication> dataPublications = new HashMap<>();

    RemoteParticipant(Room room, LocalParticipant local) {
        this.room = room;
        this.local = local;
    }

    public String getIdentity() {
        return local.identity;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public List<RemoteVideoTrackPublication> getRemoteVideoTracks() {
        List<RemoteVideoTrackPublication> publications = new ArrayList<>();
        synchronized (videoPublications) {
            for (LocalVideoTrack track : local.videoTracks) {
                // Unlike the real SDK, whose publications come from the server and may be
                // unsubscribed, this gives each video track of the mirrored local participant one
                // publication, built on the first call and reused after.
                publications.add(videoPublications.computeIfAbsent(track, t -> new RemoteVideoTrackPublication(new RemoteVideoTrack())));
            }
        }
        return publications;
    }

    public List<RemoteDataTrackPublication> getRemoteDataTracks() {
        List<RemoteDataTrackPublication> publications = new ArrayList<>();
        synchronized (local.dataTracks) {
            for (LocalDataTrack track : local.dataTracks) publications.add(publicationOf(track));
        }
        return publications;
    }

    RemoteDataTrackPublication publicationOf(LocalDataTrack track) {
        synchronized (dataPublications) {
            return dataPublications.computeIfAbsent(track, t -> new RemoteDataTrackPublication(new RemoteDataTrack()));
        }
    }
}
