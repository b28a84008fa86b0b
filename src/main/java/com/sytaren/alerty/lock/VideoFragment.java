/*
 * Shows one remote video-call participant's camera feed and name, picked by the "identity"
 * argument, and forwards that participant's text messages to AlertScreenPS. onCreateView inflates
 * the layout and finds the matching participant in AlertScreenPS's shared list. It registers this
 * fragment as that participant's listener and attaches any video and data track already
 * subscribed. Tracks subscribed later arrive through onVideoTrackSubscribed and
 * onDataTrackSubscribed. The progress view stays visible until a video track is drawn into
 * primaryVideoView, and it comes back when that track is unsubscribed. onDestroyView detaches the
 * view from every subscribed video track.
 */
package com.sytaren.alerty.lock;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sytaren.alerty.AlertScreenPS;
import com.twilio.video.RemoteAudioTrack;
import com.twilio.video.RemoteAudioTrackPublication;
import com.twilio.video.RemoteDataTrack;
import com.twilio.video.RemoteDataTrackPublication;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.RemoteVideoTrack;
import com.twilio.video.RemoteVideoTrackPublication;
import com.twilio.video.TwilioException;
import com.twilio.video.VideoTrack;
import com.twilio.video.VideoView;

import eu.alerty.enterprise.R;

import java.nio.ByteBuffer;
import java.util.List;

public class VideoFragment extends Fragment implements RemoteParticipant.Listener, RemoteDataTrack.Listener {

    /**
     * Render target for the participant's video. It is added as a sink when a track is attached
     * and removed on unsubscribe or in onDestroyView.
     */
    private VideoView primaryVideoView;
    private View progress;
    /**
     * Set only when a participant in the shared list has exactly this identity. While it is null,
     * no track is attached and onDestroyView has nothing to detach.
     */
    private RemoteParticipant remoteParticipant;
    /**
     * Read from the arguments and shown in the name view. It is also passed to messageReceived as
     * the sender of each forwarded text message.
     */
    private String identity;
    private TextView name;

    public VideoFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e("Alerty", "Video view created");
        View localVideoView = inflater.inflate(R.layout.inc_alert_ovx, container, false);
        primaryVideoView = (VideoView) localVideoView.findViewById(R.id.participant_video_view);
        progress = localVideoView.findViewById(R.id.participant_progress);
        name = localVideoView.findViewById(R.id.participant_identity);

        // The fragment must be created with an arguments bundle. Without one this line throws, and
        // a missing "identity" string makes the contentEquals check below throw.
        identity = getArguments().getString("identity");
        name.setText(identity);

        // The list is raw and each element is cast to RemoteParticipant, so it must hold only
        // RemoteParticipant objects.
        List remoteParticipants = AlertScreenPS.getInstance().getRemoteParticipants();

        for (Object alertRemoteParticipant : remoteParticipants) {
            RemoteParticipant participant = (RemoteParticipant) alertRemoteParticipant;

            // The match is exact and case-sensitive. The first match is used and the loop breaks
            // right after handling it.
            if (!participant.getIdentity().contentEquals(identity)) {
                continue;
            }

            remoteParticipant = participant;
            remoteParticipant.setListener(this);

            // Only the first video publication is checked here. If it is not yet subscribed,
            // onVideoTrackSubscribed attaches it when the subscription completes.
            if (remoteParticipant.getRemoteVideoTracks().size() > 0) {
                RemoteVideoTrackPublication remoteVideoTrackPublication =
                        remoteParticipant.getRemoteVideoTracks().get(0);
                if (remoteVideoTrackPublication.isTrackSubscribed()) {
                    addRemoteParticipantVideo(remoteVideoTrackPublication.getRemoteVideoTrack());
                }
            }

            // Same rule for data: only the first data publication is checked, and an unsubscribed
            // one is picked up later by onDataTrackSubscribed.
            if (remoteParticipant.getRemoteDataTracks().size() > 0) {
                RemoteDataTrackPublication remoteDataTrackPublication =
                        remoteParticipant.getRemoteDataTracks().get(0);

                if (remoteDataTrackPublication.isTrackSubscribed()) {
                    remoteDataTrackPublication.getRemoteDataTrack().setListener(this);
                }
            }
            break;
        }
        return localVideoView;
    }

    @Override
    public void onDestroyView() {
        if (remoteParticipant != null) {
            // Walks every video publication, not just the first, because onVideoTrackSubscribed
            // may have attached any of them.
            for (RemoteVideoTrackPublication publication : remoteParticipant.getRemoteVideoTracks()) {
                if (publication.isTrackSubscribed() && publication.getRemoteVideoTrack() != null) {
                    publication.getRemoteVideoTrack().removeSink(primaryVideoView);
                }
            }
        }
        super.onDestroyView();
    }

    /**
     * Remote video is shown unmirrored. The progress view is hidden once the track is drawing into
     * the view.
     */
    private void addRemoteParticipantVideo(VideoTrack videoTrack) {
        primaryVideoView.setMirror(false);
        videoTrack.addSink(primaryVideoView);
        progress.setVisibility(View.GONE);
    }

    /**
     * Detaching the sink leaves the view without a feed, so the progress view is shown again until
     * a new track is attached.
     */
    private void removeParticipantVideo(VideoTrack videoTrack) {
        videoTrack.removeSink(primaryVideoView);
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAudioTrackPublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {

    }

    @Override
    public void onAudioTrackSubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack) {

    }

    @Override
    public void onAudioTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, TwilioException e) {

    }

    @Override
    public void onAudioTrackUnpublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {

    }

    @Override
    public void onAudioTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack) {

    }

    @Override
    public void onAudioTrackEnabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {

    }

    @Override
    public void onAudioTrackDisabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {

    }

    @Override
    public void onDataTrackPublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication) {

    }

    @Override
    public void onDataTrackSubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack) {
        // Registering here routes this track's messages to the onMessage overloads below.
        remoteDataTrack.setListener(this);
    }

    @Override
    public void onDataTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, TwilioException e) {

    }

    @Override
    public void onDataTrackUnpublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication) {

    }

    @Override
    public void onDataTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack) {

    }

    @Override
    public void onVideoTrackDisabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {

    }

    @Override
    public void onVideoTrackEnabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {

    }

    @Override
    public void onVideoTrackPublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {

    }

    @Override
    public void onVideoTrackSubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack) {
        // Runs for each video track that becomes subscribed, so every such track is sunk into the
        // same primaryVideoView.
        addRemoteParticipantVideo(remoteVideoTrack);
    }

    @Override
    public void onVideoTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, TwilioException e) {

    }

    @Override
    public void onVideoTrackUnpublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {

    }

    @Override
    public void onVideoTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack) {
        removeParticipantVideo(remoteVideoTrack);
    }

    @Override
    public void onMessage(RemoteDataTrack remoteDataTrack, ByteBuffer byteBuffer) {

    }

    /**
     * Only string messages are forwarded, tagged with this fragment's identity. The ByteBuffer
     * overload above ignores binary messages.
     */
    @Override
    public void onMessage(RemoteDataTrack remoteDataTrack, String message) {
        AlertScreenPS.getInstance().messageReceived(identity, message);
    }

}
