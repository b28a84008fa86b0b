// Stand-in for the first-generation Flic button library (a Bluetooth device library, not served): keeps the list of
// known (paired) buttons and the buttons in range. There is no radio: a test puts a button in range with
// putInRange, the scan wizard then finds it, and the button's pressDown/release deliver its events.
package io.flic.poiclib;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FlicManager {
    private static final FlicManager manager = new FlicManager();

    final Handler handler = new Handler(Looper.getMainLooper());
    private final List<FlicButton> knownButtons = new ArrayList<>();
    private final Map<String, FlicButton> inRange = new LinkedHashMap<>();
    private final FlicScanWizard scanWizard = new FlicScanWizard(this);

    public static FlicManager getManager() {
        return manager;
    }

    public synchronized List<FlicButton> getKnownButtons() {
        return new ArrayList<>(knownButtons);
    }

    public synchronized void forgetButton(FlicButton button) {
        knownButtons.remove(button);
        button.connectionState = FlicButton.STATE_DISCONNECTED;
    }

    public FlicScanWizard getScanWizard() {
        return scanWizard;
    }

    /** Device side: the button with this address is in range; isPrivate: it is not in pairing (public) mode. */
    public void putInRange(String bdAddr, String name, boolean isPrivate) {
        synchronized (this) {
            FlicButton button = inRange.computeIfAbsent(bdAddr, a -> new FlicButton(this, a, name));
            button.isPrivate = isPrivate;
        }
        scanWizard.scan();
    }

    /** The first button in range that is not paired yet, or null. */
    synchronized FlicButton newButtonInRange() {
        for (FlicButton button : inRange.values()) {
            if (!knownButtons.contains(button)) return button;
        }
        return null;
    }

    synchronized void pair(FlicButton button) {
        button.connectionState = FlicButton.STATE_CONNECTED;
        knownButtons.add(button);
    }
}
