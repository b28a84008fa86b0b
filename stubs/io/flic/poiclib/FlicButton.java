// Stand-in for a first-generation Flic button (see FlicManager.java): its address, name, connection state and
// event listeners. pressDown/release are the device side: they deliver the events on the main looper.
package io.flic.poiclib;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class FlicButton {
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    /** A press shorter than this is a click, a longer one a hold. */
    private static final long HOLD_MS = 1000;

    private final FlicManager manager;
    private final String bdAddr;
    private final String name;
    volatile int connectionState = STATE_DISCONNECTED;
    volatile boolean isPrivate;
    private final List<FlicButtonAdapter> listeners = new ArrayList<>();
    private long downAt;

    FlicButton(FlicManager manager, String bdAddr, String name) {
        this.manager = manager;
        this.bdAddr = bdAddr;
        this.name = name;
    }

    public String getBdAddr() {
        return bdAddr;
    }

    public String getName() {
        return name;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public synchronized void addEventListener(FlicButtonAdapter listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized void removeEventListener(FlicButtonAdapter listener) {
        listeners.remove(listener);
    }

    /** Device side: the button is pressed. */
    public void pressDown() {
        downAt = SystemClock.uptimeMillis();
        // Presses made while not connected are dropped here, and wasQueued is always false; Flic's
        // library delivers queued presses after the button reconnects.
        for (FlicButtonAdapter listener : listeners()) {
            manager.handler.post(() -> listener.onButtonUpOrDown(this, false, 0, false, true));
        }
    }

    /** Device side: the button is let go; a click or a hold follows the up event. */
    public void release() {
        boolean hold = SystemClock.uptimeMillis() - downAt >= HOLD_MS;
        for (FlicButtonAdapter listener : listeners()) {
            manager.handler.post(() -> {
                listener.onButtonUpOrDown(this, false, 0, true, false);
                listener.onButtonClickOrHold(this, false, 0, !hold, hold);
            });
        }
    }

    private synchronized List<FlicButtonAdapter> listeners() {
        return connectionState == STATE_CONNECTED ? new ArrayList<>(listeners) : new ArrayList<>();
    }
}
