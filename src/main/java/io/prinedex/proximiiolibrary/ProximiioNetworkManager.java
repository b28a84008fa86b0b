/*
 * Turns each HTTP request into a ProximiioNetworkOperation held in a list and sends it only while
 * there is a network connection and a login, or at once if the operation is an auth one. A
 * connectivity receiver and setLoggedIn flip between sending the held operations and pausing them.
 * Positions, events and telemetries build up in JSONArrays that are saved to the database on each
 * add, and a main-looper timer uploads them in batches; a second timer uploads the inputs map.
 * setDatabase must run before the add methods, and destroy flushes the batches and keeps the
 * database open until the pending answers come in.
 */
package io.prinedex.proximiiolibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class ProximiioNetworkManager {

    /**
     * Each constant carries an int code for conversion to and from a plain number.
     */
    public enum Operation {
        GET(0),
        POST(1),
        PUT(2),
        DELETE(3);

        private final int index;

        Operation(int i) {
            index = i;
        }

        /**
         * Indexes values() by position, so it works because every code equals its declaration
         * order: fromInt(2) gives PUT, and a code outside 0..3 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static Operation fromInt(int index) {
            return Operation.values()[index];
        }

        public int toInt() {
            return index;
        }
    }

    /**
     * Subclasses must implement onFailure and hand back a boolean to the operation; onSuccess is
     * optional and does nothing by default.
     */
    public static abstract class Callback {
        public abstract boolean onFailure(final int statusCode, final byte[] responseBody);
        public void onSuccess(final byte[] responseBody) { }
    }

    private static final String TAG = "ProximiioNetworkManager";

    private static final String TELEMETRIES = "Telemetries";
    private static final String EVENTS = "Events";
    private static final String POSITIONS = "Positions";

    /**
     * One client is shared by every operation, so a header set on it applies to every request sent
     * after that.
     */
    private final AsyncHttpClient client;

    private final ArrayList<ProximiioNetworkOperation> operations;

    private boolean networkAvailable;
    private boolean loggedIn;

    /**
     * Counts uploads that destroy(false) started and that have not answered yet; requiredResponse
     * counts it down.
     */
    private int requiredCallbacks;

    private ProximiioDatabase proximiioDatabase;
    private ProximiioNetwork proximiioNetwork;
    private final Context context;

    private ProximiioApplication application;

    private JSONArray events;
    private JSONArray positions;
    private JSONArray telemetries;

    private HashMap<String, JSONObject> inputs;

    private final Handler handler;
    /**
     * Schedules the next run before doing the work, so the cycle continues even if networkInterval
     * throws; the delay is the application's interval when it has one set, otherwise the default.
     */
    private final Runnable networkIntervalRunnable = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, application != null && application.isNetworkInterval()
                    ? application.getNetworkInterval() : ProximiioApplication.DEFAULT_NETWORK_INTERVAL);
            networkInterval(false, false);
        }
    };
    /**
     * Same self-rescheduling pattern for the inputs upload, on its own interval.
     */
    private final Runnable networkExtraIntervalRunnable = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, application != null ? application.getExtraBLENetworkInterval() : ProximiioApplication.DEFAULT_EXTRA_BLE_NETWORK_INTERVAL);
            networkExtraInterval(false, false);
        }
    };

    /**
     * Acts only when connectivity changes state: on a loss every operation is paused, and on a
     * gain each operation is sent if logged in or if it is an auth operation. A repeat of the same
     * state does nothing.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final ConnectivityManager connectivityManager =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            final NetworkInfo networkInfo =
                    connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;

            boolean network = networkInfo != null && networkInfo.isConnected();

            if (networkAvailable && !network)
                for (final ProximiioNetworkOperation operation : operations)
                    operation.lostNetworkOrLogin();
            else if (!networkAvailable && network)
                for (final ProximiioNetworkOperation operation : operations)
                    if (loggedIn || operation.isAuth()) operation.send();

            // Stored last, so the checks above compare the new state against the old one.
            networkAvailable = network;
        }
    };

    /**
     * networkAvailable starts false, so nothing is sent until the first connectivity broadcast
     * reports a connection.
     */
    public ProximiioNetworkManager(final Context context, final ProximiioNetwork proximiioNetwork) {
        this.context = context;
        this.proximiioNetwork = proximiioNetwork;

        operations = new ArrayList<>();
        client = new AsyncHttpClient();

        setDefaultHeaders();

        handler = new Handler(Looper.getMainLooper());

        events = new JSONArray();
        positions = new JSONArray();
        telemetries = new JSONArray();

        inputs = new HashMap<>();

        // Stays registered until destroy unregisters it.
        context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Posts every stored input object as one JSON array and returns whether any uploads from
     * destroy are still awaiting an answer. Nothing is sent while offline or when the map is
     * empty.
     */
    private boolean networkExtraInterval(final boolean destroy, final boolean increaseRequiredCallbacks)
    {
        if (networkAvailable && !inputs.isEmpty())
        {
            if (increaseRequiredCallbacks && !destroy) ++requiredCallbacks;

            final JSONArray inputsJSONArray = new JSONArray(inputs.values());

            add(
                    Operation.POST,
                    ProximiioNetwork.METRICS_URL + "inputs",
                    ProximiioNetwork.getStringEntityFromJSON(inputsJSONArray.toString()),
                    "application/json; charset=utf-8",
                    "post inputs IDs",
                    new Callback() {
                        @Override
                        public boolean onFailure(final int statusCode, final byte[] responseBody)
                        {
                            requiredResponse(proximiioNetwork != null, destroy);
                            return false;
                        }

                        @Override
                        public void onSuccess(final byte[] responseBody)
                        {
                            if (proximiioDatabase != null)
                            {
                                // The stored IDs and the map are cleared while the manager is
                                // alive, or after a destroy that keeps the database; after
                                // destroy(true) they are left alone.
                                if (proximiioNetwork != null || !destroy)
                                {
                                    proximiioDatabase.clearInputIDs();

                                    inputs.clear();
                                }

                                requiredResponse(proximiioNetwork != null, destroy);
                            }
                        }
                    }
            );
        }

        return requiredCallbacks != 0;
    }

    /**
     * Flushes each non-empty buffer as its own batch POST and returns whether any uploads from
     * destroy are still awaiting an answer. While offline nothing is sent and the buffers keep
     * growing.
     */
    private boolean networkInterval(final boolean destroy, final boolean increaseRequiredCallbacks)
    {
        if (networkAvailable)
        {
            // Known only during a destroy, when it is used to queue a delete of this visitor's
            // positions after the upload succeeds.
            final String visitorId =
                    destroy && proximiioNetwork != null ? proximiioNetwork.getID() : null;

            if (positions.length() > 0)
            {
                if (increaseRequiredCallbacks && !destroy) ++requiredCallbacks;

                // Keeps the array being sent so a failed upload can be merged back through
                // concatJSONArrays and retried on a later tick.
                final JSONArray temporaryPositions = positions;

                add(
                        Operation.POST,
                        ProximiioNetwork.URL + "positions/batch",
                        ProximiioNetwork.getStringEntityFromJSON(positions.toString()),
                        "application/json; charset=utf-8",
                        "post positions",
                        new Callback() {
                            @Override
                            public void onSuccess(final byte[] responseBody)
                            {
                                networkIntervalSuccess(POSITIONS, positions, destroy);

                                if (visitorId != null)
                                {
                                    add(
                                            Operation.DELETE,
                                            ProximiioNetwork.URL + "positions/" + visitorId,
                                            "delete position",
                                            null
                                    );
                                }
                            }

                            @Override
                            public boolean onFailure(final int statusCode, final byte[] responseBody)
                            {
                                requiredResponse(proximiioNetwork != null, destroy);

                                // Merged back only while the manager is alive; after destroy the
                                // failed batch is dropped.
                                if (proximiioNetwork != null)
                                    ProximiioJSONHelper.concatJSONArrays(temporaryPositions, positions);

                                return false;
                            }
                        }
                );

                // Swapping in a new array before the response comes back means positions added
                // meanwhile are kept apart from the batch in flight.
                positions = new JSONArray();
            }

            if (events.length() > 0)
            {
                if (increaseRequiredCallbacks && !destroy) ++requiredCallbacks;

                final JSONArray temporaryEvents = events;

                add(
                        Operation.POST,
                        ProximiioNetwork.URL + "events/batch",
                        ProximiioNetwork.getStringEntityFromJSON(events.toString()),
                        "application/json; charset=utf-8",
                        "post events",
                        new Callback() {
                            @Override
                            public void onSuccess(final byte[] responseBody) {
                                networkIntervalSuccess(EVENTS, events, destroy);
                            }

                            @Override
                            public boolean onFailure(final int statusCode, final byte[] responseBody)
                            {
                                requiredResponse(proximiioNetwork != null, destroy);

                                // Failed events are merged back only when the application has a
                                // network interval; otherwise the callback hands true back to the
                                // operation and does not merge them.
                                if (proximiioNetwork != null)
                                    if (application != null && application.isNetworkInterval())
                                        ProximiioJSONHelper.concatJSONArrays(temporaryEvents, events);
                                    else
                                        return true;

                                return false;
                            }
                        }
                );

                // Same swap as for positions.
                events = new JSONArray();
            }

            if (telemetries.length() > 0)
            {
                if (increaseRequiredCallbacks && !destroy) ++requiredCallbacks;

                final JSONArray temporaryTelemetries = telemetries;

                add(
                        Operation.POST,
                        ProximiioNetwork.URL + "telemetries/batch",
                        ProximiioNetwork.getStringEntityFromJSON(telemetries.toString()),
                        "application/json; charset=utf-8",
                        "post telemetries",
                        new Callback() {
                            @Override
                            public void onSuccess(final byte[] responseBody)
                            {
                                networkIntervalSuccess(TELEMETRIES, telemetries, destroy);
                            }

                            @Override
                            public boolean onFailure(final int statusCode, final byte[] responseBody)
                            {
                                requiredResponse(proximiioNetwork != null, destroy);

                                if (proximiioNetwork != null)
                                    ProximiioJSONHelper.concatJSONArrays(temporaryTelemetries, telemetries);

                                return false;
                            }
                        }
                );

                // Same swap as for positions.
                telemetries = new JSONArray();
            }
        }

        return requiredCallbacks != 0;
    }

    /**
     * Saves the current buffer, which after the swap holds only items queued since the send, under
     * its type; after destroy(true) nothing is saved. Does nothing once the database has been
     * released.
     */
    private void networkIntervalSuccess(final String type, final JSONArray jsonArray, final boolean destroy)
    {
        if (proximiioDatabase != null)
        {
            if (proximiioNetwork != null || !destroy)
                proximiioDatabase.saveBatch(type, jsonArray);

            requiredResponse(proximiioNetwork != null, destroy);
        }
    }

    // After the manager was destroyed, the database is released once the last pending upload has answered
    private void requiredResponse(final boolean loggedIn, final boolean destroy)
    {
        // Counts down only after the manager is destroyed (first argument false) with the database
        // kept. Example: destroy(false) with positions and events queued sets the counter to 2;
        // the first answer takes it to 1, and the second takes it to 0 and closes the database.
        if (!loggedIn && !destroy && proximiioDatabase != null)
            if (--requiredCallbacks == 0)
            {
                proximiioDatabase.destroy(false);

                proximiioDatabase = null;
            }
    }

    /**
     * Called after every removeAllHeaders, so these two headers survive any reset of the header
     * set.
     */
    private void setDefaultHeaders() {
        client.addHeader("Client", "proximiio-android-client 5.1.11");
        client.addHeader("X-PROXIMIIO-SDK-VERSION", "5.1.11");
    }

    /**
     * Sends a request with no body or content type, and not as an auth operation.
     */
    public void add(final Operation method,
                    final String url,
                    final String description,
                    final Callback passedCallback)
    {
        add(method, url, null, null, description, passedCallback, false, null);
    }

    /**
     * The whole events buffer is saved again on every add, so the stored copy always matches
     * memory; setDatabase must have run first, because proximiioDatabase is dereferenced here.
     */
    public void addEvent(final JSONObject event)
    {
        events.put(event);
        proximiioDatabase.saveBatch(EVENTS, events);
    }

    /**
     * Keyed by input, so adding the same input again replaces its object; only the ID and
     * timestamp go to the database.
     */
    public void addInput(final String input, final long timestamp, final JSONObject inputJSONObject)
    {
        inputs.put(input, inputJSONObject);
        proximiioDatabase.saveInputID(input, timestamp);
    }

    public void addPosition(final JSONObject position)
    {
        positions.put(position);
        proximiioDatabase.saveBatch(POSITIONS, positions);
    }

    public void addTelemetry(final JSONObject telemetry)
    {
        telemetries.put(telemetry);
        proximiioDatabase.saveBatch(TELEMETRIES, telemetries);
    }

    /**
     * Guarded by proximiioNetwork, which is set to null at the end, so a second call does nothing.
     */
    public void destroy(final boolean destroyDatabase)
    {
        if (proximiioNetwork != null)
        {
            // Pending operations are cancelled and forgotten before the final flush, so only the
            // flush uploads remain.
            for (final ProximiioNetworkOperation operation : operations)
                operation.destroy();

            operations.clear();

            // The database is closed here when not logged in, or when no upload is left pending;
            // networkInterval runs first, and networkExtraInterval runs only if it returned false.
            if (!proximiioNetwork.isLoggedIn()
                    || (!networkInterval(destroyDatabase, true)
                    && !networkExtraInterval(destroyDatabase, true)))
            {
                if (proximiioDatabase != null)
                {
                    proximiioDatabase.destroy(destroyDatabase);

                    proximiioDatabase = null;
                }
            }

            // Stops connectivity updates and both timers.
            context.unregisterReceiver(networkReceiver);

            handler.removeCallbacksAndMessages(null);

            proximiioNetwork = null;
        }
    }

    public ProximiioDatabase getDatabase() {
        return proximiioDatabase;
    }

    public boolean isNetworkAvailable() {
        return networkAvailable;
    }

    /**
     * Drops the operation from the list; an operation not in the list is ignored.
     */
    public void remove(final ProximiioNetworkOperation operation) {
        operations.remove(operation);
    }

    /**
     * Clears the bearer token from setHeaders while keeping the default headers.
     */
    public void removeHeaders() {
        client.removeAllHeaders();

        setDefaultHeaders();
    }

    /**
     * Cancels both timers, flushes both queues at once with the new settings, then starts the
     * timers again.
     */
    public void setApplication(final ProximiioApplication app) {
        application = app;

        handler.removeCallbacks(networkIntervalRunnable);
        handler.removeCallbacks(networkExtraIntervalRunnable);

        networkInterval(false, false);
        networkExtraInterval(false, false);

        // The first delay uses the app's interval when native positioning is enabled, otherwise
        // the default; later runs follow the runnable's own rule.
        handler.postDelayed(
                networkIntervalRunnable,
                app != null && app.isNativePositioning() ? app.getNetworkInterval() : ProximiioApplication.DEFAULT_NETWORK_INTERVAL
        );
        handler.postDelayed(
                networkExtraIntervalRunnable,
                app != null ? app.getExtraBLENetworkInterval() : ProximiioApplication.DEFAULT_EXTRA_BLE_NETWORK_INTERVAL
        );
    }

    /**
     * Only the first database is taken; later calls are ignored until destroy releases it.
     */
    public void setDatabase(final ProximiioDatabase database)
    {
        if (proximiioDatabase == null)
        {
            proximiioDatabase = database;

            // Operations are told first, before the saved state is loaded.
            for (final ProximiioNetworkOperation operation : operations)
                operation.databaseAvailable();

            // A stored batch replaces the in-memory buffer only when one exists; a null result
            // keeps the current array.
            final JSONArray eventsFromDatabase = proximiioDatabase.loadBatch(EVENTS);
            if (eventsFromDatabase != null) events = eventsFromDatabase;

            final JSONArray positionsFromDatabase = proximiioDatabase.loadBatch(POSITIONS);
            if (positionsFromDatabase != null) positions = positionsFromDatabase;

            final JSONArray telemetriesFromDatabase = proximiioDatabase.loadBatch(TELEMETRIES);
            if (telemetriesFromDatabase != null) telemetries = telemetriesFromDatabase;

            // Stored inputs are merged in, and a key that is already there is replaced.
            inputs.putAll(proximiioDatabase.loadInputIDs());

            // Saved operations are queued again and sent at once if shouldSend allows it.
            for (final ProximiioNetworkOperation operation : proximiioDatabase.loadOperations(this, client, context))
                add(operation);
        }
    }

    /**
     * Resets to the defaults before adding the token, so only one Authorization header is ever
     * present.
     */
    public void setHeaders(final String token) {
        client.removeAllHeaders();

        setDefaultHeaders();

        client.addHeader("Authorization", "Bearer " + token);
    }

    /**
     * Logging in sends every held operation only when online; logging out pauses all of them
     * whether or not a network is present.
     */
    public void setLoggedIn(final boolean loggedIn) {
        this.loggedIn = loggedIn;

        if (loggedIn) {
            if (networkAvailable)
                for (final ProximiioNetworkOperation operation : operations)
                    operation.send();
        } else {
            for (final ProximiioNetworkOperation operation : operations)
                operation.lostNetworkOrLogin();
        }
    }

    /**
     * Example: online, logged out and an auth operation gives true; online, logged out and a
     * non-auth operation gives false.
     */
    public boolean shouldSend(final ProximiioNetworkOperation operation) {
        return networkAvailable && (loggedIn || operation.isAuth());
    }

    /**
     * Fire-and-forget form with a body but no callback.
     */
    public void add(final Operation method,
                    final String url,
                    final StringEntity entity,
                    final String contentType,
                    final String description)
    {
        add(method, url, entity, contentType, description, null, false, null);
    }

    public void add(final Operation method,
                    final String url,
                    final StringEntity entity,
                    final String contentType,
                    final String description,
                    final Callback passedCallback)
    {
        add(method, url, entity, contentType, description, passedCallback, false, null);
    }

    public void add(final Operation method,
                    final String url,
                    final StringEntity entity,
                    final String contentType,
                    final String description,
                    final Callback passedCallback,
                    final boolean auth)
    {
        add(method, url, entity, contentType, description, passedCallback, auth, null);
    }

    /**
     * Passes saveData through to the operation and uses no callback.
     */
    public void add(final Operation method,
                    final String url,
                    final StringEntity entity,
                    final String contentType,
                    final String description,
                    final String saveData)
    {
        add(method, url, entity, contentType, description, null, false, saveData);
    }

    /**
     * Sets the visitor ID header on the shared client now, then builds the operation on the main
     * looper, the same thread that runs the timers and the connectivity receiver.
     */
    private void add(final Operation method,
                     final String url,
                     final StringEntity entity,
                     final String contentType,
                     final String description,
                     final Callback passedCallback,
                     final boolean auth,
                     final String saveData)
    {
        client.addHeader("X-PROXIMIIO-VISITOR_ID", proximiioNetwork == null ? null : proximiioNetwork.getID());

        handler.post(() -> {
            // After destroy the operation gets no manager reference.
            final ProximiioNetworkOperation operation = new ProximiioNetworkOperation(
                    proximiioNetwork != null ? this : null,
                    client,
                    context,
                    url,
                    description,
                    passedCallback,
                    method,
                    entity,
                    contentType,
                    auth,
                    saveData,
                    null
            );

            add(operation);
        });
    }

    /**
     * An operation is added to the list only while the manager is alive, and it is sent at once
     * when shouldSend allows.
     */
    private void add(final ProximiioNetworkOperation operation) {
        if (proximiioNetwork != null) operations.add(operation);

        if (shouldSend(operation)) operation.send();
    }

}
