// Stand-in for a Twilio Video room (see Video.java): the rooms of this process with the same name form one room;
// each connected Room sees the local participants of the others as its remote participants.
package com.twilio.video;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Room {

    public interface Listener {
        void onConnected(Room room);
        void onConnectFailure(Room room, TwilioException twilioException);
        void onReconnecting(Room room, TwilioException twilioException);
        void onReconnected(Room room);
        void onDisconnected(Room room, TwilioException twilioException);
        void onParticipantConnected(Room room, RemoteParticipant remoteParticipant);
        void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant);
        void onRecordingStarted(Room room);
        void onRecordingStopped(Room room);
    }

    /** The connected rooms of this process by room name. */
    private static final Map<String, List<Room>> ROOMS = new HashMap<>();

    private final String name;
    private final LocalParticipant localParticipant;
    private final Listener listener;
    private final List<RemoteParticipant> remoteParticipants = new ArrayList<>();
    private boolean connected;

    Room(String name, LocalParticipant localParticipant, Listener listener) {
        this.name = name;
        this.localParticipant = localParticipant;
        this.listener = listener;
        localParticipant.room = this;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Unlike the real SDK, which connects through the vendor's servers and can report
     * onConnectFailure, joining always succeeds here: it links this room with each connected room
     * of the same name both ways and posts onParticipantConnected to each.
     */
    void join() {
        synchronized (ROOMS) {
            List<Room> members = ROOMS.computeIfAbsent(name, k -> new ArrayList<>());
            for (Room other : members) {
                remoteParticipants.add(new RemoteParticipant(this, other.localParticipant));
                RemoteParticipant seenByOther = new RemoteParticipant(other, localParticipant);
                other.remoteParticipants.add(seenByOther);
                post(() -> other.listener.onParticipantConnected(other, seenByOther));
            }
            members.add(this);
            connected = true;
        }
        post(() -> listener.onConnected(this));
    }

    public void disconnect() {
        synchronized (ROOMS) {
            if (!connected) return;
            connected = false;
            List<Room> members = ROOMS.get(name);
            members.remove(this);
            for (Room other : members) {
                for (RemoteParticipant participant : new ArrayList<>(other.remoteParticipants)) {
                    if (participant.local == localParticipant) {
                        other.remoteParticipants.remove(participant);
                        post(() -> other.listener.onParticipantDisconnected(other, participant));
                    }
                }
            }
            remoteParticipants.clear();
        }
        post(() -> listener.onDisconnected(this, null));
    }

    public LocalParticipant getLocalParticipant() {
        return localParticipant;
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        synchronized (ROOMS) {
            return new ArrayList<>(remoteParticipants);
        }
    }

    /** The local participants of all connected rooms. */
    static List<LocalParticipant> connectedParticipants() {
        List<LocalParticipant> participants = new ArrayList<>();
        synchronized (ROOMS) {
            for (List<Room> members : ROOMS.values()) {
                for (Room room : members) participants.add(room.localParticipant);
            }
        }
        return participants;
    }

    /** The views of the given local participant held by the other rooms of the same name. */
    static List<RemoteParticipant> viewsOf(LocalParticipant local) {
        List<RemoteParticipant> views = new ArrayList<>();
        synchronized (ROOMS) {
            Room room = local.room;
            if (room == null || !room.connected) return views;
            for (Room other : ROOMS.get(room.name)) {
                for (RemoteParticipant participant : other.remoteParticipants) {
                    if (participant.local == local) views.add(participant);
                }
            }
        }
        return views;
    }
}
