// Stand-in for a Flic 2 button (see Flic2Manager.java): its address, connection state, last battery reading and
// listeners. pressDown/release are the device side: they deliver the events on the main looper.
package io.flic.flic2libandroid;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class Flic2Button {
    public static final int CONNECTION_STATE_DISCONNECTED = 0;
    public static final int CONNECTION_STATE_CONNECTING = 1;
    public static final int CONNECTION_STATE_CONNECTED_STARTING = 2;
    public static final int CONNECTION_STATE_CONNECTED_READY = 3;

    /** A press shorter than this is a click, a longer one a hold. */
    private static final long HOLD_MS = 1000;

    private final Flic2Manager manager;
    private final String bdAddr;
    volatile int connectionState = CONNECTION_STATE_DISCONNECTED;
    volatile BatteryLevel batteryLevel;
    private final List<Flic2ButtonListener> listeners = new ArrayList<>();
    private long downAt;

    Flic2Button(Flic2Manager manager, String bdAddr) {
        this.manager = manager;
        this.bdAddr = bdAddr;
    }

    public String getBdAddr() {
        return bdAddr;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public BatteryLevel getLastKnownBatteryLevel() {
        return batteryLevel;
    }

    public synchronized void addListener(Flic2ButtonListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized void removeListener(Flic2ButtonListener listener) {
        listeners.remove(listener);
    }

    /** Device side: the button is pressed. */
    public void pressDown() {
        downAt = SystemClock.uptimeMillis();
        long timestamp = System.currentTimeMillis();
        // wasQueued is always false here, and presses made while the button is not ready are
        // dropped; Flic's library delivers queued presses once the button reconnects.
        for (Flic2ButtonListener listener : listeners()) {
            manager.handler.post(() -> listener.onButtonUpOrDown(this, false, false, timestamp, false, true));
        }
    }

    /** Device side: the button is let go; a click or a hold follows the up event. */
    public void release() {
        boolean hold = SystemClock.uptimeMillis() - downAt >= HOLD_MS;
        long timestamp = System.currentTimeMillis();
        for (Flic2ButtonListener listener : listeners()) {
            manager.handler.post(() -> {
                listener.onButtonUpOrDown(this, false, false, timestamp, true, false);
                listener.onButtonClickOrHold(this, false, false, timestamp, !hold, hold);
            });
        }
    }

    private synchronized List<Flic2ButtonListener> listeners() {
        return connectionState == CONNECTION_STATE_CONNECTED_READY ? new ArrayList<>(listeners) : new ArrayList<>();
    }
}
