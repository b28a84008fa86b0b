/*
 * Runs Bluetooth LE scanning for beacons and turns each advertisement into a ProximiioBLEDevice,
 * tracked both by address and by advertised ID, then fires found, updated and lost events to the
 * service, the network layer and the API. A scan is started by startBluetoothScan, which posts
 * scanRunnable. That runnable is a periodic evaluation tick: it prunes stale devices, hands the
 * in-range and out-of-range sets to the service and reschedules itself or the next scan window. A
 * power-save state is derived from stillness, foreground, a forced override and a run of empty
 * ticks, and it swaps the timing fields and the scan mode. Bluetooth state broadcasts and a
 * successful location request drive the scanning flag, and destroy must be called to unregister
 * the receiver and the location callback.
 */
package io.prinedex.proximiiolibrary;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

class ProximiioBLEScan {
    private static final String TAG = "ProximiioBLEScan";

    /**
     * Milliseconds: a new scan is not started until MIN_SCAN_CYCLE has passed since the last
     * successful start, and the remainder is waited out instead; from Android N the running scan
     * is restarted after MAX_SCAN_CYCLE (30 minutes).
     */
    private static final long MIN_SCAN_CYCLE = 6000L;
    private static final long MAX_SCAN_CYCLE = 1800000L;

    /**
     * Normal-mode timings in milliseconds, copied into scanDuration, deviceTimeout, deviceValid,
     * buffer, scanInterval and evaluationInterval by setPowerSaveTimings.
     */
    private static final int BLE_SCAN = 4000;
    private static final int BLE_TIMEOUT = 18000;
    private static final int BLE_VALID = 4000;
    private static final int BLE_BUFFER = 6000;
    private static final int BLE_PAUSE = 2000;
    private static final int BLE_EVALUATION_INTERVAL = 4000;
    /**
     * Power-save counterparts, used only while powerSave is set and no out-of-range devices are
     * held.
     */
    private static final int BLE_POWER_SAVE_SCAN = 4000;
    private static final int BLE_POWER_SAVE_TIMEOUT = 32000;
    private static final int BLE_POWER_SAVE_VALID = 4000;
    private static final int BLE_POWER_SAVE_BUFFER = 8000;
    private static final int BLE_POWER_SAVE_PAUSE = 12000;
    private static final int BLE_POWER_SAVE_EVALUATION_INTERVAL = 8000;

    /**
     * Consecutive empty ticks (outside power save) before emptyScan is raised; RETRY_SCAN is the
     * delay in ms before retrying a failed start.
     */
    private static final int POWER_SAVE_CYCLES_TRIGGER = 10;
    private static final int RETRY_SCAN = 5000;

    private Context context;

    /**
     * Stays false below API 18 or without the LE feature; the constructor then initialises nothing
     * and every guarded public method does nothing.
     */
    private boolean supportsBLE;
    /**
     * Master switch: scanResult drops results and startBluetoothScan does nothing while this is
     * false.
     */
    private boolean scanning;
    private boolean powerSave;
    /**
     * Set when a power-save change is deferred; the next scanRunnable tick then restarts the scan
     * so the new scan mode is applied.
     */
    private boolean queuedPowerSave;
    private boolean deviceStill;
    private boolean foreground;
    /**
     * Raised after POWER_SAVE_CYCLES_TRIGGER empty ticks and cleared by any non-empty tick; one of
     * the inputs to updatePowerSave.
     */
    private boolean emptyScan;
    /**
     * When set, power save is off regardless of the other inputs.
     */
    private boolean forced;
    /**
     * Set once the location request succeeds; a Bluetooth STATE_ON broadcast only restarts
     * scanning when this is true.
     */
    private boolean permissions;
    private boolean askedForBluetooth;

    /**
     * System.nanoTime of the last successful scan start, compared against MIN_SCAN_CYCLE.
     */
    private long scanTimestamp;

    /**
     * Current timings in ms, chosen by setPowerSaveTimings from the two constant groups.
     */
    private int scanDuration;
    private int deviceTimeout;
    private int scanInterval;
    private int deviceValid;
    private int evaluationInterval;
    private int buffer;

    /**
     * Counts down on each empty tick outside power save and is reset on any tick with devices.
     */
    private int blePowerSaveCounter;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;

    /**
     * Every scanned device keyed by Bluetooth address; idDevices keys the same objects by
     * advertised ID so a beacon that changes address is joined back to its existing entry.
     */
    private HashMap<String, ProximiioBLEDevice> addressDevices;
    private HashMap<String, ProximiioBLEDevice> idDevices;
    /**
     * Input-backed devices whose distance is within the application's max beacon distance.
     */
    private HashSet<ProximiioBLEDevice> scanDevices;
    // Devices seen beyond the application's max beacon distance
    private HashSet<ProximiioBLEDevice> outOfRangeDevices;

    private ProximiioNetwork proximiioNetwork;
    private ProximiioService service;
    private ProximiioLocationPermissions locationPermissions;
    private ProximiioServiceAPI api;

    /**
     * Main-looper handler; every runnable here is posted on it, which is what lets removeCallbacks
     * cancel pending starts and ticks.
     */
    private Handler handler;

    /**
     * scanCallback serves the pre-Lollipop adapter API, scanCallback2 the BluetoothLeScanner API
     * from Lollipop on.
     */
    private BluetoothAdapter.LeScanCallback scanCallback;
    private ScanCallback scanCallback2;

    private Runnable bluetoothScanRunnable;
    private Runnable scanRunnable;
    private Runnable halfScanRunnable;
    private Runnable maxScanCycleRunnable;

    private ProximiioLocationPermissions.LocationCallback locationCallback;
    private BroadcastReceiver bluetoothReceiver;

    /**
     * Devices failing this stay in addressDevices but are not reported found until a later update
     * makes them pass.
     */
    private boolean canPair(ProximiioBLEDevice device) {
        return (device.getType() != ProximiioInput.InputType.EDDYSTONE || ((ProximiioEddystone) device).hasFeature(ProximiioEddystone.FEATURE_UID)); // Non-Eddystones always pair, Eddystones only with the pairing feature
    }

    /**
     * RE_UPDATED marks an update arriving within deviceValid of the last reported one; it still
     * sorts the device into range sets but is not sent to the API or the network input report.
     */
    public enum eventType {
        FOUND,
        UPDATED,
        LOST,
        RE_UPDATED
    }

    public ProximiioBLEScan(final ProximiioService service, Context context, ProximiioNetwork proximiioNetwork, ProximiioLocationPermissions locationPermissions, ProximiioServiceAPI api, boolean foreground) {
        // supportsBLE is assigned inside the condition, so below API 18 it is never set and stays
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && (supportsBLE = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))) {
            this.context = context;
            this.proximiioNetwork = proximiioNetwork;
            this.handler = new Handler(Looper.getMainLooper());
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            this.addressDevices = new HashMap<>();
            this.idDevices = new HashMap<>();
            this.scanDevices = new HashSet<>();
            this.outOfRangeDevices = new HashSet<>();
            this.service = service;
            this.locationPermissions = locationPermissions;
            this.api = api;
            this.foreground = foreground;

            // Starts full, so ten empty ticks are needed before emptyScan is raised.
            blePowerSaveCounter = POWER_SAVE_CYCLES_TRIGGER;

            // powerSave is still false here, so this loads the normal timings.
            setPowerSaveTimings();

            // The legacy callback posts to the handler so scanResult runs on the main looper
            // alongside the runnables that read the same maps and sets.
            scanCallback = (device, rssi, scanRecord) -> handler.post(() -> scanResult(device, rssi, scanRecord));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                scanCallback2 = new ScanCallback() {
                    @Override
                    public void onScanFailed(int errorCode) {
                        // A failed scan is stopped and retried after RETRY_SCAN.
                        Log.d(TAG, "onScanFailed: " + errorCode);

                        stopBluetoothScan();
                        delayBluetoothScan();
                    }

                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        ScanRecord scanRecord = result.getScanRecord();
                        // Results without a scan record are dropped, since parsing needs the raw
                        // bytes.
                        if (scanRecord != null) {
                            scanResult(result.getDevice(), result.getRssi(), scanRecord.getBytes());
                        }
                    }
                };
            }

            bluetoothScanRunnable = this::startBluetoothScan;

            scanRunnable = new Runnable() {
                @Override
                public void run() {
                    // Example: with no devices in either set and power save off, ten ticks in a
                    // row drive the counter to zero, raise emptyScan and clear the service's
                    // current device; any tick with devices resets the counter to ten.
                    if (scanDevices.isEmpty() && outOfRangeDevices.isEmpty()) {
                        if (!powerSave) {
                            blePowerSaveCounter--;
                            if (blePowerSaveCounter <= 0) {
                                emptyScan = true;
                                service.clearCurrentDevice();
                            }
                        }
                    } else {
                        emptyScan = false;
                        blePowerSaveCounter = POWER_SAVE_CYCLES_TRIGGER;
                    }

                    // Immediate mode means a power-save change found here is queued rather than
                    // restarting the scan in the middle of this tick.
                    updatePowerSave(true);

                    // Before Lollipop scans are windowed, so the scan is stopped every tick; from
                    // Lollipop it runs continuously and is only stopped when a power-save change
                    // is queued, because the scan mode is fixed at start.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && bluetoothAdapter != null) {
                        bluetoothAdapter.stopLeScan(scanCallback);
                    } else if (queuedPowerSave) {
                        stopBluetoothScan();
                    }

                    // Pruning first keeps devices older than buffer out of this evaluation.
                    removeOldSamples();

                    // The service receives the union of in-range and out-of-range devices in one
                    // set.
                    HashSet<ProximiioBLEDevice> evaluationDevices = new HashSet<>();
                    evaluationDevices.addAll(scanDevices);
                    evaluationDevices.addAll(outOfRangeDevices);

                    service.evaluateDevices(evaluationDevices, false);

                    // Before Lollipop the in-range set is rebuilt each scan window; from Lollipop
                    // it is kept and aged out by removeOlderThanBuffer instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        scanDevices.clear();
                    }

                    // Accuracies are reset for every known device at the end of each tick.
                    for (ProximiioBLEDevice device : addressDevices.values()) {
                        device.clearAccuracies();
                    }

                    // From Lollipop, a queued change restarts the scan, which reposts this
                    // runnable after evaluationInterval; otherwise the tick simply repeats. Before
                    // Lollipop the next window starts after scanInterval. When scanning is false
                    // the loop ends here.
                    if (scanning) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (queuedPowerSave) {
                                startBluetoothScan();
                            } else {
                                handler.postDelayed(this, evaluationInterval);
                            }
                        } else {
                            delayBluetoothScan(scanInterval);
                        }
                    }

                    // Cleared whether or not it was used, so a queued change triggers one restart
                    // only.
                    queuedPowerSave = false;
                }
            };

            // Only scheduled before Lollipop, halfway through each scan window, and evaluates the
            // in-range set alone with the flag set to true.
            halfScanRunnable = () -> service.evaluateDevices(scanDevices, true);

            // Scheduled from Android N on every successful start; it stops and restarts the scan,
            // and the restart reposts scanRunnable, which stopBluetoothScan had removed.
            maxScanCycleRunnable = () -> {
                stopBluetoothScan();
                startBluetoothScan();
            };

            // From Android M this may ask the UI to enable Bluetooth once.
            requestedProximiio();

            locationPermissions.addCallback(locationCallback = new ProximiioLocationPermissions.LocationCallback() {
                @Override
                public com.google.android.gms.location.LocationRequest getLocationRequest() {
                    // From Android M a low-power location request is supplied; below M none is.
                    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? LocationRequest.create().setPriority(LocationRequest.PRIORITY_LOW_POWER) : null;
                }

                @Override
                public void locationRequestSuccess() {
                    permissions = true;

                    // Scanning starts only when Bluetooth is on or turning on, or when no adapter
                    // or LE support is present.
                    if (!scanning && getBluetoothOK()) {
                        scanning = true;
                        startBluetoothScan();
                    }
                }

                @Override
                public boolean needsBluetooth() {
                    // Bluetooth is reported as needed only below Android M.
                    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
                }
            });

            context.registerReceiver(bluetoothReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();

                    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                        switch (state) {
                            // Clearing scanning first makes scanResult drop any results still in
                            // flight while the scan is stopped.
                            case BluetoothAdapter.STATE_OFF:
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                scanning = false;
                                stopBluetoothScan();
                                break;

                            case BluetoothAdapter.STATE_ON:
                                // Restarts after 150 ms only if the location request already
                                // succeeded; otherwise locationRequestSuccess starts scanning
                                // later.
                                if (!scanning && permissions) {
                                    scanning = true;
                                    delayBluetoothScan(150);
                                }

                                break;

                            default:
                                break;
                        }
                    }
                }
            }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    /**
     * GENERIC_BLE devices count as enabled when either beacon family is enabled; with no current
     * application nothing is enabled.
     */
    private boolean enabledType(ProximiioBLEDevice device) {
        ProximiioApplication application = service.getCurrentApplication();

        return (application != null) && ((device.getType() == ProximiioInput.InputType.EDDYSTONE && application.isEddystones()) ||
                (device.getType() == ProximiioInput.InputType.IBEACON && application.isIBeacons()) ||
                (device.getType() == ProximiioInput.InputType.GENERIC_BLE && (application.isEddystones() || application.isIBeacons())));
    }

    /**
     * Nothing is sent while a privacy zone is entered; LOST messages are also withheld for
     * APPLICATION_CHANGE and INPUT_REMOVED, so only timeouts and scan stops reach the API as lost.
     */
    private void sendDeviceMessage(ProximiioBLEDevice device, eventType type, ProximiioBLEDevice.LostReason reason, boolean isInput) {
        if (service.privacyZonesNotEntered()) {
            if (type == eventType.FOUND || type == eventType.UPDATED) {
                api.api("io.prinedex.proximiiolibrary.action.FOUND_DEVICE", device, isInput);
            } else if (!(reason == ProximiioBLEDevice.LostReason.APPLICATION_CHANGE || reason == ProximiioBLEDevice.LostReason.INPUT_REMOVED)) {
                api.api("io.prinedex.proximiiolibrary.action.LOST_DEVICE", device, isInput);
            }
        }
    }

    /**
     * Reports a device that matched no input, but only for iBeacon and Eddystone types and only
     * when the application enables it, with the service's last known position.
     */
    private void checkUnregistered(ProximiioBLEDevice device) {
        ProximiioApplication application = service.getCurrentApplication();

        if (application != null && application.isExtraBLEUnregistered() && (device.getType() == ProximiioInput.InputType.IBEACON || device.getType() == ProximiioInput.InputType.EDDYSTONE)) {
            proximiioNetwork.unregistered(device, service.getLastLat(), service.getLastLon());
        }
    }

    /**
     * TIMED_OUT is the default reason; it only matters for LOST events.
     */
    private void event(ProximiioBLEDevice device, eventType type) {
        event(device, type, ProximiioBLEDevice.LostReason.TIMED_OUT);
    }

    /**
     * Central dispatcher: binds an input on FOUND, sorts input-backed devices of enabled types
     * into range sets, sends network reports and service notifications, and finally posts the API
     * message.
     */
    private void event(ProximiioBLEDevice device, eventType type, ProximiioBLEDevice.LostReason reason) {
        boolean isInput = (device.getInput() != null);

        // An input is looked up only on FOUND; devices already carrying one keep it.
        if (type == eventType.FOUND && !isInput) {
            device.setInput(inputForDevice(device));

            isInput = (device.getInput() != null);
        }

        if (enabledType(device)) {   // We only fire events to devices in current app
            if (isInput) {
                if (type != eventType.LOST) {
                    if (device.actuallyHasDistance()) {
                        // Example: with a max beacon distance of 5, a device at 3 goes into
                        // scanDevices and one at 7 into outOfRangeDevices; each update moves it
                        // between the two sets so it is never in both.
                        if (device.getPrivateDistance() <= service.getCurrentApplication().getMaxBeaconDistance()) { // Is a beacon perfectly in range?
                            scanDevices.add(device);

                            if (outOfRangeDevices.contains(device)) {    // If it was previously in out-of-range list we must remove it now
                                outOfRangeDevices.remove(device);
                            }
                        } else {  // Beyond the max beacon distance
                            if (scanDevices.contains(device)) {  // Remove it in case it was previously within the max beacon distance
                                scanDevices.remove(device);
                            }

                            outOfRangeDevices.add(device);
                        }

                        // This timestamp is what removeOlderThanBuffer ages against, so devices
                        // without a real distance are never refreshed here.
                        device.setScannedAt();
                    }

                    // Only reached for FOUND and UPDATED, because LOST and RE_UPDATED are excluded
                    // here and above.
                    if (type != eventType.RE_UPDATED && (service.getCurrentApplication() != null && service.getCurrentApplication().isExtraBLEInputID())) {
                        proximiioNetwork.input(device.getInput());
                    }
                }

                if (device.getType() == ProximiioInput.InputType.EDDYSTONE) {
                    ProximiioEddystone eddystone = (ProximiioEddystone) device;

                    // Telemetry is sent once per Eddystone object, on whichever event first sees
                    // the TLM feature.
                    if (eddystone.hasFeature(ProximiioEddystone.FEATURE_TLM) && !eddystone.hasSentTelemetry()) {
                        eddystone.sentTelemetry();

                        proximiioNetwork.telemetry(eddystone);
                    }
                }

                if (type == eventType.LOST) {
                    // An input removal drops the device from both range sets at once rather than
                    // waiting for it to age out.
                    if (reason == ProximiioBLEDevice.LostReason.INPUT_REMOVED) {  // If it was removed, clear from our cache!
                        scanDevices.remove(device);

                        if (outOfRangeDevices.contains(device)) {
                            outOfRangeDevices.remove(device);
                        }
                    }

                    // SCAN_STOP comes from destroy, which skips the last-device check.
                    if (reason != ProximiioBLEDevice.LostReason.SCAN_STOP) {
                        service.checkLastDeviceLost(device, addressDevices.values());
                    }

                    service.lostDevice(device);
                }
            } else if (type == eventType.FOUND) {
                checkUnregistered(device);
            }
        }

        // The API message goes out even for disabled types and devices without input, subject to
        // the checks in sendDeviceMessage.
        if (type != eventType.RE_UPDATED) {
            sendDeviceMessage(device, type, reason, isInput);
        }
    }

    private void removeOldSamples() {
        // Before Lollipop scanDevices is cleared every window, so only the out-of-range set needs
        // ageing there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            removeOlderThanBuffer(scanDevices);
        }

        removeOlderThanBuffer(outOfRangeDevices);
    }

    private void removeOlderThanBuffer(HashSet<ProximiioBLEDevice> devices) {
        Iterator<ProximiioBLEDevice> iterator = devices.iterator();

        long now = System.nanoTime();

        while (iterator.hasNext()) {
            ProximiioBLEDevice device = iterator.next();

            // Nanoseconds are converted to ms; with buffer 6000 a device last scanned 7 s ago is
            // removed and one scanned 5 s ago is kept.
            if (((now - device.getScannedAt()) / 1000000L) > buffer) {
                iterator.remove();
            }
        }
    }

    private boolean getBluetoothOK() {
        // Also true when LE is unsupported or no adapter exists, so callers go ahead and any
        // failure surfaces later in startBluetoothScan.
        return ((!supportsBLE) || (bluetoothAdapter == null || (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON || bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON)));
    }

    private void startBluetoothScan() {
        if (scanning && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Example: a start 2000 ms after the last successful one is deferred by the remaining
            // 4000 ms.
            long timeDifference = (System.nanoTime() - scanTimestamp) / 1000000L;

            if (timeDifference >= MIN_SCAN_CYCLE) {
                if (bluetoothAdapter == null) {
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                }
                // The LE scanner is fetched once and then kept.
                if (bluetoothAdapter != null && supportsBLE && bluetoothLeScanner == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                }

                // Below Android S no runtime scan permission is checked; from S a missing
                // BLUETOOTH_SCAN grant leads to a retry after RETRY_SCAN.
                boolean hasPermissions = Build.VERSION.SDK_INT < Build.VERSION_CODES.S;

                if (!hasPermissions) {
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                        hasPermissions = true;
                    }
                }

                if (hasPermissions) {
                    boolean isStartScan = false;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (bluetoothLeScanner != null) {
                            // The mode reflects powerSave at start time only, which is why a
                            // power-save change needs a stop and restart.
                            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode((powerSave) ? ScanSettings.SCAN_MODE_LOW_POWER : ScanSettings.SCAN_MODE_LOW_LATENCY).build();

                            try {
                                List<ScanFilter> filters = null;

                                // From Android 8.1 two filters are passed: one on manufacturer id
                                // 76 with empty data and one empty filter that matches any
                                // advertisement; lower versions pass null for no filtering.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                                    filters = new ArrayList<>(2);
                                    filters.add(new ScanFilter.Builder().setManufacturerData(76, new byte[0]).build());
                                    filters.add(new ScanFilter.Builder().build());
                                }

                                bluetoothLeScanner.startScan(filters, scanSettings, scanCallback2);

                                isStartScan = true;
                            } catch (IllegalStateException e) {
                                delayBluetoothScan();
                            }
                        } else {
                            delayBluetoothScan();
                        }
                    } else {
                        // startLeScan returns false on failure, which leads to a retry.
                        isStartScan = (bluetoothAdapter != null && bluetoothAdapter.startLeScan(scanCallback));

                        if (!isStartScan) {
                            delayBluetoothScan();
                        }
                    }

                    // Timestamp, restart timer and the first tick are only set up after a
                    // successful start.
                    if (isStartScan) {
                        scanTimestamp = System.nanoTime();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // Removing first keeps a single pending restart per scan.
                            handler.removeCallbacks(maxScanCycleRunnable);
                            handler.postDelayed(maxScanCycleRunnable, MAX_SCAN_CYCLE);
                        }

                        // From Lollipop the first tick follows after evaluationInterval; before it
                        // the tick ends the scanDuration window, with an extra evaluation at its
                        // midpoint.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            handler.postDelayed(scanRunnable, evaluationInterval);
                        } else {
                            handler.postDelayed(scanRunnable, scanDuration);
                            handler.postDelayed(halfScanRunnable, (long) ((float) scanDuration * 0.5f));
                        }
                    }
                } else {
                    delayBluetoothScan();
                }
            } else {
                delayBluetoothScan(MIN_SCAN_CYCLE - timeDifference);
            }
        }
    }

    /**
     * Stops whichever scan API this version uses; an IllegalStateException from the stop call is
     * ignored.
     */
    private void stopAdapters() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (bluetoothLeScanner != null) {
                        bluetoothLeScanner.stopScan(scanCallback2);
                    }
                } else {
                    if (bluetoothAdapter != null) {
                        bluetoothAdapter.stopLeScan(scanCallback);
                    }
                }
            } catch (IllegalStateException e) {

            }
        }
    }

    /**
     * Cancels pending starts and ticks but not maxScanCycleRunnable, and leaves the scanning flag
     * alone, so the caller decides whether scanning resumes.
     */
    private void stopBluetoothScan() {
        handler.removeCallbacks(bluetoothScanRunnable);
        handler.removeCallbacks(scanRunnable);
        handler.removeCallbacks(halfScanRunnable);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            scanDevices.clear();
        }

        stopAdapters();
    }

    private void delayBluetoothScan() {
        Log.e(TAG, "Error starting Bluetooth scan!");

        delayBluetoothScan(RETRY_SCAN);
    }

    /**
     * Removing first keeps at most one pending start, so repeated retries do not pile up.
     */
    private void delayBluetoothScan(long delay) {
        handler.removeCallbacks(bluetoothScanRunnable);
        handler.postDelayed(bluetoothScanRunnable, delay);
    }

    /**
     * ID filters take precedence when the device advertises an ID; the result is null when no
     * input matches.
     */
    private ProximiioInput inputForDevice(ProximiioBLEDevice device) {
        if (device.getID() != null) {
            return service.getIDFilters().get(device.getID());
        } else {
            return service.getAddressFilters().get(device.getAddress());
        }
    }

    /**
     * Marks the device found, fires FOUND, then registers a destroy runnable with the current
     * deviceTimeout.
     */
    private void foundDevice(ProximiioBLEDevice device) {
        device.setFound(true);

        device.updateTime();

        event(device, eventType.FOUND);

        device.setRunnable(() -> destroyDevice(device, true), deviceTimeout);
    }

    private void destroyDevice(ProximiioBLEDevice device, boolean clearID) {
        // LOST is only fired for devices that were reported found, so unpairable devices vanish
        // silently.
        if (device.isFound()) {
            event(device, eventType.LOST);
        }

        // clearID is false when the idDevices entry must survive because it is being moved to a
        // new address.
        if (clearID && device.getID() != null) {
            idDevices.remove(device.getID());
        }

        addressDevices.remove(device.getAddress());

        device.destroy();
    }

    /**
     * When the cached entry is GENERIC_BLE but the new scan parsed as a specific type, the cached
     * one is destroyed and null returned so the device is created afresh; deviceB must not be
     * null.
     */
    private ProximiioBLEDevice fixIncorrectTypes(ProximiioBLEDevice deviceA, ProximiioBLEDevice deviceB) {
        if (deviceA != null && (deviceA.getType() == ProximiioInput.InputType.GENERIC_BLE && deviceB.getType() != ProximiioInput.InputType.GENERIC_BLE)) {
            destroyDevice(deviceA, true);

            deviceA = null;
        }

        return deviceA;
    }

    private void scanResult(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (scanning) {
            ProximiioBLEDevice deviceFound = addressDevices.get(device.getAddress());
            // A fresh parse of every advertisement, used as the update source for the stored
            // device.
            ProximiioBLEDevice scannedDevice = ProximiioBLEDevice.getDevice(device, rssi, scanRecord, service.privacyZonesNotEntered());

            deviceFound = fixIncorrectTypes(deviceFound, scannedDevice);

            String idNow = scannedDevice.getID();

            // Example: a beacon with ID X was stored at address A and now advertises from B. If B
            // already had its own entry, its data is merged and that entry destroyed; then the X
            // entry is rekeyed from A to B and updated below.
            if (idNow != null) {
                ProximiioBLEDevice idBeacon = idDevices.get(idNow);

                if (idBeacon == null) {
                    // First sighting of this ID stores the stored device if one exists, else the
                    // new parse.
                    idDevices.put(idNow, (deviceFound == null) ? scannedDevice : deviceFound);
                } else if (!(idBeacon.getAddress()).equals(scannedDevice.getAddress())) {
                    if (deviceFound != null) {
                        deviceFound.update(scannedDevice, deviceTimeout);

                        destroyDevice(deviceFound, false);

                        scannedDevice = deviceFound;
                    }

                    addressDevices.remove(idBeacon.getAddress());

                    idBeacon.setAddress(scannedDevice.getAddress());

                    addressDevices.put(idBeacon.getAddress(), idBeacon);

                    deviceFound = idBeacon;
                }
            }

            if (deviceFound != null) {
                if (canPair(deviceFound)) {
                    deviceFound.update(scannedDevice, deviceTimeout);

                    // Example: with deviceValid 4000, an update 5 s after the last reported one
                    // fires UPDATED and resets the time, while one 1 s later fires RE_UPDATED.
                    if (deviceFound.updateDelta() > deviceValid) {
                        deviceFound.updateTime();

                        event(deviceFound, eventType.UPDATED);
                    } else {
                        event(deviceFound, eventType.RE_UPDATED);
                    }
                } else {
                    deviceFound.update(scannedDevice, deviceTimeout);

                    if (canPair(deviceFound)) { // Recheck after update in case it has changed (i.e. Eddystone frame changed EID -> UID which has a GATT service, etc)
                        foundDevice(deviceFound);
                    }
                }
            } else {
                // New devices are stored even when unpairable so later frames can upgrade them
                // through the branch above.
                addressDevices.put(scannedDevice.getAddress(), scannedDevice);

                if (canPair(scannedDevice)) {
                    foundDevice(scannedDevice);
                }
            }
        }

    }

    private void updatePowerSave() {
        updatePowerSave(false);
    }

    private void updatePowerSave(boolean immediate) {
        // Power save applies when the device is still, the app is in the background or ticks keep
        // coming up empty, unless forced is set.
        boolean isPowerSave = (forced) ? false : (deviceStill || !foreground || emptyScan);

        setPowerSave(isPowerSave, immediate);
    }

    private void setPowerSave(boolean isPowerSave, boolean immediate) {
        // Only a real change does anything. Leaving power save from a setter restarts the scan at
        // once (still subject to MIN_SCAN_CYCLE); entering it, or any change found during a tick,
        // is queued for the next tick.
        if (powerSave != isPowerSave) {
            powerSave = isPowerSave;

            setPowerSaveTimings();

            if (!powerSave && !immediate) { // Stop scan instantly if we're exiting power save
                stopBluetoothScan();

                startBluetoothScan();

                queuedPowerSave = false;
            } else {
                queuedPowerSave = true; // Otherwise queue the change for the next scan cycle
            }
        }
    }

    private void setPowerSaveTimings() {
        // Runs only on a power-save change and in the constructor, so the out-of-range count is
        // read at that moment and not re-checked later.
        if (powerSave && outOfRangeDevices.size() == 0) {   // Long polling until we see out-of-range beacons
            scanDuration = BLE_POWER_SAVE_SCAN;
            scanInterval = BLE_POWER_SAVE_PAUSE;
            deviceTimeout = BLE_POWER_SAVE_TIMEOUT;
            deviceValid = BLE_POWER_SAVE_VALID;
            evaluationInterval = BLE_POWER_SAVE_EVALUATION_INTERVAL;
            buffer = BLE_POWER_SAVE_BUFFER;
        } else {
            scanDuration = BLE_SCAN;
            scanInterval = BLE_PAUSE;
            deviceTimeout = BLE_TIMEOUT;
            deviceValid = BLE_VALID;
            evaluationInterval = BLE_EVALUATION_INTERVAL;
            buffer = BLE_BUFFER;
        }
    }

    /**
     * Fires LOST with SCAN_STOP for every stored device, then cancels every pending runnable on
     * the handler.
     */
    public void destroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && supportsBLE) {
            locationPermissions.removeCallback(locationCallback);

            context.unregisterReceiver(bluetoothReceiver);

            if (scanning) {
                stopAdapters();
            }

            for (ProximiioBLEDevice device : addressDevices.values()) {
                event(device, eventType.LOST, ProximiioBLEDevice.LostReason.SCAN_STOP);

                device.destroy();
            }

            addressDevices.clear();

            scanning = false;

            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Attaches a newly added input to a device that was already scanned before the input existed.
     */
    public void inputAdded(ProximiioInput input) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && supportsBLE) {
            ProximiioBLEDevice device = deviceForInput(input);

            if (device != null) {
                device.setInput(input);
            }
        }
    }

    /**
     * The old device loses its input, with an INPUT_REMOVED LOST event, when the input is removed
     * or its filter now points at another device; lastFilter must not be null.
     */
    public void inputChanged(ProximiioInput input, ProximiioBLEDeviceFilter lastFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && supportsBLE) {
            ProximiioBLEDevice oldDevice = deviceForFilter(lastFilter);
            ProximiioBLEDevice newDevice = null;

            if (input != null) {
                newDevice = deviceForInput(input);
            }

            if (oldDevice != null && (input == null || newDevice != oldDevice)) {
                event(oldDevice, eventType.LOST, ProximiioBLEDevice.LostReason.INPUT_REMOVED);

                oldDevice.setInput(null);
            }

            if (newDevice != null && newDevice != oldDevice) {
                newDevice.setInput(input);
            }
        }
    }

    public void inputRemoved(ProximiioBLEDeviceFilter lastFilter) {
        // Removal is handled as a change to a null input.
        inputChanged(null, lastFilter);
    }

    private ProximiioBLEDevice deviceForFilter(ProximiioBLEDeviceFilter filter) {
        ProximiioBLEDevice device;

        // An ID in the filter takes precedence over its address.
        if (filter.getID() != null) {
            device = idDevices.get(filter.getID());
        } else {
            device = addressDevices.get(filter.getAddress());
        }

        return device;
    }

    private ProximiioBLEDevice deviceForInput(ProximiioInput input) {
        ProximiioBLEDeviceFilter filter = input.getDeviceFilter();

        // Inputs without a device filter match no device.
        if (filter != null) {
            return deviceForFilter(filter);
        }

        return null;
    }

    public void setForeground(boolean foreground) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && supportsBLE) {
            // Each setter recomputes power save outside a tick, so leaving power save takes effect
            // immediately.
            this.foreground = foreground;

            updatePowerSave();
        }
    }

    public void setDeviceStill(boolean deviceStill) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && supportsBLE) {
            this.deviceStill = deviceStill;

            updatePowerSave();
        }
    }

    public void setForced(boolean forced) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && supportsBLE) {
            this.forced = forced;

            updatePowerSave();
        }
    }

    public void requestedProximiio() {
        // askedForBluetooth holds the UI call's result and blocks repeat requests until
        // bluetoothRequestResult clears it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !getBluetoothOK() && !askedForBluetooth) {
            askedForBluetooth = api.apiUI(ProximiioAPI.API_UI.REQUEST_BLUETOOTH);
        }
    }

    public void bluetoothRequestResult() {
        askedForBluetooth = false;
    }

    public void setApplication() {
        // event skips its tracking block for types the new app disables and the API message for
        // APPLICATION_CHANGE is withheld, so range-set removal and lostDevice are done here
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && supportsBLE) {   // We must reevaluate visibility in new app zones
            for (ProximiioBLEDevice device : addressDevices.values()) {
                if (!enabledType(device)) {
                    event(device, eventType.LOST, ProximiioBLEDevice.LostReason.APPLICATION_CHANGE);

                    boolean wasTracked = scanDevices.remove(device);
                    wasTracked = outOfRangeDevices.remove(device) || wasTracked;

                    if (wasTracked) {
                        service.lostDevice(device);
                    }
                }
            }
        }
    }

    public Boolean hasDevices() {
        // The null checks cover the case where the constructor skipped initialisation.
        return (scanDevices != null && !scanDevices.isEmpty()) || (outOfRangeDevices != null && !outOfRangeDevices.isEmpty());
    }

    public Boolean hasOutOfRangeDevices() {
        return outOfRangeDevices != null && !outOfRangeDevices.isEmpty();
    }

    /**
     * Flags in-range devices whose input position disagrees with the given location and reports
     * them to the network when the application enables it.
     */
    public void checkInputPositions(double lat, double lon, double locationAccuracy, ProximiioApplication application) {
        if (scanDevices == null) {
            return;
        }

        for (ProximiioBLEDevice device : scanDevices) {
            ProximiioInput input = device.getInput();

            if (input != null && !device.isMisplaced()) {
                float[] results = new float[1];

                Location.distanceBetween(lat, lon, input.getLat(), input.getLon(), results);

                // Example: 50 m between fix and input, accuracy 10, device distance 5 and margin
                // 20 gives 50 - 10 - 10 - 20 = 10, which is above zero, so the device is flagged;
                // the cast truncates any fraction.
                long accuracy = (long) (results[0] - locationAccuracy - (device.getPrivateDistance() * 2.0) - application.getInputPositionMargin());

                if (accuracy > 0) {
                    // Once flagged, a device is skipped by later calls.
                    device.setMisplaced();

                    if (application.isExtraBLEInputPositionCheck()) {
                        proximiioNetwork.misplaced(input, lat, lon, accuracy);
                    }
                }
            }
        }
    }
}
