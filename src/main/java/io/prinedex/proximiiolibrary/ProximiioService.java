package io.prinedex.proximiiolibrary;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;
import com.mapbox.geojson.Point;
import com.mapbox.turf.TurfMeasurement;

import io.prinedex.proximiiolibrary.routesnapping.PxRoutableRepository;
import io.prinedex.proximiiolibrary.routesnapping.PxRoutableSnapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android service that runs positioning and keeps the in-memory place, floor, department, input,
 * geofence and privacy-zone tree. It combines native, AlriRex, beacon, trilateration, step and
 * custom positions into one stream of position events. Every handler posts to the main looper, so
 * state is only changed from that thread.
 */
public class ProximiioService extends Service {
    /**
     * Notification ID shared by startForeground, updateNotificationOptions and onDestroy. Because
     * all three use it, a later notify replaces the foreground notification and cancel removes it.
     */
    private static final int SDK_NOTIFICATION_ID = 111;
    /**
     * Channel ID that updateOptions creates on API 26 and later. updateNotificationOptions builds
     * its notification against the same channel, so that channel must already exist.
     */
    private static final String SDK_CHANNEL_ID = "ProximiioService";
    /**
     * Request code of the launch PendingIntent. updateNotificationOptions reuses it with
     * FLAG_UPDATE_CURRENT, so the existing intent is updated instead of a second one being made.
     */
    private static final int SDK_INTENT_ID = 112;

    /**
     * Radius factor for getNearestPlace: a place counts when it is closer than max(2 × accuracy,
     * 250) m. A 200 m fix therefore searches 400 m, while a 20 m fix still searches 250 m.
     */
    public static final int INPUT_CHECK_ACCURACY_MULTIPLIER = 2;

    private static final float DEFAULT_ALRIREX_ACCURACY = 5.0f;
    /**
     * Cloud sync threshold: a fix is sent once it has moved at least half its accuracy, with
     * MIN_CLOUD_UPDATE_TRIGGER as the floor. A 10 m fix needs 5 m of movement, and a 1 m fix needs
     * 1 m.
     */
    private static final float ACCURACY_MULTIPLIER_CLOUD_UPDATE_TRIGGER = 0.5f;
    private static final float MIN_CLOUD_UPDATE_TRIGGER = 1.0f;
    /**
     * AlriRex fixes may sync after this many metres even when the accuracy-based threshold is
     * larger.
     */
    private static final float ALRIREX_CLOUD_UPDATE_TRIGGER = 1.0f;
    /**
     * Challenger factors in evaluateDevices: a device replaces the current nearest only if its
     * distance, multiplied by 1.3 on the current device's floor or by 2.0 on another floor, is
     * still below the current distance. With the current device at 4 m, a same-floor challenger at
     * 3 m wins (3.9 < 4), but one at 3.2 m does not (4.16).
     */
    private static final float FLOOR_CHANGE_CHALLENGER_ACCURACY_MULTIPLIER = 2.0f;
    private static final float NEAREST_DEVICE_CHALLENGER_ACCURACY_MULTIPLIER = 1.3f;
    /**
     * Accuracy given to beacon and trilaterated fixes: the chosen device's distance × 1.1, so a
     * device at 4 m yields 4.4 m.
     */
    private static final float TRILATERATION_ACCURACY_MULTIPLIER = 1.1f;
    /**
     * A native fix with accuracy of this many metres or worse is dropped if it arrives within
     * NATIVE_BAD_ACCURACY_IGNORE_TIME seconds of the last accepted native fix, as long as the last
     * update was native and no area changed.
     */
    private static final float NATIVE_BAD_ACCURACY = 50.0f;
    private static final int NATIVE_BAD_ACCURACY_IGNORE_TIME = 90; // 90s
    /**
     * Minimum number of seconds between network syncs of NATIVE fixes.
     */
    private static final int NATIVE_POSITION_UPDATE_TIME = 30; // s
    /**
     * For this many seconds after a CUSTOM fix, positionUpdateInternal drops fixes of every other
     * type.
     */
    private static final int CUSTOM_POSITION_DURATION = 10; // s

    /**
     * Speed limits in m/s for smoothing beacon, trilaterated and custom fixes in
     * positionUpdateInternal. The limit is 1.5 while moving and 0.1 while still, blended over
     * FILTER_RAMP_TIME seconds after a still/moving change. A jump of 100 m or more is passed
     * through unlimited.
     */
    private static final double BLUETOOTH_POSITION_MAX_MOVEMENT_SPEED = 1.5;
    private static final double BLUETOOTH_POSITION_MIN_MOVEMENT_SPEED = 0.1;
    private static final double BLUETOOTH_POSITION_FILTER_RAMP_TIME = 5.0;
    private static final double BLUETOOTH_POSITION_MAX_MOVEMENT_FILTERED = 100.0;
    private static final float POWER_SAVE_TRIGGER_DISTANCE = 250.0f;

    /**
     * Facade given to bound clients through Binder. Every broadcast to listeners goes through its
     * api calls.
     */
    private ProximiioServiceAPI api;

    private static final String TAG = "ProximiioService";

    /**
     * Returned by onBind, and exposes only getServiceAPI.
     */
    private final Binder binder = new Binder();
    private Context context;
    private ProximiioLocationPermissions proximiioLocationPermissions;
    private ProximiioBLEScan proximiioBLEScan;
    private ProximiioLocation proximiioLocation;
    private PdrManager pdrManager;
    private ProximiioAccelerometer proximiioAccelerometer;
    private ProximiioDatabase proximiioDatabase;
    private ProximiioNetwork proximiioNetwork;
    private ProximiioFirebase proximiioFirebase;
    private Handler handler;

    private Runnable nativeIgnoreRunnable;
    private Runnable firebasePrimaryRunnable;
    private Runnable firebaseSecondaryRunnable;
    private Runnable firebaseThirdRunnable;

    /**
     * Set by applicationsLoaded when a remote-mode application starts with an empty database.
     * While it is set, the first usable native fix is passed to proximiioDatabase.update instead
     * of being published, and positionUpdateInternal keeps processing even before initStatus is
     * DONE.
     */
    private boolean tempLocationing;

    /**
     * loggedIn is set by authSuccess after an online login, and loggedInOffline by offlineLogin
     * from a stored token. loggingIn stops loginWithExisting from starting a second attempt while
     * one is running.
     */
    private boolean loggedIn;
    private boolean loggedInOffline;
    private boolean loggingIn;
    private boolean registering;
    /**
     * Kept from authSuccess and passed to each ProximiioFirebase that initFirebase creates.
     */
    private String firebaseURL, firebaseToken;
    private boolean writeAccess;

    /**
     * Applications by ID, in arrival order. When no stored choice matches, the first value in this
     * order is chosen.
     */
    private LinkedHashMap<String, ProximiioApplication> applications;
    /**
     * Guards the initial data load in applicationsLoaded so that it runs once; loadDatabase sets
     * it as well. setCurrentApplication triggers proximiioNetwork.load only after this flag is
     * set.
     */
    private boolean firstApplication;
    private ProximiioApplication currentApplication;

    private final long lastStepTimestamp = 0;
    private final Boolean stepDetectionOnly = false;
    private Boolean routeSnappingEnabled = stepDetectionOnly;
    private PxRoutableSnapping routeSnapping;
    private Double routeSnappingThreshold = 5D;
    private PxRoutableRepository routableRepository;

    /**
     * One map per object type, keyed by ID. onCreate passes these same instances to
     * ProximiioServiceAPI, so the service and the API see the same contents.
     */
    private HashMap<String, ProximiioNetworkObject> places;
    private HashMap<String, ProximiioNetworkObject> floors;
    private HashMap<String, ProximiioNetworkObject> departments;
    private HashMap<String, ProximiioNetworkObject> inputs;
    private HashMap<String, ProximiioNetworkObject> geofences;
    private HashMap<String, ProximiioNetworkObject> privacyZones;
    /**
     * Type-to-map index, so add, update and delete reach the right map without a switch.
     */
    private EnumMap<ProximiioNetworkObject.ObjectType, HashMap<String, ProximiioNetworkObject>> networkMap;
    /**
     * Maps each child type to its parent type: floors belong to places, departments to floors, and
     * inputs, geofences and privacy zones to departments. Places have no parent type.
     */
    private EnumMap<ProximiioNetworkObject.ObjectType, ProximiioNetworkObject.ObjectType> parents;
    /**
     * Children whose parent has not arrived yet, grouped by parent type and then by parent ID.
     * addNetworkObject adopts them when that parent is added.
     */
    private EnumMap<ProximiioNetworkObject.ObjectType, HashMap<String, ArrayList<ProximiioNetworkObject>>> orphans;

    /**
     * Inputs indexed by device filter. A filter with an ID goes into idFilters; one without an ID
     * goes into addressFilters, keyed by address. objectTriggers keeps both maps in step as inputs
     * change.
     */
    private HashMap<String, ProximiioInput> idFilters;
    private HashMap<String, ProximiioInput> addressFilters;

    /**
     * Floors keyed by AlriRex floor plan ID, so alriRexFloor can turn a reported plan ID into a
     * floor.
     */
    private HashMap<String, ProximiioFloor> floorPlanFloors;
    /**
     * Geofences and privacy zones whose getFloor() is null. checkAreas tests these on every fix,
     * in addition to the areas under currentFloor.
     */
    private HashMap<String, ProximiioArea> nullFloorAreas;
    private HashMap<String, ProximiioArea> nullFloorPrivacyZones;

    private ProximiioFloor currentFloor;

    private InitStatus initStatus;

    /**
     * Set when a fix arrives before initStatus is DONE. itemsLoaded then replays the last stored
     * fix once.
     */
    private boolean updatePositionWhenLoaded;

    /**
     * Set when an area on the current floor, or an area with no floor, is created or updated. It
     * lets the next repeated fix past the same-position checks so the new area gets evaluated, and
     * it is cleared after the privacy zone check.
     */
    private boolean areasUpdated;
    /**
     * Last published fix, or the last received one while loading. Used for events raised without a
     * new fix, such as floor or area changes from objectTriggers and exits in destroy.
     */
    private double lastLat, lastLon;
    /**
     * Position and accuracy last sent to proximiioNetwork.setPosition. They are 0 until the first
     * sync, so the first distance is measured from 0,0.
     */
    private double lastSyncedLat, lastSyncedLon, lastSyncedAccuracy;

    /**
     * Last AlriRex fix, where 0,0 means none yet. It is used to drop repeated AlriRex fixes and as
     * a weakly weighted extra point in trilateration.
     */
    private double lastAlriRexLat, lastAlriRexLon;

    /**
     * lastLocation is the last published Location, from which injectLocationBearing measures.
     * lastLocationBearing is the raw bearing of the previous fix, kept even when a smoothed
     * bearing was published instead.
     */
    private Location lastLocation;
    private Float lastLocationBearing;

    /**
     * currentDepartment is the department of the current device or input. positioningDepartment is
     * the one whose settings (accepted beacon kinds, native positioning) govern positioning. It
     * changes only to null or to a department that modifies positioning.
     */
    private ProximiioDepartment currentDepartment;
    private ProximiioDepartment positioningDepartment;

    /**
     * Nearest plain device (neither fix-position nor fix-level) chosen by evaluateDevices. It is
     * kept across scans, so a challenger must beat it by a margin.
     */
    private ProximiioBLEDevice currentDevice;
    /**
     * Last beacon-family fix after speed limiting, with bluetoothPositionTimer as its nanoTime. A
     * value of 0 means none, which disables the limit for the next fix. lastDevices is the device
     * count of the last full scan.
     */
    private double lastDeviceLat, lastDeviceLon;
    private long bluetoothPositionTimer;
    private int lastDevices;
    /**
     * Closest fix-level and fix-position devices within their input thresholds in the last full
     * scan. Both are reset at each evaluation.
     */
    private ProximiioBLEDevice currentFixLevelDevice, currentFixPositionDevice;

    private double lastAccuracy;

    /**
     * Source of the last fix. A NATIVE value blocks STEP fixes and, with trilateration on, BEACON
     * fixes.
     */
    private ProximiioGeofence.EventType lastType;

    /**
     * nanoTime of the last native fix allowed to sync to the network.
     */
    private long nativePositionUpdateTimer;

    /**
     * Areas currently entered. While any privacy zone is entered, geofence checks and position
     * broadcasts are suppressed.
     */
    private ArrayList<ProximiioGeofence> geofencesEntered;
    private ArrayList<ProximiioArea> privacyZonesEntered;

    /**
     * Temporary permission callback registered by setNativeIgnore while native location is paused.
     * nativeIgnoreRunnable removes it when it starts ProximiioLocation again; a non-null value
     * means a pause is in progress.
     */
    private ProximiioLocationPermissions.LocationCallback tempNativePermissions;

    /**
     * True when the last update that was not a scan delay was NATIVE. It lets a repeated beacon or
     * AlriRex position through after a native fix, and it arms the bad-accuracy filter.
     */
    private boolean nativeUpdated;
    private boolean deviceStill;
    /**
     * nanoTime of the last still/moving change, used to ramp the speed limit.
     */
    private long deviceStillChangeTimer;

    /**
     * Accelerometer distance collected since the last sync, with the start of its first batch and
     * the end of its latest. The total is sent with the next network sync and then reset to zero.
     */
    private float distance;
    private long distanceFrom;
    private long distanceTill;

    /**
     * nanoTime of the last accepted native fix, which starts the bad-accuracy window.
     */
    private long nativeBadAccuracyTimer;
    /**
     * nanoTime of the last CUSTOM fix, which starts the CUSTOM_POSITION_DURATION window.
     */
    private long customPositionTimer;
    private ProximiioApplication.NativeAccuracy nativeAccuracy;

    private boolean destroyed;
    private boolean foreground;
    /**
     * True while the last scan had devices. A scan-delay report can keep an earlier true value but
     * cannot set it.
     */
    private boolean devicesAvailable;
    /**
     * While set, checkBluetoothNeeded leaves the BLE scan alone and returns false.
     */
    private boolean forceBluetooth;
    /**
     * True during the 30 s window opened by firebaseNeeded. syncNetworkInterval then leaves the
     * connection in place.
     */
    private boolean firebaseNeeded;

    private Point lastStepPoint;
    /**
     * Closest transitional device within its threshold in the last full scan.
     * injectLocationTransitionalBeacon reads it for every fix, whatever the fix's source.
     */
    private ProximiioBLEDevice currentTransitionDevice;

    /**
     * Floor proposed by the previous calculateAverageFloorNumber call. A NATIVE-type call needs
     * the same proposal twice before it returns a new floor.
     */
    private int lastProposedFloorNumber = 0;

    public ProximiioService() {
    }

    /**
     * Chooses how the ProximiioFirebase connection runs. While firebaseNeeded is set, the network
     * is given no application. Otherwise pending cycles are cancelled first. In network-interval
     * mode the connection is closed and the first window is scheduled at interval − 10 s (an
     * interval of 60 000 ms gives 50 s); in other modes the connection is kept open.
     */
    private void syncNetworkInterval() {
        if (firebaseNeeded) {
            proximiioNetwork.setApplication(null);
        } else {
            handler.removeCallbacks(firebasePrimaryRunnable);
            handler.removeCallbacks(firebaseSecondaryRunnable);
            if (currentApplication != null && currentApplication.isNetworkInterval()) {
                destroyFirebase();
                handler.postDelayed(firebasePrimaryRunnable, (int) (currentApplication.getNetworkInterval() - 10000f));
            } else {
                initFirebase();
            }
            proximiioNetwork.setApplication(currentApplication);
        }
    }

    /**
     * Creates the connection only when none exists, so repeated calls during an open window have
     * no effect.
     */
    private void initFirebase() {
        if (proximiioFirebase == null) {
            String proximiioId = proximiioNetwork.getID();
            proximiioFirebase = new ProximiioFirebase(context, firebaseURL, firebaseToken, this, proximiioDatabase, proximiioId, ProximiioStorage.getDatabaseEventTimestamp(context), api);
        }
    }

    /**
     * Clears the reference so that the next initFirebase builds a fresh connection.
     */
    private void destroyFirebase() {
        if (proximiioFirebase != null) {
            proximiioFirebase.destroy();
            proximiioFirebase = null;
        }
    }

    /**
     * Loads the local database, then either downloads missing items or declares loading done.
     * itemsLoaded runs here when nothing is missing, when there is no application, when the
     * application is in remote mode, or when proximiioNetwork.load returns false. When load
     * returns true, this method does not call itemsLoaded.
     */
    private void loadDatabase(boolean silent) {
        // Set first, so a later applicationsLoaded does not start a second load.
        firstApplication = true;
        proximiioDatabase.load(silent);
        if (!proximiioDatabase.getDownloadNeeded().isEmpty() && currentApplication != null && !currentApplication.isRemoteMode()) {
            if (!proximiioNetwork.load(proximiioDatabase.getDownloadNeeded())) {
                itemsLoaded();
            }
            return;
        }
        itemsLoaded();
    }

    /**
     * Replaces the database only when the auth key changes: the old database is destroyed and the
     * network is pointed at the new one before any load. A database that already has data and
     * needs no application download is loaded locally; otherwise applications are requested from
     * the network first.
     */
    public void initDatabase(String authKey) {
        if (proximiioDatabase == null || !proximiioDatabase.getAuthKey().equals(authKey)) {
            if (proximiioDatabase != null) {
                proximiioDatabase.destroy(false);
            }
            proximiioDatabase = new ProximiioDatabase(context, authKey, this, proximiioNetwork);
            proximiioNetwork.setDatabase(proximiioDatabase);
            if (!proximiioDatabase.isFirstInit() && !proximiioDatabase.getApplicationsDownloadNeeded()) {
                loadDatabase(false);
            } else {
                proximiioNetwork.getApplications();
            }
        }
    }

    /**
     * Creates the scanner once and re-evaluates the accelerometer, which is only kept while a
     * scanner exists.
     */
    public void createBLEScan() {
        if (proximiioBLEScan == null) {
            proximiioBLEScan = new ProximiioBLEScan(this, context, proximiioNetwork, proximiioLocationPermissions, api, foreground);
            updateAccelerometer();
        }
    }

    /**
     * Also drops the current device, since no later scan will confirm it, and lets
     * updateAccelerometer remove the accelerometer.
     */
    private void destroyBLEScan() {
        if (proximiioBLEScan != null) {
            proximiioBLEScan.destroy();
            proximiioBLEScan = null;
            clearCurrentDevice();
            updateAccelerometer();
        }
    }

    /**
     * Created only when the device has the sensor. Its callbacks forward still/moving changes, and
     * add walked distance both to the sync counters and to the stored total. distanceFrom keeps
     * the start of the first batch since the last sync. The positioning-allowed state is pushed to
     * the new accelerometer right after creation.
     */
    private void createAccelerometer() {
        if (proximiioAccelerometer == null && ProximiioAccelerometer.hasSensor(context)) {
            proximiioAccelerometer = new ProximiioAccelerometer(context, new ProximiioAccelerometer.Callback() {
                @Override
                public void moving() {
                    deviceMoving();
                }

                @Override
                public void still() {
                    deviceStill();
                }

                @Override
                public void distance(float distance, long from, long till) {
                    ProximiioService.this.distance += distance;
                    ProximiioStorage.addTotalDistance(distance, ProximiioService.this.context);
                    if (distanceFrom == 0) {
                        distanceFrom = from;
                    }
                    distanceTill = till;
                }
            });
            geofencePositioningAllowed();
        }
    }

    /**
     * Reports moving on removal, which clears any still state in the scanner and in the speed
     * limiter.
     */
    private void destroyAccelerometer() {
        if (proximiioAccelerometer != null) {
            proximiioAccelerometer.destroy();
            proximiioAccelerometer = null;
            deviceMoving();
        }
    }

    /**
     * Keeps the accelerometer in line with the application's setting: ALWAYS, FOREGROUND (only
     * while in the foreground) or DISABLED. With no application or no BLE scan it is removed.
     */
    private void updateAccelerometer() {
        if (currentApplication == null || proximiioBLEScan == null) {
            destroyAccelerometer();
        } else {
            switch (currentApplication.getAccelerometer()) {
                case ALWAYS:
                    createAccelerometer();
                    break;
                case FOREGROUND:
                    if (foreground) {
                        createAccelerometer();
                    } else {
                        destroyAccelerometer();
                    }
                    break;
                case DISABLED:
                    destroyAccelerometer();
                    break;
            }
        }
    }

    /**
     * PDR step fixes re-enter the normal path as STEP with scanDelay true, so they skip area
     * checks and network sync but can still be published.
     */
    private void onPdrLocationUpdate(Location location) {
        Log.d(TAG, "pdr location update with bearing "+location.getBearing());
        positionUpdate(location, null, null, ProximiioGeofence.EventType.STEP, true);
    }

    /**
     * Accuracy of compass-related sensors (rotation vector, magnetic field, orientation) is
     * reported to listeners. Accelerometer and rotation vector changes are also logged.
     */
    private void onPdrSensorAccuracy(Integer sensorType, Integer accuracy) {
        if (sensorType == Sensor.TYPE_ROTATION_VECTOR || sensorType == Sensor.TYPE_MAGNETIC_FIELD || sensorType == Sensor.TYPE_ORIENTATION) {
            api.api("io.prinedex.proximiiolibrary.action.ACTION_COMPASS_ACCURACY", accuracy);
        }
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            Log.d(TAG, "accelerometer accuracy changed to " + accuracy);
        }
        else if (sensorType == Sensor.TYPE_ROTATION_VECTOR) {
            Log.d(TAG, "compass accuracy changed to " + accuracy);
        }
    }

    /**
     * Positioning is allowed unless the application enables geofence positioning and no geofence
     * is entered. If an accelerometer exists, it is told the result on every call.
     */
    private boolean geofencePositioningAllowed() {
        boolean allowed = currentApplication == null || !currentApplication.isGeofencePositioning() || !geofencesEntered.isEmpty();
        if (proximiioAccelerometer != null) {
            if (allowed) {
                proximiioAccelerometer.positioningAllowed();
            } else {
                proximiioAccelerometer.positioningProhibited();
            }
        }
        return allowed;
    }

    /**
     * Called when a device drops out of range; only the current device is cleared.
     */
    public void lostDevice(ProximiioBLEDevice device) {
        if (device == currentDevice) {
            clearCurrentDevice();
        }
    }

    /**
     * An input needs Bluetooth if the scanner already sees devices, or if the input has a device
     * filter and lies within max(2 × accuracy, 250) m of the fix. With 30 m accuracy, an input 200
     * m away counts.
     */
    private boolean bluetoothNeeded(double lat, double lon, double accuracy, ProximiioInput proximiioInput) {
        if (proximiioBLEScan != null && proximiioBLEScan.hasDevices()) {
            return true;
        }
        if (proximiioInput.getDeviceFilter() == null) {
            return false;
        }
        float[] results = new float[1];
        Location.distanceBetween(lat, lon, proximiioInput.getLat(), proximiioInput.getLon(), results);
        if (results[0] < Math.max(2 * accuracy, 250)) {
            return true;
        }
        return false;
    }

    /**
     * True if any input qualifies; the loop stops at the first one.
     */
    private boolean bluetoothNeeded(double lat, double lon, double accuracy) {
        for (ProximiioNetworkObject networkObject : inputs.values()) {
            ProximiioInput input = (ProximiioInput) networkObject;
            if (bluetoothNeeded(lat, lon, accuracy, input)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs only for beacon-enabled applications when Bluetooth is not forced, and returns false
     * otherwise. With a specific input (from objectTriggers) the scanner can only be started. With
     * no input (a native fix) the scanner is also stopped when no input is near.
     */
    private boolean checkBluetoothNeeded(double lat, double lon, double accuracy, ProximiioInput proximiioInput) {
        boolean needed = false;
        if (currentApplication != null && (currentApplication.isEddystones() || currentApplication.isIBeacons()) && !forceBluetooth) {
            needed = (proximiioInput != null) ? bluetoothNeeded(lat, lon, accuracy, proximiioInput) : bluetoothNeeded(lat, lon, accuracy);
            if (proximiioInput == null && !needed && proximiioBLEScan != null) {
                destroyBLEScan();
            } else if (needed && proximiioBLEScan == null) {
                createBLEScan();
            }
        }
        return needed;
    }

    /**
     * Turns a scan into a beacon or trilaterated fix. A full scan picks the nearest, fix-level,
     * fix-position and transitional devices and, without trilateration, publishes the best single
     * device. Then, if any chosen device is within getMaxBeaconDistance, a fix-position device
     * inside its threshold wins; otherwise trilateration runs if enabled. A scanDelay report skips
     * device selection, and is skipped entirely (apart from devicesAvailable) when it has fewer
     * devices than the last full scan.
     */
    public void evaluateDevices(Set<ProximiioBLEDevice> nearbyDevices, boolean scanDelay) {
        // Stays true through a scan-delay report only if it was already true. A null or empty full
        // scan clears it.
        devicesAvailable = nearbyDevices != null && !nearbyDevices.isEmpty() || devicesAvailable && scanDelay;

        if (currentApplication != null && nearbyDevices != null && !nearbyDevices.isEmpty() &&
                !(scanDelay && nearbyDevices.size() < lastDevices)) {
            // Reset on each evaluation. currentDevice is not reset, so a new device has to beat it
            // by a margin.
            currentFixLevelDevice = null;
            currentFixPositionDevice = null;
            currentTransitionDevice = null;
            // Floor this scan points to. Only devices on this floor may become currentDevice.
            int floorNumber = calculateAverageFloorNumber(nearbyDevices, lastType);
            if (!scanDelay) {
                // Nearest device
                for (ProximiioBLEDevice proximiioBLEDevice : nearbyDevices) {
                    if (proximiioBLEDevice.getInput() == null) {
                        continue;
                    }

                    // Transitional candidate: the closest device whose distance is within its
                    // input's transitional threshold.
                    if (proximiioBLEDevice.getInput().isTransitional() && proximiioBLEDevice.getPrivateDistance() != null && proximiioBLEDevice.getPrivateDistance() <= proximiioBLEDevice.getInput().getTransitionalThreshold()) {
                        if (currentTransitionDevice == null || currentTransitionDevice.getPrivateDistance() == null) {
                            currentTransitionDevice = proximiioBLEDevice;
                        } else if (proximiioBLEDevice.getPrivateDistance() < currentTransitionDevice.getPrivateDistance()) {
                            currentTransitionDevice = proximiioBLEDevice;
                        }
                    }

                    // A fix-position device beyond its threshold is skipped for the rest of this
                    // loop; within the threshold, the closest one is kept. Fix-level devices below
                    // are handled the same way.
                    if (proximiioBLEDevice.getInput().isFixPosition()) {
                        if (proximiioBLEDevice.getPrivateDistance() != null && proximiioBLEDevice.getPrivateDistance() <= proximiioBLEDevice.getInput().getFixPositionThreshold()) {
                            if (currentFixPositionDevice == null || currentFixPositionDevice.getPrivateDistance() == null) {
                                currentFixPositionDevice = proximiioBLEDevice;
                            } else if (proximiioBLEDevice.getPrivateDistance() < currentFixPositionDevice.getPrivateDistance()) {
                                currentFixPositionDevice = proximiioBLEDevice;
                            }
                        } else {
                            continue;
                        }
                    }

                    if (proximiioBLEDevice.getInput().isFixLevel()) {
                        if (proximiioBLEDevice.getPrivateDistance() != null && proximiioBLEDevice.getPrivateDistance() <= proximiioBLEDevice.getInput().getFixLevelThreshold()) {
                            if (currentFixLevelDevice == null || currentFixLevelDevice.getPrivateDistance() == null) {
                                currentFixLevelDevice = proximiioBLEDevice;
                            } else if (proximiioBLEDevice.getPrivateDistance() < currentFixLevelDevice.getPrivateDistance()) {
                                currentFixLevelDevice = proximiioBLEDevice;
                            }
                        } else {
                            continue;
                        }
                    }

                    // Plain devices compete for currentDevice. A missing current device, or one
                    // lacking an input or a distance, is replaced by the first plain device on the
                    // consensus floor. Otherwise a challenger on the consensus floor must win
                    // using the NEAREST or FLOOR_CHANGE multiplier, chosen by whether it shares
                    // the current device's floor. A device without a floor number counts as floor
                    // 0.
                    if (!proximiioBLEDevice.getInput().isFixPosition() && !proximiioBLEDevice.getInput().isFixLevel()) {
                        int newFloorNumber = proximiioBLEDevice.getInput().getFloor() != null && proximiioBLEDevice.getInput().getFloor().getFloorNumber() != null ?
                                proximiioBLEDevice.getInput().getFloor().getFloorNumber() : 0;

                        if ((currentDevice == null || currentDevice.getInput() == null || currentDevice.getPrivateDistance() == null) && newFloorNumber == floorNumber) {
                            currentDevice = proximiioBLEDevice;
                            continue;
                        }
                        int oldFloorNumber = currentDevice != null && currentDevice.getInput() != null && currentDevice.getInput().getFloor() != null && currentDevice.getInput().getFloor().getFloorNumber() != null ?
                                currentDevice.getInput().getFloor().getFloorNumber() : 0;
                        ProximiioFloor lastFloor = proximiioBLEDevice.getInput().getFloor();
                        int lastFloorNumber = lastFloor != null && lastFloor.getFloorNumber() != null ? lastFloor.getFloorNumber() : 0;
                        float challengerMultiplication = lastFloorNumber == oldFloorNumber ? NEAREST_DEVICE_CHALLENGER_ACCURACY_MULTIPLIER : FLOOR_CHANGE_CHALLENGER_ACCURACY_MULTIPLIER;
                        if (lastFloorNumber == floorNumber && proximiioBLEDevice.getPrivateDistance() * challengerMultiplication < currentDevice.getPrivateDistance()) {
                            currentDevice = proximiioBLEDevice;
                        }
                    }
                }

                // Remembered so that a later scan-delay report with fewer devices is ignored.
                lastDevices = nearbyDevices.size();

                ProximiioInput lastDeviceInput = currentDevice != null ? currentDevice.getInput() : null;
                // Department and floor follow the fix-level device if there is one, otherwise the
                // nearest device.
                if (currentFixLevelDevice != null || lastDeviceInput != null) {
                    checkCurrentDepartment();
                }
                // Accuracy for the single-device fix below: the nearest device's distance, or 0
                // when there is none.
                double distanceNew = currentDevice != null && currentDevice.getPrivateDistance() != null ? currentDevice.getPrivateDistance() : 0;
                if (!currentApplication.isBluetoothTrilateration()) {
                    // Single-device positioning applies only when no positioning department is set
                    // or that department accepts some beacon kind.
                    if (positioningDepartment == null || positioningDepartment.isIBeacons() || positioningDepartment.isEddystones()) {
                        if (lastDeviceInput != null && positioningDepartment != null) {
                            // Input type the positioning department does not accept
                            ProximiioInput.InputType filterType = null;
                            // If the positioning department rejects the nearest device's beacon
                            // kind, the closest accepted device from the same department or floor,
                            // within getMaxBeaconDistance, is used instead. If there is none, no
                            // beacon input remains for this fix.
                            if (!positioningDepartment.isEddystones() && lastDeviceInput.getInputType() == ProximiioInput.InputType.EDDYSTONE) {
                                filterType = ProximiioInput.InputType.EDDYSTONE;
                            } else if (!positioningDepartment.isIBeacons() && lastDeviceInput.getInputType() == ProximiioInput.InputType.IBEACON) {
                                filterType = ProximiioInput.InputType.IBEACON;
                            }
                            if (filterType != null) {
                                ProximiioBLEDevice localClosest = null;
                                for (ProximiioBLEDevice proximiioBLEDevice : getDepartmentDevices(nearbyDevices, currentDevice, filterType)) {
                                    if ((localClosest == null || proximiioBLEDevice.getPrivateDistance() < localClosest.getPrivateDistance()) && proximiioBLEDevice.getDistance() < currentApplication.getMaxBeaconDistance()) {
                                        localClosest = proximiioBLEDevice;
                                    }
                                }
                                if (localClosest != null) {
                                    lastDeviceInput = localClosest.getInput();
                                    distanceNew = localClosest.getPrivateDistance();
                                } else {
                                    lastDeviceInput = null;
                                }
                            }
                        }
                        // Of the nearest device and the fix-position device, the closer one
                        // publishes. Either one is used alone when the other is missing.
                        ProximiioBLEDevice positionDevice;
                        if (lastDeviceInput == null && currentFixPositionDevice != null) {
                            positionDevice = currentFixPositionDevice;
                        } else if (lastDeviceInput != null && currentFixPositionDevice == null) {
                            positionDevice = currentDevice;
                        } else if (lastDeviceInput != null) {
                            positionDevice = currentDevice.getPrivateDistance() != null && currentDevice.getPrivateDistance() < currentFixPositionDevice.getPrivateDistance() ? currentDevice : currentFixPositionDevice;
                        } else {
                            positionDevice = null;
                        }
                        if (positionDevice != null && positionDevice.getInput() != null) {
                            ProximiioInput positionInput = positionDevice.getInput();
                            positionUpdate(positionInput.getLat(), positionInput.getLon(), distanceNew, positionInput, null, ProximiioGeofence.EventType.BEACON, false);
                        }
                    }
                }
            }

            // Stops unless at least one chosen device is within the application's maximum beacon
            // distance.
            if (!((currentDevice != null && currentDevice.getPrivateDistance() != null && currentDevice.getPrivateDistance() < currentApplication.getMaxBeaconDistance()) ||
                    currentFixPositionDevice != null && currentFixPositionDevice.getPrivateDistance() < currentApplication.getMaxBeaconDistance() ||
                    (currentFixLevelDevice != null && currentFixLevelDevice.getPrivateDistance() < currentApplication.getMaxBeaconDistance()))
            ) {
                return;
            }

            // A fix-position device inside its threshold pins the fix to its input, with accuracy
            // distance × 1.1. This branch also runs on scan-delay reports.
            if (currentFixPositionDevice != null && currentFixPositionDevice.getInput() != null &&
                    currentFixPositionDevice.getPrivateDistance() != null && currentFixPositionDevice.getPrivateDistance() < currentFixPositionDevice.getInput().getFixPositionThreshold()) {
                ProximiioInput proximiioInput = currentFixPositionDevice.getInput();
                positionUpdate(proximiioInput.getLat(), proximiioInput.getLon(), currentFixPositionDevice.getPrivateDistance() * TRILATERATION_ACCURACY_MULTIPLIER, proximiioInput, null, ProximiioGeofence.EventType.BEACON, scanDelay);
            } else if (currentDevice != null && currentDevice.getInput() != null && currentDevice.getPrivateDistance() != null && currentApplication.isBluetoothTrilateration()) {
                // Trilaterates over devices from the nearest device's department or floor, limited
                // by the department's maximum input spread.
                if (positioningDepartment == null || positioningDepartment.isEddystones() || this.positioningDepartment.isIBeacons()) {

                    ArrayList<double[]> importantCoords = new ArrayList<>();

                    // filterType names the beacon kind to drop: Eddystones when the department
                    // does not accept them, otherwise iBeacons when those are not accepted. With
                    // no department, null keeps both kinds.
                    ProximiioInput.InputType filterType = null;
                    if (positioningDepartment != null) {
                        if (!positioningDepartment.isEddystones()) {
                            filterType = ProximiioInput.InputType.EDDYSTONE;
                        } else if (!positioningDepartment.isIBeacons()) {
                            filterType = ProximiioInput.InputType.IBEACON;
                        }
                    }
                    Set<ProximiioBLEDevice> devices = filterDevicesInTrilaterationRange(getDepartmentDevices(nearbyDevices, currentDevice, filterType));
                    // i counts outer devices, and the inner loop stops once j passes i, so each
                    // unordered pair of distinct devices is used once. For devices A, B and C the
                    // pairs are B–A, C–A and C–B. This relies on the set iterating in the same
                    // order both times.
                    int i = 0;

                    //calculate partial location for all device pairs
                    for (ProximiioBLEDevice device1 : devices) {
                        int j = 0;
                        for (ProximiioBLEDevice device2 : devices) {
                            j++;
                            if (j > i) {
                                break;
                            }

                            ProximiioInput proximiioInput1 = device1.getInput();
                            ProximiioInput proximiioInput2 = device2.getInput();

                            if (proximiioInput1 == null || proximiioInput2 == null) {
                                continue;
                            }

                            double proximiioInputLon1 = proximiioInput1.getLon();
                            double proximiioInputLat1 = proximiioInput1.getLat();
                            double distance1 = device1.getPrivateDistance();

                            double proximiioInputLon2 = proximiioInput2.getLon();
                            double proximiioInputLat2 = proximiioInput2.getLat();
                            double distance2 = device2.getPrivateDistance();

                            float[] results = new float[3];
                            Location.distanceBetween(proximiioInputLat1, proximiioInputLon1, proximiioInputLat2, proximiioInputLon2, results);              //calculate distance to input2

                            // The pair's point lies on the line from input 1 toward input 2, at
                            // the fraction d1/(d1 + d2). Inputs 8 m apart with d1 = 2 m and d2 = 6
                            // m give a point 2 m from input 1.
                            double distance3 = results[0];                  //distance between inputs
                            double distance1compared = distance1 / (distance1 + distance2);

                            double offset = distance3 * distance1compared;
                            // Averages the initial and final bearings returned by distanceBetween
                            // to get the direction from input 1 to input 2; across ±180 the mean
                            // turns by 180.
                            double bearing = Math.toRadians((results[1]+results[2])*0.5 + (Math.abs(results[1]-results[2]) > 180 ? 180 : 0));
                            double latOffset = Math.cos(bearing) * offset;
                            double lonOffset = Math.sin(bearing) * offset;

                            // A pair containing a close device weighs more: the weight is
                            // 1/min(d1, d2), so the example above weighs 0.5.
                            double weight = 1/Math.min(distance1, distance2);

                            // Converts metres to degrees at about 111 111 m per degree of
                            // latitude. Longitude degrees are scaled by cos(latitude) of input 1.
                            double latDiff = latOffset/111111.0; //lat meter diff to lat coordinate [deg]
                            double lonDiff = lonOffset/(Math.cos(Math.toRadians(proximiioInputLat1))*111111.0);//lon meter diff to lon coordinate [deg]
                            importantCoords.add(new double[]{latDiff + proximiioInputLat1, lonDiff + proximiioInputLon1, weight});
                        }
                        i++;
                    }

                    // A single device forms no pairs, so its own input is used, weighted
                    // 1/distance.
                    if (devices.size() == 1) {
                        ProximiioBLEDevice device = devices.iterator().next();

                        if (device.getInput() != null) {
                            importantCoords.add(new double[]{device.getInput().getLat(), device.getInput().getLon(), 1/device.getPrivateDistance()});
                        }
                    }

                    // The last AlriRex fix adds a fixed weight of 0.2 so that it pulls the
                    // estimate gently. 0,0 means no fix has been stored.
                    if (currentApplication.isAlriRex() && (lastAlriRexLat != 0 || lastAlriRexLon != 0)) {
                        importantCoords.add(new double[]{lastAlriRexLat, lastAlriRexLon, 0.2f});
                    }

                    // Weighted mean of all points. A pair point at lat 10.0 with weight 0.5 and an
                    // AlriRex point at lat 10.7 with weight 0.2 give (5.0 + 2.14) / 0.7 = 10.2.
                    if (!importantCoords.isEmpty()) {
                        double weightSum = 0;
                        for (double[] coords : importantCoords) {
                            weightSum += coords[2];
                        }
                        double newLat = 0;

                        for (double[] coords : importantCoords) {
                            double weight = coords[2]/weightSum;
                            newLat += coords[0]*weight;
                        }
                        double lonSum = 0;
                        for (double[] coords : importantCoords) {
                            double weight = coords[2]/weightSum;
                            lonSum += coords[1]*weight;
                        }

                        // Reported as BEACON when one device produced the only point, otherwise as
                        // TRILATERATED. The accuracy is the nearest device's distance × 1.1.
                        positionUpdate(newLat, lonSum, currentDevice.getPrivateDistance() * TRILATERATION_ACCURACY_MULTIPLIER, currentDevice.getInput(), devices, devices.size() == 1 && importantCoords.size() == 1 ? ProximiioGeofence.EventType.BEACON : ProximiioGeofence.EventType.TRILATERATED, scanDelay);
                    }
                }
            }
        }
    }

    /**
     * Keeps devices whose input lies within the current department's
     * getTrilaterationMaxInputDistance of the nearest device's input, measured in metres with
     * Turf. The set is returned as is when there is no current device, no input, no department, or
     * no positive limit.
     */
    private Set<ProximiioBLEDevice> filterDevicesInTrilaterationRange(Set<ProximiioBLEDevice> lastNearbyDevices) {
        if (currentDevice == null || currentDevice.getInput() == null || currentDepartment == null || currentDepartment.getTrilaterationMaxInputDistance() == null || currentDepartment.getTrilaterationMaxInputDistance() <= 0)
            return lastNearbyDevices;

        Set<ProximiioBLEDevice> res = new HashSet<ProximiioBLEDevice>();
        Point currentDevicePoint = Point.fromLngLat(currentDevice.getInput().getLon(), currentDevice.getInput().getLat());

        for (ProximiioBLEDevice d: lastNearbyDevices) {
            if (d.getInput() == null)
                continue;

            Point dPoint = Point.fromLngLat(d.getInput().getLon(), d.getInput().getLat());

            double distance = TurfMeasurement.distance(dPoint, currentDevicePoint, "meters");
            // Written as a negated <= so that a NaN distance is dropped as well.
            if (!(distance <= currentDepartment.getTrilaterationMaxInputDistance()))
                continue;

            res.add(d);
        }

        return res;
    }

    /**
     * Limits candidates to the nearest device's department when that department is exclusive for
     * trilateration, and otherwise to the department's floor. The set is returned unchanged when
     * the nearest device or its input is missing, the input has no department, or an exclusive
     * department has no parent.
     */
    private Set<ProximiioBLEDevice> getDepartmentDevices(Set<ProximiioBLEDevice> nearbyDevices, ProximiioBLEDevice nearest, ProximiioInput.InputType filterType) {
        if (nearest == null || nearest.getInput() == null)
            return nearbyDevices;

        ProximiioDepartment department = (ProximiioDepartment) nearest.getInput().getParent();
        if (department == null || (department.isExclusiveTrilateration() && department.getParent() == null))
            return nearbyDevices;

        // Depth 1 compares each input's department, and depth 2 compares the department's parent.
        return filterDevicesByParent(nearbyDevices, department.isExclusiveTrilateration() ? department : department.getParent(), department.isExclusiveTrilateration() ? 1 : 2, filterType);
    }

    /**
     * Returns a new set of devices that have a real distance and an input whose ancestor at
     * parentIndex matches parent. Fix-position devices, fix-level devices and devices of
     * filterType are left out.
     */
    private Set<ProximiioBLEDevice> filterDevicesByParent(Set<ProximiioBLEDevice> nearbyDevices, ProximiioNetworkObject parent, int parentIndex, ProximiioInput.InputType filterType) {
        Set<ProximiioBLEDevice> devices = new HashSet<ProximiioBLEDevice>(nearbyDevices.size());
        for (ProximiioBLEDevice device : nearbyDevices) {
            if ((device.getInput() != null && device.getInput().isFixPosition()) || (device.getInput() != null && device.getInput().isFixLevel())) {
                continue;
            }

            // Skip devices without distances
            if (!device.actuallyHasDistance())
                continue;

            ProximiioInput input = device.getInput();

            if (input == null)
                continue;

            ProximiioNetworkObject[] inputParents = input.getParents(parentIndex);

            if (inputParents[parentIndex - 1] != parent)
                continue;

            if (filterType != null && device.getType() == filterType)
                continue;

            devices.add(device);
        }
        return devices;
    }

    /**
     * Also clears the speed-limiter origin and the device count, so the next beacon fix is not
     * limited and the next scan-delay report is not dropped.
     */
    public void clearCurrentDevice() {
        currentDevice = null;
        lastDeviceLat = 0;
        lastDeviceLon = 0;
        lastDevices = 0;
    }

    /**
     * Runs the service in the foreground with a notification when the mode is ENABLED, or REQUIRED
     * on API 26+. The channel and the notification are only built on API 26+, and on API 29+ the
     * location service type is declared. Any other mode leaves the foreground state and removes
     * its notification.
     */
    private void updateOptions(ProximiioOptions options) {
        Log.d(TAG, "updateOptions "+options.getNotificationMode());
        if ((options.getNotificationMode() == ProximiioOptions.NotificationMode.REQUIRED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ||
                (options.getNotificationMode() == ProximiioOptions.NotificationMode.ENABLED)) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            PendingIntent pendingIntent = PendingIntent.getActivity(context, SDK_INTENT_ID, intent, PendingIntent.FLAG_IMMUTABLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    NotificationChannel channel = new NotificationChannel(SDK_CHANNEL_ID,
                            options.getNotificationChannelName(),
                            NotificationManager.IMPORTANCE_LOW);
                    channel.setDescription(options.getNotificationChannelDescription());
                    channel.setGroup(options.getNotificationGroupID());
                    notificationManager.createNotificationChannel(channel);
                }

                Notification notification = new NotificationCompat.Builder(context, SDK_CHANNEL_ID)
                        .setContentIntent(pendingIntent)
                        .setContentTitle(options.getNotificationTitle())
                        .setContentText(options.getNotificationText())
                        .setSmallIcon(options.getNotificationIcon())
                        .build();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(SDK_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                } else {
                    startForeground(SDK_NOTIFICATION_ID, notification);
                }
            }
        } else {
            stopForeground(true);
        }
    }

    /**
     * Selects the application with this ID if it is known, and reports whether it was found.
     */
    public boolean matchAppID(String id, String businessKey) {
        ProximiioApplication proximiioApplication = applications.get(id);
        if(proximiioApplication != null) {
            setCurrentApplication(proximiioApplication);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares a key with the stored token: NEW_KEY when nothing is stored, otherwise SAME or
     * DIFFERENT.
     */
    public LoginKeyStatus previousLogin(String token) {
        String storedToken = ProximiioStorage.getToken(context);
        if (storedToken == null) {
            return LoginKeyStatus.NEW_KEY;
        }
        if (token.equals(storedToken)) {
            return LoginKeyStatus.SAME;
        }
        return LoginKeyStatus.DIFFERENT;
    }

    /**
     * Records the change time so that positionUpdateInternal ramps the speed limit from the still
     * value up to the moving value over 5 s.
     */
    private void deviceMoving() {
        if (proximiioBLEScan != null) {
            proximiioBLEScan.setDeviceStill(false);
        }
        deviceStill = false;
        deviceStillChangeTimer = System.nanoTime();
        api.api("io.prinedex.proximiiolibrary.action.DEVICE_MOVING");
    }

    /**
     * After this, the ramp runs the other way: from 1.5 m/s down to 0.1 m/s over 5 s.
     */
    private void deviceStill() {
        if (proximiioBLEScan != null) {
            proximiioBLEScan.setDeviceStill(true);
        }
        deviceStill = true;
        deviceStillChangeTimer = System.nanoTime();
        api.api("io.prinedex.proximiiolibrary.action.DEVICE_STILL");
    }

    /**
     * Picks the floor this scan points to. Per floor, it sums each device's distance sample count
     * and counts devices, skipping devices without a floor number and fix-position devices. The
     * floor with the most samples wins. For a NATIVE call on floor 0, the current floor starts
     * with 3 samples and 1 device, so another floor needs 4 samples to win. The device count
     * decides only when no floor has samples and there is no head start.
     */
    private int calculateAverageFloorNumber(Set<ProximiioBLEDevice> devices, ProximiioGeofence.EventType type) {
        HashMap<Integer, Integer> averageFloorNumbers = new HashMap<>();
        HashMap<Integer, Integer> averageFloorDevices = new HashMap<>();
        HashMap<Integer, ArrayList<Double>> averageFloorDistances = new HashMap<>();
        int strongestCount = 0;
        int floorNumber = 0;
        int mostDevicesCount = 0;
        int mostDevicesFloorNumber = 0;
        for (ProximiioBLEDevice proximiioBLEDevice : devices) {
            if (proximiioBLEDevice.getInput() == null || proximiioBLEDevice.getInput().getFloor() == null || proximiioBLEDevice.getInput().getFloor().getFloorNumber() == null) {
                continue;
            }
            if (proximiioBLEDevice.getInput().isFixPosition()) {
                continue;
            }
            int proximiioBLEDeviceFloorNumber = proximiioBLEDevice.getInput().getFloor().getFloorNumber();
            if (averageFloorNumbers.containsKey(proximiioBLEDeviceFloorNumber)) {
                int newCount = averageFloorNumbers.get(proximiioBLEDeviceFloorNumber) + proximiioBLEDevice.getDistances().size();

                averageFloorNumbers.put(proximiioBLEDeviceFloorNumber, newCount);
                averageFloorDevices.put(proximiioBLEDeviceFloorNumber, averageFloorDevices.get(proximiioBLEDeviceFloorNumber) + 1);
                averageFloorDistances.get(proximiioBLEDeviceFloorNumber).add(proximiioBLEDevice.getDistance());
            } else {
                averageFloorNumbers.put(proximiioBLEDeviceFloorNumber, proximiioBLEDevice.getDistances().size());
                averageFloorDevices.put(proximiioBLEDeviceFloorNumber, 1);
                ArrayList<Double> distanceList = new ArrayList<>();
                distanceList.add(proximiioBLEDevice.getDistance());
                averageFloorDistances.put(proximiioBLEDeviceFloorNumber, distanceList);
            }
        }

        int currentFloorNumber = currentFloor != null && currentFloor.getFloorNumber() != null ? currentFloor.getFloorNumber() : 0;
        strongestCount = currentFloorNumber == 0 && type == ProximiioGeofence.EventType.NATIVE ? 3 : 0;
        floorNumber = currentFloorNumber;

        mostDevicesCount = currentFloorNumber == 0 && type == ProximiioGeofence.EventType.NATIVE ? 1 : 0;
        mostDevicesFloorNumber = currentFloorNumber;

        for (Map.Entry<Integer, Integer> entry : averageFloorNumbers.entrySet()) {
            if (entry.getValue() > strongestCount) {
                strongestCount = entry.getValue();
                floorNumber = entry.getKey();
            }
        }

        for (Map.Entry<Integer, Integer> entry : averageFloorDevices.entrySet()) {
            if (entry.getValue() > mostDevicesCount) {
                mostDevicesCount = entry.getValue();
                mostDevicesFloorNumber = entry.getKey();
            }
        }

        int proposedFloorNumber = strongestCount > 0 ? floorNumber : mostDevicesFloorNumber;

        int resultFloorNumber;
        // A NATIVE call takes a new proposal only when it repeats. With current floor 2, a NATIVE
        // call proposing 3 returns 2, and the next NATIVE call proposing 3 again returns 3.
        if (type == ProximiioGeofence.EventType.NATIVE && lastProposedFloorNumber != proposedFloorNumber) {
            resultFloorNumber = currentFloor != null && currentFloor.getFloorNumber() != null ? currentFloor.getFloorNumber() : 0;
        } else {
            resultFloorNumber = proposedFloorNumber;
        }

        lastProposedFloorNumber = proposedFloorNumber;
        return resultFloorNumber;
    }

    /**
     * Shorthand for callers without an input or device set; it is never treated as a scan-delay
     * report.
     */
    public void positionUpdate(double lat, double lon, double accuracy, ProximiioGeofence.EventType type) {
        positionUpdate(lat, lon, accuracy, null, null, type, false);
    }

    public void positionUpdate(double lat, double lon, double accuracy, ProximiioInput proximiioInput, Set<ProximiioBLEDevice> usedDevices, ProximiioGeofence.EventType type, boolean scanDelay) {
        Location location = new Location("proximiio");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy((float) accuracy);
        positionUpdate(location, proximiioInput, usedDevices, type, scanDelay);
    }

    /**
     * Smallest angle between two bearings in degrees. For 350 and 10, |10 − 350| = 340, which
     * folds to 20.
     */
    public static float angleDifference(float a1, float a2)
    {
        float diff = Math.abs(a2 - a1) % 360.0f;
        return diff > 180.0f ? 360.0f - diff : diff;
    }

    /**
     * Non-step fixes get a bearing measured from the previous published location. A turn of 90° or
     * more from the previous raw bearing keeps the old bearing for this fix, so a single jumpy fix
     * does not flip the heading. Step fixes keep the bearing they arrive with.
     */
    private void injectLocationBearing(Location location, ProximiioGeofence.EventType type) {
        if (lastLocation != null && type != ProximiioGeofence.EventType.STEP) {
            float bearingNew = lastLocation.bearingTo(location);
            if (lastLocationBearing != null) {
                float diff = angleDifference(lastLocationBearing, bearingNew);
                boolean isSmooth = diff < 90.0f;
                location.setBearing(isSmooth ? bearingNew : lastLocationBearing);
            } else {
                location.setBearing(bearingNew);
            }
            lastLocationBearing = bearingNew;
        }
    }

    /**
     * Every published Location carries the name of its source type in its extras.
     */
    private void injectLocationType(Location location, ProximiioGeofence.EventType type) {
        if (location.getExtras() == null) {
            location.setExtras(new Bundle());
        }
        location.getExtras().putString("io.prinedex.proximiiolibrary.type", type.name());
    }

    /**
     * Adds a map from input ID to distance for the devices used, so listeners can see which inputs
     * produced the fix.
     */
    private void injectLocationInputs(Location location, Set<ProximiioBLEDevice> inputs) {
        if (inputs != null && !inputs.isEmpty()) {
            if (location.getExtras() == null) {
                location.setExtras(new Bundle());
            }
            HashMap<String, Double> inputDistances = new HashMap<>();
            for (ProximiioBLEDevice proximiioBLEDevice : inputs) {
                if (proximiioBLEDevice.getInput() != null) {
                    inputDistances.put(proximiioBLEDevice.getInput().getID(), proximiioBLEDevice.getPrivateDistance());
                }
            }
            location.getExtras().putSerializable("io.prinedex.proximiiolibrary.inputs", inputDistances);
        }
    }

    /**
     * Marks the fix transitional when the transitional device is within its threshold and the fix
     * lies within 3 × that threshold of the device's input; with no device the flag is false.
     * deviceMoving is added only while an accelerometer exists.
     */
    private void injectLocationTransitionalBeacon(Location location, ProximiioBLEDevice device) {
        if (location.getExtras() == null) {
            location.setExtras(new Bundle());
        }
        ProximiioInput input = device != null ? device.getInput() : null;
        Double distance = device != null ? device.getPrivateDistance() : null;
        Location deviceLocation = new Location("");
        deviceLocation.setLatitude(input != null ? input.getLat() : 0);
        deviceLocation.setLongitude(input != null ? input.getLon() : 0);
        double dist = location.distanceTo(deviceLocation);
        boolean transitional = input != null && distance != null && distance <= input.getTransitionalThreshold() && dist <= input.getTransitionalThreshold() * 3;
        location.getExtras().putBoolean("io.prinedex.proximiiolibrary.transitional", transitional);
        if (proximiioAccelerometer != null) {
            location.getExtras().putBoolean("io.prinedex.proximiiolibrary.deviceMoving", !deviceStill);
        }
    }

    /**
     * Publishes a PDR-adjusted fix.
     */
    private void fixStepLocation(Location location, ProximiioGeofence.EventType type) {
        newPositionDetermined(location, type);
    }

    /**
     * Entry point for fixes. It adds bearing, type, used inputs and the transitional flag. If
     * route snapping is on and the input is not fix-position, processing continues asynchronously
     * with the snapped location. Fixes from a fix-position input are marked with
     * io.prinedex.fixedPosition and continue unsnapped.
     */
    public void positionUpdate(Location location, ProximiioInput proximiioInput, Set<ProximiioBLEDevice> usedDevices, ProximiioGeofence.EventType type, boolean scanDelay) {
        injectLocationBearing(location, type);
        injectLocationType(location, type);
        injectLocationInputs(location, usedDevices);
        injectLocationTransitionalBeacon(location, currentTransitionDevice);
        if (routeSnappingEnabled && (proximiioInput == null || !proximiioInput.isFixPosition())) {
            routeSnapping.getSnappedPosition(location, currentFloor != null ? currentFloor.getFloorNumber() : null, location1 -> {
                positionUpdateInternal(location1, proximiioInput, usedDevices, type, scanDelay);
                return null;
            });
        } else {
            if (proximiioInput != null && proximiioInput.isFixPosition()) {
                if (location.getExtras() == null) {
                    location.setExtras(new Bundle());
                }
                location.getExtras().putBoolean("io.prinedex.fixedPosition", true);
            }
            positionUpdateInternal(location, proximiioInput, usedDevices, type, scanDelay);
        }
    }

    /**
     * Filters a fix by source and state, updates areas and the network sync, and publishes through
     * PdrManager. Order matters here: timers and last-position fields are updated before the area
     * checks, privacy zones are checked before geofences, and nothing is published while a privacy
     * zone is entered.
     */
    public void positionUpdateInternal(Location location, ProximiioInput proximiioInput, Set<ProximiioBLEDevice> usedDevices, ProximiioGeofence.EventType type, boolean scanDelay) {
        if (stepDetectionOnly && type != ProximiioGeofence.EventType.STEP) {
            return;
        }

        // Before loading completes, the fix is stored for itemsLoaded to replay. It is processed
        // further only during temporary remote-mode locationing.
        if (initStatus != InitStatus.DONE) {
            lastLat = location.getLatitude();
            lastLon = location.getLongitude();
            lastAccuracy = location.getAccuracy();
            lastType = type;
            updatePositionWhenLoaded = true;
            if (!tempLocationing) {
                return;
            }

        }

        // A CUSTOM fix starts a 10 s window during which fixes of other types return here.
        if (type == ProximiioGeofence.EventType.CUSTOM) {
            customPositionTimer = System.nanoTime();
        } else if (((System.nanoTime() - customPositionTimer) / 1000000000l < CUSTOM_POSITION_DURATION)) {
            return;
        }

        // Set when a bluetooth position repeats the previous one with nothing else changed
        boolean samePosition = false;

        // Per-source handling. BEACON has no break, so once it passes its own check it continues
        // into the TRILATERATED/CUSTOM case.
        switch (type) {
            case ALRIREX:
                lastAccuracy = location.getAccuracy();
                // Each AlriRex or beacon-family fix pushes the native restart back by the
                // application's activation time.
                setNativeIgnore(currentApplication != null ? currentApplication.getNativeActivationTime() : NATIVE_POSITION_UPDATE_TIME * 1000);
                // A repeated identical AlriRex fix is dropped unless the native state or the
                // areas changed since. Active trilateration takes priority over AlriRex.
                if (location.getLatitude() == lastAlriRexLat && location.getLongitude() == lastAlriRexLon && !nativeUpdated && !areasUpdated) {
                    return;
                }
                lastAlriRexLat = location.getLatitude();
                lastAlriRexLon = location.getLongitude();
                if (isTrilaterationActive()) {
                    return;
                }
                break;
            case STEP:
                // Step fixes are dropped while the last fix was native.
                if (lastType == ProximiioGeofence.EventType.NATIVE) {
                    return;
                }
                break;
            case BEACON:
                // With trilateration on, a single-beacon fix that follows a native fix is dropped.
                if (lastType == ProximiioGeofence.EventType.NATIVE && currentApplication != null && currentApplication.isBluetoothTrilateration()) {
                    return;
                }
            case TRILATERATED:
            case CUSTOM:
                lastAccuracy = location.getAccuracy();
                setNativeIgnore(currentApplication != null ? currentApplication.getNativeActivationTime() : NATIVE_POSITION_UPDATE_TIME * 1000);
                samePosition = location.getLatitude() == lastDeviceLat && location.getLongitude() == lastDeviceLon && !nativeUpdated && !areasUpdated;
                if (!samePosition) {
                    long now = System.nanoTime();
                    // Speed limit. It needs a previous beacon fix and timestamp. If the jump is
                    // under 100 m and faster than the allowed speed, the fix is pulled back along
                    // the line. Example: moving for over 5 s, a 6 m jump in 2 s is 3 m/s against a
                    // limit of 1.5 m/s, a ratio of 0.5, so the fix lands 3 m from the last one.
                    if (bluetoothPositionTimer != 0 && lastDeviceLat != 0 && lastDeviceLon != 0) {
                        double diff = (now - bluetoothPositionTimer) / 1000000000.0;

                        float[] bluetoothDistance = new float[1];
                        Location.distanceBetween(lastDeviceLat, lastDeviceLon, location.getLatitude(), location.getLongitude(), bluetoothDistance);
                        if (bluetoothDistance[0] < BLUETOOTH_POSITION_MAX_MOVEMENT_FILTERED) {
                            double speed = bluetoothDistance[0] / diff;
                            // Ramp example: 2 s after turning still, rampTime becomes 0.4 and
                            // maxSpeed = 1.5 + (0.1 − 1.5) × 0.4 = 0.94 m/s.
                            double rampTime = (now - deviceStillChangeTimer)/1000000000.0;
                            double maxSpeed;
                            if (rampTime < BLUETOOTH_POSITION_FILTER_RAMP_TIME) {
                                rampTime /= BLUETOOTH_POSITION_FILTER_RAMP_TIME;
                                maxSpeed = deviceStill ? BLUETOOTH_POSITION_MAX_MOVEMENT_SPEED : BLUETOOTH_POSITION_MIN_MOVEMENT_SPEED;
                                maxSpeed += ((deviceStill ? BLUETOOTH_POSITION_MIN_MOVEMENT_SPEED : BLUETOOTH_POSITION_MAX_MOVEMENT_SPEED) - maxSpeed) * (rampTime);
                            } else {
                                maxSpeed = deviceStill ? BLUETOOTH_POSITION_MIN_MOVEMENT_SPEED : BLUETOOTH_POSITION_MAX_MOVEMENT_SPEED;
                            }
                            double ratio = maxSpeed / speed;
                            if (ratio < 1.0) {
                                location.setLatitude(lastDeviceLat + (location.getLatitude() - lastDeviceLat) * ratio);
                                location.setLongitude(lastDeviceLon + (location.getLongitude() - lastDeviceLon) * ratio);
                            }
                        }
                    }
                    // The limited position becomes the origin for the next fix.
                    bluetoothPositionTimer = now;
                    lastDeviceLat = location.getLatitude();
                    lastDeviceLon = location.getLongitude();
                }
                break;
            case NATIVE:
                // Regular native handling. During temporary remote locationing the fix only seeds
                // the database update below.
                if (!tempLocationing) {
                    long now = System.nanoTime();
                    // Bad-accuracy filter: a fix of 50 m or worse within 90 s of the last accepted
                    // native fix is dropped, unless areas changed or the last update was not
                    // native.
                    if (!areasUpdated && nativeUpdated && location.getAccuracy() >= NATIVE_BAD_ACCURACY && (now - nativeBadAccuracyTimer) / 1000000000l < NATIVE_BAD_ACCURACY_IGNORE_TIME) {
                        return;
                    }
                    nativeBadAccuracyTimer = now;

                    // May start or stop the BLE scan, depending on which inputs are near.
                    boolean bluetoothNeeded = checkBluetoothNeeded(location.getLatitude(), location.getLongitude(), location.getAccuracy(), null);
                    // With input position checking on, the scanner verifies inputs around the fix.
                    // If devices are being seen, the native fix yields to them.
                    if (proximiioBLEScan != null && currentApplication != null && currentApplication.isInputPositionCheck()) {
                        proximiioBLEScan.checkInputPositions(location.getLatitude(), location.getLongitude(), location.getAccuracy(), currentApplication);
                        if (devicesAvailable) {
                            return;
                        }
                    }
                    // Leaving beacon range clears the department, and with it the positioning
                    // department.
                    if (!bluetoothNeeded && positioningDepartment != null) {
                        changeDepartment(null, true);
                    }
                    // Native fixes are used only when no positioning department is set or the
                    // department allows native positioning. The floor is set only when no current
                    // device exists.
                    if (positioningDepartment == null || positioningDepartment.isNativePositioning()) {
                        // With no current beacon, the floor comes from AlriRex floor plans if
                        // possible, otherwise from the nearest place.
                        if (currentDevice == null && (currentApplication == null || !currentApplication.isAlriRex() || !changeFloorToNearestAlriRexFloor(location.getLatitude(), location.getLongitude(), location.getAccuracy(), type))) {
                            ProximiioFloor floor = getNearestFloor(location.getLatitude(), location.getLongitude(), location.getAccuracy());
                            changeFloor(floor, location.getLatitude(), location.getLongitude(), (double) location.getAccuracy(), null, type, null, null, false, false, true);
                        }
                    } else {
                        return;
                    }
                    break;
                }
                // Temporary remote locationing: once the database is not loading, this native fix
                // asks it to update around this position and ends the mode. No fix is published.
                if (!proximiioDatabase.isLoading()){
                    proximiioDatabase.update(location.getLatitude(), location.getLongitude());
                    tempLocationing = false;
                }
                return;
            default:
                break;
        }
        // Scan-delay reports skip area checks and network sync, but they can still be published
        // below.
        if (!scanDelay) {
            if (type == ProximiioGeofence.EventType.NATIVE) {
                lastAccuracy = location.getAccuracy();
                nativeUpdated = true;
            } else {
                nativeUpdated = false;
            }
            // Privacy zones are checked first; geofences are checked only when none is entered.
            checkAreas(nullFloorPrivacyZones, ProximiioNetworkObject.ObjectType.PRIVACY_ZONES, location.getLatitude(), location.getLongitude(), (double) location.getAccuracy(), type, proximiioInput, usedDevices);
            areasUpdated = false;
            if (privacyZonesNotEntered()) {
                checkAreas(nullFloorAreas, ProximiioNetworkObject.ObjectType.GEOFENCES, location.getLatitude(), location.getLongitude(), (double) location.getAccuracy(), type, proximiioInput, usedDevices);
                boolean geofenceProcessingAllowed = geofencePositioningAllowed();
                if (!samePosition && geofenceProcessingAllowed) {
                    // Distance from the last synced position, which is 0,0 before the first sync.
                    float[] results = new float[1];
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(), lastSyncedLat, lastSyncedLon, results);

                    long now = System.nanoTime();
                    // Native fixes sync at most once every 30 s; other types are not throttled
                    // here.
                    if (type != ProximiioGeofence.EventType.NATIVE || (now - nativePositionUpdateTimer) / 1000000000l >= NATIVE_POSITION_UPDATE_TIME) {
                        nativePositionUpdateTimer = now;
                        // Movement is compared with both the new and the last synced accuracy, so
                        // an improved fix can still trigger a sync. AlriRex syncs after any 1
                        // m move.
                        boolean allowUpdate = results[0] >= Math.max(location.getAccuracy() * ACCURACY_MULTIPLIER_CLOUD_UPDATE_TRIGGER, MIN_CLOUD_UPDATE_TRIGGER) ||
                                results[0] >= Math.max(lastSyncedAccuracy * ACCURACY_MULTIPLIER_CLOUD_UPDATE_TRIGGER, MIN_CLOUD_UPDATE_TRIGGER) ||
                                (type == ProximiioGeofence.EventType.ALRIREX && results[0] >= ALRIREX_CLOUD_UPDATE_TRIGGER);
                        if (allowUpdate) {
                            lastSyncedLat = location.getLatitude();
                            lastSyncedLon = location.getLongitude();
                            lastSyncedAccuracy = location.getAccuracy();
                            Float distance = null;
                            Float totalDistance = null;
                            Long from = null;
                            Long till = null;
                            // Walked distance is attached only when the accelerometer reported
                            // some and both time bounds are set; the counters then restart.
                            if (this.distance != 0 && distanceFrom != 0 && distanceTill != 0) {
                                distance = this.distance;
                                totalDistance = ProximiioStorage.getTotalDistance(context);
                                from = this.distanceFrom;
                                till = this.distanceTill;
                                this.distance = 0;
                                this.distanceFrom = 0;
                                this.distanceTill = 0;
                            }
                            proximiioNetwork.setPosition(location.getLatitude(), location.getLongitude(), location.getAccuracy(), type, currentFloor, currentDepartment, usedDevices, null, distance, totalDistance, from, till);
                        }
                    }
                }
            }
            // In remote mode with an incomplete database, each new position asks the database to
            // check for data around it.
            if (!samePosition && currentApplication != null && currentApplication.isRemoteMode() && !ProximiioStorage.getDatabaseComplete(context)) {
                proximiioDatabase.checkUpdate(location.getLatitude(), location.getLongitude());
            }
        }
        // No position is published while inside a privacy zone.
        if (!privacyZonesNotEntered()) {
            return;
        }
        // With a fix-position device active, PDR still sees the fix but the raw fix is published.
        // Otherwise the PDR result is published, and a null result suppresses it.
        if (currentFixPositionDevice != null) {
            pdrManager.evaluateLocation(location, type);
            newPositionDetermined(location, type);
        } else {
            Location pdrLocation = pdrManager.evaluateLocation(location, type);
            if (pdrLocation == null) {
                return;
            }
            // Snap to route if route snapping is enabled
            if (routeSnappingEnabled && routeSnapping != null) {
                // Snapping is asynchronous: PDR is corrected with the snapped fix before that fix
                // is published, and this method returns before either happens.
                routeSnapping.getSnappedPosition(pdrLocation, currentFloor == null ? null : currentFloor.getFloorNumber(), location1 -> {
                    // Update PDR with snapped location
                    pdrManager.extUpdatePdrFix(location1, type);
                    // Update location with snapped coordinates
                    fixStepLocation(location1, type);
                    return null;
                });
                return;
            }
            pdrManager.extUpdatePdrFix(pdrLocation, type);
            fixStepLocation(pdrLocation, type);
        }
    }

    /**
     * Used only when the current floor has no AlriRex plan. Returns whether the floor now has
     * one.
     */
    private boolean changeFloorToNearestAlriRexFloor(double lat, double lon, double accuracy, ProximiioGeofence.EventType type) {
        // Searches the nearest place for a floor with an AlriRex plan, and moves to it if one is
        // found.
        if (currentFloor == null || currentFloor.getAlriRexFloorPlanID() == null) {
            boolean[] multiple = new boolean[1];
            ProximiioFloor floor = getNearestAlriRexFloor(lat, lon, accuracy, null, multiple);
            if (floor != null) {
                // When several AlriRex floors exist in the place, the place is passed along as
                // well.
                ProximiioPlace place = multiple[0] ? floor.getPlace() : null;
                changeFloor(floor, lat, lon, accuracy, null, type, null, place, true, false, true);
            }
        }
        // The result reflects currentFloor after any change, so a current floor that already has a
        // plan also gives true.
        return currentFloor != null && currentFloor.getAlriRexFloorPlanID() != null;
    }

    /**
     * Uses the given place, or else the place nearest the coordinates, which then must all be
     * non-null. A place with one floor gives that floor only if it has a plan; with several
     * floors, getZeroFloorAlriRex chooses and sets multiple.
     */
    private ProximiioFloor getNearestAlriRexFloor(Double lat, Double lon, Double accuracy, ProximiioPlace place, boolean[] multiple) {
        if (place == null) {
            if (lat == null || lon == null || accuracy == null) {
                return null;
            }
            place = getNearestPlace(lat, lon, accuracy);
        }
        if (place != null) {
            ArrayList<ProximiioNetworkObject> networkObjects = place.getChildren(ProximiioNetworkObject.ObjectType.FLOORS);
            int size = networkObjects.size();
            if (size != 0) {
                if (size == 1) {
                    ProximiioFloor proximiioFloor = (ProximiioFloor) networkObjects.get(0);
                    if (proximiioFloor.getAlriRexFloorPlanID() != null) {
                        return proximiioFloor;
                    }
                } else {
                    return getZeroFloorAlriRex(networkObjects, multiple);
                }
            }
        }
        return null;
    }

    /**
     * Broadcasts the fix in two forms and records it as the last published position and source.
     * These fields feed bearings, replays and the positions used for later events.
     */
    private void newPositionDetermined(Location location, ProximiioGeofence.EventType type) {
        api.api("io.prinedex.proximiiolibrary.action.POSITION", location);
        api.api("io.prinedex.proximiiolibrary.action.POSITION_EXTENDED", location.getLatitude(), location.getLongitude(), (double) location.getAccuracy(), type);
        lastLat = location.getLatitude();
        lastLon = location.getLongitude();
        lastAccuracy = location.getAccuracy();
        lastType = type;
        lastLocation = location;
    }

    /**
     * Links an object to its parent if the parent is already stored; otherwise queues the object
     * in orphans under the parent's type and ID. An object without a parent ID, or of a type with
     * no parent type, stays unlinked.
     */
    private void setParent(ProximiioNetworkObject networkObject) {
        String parentID = networkObject.getParentID();
        if (parentID == null) {
            return;
        }
        ProximiioNetworkObject.ObjectType parentType = parents.get(networkObject.getType());
        if (parentType == null) {
            return;
        }
        HashMap<String, ProximiioNetworkObject> parents = networkMap.get(parentType);
        ProximiioNetworkObject parent = parents.get(parentID);
        if (parent != null) {
            setParentChild(parent, networkObject);
        } else {
            HashMap<String, ArrayList<ProximiioNetworkObject>> orphanMap = orphans.get(parentType);
            ArrayList<ProximiioNetworkObject> orphansParent = orphanMap.get(parentID);
            if (orphansParent == null) {
                orphansParent = new ArrayList<>();
                orphanMap.put(parentID, orphansParent);
            }
            orphansParent.add(networkObject);
        }
    }

    /**
     * setDescription runs after linking because it reads the new ancestors.
     */
    private void setParentChild(ProximiioNetworkObject parent, ProximiioNetworkObject child) {
        child.setParent(parent);
        parent.addChild(child);
        setDescription(child);
    }

    /**
     * Exits entered areas on another floor, or every entered area when removeAll is set; areas
     * without a floor stay unless removeAll is set. The loop runs backwards so removing by index
     * does not skip entries. A privacy zone exit is broadcast only once the last zone is gone, and
     * a geofence exit carries its dwell time.
     */
    private void lostAreas(double lat, double lon, Double accuracy, ProximiioInput proximiioInput, ProximiioGeofence.EventType type, boolean removeAll, ArrayList<? extends ProximiioArea> areas) {
        for (int i = areas.size() - 1; i >= 0; i--) {
            ProximiioArea proximiioArea = areas.get(i);
            ProximiioFloor floor = proximiioArea.getFloor();
            if (proximiioArea.isEntered() && (removeAll || floor != null && currentFloor != floor)) {
                areas.remove(i);
                switch (proximiioArea.getType()) {
                    case GEOFENCES:
                        Long dwellTime = geofenceEvent(lat, lon, accuracy, (ProximiioGeofence) proximiioArea, proximiioInput, null, ProximiioGeofence.Event.EXIT, type);
                        api.api("io.prinedex.proximiiolibrary.action.GEOFENCE_EXIT", proximiioArea, dwellTime);
                        break;
                    case PRIVACY_ZONES:
                        if (privacyZonesNotEntered()) {
                            api.api("io.prinedex.proximiiolibrary.action.PRIVACY_ZONE_EXIT", proximiioArea);
                            api.privacyZonesExited();
                        }
                        break;
                }
                proximiioArea.saveEntered(false, proximiioDatabase);
            }
        }
    }

    /**
     * Keeps indexes and current state in line after an object is created, updated or deleted, or
     * gains or loses its parent. firstLevel is true when the object itself was added, deleted or
     * changed parent, which is when the null-floor area maps need re-sorting. objects carries the
     * previous value of a field that updateNetworkObject re-keys.
     */
    private void objectTriggers(ProximiioNetworkObject proximiioNetworkObject, boolean firstLevel, TriggerContext triggerContext, Object... objects) {
        switch (proximiioNetworkObject.getType()) {
            case PLACES:
                break;
            case FLOORS:
                if (triggerContext == TriggerContext.CREATE || triggerContext == TriggerContext.UPDATE) {
                    // objects[0] holds the floor's previous AlriRex plan ID, so the
                    // plan-to-floor map can be re-keyed.
                    String oldFloorPlanID = objects.length > 0 ? (String) objects[0] : null;
                    ProximiioFloor floor = (ProximiioFloor) proximiioNetworkObject;
                    if (floor.getAlriRexFloorPlanID() != null) {
                        if (!floor.getAlriRexFloorPlanID().equals(oldFloorPlanID)) {
                            if (oldFloorPlanID != null) {
                                floorPlanFloors.remove(oldFloorPlanID);
                            }
                            floorPlanFloors.put(floor.getAlriRexFloorPlanID(), floor);
                        }
                    } else {
                        if (oldFloorPlanID != null) {
                            floorPlanFloors.remove(oldFloorPlanID);
                        }
                    }
                    if (currentFloor == proximiioNetworkObject) {
                        changeFloor(currentFloor, lastLat, lastLon, lastAccuracy, null, lastType, currentDepartment, null, isTrilaterationActive(), false, false);
                    }
                } else if (triggerContext == TriggerContext.DELETE) {
                    ProximiioFloor floor = (ProximiioFloor) proximiioNetworkObject;
                    if (floor.getAlriRexFloorPlanID() != null) {
                        floorPlanFloors.remove(floor.getAlriRexFloorPlanID());
                    }
                    // Deleting the current floor leaves the user on no floor, which exits every
                    // entered area that has a floor.
                    if (currentFloor == proximiioNetworkObject) {
                        changeFloor(null, lastLat, lastLon, lastAccuracy, null, lastType, null, null, false, false, false);
                    }
                }
                break;
            case DEPARTMENTS:
                if (triggerContext != TriggerContext.DELETE) {
                    // When a department's own parent changes, its areas move between the
                    // null-floor maps: with a parent they leave them, and without one they join
                    // them.
                    if (firstLevel) {
                        for (ProximiioNetworkObject networkObject : proximiioNetworkObject.getChildren(ProximiioNetworkObject.ObjectType.GEOFENCES, ProximiioNetworkObject.ObjectType.PRIVACY_ZONES)) {
                            if (proximiioNetworkObject.getParent() != null) {
                                if (networkObject.getType() == ProximiioNetworkObject.ObjectType.PRIVACY_ZONES) {
                                    nullFloorPrivacyZones.remove(networkObject.getID());
                                } else {
                                    nullFloorAreas.remove(networkObject.getID());
                                }
                            } else {
                                if (networkObject.getType() == ProximiioNetworkObject.ObjectType.PRIVACY_ZONES) {
                                    nullFloorPrivacyZones.put(networkObject.getID(), (ProximiioArea) networkObject);
                                } else {
                                    nullFloorAreas.put(networkObject.getID(), (ProximiioArea) networkObject);
                                }
                            }
                        }
                    }
                    // On update, the current department is re-applied, which may move the
                    // positioning department. If it did not, an updated positioning department is
                    // set again, or cleared if it no longer modifies positioning.
                    if (triggerContext == TriggerContext.UPDATE) {
                        boolean changedFloor = false;
                        if (currentDepartment == proximiioNetworkObject) {
                            changedFloor = changeDepartment(currentDepartment, false);
                            if (firstLevel) {
                                changeFloor((ProximiioFloor) currentDepartment.getParent(), lastLat, lastLon, lastAccuracy, null, lastType, currentDepartment, null, false, changedFloor, false);
                            }
                        }
                        if (positioningDepartment == proximiioNetworkObject && !changedFloor) {
                            changePositioningDepartment(positioningDepartment.isModifyPositioning() ? positioningDepartment : null, false);
                        }
                    }
                } else {
                    // A deleted department is cleared from both roles.
                    if (positioningDepartment == proximiioNetworkObject) {
                        changePositioningDepartment(null, false);
                    }
                    if (currentDepartment == proximiioNetworkObject) {
                        changeDepartment(null, false);
                    }
                }
                break;
            case INPUTS:
                // Parent changes do not affect device filters.
                if (triggerContext == TriggerContext.GAINED_PARENT || triggerContext == TriggerContext.LOST_PARENT) {
                    break;
                }
                ProximiioInput input = (ProximiioInput) proximiioNetworkObject;
                ProximiioBLEDeviceFilter newProximiioBLEDeviceFilter = input.getDeviceFilter();
                if (triggerContext != TriggerContext.DELETE) {
                    ProximiioBLEDeviceFilter oldProximiioBLEDeviceFilter = (objects.length > 0 ? (ProximiioBLEDeviceFilter) objects[0] : null);
                    // Added, changed or removed filters are mirrored in idFilters or
                    // addressFilters and pushed to a running scanner. An inputChanged call is made
                    // only when the filter's content differs.
                    if (newProximiioBLEDeviceFilter != null) {
                        if (oldProximiioBLEDeviceFilter != null) {
                            // The old key is removed and the new key added, so a changed ID or
                            // address, or a change of key kind, is reflected in the maps.
                            if (oldProximiioBLEDeviceFilter.getID() == null) {
                                addressFilters.remove(oldProximiioBLEDeviceFilter.getAddress());
                            } else {
                                idFilters.remove(oldProximiioBLEDeviceFilter.getID());
                            }
                            if (newProximiioBLEDeviceFilter.getID() != null) {
                                idFilters.put(newProximiioBLEDeviceFilter.getID(), input);
                            } else {
                                addressFilters.put(newProximiioBLEDeviceFilter.getAddress(), input);
                            }
                            if (!newProximiioBLEDeviceFilter.equals(oldProximiioBLEDeviceFilter) && proximiioBLEScan != null) {
                                proximiioBLEScan.inputChanged(input, oldProximiioBLEDeviceFilter);
                            }
                        } else {
                            if (newProximiioBLEDeviceFilter.getID() != null) {
                                idFilters.put(newProximiioBLEDeviceFilter.getID(), input);
                            } else {
                                addressFilters.put(newProximiioBLEDeviceFilter.getAddress(), input);
                            }
                            if (proximiioBLEScan != null) {
                                proximiioBLEScan.inputAdded(input);
                            }
                        }
                        // After any new or changed filter, department and floor are re-checked
                        // from the current devices.
                        checkCurrentDepartment();
                    } else if (oldProximiioBLEDeviceFilter != null) {
                        if (oldProximiioBLEDeviceFilter.getID() != null) {
                            idFilters.remove(oldProximiioBLEDeviceFilter.getID());
                        } else {
                            addressFilters.remove(oldProximiioBLEDeviceFilter.getAddress());
                        }
                        if (proximiioBLEScan != null) {
                            proximiioBLEScan.inputRemoved(oldProximiioBLEDeviceFilter);
                        }
                    }
                } else {
                    if (newProximiioBLEDeviceFilter != null) {
                        if (newProximiioBLEDeviceFilter.getID() != null) {
                            idFilters.remove(newProximiioBLEDeviceFilter.getID());
                        } else {
                            addressFilters.remove(newProximiioBLEDeviceFilter.getAddress());
                        }
                        if (proximiioBLEScan != null) {
                            proximiioBLEScan.inputRemoved(newProximiioBLEDeviceFilter);
                        }
                    }
                }
                // After a native fix, a filter change may put this input in range, so the BLE scan
                // may be started for it.
                if (newProximiioBLEDeviceFilter != null && nativeUpdated) {
                    checkBluetoothNeeded(lastLat, lastLon, lastAccuracy, input);
                }
                break;
            case GEOFENCES:
            case PRIVACY_ZONES:
                ProximiioArea area = (ProximiioArea) proximiioNetworkObject;
                ProximiioFloor floor = area.getFloor();
                // An area joins the null-floor maps only when it has no floor and is not being
                // deleted.
                if (firstLevel) {
                    if (floor != null || triggerContext == TriggerContext.DELETE) {
                        if (proximiioNetworkObject.getType() == ProximiioNetworkObject.ObjectType.PRIVACY_ZONES) {
                            nullFloorPrivacyZones.remove(area.getID());
                        } else {
                            nullFloorAreas.remove(area.getID());
                        }
                    } else {
                        if (proximiioNetworkObject.getType() == ProximiioNetworkObject.ObjectType.PRIVACY_ZONES) {
                            nullFloorPrivacyZones.put(area.getID(), area);
                        } else {
                            nullFloorAreas.put(area.getID(), area);
                        }
                    }
                }
                if (proximiioNetworkObject.getType() == ProximiioNetworkObject.ObjectType.GEOFENCES) {
                    ProximiioGeofence geofence = (ProximiioGeofence) proximiioNetworkObject;
                    if (triggerContext != TriggerContext.DELETE) {
                        // Only areas that could apply now, on the current floor or with no floor,
                        // force the next fix to be evaluated.
                        areasUpdated = !(floor != null && floor != currentFloor);
                        if (triggerContext == TriggerContext.CREATE) {
                            if (geofence.isEntered()) {
                                geofencesEntered.add(geofence);
                            }
                        }
                    } else {
                        // Deleting an entered geofence sends an EXIT of type DELETED at the last
                        // fix.
                        if (geofence.isEntered()) {
                            Long dwellTime = geofenceEvent(lastLat, lastLon, lastAccuracy, (ProximiioGeofence) proximiioNetworkObject, null, null, ProximiioGeofence.Event.EXIT, ProximiioGeofence.EventType.DELETED);
                            api.api("io.prinedex.proximiiolibrary.action.GEOFENCE_EXIT", proximiioNetworkObject, dwellTime);
                            geofencesEntered.remove(geofence);
                        }
                    }
                } else {
                    if (triggerContext != TriggerContext.DELETE) {
                        areasUpdated = !(floor != null && floor != currentFloor);
                        if (triggerContext == TriggerContext.CREATE) {
                            if (area.isEntered()) {
                                privacyZonesEntered.add(area);
                            }
                        }
                    } else {
                        // When the last entered privacy zone is deleted, listeners are told and
                        // entered geofences on other floors are exited.
                        if (area.isEntered()) {
                            privacyZonesEntered.remove(area);
                            if (privacyZonesNotEntered()) {
                                api.api("io.prinedex.proximiiolibrary.action.PRIVACY_ZONE_EXIT", proximiioNetworkObject);
                                api.privacyZonesExited();
                                lostAreas(lastLat, lastLon, lastAccuracy, null, lastType, false, geofencesEntered);
                            }
                        }
                    }
                }
        }
    }

    /**
     * Trilateration counts as active while a beacon-enabled application with trilateration on has
     * devices in range. While it is active, AlriRex fixes and AlriRex floor changes are ignored.
     */
    private boolean isTrilaterationActive() {
        return currentApplication != null && (currentApplication.isIBeacons() || currentApplication.isEddystones()) && devicesAvailable && currentApplication.isBluetoothTrilateration();
    }

    /**
     * Order matters: the object is stored, linked to its parent, then adopts any children waiting
     * in orphans, and only then is its own CREATE trigger run, so that trigger sees the full
     * links. Listeners get ADDED events here only after loading; itemsLoaded sends those for
     * earlier objects.
     */
    public void addNetworkObject(ProximiioNetworkObject proximiioNetworkObject) {
        ProximiioNetworkObject.ObjectType objectType = proximiioNetworkObject.getType();
        networkMap.get(objectType).put(proximiioNetworkObject.getID(), proximiioNetworkObject);
        setParent(proximiioNetworkObject);
        // The orphans outer map is keyed by parent type, which is this object's own type.
        ArrayList<ProximiioNetworkObject> waitingOrphans = orphans.get(objectType).remove(proximiioNetworkObject.getID());
        if (waitingOrphans != null) {
            for (ProximiioNetworkObject orphan : waitingOrphans) {
                setParentChild(proximiioNetworkObject, orphan);
                objectTriggers(orphan, true, TriggerContext.GAINED_PARENT);
            }
        }
        objectTriggers(proximiioNetworkObject, true, TriggerContext.CREATE);
        if (initStatus == InitStatus.DONE) {
            dataChanged(objectType, ProximiioFirebase.Request.CREATE, proximiioNetworkObject);
        }
    }

    /**
     * Updates the stored instance in place. Fields that are re-keyed in indexes (a floor's plan
     * ID, an input's device filter) are captured before the update and passed to objectTriggers.
     * Descriptions of every child from getAllChildren are rebuilt, since ancestor names may have
     * changed. An unknown ID is added instead.
     */
    public void updateNetworkObject(ProximiioNetworkObject proximiioNetworkObject) {
        ProximiioNetworkObject existingObject = networkMap.get(proximiioNetworkObject.getType()).get(proximiioNetworkObject.getID());
        if (existingObject != null) {
            Object[] oldValues = new Object[1];
            switch (existingObject.getType()) {
                case FLOORS:
                    oldValues[0] = ((ProximiioFloor) existingObject).getAlriRexFloorPlanID();
                    break;
                case INPUTS:
                    oldValues[0] = ((ProximiioInput) existingObject).getDeviceFilter();
                    break;
            }

            boolean parentChanged = existingObject.update(proximiioNetworkObject);
            if (parentChanged) {
                setParent(existingObject);
            }
            for (ProximiioNetworkObject child : existingObject.getAllChildren()) {
                setDescription(child);
            }
            objectTriggers(existingObject, parentChanged, TriggerContext.UPDATE, oldValues);

            dataChanged(proximiioNetworkObject.getType(), ProximiioFirebase.Request.UPDATE, existingObject);
        } else {
            addNetworkObject(proximiioNetworkObject);
        }
    }

    /**
     * Detaches an object already removed from its map. Its children lose their parent and get
     * LOST_PARENT triggers, but stay in their own maps.
     */
    private void deleteNetworkObject(ProximiioNetworkObject proximiioNetworkObject) {
        ProximiioNetworkObject parent = proximiioNetworkObject.getParent();
        if (parent != null) {
            parent.removeChild(proximiioNetworkObject);
            proximiioNetworkObject.setParent(null);
        }
        ArrayList<ProximiioNetworkObject> children = proximiioNetworkObject.getChildren();
        for (int i = children.size() - 1; i >= 0; i--) {
            ProximiioNetworkObject proximiioNetworkObject1 = children.get(i);
            proximiioNetworkObject1.setParent(null);
            proximiioNetworkObject.removeChild(proximiioNetworkObject1);
            objectTriggers(proximiioNetworkObject1, true, TriggerContext.LOST_PARENT);
        }
    }

    /**
     * Floor for a native fix, taken from the nearest place: its only floor, else the floor chosen
     * by getZeroFloor, else the first floor with a floor plan, else the first floor.
     */
    private ProximiioFloor getNearestFloor(double lat, double lon, double accuracy) {
        ProximiioNetworkObject proximiioPlace = getNearestPlace(lat, lon, accuracy);
        if (proximiioPlace != null) {
            ArrayList<ProximiioNetworkObject> networkObjects = proximiioPlace.getChildren(ProximiioNetworkObject.ObjectType.FLOORS);
            int size = networkObjects.size();
            if (size != 0) {
                if (size == 1) {
                    return (ProximiioFloor) networkObjects.get(0);
                } else {
                    ProximiioFloor proximiioFloor = getZeroFloor(networkObjects);
                    if (proximiioFloor != null) {
                        return proximiioFloor;
                    } else {
                        for (ProximiioNetworkObject proximiioNetworkObject : networkObjects) {
                            ProximiioFloor floor = (ProximiioFloor) proximiioNetworkObject;
                            if (floor.hasFloorPlan()) {
                                return floor;
                            }
                        }
                        return (ProximiioFloor) networkObjects.get(0);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Prefers the fix-level device, so its department and floor override the nearest device's.
     */
    private void checkCurrentDepartment() {
        ProximiioBLEDevice proximiioBLEDevice = (currentFixLevelDevice != null) ? currentFixLevelDevice : currentDevice;
        if (proximiioBLEDevice != null && proximiioBLEDevice.getInput() != null) {
            ProximiioInput input = proximiioBLEDevice.getInput();

            checkCurrentDepartment(input, input.getLat(), input.getLon(), proximiioBLEDevice.getDistance(), ProximiioGeofence.EventType.BEACON);
        }
    }

    /**
     * Sets the current department and broadcasts it. The positioning department follows only when
     * the new department is null or modifies positioning, and differs from the current one; the
     * result says whether it moved.
     */
    private boolean changeDepartment(ProximiioDepartment proximiioDepartment, boolean positioningDepartmentOnly) {
        boolean result = false;
        if ((proximiioDepartment == null || proximiioDepartment.isModifyPositioning()) && proximiioDepartment != positioningDepartment) {
            changePositioningDepartment(proximiioDepartment, positioningDepartmentOnly);
            result = true;
        }
        currentDepartment = proximiioDepartment;
        api.api("io.prinedex.proximiiolibrary.action.CHANGED_DEPARTMENT", proximiioDepartment);
        return result;
    }

    public ProximiioDepartment getCurrentDepartment() {
        return currentDepartment;
    }

    /**
     * A department that uses native positioning and no beacons starts native location at once.
     */
    private void changePositioningDepartment(ProximiioDepartment proximiioDepartment, boolean positioningDepartmentOnly) {
        positioningDepartment = proximiioDepartment;
        if (positioningDepartment != null && positioningDepartment.isNativePositioning() && !positioningDepartment.isEddystones() && !positioningDepartment.isIBeacons()) {
            setNativeIgnore(0);
        }
    }

    /**
     * Checks every area of this type under the current floor, then the areas with no floor.
     */
    private void checkAreas(HashMap<String, ProximiioArea> areaList, ProximiioNetworkObject.ObjectType objectType, double lat, double lon, Double accuracy, ProximiioGeofence.EventType eventType, ProximiioInput proximiioInput, Set<ProximiioBLEDevice> usedDevices) {
        if (currentFloor != null) {
            ArrayList<ProximiioNetworkObject> networkObjects = currentFloor.getAllChildren(objectType);
            for (ProximiioNetworkObject networkObject : networkObjects) {
                ProximiioArea proximiioArea = (ProximiioArea) networkObject;
                checkAreaEvent(proximiioArea, lat, lon, accuracy, eventType, proximiioInput, usedDevices);
            }
        }
        for (ProximiioArea proximiioArea : areaList.values()) {
            checkAreaEvent(proximiioArea, lat, lon, accuracy, eventType, proximiioInput, usedDevices);
        }
    }

    /**
     * Builds the event JSON and reads dwellTime from it, then asks listeners for metadata through
     * a callback. When the callback runs, any non-empty metadata is added under data.metadata and
     * the event is sent. The dwell time is returned right away, before the callback may run, and
     * is null when it is absent or there is no JSON.
     */
    public Long geofenceEvent(double lat, double lon, Double accuracy, ProximiioGeofence proximiioGeofence, ProximiioInput proximiioInput, Set<ProximiioBLEDevice> usedDevices, ProximiioGeofence.Event event, ProximiioGeofence.EventType eventType) {
        JSONObject json = ProximiioJSONHelper.getEventJSON(lat, lon, accuracy, proximiioGeofence, proximiioInput, usedDevices, event, eventType, proximiioNetwork.getID());
        Long dwellTime = null;
        if (json != null) {
            if (json.has("dwellTime")) {
                try {
                    dwellTime = json.getLong("dwellTime");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            api.api("io.prinedex.proximiiolibrary.action.GEOFENCE_EVENT_METADATA", results -> {
                JSONObject meta = (JSONObject) results[0];
                if (meta != null && meta.length() > 0) {
                    try {
                        json.getJSONObject("data").put("metadata", meta);
                        Log.d(TAG, "Got metadata: " + meta);
                    } catch (JSONException e) {
                        Log.e(TAG, "No data object in event!", e);
                    }
                }
                proximiioNetwork.geofenceEvent(json);
            }, lat, lon, accuracy, proximiioGeofence, dwellTime, proximiioInput, event, eventType);
        }
        return dwellTime;
    }

    /**
     * Accuracy is passed to checkEntered only for BEACON fixes. ENTER and EXIT save the state and
     * update the entered lists. A privacy zone ENTER is broadcast only for the first zone and an
     * EXIT only for the last, which also exits geofences on other floors.
     */
    private void checkAreaEvent(ProximiioArea proximiioArea, double lat, double lon, Double accuracy, ProximiioGeofence.EventType eventType, ProximiioInput proximiioInput, Set<ProximiioBLEDevice> usedDevices) {
        final ProximiioArea.EnterState enterState = proximiioArea.checkEntered(lat, lon, eventType == ProximiioGeofence.EventType.BEACON ? accuracy : null);
        switch (enterState) {
            case ENTER:
                proximiioArea.saveEntered(true, proximiioDatabase);
                switch (proximiioArea.getType()) {
                    case GEOFENCES:
                        ProximiioGeofence proximiioGeofence = (ProximiioGeofence) proximiioArea;
                        geofenceEvent(lat, lon, accuracy, proximiioGeofence, proximiioInput, usedDevices, ProximiioGeofence.Event.ENTER, eventType);
                        api.api("io.prinedex.proximiiolibrary.action.GEOFENCE_ENTER", proximiioGeofence);
                        geofencesEntered.add(proximiioGeofence);
                        break;
                    case PRIVACY_ZONES:
                        if (privacyZonesNotEntered()) {
                            api.api("io.prinedex.proximiiolibrary.action.PRIVACY_ZONE_ENTER", proximiioArea);
                        }
                        privacyZonesEntered.add(proximiioArea);
                        break;
                }
                break;
            case EXIT:
                Long dwellTime = null;
                switch (proximiioArea.getType()) {
                    case GEOFENCES:
                        ProximiioGeofence proximiioGeofence = (ProximiioGeofence) proximiioArea;
                        dwellTime = geofenceEvent(lat, lon, accuracy, proximiioGeofence, proximiioInput, usedDevices, ProximiioGeofence.Event.EXIT, eventType);
                        api.api("io.prinedex.proximiiolibrary.action.GEOFENCE_EXIT", proximiioGeofence, dwellTime);
                        geofencesEntered.remove(proximiioGeofence);
                        break;
                    case PRIVACY_ZONES:
                        privacyZonesEntered.remove(proximiioArea);
                        if (privacyZonesNotEntered()) {
                            api.api("io.prinedex.proximiiolibrary.action.PRIVACY_ZONE_EXIT", proximiioArea);
                            api.privacyZonesExited();
                            lostAreas(lat, lon, accuracy, proximiioInput, eventType, false, geofencesEntered);
                        }
                        break;
                }
                proximiioArea.saveEntered(false, proximiioDatabase);
                break;
        }
    }

    /**
     * Returns the closest place within max(2 × accuracy, 250) m, or null if there is none.
     */
    private ProximiioPlace getNearestPlace(double lat, double lon, double accuracy) {
        float closestDistance = (float) Math.max(INPUT_CHECK_ACCURACY_MULTIPLIER * accuracy, 250);
        ProximiioPlace closestPlace = null;
        float[] results = new float[1];
        for (ProximiioNetworkObject networkObject : places.values()) {
            ProximiioPlace proximiioPlace = (ProximiioPlace) networkObject;
            Location.distanceBetween(lat, lon, proximiioPlace.getLat(), proximiioPlace.getLon(), results);
            if (results[0] < closestDistance) {
                closestDistance = results[0];
                closestPlace = proximiioPlace;
            }
        }
        return closestPlace;
    }

    /**
     * The first numbered floor seeds the choice. A later floor replaces it only when it lies
     * between that floor and zero on the same side, zero included. Floors −2, −1, 3 give −1;
     * floors 2, 0 give 0; floors 3 then −1 stay at 3. Floors without a number are skipped.
     */
    private ProximiioFloor getZeroFloor(ArrayList<ProximiioNetworkObject> floors) {
        ProximiioFloor nearestFloor = null;
        for (ProximiioNetworkObject proximiioNetworkObject : floors) {
            ProximiioFloor floor = (ProximiioFloor) proximiioNetworkObject;
            Integer floorNumber = floor.getFloorNumber();
            if (floorNumber == null) {
                continue;
            }
            if (nearestFloor == null || nearestFloor.getFloorNumber() != null &&
                    (nearestFloor.getFloorNumber() < 0 && floorNumber <= 0 && floorNumber > nearestFloor.getFloorNumber() ||
                            nearestFloor.getFloorNumber() > 0 && floorNumber >= 0 && floorNumber < nearestFloor.getFloorNumber())
            ) {
                nearestFloor = floor;
            }
        }
        return nearestFloor;
    }

    /**
     * Same choice as getZeroFloor, but only among floors with an AlriRex plan. multiple[0] is
     * set once a second such floor is seen. A floor without a number replaces only when it is the
     * first candidate.
     */
    private ProximiioFloor getZeroFloorAlriRex(ArrayList<ProximiioNetworkObject> floors, boolean[] multiple) {
        ProximiioFloor nearestFloor = null;
        for (ProximiioNetworkObject proximiioNetworkObject : floors) {
            ProximiioFloor floor = (ProximiioFloor) proximiioNetworkObject;
            Integer floorNumber = floor.getFloorNumber();
            if (floor.getAlriRexFloorPlanID() == null) {
                continue;
            }
            // Once a second floor with a plan appears, multiple is set. The candidate is then
            // replaced only by a numbered floor closer to zero on the same side, as in
            // getZeroFloor.
            if (nearestFloor != null) {
                multiple[0] = true;
                if (floorNumber == null ||
                        (nearestFloor.getFloorNumber() != null) &&
                        !((nearestFloor.getFloorNumber() < 0 && floorNumber <= 0 && floorNumber > nearestFloor.getFloorNumber()) ||
                                (nearestFloor.getFloorNumber() > 0 && floorNumber >= 0 && floorNumber < nearestFloor.getFloorNumber()))) {
                    continue;
                }
            }
            nearestFloor = floor;
        }
        return nearestFloor;
    }

    /**
     * Acts only on a real change. It exits privacy zones tied to other floors and re-checks the
     * floorless zones; if none is then entered, it exits geofences on other floors. The floor
     * change is broadcast last.
     */
    private void changeFloor(ProximiioFloor newFloor, double lat, double lon, Double accuracy, ProximiioInput proximiioInput, ProximiioGeofence.EventType type, ProximiioDepartment newDepartment, ProximiioPlace nearestPlace, boolean trilaterationActive, boolean departmentChanged, boolean noDepartmentCheck) {
        if (newFloor != currentFloor) {
            currentFloor = newFloor;
            lostAreas(lat, lon, accuracy, proximiioInput, type, false, privacyZonesEntered);
            checkAreas(nullFloorPrivacyZones, ProximiioNetworkObject.ObjectType.PRIVACY_ZONES, lat, lon, accuracy, type, proximiioInput, null);
            if (privacyZonesNotEntered()) {
                lostAreas(lat, lon, accuracy, proximiioInput, type, false, geofencesEntered);
            }
            api.api("io.prinedex.proximiiolibrary.action.CHANGED_FLOOR", newFloor);
        }
    }

    /**
     * When the input's floor differs, only the floor changes. The department changes only when the
     * floor already matches.
     */
    public void checkCurrentDepartment(ProximiioInput input, double lat, double lon, Double accuracy, ProximiioGeofence.EventType type) {
        if (input != null) {
            ProximiioFloor newFloor = input.getFloor();
            ProximiioDepartment newDepartment = input.getDepartment();
            if (currentFloor != newFloor) {
                changeFloor(newFloor, lat, lon, accuracy, input, type, newDepartment, null, true, false, false);
            } else if (currentDepartment != newDepartment) {
                changeDepartment(newDepartment, false);
            }
        }
    }

    /**
     * Builds a comma-separated list of up to three ancestor names, stopping at the first missing
     * ancestor.
     */
    private void setDescription(ProximiioNetworkObject proximiioNetworkObject) {
        StringBuilder stringBuilder = new StringBuilder();
        for (ProximiioNetworkObject proximiioNetworkObject1 : proximiioNetworkObject.getParents(3)) {
            if (proximiioNetworkObject1 == null) {
                break;
            } else {
                if (stringBuilder.length() != 0) {
                    stringBuilder.append(", ");
                }
                stringBuilder.append(proximiioNetworkObject1.getName());
            }
        }
        proximiioNetworkObject.setExtraDescription(stringBuilder.toString());
    }

    public InitStatus getInitStatus() {
        return initStatus;
    }

    public ProximiioApplication getCurrentApplication() {
        return currentApplication;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isLoggedInOffline() {
        return loggedInOffline;
    }

    public boolean isLoggingIn() {
        return loggingIn;
    }

    public boolean isRegistering() {
        return registering;
    }

    /**
     * Set by callers before a login request; authSuccess, loginFailed and unAuthorized reset it.
     */
    public void setLoggingIn() {
        loggingIn = true;
    }

    public void setRegistering() {
        registering = true;
    }

    public boolean isWriteAccess() {
        return writeAccess;
    }

    public ProximiioFloor getCurrentFloor() {
        return currentFloor;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * True when no privacy zone is entered. It gates geofence checks and the publishing of fixes.
     */
    public boolean privacyZonesNotEntered() {
        return privacyZonesEntered.isEmpty();
    }

    /**
     * Why objectTriggers runs: the object itself was created, updated or deleted, or it gained or
     * lost its parent.
     */
    public enum TriggerContext {
        CREATE, UPDATE, DELETE, GAINED_PARENT, LOST_PARENT
    }

    public enum LoginKeyStatus {
        NEW_KEY,
        SAME,
        DIFFERENT
    }

    /**
     * Loading stages in order. Callers compare toInt values so that the status only moves forward.
     */
    public enum InitStatus {
        NONE(0),
        LOGIN(1),
        APPLICATIONS(2),
        DONE(3);

        private final int order;

        InitStatus(int order) {
            this.order = order;
        }

        public int toInt() {
            return order;
        }
    }

    @Override
    public void onCreate() {
        // Builds the maps and indexes of the object tree, the parent hierarchy, PDR, the runnables
        // and the main-looper handler. ProximiioServiceAPI receives the same map instances. If no
        // client has bound after 5 s, stored options are applied and a login with the stored token
        // begins.
        context = getApplicationContext();
        places = new HashMap<>();
        floors = new HashMap<>();
        departments = new HashMap<>();
        inputs = new HashMap<>();
        geofences = new HashMap<>();
        privacyZones = new HashMap<>();
        applications = new LinkedHashMap<>();
        idFilters = new HashMap<>();
        addressFilters = new HashMap<>();
        geofencesEntered = new ArrayList<>();
        privacyZonesEntered = new ArrayList<>();
        floorPlanFloors = new HashMap<>();
        nullFloorAreas = new HashMap<>();
        nullFloorPrivacyZones = new HashMap<>();
        networkMap = new EnumMap<>(ProximiioNetworkObject.ObjectType.class);
        networkMap.put(ProximiioNetworkObject.ObjectType.PLACES, places);
        networkMap.put(ProximiioNetworkObject.ObjectType.FLOORS, floors);
        networkMap.put(ProximiioNetworkObject.ObjectType.DEPARTMENTS, departments);
        networkMap.put(ProximiioNetworkObject.ObjectType.INPUTS, inputs);
        networkMap.put(ProximiioNetworkObject.ObjectType.GEOFENCES, geofences);
        networkMap.put(ProximiioNetworkObject.ObjectType.PRIVACY_ZONES, privacyZones);
        snapToRouteEnabled(routeSnappingEnabled);
        pdrManager = new PdrManager(context, location1 -> {
            onPdrLocationUpdate(location1);
            return null;
        }, (integer, integer2) -> {
            onPdrSensorAccuracy(integer, integer2);
            return null;
        });
        parents = new EnumMap<>(ProximiioNetworkObject.ObjectType.class);
        parents.put(ProximiioNetworkObject.ObjectType.PLACES, null);
        parents.put(ProximiioNetworkObject.ObjectType.FLOORS, ProximiioNetworkObject.ObjectType.PLACES);
        parents.put(ProximiioNetworkObject.ObjectType.DEPARTMENTS, ProximiioNetworkObject.ObjectType.FLOORS);
        parents.put(ProximiioNetworkObject.ObjectType.INPUTS, ProximiioNetworkObject.ObjectType.DEPARTMENTS);
        parents.put(ProximiioNetworkObject.ObjectType.GEOFENCES, ProximiioNetworkObject.ObjectType.DEPARTMENTS);
        parents.put(ProximiioNetworkObject.ObjectType.PRIVACY_ZONES, ProximiioNetworkObject.ObjectType.DEPARTMENTS);
        orphans = new EnumMap<>(ProximiioNetworkObject.ObjectType.class);
        for (ProximiioNetworkObject.ObjectType objectType : ProximiioNetworkObject.ObjectType.values()) {
            orphans.put(objectType, new HashMap<>());
        }

        proximiioNetwork = new ProximiioNetwork(this, context);
        proximiioLocationPermissions = new ProximiioLocationPermissions(context);

        // One network-interval cycle: reopen the connection, close it 20 s later, and repeat after
        // the interval for as long as the mode lasts.
        firebasePrimaryRunnable = new Runnable() {
            @Override
            public void run() {
                destroyFirebase();
                initFirebase();
                handler.postDelayed(firebaseSecondaryRunnable, 20000);
                if (currentApplication != null && currentApplication.isNetworkInterval()) {
                    handler.postDelayed(this, currentApplication.getNetworkInterval());
                }
            }
        };

        firebaseSecondaryRunnable = () -> {
            destroyFirebase();
        };

        // Ends the firebaseNeeded window and restores the normal cycle.
        firebaseThirdRunnable = () -> {
                firebaseNeeded = false;
                syncNetworkInterval();
        };

        // Ends a native pause. It starts ProximiioLocation if it is missing and the application
        // still uses native or remote positioning, and drops the temporary permission callback.
        nativeIgnoreRunnable = () -> {
            if (proximiioLocation == null && currentApplication != null && (currentApplication.isNativePositioning() || currentApplication.isRemoteMode())) {
                if (tempNativePermissions != null) {
                    proximiioLocationPermissions.removeCallback(tempNativePermissions);
                    tempNativePermissions = null;
                }
                proximiioLocation = new ProximiioLocation(this, proximiioLocationPermissions, context);
            }
        };
        initStatus = InitStatus.NONE;

        // Also handed to ProximiioServiceAPI, which receives this same runnable.
        Runnable timeRunnable = () -> {
                if (!api.hasClients()) {
                    ProximiioOptions proximiioOptions = ProximiioStorage.options(context, null);
                    updateOptions(proximiioOptions);
                    loginWithExisting();
                }
        };

        // All delayed work, from this login timer to the network cycle and the native restart,
        // runs on this main-looper handler.
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(timeRunnable, 5000);
        api = new ProximiioServiceAPI(this, context, handler, timeRunnable, proximiioNetwork, proximiioLocationPermissions, places, floors, departments, inputs, geofences, privacyZones, applications);
        proximiioLocationPermissions.setAPI(api);
    }

    /**
     * Starts a login only when none is done or running. A stored token logs in offline; with no
     * token, the login is cleared.
     */
    public void loginWithExisting() {
        if (!loggedIn && !loggedInOffline && !loggingIn) {
            loggingIn = true;
            String token = ProximiioStorage.getToken(context);
            if (token != null) {
                offlineLogin(token);
            } else {
                unAuthorized();
            }
        }
    }

    /**
     * Applies only to applications without native or AlriRex positioning. When the lost device was
     * the last one with an input, every entered privacy zone and geofence is exited at the lost
     * input's position, and both lists are emptied.
     */
    public void checkLastDeviceLost(ProximiioBLEDevice proximiioBLEDevice, Collection<ProximiioBLEDevice> lastDevices) {
        ProximiioInput proximiioInput = proximiioBLEDevice.getInput();
        if (currentApplication != null && !currentApplication.isNativePositioning() && !currentApplication.isAlriRex()) {
            if (proximiioInput != null) {
                boolean foundAnother = false;
                for (ProximiioBLEDevice proximiioBLEDeviceNew : lastDevices) {
                    if (proximiioBLEDeviceNew == proximiioBLEDevice || proximiioBLEDeviceNew.getInput() == null) {
                        continue;
                    }
                    foundAnother = true;
                    break;
                }
                if (!foundAnother) {
                    if (!privacyZonesNotEntered()) {
                        for (ProximiioArea proximiioArea : privacyZonesEntered) {
                            api.api("io.prinedex.proximiiolibrary.action.PRIVACY_ZONE_EXIT", proximiioArea);
                            proximiioArea.saveEntered(false, proximiioDatabase);
                        }
                        privacyZonesEntered.clear();
                        api.privacyZonesExited();
                    }
                    for (ProximiioGeofence proximiioGeofence : geofencesEntered) {
                        Long dwellTime = geofenceEvent(proximiioInput.getLat(), proximiioInput.getLon(), proximiioBLEDevice.getDistance(), proximiioGeofence, proximiioBLEDevice.getInput(), null, ProximiioGeofence.Event.EXIT, ProximiioGeofence.EventType.BEACON);
                        api.api("io.prinedex.proximiiolibrary.action.GEOFENCE_EXIT", proximiioGeofence, dwellTime);
                        proximiioGeofence.saveEntered(false, proximiioDatabase);
                    }
                    geofencesEntered.clear();
                }
            } else {
                Log.e(TAG, "Registered device didn't have an input! WTF!");
            }
        }
    }

    /**
     * Clears the stored login and the flags. With listeners present the failure is posted;
     * otherwise the service stops.
     */
    public void unAuthorized() {
        ProximiioStorage.clearLogin(context);
        loggedIn = false;
        loggedInOffline = false;
        loggingIn = false;
        if (api.hasClients() || api.checkAction("io.prinedex.proximiiolibrary.action.LOGIN_FAILED")) {
            handler.post(() -> {
                api.api("io.prinedex.proximiiolibrary.action.LOGIN_FAILED", ProximiioListener.LoginError.LOGIN_FAILED);
            });
        } else {
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Moves the status to at least APPLICATIONS and picks an application if none is set: the
     * token's application when a stored app ID is not found, otherwise the first one. Then, once,
     * loading starts. A first init waits for a native fix in remote mode and downloads otherwise.
     * Later starts load locally in remote mode or when the stored data is complete, and download
     * otherwise.
     */
    public void applicationsLoaded() {
        if (initStatus.toInt() < InitStatus.APPLICATIONS.toInt()) {
            initStatus = InitStatus.APPLICATIONS;
        }
        if (currentApplication == null && !applications.isEmpty()) {
            if (ProximiioStorage.getApp(context) == null) {
                Log.w(TAG, "Auth token belongs to a deleted application, please use an auth token from an existing application.");
            } else {
                Log.w(TAG, "Application specified by API not found!");
                String tokenId = ProximiioStorage.getTokenApplication(context);
                if (tokenId != null) {
                    if (!matchAppID(tokenId, "Selecting the application specified by auth key")) {
                        Log.w(TAG, "Auth token belongs to a deleted application, please use an auth token from an existing application.");
                    }
                }
            }
            if (currentApplication == null) {
                setCurrentApplication(applications.values().iterator().next());
            }
        }
        if (currentApplication != null && !firstApplication) {
            firstApplication = true;
            if (proximiioDatabase.isFirstInit()) {
                if (currentApplication.isRemoteMode()) {
                    tempLocationing = true;

                } else {
                    proximiioNetwork.load();
                }
            } else if (currentApplication.isRemoteMode() || ProximiioStorage.getDatabaseComplete(context)) {
                loadDatabase(true);
            } else {
                proximiioNetwork.load();
            }
        }
    }

    /**
     * Loads the local copy when applications arrive late, if the database already holds data.
     */
    public void applicationsLoadDelayed() {
        if (proximiioDatabase != null) {
            if (!proximiioDatabase.isFirstInit()) {
                loadDatabase(false);
            }
        }
    }

    /**
     * Sets static tolerances shared by every area.
     */
    public void setAreaTolerance(double enter, double exit) {
        Log.d(TAG, "tolerance updated = " + enter + " | " + exit);
        ProximiioArea.ACCURACY_TOLERANCE_ENTER = enter;
        ProximiioArea.ACCURACY_TOLERANCE_EXIT = exit;
    }

    /**
     * If the removed application was current: with none left there is no application. When no
     * token application is stored, or the token named the removed one, the first remaining
     * application is chosen. Otherwise the token's application is chosen, falling back to the
     * first.
     */
    public void deleteApplication(String id) {
        ProximiioApplication proximiioApplication = applications.remove(id);
        if (proximiioApplication != null) {
            if (currentApplication == proximiioApplication) {
                String tokenApplication = ProximiioStorage.getTokenApplication(context);
                if (applications.isEmpty()) {
                    Log.w(TAG, "No new applications available!");
                    setCurrentApplication(null);
                } else {
                    if (tokenApplication == null || proximiioApplication.getID().equals(tokenApplication)) {
                        setCurrentApplication(applications.values().iterator().next());
                    } else if (!matchAppID(tokenApplication, "Selecting the application specified by auth key")) {
                        Log.w(TAG, "Auth token belongs to a deleted application, please use an auth token from an existing application.");
                        setCurrentApplication(applications.values().iterator().next());
                    }

                }
            }
            api.api("io.prinedex.proximiiolibrary.action.REMOVED_APPLICATION", proximiioApplication);
        }
    }

    public void setCurrentApplication(ProximiioApplication app) {
        setCurrentApplication(app, false);
    }

    /**
     * Applies an application's settings; verbose re-applies them even when unchanged. Native or
     * remote applications with beacons delay native location by a third of the activation time (30
     * 000 ms gives 10 000 ms), while those without beacons start it at once. Other applications
     * stop it. Beacon applications create or update the BLE scan, and others remove it. The
     * accelerometer, network cycle and permissions then follow.
     */
    private void setCurrentApplication(ProximiioApplication app, boolean verbose) {
        if (app != currentApplication || verbose) {
            currentApplication = app;
            if (currentApplication != null) {
                nativeAccuracy = currentApplication.getNativeAccuracy();
            }

            if (currentApplication != null) {
                if (firstApplication && !currentApplication.isRemoteMode() && !ProximiioStorage.getDatabaseComplete(context)) {
                    proximiioNetwork.load();
                }
                if (currentApplication.isNativePositioning() || currentApplication.isRemoteMode()) {
                    if (currentApplication.isEddystones() || currentApplication.isIBeacons()) {
                        boolean hadReference = tempNativePermissions != null;
                        setNativeIgnore(currentApplication.getNativeActivationTime() / 3);
                        if (hadReference) {
                            ProximiioLocation.appRefresh(this, null, proximiioLocationPermissions);
                        }
                    } else {
                        boolean isInit = proximiioLocation != null;
                        setNativeIgnore(0);
                        if (isInit) {
                            ProximiioLocation.appRefresh(this, proximiioLocation, proximiioLocationPermissions);
                        }
                    }
                }
            }
            if (currentApplication == null || (!currentApplication.isNativePositioning() && !currentApplication.isRemoteMode())) {
                if (proximiioLocation != null) {
                    proximiioLocation.destroy();
                    proximiioLocation = null;
                }
            }
            if (currentApplication != null && (currentApplication.isEddystones() || currentApplication.isIBeacons())) {
                if (proximiioBLEScan == null) {
                    createBLEScan();
                } else {
                    proximiioBLEScan.setApplication();
                }
            } else if (proximiioBLEScan != null) {
                destroyBLEScan();
            }
            updateAccelerometer();

            if (loggedIn) {
                syncNetworkInterval();
            }

            proximiioLocationPermissions.applicationLoaded();
            if (currentApplication != null) {
                api.api("io.prinedex.proximiiolibrary.action.ACTIVATED_APPLICATION", currentApplication);
            }
        }
    }

    /**
     * Selects id only when applications exist and the current application does not match the
     * stored app ID.
     */
    public void tokenApplicationSet(String id) {
        String tokenId = ProximiioStorage.getApp(context);
        if (!applications.isEmpty()) {
            if (currentApplication == null || !currentApplication.getID().equals(tokenId)) {
                matchAppID(id, "Selecting the application specified by auth key");
            }
        }
    }

    /**
     * Selection on arrival: a stored app ID must match; without one, a stored token application ID
     * must match; with neither, the first application to arrive is taken.
     */
    public void addApplication(ProximiioApplication proximiioApplication) {
        applications.put(proximiioApplication.getID(), proximiioApplication);

        api.api("io.prinedex.proximiiolibrary.action.ADDED_APPLICATION", proximiioApplication);

        if (currentApplication == null) {
            String appID = ProximiioStorage.getApp(context);
            String tokenId = ProximiioStorage.getTokenApplication(context);
            if (appID != null || tokenId != null) {
                if (appID != null) {
                    if (proximiioApplication.getID().equals(appID)) {
                        setCurrentApplication(proximiioApplication);
                    }
                } else if (proximiioApplication.getID().equals(tokenId)) {
                    setCurrentApplication(proximiioApplication);
                }
            } else {
                setCurrentApplication(proximiioApplication);
            }
        }
    }

    /**
     * Updates the application in place. Toggling trilateration drops the nearest device so that
     * selection starts over, and the current application is re-applied.
     */
    public void updateApplication(ProximiioApplication proximiioApplication) {
        ProximiioApplication oldApplication = applications.get(proximiioApplication.getID());
        if (oldApplication != null) {
            boolean trilaterationToggle = oldApplication.isBluetoothTrilateration();
            oldApplication.update(proximiioApplication);
            if (currentApplication == oldApplication && trilaterationToggle != oldApplication.isBluetoothTrilateration()) {
                currentDevice = null;
            }
            if (currentApplication == oldApplication) {
                setCurrentApplication(oldApplication, true);
            }
            api.api("io.prinedex.proximiiolibrary.action.UPDATED_APPLICATION", oldApplication);
        } else {
            Log.w(TAG, "Received ProximiioApplication update but no corresponding ID was found! Adding instead.");
            addApplication(proximiioApplication);
        }
    }

    /**
     * Removes the object from its map, detaches its links, then runs the DELETE trigger. Returns
     * the removed object, or null if the ID was unknown.
     */
    public ProximiioNetworkObject deleteNetworkObject(String id, ProximiioNetworkObject.ObjectType type) {
        ProximiioNetworkObject proximiioNetworkObject = networkMap.get(type).remove(id);
        if (proximiioNetworkObject != null) {
            deleteNetworkObject(proximiioNetworkObject);
            objectTriggers(proximiioNetworkObject, true, TriggerContext.DELETE);
            return proximiioNetworkObject;
        }
        return null;
    }

    /**
     * Runs once per login. A token that differs from the stored one stops route data updates with
     * clearing, using a new repository when none exists. Then the token is stored, route data
     * updates start if snapping is on, the status reaches LOGIN, the database for this key opens
     * and the network cycle is set.
     */
    public void authSuccess(String token, String firebaseURL, String firebaseToken, boolean writeAccess) {
        if (!loggedIn) {
            loggedIn = true;
            loggingIn = false;
            this.writeAccess = writeAccess;

            if(!token.equals(ProximiioStorage.getToken(context))) {
                PxRoutableRepository repository = routableRepository==null? new PxRoutableRepository(getApplicationContext()): routableRepository;
                repository.stopDataUpdates(true);
            }

            ProximiioStorage.setToken(token, context);
            if(routeSnappingEnabled)
                routableRepository.initiateDataUpdate(token, proximiioNetwork.getID());
            this.firebaseURL = firebaseURL;
            this.firebaseToken = firebaseToken;
            if (initStatus.toInt() < InitStatus.LOGIN.toInt()) {
                initStatus = InitStatus.LOGIN;
            }

            api.api("io.prinedex.proximiiolibrary.action.LOGGED_IN", true, token);

            initDatabase(token);

            if (currentApplication != null) {
                syncNetworkInterval();
            }
        }
    }

    /**
     * Compares the stored email and password; NEW_KEY when no token is stored.
     */
    public LoginKeyStatus previousLogin(String email, String pw) {
        String token = ProximiioStorage.getToken(context);
        if (token == null) {
            return LoginKeyStatus.NEW_KEY;
        }
        String[] values = ProximiioStorage.getEmailPassword(context);
        if (values != null && values[0].equals(email) && values[1].equals(pw)) {
            return LoginKeyStatus.SAME;
        } else {
            return LoginKeyStatus.DIFFERENT;
        }
    }

    /**
     * Stores the credentials and completes the login with write access.
     */
    public void loginSuccess(String token, String email, String pw, String firebaseURL, String firebaseToken) {
        if (!loggedIn) {
            ProximiioStorage.setEmailPassword(email, pw, context);
            authSuccess(token, firebaseURL, firebaseToken, true);
        }
    }

    /**
     * Proceeds on a stored token before the server confirms it: the local database opens first,
     * then proximiioNetwork.auth is called.
     */
    public void offlineLogin(String token) {
        loggedInOffline = true;
        if (initStatus.toInt() < InitStatus.LOGIN.toInt()) {
            initStatus = InitStatus.LOGIN;
        }
        api.api("io.prinedex.proximiiolibrary.action.LOGGED_IN", false, token);
        initDatabase(token);
        proximiioNetwork.auth(token, true, true);
    }

    /**
     * A status code of 0 (network error) keeps an offline login, while 401, 403 and other codes
     * end it. loggingIn stays set on a first try. With no listeners, the service stops only after
     * a failure that is not the first try.
     */
    public void loginFailed(int statusCode, boolean firstTry) {
        loggingIn = firstTry;
        loggedIn = false;
        final ProximiioListener.LoginError loginError;
        switch (statusCode) {
            case 0:
                loginError = ProximiioListener.LoginError.NETWORK_ERROR;
                break;
            case 403:
            case 401:
                loggedInOffline = false;
                loginError = ProximiioListener.LoginError.LOGIN_FAILED;
                break;
            default:
                loggedInOffline = false;
                Log.w(TAG, "Login encountered an unknown error code: " + statusCode);
                loginError = ProximiioListener.LoginError.UNKNOWN_ERROR;
                break;
        }
        if (api.hasClients() || api.checkAction("io.prinedex.proximiiolibrary.action.LOGIN_FAILED")) {
            handler.post(() -> api.api("io.prinedex.proximiiolibrary.action.LOGIN_FAILED", loginError));
        } else {
            if (!firstTry) {
                if (routeSnappingEnabled) {
                    routableRepository.stopDataUpdates(true);
                }
                stopForeground(true);
                stopSelf();
            }
        }
    }

    public void registrationFailed(ProximiioListener.RegistrationError registrationError) {
        registering = false;
        handler.post(() -> api.api("io.prinedex.proximiiolibrary.action.REGISTRATION_FAILED", registrationError));
    }

    public void registrationSucceeded() {
        registering = false;
        api.api("io.prinedex.proximiiolibrary.action.REGISTERED");
    }

    public void alriRexFloor(String floorPlanID) {
        // AlriRex floor changes are ignored while trilateration drives the position.
        if (!isTrilaterationActive()) {
            ProximiioFloor floor = floorPlanFloors.get(floorPlanID);
            if (floor != null) {
                changeFloor(floor, lastLat, lastLon, (double) lastAccuracy, null, ProximiioGeofence.EventType.ALRIREX, null, null, false, true, true);
            }
        }
    }

    /**
     * Creates or drops the route-snapping repository and snapper. If the repository reports
     * unauthorized, the login is cleared. Data updates start at once if a token is stored.
     */
    public void snapToRouteEnabled(Boolean routeSnappingEnabled) {
        this.routeSnappingEnabled = routeSnappingEnabled;
        if(routeSnappingEnabled) {
            routableRepository = new PxRoutableRepository(getApplicationContext());
            routableRepository.setUnauthorizedCallback(() -> {
                unAuthorized();
                return null;
            });
            routeSnapping = new PxRoutableSnapping(routableRepository);
            routeSnapping.setSnappingThreshold(routeSnappingThreshold);
            String token = ProximiioStorage.getToken(context);
            if(token!=null)
                routableRepository.initiateDataUpdate(token, proximiioNetwork.getID());
        } else {
            if(routableRepository != null)
                routableRepository.stopDataUpdates(false);
            routeSnapping = null;
            routableRepository = null;
        }
    }

    /**
     * Stored even while snapping is off, so the next snapper created by snapToRouteEnabled uses
     * it.
     */
    public void snapToRouteThreshold(Double routeSnappingThreshold) {
        this.routeSnappingThreshold = routeSnappingThreshold;
        if(routeSnapping!=null) {
            routeSnapping.setSnappingThreshold(this.routeSnappingThreshold);
        }
    }

    public void pdrEnabled(Boolean pdrEnabled) {
        pdrManager.setPdrEnabled(pdrEnabled);
    }

    public void pdrCorrectionThreshold(Double correctionDistanceThreshold) {
        pdrManager.setThreshold(correctionDistanceThreshold);
    }

    public void pdrOnly(Boolean pdrOnly) {
        pdrManager.setPdrOnly(pdrOnly);
    }

    public void setDatabaseEventTimestamp(String timestamp) {
        ProximiioStorage.setDatabaseEventTimestamp(timestamp, context);
    }

    /**
     * On API 29+, with notifications disabled and no background location permission, going to the
     * background stops scanning, the accelerometer, any pending native restart and native
     * location; returning re-applies the application. In every other case the scanner is just told
     * the state.
     */
    public void setForegroundStatus(boolean foreground) {
        this.foreground = foreground;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ProximiioStorage.options(context, null).getNotificationMode() == ProximiioOptions.NotificationMode.DISABLED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!foreground) {
                Log.d(TAG, "STOPPING BACKGROUND");
                destroyBLEScan();
                destroyAccelerometer();
                handler.removeCallbacks(nativeIgnoreRunnable);
                if (proximiioLocation != null) {
                    proximiioLocation.destroy();
                    proximiioLocation = null;
                }
            } else {
                Log.d(TAG, "RESUMING BACKGROUND");
                if (currentApplication != null) {
                    setCurrentApplication(currentApplication, true);
                }
            }
        } else {
            if (proximiioBLEScan != null) {
                proximiioBLEScan.setForeground(foreground);
            }
        }

        updateAccelerometer();
    }

    public void setNativeAccuracy(ProximiioApplication.NativeAccuracy nativeAccuracy) {
        this.nativeAccuracy = nativeAccuracy;
        ProximiioLocation.setNativeAccuracy(this, proximiioLocation, proximiioLocationPermissions);
    }

    public ProximiioApplication.NativeAccuracy getNativeAccuracy() {
        return nativeAccuracy;
    }

    public HashMap<String, ProximiioInput> getIDFilters() {
        return idFilters;
    }

    public HashMap<String, ProximiioInput> getAddressFilters() {
        return addressFilters;
    }

    public void setForceBluetooth(boolean forceBluetooth) {
        this.forceBluetooth = forceBluetooth;
    }

    public boolean isForceBluetooth() {
        return forceBluetooth;
    }

    public ProximiioBLEScan getProximiioBLEScan() {
        return proximiioBLEScan;
    }

    /**
     * Pauses native location for time ms. For native or remote applications, a positive time
     * outside temporary locationing and input position checking stops native location, registers
     * the temporary permission callback once and schedules nativeIgnoreRunnable; each call
     * restarts the delay. Otherwise native location starts now.
     */
    private void setNativeIgnore(int time) {
        handler.removeCallbacks(nativeIgnoreRunnable);
        if (currentApplication != null && (currentApplication.isNativePositioning() || currentApplication.isRemoteMode())) {
            if (time > 0 && !tempLocationing && !currentApplication.isInputPositionCheck()) {
                if (proximiioLocation != null) {
                    proximiioLocation.destroy();
                    proximiioLocation = null;
                }
                if (tempNativePermissions == null) {
                    ProximiioLocation.refreshLocationRequest(this);
                    tempNativePermissions = new ProximiioLocationPermissions.LocationCallback() {
                        @Override
                        public void locationRequestSuccess() {
                        }

                        @Override
                        public LocationRequest getLocationRequest() {
                            return ProximiioLocation.getLocationRequest();
                        }

                        @Override
                        public boolean needsBluetooth() {
                            return false;
                        }
                    };
                    proximiioLocationPermissions.addCallback(tempNativePermissions);
                }
                handler.postDelayed(nativeIgnoreRunnable, time);
            } else {
                nativeIgnoreRunnable.run();
            }
        }
    }

    /**
     * Runs once. It cancels every pending handler task, exits all areas with DISCONNECT, tears
     * down sensors and the network, and on logout also clears the stored login and account.
     */
    public void destroy(boolean logout) {
        if (!destroyed) {
            destroyed = true;
            handler.removeCallbacksAndMessages(null);
            lostAreas(lastLat, lastLon, lastAccuracy, null, ProximiioGeofence.EventType.DISCONNECT, true, privacyZonesEntered);
            lostAreas(lastLat, lastLon, lastAccuracy, null, ProximiioGeofence.EventType.DISCONNECT, true, geofencesEntered);
            destroyBLEScan();
            if (proximiioLocation != null) {
                proximiioLocation.destroy();
            }
            destroyAccelerometer();
            destroyFirebase();
            proximiioLocationPermissions.destroy();
            proximiioNetwork.destroy(logout);
            if (logout) {
                ProximiioStorage.clearLogin(context);
                ProximiioStorage.clearAccount(context);
            }
            if(routeSnappingEnabled) {
                routableRepository.stopDataUpdates(logout);
            }
        }
    }

    public double getLastAccuracy() {
        return lastAccuracy;
    }

    public double getLastLat() {
        return lastLat;
    }

    public double getLastLon() {
        return lastLon;
    }

    public ProximiioGeofence.EventType getLastType() {
        return lastType;
    }

    public ArrayList<ProximiioGeofence> getGeofencesEntered() {
        return geofencesEntered;
    }

    public class Binder extends android.os.Binder {
        public ProximiioServiceAPI getServiceAPI() {
            return api;
        }
    }

    @Override
    public void onDestroy() {
        destroy(false);
        NotificationManager notificationManager =
                (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        notificationManager.cancel(SDK_NOTIFICATION_ID);
        super.onDestroy();
    }

    /**
     * A START_STICKY restart may deliver a null intent, in which case the stored options are used.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ProximiioOptions options;
        if (intent == null || !intent.hasExtra("options")) {
            options = ProximiioStorage.options(context, null);
        } else {
            options = intent.getParcelableExtra("options");
        }
        updateOptions(options);
        return START_STICKY;
    }

    /**
     * Re-posts the notification under the same ID, so it replaces the current foreground
     * notification.
     */
    public void updateNotificationOptions(ProximiioOptions proximiioOptions) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                SDK_INTENT_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, SDK_CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setContentTitle(proximiioOptions.getNotificationTitle())
                .setContentText(proximiioOptions.getNotificationText())
                .setSmallIcon(proximiioOptions.getNotificationIcon())
                .build();
        NotificationManager notificationManager =
                (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        notificationManager.notify(SDK_NOTIFICATION_ID, notification);
    }

    /**
     * Maps an object type and a request to the matching ADDED, UPDATED or REMOVED broadcast.
     */
    public void dataChanged(ProximiioNetworkObject.ObjectType objectType, ProximiioFirebase.Request request, ProximiioNetworkObject networkObject) {
        switch (objectType) {
            case FLOORS:
                switch (request) {
                    case CREATE:
                        api.api("io.prinedex.proximiiolibrary.action.ADDED_FLOOR", networkObject);
                        break;
                    case UPDATE:
                        api.api("io.prinedex.proximiiolibrary.action.UPDATED_FLOOR", networkObject);
                        break;
                    case DELETE:
                        api.api("io.prinedex.proximiiolibrary.action.REMOVED_FLOOR", networkObject);
                        break;
                }
                break;
            case DEPARTMENTS:
                switch (request) {
                    case CREATE:
                        api.api("io.prinedex.proximiiolibrary.action.ADDED_DEPARTMENT", networkObject);
                        break;
                    case UPDATE:
                        api.api("io.prinedex.proximiiolibrary.action.UPDATED_DEPARTMENT", networkObject);
                        break;
                    case DELETE:
                        api.api("io.prinedex.proximiiolibrary.action.REMOVED_DEPARTMENT", networkObject);
                        break;
                }
                break;
            case INPUTS:
                switch (request) {
                    case CREATE:
                        api.api("io.prinedex.proximiiolibrary.action.ADDED_INPUT", networkObject);
                        break;
                    case UPDATE:
                        api.api("io.prinedex.proximiiolibrary.action.UPDATED_INPUT", networkObject);
                        break;
                    case DELETE:
                        api.api("io.prinedex.proximiiolibrary.action.REMOVED_INPUT", networkObject);
                        break;
                }
                break;
            case GEOFENCES:
                switch (request) {
                    case CREATE:
                        api.api("io.prinedex.proximiiolibrary.action.ADDED_GEOFENCE", networkObject);
                        break;
                    case UPDATE:
                        api.api("io.prinedex.proximiiolibrary.action.UPDATED_GEOFENCE", networkObject);
                        break;
                    case DELETE:
                        api.api("io.prinedex.proximiiolibrary.action.REMOVED_GEOFENCE", networkObject);
                        break;
                }
                break;
            case PRIVACY_ZONES:
                switch (request) {
                    case CREATE:
                        api.api("io.prinedex.proximiiolibrary.action.ADDED_PRIVACY_ZONE", networkObject);
                        break;
                    case UPDATE:
                        api.api("io.prinedex.proximiiolibrary.action.UPDATED_PRIVACY_ZONE", networkObject);
                        break;
                    case DELETE:
                        api.api("io.prinedex.proximiiolibrary.action.REMOVED_PRIVACY_ZONE", networkObject);
                        break;
                }
                break;
            case PLACES:
                switch (request) {
                    case CREATE:
                        api.api("io.prinedex.proximiiolibrary.action.ADDED_PLACE", networkObject);
                        break;
                    case UPDATE:
                        api.api("io.prinedex.proximiiolibrary.action.UPDATED_PLACE", networkObject);
                        break;
                    case DELETE:
                        api.api("io.prinedex.proximiiolibrary.action.REMOVED_PLACE", networkObject);
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs once. It marks the status DONE, sends ADDED events for everything loaded so far,
     * announces ITEMS_LOADED, then replays any fix buffered during loading.
     */
    public void itemsLoaded() {
        if (initStatus != InitStatus.DONE) {
            initStatus = InitStatus.DONE;
            for (Map.Entry<ProximiioNetworkObject.ObjectType, HashMap<String, ProximiioNetworkObject>> entry : networkMap.entrySet()) {
                for (ProximiioNetworkObject object : entry.getValue().values()) {
                    dataChanged(entry.getKey(), ProximiioFirebase.Request.CREATE, object);
                }
            }
            api.api("io.prinedex.proximiiolibrary.action.ITEMS_LOADED");
            if (updatePositionWhenLoaded) {
                updatePositionWhenLoaded = false;
                positionUpdate(lastLat, lastLon, lastAccuracy, lastType);
            }
        }
    }

    /**
     * In network-interval mode, opens the connection for 30 s and cancels the cycle until
     * firebaseThirdRunnable restores it.
     */
    public void firebaseNeeded() {
        if (currentApplication != null && currentApplication.isNetworkInterval()) {
            firebaseNeeded = true;
            handler.removeCallbacks(firebasePrimaryRunnable);
            handler.removeCallbacks(firebaseSecondaryRunnable);
            handler.removeCallbacks(firebaseThirdRunnable);
            initFirebase();
            handler.postDelayed(firebaseThirdRunnable, 30000);
        }
    }
}
