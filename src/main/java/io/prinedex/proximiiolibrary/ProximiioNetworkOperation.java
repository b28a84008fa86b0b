/*
 * Sends one HTTP request through AsyncHttpClient and handles its own response, retrying on status
 * 0 with a growing delay. When saveData is set, the operation is stored in the manager's database
 * on creation and deleted once it succeeds or fails for good. The manager decides through
 * shouldSend whether a retry may go out. destroy detaches the manager and cancels pending retries.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

class ProximiioNetworkOperation extends AsyncHttpResponseHandler {
    private static final String TAG = "ProximiioNetworkOp";
    /**
     * Base retry delay in milliseconds, multiplied by the retry count.
     */
    private static final int RETRY_TIME = 10000;

    private ProximiioNetworkManager networkManager;
    private final AsyncHttpClient client;
    private final Context context;
    private final String url;
    private final String description;
    private final ProximiioNetworkManager.Callback callback;
    private final ProximiioNetworkManager.Operation operation;
    private final StringEntity data;
    private final String contentType;
    private final boolean auth;
    private final String saveData;
    /**
     * Database row id; null until the operation has been saved.
     */
    private Long id;
    /**
     * Bound to the main looper, so scheduled retries run on the main thread.
     */
    private final Handler handler;

    /**
     * inProgress blocks a second send while a request is outstanding; count is the number of
     * retries scheduled since the last reset.
     */
    private boolean inProgress;
    private int count;

    public ProximiioNetworkOperation(ProximiioNetworkManager networkManager,
                                     AsyncHttpClient client,
                                     Context context,
                                     String url,
                                     String description,
                                     ProximiioNetworkManager.Callback callback,
                                     ProximiioNetworkManager.Operation operation,
                                     StringEntity data,
                                     String contentType,
                                     boolean auth,
                                     String saveData,
                                     Long id) {
        this.networkManager = networkManager;
        this.client = client;
        this.context = context;
        this.url = url;
        this.description = description;
        this.callback = callback;
        this.operation = operation;
        this.data = data;
        this.contentType = contentType;
        this.auth = auth;
        this.saveData = saveData;
        this.id = id;

        handler = new Handler(Looper.getMainLooper());

        save();
    }

    /**
     * Leaves the manager and drops the saved row if there is one; does nothing after destroy.
     */
    private void delete() {
        if (networkManager != null) {
            networkManager.remove(this);
            if (saveData != null && id != null && networkManager.getDatabase() != null) {
                networkManager.getDatabase().deleteOperation(id);
            }
        }
    }

    private void errorMessage(String description, int statusCode, byte[] responseBody) {
        try {
            Log.e(TAG, "Failed to " + description + "! (" + statusCode + ", " + (responseBody != null ? new String(responseBody, "UTF-8") : "empty body") + ")");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Failed to " + description + " + UnsupportedEncodingException! (" + statusCode + ")", e);
        }
    }

    /**
     * Saves at most once, since a non-null id means the row exists.
     */
    private void save() {
        if (saveData != null && id == null && networkManager != null && networkManager.getDatabase() != null) {
            id = networkManager.getDatabase().saveOperation(this);
        }
    }

    public void databaseAvailable() {
        if (!inProgress) {
            save();
        }
    }

    /**
     * Afterwards responses still reach the callback, but no retry, save or delete happens.
     */
    public void destroy() {
        this.networkManager = null;
        handler.removeCallbacksAndMessages(null);
    }

    public String getContentType() {
        return contentType;
    }

    public String getDescription() {
        return description;
    }

    public ProximiioNetworkManager.Operation getOperation() {
        return operation;
    }

    public String getSaveData() {
        return saveData;
    }

    public String getURL() {
        return url;
    }

    public boolean isAuth() {
        return auth;
    }

    /**
     * Cancels any pending retry and resets the backoff, so the next failure waits RETRY_TIME
     * again.
     */
    public void lostNetworkOrLogin() {
        handler.removeCallbacksAndMessages(null);
        count = 0;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        inProgress = false;
        errorMessage(description, statusCode, responseBody);
        // Without a callback every failure counts as retryable.
        boolean reSend = false;
        if (callback != null) {
            reSend = callback.onFailure(statusCode, responseBody);
        } else {
            reSend = true;
        }
        if (networkManager != null) {
            // Only status 0 is retried; any other status, or a callback returning false, ends and
            // deletes the operation.
            if (statusCode == 0 && reSend) {
                if (networkManager.shouldSend(this)) {
                    // The delay grows linearly: 10 s for the first retry, 20 s for the second, 30
                    // s for the third.
                    ++count;
                    handler.postDelayed(() -> {
                        // Checked again when the delay ends, since the manager's state may have
                        // changed.
                        if (networkManager.shouldSend(ProximiioNetworkOperation.this)) {
                            send();
                        } else {
                            count = 0;
                        }
                    }, RETRY_TIME * count);
                } else {
                    count = 0;
                }
                // Keeps a retryable operation stored; save does nothing if it already has an id.
                save();
            } else {
                delete();
            }
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
        inProgress = false;
        // Removed before the callback runs, so the manager no longer holds it then.
        delete();
        if (callback != null) {
            callback.onSuccess(response);
        }
    }

    /**
     * The HTTP method comes from operation, and data and contentType are passed for every method,
     * GET and DELETE included.
     */
    public void send() {
        if (!inProgress) {
            inProgress = true;
            switch (operation) {
                case GET:
                    client.get(context, url, data, contentType, this);
                    break;
                case POST:
                    client.post(context, url, data, contentType, this);
                    break;
                case PUT:
                    client.put(context, url, data, contentType, this);
                    break;
                case DELETE:
                    client.delete(context, url, data, contentType, this);
                    break;
            }
        }
    }
}
