// Stand-in for the Flic 2 button library (a Bluetooth device library, not served): keeps the list of paired buttons
// and the buttons in range. There is no radio: a test puts a button in range with putInRange, a scan then finds it,
// and the button's pressDown/release deliver its events. Scans need Bluetooth to be on.
package io.flic.flic2libandroid;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Flic2Manager {
    private static final Flic2Manager instance = new Flic2Manager();

    final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Flic2Button> buttons = new ArrayList<>();
    private final Map<String, Flic2Button> inRange = new LinkedHashMap<>();
    private Flic2ScanCallback scanCallback;

    public static Flic2Manager getInstance() {
        return instance;
    }

    public synchronized List<Flic2Button> getButtons() {
        return new ArrayList<>(buttons);
    }

    public synchronized void forgetButton(Flic2Button button) {
        buttons.remove(button);
        button.connectionState = Flic2Button.CONNECTION_STATE_DISCONNECTED;
    }

    public void startScan(Flic2ScanCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            handler.post(() -> callback.onComplete(Flic2ScanCallback.RESULT_FAILED_BLUETOOTH_OFF, 0, null));
            return;
        }
        synchronized (this) {
            scanCallback = callback;
        }
        scan();
    }

    public synchronized void stopScan() {
        scanCallback = null;
    }

    /** Device side: the button with this address is in range, its battery at the given voltage. */
    public void putInRange(String bdAddr, float voltage) {
        synchronized (this) {
            inRange.computeIfAbsent(bdAddr, a -> new Flic2Button(this, a)).batteryLevel = new BatteryLevel(voltage);
        }
        scan();
    }

    /** Reports the paired buttons in range and pairs the first unpaired one, which ends the scan. */
    private void scan() {
        Flic2ScanCallback callback;
        List<Flic2Button> alreadyPaired = new ArrayList<>();
        Flic2Button found = null;
        synchronized (this) {
            callback = scanCallback;
            if (callback == null) return;
            for (Flic2Button button : inRange.values()) {
                if (buttons.contains(button)) {
                    alreadyPaired.add(button);
                } else if (found == null) {
                    found = button;
                }
            }
            if (found != null) {
                found.connectionState = Flic2Button.CONNECTION_STATE_CONNECTED_READY;
                buttons.add(found);
                scanCallback = null;
            }
        }
        Flic2Button paired = found;
        handler.post(() -> {
            for (Flic2Button button : alreadyPaired) callback.onDiscoveredAlreadyPairedButton(button);
            if (paired != null) {
                callback.onDiscovered(paired.getBdAddr());
                callback.onConnected();
                callback.onComplete(Flic2ScanCallback.RESULT_SUCCESS, 0, paired);
            }
        });
    }
}
