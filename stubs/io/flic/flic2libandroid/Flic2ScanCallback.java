// Stand-in for the Flic 2 library's scan callback (see Flic2Manager.java).
package io.flic.flic2libandroid;

public interface Flic2ScanCallback {
    int RESULT_SUCCESS = 0;
    int RESULT_FAILED_BLUETOOTH_OFF = 2;

    void onDiscoveredAlreadyPairedButton(Flic2Button button);
    void onDiscovered(String bdAddr);
    void onConnected();
    void onComplete(int result, int subCode, Flic2Button button);
}
