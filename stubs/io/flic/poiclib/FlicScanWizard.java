// Stand-in for the first-generation Flic library's scan wizard (see FlicManager.java): while started, it pairs the
// first unpaired button in range that is in public mode; a private one is only reported as discovered.
package io.flic.poiclib;

public class FlicScanWizard {

    public interface Callback {
        void onDiscovered(FlicScanWizard wizard, String bdaddr, int rssi, boolean isPrivate, int result);
        void onBLEConnected(FlicScanWizard wizard, String bdaddr);
        void onCompleted(FlicScanWizard wizard, FlicButton button);
        void onFailed(FlicScanWizard wizard, int reason);
    }

    /** The stand-in has no radio, so it reports no signal strength. */
    private static final int RSSI_UNKNOWN = 0;
    private static final int RESULT_OK = 0;

    private final FlicManager manager;
    private Callback callback;

    FlicScanWizard(FlicManager manager) {
        this.manager = manager;
    }

    public void start(Callback callback) {
        synchronized (this) {
            this.callback = callback;
        }
        scan();
    }

    public synchronized void cancel() {
        callback = null;
    }

    void scan() {
        Callback cb;
        FlicButton button;
        boolean isPrivate;
        synchronized (this) {
            cb = callback;
            button = cb == null ? null : manager.newButtonInRange();
            if (button == null) return;
            isPrivate = button.isPrivate;
            if (!isPrivate) {
                manager.pair(button);
                callback = null;
            }
        }
        manager.handler.post(() -> {
            cb.onDiscovered(this, button.getBdAddr(), RSSI_UNKNOWN, isPrivate, RESULT_OK);
            if (!isPrivate) {
                cb.onBLEConnected(this, button.getBdAddr());
                cb.onCompleted(this, button);
            }
        });
    }
}
