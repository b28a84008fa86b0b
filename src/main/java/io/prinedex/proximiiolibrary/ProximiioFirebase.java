/*
 * Keeps the app in sync with a Firebase backend by using a custom token for authentication, then
 * watching two nodes: "global" configuration events and "output/<outputID>" messages. After
 * authentication, start() reads each node once and records its existing keys, because a child
 * listener attached afterwards reports those same children again and they must be skipped. Stored
 * events newer than the persisted last event date are deduplicated per target and replayed through
 * handleEvent(). Config changes are handed to ProximiioDatabase, and output messages are forwarded
 * to the service API and then deleted from the server. lastEventDate tracks the newest event
 * processed and is persisted through the service; destroy() nulls the collaborators, which turns
 * later callbacks into no-ops.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.util.Log;

import com.firebase.client.AuthData;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

class ProximiioFirebase {
    public static final int MIN_UPTIME = 20 * 1000;
    public static final int PREFERRED_UPTIME = 30 * 1000;
    private static final String TAG = "ProximiioFirebase";
    /**
     * Receives each output message as JSON under the OUTPUT action.
     */
    private final ProximiioServiceAPI api;
    private final ChildEventListener eventListener;
    private final Firebase eventFirebase;
    /**
     * ISO-8601 UTC timestamp with milliseconds and a literal Z, used both to parse event dates and
     * to persist lastEventDate.
     */
    private final SimpleDateFormat dateFormat;
    private final ChildEventListener outputListener;
    private final Firebase outputFirebase;
    /**
     * Keys present when start() took its snapshot; each is skipped once by the child listener and
     * then removed from the list.
     */
    private ArrayList<String> oldEvents;
    private ArrayList<String> oldOutputs;
    /**
     * Newest createdAt seen so far; null until one is parsed or restored from lastEventDateString.
     */
    private Date lastEventDate;
    private ProximiioService service;
    private Context context;
    private ProximiioDatabase proximiioDatabase;
    /**
     * Set while start() processes the snapshot in bulk, so updateLastEventDate() only records the
     * date and a single flush happens at the end.
     */
    private boolean lastEventDateFlushLock;

    public ProximiioFirebase(Context context,
                             String uri,
                             String firebaseToken,
                             ProximiioService service,
                             ProximiioDatabase proximiioDatabase,
                             String outputID,
                             String lastEventDateString,
                             final ProximiioServiceAPI api) {
        this.context = context;
        this.api = api;

        Firebase.setAndroidContext(context);
        this.service = service;
        this.proximiioDatabase = proximiioDatabase;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        if (lastEventDateString != null) {
            try {
                lastEventDate = dateFormat.parse(lastEventDateString);
            } catch (ParseException e) {
                Log.e(TAG, "Failed to parse last event date! WTF!", e);
            }
        }

        Firebase firebase = new Firebase(uri);
        // start() runs only after authentication succeeds, so both listeners are attached only for
        // an authenticated connection.
        firebase.authWithCustomToken(firebaseToken, new Firebase.AuthResultHandler() {
            @Override
            public void onAuthenticated(AuthData authData) {
                ProximiioFirebase.this.start();
            }

            @Override
            public void onAuthenticationError(FirebaseError firebaseError) {
                Log.e(TAG, "Firebase authentication failed! (" + firebaseError.toString() + ")");

                // Retries with the same token until destroy() nulls service.
                if (ProximiioFirebase.this.service != null) {
                    firebase.authWithCustomToken(firebaseToken, this);
                }
            }
        });
        eventFirebase = firebase.child("global");
        outputFirebase = firebase.child("output").child(outputID);
        outputListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // oldOutputs is assigned in start() before this listener is attached, so it is
                // never null here.
                if (!oldOutputs.isEmpty()) {
                    for (int i = 0; i < oldOutputs.size(); i++) {
                        if (oldOutputs.get(i).equals(dataSnapshot.getKey())) {
                            oldOutputs.remove(i);
                            return;
                        }
                    }
                }

                // After destroy() the database is null, so late messages are neither forwarded nor
                // deleted.
                if (ProximiioFirebase.this.proximiioDatabase != null) {
                    Map<String, Object> map = (Map<String, Object>) dataSnapshot.getValue();
                    JSONObject json = null;

                    try {
                        // Building a JSONObject from a map with a null key throws
                        // NullPointerException; the message is then not forwarded but is still
                        // deleted below.
                        json = new JSONObject(map);
                    } catch (NullPointerException e) {
                        Log.e(TAG, "Null keys in event JSON!", e);
                    }

                    if (json != null) {
                        ProximiioFirebase.this.api.api("io.prinedex.proximiiolibrary.action.OUTPUT", json);
                    }

                    // Deleting the child on the server means each output message is consumed once
                    // and is not reported again on the next start.
                    dataSnapshot.getRef().removeValue();
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {}

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {}

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {}

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e(TAG, firebaseError.toString());
            }
        };
        eventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (ProximiioFirebase.this.proximiioDatabase != null) {
                    // Skips snapshot keys already handled in start(), including events that
                    // removeOldEvents() dropped, because the key list was taken before filtering.
                    if (!oldEvents.isEmpty()) {
                        for (int i = 0; i < oldEvents.size(); i++) {
                            if (oldEvents.get(i).equals(dataSnapshot.getKey())) {
                                oldEvents.remove(i);
                                return;
                            }
                        }
                    }

                    ProximiioFirebase.this.handleEvent(dataSnapshot.getValue());
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {}

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {}

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {}

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e(TAG, firebaseError.toString());
            }
        };
    }

    /**
     * Persists the date in dateFormat; callers ensure lastEventDate is non-null when this runs
     * after an update.
     */
    private void flushLastEventDate() {
        if (service != null) {
            service.setDatabaseEventTimestamp(dateFormat.format(lastEventDate));
        }
    }

    /**
     * Only "config-change" events are dispatched. Events handed to the database receive this
     * instance and do not advance lastEventDate here. All others advance it directly, including
     * telemetry, unknown types, dropped creates and malformed payloads.
     */
    private void handleEvent(Object data) {
        if (proximiioDatabase != null) {
            Map<String, Object> map = (Map<String, Object>) data;
            boolean handled = false;

            if ("config-change".equals(map.get("event"))) {
                Map<String, Object> data1 = (Map<String, Object>) map.get("data");

                if (data1 != null) {
                    String action = (String) data1.get("operation");

                    if (action != null) {
                        try {
                            // "create" becomes CREATE; any unknown operation throws
                            // IllegalArgumentException, which the outer catch logs.
                            Request request = Request.valueOf(action.toUpperCase(Locale.ENGLISH));
                            String type = (String) data1.get("type");
                            RequestType requestType;

                            if (type != null) {
                                switch (type) {
                                    case "application":
                                        proximiioDatabase.applicationChanged((String) data1.get("target"), request,
                                                map, ProximiioFirebase.this);
                                        handled = true;
                                        break;
                                    case "telemetry":
                                        // Telemetry events only advance the last event date
                                        break;
                                    default:
                                        try {
                                            // The type is upper-cased to match the enum, so
                                            // "privacy_zone" becomes PRIVACY_ZONE.
                                            requestType = RequestType.valueOf(type.toUpperCase(Locale.ENGLISH));
                                        } catch (IllegalArgumentException e) {
                                            requestType = null;
                                            Log.w(ProximiioFirebase.TAG, "Got an unimplemented type: " + type);
                                        }

                                        if (requestType != null) {
                                            boolean network = true;

                                            // The bounds filter applies only in remote mode while
                                            // the local database is still partial, when it is
                                            // assumed to hold just the loaded area.
                                            if (context != null && service != null &&
                                                    service.getCurrentApplication() != null &&
                                                    service.getCurrentApplication().isRemoteMode() &&
                                                    !ProximiioStorage.getDatabaseComplete(context)) {
                                                if (request != Request.DELETE) {
                                                    switch (requestType) {
                                                        case PLACE:
                                                        case GEOFENCE:
                                                        case INPUT:
                                                        case PRIVACY_ZONE:
                                                            Map<String, Object> location =
                                                                    (Map<String, Object>) data1.get("location");

                                                            if (location != null) {
                                                                Double lat = (Double) location.get("lat");
                                                                Double lon = (Double) location.get("lng");

                                                                // Objects outside the loaded area are skipped or removed
                                                                if (lat != null && lon != null &&
                                                                        !proximiioDatabase.contains(lat, lon)) {
                                                                    // Example: a CREATE for a place outside the area is
                                                                    // dropped and only advances the date, while an
                                                                    // UPDATE for one becomes a DELETE so a stale local
                                                                    // copy is removed.
                                                                    switch (request) {
                                                                        case CREATE:
                                                                            network = false;
                                                                            break;
                                                                        case UPDATE:
                                                                            request = Request.DELETE;
                                                                            break;
                                                                    }
                                                                }
                                                            }
                                                            break;
                                                    }
                                                }
                                            }

                                            if (network) {
                                                proximiioDatabase.networkObjectChanged((String) data1.get("target"), requestType,
                                                        request, map, ProximiioFirebase.this);
                                                handled = true;
                                            }
                                        }
                                        break;
                                }
                            } else {
                                Log.e(TAG, "Type missing!");
                            }
                        } catch (IllegalArgumentException e) {
                            Log.w(TAG, "Got an unimplemented action: " + data1.get("action"));
                        }
                    } else {
                        Log.e(TAG, "Operation missing!");
                    }
                } else {
                    Log.e(TAG, "Data missing!");
                }
            }

            if (!handled) {
                updateLastEventDate(map);
            }
        }
    }

    /**
     * Accepts either epoch milliseconds (Long) or a string in dateFormat.
     */
    private Date parseCreatedAt(Object createdAt) throws ParseException {
        if (createdAt instanceof Long) {
            return new Date((Long) createdAt);
        }
        return dateFormat.parse((String) createdAt);
    }

    /**
     * Keeps only the newest event per target: an event is removed when another event with a
     * different id and the same target has a strictly later createdAt. Example: two events for
     * target T at 10:00 and 10:05 leave only the 10:05 one; equal timestamps keep both.
     */
    private void removeDuplicateEvents(Collection<Object> collection) {
        Iterator<Object> iterator = collection.iterator();

        while (iterator.hasNext()) {
            Object next = iterator.next();
            Map<String, Object> nextMap = (Map<String, Object>) next;
            Map<String, Object> nextData = (Map<String, Object>) nextMap.get("data");
            if (nextData != null) {
                String targetID = (String) nextData.get("target");
                String id = (String) nextMap.get("id");

                if (id != null && targetID != null) {
                    try {
                        // Accepts createdAt as a formatted string or epoch milliseconds, like
                        // removeOldEvents.
                        Date date = parseCreatedAt(nextMap.get("createdAt"));

                        for (Object other : collection) {
                            Map<String, Object> otherMap = (Map<String, Object>) other;

                            if (!id.equals(otherMap.get("id"))) {
                                Map<String, Object> otherData = (Map<String, Object>) otherMap.get("data");

                                if (otherData != null) {
                                    if (targetID.equals(otherData.get("target"))) {
                                        if (parseCreatedAt(otherMap.get("createdAt")).after(date)) {
                                            iterator.remove();
                                            break;
                                        }
                                    }
                                } else {
                                    Log.e(TAG, "Data2 missing in duplicate removal!");
                                }
                            }
                        }
                    } catch (ParseException e) {
                        Log.e(TAG, "Failed to parse dates in duplicate event removal! WTF!", e);
                    }
                } else {
                    Log.e(TAG, "ID missing in duplicate removal! (targetID: " + targetID +
                            ", id: " + id + ")");
                }
            } else {
                Log.e(TAG, "Data missing in duplicate removal!");
            }
        }
    }

    /**
     * Removes events created at or before lastEventDate, so an event at exactly the stored date is
     * not replayed. Returns false without touching anything when no date is stored, which tells
     * start() not to replay at all.
     */
    private boolean removeOldEvents(Collection<Object> collection) {
        if (lastEventDate != null) {
            Iterator<Object> iterator = collection.iterator();

            while (iterator.hasNext()) {
                Object next = iterator.next();
                Map<String, Object> map = (Map<String, Object>) next;
                try {
                    Date date;

                    if (map.get("createdAt") instanceof Long) {
                        date = new Date((Long) map.get("createdAt"));
                    } else {
                        date = dateFormat.parse((String) map.get("createdAt"));
                    }

                    if (!date.after(lastEventDate)) {
                        iterator.remove();
                    }
                } catch (ParseException e) {
                    Log.e(TAG, "Failed to parse dates in old event removal! WTF!", e);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Both snapshots are read once before the child listeners are attached, so the old-key lists
     * exist before the first onChildAdded call.
     */
    private void start() {
        eventFirebase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (proximiioDatabase != null) {
                    Map<String, Object> map = (Map<String, Object>) dataSnapshot.getValue();

                    if (map != null) {
                        // Taken before filtering, so every existing key is skipped by the child
                        // listener whether or not it was replayed.
                        oldEvents = new ArrayList<>(map.keySet());
                        lastEventDateFlushLock = true;

                        // With a stored date, newer events are deduplicated and replayed. Without
                        // one, nothing is replayed and the date just advances to the newest event
                        // in the snapshot.
                        if (removeOldEvents(map.values())) {
                            removeDuplicateEvents(map.values());

                            for (Object data : map.values()) {
                                handleEvent(data);
                            }
                        } else {
                            for (Object data : map.values()) {
                                updateLastEventDate((Map<String, Object>) data);
                            }
                        }

                        lastEventDateFlushLock = false;
                        // One persistence write for the whole batch instead of one per event.
                        flushLastEventDate();
                    } else {
                        oldEvents = new ArrayList<>(0);
                    }

                    eventFirebase.addChildEventListener(eventListener);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e(TAG, firebaseError.toString());
            }
        });
        outputFirebase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Map<String, Object> map = (Map<String, Object>) dataSnapshot.getValue();

                if (map != null) {
                    oldOutputs = new ArrayList<>(map.keySet());
                } else {
                    oldOutputs = new ArrayList<>(0);
                }

                // A destroyed instance does not start listening to output messages.
                if (service != null) {
                    outputFirebase.addChildEventListener(outputListener);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e(TAG, firebaseError.toString());
            }
        });
    }

    /**
     * Nulling these three fields stops authentication retries and makes any callback still in
     * flight skip its work.
     */
    public void destroy() {
        service = null;
        context = null;
        proximiioDatabase = null;
        eventFirebase.removeEventListener(eventListener);
        outputFirebase.removeEventListener(outputListener);
    }

    /**
     * Keeps the maximum: with a stored date of 10:05, an event at 10:03 changes nothing and one at
     * 10:07 replaces it and is flushed, unless a bulk replay holds the lock.
     */
    public void updateLastEventDate(Map<String, Object> data) {
        try {
            Date date;

            if (data.get("createdAt") instanceof Long) {
                date = new Date((Long) data.get("createdAt"));
            } else {
                date = dateFormat.parse((String) data.get("createdAt"));
            }

            if (lastEventDate == null || date.after(lastEventDate)) {
                lastEventDate = date;
                if (!lastEventDateFlushLock) {
                    flushLastEventDate();
                }
            }
        } catch (ParseException e) {
            Log.e(TAG, "Failed to parse date in last event update handling! WTF!", e);
        }
    }

    /**
     * Maps the upper-cased event "type" to the network object category it changes.
     */
    public enum RequestType {
        PLACE(ProximiioNetworkObject.ObjectType.PLACES),
        FLOOR(ProximiioNetworkObject.ObjectType.FLOORS),
        DEPARTMENT(ProximiioNetworkObject.ObjectType.DEPARTMENTS),
        INPUT(ProximiioNetworkObject.ObjectType.INPUTS),
        GEOFENCE(ProximiioNetworkObject.ObjectType.GEOFENCES),
        PRIVACY_ZONE(ProximiioNetworkObject.ObjectType.PRIVACY_ZONES);

        private final ProximiioNetworkObject.ObjectType request;

        RequestType(ProximiioNetworkObject.ObjectType request) {
            this.request = request;
        }

        public ProximiioNetworkObject.ObjectType getRequest() {
            return request;
        }
    }

    public enum Request {
        CREATE,
        UPDATE,
        DELETE
    }
}
