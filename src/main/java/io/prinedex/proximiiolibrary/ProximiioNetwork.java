/*
 * Sends the app's requests to the backend and applies the replies: login, token auth and
 * registration, bulk and single downloads of applications and location objects into the local
 * database, edits and deletes, and uploads of positions, events, telemetry and metrics. Each
 * request is queued on the network manager, whose callbacks parse the JSON reply and report to the
 * service, and most callbacks do nothing once destroy has cleared the service. Bulk loads open a
 * database transaction first. Per-type loads close it once every requested type has answered,
 * while the geographic package load closes it with a centre and radius. An ID stored by an edit
 * lets the next fetch for that ID run at once, while other fetches wait a per-instance random
 * delay.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import cz.msebera.android.httpclient.entity.StringEntity;

import io.prinedex.proximiiolibrary.ProximiioNetworkObject.ObjectType;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ProximiioNetwork {
    private static final String TAG = "ProximiioNetwork";
    /**
     * Page size for per-type full downloads. A reply holding exactly this many items is treated as
     * possibly cut off.
     */
    private static final int LIMIT_INT = 10000;
    private static final String LIMIT = "?limit=" + LIMIT_INT;
    /**
     * Item cap sent with the remote-mode package request, and also the size at which a non-remote
     * list triggers the remote-mode warning.
     */
    private static final int REMOTE_MODE_LIMIT_INT = 2000;
    private static final String REMOTE_MODE_LIMIT = "?limit=" + REMOTE_MODE_LIMIT_INT;
    private static final String SEARCH_LAT = "&search_latitude=";
    private static final String SEARCH_LON = "&search_longitude=";
    /**
     * Search radius sent in remote mode, and the fallback radius given to the database when no
     * item distance could be measured.
     */
    private static final double RADIUS = 1000000.0;
    private static final String SEARCH_RADIUS = "&search_radius=" + RADIUS;

    /**
     * Endpoint roots built from the base URL. They are static and shared by all instances, and
     * they are not final so that baseUrlChanged can rebuild them.
     */
    public static String URL = ProximiioAPI.BASE_URL + "/core/";
    public static String METRICS_URL = ProximiioAPI.BASE_URL + "/metrics/";
    private static String AUTH_URL = ProximiioAPI.BASE_URL + "/core_auth/";

    /**
     * Must be called after the base URL changes. Otherwise the three roots keep the base they were
     * built from when the class loaded.
     */
    static void baseUrlChanged() {
        URL = ProximiioAPI.BASE_URL + "/core/";
        METRICS_URL = ProximiioAPI.BASE_URL + "/metrics/";
        AUTH_URL = ProximiioAPI.BASE_URL + "/core_auth/";
    }

    /**
     * Upper bound, in milliseconds, for the random delay chosen in the constructor.
     */
    private static final int MAX_RANDOM_DELAY = 30000;

    private final Context context;
    private final ProximiioNetworkManager networkManager;
    /**
     * Bound to the main looper, so delayed fetches run on the main thread. destroy clears every
     * callback still pending on it.
     */
    private final Handler handler;

    /**
     * Cleared by destroy. Callbacks check it and skip parsing and reporting once it is null, so
     * replies that arrive after teardown do not touch the service.
     */
    private ProximiioService service;
    private ProximiioApplication application;
    private ProximiioDatabase proximiioDatabase;

    /**
     * ID of the object last sent by editItem, either the edited ID or the ID returned for a new
     * object. A later getApplication or getSingle for the same ID fetches at once and clears it.
     */
    private String expectedID;
    private boolean loggedIn;
    /**
     * Picked once per instance from 0 to 29999 ms. Every delayed fetch from this instance waits
     * the same amount.
     */
    private final int randomDelay;

    /**
     * Number of per-type load replies handled since the last load call. successReport compares it
     * with requiredSuccessReports to decide when to close the transaction.
     */
    private int successReport;
    private int requiredSuccessReports;
    /**
     * Sticky flag that becomes true if any type in the current load came back at the full page
     * size.
     */
    private boolean notComplete;

    public static final String CONTENT_JSON = "application/json; charset=utf-8";

    public ProximiioNetwork(ProximiioService service, Context context) {
        this.service = service;
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        this.networkManager = new ProximiioNetworkManager(context, this);
        // The delay is fixed here and never re-rolled, so all later deferred fetches from this
        // instance share it.
        this.randomDelay = new Random().nextInt(MAX_RANDOM_DELAY);
    }

    public void load() {
        // Requests every object type. Types that parseObjectResponse does not handle are stored
        // nowhere and still count toward the load total.
        List<ProximiioNetworkObject.ObjectType> list = Arrays.asList(ProximiioNetworkObject.ObjectType.values());
        load(list);
    }

    private void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
        // Keeps the manager's flag in step. On login, getID may find that no user ID exists yet
        // and queue createUser.
        networkManager.setLoggedIn(loggedIn);

        if(loggedIn) getID();
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean getNeedsNetwork() {
        // Inverted: returns true when the manager reports that no network is available.
        return !networkManager.isNetworkAvailable();
    }

    public void destroy(boolean flush) {
        networkManager.destroy(flush);
        // Clearing the handler drops deferred getApplication and getSingle fetches that have not
        // run yet.
        handler.removeCallbacksAndMessages(null);
        // Done last, so callbacks that fire later find no service and skip their work.
        service = null;
    }

    /**
     * Bootstrap calls
     */

    public void login(final String email, final String password,
                      final boolean loggedInOffline, final boolean retryNetworkErrors) {
        // The request is queued when online, or when offline login or retry is allowed. With no
        // network, retry allowed and offline login not allowed, the request is queued and the
        // check at the end of the method still reports failure 0.
        if(networkManager.isNetworkAvailable() || loggedInOffline || retryNetworkErrors) {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("email", email);
                jsonObject.put("password", password);

                networkManager.add(ProximiioNetworkManager.Operation.POST,
                        AUTH_URL + "login",
                        getStringEntityFromJSON(jsonObject.toString()),
                        CONTENT_JSON,
                        "login",
                        new ProximiioNetworkManager.Callback() {
                            @Override
                            public void onSuccess(byte[] responseBody) {
                                if (service != null) {
                                    // One-element array used as an out-parameter. parseTokens
                                    // writes the session token into it and also sets it as the
                                    // request header.
                                    String[] token = new String[1];

                                    // Returns the bus ref at index 0 and the bus token at index 1.
                                    // It returns null if any expected key is missing, the token
                                    // key included.
                                    String[] busTokens = parseTokens(responseBody, token);

                                    if (busTokens != null) {
                                        setLoggedIn(true);
                                        service.loginSuccess(token[0], email, password,
                                                busTokens[0], busTokens[1]);
                                    } else {
                                        // A 2xx reply without the expected organization data is
                                        // still reported as a login failure, with code -1.
                                        setLoggedIn(false);
                                        service.loginFailed(-1, false);
                                    }
                                }
                            }


                            @Override
                            public boolean onFailure(int statusCode, byte[] errorResponse) {
                                // Status 0 is handled as a failure with no HTTP reply. The
                                // listener hears about it only when not logged in offline, and the
                                // callback returns true only if offline login or retry is allowed.
                                // HTTP errors are reported with their code and return false.
                                setLoggedIn(false);
                                if (service != null) {
                                    if (statusCode == 0) {
                                        if (!loggedInOffline) {
                                            service.loginFailed(statusCode, retryNetworkErrors);
                                        }
                                        return (loggedInOffline || retryNetworkErrors);
                                    } else {
                                        service.loginFailed(statusCode, false);
                                    }
                                }

                                return false;
                            }
                        }, true);
            } catch (JSONException e) {
                // Building a JSON object from two strings rarely fails. If it does, no request is
                // sent and the failure uses code -1.
                Log.e(TAG, "JSONException!", e);
                if (service != null) {
                    service.loginFailed(-1, false);
                }
            }
        }

        // Runs whether or not a request was queued above. With no network and offline login not
        // allowed, the service always receives a code 0 failure from here.
        if(!networkManager.isNetworkAvailable() && !loggedInOffline && service != null) {
            service.loginFailed(0, false);
        }
    }

    public void auth(final String token,
                     final boolean loggedInOffline, final boolean retryNetworkErrors) {
        if(networkManager.isNetworkAvailable() || loggedInOffline || retryNetworkErrors) {
            // The token is set as the header before the request so that current_user is called
            // with it. The failure paths below remove it again.
            networkManager.setHeaders(token);

            // App signing hashes go in the body of the GET. If they cannot be read, the body is
            // null.
            JSONObject signatureJSON = getSignatureJSON();
            StringEntity content;

            if(signatureJSON != null) {
                content = getStringEntityFromJSON(signatureJSON.toString());
            } else {
                content = null;
            }

            networkManager.add(ProximiioNetworkManager.Operation.GET,
                    URL + "current_user",
                    content,
                    CONTENT_JSON,
                    "auth",
                    new ProximiioNetworkManager.Callback() {
                        @Override
                        public void onSuccess(byte[] responseBody) {
                            if (service != null) {

                                JSONObject jsonObject;

                                try {
                                    jsonObject = new JSONObject(
                                            new String(responseBody, "UTF-8"));
                                } catch (UnsupportedEncodingException | JSONException e) {
                                    jsonObject = null;
                                    Log.e(TAG, "Invalid JSON in auth!", e);
                                }

                                // Worked out before the null check, so an unreadable reply yields
                                // read-only access rather than an exception.
                                boolean writeAccess = getWriteAccess(jsonObject);

                                // The token's default application is stored only when none is
                                // stored yet. The service hears about it only in the offline-login
                                // case.
                                if (jsonObject != null && ProximiioStorage.getTokenApplication(context) == null) {
                                    try {
                                        String tokenApplication = jsonObject.getJSONObject("application")
                                                .getString("id");
                                        if (tokenApplication != null) {
                                            ProximiioStorage.setTokenApplication(tokenApplication, context);

                                            if (loggedInOffline) {
                                                service.tokenApplicationSet(tokenApplication);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        Log.e(TAG, "Failed to get the default application for this token!", e);
                                    }
                                }

                                // A null token array leaves the headers set earlier as they are,
                                // and skips reading a token key.
                                String[] busTokens = parseTokens(responseBody, null);

                                if (busTokens != null) {
                                    setLoggedIn(true);
                                    service.authSuccess(token, busTokens[0], busTokens[1], writeAccess);
                                } else {
                                    // A reply without organization tokens removes the header, so
                                    // later requests do not carry a token that failed auth.
                                    networkManager.removeHeaders();
                                    setLoggedIn(false);
                                    service.loginFailed(-1, false);
                                }
                            }
                        }


                        @Override
                        public boolean onFailure(int statusCode, byte[] errorResponse) {
                            setLoggedIn(false);
                            if (service != null) {
                                if (statusCode == 0) {
                                    if (!loggedInOffline) {
                                        service.loginFailed(statusCode, retryNetworkErrors);
                                    }

                                    // For a network error while offline login or retry is allowed,
                                    // the header is kept and true is returned to the manager.
                                    // Otherwise the header is removed.
                                    if ((loggedInOffline || retryNetworkErrors)) {
                                        return true;
                                    } else {
                                        networkManager.removeHeaders();
                                    }

                                } else {
                                    networkManager.removeHeaders();
                                    service.loginFailed(statusCode, false);
                                }
                            }

                            return false;
                        }
                    }, true);
        }

        if(!networkManager.isNetworkAvailable() && !loggedInOffline && service != null) {
            service.loginFailed(0, false);
        }
    }

    public void register(final String email, final String password,
                         final String firstName, final String lastName,
                         final String company, final String country,
                         final String background) {
        // Registration is tried only online. Offline, NETWORK_ERROR is reported right away without
        // queuing anything.
        if(networkManager.isNetworkAvailable()) {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("email", email);
                jsonObject.put("password", password);
                jsonObject.put("first_name", firstName);
                jsonObject.put("last_name", lastName);
                jsonObject.put("company", company);
                jsonObject.put("country", country);
                jsonObject.put("background", background);

                networkManager.add(ProximiioNetworkManager.Operation.POST,
                        AUTH_URL + "registration",
                        getStringEntityFromJSON(jsonObject.toString()),
                        CONTENT_JSON,
                        "register",
                        new ProximiioNetworkManager.Callback() {
                            @Override
                            public void onSuccess(byte[] responseBody) {
                                if(service != null) {
                                    service.registrationSucceeded();
                                }
                            }

                            @Override
                            public boolean onFailure(int statusCode, byte[] errorResponse) {
                                if(service != null) {
                                    try {
                                        // A null error body makes the String constructor throw
                                        // NullPointerException, which is caught below and reported
                                        // as UNKNOWN_ERROR. A body such as {"code":1012} maps to
                                        // EMAIL_ALREADY_REGISTERED.
                                        JSONObject jsonObject = new JSONObject(new String(errorResponse, "UTF-8"));
                                        int errorCode = jsonObject.getInt("code");

                                        switch (errorCode){
                                            case 1000:
                                                service.registrationFailed(ProximiioListener.RegistrationError.ORGANIZATION_ALREADY_REGISTERED);
                                                break;
                                            case 1011:
                                                service.registrationFailed(ProximiioListener.RegistrationError.INVALID_EMAIL);
                                                break;
                                            case 1012:
                                                service.registrationFailed(ProximiioListener.RegistrationError.EMAIL_ALREADY_REGISTERED);
                                                break;
                                            case 0:
                                                service.registrationFailed(ProximiioListener.RegistrationError.NETWORK_ERROR);
                                                break;
                                            default:
                                                service.registrationFailed(ProximiioListener.RegistrationError.UNKNOWN_ERROR);
                                                break;
                                        }

                                    } catch (JSONException | NullPointerException e) {
                                        service.registrationFailed(ProximiioListener.RegistrationError.UNKNOWN_ERROR);
                                        e.printStackTrace();
                                    } catch (UnsupportedEncodingException e) {
                                        service.registrationFailed(ProximiioListener.RegistrationError.UNKNOWN_ERROR);
                                        Log.e(TAG, "UnsupportedEncodingException in register fail!", e);
                                    }
                                }

                                // True whenever the service still exists, whatever error was
                                // reported.
                                return service != null;
                            }
                        }, true);
            } catch (JSONException e) {
                Log.e(TAG, "JSONException!", e);
                if (service != null) {
                    service.registrationFailed(ProximiioListener.RegistrationError.UNKNOWN_ERROR);
                }
            }
        } else {
            if(service != null) {
                service.registrationFailed(ProximiioListener.RegistrationError.NETWORK_ERROR);
            }
        }

    }

    /**
     * Calls for CRUD
     */

    public void createUser(final String id) {
        // The user record is built from the given ID plus device data. If the helper returns null,
        // nothing is sent.
        JSONObject jsonObject = ProximiioJSONHelper.getUserJSON(id, context);

        if(jsonObject != null) {
            networkManager.add(ProximiioNetworkManager.Operation.POST,
                    URL + "visitors",
                    getStringEntityFromJSON(jsonObject.toString()),
                    CONTENT_JSON,
                    "create user",
                    jsonObject.toString());
        }
    }

    public void editApplication(final ProximiioApplication proximiioApplication) {
        JSONObject jsonObject = ProximiioJSONHelper.getApplicationJSON(proximiioApplication);

        editItem(jsonObject, "applications", proximiioApplication.getID());
    }

    public void editNetworkObject(final ProximiioNetworkObject proximiioNetworkObject) {
        JSONObject jsonObject;
        // The endpoint is the type's toString in lower case. With the default enum toString,
        // PRIVACY_ZONES gives "privacy_zones", and the same name is used in the URLs for loads and
        // deletes.
        String name = proximiioNetworkObject.getType().toString().toLowerCase(Locale.ENGLISH);

        switch (proximiioNetworkObject.getType()) {
            case PLACES:
                jsonObject = ProximiioJSONHelper.getPlaceJSON(
                        (ProximiioPlace) proximiioNetworkObject);
                break;
            case DEPARTMENTS:
                jsonObject = ProximiioJSONHelper.getDepartmentJSON(
                        (ProximiioDepartment) proximiioNetworkObject);
                break;
            case FLOORS:
                jsonObject = ProximiioJSONHelper.getFloorJSON(
                        (ProximiioFloor) proximiioNetworkObject);
                break;
            case GEOFENCES:
                jsonObject = ProximiioJSONHelper.getGeofenceJSON(
                        (ProximiioGeofence) proximiioNetworkObject);
                break;
            case INPUTS:
                jsonObject = ProximiioJSONHelper.getInputJSON((ProximiioInput) proximiioNetworkObject);
                break;
            case PRIVACY_ZONES:
                jsonObject = ProximiioJSONHelper.getPrivacyZoneJSON((ProximiioArea) proximiioNetworkObject);
                break;
            // Types without a JSON builder here are dropped silently, with no request.
            default:
                return;
        }

        editItem(jsonObject, name, proximiioNetworkObject.getID());
    }

    public void deleteApplication(final String id) {
        deleteItem(id, "applications");
    }

    public void deleteNetworkObject(final String id, ProximiioNetworkObject.ObjectType type) {
        // The same lower-case mapping as editNetworkObject, so a delete hits the same endpoint an
        // edit would.
        String name = type.toString().toLowerCase(Locale.ENGLISH);

        deleteItem(id, name);
    }

    public void getApplications() {
        // Offline, the service is told the load is delayed, but the request is still queued for
        // the manager to handle.
        if(service != null && !networkManager.isNetworkAvailable()) {
            service.applicationsLoadDelayed();
        }

        networkManager.add(ProximiioNetworkManager.Operation.GET,
                URL + "applications" + LIMIT,
                "get applications",
                new ProximiioNetworkManager.Callback() {
                    @Override
                    public void onSuccess(byte[] responseBody) {
                        if (service != null) {
                            try {
                                String message = new String(responseBody, "UTF-8");
                                try {
                                    JSONArray jsonArray = new JSONArray(message);

                                    // Marked done before parsing, so the flag is set even if some
                                    // entries are invalid. A reply that is not a JSON array leaves
                                    // it unset.
                                    proximiioDatabase.setApplicationDownloadsDone();

                                    // Each entry is added as a new application. Nothing here
                                    // removes applications that the reply no longer lists.
                                    parseApplicationsArray(jsonArray);

                                    service.applicationsLoaded();
                                } catch (JSONException e) {
                                    Log.e(TAG, "JSONException! (" + message + ")", e);
                                }
                            } catch (UnsupportedEncodingException e) {
                                Log.e(TAG, "UnsupportedEncodingException!", e);
                            }
                        }
                    }


                    @Override
                    public boolean onFailure(int statusCode, byte[] errorResponse) {                        if(service != null) {
                        // 401 and 403 mean the token was rejected: the client is marked logged out
                        // and the service is told. Other failures, including status 0, are only
                        // reported as a delay.
                        if (statusCode == 403 || statusCode == 401) {
                            setLoggedIn(false);
                            service.unAuthorized();
                        } else {
                            service.applicationsLoadDelayed();
                        }
                    }

                        return service != null;

                    }
                });
    }

    public void getApplication(String id,
                               final ProximiioFirebase.Request request,
                               final Map<String, Object> event,
                               final ProximiioFirebase proximiioFirebase) {
        // Fetches the application and adds it or updates it according to the request. The last
        // event date is then updated even if the reply could not be parsed.
        final Runnable runnable = () -> {
            networkManager.add(ProximiioNetworkManager.Operation.GET,
                    URL + "applications/" + id,
                    "get application",
                    new ProximiioNetworkManager.Callback() {
                        @Override
                        public void onSuccess(byte[] responseBody) {
                            if (service != null) {
                                try {
                                    String message = new String(responseBody, "UTF-8");
                                    try {
                                        JSONObject jsonObject = new JSONObject(message);
                                        parseApplication(jsonObject, request);
                                    } catch (JSONException e) {
                                        Log.e(TAG, "JSONException! (" + message + ")", e);
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    Log.e(TAG, "UnsupportedEncodingException!", e);
                                }

                                proximiioFirebase.updateLastEventDate(event);
                            }
                        }

                        @Override
                        public boolean onFailure(int statusCode, byte[] errorResponse) {
                            // Returns true to the manager on every failure, without checking
                            // whether the service still exists.
                            return true;
                        }
                    });
        };

        // The ID must not be null. A match with the ID this client just wrote runs at once and
        // clears expectedID, so only one fetch skips the delay. Any other ID waits randomDelay ms
        // on the main handler.
        if(id.equals(expectedID)) {
            expectedID = null;
            runnable.run();
        } else {
            handler.postDelayed(runnable, randomDelay);
        }
    }

    public void getSingle(String id,
                          final ObjectType request,
                          final ProximiioFirebase.Request action,
                          final Map<String, Object> event,
                          final ProximiioFirebase proximiioFirebase) {
        final Runnable runnable = () -> {
            // The type name is read when the runnable runs, so it follows the same lower-case
            // mapping as getAll.
            String objectTypeString = request.toString().toLowerCase(Locale.ENGLISH);
            networkManager.add(ProximiioNetworkManager.Operation.GET,
                    URL + objectTypeString
                            + "/" + id,
                    "get single (" + objectTypeString + ")",
                    new ProximiioNetworkManager.Callback() {
                        @Override
                        public void onSuccess(byte[] responseBody) {
                            if (service != null) {
                                try {
                                    String message = new String(responseBody, "UTF-8");
                                    try {
                                        JSONObject jsonObject = new JSONObject(message);
                                        // Zero coordinates and remoteMode false mean no distance
                                        // is worked out. The request decides whether the object is
                                        // added, updated or ignored.
                                        parseObjectResponse(jsonObject, request, action, 0, 0, false);
                                    } catch (JSONException e) {
                                        Log.e(TAG, "JSONException! (" + message + ")", e);
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    Log.e(TAG, "UnsupportedEncodingException!", e);
                                }

                                proximiioFirebase.updateLastEventDate(event);
                            }
                        }

                        @Override
                        public boolean onFailure(int statusCode, byte[] errorResponse) {
                            // Unlike getApplication, this returns false once the service is gone.
                            return service != null;
                        }
                    });
        };

        if(id.equals(expectedID)) {
            expectedID = null;
            runnable.run();
        } else {
            handler.postDelayed(runnable, randomDelay);
        }
    }

    public boolean load(Collection<ProximiioNetworkObject.ObjectType> requested) {
        // Counters are reset on each call, so starting a new load while an older one is still
        // answering mixes both sets of replies into one count.
        successReport = 0;
        notComplete = false;

        final Collection<ProximiioNetworkObject.ObjectType> current = requested;

        // One report is expected per element. Duplicate types each queue a request and each add to
        // the count.
        requiredSuccessReports = current.size();

        // Opened before any request. successReport closes it once every requested type has
        // answered.
        proximiioDatabase.beginTransaction();

        for(ProximiioNetworkObject.ObjectType objectType : current) {
           getAll(objectType);
        }

        // Reflects the network state when the requests were queued, not their outcome.
        return networkManager.isNetworkAvailable();
    }

    public void load(final double latitude, final double longitude) {
        // The matching endTransaction runs in the package callback, with this centre and the
        // radius that was measured.
        proximiioDatabase.beginTransaction();

        getAll(latitude, longitude);
    }

    private void getAll(final ProximiioNetworkObject.ObjectType request) {
        final String objectTypeString = request.toString().toLowerCase(Locale.ENGLISH);
        // For FLOORS the URL is the core root plus "floors?limit=10000".
        networkManager.add(ProximiioNetworkManager.Operation.GET,
                URL + objectTypeString + LIMIT,
                "get all (" + objectTypeString + ")",
                new ProximiioNetworkManager.Callback() {
                    @Override
                    public void onSuccess(byte[] responseBody) {
                        if (service != null) {
                            try {
                                String message = new String(responseBody, "UTF-8");
                                try {
                                    JSONArray jsonArray = new JSONArray(message);

                                    // Marked done as soon as the array parses, before its items
                                    // are stored.
                                    proximiioDatabase.setDownloadDone(request);

                                    // Called with remoteMode false, so the result is 1.0 when the
                                    // list came back exactly full and -1 otherwise. successReport
                                    // receives true only in the full case.
                                    double distance = parseArrayResponse(jsonArray, request, 0, 0, false);

                                    successReport(distance > 0);
                                } catch (JSONException e) {
                                    Log.e(TAG, "JSONException! (" + message + ")", e);
                                }
                            } catch (UnsupportedEncodingException e) {
                                Log.e(TAG, "UnsupportedEncodingException!", e);
                            }
                        }
                    }

                    @Override
                    public boolean onFailure(int statusCode, byte[] errorResponse) {
                        // Only 401 and 403 change login state. Other failures leave the counter
                        // where it is and report nothing to the service.
                        if (service != null && (statusCode == 403 || statusCode == 401)) {
                            setLoggedIn(false);
                            service.unAuthorized();
                        }

                        return service != null;

                    }
                });
    }

    private void getAll(double latitude, double longitude) {
        String url;

        // In remote mode the URL asks only for items near the position, for example
        // "package?limit=2000&search_latitude=..&search_longitude=..&search_radius=1000000.0".
        // Otherwise the whole package is requested.
        if(application != null && application.isRemoteMode()) {
            url = URL + "package" + REMOTE_MODE_LIMIT
                    + SEARCH_LAT + latitude
                    + SEARCH_LON + longitude
                    + SEARCH_RADIUS;
        } else {
            url = URL + "package";
        }

        networkManager.add(ProximiioNetworkManager.Operation.GET,
                url,
                    "get all (geo, " + latitude + ", " + longitude + ")",
                    new ProximiioNetworkManager.Callback() {
                        @Override
                        public void onSuccess(byte[] responseBody) {
                            if (service != null) {
                                try {
                                    String message = new String(responseBody, "UTF-8");
                                    try {
                                        JSONObject jsonObject = new JSONObject(message);
                                        // Starts at -1 so that a reply with no measurable item
                                        // leaves it unchanged and selects the fallback radius.
                                        double max = -1;

                                        // Every type is marked downloaded before the per-type
                                        // arrays are read, even if some of them turn out to be
                                        // missing.
                                        proximiioDatabase.setDownloadsDone();

                                        for(ObjectType objectType : ObjectType.values()) {
                                            try {
                                                // Each type is looked up under its lower-case name.
                                                // A missing key is logged and skipped, and the
                                                // remaining types are still parsed.
                                                JSONArray jsonArray = jsonObject.getJSONArray(objectType.toString().toLowerCase(Locale.ENGLISH));
                                                // Always parsed with remoteMode true, so the
                                                // distance to each placed item is measured from the
                                                // centre, whatever the application's mode.
                                                double distance = parseArrayResponse(jsonArray, objectType, latitude, longitude, true);
                                                if(distance > max) {
                                                    max = distance;
                                                }
                                            } catch (JSONException e) {
                                                Log.w(TAG, "JSONException! (" + message + ")", e);
                                            }
                                        }

                                        // The radius is the farthest measured item in metres. For
                                        // items at 120 m and 850 m it is 850. With no measured
                                        // item it falls back to RADIUS.
                                        double radius = (max == -1) ? RADIUS : max;

                                        proximiioDatabase.endTransaction(latitude, longitude,
                                                radius, context);
                                    } catch (JSONException e) {
                                        Log.e(TAG, "JSONException! (" + message + ")", e);
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    Log.e(TAG, "UnsupportedEncodingException!", e);
                                }
                            }
                        }

                        @Override
                        public boolean onFailure(int statusCode, byte[] errorResponse) {
                            if (service != null && (statusCode == 403 || statusCode == 401)) {
                                setLoggedIn(false);
                                service.unAuthorized();
                            }

                            return service != null;

                        }
                    });
    }

    /**
     * Call for the manager
     */

    public void setPosition(double lat,
                            double lon,
                            double altitude,
                            ProximiioGeofence.EventType eventType,
                            ProximiioFloor floor,
                            ProximiioDepartment department,
                            Set<ProximiioBLEDevice> RSSIs,
                            String eddystone_id,
                            Float accuracy, Float speed,
                            Long eddystoneTimestamp,
                            Long timestamp) {
        // The user ID is fetched here, so a first position can also queue a createUser request.
        JSONObject jsonObject = ProximiioJSONHelper.getPositionJSON(lat, lon, altitude, eventType, floor,
                department, RSSIs, eddystone_id, accuracy, speed, eddystoneTimestamp, timestamp,
                getID());

        if(jsonObject != null) {
            // Positions go to the manager's own position queue instead of being posted as separate
            // requests.
            networkManager.addPosition(jsonObject);
        }
    }

    public void geofenceEvent(JSONObject jsonObject) {
        // With the network interval setting, events are handed to the manager's batch. Without an
        // application or that setting, each event is posted at once.
        if(application != null && application.isNetworkInterval()) {
            networkManager.addEvent(jsonObject);
        } else {
            networkManager.add(ProximiioNetworkManager.Operation.POST,
                    URL + "events",
                    getStringEntityFromJSON(jsonObject.toString()),
                    CONTENT_JSON,
                    "post event",
                    jsonObject.toString());

        }
    }

    public void telemetry(ProximiioEddystone proximiioEddystone) {
        ProximiioInput input = proximiioEddystone.getInput();

        // Telemetry is tied to the beacon's input. Without one, nothing is sent.
        if (input != null) {
            JSONObject jsonObject = ProximiioJSONHelper.getTelemetryJSON(proximiioEddystone, input,
                    getID());

            if(jsonObject != null) {
                networkManager.addTelemetry(jsonObject);
            }
        } else {
            Log.e(TAG, "Registered Eddystone got deleted before telemetry???");
        }
    }

    public void input(ProximiioInput input) {
        // A single timestamp is used for both the JSON and the manager call, so the two agree.
        long timestamp = System.currentTimeMillis();

        JSONObject jsonObject = ProximiioJSONHelper.getInputIDJSON(input.getID(), timestamp);

        if(jsonObject != null) {
            networkManager.addInput(input.getID(), timestamp, jsonObject);
        }
    }

    public void misplaced(ProximiioInput input, double lat, double lon,
                          long duration) {
        // Misplacements and unregistered sightings go to the metrics root, not the core root.
        JSONObject jsonObject = ProximiioJSONHelper.getMisplacedJSON(input, lat, lon, duration,
                getID());

        if(jsonObject != null) {
            networkManager.add(ProximiioNetworkManager.Operation.POST,
                    METRICS_URL + "misplacements",
                    getStringEntityFromJSON(jsonObject.toString()),
                    CONTENT_JSON,
                    "sent misplacement",
                    jsonObject.toString());
        }
    }

    public void unregistered(ProximiioBLEDevice beacon, double lat, double lon) {
        JSONObject jsonObject = ProximiioJSONHelper.getUnregisteredJSON(beacon, lat, lon, getID());

        if(jsonObject != null) {
            networkManager.add(ProximiioNetworkManager.Operation.POST,
                    METRICS_URL + "unregistered",
                    getStringEntityFromJSON(jsonObject.toString()),
                    CONTENT_JSON,
                    "sent unregistered",
                    jsonObject.toString());
        }
    }

    /**
     * Handle data setting
     */

    public void setDatabase(ProximiioDatabase proximiioDatabase) {
        this.proximiioDatabase = proximiioDatabase;
        // Must be called before any load or download callback, since those use the database field
        // without a null check.
        networkManager.setDatabase(proximiioDatabase);
    }

    public void setApplication(ProximiioApplication application) {
        this.application = application;
        // The application decides remote mode for package loads and whether events are batched.
        networkManager.setApplication(application);
    }

    /**
     * Utils
     */

    private static String tryGetID(ProximiioNetworkObject object) {
        return (object != null) ? object.getID() : null;
    }

    private static String getLastKnownParentID(int index, ProximiioNetworkObject[] parents,
                                               ProximiioNetworkObject geofence) {
        // At index 0 this is the geofence's own parent reference. At index i above 0 it is the
        // parent reference stored on element i-1, which must not be null.
        return (index > 0) ? parents[index - 1].getParentID() : geofence.getParentID();
    }

    public static String[] getParentIDs(ProximiioGeofence geofence, ProximiioInput input) {
        // Both chains are read with the same index, so the input's chain is expected to be at
        // least as long as the geofence's.
        ProximiioNetworkObject[] parents = geofence.getParents(3);
        ProximiioNetworkObject[] deprecated = null;

        if(input != null) {
            deprecated = input.getParents(3);
        }

        String[] ids = new String[parents.length];
        boolean referenceMissing = false;
        ProximiioNetworkObject lastKnown = geofence;
        ProximiioNetworkObject[] objectInUse = parents;

        for(int i = 0; i < parents.length; i++) {
            // Without an input, deprecatedID is null at every level, so a missing parent goes
            // straight to the fallback below.
            String deprecatedID = tryGetID((deprecated != null) ? deprecated[i] : null);
            String parentID = tryGetID(parents[i]);

            if(parentID == null) {
                if(deprecatedID != null) {
                    // We encountered a missing/deleted reference
                    // At the first index, the input's parents are taken over directly.
                    // At later indexes, the current deprecated ID has to match the
                    // previous known parent ID.
                    if(i == 0 || (!referenceMissing && deprecatedID.equals(
                            getLastKnownParentID(i, parents, geofence)))) {
                        // The warning is logged only when the switch happens beyond the first
                        // level.
                        if(i != 0) {
                            Log.w(TAG, "Event detected inconsistent missing references!");
                        }
                        // After the switch, later fallbacks read from the input's chain, starting
                        // at the input itself.
                        referenceMissing = true;
                        lastKnown = input;
                        objectInUse = deprecated;
                    }

                    // Once switched, each missing level takes the input's ID and moves on.
                    // Example: geofence parents [A, null, null] and input parents [A, B, C], where
                    // A's parent reference is B, give [A, B, C].
                    if(referenceMissing) {
                        ids[i] = deprecatedID;
                        continue;
                    }
                }

                // Fills this level with the parent reference of the last known object and stops,
                // leaving later entries null. In the example above, if A's parent reference is not
                // B, the result is [A, A's parent reference, null].
                ids[i] = getLastKnownParentID(i, objectInUse, lastKnown);
                break;
            }

            ids[i] = parentID;
        }

        return ids;
    }

    private double getDistance(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];

        // Location.distanceBetween writes the distance in metres into results[0]. The float is
        // widened to double on return.
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);

        return results[0];
    }

    public static StringEntity getStringEntityFromJSON(String string) {
        // Encodes the body as UTF-8, to match the charset in CONTENT_JSON.
        return new StringEntity(string, "UTF-8");
    }

    // Check if we need read or write access
    private boolean getWriteAccess(JSONObject jsonObject) {
        if(jsonObject != null) {
            try {
                // Only a token of type "user" gets write access. Other types, a missing key or a
                // null reply give read-only access.
                if("user".equals(jsonObject.getString("type"))) {
                    return true;
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to get the key type of this token, admin disabled!", e);
            }
        }

        return false;
    }

    private JSONObject getSignatureJSON() {
        Signature[] signatures;

        try {
            // From API 28 the signing info is used. With several signers the current signers are
            // taken. With one signer the certificate history is taken, which can include earlier
            // rotated certificates.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo signingInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(),
                                PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;

                if (signingInfo.hasMultipleSigners()) {
                    signatures = signingInfo.getApkContentsSigners();
                } else {
                    signatures = signingInfo.getSigningCertificateHistory();
                }
            } else {
                signatures = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(),
                                PackageManager.GET_SIGNATURES).signatures;
            }

            ArrayList<String> hashes = new ArrayList<>();

            for(Signature signature : signatures) {
                // "SHA" is the standard Java name for SHA-1. Its 20-byte digest encodes to 27
                // Base64 characters without padding or line breaks.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                hashes.add(new String(Base64.encode(md.digest(), Base64.NO_PADDING | Base64.NO_WRAP)));
            }

            JSONObject jsonObject = new JSONObject();
            // The body has the form {"signatures":[...]}, with one hash per certificate, in the
            // order the platform returned them.
            jsonObject.put("signatures", new JSONArray(hashes));

            return jsonObject;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "App name not found?", e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "No SHA found?", e);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Any failure returns null, and auth then sends no body.
        return null;
    }

    private String[] parseTokens(byte[] responseBody, String[] token) {
        // Returns null once the service has been cleared, even for a valid reply.
        if (service != null) {
            try {
                String message = new String(responseBody, "UTF-8");
                try {
                    JSONObject jsonObject = new JSONObject(message);

                    JSONObject organizationObject
                            = jsonObject.getJSONObject("organization");

                    // Both organization keys are required. A missing key throws JSONException and
                    // the method returns null.
                    String proximiioBusToken
                            = organizationObject.getString("proximiioBusToken");
                    String proximiioBusRef
                            = organizationObject.getString("proximiioBusRef");

                    // Only login passes an array, so only login reads the token and sets it as the
                    // header for later requests.
                    if (token != null) {
                        token[0] = jsonObject.getString("token");

                        networkManager.setHeaders(token[0]);
                    }

                    // The ref comes first and the token second, and the callers index them in that
                    // order.
                    return new String[]{proximiioBusRef, proximiioBusToken};
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException!", e);
                }
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "UnsupportedEncodingException!", e);
            }
        }

        return null;
    }

    private void successReport(boolean bool) {
        // Counts only replies that parsed. Failed requests and JSON errors do not advance the
        // counter.
        successReport++;

        // Once true it stays true for the rest of this load.
        notComplete = (bool) || notComplete;

        // Checked for equality, so the transaction is closed exactly once per load. With six types
        // and one full page, the sixth reply closes it with notComplete true.
        if (successReport == requiredSuccessReports) {
            proximiioDatabase.endTransaction(context, notComplete);
        }
    }

    private void deleteItem(final String id, final String request) {
        // Sent with no callback, so the outcome is neither parsed nor reported.
        networkManager.add(ProximiioNetworkManager.Operation.DELETE,
                URL + request + "/" + id,
                "delete to " + request,
                null);
    }

    private void editItem(final JSONObject jsonObject, final String requestName,
                          final String editedID) {
        if(jsonObject != null) {
            // An existing object is sent with PUT, and expectedID is set before queuing so the
            // change notification that follows fetches without delay.
            if (editedID != null) {
                expectedID = editedID;
                networkManager.add(ProximiioNetworkManager.Operation.PUT,
                        URL + requestName + "/" + editedID,
                        getStringEntityFromJSON(jsonObject.toString()),
                        CONTENT_JSON,
                        "put to " + requestName);
            } else {
                // A new object is sent with POST. expectedID is taken from the id in the reply,
                // and a reply without an id leaves it unchanged.
                networkManager.add(ProximiioNetworkManager.Operation.POST,
                        URL + requestName,
                        getStringEntityFromJSON(jsonObject.toString()),
                        CONTENT_JSON,
                        "post to " + requestName,
                        new ProximiioNetworkManager.Callback() {
                            @Override
                            public void onSuccess(byte[] responseBody) {
                                try {
                                    String message = new String(responseBody, "UTF-8");
                                    JSONObject responsesJSONObject = new JSONObject(message);
                                    if (!responsesJSONObject.isNull("id")) {
                                        expectedID = responsesJSONObject.getString("id");
                                    }
                                }  catch (UnsupportedEncodingException | JSONException e) {

                                }
                            }

                            @Override
                            public boolean onFailure(int statusCode, byte[] errorResponse) {
                                // Returns true to the manager on every failure. Parse errors in
                                // the success path are ignored.
                                return true;
                            }
                        });
            }
        }
    }

    private void parseApplication(JSONObject jsonObject, ProximiioFirebase.Request request) {
        ProximiioApplication proximiioApplication = ProximiioJSONHelper.getApplication(jsonObject);

        if(proximiioApplication != null) {
            // Once the service is gone, valid applications are parsed but not stored. Requests
            // other than CREATE and UPDATE are ignored.
            if (service != null) {
                switch (request) {
                    case CREATE:
                        proximiioDatabase.addApplication(proximiioApplication);
                        break;
                    case UPDATE:
                        proximiioDatabase.updateApplication(proximiioApplication);
                        break;
                    default:
                        break;
                }
            }
        } else  {
            Log.e(TAG, "Invalid application! (" + jsonObject + ")");
        }
    }

    private void parseApplicationsArray(JSONArray jsonArray) {
        // Entries that cannot be read are logged and skipped, and the remaining entries are still
        // stored.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                if (jsonObject != null) {
                    parseApplication(jsonObject, ProximiioFirebase.Request.CREATE);
                } else {
                    Log.e(TAG, "Null reference in application array!");
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException in application array! (" + jsonArray + ")");
            }
        }
    }

    private double parseArrayResponse(JSONArray jsonArray, ObjectType type, double latitude,
                                      double longitude, boolean remoteMode) {
        double distance = -1;

        // Outside remote mode the result only signals a full page. A length of 10000 gives 1.0 and
        // no warning. A length of 2500 logs the warning and gives -1.
        if(!remoteMode) {
            if (jsonArray.length() == LIMIT_INT) {
                distance = 1.0;
            } else if (jsonArray.length() >= REMOTE_MODE_LIMIT_INT) {
                Log.w(TAG, jsonArray.length() + " " + String.valueOf(type).toLowerCase() +
                        " (over " + REMOTE_MODE_LIMIT_INT + "), " +
                        "highly recommended to use remote mode!");
            }
        }

        // Every entry is stored as CREATE. In remote mode the result is the largest item distance,
        // and -1 if no item was measured.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                if (jsonObject != null) {
                    double tempDistance = parseObjectResponse(jsonObject, type,
                            ProximiioFirebase.Request.CREATE, latitude, longitude, remoteMode);

                    if(remoteMode && tempDistance > distance) {
                        distance = tempDistance;
                    }
                } else {
                    Log.e(TAG, "Null reference in database!");
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException with " + type + " (" + jsonArray + ")");
            }
        }

        return distance;
    }

    private double parseObjectResponse(JSONObject jsonObject, ObjectType type,
                                     ProximiioFirebase.Request request, double latitude, double longitude,
                                     boolean remoteMode) {
        ProximiioNetworkObject proximiioNetworkObject;

        // One-element array used as an out-parameter. Only the place, geofence, input and privacy
        // zone parsers write to it, so departments and floors leave it at -1.
        double[] distance = {-1};

        switch (type) {
            case PLACES: {
                proximiioNetworkObject = parsePlace(jsonObject, latitude, longitude,
                        remoteMode, distance);
                break;
            }
            case DEPARTMENTS: {
                proximiioNetworkObject = parseDepartment(jsonObject);
                break;
            }
            case FLOORS: {
                proximiioNetworkObject = parseFloor(jsonObject);
                break;
            }
            case GEOFENCES: {
                proximiioNetworkObject = parseGeofence(jsonObject, latitude, longitude,
                        remoteMode, distance);
                break;
            }
            case INPUTS: {
                proximiioNetworkObject = parseInput(jsonObject, latitude, longitude,
                        remoteMode, distance);
                break;
            }
            case PRIVACY_ZONES: {
                proximiioNetworkObject = parsePrivacyZone(jsonObject, latitude, longitude,
                        remoteMode, distance);
                break;
            }
            default:
                Log.w(TAG, "Unknown type in parseObjectResponse!");
                return -1;
        }

        // Objects are stored only while the service exists. Invalid objects are logged, and their
        // distance is still returned.
        if (proximiioNetworkObject != null) {
            if (service != null) {
                switch (request) {
                    case CREATE:
                        proximiioDatabase.addNetworkObject(proximiioNetworkObject);
                        break;
                    case UPDATE:
                        proximiioDatabase.updateNetworkObject(proximiioNetworkObject);
                        break;
                    default:
                        break;
                }
            }
        } else {
            Log.e(TAG, new StringBuilder("Invalid ").append(type.toString().toLowerCase(Locale.ENGLISH)).append(" object! (")
                    .append(jsonObject).append(")").toString());
        }

        return distance[0];
    }

    private ProximiioNetworkObject parsePlace(JSONObject jsonObject, double latitude, double longitude,
                                      boolean remoteMode, double[] distance) {
        ProximiioPlace place = ProximiioJSONHelper.getPlace(jsonObject);
        if(place != null && remoteMode) {
            // The distance is measured only in remote mode, from the search centre to the place's
            // coordinates, in metres.
            distance[0] = getDistance(latitude, longitude, place.getLat(),
                    place.getLon());
        }

        return place;
    }

    private ProximiioNetworkObject parseDepartment(JSONObject jsonObject) {
        return ProximiioJSONHelper.getDepartment(jsonObject);
    }

    private ProximiioNetworkObject parseFloor(JSONObject jsonObject) {
        return ProximiioJSONHelper.getFloor(jsonObject);
    }

    private ProximiioNetworkObject parseGeofence(JSONObject jsonObject, double latitude, double longitude,
                                                     boolean remoteMode, double[] distance) {
        ProximiioArea geofence = ProximiioJSONHelper.getGeofence(jsonObject);

        if (geofence != null && remoteMode) {
            // Geofences are measured from their stored coordinates, the same way as places.
            distance[0] = getDistance(latitude, longitude,
                    geofence.getLat(), geofence.getLon());
        }

        return geofence;
    }

    private ProximiioNetworkObject parseInput(JSONObject jsonObject, double latitude, double longitude,
                                                   boolean remoteMode, double[] distance) {
        ProximiioInput input = ProximiioJSONHelper.getInput(jsonObject);
        if (input != null && remoteMode) {
            distance[0] = getDistance(latitude, longitude, input.getLat(),
                    input.getLon());
        }

        return input;
    }

    private ProximiioNetworkObject parsePrivacyZone(JSONObject jsonObject, double latitude, double longitude,
                                           boolean remoteMode, double[] distance) {
        ProximiioArea privacyZone = ProximiioJSONHelper.getPrivacyZone(jsonObject);
        // Privacy zones are measured from their stored coordinates, the same way as places.
        if (privacyZone != null && remoteMode) {
            distance[0] = getDistance(latitude, longitude, privacyZone.getLat(),
                    privacyZone.getLon());
        }

        return privacyZone;
    }

    public String getID() {
        boolean[] create = new boolean[] {false};

        // Storage returns the user ID and sets create[0] when the ID was new. Only then is the
        // visitor record posted, so later calls do not post it again.
        String id = ProximiioStorage.getID(context, create);

        if(create[0]) {
            createUser(id);
        }

        return id;
    }
}
