// Stand-in for a Twilio Voice call (see Voice.java): rings, connects, and disconnects once.
package com.twilio.voice;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class Call {

    public interface Listener {
        void onConnectFailure(Call call, CallException callException);
        void onRinging(Call call);
        void onConnected(Call call);
        void onReconnecting(Call call, CallException callException);
        void onReconnected(Call call);
        void onDisconnected(Call call, CallException callException);
    }

    private final Map<String, String> params;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disconnected;

    Call(Map<String, String> params, Listener listener) {
        this.params = params;
        this.listener = listener;
    }

    /**
     * Always rings then connects unless disconnected first; params are ignored and
     * onConnectFailure never fires, unlike a real call.
     */
    void start() {
        handler.post(() -> {
            if (!disconnected) listener.onRinging(this);
        });
        handler.post(() -> {
            if (!disconnected) listener.onConnected(this);
        });
    }

    public synchronized void disconnect() {
        if (disconnected) return;
        disconnected = true;
        handler.post(() -> listener.onDisconnected(this, null));
    }
}
