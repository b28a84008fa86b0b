/*
 * Gathers the device's positions from indoor-positioning callbacks and the connected Wi-Fi access
 * point, and hands them to a background SynchronThread. It also holds a single video Room
 * connection. proximiioListener filters each incoming fix into currentLocation, adds up travelled
 * distance and reposts mUpdateTimeTask on timeHandler. That task turns the current Wi-Fi AP or
 * location into a Position in the shared positions list, then restarts the sync thread.
 * startGPSTask reposts the same task in a loop whose delay depends on roaming and a refresh
 * setting. The flags, location fields and list are shared by these runnables, which all run
 * through the one timeHandler.
 */
package com.sytaren.alerty;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sytaren.alerty.comm.AlertInfo;
import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.comm.AlertySysEventMgr;
import com.sytaren.alerty.comm.AppConstants;
import com.sytaren.alerty.comm.SynchronThread;
import com.sytaren.alerty.database.DatabaseManager;
import com.sytaren.alerty.location.Position;
import com.sytaren.alerty.lock.AlertyActiveTextPopup;
import com.sytaren.alerty.lock.AlertyInfoTextPopup;
import com.sytaren.alerty.lock.LockLayout;
import com.sytaren.alerty.lock.PinEntryPopup;
import com.sytaren.alerty.settings.WifiAp;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalDataTrack;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.Room;
import com.twilio.video.Video;
import com.peldevo.library.maps.MapHelpers;
import com.peldevo.library.utils.SysLog;
import com.peldevo.library.utils.SysTools;
import com.peldevo.library.utils.YWLog;

import io.prinedex.proximiiolibrary.ProximiioDepartment;
import io.prinedex.proximiiolibrary.ProximiioListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AlertScreenPSParent extends com.sytaren.alerty.comm.DialogActivity {
    protected static AlertScreenPSParent INSTANCE;
    protected SysLog sysLog = null;
    protected AlertySysEventMgr sysEventMgr = null;
    protected LinearLayout llVideoView = null;
    protected PinEntryPopup pinEntryPopup = null;
    protected AlertyActiveTextPopup alertyActiveTextPopup = null;
    protected AlertyInfoTextPopup alertyInfoTextPopup = null;
    protected RelativeLayout flRootLayout = null;
    protected LockLayout lockLayout = null;

    protected Location startingLocation = null;
    protected Location currentLocation = null;
    protected DatabaseManager dbManager = null;
    protected static int avatarBlockWidth = 42;
    protected static int avatarBlockHeight = 55;
    protected String myLocAddress = null;
    protected String myLocCountry = null;
    protected String myLocCity = null;
    /**
     * Route buffer shared between the update task and SynchronThread; the update task guards most
     * of its changes with synchronized(positions).
     */
    protected List<Position> positions = new LinkedList<>();
    /**
     * Passed to SynchronThread as its newRoute argument; the update task clears it once a run ends
     * with a non-empty positions list.
     */
    protected boolean newRoute = true;
    /**
     * Time of the last distance step; the listener adds to distance only when more than 10 s have
     * passed since this value, then resets it.
     */
    protected long alertTime = System.currentTimeMillis();
    protected boolean sos = true;
    protected Thread synchronThread = null;
    /**
     * Running sum of MapHelpers.distance steps between accepted fixes that are at least 10 s
     * apart; the update task rounds it into each Position.
     */
    protected double distance = 0.0;
    protected static int positionMarkerSize = 20;
    /**
     * Set on every update-task run from the current Wi-Fi BSSID, or to null when there is no Wi-Fi
     * info or no matching database entry.
     */
    protected static WifiAp wifiAp;
    protected static ProximiioDepartment department;
    public String followMeName;
    protected boolean hasSentNewRoute = false;
    protected boolean hasRequestedBusinessWifiAps = false;
    protected boolean hasRequestedICE = false;
    protected String imei;
    protected TelephonyManager telephonyManager = null;
    protected static Boolean isFirstStartup = false;
    protected Boolean isNetworkRoaming = false;
    protected AlertySettingsMgr settingsMgr = null;
    private Room room;
    private ArrayList<RemoteParticipant> remoteParticipants = new ArrayList<>();

    public ArrayList<RemoteParticipant> getRemoteParticipants(){
        return remoteParticipants;
    }

    public Room getRoom() {
        return room;
    }

    /**
     * Clears the participant list, disconnects and drops the reference, so a later connectRoom
     * call can connect again; it does nothing when no room is held.
     */
    public void disconnectRoom() {
        if (room != null) {
            remoteParticipants.clear();
            room.disconnect();
            room = null;
        }
    }


    /**
     * Connects only when no room is held, so a second call while connected is ignored even if the
     * channel or token differs. Each track is added only when non-null, so a null audio, video or
     * data track just leaves that kind out. The room is pinned to region "de1", and connection
     * events go to the given listener.
     */
    public void connectRoom(String channel, String token, LocalAudioTrack localAudioTrack, LocalVideoTrack localVideoTrack, LocalDataTrack localDataTrack, Room.Listener listener) {
        if (room == null) {
            ConnectOptions.Builder connectOptionsBuilder = new ConnectOptions.Builder(token)
                    .roomName(channel)
                    .region("de1");


            if (localAudioTrack != null) {
                connectOptionsBuilder.audioTracks(Collections.singletonList(localAudioTrack));
            }
            if (localVideoTrack != null) {
                connectOptionsBuilder.videoTracks(Collections.singletonList(localVideoTrack));
            }
            if (localDataTrack != null) {
                connectOptionsBuilder.dataTracks(Collections.singletonList(localDataTrack));
            }

            room = Video.connect(this, connectOptionsBuilder.build(), listener);

        }
    }

    /**
     * Copies the application's last known location as the base for distance steps; a
     * NullPointerException is swallowed and leaves startingLocation unchanged.
     */
    protected void setStartingPosition() {
        try {
            startingLocation = ((AlertyApplication)getApplicationContext()).lastLocation;
        } catch (NullPointerException npe) {

        }
    }


    /**
     * This hook and the following ones up to setCurrentAlert have empty bodies here, so calling
     * them on this class has no effect.
     */
    public void showLockSlider() {

    }

    public void hideLockSlider() {

    }

    public void showAlert(AlertInfo alert) {

    }

    public void syncReceived() {

    }

    public void messageReceived(String name, String message) {

    }

    public void setCurrentAlert(int alertId, int alertUserId, String message, String roomName, String token, String userName) {

    }

    /**
     * Returns null here, so callers get no dialog from this class.
     */
    @Override
    public Dialog getDgNameChangeFailed() {
        return null;
    }

    @Override
    public Dialog getDgNameChangeSuccessful() {
        return null;
    }


    public static AlertScreenPSParent getInstance() {
        return INSTANCE;
    }

    public static DatabaseManager getDatabase() {
        // Throws NullPointerException when INSTANCE has not been set.
        return INSTANCE.dbManager;
    }

    protected void setMyLocCountry(String myLocCountry) {
        this.myLocCountry = myLocCountry;
    }

    public String getMyLocCountry() {
        return myLocCountry;
    }

    protected void setMyLocAddress(String myLocAddress) {
        this.myLocAddress = myLocAddress;
    }

    protected String getMyLocAddress() {
        return myLocAddress;
    }

    protected void setMyLocCity(String myLocCity) {
        this.myLocCity = myLocCity;
    }

    protected String getMyLocCity() {
        return myLocCity;
    }

    protected boolean isSos() {
        return sos;
    }

    public Location getCurrentLocation() {
        return this.currentLocation;
    }

    public void doSetSoSMode(boolean toSosMode, boolean followMe, int source, boolean silently) {

    }

    public void doSetSoSMode(boolean toSosMode, boolean followMe, int source) {

    }

    /**
     * Reads the persisted "isInSoSMode" setting, not the sos field.
     */
    public boolean isInSoSMode() {
        return settingsMgr.getBoolean("isInSoSMode");
    }

    public boolean hasSentNewRoute() {
        return hasSentNewRoute;
    }

    public void setHasSentNewRoute(boolean hasSentNewRoute) {
        this.hasSentNewRoute = hasSentNewRoute;
    }

    public boolean hasRequestedBusinessWifiAps() {
        return hasRequestedBusinessWifiAps;
    }

    public void setHasRequestedBusinessWifiAps(boolean hasRequestedBusinessWifiAps) {
        this.hasRequestedBusinessWifiAps = hasRequestedBusinessWifiAps;
    }

    public boolean hasRequestedICEContacts() {
        return hasRequestedICE;
    }

    public void setRequestedICEContacts(boolean hasRequestedICE) {
        this.hasRequestedICE = hasRequestedICE;
    }

    public static WifiAp getCurrentAp() {
        return wifiAp;
    }

    public static void setDepartment(ProximiioDepartment department) {
        AlertScreenPSParent.department = department;
    }

    public static ProximiioDepartment getDepartment() {
        return department;
    }

    protected void runSynchronThread(Context alertScreenPS2, List<Position> positions,
                                     String sharingMode, boolean newRoute,
                                     Handler handler) {
        // Nothing is started while registering or alerted, or while the app type is undefined; in
        // those cases any running thread is left alone.
        if (isRegistering ||
                isAlerted ||
                settingsMgr.getAppType() == AppConstants.APP_TYPE_UNDEFINED) {
            return;
        }
        // kill any old running thread
        if (synchronThread != null && synchronThread.isAlive()) {
            YWLog.d(this.toString(), "Interrupting SynchronThread..");
            // The old thread is interrupted and dropped, not joined, so it may still be finishing
            // while the new one starts.
            synchronThread.interrupt();
            synchronThread = null;
        }

        YWLog.d(this.toString(), "SynchronThread is run..");
        DebugLog.log("Alerty", "run runSynchronThread");
        // The thread gets the shared positions list itself, which is why the update task locks on
        // it.
        synchronThread = new SynchronThread(this, positions, sharingMode, newRoute, handler);
        synchronThread.start();
    }

    public ProximiioListener proximiioListener = new ProximiioListener() {
        @Override
        public void position(double lat, double lng, double accuracy) {
            super.position(lat, lng, accuracy);
            Location loc = new Location("gps");
            loc.setLatitude(lat);
            loc.setLongitude(lng);
            loc.setAccuracy((float) accuracy);
            loc.setTime(System.currentTimeMillis());

            Log.e("location", "location received");

            // just drop everything with an accuracy worse than 10000m:
            boolean accept = false;
            // Fixes with accuracy of 10000 or worse are dropped. A fix is kept when there is no
            // current location yet, or when it is less than 1.5 times the current accuracy
            // (current 20 → kept below 30), or when the current fix is more than 10 s old.
            if (loc.getAccuracy() < 10000.0f) {
                // accept this position if
                if (currentLocation == null || // no location yet
                        loc.getAccuracy() < currentLocation.getAccuracy() * 1.5 || // more accurate (including some more safety)
                        System.currentTimeMillis() > currentLocation.getTime() + 10000) { // or if current position is older then 10secs
                    accept = true;
                }
            }
            if (accept) {
                currentLocation = loc;
                Log.e("location", "location set");
                // The distance grows only when more than 10 s have passed since the last step. The
                // first step after startingLocation is null only sets the base point and adds
                // nothing.
                if ((System.currentTimeMillis() - alertTime) > 10000) {
                    if (startingLocation != null) {
                        distance += MapHelpers.distance(startingLocation.getLatitude(), startingLocation.getLongitude(), loc.getLatitude(), loc.getLongitude());
                    }
                    startingLocation = loc;
                    alertTime = System.currentTimeMillis();
                }
                // Removing pending callbacks before posting keeps at most one queued run of the
                // update task from this path.
                timeHandler.removeCallbacks(mUpdateTimeTask);
                timeHandler.post(mUpdateTimeTask);
            }
        }
    };

    protected Handler timeHandler = new Handler();
    protected Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            // Skips the whole run while the syncReceived handler is null.
            if (syncReceived == null) {
                return;
            }
            try {
                // Add distance and position values to route list:
                synchronized (positions) {
                    WifiInfo wifiInfo = SysTools.getCurrentWifiInfo(AlertScreenPSParent.this);
                    if (wifiInfo != null) {
                        wifiAp = dbManager.getWifiApByBSSID(wifiInfo.getBSSID());
                    } else {
                        wifiAp = null;
                    }
                    // A known Wi-Fi AP is used only when no department is set. It adds a fixed
                    // Position with zero speed and distance and moves currentLocation onto the
                    // AP's coordinates; it does not apply the 1000-entry cap.
                    if (wifiAp != null && department == null) {
                        Position posObj = new Position();
                        posObj.latitude = wifiAp.getLocationLat();
                        posObj.longitude = wifiAp.getLocationLon();
                        posObj.speed = 0;
                        posObj.altitude = 0;
                        posObj.course = 0;
                        posObj.timestamp = System.currentTimeMillis();
                        posObj.distance = 0;
                        posObj.duration = 0;
                        positions.add(posObj);
                        // An empty-provider Location is created when no fix has arrived yet, so
                        // the AP coordinates still become the current location.
                        if (currentLocation == null) {
                            currentLocation = new Location("");
                        }
                        currentLocation.setLatitude(wifiAp.getLocationLat());
                        currentLocation.setLongitude(wifiAp.getLocationLon());
                    } else {
                        if (currentLocation != null) {
                            Position posObj = new Position();
                            posObj.latitude = currentLocation.getLatitude();
                            posObj.longitude = currentLocation.getLongitude();
                            posObj.accuracy = (int) currentLocation.getAccuracy();
                            posObj.altitude = (int) currentLocation.getAltitude();
                            posObj.course = (int) currentLocation.getBearing();
                            posObj.speed = (int) currentLocation.getSpeed();
                            posObj.timestamp = System.currentTimeMillis();
                            posObj.distance = (int) Math.round(distance);
                            posObj.sos = true;
                            positions.add(posObj);
                            // keep at most 1000 positions
                            while (positions.size() > 1000) {
                                positions.remove(0);
                            }
                        }
                        // A lone position has its timestamp moved to now on every run without an
                        // AP, including when no new fix was added.
                        if (positions.size() == 1) {
                            positions.get(0).timestamp = System.currentTimeMillis();
                        }
                    }
                }

                // In SOS mode any running tracking is stopped. Stored track entries are moved into
                // the front of positions and deleted from the database, so each is inserted only
                // once.
                if (settingsMgr.getBoolean("isInSoSMode")) {
                    if (settingsMgr.getIsTracking()) {
                        ((AlertyApplication) getApplication()).stopTracking();
                    }
                    ArrayList<Position> tracking = ((AlertyApplication) getApplication()).getDbManager().getAllTrackEntry();
                    if (tracking != null && tracking.size() > 0) {
                        ((AlertyApplication) getApplication()).getDbManager().delTrackEntrys();
                        positions.addAll(0, tracking);
                        // Cutoff is now minus 3,600,000 ms. Removal stops at the first entry that
                        // is within the hour, so newer-than-cutoff entries and anything behind
                        // them stay.
                        long before1h = System.currentTimeMillis() - 60 * 60 * 1000l;
                        while (positions.size() > 0 && positions.get(0).timestamp < before1h) {
                            positions.remove(0);
                        }
                    }
                }
                // Called even when positions is empty; runSynchronThread itself decides whether to
                // start a thread.
                runSynchronThread(AlertScreenPSParent.this, positions, null, newRoute, synchronHandler);
                synchronized (positions) {
                    // newRoute stays true until a run ends with at least one position, so the
                    // first non-empty sync is sent as a new route.
                    if (positions.size() > 0) {
                        newRoute = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Runs the update task at once, then reposts itself. The delay is 15 min when roaming, 2 min
     * when the refresh setting is 1, and 5 s otherwise, so the loop keeps going until its
     * callbacks are removed.
     */
    protected Runnable startGPSTask = new Runnable() {
        @Override
        public void run() {
            timeHandler.post(mUpdateTimeTask);
            if (isNetworkRoaming) {
                timeHandler.postDelayed(startGPSTask, 15 * 60 * 1000);
            } else {
                if (dbManager.getSettingsRefresh() == 1) {
                    timeHandler.postDelayed(startGPSTask, 2 * 60 * 1000);
                } else {
                    timeHandler.postDelayed(startGPSTask, 5000);
                }
            }
        }
    };
    public Handler syncReceived = new Handler() {
        public void handleMessage(Message msg) {
            // Only a message with what == -1 triggers the syncReceived hook; all other messages
            // are ignored.
            if (msg.what == -1) syncReceived();
        }
    };
}
