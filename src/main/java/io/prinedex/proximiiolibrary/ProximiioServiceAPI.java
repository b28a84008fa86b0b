/*
 * Routes service events to in-process listeners and to broadcast receivers declared in the host
 * app. It also forwards client requests for login, editing and settings to the service and network
 * objects. Events enter through api as an action string plus positional values. Each registered
 * listener gets the matching callback, then an in-package broadcast goes out if the manifest has a
 * receiver for that action. A counter blocks changes to the listener map while a dispatch runs and
 * queues them until the outermost dispatch ends. Floor, department and position events are held
 * back inside a privacy zone and replayed by privacyZonesExited.
 */
package io.prinedex.proximiiolibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.common.api.ResolvableApiException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*package*/ class ProximiioServiceAPI {
    private static final String TAG = "ProximiioServiceAPI";
    private final ProximiioService service;
    private final Handler handler;
    private final Runnable daemonRunnable;
    private final Context context;
    private final ProximiioNetwork proximiioNetwork;
    private final ProximiioLocationPermissions proximiioLocationPermissions;
    /**
     * The object maps are stored by reference from the constructor, so they reflect the caller's
     * later changes; setListener reads them to replay the current objects to a newly added
     * listener.
     */
    private final HashMap<String, ProximiioNetworkObject> places;
    private final HashMap<String, ProximiioNetworkObject> floors;
    private final HashMap<String, ProximiioNetworkObject> departments;
    private final HashMap<String, ProximiioNetworkObject> inputs;
    private final HashMap<String, ProximiioNetworkObject> geofences;
    private final HashMap<String, ProximiioNetworkObject> privacyZones;
    private final HashMap<String, ProximiioApplication> applications;
    /**
     * Listeners keyed by client ID. A null listener may be stored, so an ID can count as a client
     * in hasClients while receiving no callbacks.
     */
    private final HashMap<String, ProximiioListener> clients;
    /**
     * Client IDs that keep the service in foreground status; the status is switched on when the
     * set goes from empty to non-empty and off when it becomes empty again.
     */
    private final HashSet<String> foregroundClients;
    /**
     * UI-capable clients, newest first, because setUIEnabled inserts at index 0 and apiUI always
     * uses the client at index 0.
     */
    private final ArrayList<ProximiioAPI> uiClients;
    /**
     * Depth of api dispatches in progress. While it is above zero, setListener and removeListener
     * write to additionQueue and removalQueue instead of clients, so the loop over
     * clients.values() is not changed under it.
     */
    private int clientsLock;
    private final HashSet<String> removalQueue;
    private final HashMap<String, ProximiioListener> additionQueue;
    /**
     * Pending callbacks keyed by their hashCode. The key travels in the broadcast as the
     * apiCallback extra so resultReceiver can find the callback again, and the entry is removed
     * when resultReceiver answers it.
     */
    private final SparseArray<APICallback> apiCallbacks;
    /**
     * Actions for which this package declares at least one broadcast receiver, filled once in the
     * constructor; api only broadcasts these.
     */
    private final HashSet<String> actions;
    /**
     * Latest values of each blacklisted action seen while outside every privacy zone, used by
     * setListener to give a new listener the last floor, department and position from before a
     * zone was entered.
     */
    private final HashMap<String,Object[]> privacyZoneBackup;
    /**
     * Blacklisted events held while inside a privacy zone. LinkedHashMap keeps the order in which
     * each action was first queued, and a repeated action only replaces its values, so each action
     * is replayed once with its latest values.
     */
    private final LinkedHashMap<String,Object[]> privacyZoneQueue;
    private final HashSet<String> privacyZoneBlacklist;
    private final BroadcastReceiver resultReceiver;

    public ProximiioServiceAPI(ProximiioService proximiioService, Context context, Handler handler, Runnable daemonRunnable, ProximiioNetwork proximiioNetwork, ProximiioLocationPermissions proximiioLocationPermissions, HashMap<String, ProximiioNetworkObject> places, HashMap<String, ProximiioNetworkObject> floors, HashMap<String, ProximiioNetworkObject> departments, HashMap<String, ProximiioNetworkObject> inputs, HashMap<String, ProximiioNetworkObject> geofences, HashMap<String, ProximiioNetworkObject> privacyZones, HashMap<String, ProximiioApplication> applications) {
        this.service = proximiioService;
        this.handler = handler;
        this.daemonRunnable = daemonRunnable;
        this.context = context;
        this.proximiioNetwork = proximiioNetwork;
        this.proximiioLocationPermissions = proximiioLocationPermissions;
        this.places = places;
        this.floors = floors;
        this.departments = departments;
        this.inputs = inputs;
        this.geofences = geofences;
        this.privacyZones = privacyZones;
        this.applications = applications;

        this.clients = new HashMap<>();
        this.foregroundClients = new HashSet<>();
        this.uiClients = new ArrayList<>();
        this.clientsLock = 0;
        this.removalQueue = new HashSet<>();
        this.additionQueue = new HashMap<>();
        this.apiCallbacks = new SparseArray<>();
        this.actions = new HashSet<>();
        this.privacyZoneBackup = new HashMap<>();
        this.privacyZoneQueue = new LinkedHashMap<>();
        this.privacyZoneBlacklist = new HashSet<>();
        // These four actions carry floor, department or coordinates, so api backs them up or
        // withholds them depending on the privacy zone state.
        this.privacyZoneBlacklist.add("io.prinedex.proximiiolibrary.action.CHANGED_FLOOR");
        this.privacyZoneBlacklist.add("io.prinedex.proximiiolibrary.action.CHANGED_DEPARTMENT");
        this.privacyZoneBlacklist.add("io.prinedex.proximiiolibrary.action.POSITION");
        this.privacyZoneBlacklist.add("io.prinedex.proximiiolibrary.action.POSITION_EXTENDED");

        // Handles results only for GEOFENCE_EVENT_METADATA; every other action falls through the
        // switch. It runs either as the final receiver of an ordered broadcast from api, or
        // directly from api when no receiver exists.
        this.resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() == null) {
                    return;
                }
                switch (intent.getAction()) {
                    case "io.prinedex.proximiiolibrary.action.GEOFENCE_EVENT_METADATA":
                        // Result extras left by the app's own receivers along the ordered
                        // broadcast; a receiver can put a JSON string under the json key, which is
                        // merged below. With false no empty bundle is created, so this may be
                        // null.
                        Bundle otherMetadata = getResultExtras(false);

                        // The callback key comes from the intent and is -1 when the extra is
                        // absent; a missing key or an already answered callback ends here with no
                        // call.
                        int hashCode = intent.getIntExtra("io.prinedex.proximiiolibrary.extra.apiCallback", -1);
                        APICallback callback = apiCallbacks.get(hashCode);
                        if (callback == null) {
                            break;
                        }
                        // Removed before calling so each callback is answered at most once, even
                        // if the same result arrives twice.
                        apiCallbacks.remove(hashCode);
                        try {
                            // completeJSON holds the listeners' merged metadata. If the app's own
                            // JSON fails to parse, it is logged and the callback still gets the
                            // listeners' part; only an unparsable completeJSON leads to the catch
                            // below.
                            JSONObject geofenceEventJSON = new JSONObject(intent.getStringExtra("io.prinedex.proximiiolibrary.extra.completeJSON"));
                            if (otherMetadata != null) {
                                final String otherMetadataString = otherMetadata.getString("io.prinedex.proximiiolibrary.extra.json");
                                if (otherMetadataString != null) {
                                    try {
                                        final JSONObject otherMetadataJSON = new JSONObject(otherMetadataString);
                                        // Copies the app receivers' keys into the listeners' JSON.
                                        // Example: a listener returned {"a":1} and a receiver set
                                        // {"b":2}, so the callback gets one object holding a and
                                        // b.
                                        ProximiioJSONHelper.concatJSONObjects(otherMetadataJSON, geofenceEventJSON);
                                    } catch (JSONException e) {
                                        Log.e(TAG,"Couldn't parse JSON from BroadcastReceiver result",e);
                                    }
                                }
                            }
                            callback.api(geofenceEventJSON);
                        } catch (JSONException e) {
                            Log.e(TAG,"Couldn't find original metadata!",e);
                            // Passed as a one-element array so the callback's values has length 1
                            // with values[0] null, rather than an empty varargs array.
                            callback.api(new Object[]{null});
                        }
                    break;
                }
            }
        };

        // Probes each known action once against this package. queryBroadcastReceivers reports
        // receivers declared in the manifest, so a receiver registered at runtime does not put its
        // action in this set.
        final PackageManager pm = context.getPackageManager();
        final Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        for (String action : ProximiioAPI.ALL_ACTIONS) {
            intent.setAction(action);
            if (!pm.queryBroadcastReceivers(intent, 0).isEmpty()) {
                actions.add(action);
            }
        }
    }

    public void addForegroundClient(String clientID) {
        // The emptiness check runs before the add, so setForegroundStatus(true) fires only on the
        // move from zero clients to one; later or repeated IDs just join the set.
        if (this.foregroundClients.isEmpty()) {
            this.service.setForegroundStatus(true);
        }
        this.foregroundClients.add(clientID);
    }

    public void api(String action, Object ... values) {
        api(action, null, values);
    }

    /**
     * Sends a UI request to the most recently enabled UI client and returns false when there is
     * none, so the caller can tell nothing was shown. REQUEST_PERMISSIONS needs values[0] to be a
     * String[] and REQUEST_LOCATION needs a ResolvableApiException; other types throw
     * ClassCastException.
     */
    public boolean apiUI(ProximiioAPI.API_UI ordinal, Object ... values) {
        if (!this.uiClients.isEmpty()) {
            ProximiioAPI apiUI = this.uiClients.get(0);
            switch (ordinal) {
                case REQUEST_NETWORK:
                    apiUI.requestNetwork();
                    break;
                case REQUEST_BLUETOOTH:
                    apiUI.checkAndRequestBluetooth();
                    break;
                case REQUEST_PERMISSIONS:
                    apiUI.requestPermissions((String[])values[0]);
                    break;
                case REQUEST_LOCATION:
                    apiUI.requestLocation((ResolvableApiException)values[0]);
                    break;
            }
            return true;
        }
        return false;
    }

    public void auth(String key, boolean offlineRequestToOnline) {
        // When already logged in, online or offline, nothing goes to the network and LOGGED_IN is
        // announced again with the online flag and the stored token. A login already in progress
        // makes the call a no-op.
        if (!this.service.isLoggedIn() && !this.service.isLoggedInOffline()) {
            if (!this.service.isLoggingIn()) {
                service.setLoggingIn();
                // SAME logs in offline with this key and skips the network. DIFFERENT wipes the
                // stored login and account data before the network auth, so data kept for the
                // earlier key is gone. Any other status goes straight to network auth.
                final ProximiioService.LoginKeyStatus previousLoginStatus = service.previousLogin(key);
                switch (previousLoginStatus) {
                    case SAME:
                        service.offlineLogin(key);
                        return; // don't do full auth
                    case DIFFERENT:
                        ProximiioStorage.clearLogin(context);
                        ProximiioStorage.clearAccount(context);
                        break;
                    default:
                        break;
                }
                // fall to full auth
                proximiioNetwork.auth(key, service.isLoggedInOffline(), offlineRequestToOnline);
            }
        } else {
            api("io.prinedex.proximiiolibrary.action.LOGGED_IN", this.service.isLoggedIn(), ProximiioStorage.getToken(this.context));
        }
    }

    /**
     * Passes the Bluetooth request result to the BLE scan if one exists, otherwise does nothing;
     * bluetoothResultS ignores its requestCode and data and does the same.
     */
    public void bluetoothResult() {
        if (this.service.getProximiioBLEScan() != null) this.service.getProximiioBLEScan().bluetoothRequestResult();
    }
    public void bluetoothResultS(int requestCode, Intent data) {
        if (this.service.getProximiioBLEScan() != null) this.service.getProximiioBLEScan().bluetoothRequestResult();
    }

    public boolean checkAction(String action) {
        return this.actions.contains(action);
    }

    public void createUser(String userName) {
        this.proximiioNetwork.createUser(userName);
    }

    public void customInputPosition(String id, double lat, double lon, double accuracy) {
        // Only inputs of type CUSTOM accept manual positions; an unknown ID or another input type
        // returns silently.
        ProximiioInput input = (ProximiioInput) this.inputs.get(id);
        if (input == null || input.getInputType() != ProximiioInput.InputType.CUSTOM) {
            return;
        }
        // Clears the current device, then checks the department, then updates the position, each
        // tagged with the CUSTOM event type; the department check comes before the position
        // update.
        this.service.clearCurrentDevice();
        this.service.checkCurrentDepartment(input, lat, lon, accuracy, ProximiioGeofence.EventType.CUSTOM);
        this.service.positionUpdate(lat, lon, accuracy, input,null, ProximiioGeofence.EventType.CUSTOM, false);
    }

    public void deleteApplication(String applicationID) {
        // Each edit and delete call first runs firebaseNeeded on the service, then hands the
        // change to the network object.
        this.service.firebaseNeeded();
        this.proximiioNetwork.deleteApplication(applicationID);
    }
    
    public void deleteNetworkObject(String id, ProximiioNetworkObject.ObjectType type) {
        this.service.firebaseNeeded();
        this.proximiioNetwork.deleteNetworkObject(id, type);
    }
    
    /**
     * Lets the service tear itself down, passing alreadyStopped through, then stops the service.
     */
    public void destroy(boolean alreadyStopped) {
        this.service.destroy(alreadyStopped);
        this.service.stopSelf();
    }

    public void editApplication(ProximiioApplication application) {
        this.service.firebaseNeeded();
        this.proximiioNetwork.editApplication(application);
    }

    public void editNetworkObject(ProximiioNetworkObject networkObject) {
        this.service.firebaseNeeded();
        this.proximiioNetwork.editNetworkObject(networkObject);
    }

    /**
     * True when any client ID is registered, including IDs whose listener is null; IDs still
     * waiting in additionQueue during a dispatch are not counted yet.
     */
    public boolean hasClients() {
        return !clients.isEmpty();
    }

    /**
     * Admin means an online login with write access; an offline login never counts.
     */
    public boolean isAdmin() {
        return service.isLoggedIn() && service.isWriteAccess();
    }

    public void locationResult(int requestCode, Intent resultData) {
        proximiioLocationPermissions.locationResult(requestCode,resultData);
    }

    public void login(String userName, String password, boolean offlineRequestToOnline) {
        if (!this.service.isLoggedIn() && !this.service.isLoggedInOffline()) {
            if (!this.service.isLoggingIn()) {
                service.setLoggingIn();
                // Same guards as auth. SAME reuses the stored token for an offline login, and if
                // no token is stored the call falls through to a full network login rather than
                // stopping.
                final ProximiioService.LoginKeyStatus previousLoginStatus = service.previousLogin(userName, password);
                switch (previousLoginStatus) {
                    case SAME:
                        String oldKey = ProximiioStorage.getToken(this.context);
                        if (oldKey != null) {
                            service.offlineLogin(oldKey);
                            return; // don't do full auth
                        }
                        break;
                    case DIFFERENT:
                        ProximiioStorage.clearLogin(context);
                        ProximiioStorage.clearAccount(context);
                        break;
                    default:
                        break;
                }
                // fall to full auth
                proximiioNetwork.login(userName, password, service.isLoggedInOffline(), offlineRequestToOnline);
            }
        } else {
            api("io.prinedex.proximiiolibrary.action.LOGGED_IN", this.service.isLoggedIn(), ProximiioStorage.getToken(this.context));
        }
    }

    public void loginWithSaved() {
        // Uses the login the service already holds. When already logged in, LOGGED_IN is sent
        // again instead, so the caller still learns the current state.
        if (!this.service.isLoggedIn() && !this.service.isLoggedInOffline()) {
            this.service.loginWithExisting();
        } else {
            api("io.prinedex.proximiiolibrary.action.LOGGED_IN", this.service.isLoggedIn(), ProximiioStorage.getToken(this.context));
        }
    }

    /**
     * These setters pass the value straight to the service; the boxed parameter types let null
     * reach it.
     */
    public void pdrCorrectionThreshold(Double threshold) {this.service.pdrCorrectionThreshold(threshold);}

    public void pdrEnabled(Boolean enabled) {
        this.service.pdrEnabled(enabled);
    }

    public void pdrOnly(Boolean only) {
        this.service.pdrOnly(only);
    }

    public void permissionResult(HashMap<String,Integer> results) {
        proximiioLocationPermissions.permissionResult(results);
    }

    /**
     * Replays each event that api withheld during the privacy zone, in first-queued order, by
     * calling api again; the queue is emptied afterwards. Example: POSITION, CHANGED_FLOOR, then
     * POSITION again were queued, so POSITION with its latest values and then CHANGED_FLOOR are
     * replayed.
     */
    public void privacyZonesExited() {
        for (Map.Entry<String,Object[]> entry : privacyZoneQueue.entrySet()) {
            api(entry.getKey(),entry.getValue());
        }
        privacyZoneQueue.clear();
    }

    public void register(String email, String password, String firstName, String lastName, String company, String country, String background) {
        // The flag is set before the network call, so a second call made while registration runs
        // is ignored.
        if (!this.service.isRegistering()) {
            service.setRegistering();
            this.proximiioNetwork.register(email, password, firstName, lastName, company, country, background);
        }
    }

    public void removeForegroundClient(String clientID) {
        // Only an ID that was in the set can change the status, so removing an unknown ID never
        // turns foreground status off.
        if (foregroundClients.remove(clientID)) {
            if (foregroundClients.isEmpty()) {
                service.setForegroundStatus(false);
            }
        }
    }

    public void removeListener(String clientID) {
        removeListener(clientID, false);
    }

    public void setApplication(String application) {
        // Acts only when the ID differs from the stored one, with null counting as a value: null
        // then null does nothing, while "A" then null proceeds. The new ID is stored first. With
        // applications loaded it tries the given ID, then the stored auth token's application,
        // then any loaded application; with none loaded only the stored value changes.
        final String oldApplication = ProximiioStorage.getApp(this.context);
        boolean proceed;
        if (application == null) {
            proceed = oldApplication != null;
        } else {
            proceed = !application.equals(oldApplication);
        }
        if (proceed) {
            ProximiioStorage.setApp(application, this.context);
            if (!this.applications.isEmpty()) {
                if (application != null) {
                    if (this.service.matchAppID(application, "Selecting the application specified by API")) {
                        return; // application set successfully
                    }
                }
                application = ProximiioStorage.getTokenApplication(this.context);
                if (application != null) {
                    if (this.service.matchAppID(application, "Selecting the application specified by auth key")) {
                        return; // application set successfully
                    } else {
                        Log.w(TAG,"Auth token belongs to a deleted application, please use an auth token from an existing application.");
                    }
                }
                // Fallback when neither ID matches. The map is non-empty here, and HashMap
                // iteration order is unspecified, so which application becomes current is not
                // defined by the stored IDs.
                this.service.setCurrentApplication(this.applications.values().iterator().next());
            }
        }
    }

    public void setAreaTolerance(Double insideTol, Double outsideTol) {
        this.service.setAreaTolerance(insideTol, outsideTol);
    }

    public void setBLEForced(boolean force) {
        // Acts only on a change. Turning force on creates the BLE scan first so setForced reaches
        // it; turning it off does not remove an existing scan and only clears its forced flag.
        if (!(force == this.service.isForceBluetooth())) {
            this.service.setForceBluetooth(force);
            if (force) {
                service.createBLEScan();
            }
            if (this.service.getProximiioBLEScan() != null) {
                this.service.getProximiioBLEScan().setForced(force);
            }
        }
    }

    public void setListener(String clientID, ProximiioListener listener) {
        setListener(clientID, listener, false);
    }

    public void setNativeAccuracy(ProximiioApplication.NativeAccuracy nativeAccuracy) {
        this.service.setNativeAccuracy(nativeAccuracy);
    }

    public void setUIEnabled(ProximiioAPI client, boolean enabled) {
        // Enabling puts the client at the front, so it receives later apiUI requests. It then
        // notifies the permission helper, requests network through apiUI if the network object
        // still needs it, and notifies an existing BLE scan. Disabling removes only the first
        // occurrence of that client.
        if (enabled) {
            this.uiClients.add(0, client);
            this.proximiioLocationPermissions.requestedProximiio();
            if (this.proximiioNetwork.getNeedsNetwork()) {
                this.apiUI(ProximiioAPI.API_UI.REQUEST_NETWORK);
            }
            if (this.service.getProximiioBLEScan() != null) {
                this.service.getProximiioBLEScan().requestedProximiio();
            }
        } else {
            this.uiClients.remove(client);
        }
    }

    public void snapToRouteEnabled(Boolean enabled) {this.service.snapToRouteEnabled(enabled);}

    public void snapToRouteThreshold(Double threshold) {
        this.service.snapToRouteThreshold(threshold);
    }

    public void updateNotificationOptions(ProximiioOptions options) {this.service.updateNotificationOptions(options);}

    /**
     * fromAddQueue is true only when api drains its queues, because the foreground set was already
     * updated at the original call. During a dispatch the removal is deferred and cancels any
     * queued addition for the same ID, so the later of add and remove wins.
     */
    private void removeListener(String clientID, boolean fromAddQueue) {
        if (!fromAddQueue) { // client/foreground status already modified
            removeForegroundClient(clientID);
        }
        if (clientsLock == 0) {
            clients.remove(clientID);
        } else {
            additionQueue.remove(clientID);
            removalQueue.add(clientID);
        }
    }

    private void setListener(String clientID, ProximiioListener listener, boolean fromRemoveQueue) {
        // Cancels any pending post of daemonRunnable on the handler as soon as a client registers.
        handler.removeCallbacks(daemonRunnable);
        if (!fromRemoveQueue) { // client/foreground status already modified
            addForegroundClient(clientID);
        }
        // Same deferral as removeListener: while clientsLock is above zero the listener waits in
        // additionQueue, and a pending removal of this ID is dropped.
        if (clientsLock == 0) {
            clients.put(clientID, listener);
        } else {
            removalQueue.remove(clientID);
            additionQueue.put(clientID, listener);
        }
        // The new listener is brought up to date directly, whether it went into clients or into
        // the queue. What it receives follows how far the service init has gone, compared through
        // toInt.
        if (listener != null) {
            ProximiioService.InitStatus initStatus = service.getInitStatus();
            // LOGIN or later sends loggedIn, with false marking an offline login; with neither
            // login state nothing is sent.
            if (initStatus.toInt() >= ProximiioService.InitStatus.LOGIN.toInt()) {
                if (service.isLoggedIn()) {
                    listener.loggedIn(true, ProximiioStorage.getToken(this.context));
                } else if (service.isLoggedInOffline()) {
                    listener.loggedIn(false, ProximiioStorage.getToken(this.context));
                }
            }
            // APPLICATIONS or later sends every loaded application and then the active one, if
            // any.
            if (initStatus.toInt() >= ProximiioService.InitStatus.APPLICATIONS.toInt()) {
                for (ProximiioApplication application : applications.values()) {
                    listener.addedApplication(application);
                }
                if (service.getCurrentApplication() != null) {
                    listener.activatedApplication(service.getCurrentApplication());
                }
            }
            if (initStatus.toInt() == ProximiioService.InitStatus.DONE.toInt()) {
                // everything's ready
                for (ProximiioNetworkObject place : places.values()) {
                    listener.addedPlace((ProximiioPlace) place);
                }
                for (ProximiioNetworkObject floor : floors.values()) {
                    listener.addedFloor((ProximiioFloor) floor);
                }
                for (ProximiioNetworkObject department : departments.values()) {
                    listener.addedDepartment((ProximiioDepartment) department);
                }
                for (ProximiioNetworkObject input : inputs.values()) {
                    listener.addedInput((ProximiioInput) input);
                }
                for (ProximiioNetworkObject geofence : geofences.values()) {
                    listener.addedGeofence((ProximiioGeofence) geofence);
                }
                for (ProximiioNetworkObject privacyZone : privacyZones.values()) {
                    listener.addedPrivacyZone((ProximiioArea) privacyZone);
                }
                listener.itemsLoaded();

                for (ProximiioGeofence geofence : service.getGeofencesEntered()) {
                    listener.geofenceEnter(geofence);
                }

                // Outside privacy zones the live floor, department and position are sent. Latitude
                // and longitude both 0.0 are taken as no fix yet, so no position is sent then; a
                // real fix at exactly (0, 0) is skipped as well.
                if (service.privacyZonesNotEntered()) {
                    if (service.getCurrentFloor() != null) {
                        listener.changedFloor(service.getCurrentFloor());
                    }
                    if (service.getCurrentDepartment() != null) {
                        listener.changedDepartment(service.getCurrentDepartment());
                    }
                    if (!(service.getLastLat() == 0.0 && service.getLastLon() == 0.0)) {
                        listener.position(service.getLastLat(), service.getLastLon(), service.getLastAccuracy());
                    }
                    if (!(service.getLastLat() == 0.0 && service.getLastLon() == 0.0)) {
                        listener.positionExtended(service.getLastLat(), service.getLastLon(), service.getLastAccuracy(), service.getLastType());
                    }
                } else {
                    // Inside a privacy zone the listener gets only the values recorded before the
                    // zone was entered, from privacyZoneBackup. Floor and department entries can
                    // hold null, hence the extra check. The POSITION entry is a Location, sent
                    // both whole and as coordinates, the same way api does.
                    Object[] fallbackObjects;
                    if ((fallbackObjects = this.privacyZoneBackup.get("io.prinedex.proximiiolibrary.action.CHANGED_FLOOR")) != null && fallbackObjects[0] != null) {
                        listener.changedFloor((ProximiioFloor) fallbackObjects[0]);
                    }
                    if ((fallbackObjects = this.privacyZoneBackup.get("io.prinedex.proximiiolibrary.action.CHANGED_DEPARTMENT")) != null && fallbackObjects[0] != null) {
                        listener.changedDepartment((ProximiioDepartment) fallbackObjects[0]);
                    }
                    if ((fallbackObjects = this.privacyZoneBackup.get("io.prinedex.proximiiolibrary.action.POSITION")) != null) {
                        final Location lastLocation = (Location) fallbackObjects[0];
                        listener.position(lastLocation);
                        listener.position(lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAccuracy());
                    }
                    if ((fallbackObjects = this.privacyZoneBackup.get("io.prinedex.proximiiolibrary.action.POSITION_EXTENDED")) != null) {
                        listener.positionExtended((Double) fallbackObjects[0], (Double) fallbackObjects[1], (Double) fallbackObjects[2], (ProximiioGeofence.EventType) fallbackObjects[3]);
                    }
                }
            }
        }
    }
    /**
     * Dispatches one event. values is positional and its layout depends on the action; for example
     * GEOFENCE_EXIT takes a geofence and a Long dwell time, and a value of the wrong type throws
     * ClassCastException in a cast below. resultReceiver only answers the callback for
     * GEOFENCE_EVENT_METADATA.
     */
    public void api(final String action, final APICallback callback, final Object ... values) {
        // Privacy gate for the four location actions. Outside zones the values are saved as the
        // latest backup and dispatch goes on. Inside a zone they are queued for privacyZonesExited
        // and the method returns, so neither listeners nor receivers see them and the callback is
        // never registered.
        if (this.privacyZoneBlacklist.contains(action)) {
            if (service.privacyZonesNotEntered()) {
                this.privacyZoneBackup.put(action, values);
            } else {
                this.privacyZoneQueue.put(action, values);
                return;
            }
        }
        JSONObject geofenceEventJSON = null;

        // Raised before iterating clients, so a listener that calls setListener or removeListener
        // from its callback is queued instead of changing the map mid-loop, which would throw
        // ConcurrentModificationException. Nested api calls raise it further, and only the
        // outermost call drains the queues.
        ++this.clientsLock;
        // Blocking interface
        JSONObject mergedMetadata = new JSONObject();
        for (ProximiioListener listener : this.clients.values()) {
            // setListener allows a null listener to be stored for an ID; such entries are skipped
            // here.
            if (listener == null) {
                continue;
            }
            // An action with no case here reaches no listener, but is still broadcast, with no
            // extras, if checkAction finds a receiver for it.
            switch (action) {
                case "io.prinedex.proximiiolibrary.action.CHANGED_FLOOR":
                    listener.changedFloor((ProximiioFloor) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.CHANGED_DEPARTMENT":
                    listener.changedDepartment((ProximiioDepartment) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.POSITION":
                    // The Location is delivered twice, once whole and once as latitude, longitude
                    // and float accuracy, so listeners can take either form.
                    Location location = (Location)values[0];
                    listener.position(location);
                    listener.position(location.getLatitude(), location.getLongitude(), location.getAccuracy());
                    break;
                case "io.prinedex.proximiiolibrary.action.POSITION_EXTENDED":
                    listener.positionExtended((Double) values[0], (Double) values[1], (Double) values[2], (ProximiioGeofence.EventType) values[3]);
                    break;
                case "io.prinedex.proximiiolibrary.action.ADDED_PLACE":
                    listener.addedPlace((ProximiioPlace) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.ADDED_INPUT":
                    listener.addedInput((ProximiioInput) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.ADDED_FLOOR":
                    listener.addedFloor((ProximiioFloor) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.ADDED_DEPARTMENT":
                    listener.addedDepartment((ProximiioDepartment) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.ADDED_APPLICATION":
                    listener.addedApplication((ProximiioApplication) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.ADDED_GEOFENCE":
                    listener.addedGeofence((ProximiioGeofence) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.ADDED_PRIVACY_ZONE":
                    listener.addedPrivacyZone((ProximiioArea) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.UPDATED_PLACE":
                    listener.updatedPlace((ProximiioPlace) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.UPDATED_FLOOR":
                    listener.updatedFloor((ProximiioFloor) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.UPDATED_DEPARTMENT":
                    listener.updatedDepartment((ProximiioDepartment) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.UPDATED_INPUT":
                    listener.updatedInput((ProximiioInput) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.UPDATED_GEOFENCE":
                    listener.updatedGeofence((ProximiioGeofence) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.UPDATED_PRIVACY_ZONE":
                    listener.updatedPrivacyZone((ProximiioArea) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.UPDATED_APPLICATION":
                    listener.updatedApplication((ProximiioApplication) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.REMOVED_PLACE":
                    listener.removedPlace((ProximiioPlace) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.REMOVED_FLOOR":
                    listener.removedFloor((ProximiioFloor) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.REMOVED_DEPARTMENT":
                    listener.removedDepartment((ProximiioDepartment) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.REMOVED_INPUT":
                    listener.removedInput((ProximiioInput) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.REMOVED_GEOFENCE":
                    listener.removedGeofence((ProximiioGeofence) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.REMOVED_PRIVACY_ZONE":
                    listener.removedPrivacyZone((ProximiioArea) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.REMOVED_APPLICATION":
                    listener.removedApplication((ProximiioApplication) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.GEOFENCE_ENTER":
                    listener.geofenceEnter((ProximiioGeofence) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.GEOFENCE_EXIT":
                    listener.geofenceExit((ProximiioGeofence) values[0], (Long) values[1]);
                    break;
                case "io.prinedex.proximiiolibrary.action.LOGGED_IN":
                    listener.loggedIn((Boolean) values[0],(String) values[1]);
                    break;
                case "io.prinedex.proximiiolibrary.action.REGISTERED":
                    listener.registered();
                    break;
                case "io.prinedex.proximiiolibrary.action.FOUND_DEVICE":
                    listener.foundDevice((ProximiioBLEDevice) values[0], (Boolean) values[1]);
                    break;
                case "io.prinedex.proximiiolibrary.action.LOST_DEVICE":
                    listener.lostDevice((ProximiioBLEDevice) values[0], (Boolean) values[1]);
                    break;
                case "io.prinedex.proximiiolibrary.action.ITEMS_LOADED":
                    listener.itemsLoaded();
                    break;
                case "io.prinedex.proximiiolibrary.action.DEVICE_MOVING":
                    listener.deviceMoving();
                    break;
                case "io.prinedex.proximiiolibrary.action.DEVICE_STILL":
                    listener.deviceStill();
                    break;
                case "io.prinedex.proximiiolibrary.action.GEOFENCE_EVENT_METADATA":
                    // Eight values in fixed order: lat, lon, accuracy, geofence, dwell time,
                    // input, event and event type. Each listener may return JSON metadata or null.
                    geofenceEventJSON = listener.geofenceEventMetadata((Double) values[0], (Double) values[1], (Double) values[2], (ProximiioGeofence) values[3], (Long) values[4], (ProximiioInput) values[5], (ProximiioGeofence.Event) values[6], (ProximiioGeofence.EventType) values[7]);
                    if (geofenceEventJSON != null) {
                        // Each listener's JSON is merged into mergedMetadata, so with several
                        // listeners the result combines all of their keys.
                        ProximiioJSONHelper.concatJSONObjects(geofenceEventJSON, mergedMetadata);
                    }
                    break;
                case "io.prinedex.proximiiolibrary.action.ACTIVATED_APPLICATION":
                    listener.activatedApplication((ProximiioApplication) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.OUTPUT":
                    // The same object is given once as a JSONObject and once as its string form.
                    JSONObject jsonObject = (JSONObject) values[0];
                    listener.output(jsonObject);
                    listener.output(jsonObject.toString());
                    break;
                case "io.prinedex.proximiiolibrary.action.LOGIN_FAILED":
                    listener.loginFailed((ProximiioListener.LoginError) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.REGISTRATION_FAILED":
                    listener.registrationFailed((ProximiioListener.RegistrationError) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.PRIVACY_ZONE_ENTER":
                    listener.privacyZoneEnter((ProximiioArea) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.PRIVACY_ZONE_EXIT":
                    listener.privacyZoneExit((ProximiioArea) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.ACTION_COMPASS_ACCURACY":
                    listener.compassAccuracy((Integer) values[0]);
                    break;
            }
        }
        // The counter reaches zero only at the outermost dispatch. Queued additions are then
        // applied before removals, with flags telling the private methods not to touch the
        // foreground set again. A queued add and a queued remove of one ID exclude each other, so
        // this order does not change the outcome.
        --this.clientsLock;
        if (this.clientsLock == 0) {
            for (Map.Entry<String,ProximiioListener> queuedClient : this.additionQueue.entrySet()) {
                this.setListener(queuedClient.getKey(), queuedClient.getValue(), true);
            }
            this.additionQueue.clear();
            for (String queuedClient : this.removalQueue) {
                this.removeListener(queuedClient, true);
            }
            this.removalQueue.clear();
        }
        // Broadcasts only when a manifest receiver exists for the action. Each case copies the
        // positional values into named extras, leaving out optional values that are null.
        if (checkAction(action)) {
            final Intent intent = new Intent(action);
            switch (action) {
                case "io.prinedex.proximiiolibrary.action.POSITION":
                    Location location = (Location)values[0];
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.lat", location.getLatitude());
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.lon", location.getLongitude());
                    // Location accuracy is a float; it is widened to double so the accuracy extra
                    // has the same type as in POSITION_EXTENDED.
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.accuracy", (double)location.getAccuracy());
                    break;
                case "io.prinedex.proximiiolibrary.action.POSITION_EXTENDED":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.lat", ((Double) values[0]).doubleValue());
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.lon", ((Double) values[1]).doubleValue());
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.accuracy", ((Double) values[2]).doubleValue());
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.source", (ProximiioGeofence.EventType) values[3]);
                    break;
                case "io.prinedex.proximiiolibrary.action.GEOFENCE_EXIT":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.geofence", (ProximiioGeofence) values[0]);
                    // Dwell time may be null, and then the extra is omitted instead of put as
                    // null.
                    if (values[1] != null) {
                        intent.putExtra("io.prinedex.proximiiolibrary.extra.dwellTime", (Long) values[1]);
                    }
                    break;
                case "io.prinedex.proximiiolibrary.action.GEOFENCE_ENTER":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.geofence", (ProximiioGeofence) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.LOGGED_IN":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.online", ((Boolean) values[0]).booleanValue());
                    // The token may be missing, for example when getToken returned null; the
                    // online flag is always sent.
                    if (values[1] != null) {
                        intent.putExtra("io.prinedex.proximiiolibrary.extra.auth", (String) values[1]);
                    }
                    break;
                case "io.prinedex.proximiiolibrary.action.FOUND_DEVICE":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.device", (ProximiioBLEDevice) values[0]);
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.registered", ((Boolean) values[1]).booleanValue());
                    break;
                case "io.prinedex.proximiiolibrary.action.LOST_DEVICE":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.device", (ProximiioBLEDevice) values[0]);
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.registered", ((Boolean) values[1]).booleanValue());
                    break;
                case "io.prinedex.proximiiolibrary.action.OUTPUT":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.json", values[0].toString());
                    break;
                case "io.prinedex.proximiiolibrary.action.ADDED_PLACE":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.place", (ProximiioPlace) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.ADDED_FLOOR":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.floor", (ProximiioFloor) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.ADDED_DEPARTMENT":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.department", (ProximiioDepartment) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.ADDED_INPUT":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.input", (ProximiioInput) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.ADDED_APPLICATION":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.application", (ProximiioApplication) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.ADDED_GEOFENCE":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.geofence", (ProximiioGeofence) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.ADDED_PRIVACY_ZONE":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.area", (ProximiioArea) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.UPDATED_PLACE":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.place", (ProximiioPlace) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.UPDATED_FLOOR":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.floor", (ProximiioFloor) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.UPDATED_DEPARTMENT":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.department", (ProximiioDepartment) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.UPDATED_INPUT":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.input", (ProximiioInput) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.UPDATED_GEOFENCE":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.geofence", (ProximiioGeofence) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.UPDATED_PRIVACY_ZONE":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.area", (ProximiioArea) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.UPDATED_APPLICATION":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.application", (ProximiioApplication) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.REMOVED_PLACE":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.place", (ProximiioPlace) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.REMOVED_FLOOR":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.floor", (ProximiioFloor) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.REMOVED_DEPARTMENT":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.department", (ProximiioDepartment) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.REMOVED_INPUT":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.input", (ProximiioInput) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.REMOVED_GEOFENCE":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.geofence", (ProximiioGeofence) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.REMOVED_PRIVACY_ZONE":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.area", (ProximiioArea) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.REMOVED_APPLICATION":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.application", (ProximiioApplication) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.ACTIVATED_APPLICATION":
                    // ACTIVATED_APPLICATION, CHANGED_FLOOR and CHANGED_DEPARTMENT may carry null,
                    // and then the intent goes out without that extra.
                    if (values[0] != null) {
                        intent.putExtra("io.prinedex.proximiiolibrary.extra.application", (ProximiioApplication) values[0]);
                    }
                    break;
                case "io.prinedex.proximiiolibrary.action.GEOFENCE_EVENT_METADATA":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.lat", ((Double) values[0]).doubleValue());
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.lon", ((Double) values[1]).doubleValue());
                    if (values[2] != null) {
                        intent.putExtra("io.prinedex.proximiiolibrary.extra.accuracy", (Double) values[2]);
                    }
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.geofence", (ProximiioGeofence) values[3]);
                    if (values[4] != null) {
                        intent.putExtra("io.prinedex.proximiiolibrary.extra.dwellTime", (Long) values[4]);
                    }
                    if (values[5] != null) {
                        intent.putExtra("io.prinedex.proximiiolibrary.extra.input", (ProximiioInput) values[5]);
                    }
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.event", (ProximiioGeofence.Event) values[6]);
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.eventType", (ProximiioGeofence.EventType) values[7]);
                    // Receivers get the listeners' merged metadata as a JSON string. A receiver of
                    // the ordered broadcast can add its own JSON under the json result extra,
                    // which resultReceiver merges in.
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.completeJSON", mergedMetadata.toString());
                    break;
                case "io.prinedex.proximiiolibrary.action.LOGIN_FAILED":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.loginError", (ProximiioListener.LoginError) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.REGISTRATION_FAILED":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.registrationError", (ProximiioListener.RegistrationError) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.PRIVACY_ZONE_ENTER":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.area", (ProximiioArea) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.PRIVACY_ZONE_EXIT":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.area", (ProximiioArea) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.CHANGED_FLOOR":
                    if (values[0] != null) {
                        intent.putExtra("io.prinedex.proximiiolibrary.extra.floor", (ProximiioFloor) values[0]);
                    }
                    break;
                case "io.prinedex.proximiiolibrary.action.CHANGED_DEPARTMENT":
                    if (values[0] != null) {
                        intent.putExtra("io.prinedex.proximiiolibrary.extra.department", (ProximiioDepartment) values[0]);
                    }
                    break;
                case "io.prinedex.proximiiolibrary.action.REGISTERED":
                    // pass
                    break;
                case "io.prinedex.proximiiolibrary.action.ITEMS_LOADED":
                    // pass
                    break;
                case "io.prinedex.proximiiolibrary.action.DEVICE_STILL":
                    // pass
                    break;
                case "io.prinedex.proximiiolibrary.action.DEVICE_MOVING":
                    // pass
                    break;
            }
            // Limits delivery to receivers in this app's own package.
            intent.setPackage(this.context.getPackageName());
            // With a callback, it is registered under its hashCode, which rides in the intent, and
            // an ordered broadcast is sent with resultReceiver as the final receiver, so it sees
            // result extras set by the app's receivers. The null scheduler runs resultReceiver on
            // the main thread; the initial code is -1 with no initial data or extras.
            if (callback != null) {
                intent.putExtra("io.prinedex.proximiiolibrary.extra.apiCallback", callback.hashCode());
                apiCallbacks.put(callback.hashCode(), callback);
                this.context.sendOrderedBroadcast(intent, null, this.resultReceiver, null, -1, null, null);
            } else {
                // Without a callback a plain broadcast suffices, because no result needs to be
                // collected.
                this.context.sendBroadcast(intent);
            }
        } else {
            // With no receiver to broadcast to, a callback is still answered. A minimal intent is
            // built and handed straight to resultReceiver on this thread, so for
            // GEOFENCE_EVENT_METADATA the callback gets the listeners' merged JSON synchronously.
            if (callback != null) {
                final Intent intent = new Intent(action);
                intent.putExtra("io.prinedex.proximiiolibrary.extra.apiCallback", callback.hashCode());
                apiCallbacks.put(callback.hashCode(), callback);
                switch (action) {
                    case "io.prinedex.proximiiolibrary.action.GEOFENCE_EVENT_METADATA":
                        intent.putExtra("io.prinedex.proximiiolibrary.extra.completeJSON", mergedMetadata.toString());
                        break;
                }
                this.resultReceiver.onReceive(this.context,intent);
            }
        }
    }

    /**
     * Receives the reply to an api call made with a callback. From resultReceiver it gets either
     * one JSONObject or a single null value.
     */
    public interface APICallback {
        void api(Object ... values);
    }
}
