/*
 * Runs one video call in an Activity with the Twilio Video SDK. onCreate creates the local mic and
 * camera tracks, then either joins a room named in the intent at once or, for an outgoing call,
 * startCall fetches a room and token on a worker thread and hands them to connect on the UI
 * thread. connect publishes the tracks and registers the activity as room listener; room callbacks
 * and showParticipant attach remote video to remoteView and set connected. The static instance
 * lets other code reach callRejected; hangUp and onDestroy disconnect the room, and onDestroy
 * releases the tracks.
 */
package com.sytaren.alerty;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.comm.URIConstantsPS;
import com.sytaren.alerty.utils.CameraCapturerCompat;
import com.peldevo.library.comm.HttpHelper;
import com.peldevo.library.utils.SysTools;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.RemoteAudioTrack;
import com.twilio.video.RemoteAudioTrackPublication;
import com.twilio.video.RemoteDataTrack;
import com.twilio.video.RemoteDataTrackPublication;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.RemoteVideoTrack;
import com.twilio.video.RemoteVideoTrackPublication;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;
import com.twilio.video.VideoView;

import eu.alerty.enterprise.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Video call with a contact: outgoing with extras "phone" and "name" (the server opens the room and
 * rings the contact), or an accepted incoming call with "room", "token" and "name".
 */
public class ContactsVideoCall extends Activity implements Room.Listener, RemoteParticipant.Listener {
	/**
	 * Set in onCreate and cleared in onDestroy only if it still points to this activity, so a
	 * newer call's activity is not unset when an older one is destroyed.
	 */
	public static ContactsVideoCall instance;

	/**
	 * From the "phone" extra; hangUp treats a non-null phone as an outgoing call.
	 */
	private String phone;
	private String name;
	/**
	 * Non-null while a connection may be open; set by connect and nulled by hangUp, callRejected
	 * and onDisconnected so onDestroy does not disconnect twice.
	 */
	private Room room;
	private LocalAudioTrack localAudioTrack;
	private LocalVideoTrack localVideoTrack;
	private TextView status;
	private VideoView remoteView;
	/**
	 * Becomes true once any remote participant is shown and is never reset; it stops hangUp from
	 * cancelling the call at the server.
	 */
	private boolean connected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_call);
		instance = this;

		phone = getIntent().getStringExtra("phone");
		name = getIntent().getStringExtra("name");
		((TextView) findViewById(R.id.video_call_name)).setText(name);
		status = (TextView) findViewById(R.id.video_call_status);
		remoteView = (VideoView) findViewById(R.id.video_call_remote);
		findViewById(R.id.video_call_hang_up).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hangUp();
			}
		});

		VideoView localView = (VideoView) findViewById(R.id.video_call_local);
		AlertySettingsMgr settingsMgr = AlertySettingsMgr.getInstance(this);
		// Either track may come back null; connect and onDestroy check for that.
		localAudioTrack = LocalAudioTrack.create(this, true, "mic");
		localVideoTrack = LocalVideoTrack.create(this, true, new CameraCapturerCompat(this,
				settingsMgr.getUseFrontCamera() ? CameraCapturerCompat.Source.FRONT_CAMERA : CameraCapturerCompat.Source.BACK_CAMERA), "camera");
		if (localVideoTrack != null) {
			// Only the local preview is mirrored, and only when a camera track exists.
			localView.setMirror(true);
			localVideoTrack.addSink(localView);
		}

		String roomName = getIntent().getStringExtra("room");
		// A "room" extra marks an accepted incoming call; without it startCall places the call.
		if (roomName != null) {
			connect(roomName, getIntent().getStringExtra("token"));
		} else {
			status.setText(getString(R.string.video_call_calling, name));
			startCall(settingsMgr);
		}
	}

	/**
	 * Asks the server for a room and a token for a call to the contact's phone.
	 */
	private void startCall(final AlertySettingsMgr settingsMgr) {
		// The HTTP request blocks, so it runs off the UI thread and passes its result back through
		// runOnUiThread.
		new Thread() {
			public void run() {
				List<BasicNameValuePair> params = new ArrayList<>();
				params.add(new BasicNameValuePair("userid", String.valueOf(settingsMgr.getUserID())));
				params.add(new BasicNameValuePair("phone", phone));
				params.add(new BasicNameValuePair("name", settingsMgr.getUserName()));
				params.add(new BasicNameValuePair("lang", SysTools.getCurrentLanguageCode()));
				String answer = HttpHelper.getStringFromURL(URIConstantsPS.urlStartDirectCall, true, params);
				String roomName = null;
				String token = null;
				// A null answer, bad JSON or a missing room or token key all end here, leaving r
				// or t null, which shows the failed status.
				try {
					JSONObject json = new JSONObject(answer);
					roomName = json.getString("room");
					token = json.getString("token");
				} catch (Exception e) {
					// no room: the call fails
				}
				final String r = roomName;
				final String t = token;
				runOnUiThread(new Runnable() {
					public void run() {
						// The user may have hung up while the request ran; a finishing activity
						// must not join the room.
						if (isFinishing())
							return;
						if (r == null || t == null)
							status.setText(R.string.video_call_failed);
						else
							connect(r, t);
					}
				});
			}
		}.start();
	}

	private void connect(String roomName, String token) {
		// The token comes from the server or the incoming call extras; the region is fixed.
		ConnectOptions.Builder builder = new ConnectOptions.Builder(token).roomName(roomName).region("de1");
		if (localAudioTrack != null)
			builder.audioTracks(Collections.singletonList(localAudioTrack));
		if (localVideoTrack != null)
			builder.videoTracks(Collections.singletonList(localVideoTrack));
		// Returns at once; the outcome arrives through the Room.Listener callbacks on this
		// activity.
		room = Video.connect(this, builder.build(), this);
	}

	/**
	 * The contact declined (push "rejectcall").
	 */
	public void callRejected() {
		// May be called from any thread, so the UI change is posted to the UI thread; the activity
		// stays open after the rejection.
		runOnUiThread(new Runnable() {
			public void run() {
				status.setText(R.string.video_call_rejected);
				if (room != null) {
					room.disconnect();
					room = null;
				}
			}
		});
	}

	private void hangUp() {
		// Nulling room keeps onDestroy from disconnecting again.
		if (room != null) {
			room.disconnect();
			room = null;
		}
		// an outgoing call nobody answered yet is called off at the server
		if (phone != null && !connected) {
			// The request is enqueued and both its response and failure are ignored.
			AlertScreenPS.getAlertyService().cancelCall(name, phone).enqueue(new Callback<Void>() {
				@Override
				public void onResponse(Call<Void> call, Response<Void> response) {
				}

				@Override
				public void onFailure(Call<Void> call, Throwable t) {
				}
			});
		}
		// finish leads to onDestroy, which releases the local tracks.
		finish();
	}

	@Override
	protected void onDestroy() {
		if (room != null)
			room.disconnect();
		if (localVideoTrack != null)
			localVideoTrack.release();
		if (localAudioTrack != null)
			localAudioTrack.release();
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	private void showParticipant(RemoteParticipant participant) {
		// Any participant counts, whether present at connect time or joining later.
		connected = true;
		status.setText(R.string.video_call_connected);
		// a video track subscribed later comes to onVideoTrackSubscribed
		participant.setListener(this);
		// Only tracks already subscribed have a non-null remote track here.
		for (RemoteVideoTrackPublication publication : participant.getRemoteVideoTracks()) {
			if (publication.getRemoteVideoTrack() != null)
				publication.getRemoteVideoTrack().addSink(remoteView);
		}
	}

	@Override
	public void onConnected(Room room) {
		// Participants already in the room when this client joins are shown now; later arrivals
		// come through onParticipantConnected.
		for (RemoteParticipant participant : room.getRemoteParticipants())
			showParticipant(participant);
	}

	@Override
	public void onConnectFailure(Room room, TwilioException twilioException) {
		// The activity stays open showing the failed status until the user hangs up.
		status.setText(R.string.video_call_failed);
	}

	@Override
	public void onReconnecting(Room room, TwilioException twilioException) {
	}

	@Override
	public void onReconnected(Room room) {
	}

	@Override
	public void onDisconnected(Room room, TwilioException twilioException) {
		// The room is gone, so onDestroy and hangUp skip disconnecting it.
		this.room = null;
	}

	@Override
	public void onParticipantConnected(Room room, RemoteParticipant remoteParticipant) {
		showParticipant(remoteParticipant);
	}

	@Override
	public void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant) {
		// Only the status changes; the room stays connected and the activity open until hang up.
		status.setText(R.string.video_call_ended);
	}

	@Override
	public void onRecordingStarted(Room room) {
	}

	@Override
	public void onRecordingStopped(Room room) {
	}

	@Override
	public void onAudioTrackPublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {
	}

	@Override
	public void onAudioTrackUnpublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {
	}

	@Override
	public void onAudioTrackSubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack) {
	}

	@Override
	public void onAudioTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, TwilioException twilioException) {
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
	public void onDataTrackUnpublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication) {
	}

	@Override
	public void onDataTrackSubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack) {
	}

	@Override
	public void onDataTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, TwilioException twilioException) {
	}

	@Override
	public void onDataTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack) {
	}

	@Override
	public void onVideoTrackPublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
	}

	@Override
	public void onVideoTrackUnpublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
	}

	@Override
	public void onVideoTrackSubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack) {
		// Attaches remote video whose subscription completes after showParticipant ran.
		remoteVideoTrack.addSink(remoteView);
	}

	@Override
	public void onVideoTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, TwilioException twilioException) {
	}

	@Override
	public void onVideoTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack) {
	}

	@Override
	public void onVideoTrackEnabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
	}

	@Override
	public void onVideoTrackDisabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
	}
}
