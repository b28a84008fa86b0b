/*
 * Builds a chat and video panel for an active alert and inserts it at the front of a host layout.
 * The panel joins a video room, can place a voice call, and shows a text chat.
 * doAddAlertyActivated attaches the panel, creates local audio, video and data tracks when they
 * are missing, and connects through AlertScreenPS. doRemoveAlertyActivated undoes this and
 * releases the tracks, so the next add starts fresh. As a Room.Listener, the class keeps the list
 * from AlertScreenPS.getInstance().getRemoteParticipants() in step with the room and redraws the
 * pager and dots after each change. Chat rows live in chatMessages, and updateMessages rewrites
 * their time separators before every redraw.
 */
package com.sytaren.alerty.lock;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sytaren.alerty.AlertScreenPS;
import com.sytaren.alerty.AlertScreenPSParent;
import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.utils.CameraCapturerCompat;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalDataTrack;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;
import com.twilio.video.VideoView;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.ConnectOptions;
import com.twilio.voice.Voice;
import com.peldevo.library.utils.ViewTools;

import eu.alerty.enterprise.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AlertyActiveTextPopup implements Room.Listener {
    private LinearLayout llAlertyActiveTextContainter = null;
    private FragmentActivity context = null;
    private ViewGroup parentView = null;

    private boolean isAttached = false;
    private Handler mainHandler = null;
    private Room room;

    /**
     * Local camera preview; createAudioAndVideoTracks attaches it to localVideoTrack with addSink.
     */
    private VideoView thumbnailVideoView;

    private LocalVideoTrack localVideoTrack;
    private LocalAudioTrack localAudioTrack;
    private LocalDataTrack localDataTrack;
    /**
     * Created once and not cleared in doRemoveAlertyActivated, so a later add reuses the same
     * capturer and its current camera.
     */
    private CameraCapturerCompat cameraCapturerCompat;

    private static final String LOCAL_AUDIO_TRACK_NAME = "mic";

    private static final String LOCAL_VIDEO_TRACK_NAME = "camera";

    private MyPagerAdapter pagerAdapter;
    private LinearLayout dots;
    private ViewPager pager;
    private AudioManager audioManager;

    /**
     * Holds real messages and separator rows (those with a non-null agoFormat), in display order;
     * updateMessages rebuilds the separators each time.
     */
    private ArrayList<ChatMessage> chatMessages;
    private ChatMessageAdapter adapter;
    private ListView chatList;
    /**
     * Bound to the Looper of the thread running the constructor; it runs the delayed room connect
     * and the scroll-to-bottom posts.
     */
    private Handler handler;

    private View send;

    public AlertyActiveTextPopup(FragmentActivity context, ViewGroup v) {
        chatMessages = new ArrayList<>();
        adapter = new ChatMessageAdapter();
        handler = new Handler();
        parentView = v;
        this.context = context;
        mainHandler = new Handler();
        // Inflated without a parent; it enters parentView only in doAddAlertyActivated.
        llAlertyActiveTextContainter = (LinearLayout) ViewTools.getView(context, null, R.layout.inc_alerty_active_text, false);

        thumbnailVideoView = llAlertyActiveTextContainter.findViewById(R.id.publisher_view);
        llAlertyActiveTextContainter.findViewById(R.id.IncomingAlertVideoCamera).setOnClickListener(v1 -> {
                    // If either permission is missing, the tap opens this app's system settings
                    // page instead of switching cameras; doAddAlertyActivated uses the same check
                    // for the button's selected state.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED ||
                            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                        // permissions missing, open the app settings
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                        intent.setData(uri);
                        context.startActivity(intent);
                    } else if (cameraCapturerCompat != null) {
                // cameraSource is read before switchCamera, so it names the old camera: going from
                // BACK_CAMERA to front turns mirroring on and shows the front label, and going
                // from front to back turns mirroring off and shows the rear label.
                CameraCapturerCompat.Source cameraSource = cameraCapturerCompat.getCameraSource();
                cameraCapturerCompat.switchCamera();
                thumbnailVideoView.setMirror(cameraSource ==
                        CameraCapturerCompat.Source.BACK_CAMERA);
                ((TextView)llAlertyActiveTextContainter.findViewById(R.id.IncomingAlertVideoCameraStatus)).setText((cameraSource ==
                        CameraCapturerCompat.Source.BACK_CAMERA) ? R.string.incoming_alert_video_camera_front : R.string.incoming_alert_video_camera_rear);
            }
            }
        );


        dots = llAlertyActiveTextContainter.findViewById(R.id.dots);
        pager = llAlertyActiveTextContainter.findViewById(R.id.pager);
        pagerAdapter = new MyPagerAdapter(context.getSupportFragmentManager());


        pager.setAdapter(pagerAdapter);
        // Marks only the dot whose index equals the page; this relies on updateDots keeping one
        // dot per page.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < dots.getChildCount(); i++) {
                    dots.getChildAt(i).setSelected(position == i);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


        chatList = llAlertyActiveTextContainter.findViewById(R.id.listViewChatConversationList);
        chatList.setAdapter(adapter);

        final EditText message = llAlertyActiveTextContainter.findViewById(R.id.editTextChatConversationMessage);
        send = llAlertyActiveTextContainter.findViewById(R.id.imageViewChatconversationSend);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = message.getText().toString();
                // A null sender marks the message as the user's own, which makes the adapter
                // choose the own-message layout.
                chatMessages.add(new ChatMessage(null, text, System.currentTimeMillis()));
                // localDataTrack is set only by createAudioAndVideoTracks and is cleared on
                // removal; before joining (or with no room) the message stays local.
                if (localDataTrack != null)
                    localDataTrack.send(text);
                message.setText("");
                updateMessages();
            }
        });

        updateDots();

        // The speakerphone setting is read and applied only here, at construction.
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(AlertySettingsMgr.getInstance(this.context).getSpeakerphone());
    }

    /**
     * Incoming text carries a non-null sender name, so it uses the other-party layout with the
     * name shown.
     */
    public void messageReceived(String name, String message) {
        chatMessages.add(new ChatMessage(name, message, System.currentTimeMillis()));
        updateMessages();
    }

    private Call call;
    /**
     * Milliseconds in a minute; updateMessages uses it to turn message age into whole minutes.
     */
    private static final long ONE_MINUTE = 60 * 1000;

    private void updateCameraText() {
        TextView text = llAlertyActiveTextContainter.findViewById(R.id.IncomingAlertVideoCameraStatus);
        // With no capturer yet, the label falls back to the rear camera.
        if(cameraCapturerCompat != null) {
            text.setText(cameraCapturerCompat.getCameraSource() == CameraCapturerCompat.Source.FRONT_CAMERA ? R.string.incoming_alert_video_camera_front : R.string.incoming_alert_video_camera_rear);
        } else {
            text.setText(R.string.incoming_alert_video_camera_rear);
        }
    }

    /**
     * Each track is created only while its field is null, so repeated calls reuse live tracks. A
     * failed create prints the exception and leaves the field null; for audio or video, the next
     * doAddAlertyActivated then takes the recreate path again.
     */
    private void createAudioAndVideoTracks() {
        // Share your microphone

        if(localAudioTrack == null) {
            try {
                localAudioTrack = LocalAudioTrack.create(context, true, LOCAL_AUDIO_TRACK_NAME);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create a video track which uses a capturer compat to enable camera switching functionality
        if(cameraCapturerCompat == null) {
            // The first capturer starts on the camera chosen in settings.
            cameraCapturerCompat = new CameraCapturerCompat(context, getAvailableCameraSource());
        }

        if(localVideoTrack == null) {
            try {
                localVideoTrack = LocalVideoTrack.create(context, true, cameraCapturerCompat, LOCAL_VIDEO_TRACK_NAME);
                thumbnailVideoView.setMirror(true);
                localVideoTrack.addSink(thumbnailVideoView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(localDataTrack == null) {
            try {
                localDataTrack = LocalDataTrack.create(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        updateCameraText();
    }

    /*
     * Get the preferred camera from the settings
     */
    private CameraCapturerCompat.Source getAvailableCameraSource() {
        return (AlertySettingsMgr.getInstance(context).getUseFrontCamera() ) ?
                (CameraCapturerCompat.Source.FRONT_CAMERA) :
                (CameraCapturerCompat.Source.BACK_CAMERA);
    }


    /**
     * Shows one VideoFragment page per remote participant, matched by index to the list from
     * AlertScreenPS. Each page gets the participant identity under the "identity" argument.
     */
    private class MyPagerAdapter extends FragmentStatePagerAdapter {
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int i) {
            Log.e("Alerty", String.format("Video fragment: %d", i));
            Fragment f = new VideoFragment();
            Bundle args = new Bundle();
            args.putString("identity", AlertScreenPS.getInstance().getRemoteParticipants().get(i).getIdentity());
            f.setArguments(args);
            return f;
        }

        @Override
        public int getCount() {
            return AlertScreenPS.getInstance().getRemoteParticipants().size();
        }

        //this is called when notifyDataSetChanged() is called
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager discard and rebuild every page on each change, so a
            // page never shows a participant who has left or moved to another index.
            return PagerAdapter.POSITION_NONE;

        }
    }

    private void updateDots() {
        dots.removeAllViews();
        // Dot size and both side margins are 6 dp each; at a display density of 2.0 that is 12 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, context.getResources().getDisplayMetrics());
        for (int i = 0; i < AlertScreenPS.getInstance().getRemoteParticipants().size(); i++) {
            ImageView dot = new ImageView(context);
            dot.setImageResource(R.drawable.dot);
            // The rebuild keeps the dot of the current page selected.
            dot.setSelected(pager.getCurrentItem() == i);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(padding, padding);
            lp.leftMargin = padding;
            lp.rightMargin = padding;
            dots.addView(dot, lp);
        }

        // With zero or one participant there is nothing to page through, so the dots are hidden.
        dots.setVisibility(AlertScreenPS.getInstance().getRemoteParticipants().size() > 1 ? View.VISIBLE : View.GONE);
    }


    /**
     * Can be called again while attached: the view is added only once, but the room connect and
     * the call check run on every call.
     */
    public void doAddAlertyActivated(boolean minimized) {
        if (!isAttached) {
            Log.e("Alerty", "Show lock screen");
            parentView.addView(llAlertyActiveTextContainter, 0);
            // This cast requires parentView to give its children LinearLayout.LayoutParams.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llAlertyActiveTextContainter.getLayoutParams();

            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // When minimized, the panel is attached but hidden, while the room and the call still
            // start below.
            llAlertyActiveTextContainter.setVisibility(minimized ? View.GONE : View.VISIBLE);
            isAttached = true;
        }
        AlertySettingsMgr settings = AlertySettingsMgr.getInstance(context);

        String roomName = settings.getRoomName();
        String accessToken = settings.getToken();
        if (roomName != null && accessToken != null) {
            // Missing tracks mean either a first join or a failed create. In that case the
            // previous room is disconnected, the pager is refreshed, the tracks are built, and the
            // connect waits 1000 ms. When both tracks already exist, the connect happens at once.
            if (localAudioTrack == null || localVideoTrack == null) {
                AlertScreenPS.getInstance().disconnectRoom();
                pagerAdapter.notifyDataSetChanged();

                createAudioAndVideoTracks();

                handler.postDelayed(() -> {
                    AlertScreenPS.getInstance().connectRoom(roomName, accessToken, localAudioTrack, localVideoTrack, localDataTrack, AlertyActiveTextPopup.this);
                }, 1000);

            } else {
                //Joining the room
                AlertScreenPS.getInstance().connectRoom(roomName, accessToken, localAudioTrack, localVideoTrack, localDataTrack, AlertyActiveTextPopup.this);
            }
        }

        // A call is placed only when none is active and both the voice access token and the
        // destination phone are non-empty; "from" is the user's own number from settings.
        if(call == null && settings.getVoice() != null && settings.getVoice().length() > 0 && settings.getVoicePhone() != null && settings.getVoicePhone().length() > 0) {
            Map<String, String> params = new HashMap<>();
            params.put("to", settings.getVoicePhone());
            params.put("from", settings.getUserPhoneNumber());

            ConnectOptions connectOptions = new ConnectOptions.Builder(settings.getVoice())
                    .params(params)
                    .build();

            call = Voice.connect(context, connectOptions, callListener);
        }

        // The button shows as selected while the camera or microphone permission is missing.
        llAlertyActiveTextContainter.findViewById(R.id.IncomingAlertVideoCamera).setSelected(
                ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED ||
                        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED
        );


    }

    /**
     * Both a connect failure and a disconnect clear the call field, which lets the next
     * doAddAlertyActivated place a new call.
     */
    private Call.Listener callListener = new Call.Listener() {
        @Override
        public void onConnectFailure(@NonNull Call call, @NonNull CallException error) {
            call.disconnect();
            AlertyActiveTextPopup.this.call = null;
        }

        @Override

        public void onRinging(@NonNull Call call) {
        }

        @Override
        public void onConnected(@NonNull Call call) {
        }

        @Override
        public void onReconnecting(@NonNull Call call, @NonNull CallException callException) {
        }

        @Override
        public void onReconnected(@NonNull Call call) {

        }

        @Override
        public void onDisconnected(@NonNull Call call, CallException error) {
            call.disconnect();
            AlertyActiveTextPopup.this.call = null;
        }
    };


    void stopVideo() {
    }

    /**
     * Acts only while attached. The keyboard is hidden before the view leaves, then the room is
     * disconnected and the pager refreshed. The call is then ended, and each track is released and
     * set to null so a later add recreates it.
     */
    public void doRemoveAlertyActivated() {
        if (isAttached) {
            ViewTools.doRemoveSoftInputFromView(context, send);

            parentView.removeView(llAlertyActiveTextContainter);
            isAttached = false;
            AlertScreenPS.getInstance().disconnectRoom();
            pagerAdapter.notifyDataSetChanged();

            // The next attach starts on the first participant page.
            pager.setCurrentItem(0);

            if(call != null) {
                call.disconnect();
                call = null;
            }

            if (localVideoTrack != null) {
                localVideoTrack.release();
                localVideoTrack = null;
            }
            if (localAudioTrack != null) {
                localAudioTrack.release();
                localAudioTrack = null;
            }
            if (localDataTrack != null) {
                localDataTrack.release();
                localDataTrack = null;
            }
        }
    }

    public LinearLayout getLlAlertyActiveTextContainter() {
        return llAlertyActiveTextContainter;
    }

    @Override
    public void onConnected(@NonNull Room room) {
        // Every participant already in the room is added. Later arrivals come in through
        // onParticipantConnected.
        for (RemoteParticipant remoteParticipant : room.getRemoteParticipants()) {
            addRemoteParticipant(remoteParticipant);
        }

        // Once connected, the local data track is published, when one exists.
        if (localDataTrack != null && room.getLocalParticipant() != null)
            room.getLocalParticipant().publishTrack(localDataTrack);

    }

    @Override
    public void onReconnecting(@NonNull Room room, @NonNull TwilioException twilioException) {

    }

    @Override
    public void onReconnected(@NonNull Room room) {

    }

    @Override
    public void onConnectFailure(@NonNull Room room, @NonNull TwilioException twilioException) {

    }

    @Override
    public void onDisconnected(@NonNull Room room, TwilioException twilioException) {
        // AlertScreenPS.getInstance() is null-checked before disconnecting, and the pager is
        // refreshed either way.
        AlertScreenPSParent alerty = AlertScreenPS.getInstance();
        if (alerty != null) alerty.disconnectRoom();
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onParticipantConnected(@NonNull Room room, @NonNull final RemoteParticipant remoteParticipant) {
        Log.e("Twilio", "Participant connected: " + remoteParticipant.getIdentity());
        addRemoteParticipant(remoteParticipant);
    }

    @Override
    public void onParticipantDisconnected(@NonNull Room room, @NonNull RemoteParticipant remoteParticipant) {
        Log.e("Twilio", "Participant disconnected: " + remoteParticipant.getIdentity());
        // The participant is removed from the list the pager reads, then the pages and dots are
        // redrawn to match.
        AlertScreenPS.getInstance().getRemoteParticipants().remove(remoteParticipant);
        pagerAdapter.notifyDataSetChanged();
        updateDots();
    }

    @Override
    public void onRecordingStarted(@NonNull Room room) {

    }

    @Override
    public void onRecordingStopped(@NonNull Room room) {

    }

    /**
     * Appending means a participant's page index follows the order in which they joined.
     */
    private void addRemoteParticipant(RemoteParticipant remoteParticipant) {
        AlertScreenPS.getInstance().getRemoteParticipants().add(remoteParticipant);
        pagerAdapter.notifyDataSetChanged();
        updateDots();
    }


    /**
     * Caches a row's subviews in its tag; sender is null when the inflated layout has no sender
     * view, hence the null checks in getView.
     */
    private class ViewHolder {
        TextView textViewMessage;
        TextView textViewAgo;
        TextView sender;
        View timeView;
    }

    private class ChatMessageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return chatMessages.size();
        }

        @Override
        public Object getItem(int position) {
            return chatMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types, so that a recycled row always has the layout (own or other) it was
            // inflated with.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            ChatMessage message = (ChatMessage) getItem(position);
            // Type 0 is for named senders and type 1 for own messages and separator rows; this
            // must match isOwn in getView, or a reused convertView would carry the wrong layout.
            return message.getSenderName() != null ? 0 : 1;
        }

        private View createView(ViewHolder holder, boolean isOwn) {
            LayoutInflater vi = LayoutInflater.from(context);
            View view = vi.inflate(isOwn ? R.layout.chat_conversation_item_own : R.layout.chat_conversation_item, null);
            holder.textViewMessage = view.findViewById(R.id.chat_conversation_message);
            holder.textViewAgo = view.findViewById(R.id.chat_conversation_ago);
            holder.timeView = view.findViewById(R.id.chat_conversation_time);
            holder.sender = view.findViewById(R.id.chat_conversation_sender);
            view.setTag(holder);
            return view;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChatMessage message = (ChatMessage) getItem(position);

            boolean isOwn = message.getSenderName() == null;

            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = createView(holder, isOwn);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (holder.sender != null) holder.sender.setVisibility(View.GONE);
            // Separator rows show only the time view with their label; message rows hide it and
            // show their text.
            if (message.getAgoFormat() != null) {
                holder.textViewMessage.setVisibility(View.GONE);
                holder.timeView.setVisibility(View.VISIBLE);
                holder.textViewAgo.setText(message.getAgoFormat());
            } else {
                holder.textViewMessage.setVisibility(View.VISIBLE);
                holder.timeView.setVisibility(View.GONE);
                if (holder.sender != null) {
                    holder.sender.setVisibility(View.VISIBLE);
                    holder.sender.setText(message.getSenderName());
                }
                holder.textViewMessage.setText(message.getMessage());
            }
            return convertView;
        }
    }

    /**
     * Removes all old separators, then walks messages oldest to newest and inserts a label before
     * each message that is a whole minute newer than every message before it.
     */
    private void updateMessages() {
        if (!chatMessages.isEmpty()) {
            // Starting at 1000 means the first message under 1000 minutes old always gets a label.
            // Example: ages 5, 3, 3, 0 give labels before the 5, the first 3 and the 0 (shown as
            // the "now" string).
            int minMinutes = 1000;
            for (int a = 0; a < chatMessages.size(); a++) {
                if (chatMessages.get(a).getAgoFormat() != null) {
                    // Decrementing a after a removal keeps the loop on the element that shifted
                    // into this index.
                    chatMessages.remove(a);
                    a--;
                }
            }
            for (int a = 0; a < chatMessages.size(); a++) {
                ChatMessage m = chatMessages.get(a);
                long minutesFromMessage = (System.currentTimeMillis() - m.getCreated()) / ONE_MINUTE;
                if (minutesFromMessage < minMinutes) {
                    minMinutes = (int) minutesFromMessage;
                    if (minutesFromMessage == 0) {
                        // The inserted row takes index a, so the next pass sees m again; its age
                        // is no longer below minMinutes, so no second label is added.
                        chatMessages.add(a, new ChatMessage(context.getString(eu.alerty.enterprise.R.string.chat_now)));
                    } else {
                        chatMessages.add(a, new ChatMessage(DateUtils.getRelativeTimeSpanString(m.getCreated(), System.currentTimeMillis(), 1000).toString()));
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
        // Posted so the selection runs in a later message-loop pass, after the list has handled
        // the data change.
        handler.post(new Runnable() {
            public void run() {
                if (adapter.getCount() > 0) {
                    chatList.setSelection(adapter.getCount() - 1);
                }
            }
        });
    }
}
