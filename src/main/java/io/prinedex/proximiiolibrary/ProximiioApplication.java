/*
 * Holds one application's positioning settings (beacon kinds, native location accuracy, network
 * intervals, accelerometer mode, input position checks and extra BLE options), passes them between
 * processes through Android's Parcel, and converts them to and from JSON through
 * ProximiioJSONHelper. Both the public constructor and update route through init. There, each null
 * boxed setting falls back to its DEFAULT_ constant, and the two network intervals are clamped to
 * their MIN/MAX range. The Parcel constructor and writeToParcel read and write the same fields in
 * one fixed order, and that order is the wire format. Identity for equals and hashCode rests on
 * the id alone.
 */
package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProximiioApplication implements Parcelable {

    /**
     * Fallbacks that init applies when the matching boxed argument is null; the interval values
     * below are written as a multiplier times 60000.
     */
    public static final boolean  DEFAULT_BLUETOOTH_TRILATERATION = true;
    public static final boolean  DEFAULT_REMOTE_MODE = false;
    public static final boolean  DEFAULT_IS_NETWORK_INTERVAL = false;
    public static final boolean  DEFAULT_GEOFENCE_POSITIONING = false;
    public static final boolean  DEFAULT_INPUT_POSITION_CHECK = false;
    public static final boolean  DEFAULT_EXTRA_BLE_INPUT_ID = true;
    public static final boolean  DEFAULT_EXTRA_BLE_UNREGISTERED = true;
    public static final boolean  DEFAULT_EXTRA_BLE_INPUT_POSITION_CHECK = true;
    /**
     * Bounds init uses for a non-null network interval, clamped into [300000, 3600000]; the
     * default equals the minimum.
     */
    public static final int      DEFAULT_NETWORK_INTERVAL = 5 * 60000;
    public static final int      MIN_NETWORK_INTERVAL =  5 * 60000;
    public static final int      MAX_NETWORK_INTERVAL =  60 * 60000;
    public static final NativeAccuracy DEFAULT_NATIVE_ACCURACY = NativeAccuracy.GPS_HIGH_POWER;
    public static final int      DEFAULT_NATIVE_ACTIVATION_TIME = 30 * 1000;
    public static final AccelerometerMode DEFAULT_ACCELEROMETER = AccelerometerMode.DISABLED;
    public static final int      DEFAULT_INPUT_POSITION_MARGIN = 25;
    public static final int      DEFAULT_EXTRA_BLE_NETWORK_INTERVAL = 60 * 60000;
    /**
     * Bounds for the extra BLE interval: non-null values are clamped into [1800000, 10800000], and
     * the default 3600000 lies inside that range.
     */
    public static final int      MIN_EXTRA_BLE_NETWORK_INTERVAL = 30 * 60000;
    public static final int      MAX_EXTRA_BLE_NETWORK_INTERVAL = 180 * 60000;
    public static final int      DEFAULT_MAX_BEACON_DISTANCE = 50;

    /**
     * Android uses this to rebuild instances from a Parcel; createFromParcel delegates to the
     * Parcel constructor, so it depends on the field order in writeToParcel.
     */
    public static final Creator<ProximiioApplication> CREATOR = new Creator<ProximiioApplication>() {
        @Override
        public ProximiioApplication createFromParcel(Parcel in) {
            return new ProximiioApplication(in);
        }

        @Override
        public ProximiioApplication[] newArray(int size) {
            return new ProximiioApplication[size];
        }
    };

    /**
     * Each constant carries the integer code written to a Parcel, and fromInt maps that code back.
     */
    public enum NativeAccuracy {
        CELLULAR_LOW_POWER(1),
        WIFI_BALANCED_POWER(2),
        GPS_HIGH_POWER(3);

        private final int code;

        NativeAccuracy(int code) {
            this.code = code;
        }

        /**
         * Relies on codes running 1..3 in declaration order, so a code maps to values()[code-1];
         * for example, 2 gives WIFI_BALANCED_POWER. Zero, negatives and anything above 3 fall back
         * to GPS_HIGH_POWER instead of throwing.
         */
        public static NativeAccuracy fromInt(int code) {
            if (code <= 0 || code > values().length) {
                return DEFAULT_NATIVE_ACCURACY;
            }
            return NativeAccuracy.values()[code-1];
        }

        public int toInt() {
            return code;
        }
    }

    /**
     * Codes run 0..2 in declaration order, so fromInt can index values() directly.
     */
    public enum AccelerometerMode {
        DISABLED(0),
        FOREGROUND(1),
        ALWAYS(2);

        private final int code;

        AccelerometerMode(int code) {
            this.code = code;
        }

        public static AccelerometerMode fromInt(int code) {
            if (code < 0 || code >= values().length) {
                // Out-of-range codes are not rejected: a negative code such as -1 yields the
                // default DISABLED, while a code that is too large, such as 5, saturates to
                // ALWAYS.
                return code < 0 ? DEFAULT_ACCELEROMETER : ALWAYS;
            }
            return AccelerometerMode.values()[code];
        }

        public int toInt() {
            return code;
        }
    }

    private String id;
    private String name;
    private boolean eddystones;
    private boolean iBeacons;
    private boolean alriRex;
    private String alriRexApiKey;
    private String alriRexApiKeySecret;
    private boolean nativePositioning;
    private NativeAccuracy nativeAccuracy;
    private boolean bluetoothTrilateration;
    private boolean remoteMode;
    private int networkInterval;
    private boolean isNetworkInterval;
    private boolean geofencePositioning;
    private int nativeActivationTime;
    private AccelerometerMode accelerometer;
    private boolean inputPositionCheck;
    private int inputPositionMargin;
    private boolean extraBLEInputID;
    private boolean extraBLEUnregistered;
    /**
     * Filtering lists for the extra BLE settings; init replaces a null array with an empty one, so
     * objects built by the constructor or by update hold non-null arrays.
     */
    private String[] unregisteredUUIDs;
    private String[] unregisteredNamespaces;
    private boolean extraBLEInputPositionCheck;
    private int extraBLENetworkInterval;
    private int maxBeaconDistance;

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing either side alone
     * misaligns every later field. Values are taken as written, without the clamping or null
     * defaults that init applies. The two enum codes go through fromInt, so an unknown code
     * degrades to a fallback instead of failing.
     */
    public ProximiioApplication(Parcel in) {
        id = in.readString();
        name = in.readString();
        eddystones = in.readByte() != 0;
        iBeacons = in.readByte() != 0;
        alriRex = in.readByte() != 0;
        alriRexApiKey = in.readString();
        alriRexApiKeySecret = in.readString();
        nativePositioning = in.readByte() != 0;
        nativeAccuracy = NativeAccuracy.fromInt(in.readInt());
        bluetoothTrilateration = in.readByte() != 0;
        remoteMode = in.readByte() != 0;
        networkInterval = in.readInt();
        isNetworkInterval = in.readByte() != 0;
        geofencePositioning = in.readByte() != 0;
        nativeActivationTime = in.readInt();
        accelerometer = AccelerometerMode.fromInt(in.readInt());
        inputPositionCheck = in.readByte() != 0;
        inputPositionMargin = in.readInt();
        extraBLEInputID = in.readByte() != 0;
        extraBLEUnregistered = in.readByte() != 0;
        unregisteredUUIDs = in.createStringArray();
        unregisteredNamespaces = in.createStringArray();
        extraBLEInputPositionCheck = in.readByte() != 0;
        extraBLENetworkInterval = in.readInt();
        maxBeaconDistance = in.readInt();
    }

    /**
     * Parses the string into a JSONObject and hands it to ProximiioJSONHelper.getApplication. A
     * JSONException or NullPointerException along the way is swallowed and reported as null, so
     * callers must null-check the result.
     */
    public static ProximiioApplication fromJSON(final String jsonString) {
        try {
            return ProximiioJSONHelper.getApplication(new JSONObject(jsonString));
        } catch(JSONException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Shared by the public constructor and by update so that both apply the same rules. The
     * leading primitive and String fields and nativeAccuracy are stored as passed, while each
     * boxed argument that is null takes its DEFAULT_ constant.
     */
    private void init(String id,
                      String name,
                      boolean eddystones,
                      boolean iBeacons,
                      boolean alriRex,
                      String alriRexApiKey,
                      String alriRexApiKeySecret,
                      boolean nativePositioning,
                      NativeAccuracy nativeAccuracy,
                      Boolean bluetoothTrilateration,
                      Boolean remoteMode,
                      Boolean isNetworkInterval,
                      Integer networkInterval,
                      Boolean geofencePositioning,
                      Integer nativeActivationTime,
                      AccelerometerMode accelerometer,
                      Boolean inputPositionCheck,
                      Integer inputPositionMargin,
                      Boolean extraBLEInputID,
                      Boolean extraBLEUnregistered,
                      String[] unregisteredUUIDs,
                      String[] unregisteredNamespaces,
                      Boolean extraBLEInputPositionCheck,
                      Integer extraBLENetworkInterval,
                      Integer maxBeaconDistance) {
        this.id = id;
        this.name = name;
        this.eddystones = eddystones;
        this.iBeacons = iBeacons;
        this.alriRex = alriRex;
        this.alriRexApiKey = alriRexApiKey;
        this.alriRexApiKeySecret = alriRexApiKeySecret;
        this.nativePositioning = nativePositioning;
        // nativeAccuracy gets no fallback here, so a null passed in stays null.
        this.nativeAccuracy = nativeAccuracy;

        this.bluetoothTrilateration = bluetoothTrilateration != null ?
                bluetoothTrilateration : DEFAULT_BLUETOOTH_TRILATERATION;

        this.remoteMode = remoteMode != null ? remoteMode : DEFAULT_REMOTE_MODE;
        this.isNetworkInterval = isNetworkInterval != null ? isNetworkInterval : DEFAULT_IS_NETWORK_INTERVAL;

        // Clamps instead of rejecting: 120000 becomes max(min(120000, 3600000), 300000) = 300000,
        // and 7200000 becomes 3600000.
        this.networkInterval = networkInterval != null ?
                Math.max(Math.min(networkInterval, MAX_NETWORK_INTERVAL), MIN_NETWORK_INTERVAL) : DEFAULT_NETWORK_INTERVAL;

        this.geofencePositioning = geofencePositioning != null ? geofencePositioning : DEFAULT_GEOFENCE_POSITIONING;
        this.nativeActivationTime = nativeActivationTime != null ? nativeActivationTime : DEFAULT_NATIVE_ACTIVATION_TIME;

        this.accelerometer = accelerometer != null ? accelerometer : DEFAULT_ACCELEROMETER;
        this.inputPositionCheck = inputPositionCheck != null ? inputPositionCheck : DEFAULT_INPUT_POSITION_CHECK;
        this.inputPositionMargin = inputPositionMargin != null ? inputPositionMargin : DEFAULT_INPUT_POSITION_MARGIN;

        this.extraBLEInputID = extraBLEInputID != null ? extraBLEInputID : DEFAULT_EXTRA_BLE_INPUT_ID;
        this.extraBLEUnregistered = extraBLEUnregistered != null ? extraBLEUnregistered : DEFAULT_EXTRA_BLE_UNREGISTERED;
        // Arrays are kept by reference and not copied, so later changes to the caller's array show
        // through here.
        this.unregisteredUUIDs = unregisteredUUIDs != null ? unregisteredUUIDs : new String[0];
        this.unregisteredNamespaces = unregisteredNamespaces != null ? unregisteredNamespaces : new String[0];
        this.extraBLEInputPositionCheck = extraBLEInputPositionCheck != null ? extraBLEInputPositionCheck : DEFAULT_EXTRA_BLE_INPUT_POSITION_CHECK;

        // Applies the same clamping to the extra BLE interval: 14400000 becomes 10800000, and
        // 600000 becomes 1800000.
        this.extraBLENetworkInterval = extraBLENetworkInterval != null ?
                Math.max(Math.min(extraBLENetworkInterval, MAX_EXTRA_BLE_NETWORK_INTERVAL), MIN_EXTRA_BLE_NETWORK_INTERVAL) : DEFAULT_EXTRA_BLE_NETWORK_INTERVAL;

        this.maxBeaconDistance = maxBeaconDistance != null ? maxBeaconDistance : DEFAULT_MAX_BEACON_DISTANCE;
    }

    /**
     * Public entry point; all normalisation of the arguments happens in init.
     */
    public ProximiioApplication(String id,
                                String name,
                                boolean eddystones,
                                boolean iBeacons,
                                boolean alriRex,
                                String alriRexApiKey,
                                String alriRexApiKeySecret,
                                boolean nativePositioning,
                                NativeAccuracy nativeAccuracy,
                                Boolean bluetoothTrilateration,
                                Boolean remoteMode,
                                Boolean isNetworkInterval,
                                Integer networkInterval,
                                Boolean geofencePositioning,
                                Integer nativeActivationTime,
                                AccelerometerMode accelerometer,
                                Boolean inputPositionCheck,
                                Integer inputPositionMargin,
                                Boolean extraBLEInputID,
                                Boolean extraBLEUnregistered,
                                String[] unregisteredUUIDs,
                                String[] unregisteredNamespaces,
                                Boolean extraBLEInputPositionCheck,
                                Integer extraBLENetworkInterval,
                                Integer maxBeaconDistance) {
        init(id, name, eddystones, iBeacons, alriRex, alriRexApiKey, alriRexApiKeySecret,
                nativePositioning, nativeAccuracy, bluetoothTrilateration, remoteMode, isNetworkInterval,
                networkInterval, geofencePositioning, nativeActivationTime, accelerometer, inputPositionCheck,
                inputPositionMargin, extraBLEInputID, extraBLEUnregistered, unregisteredUUIDs,
                unregisteredNamespaces, extraBLEInputPositionCheck, extraBLENetworkInterval, maxBeaconDistance);
    }

    /**
     * Two applications are equal when their ids match, whatever their other settings. Any other
     * type falls to Object.equals, which compares references and so yields false here.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ProximiioApplication) {
            return id.equals(((ProximiioApplication) o).id);
        } else {
            return super.equals(o);
        }
    }

    public AccelerometerMode getAccelerometer() {
        return accelerometer;
    }

    public int getExtraBLENetworkInterval() {
        return extraBLENetworkInterval;
    }

    public String getID() {
        return id;
    }

    public String getAlriRexApiKey() {
        return alriRexApiKey;
    }

    public String getAlriRexApiKeySecret() {
        return alriRexApiKeySecret;
    }

    public int getInputPositionMargin() {
        return inputPositionMargin;
    }

    /**
     * Serialises through ProximiioJSONHelper.getApplicationJSON and returns null when that helper
     * gives no object.
     */
    public String getJSON() {
        JSONObject obj = ProximiioJSONHelper.getApplicationJSON(this);
        return obj == null ? null : obj.toString();
    }

    public int getMaxBeaconDistance() {
        return maxBeaconDistance;
    }

    public String getName() {
        return name;
    }

    public NativeAccuracy getNativeAccuracy() {
        return nativeAccuracy;
    }

    public int getNativeActivationTime() {
        return nativeActivationTime;
    }

    public int getNetworkInterval() {
        return networkInterval;
    }

    /**
     * Returns the stored array itself, so a caller's edits change this configuration.
     */
    public String[] getUnregisteredNamespaces() {
        return unregisteredNamespaces;
    }

    public String[] getUnregisteredUUIDs() {
        return unregisteredUUIDs;
    }

    /**
     * Hashes only the id, matching equals, so instances behave consistently as keys in hash-based
     * collections.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public boolean isBluetoothTrilateration() {
        return bluetoothTrilateration;
    }

    public boolean isEddystones() {
        return eddystones;
    }

    public boolean isExtraBLEInputID() {
        return extraBLEInputID;
    }

    public boolean isExtraBLEInputPositionCheck() {
        return extraBLEInputPositionCheck;
    }

    public boolean isExtraBLEUnregistered() {
        return extraBLEUnregistered;
    }

    public boolean isGeofencePositioning() {
        return geofencePositioning;
    }

    public boolean isIBeacons() {
        return iBeacons;
    }

    public boolean isAlriRex() {
        return alriRex;
    }

    public boolean isInputPositionCheck() {
        return inputPositionCheck;
    }

    public boolean isNativePositioning() {
        return nativePositioning;
    }

    public boolean isNetworkInterval() {
        return isNetworkInterval;
    }

    public boolean isRemoteMode() {
        return remoteMode;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Overwrites every field of this instance in place, including the id, by routing the other
     * object's values through init. The source fields are primitives, so they arrive boxed and
     * non-null and no defaults are substituted. The two intervals are clamped again, though, so
     * values read from a Parcel outside their range change here.
     */
    public void update(ProximiioApplication newApplication) {
        init(newApplication.id,
                newApplication.name,
                newApplication.eddystones,
                newApplication.iBeacons,
                newApplication.alriRex,
                newApplication.alriRexApiKey,
                newApplication.alriRexApiKeySecret,
                newApplication.nativePositioning,
                newApplication.nativeAccuracy,
                newApplication.bluetoothTrilateration,
                newApplication.remoteMode,
                newApplication.isNetworkInterval,
                newApplication.networkInterval,
                newApplication.geofencePositioning,
                newApplication.nativeActivationTime,
                newApplication.accelerometer,
                newApplication.inputPositionCheck,
                newApplication.inputPositionMargin,
                newApplication.extraBLEInputID,
                newApplication.extraBLEUnregistered,
                newApplication.unregisteredUUIDs,
                newApplication.unregisteredNamespaces,
                newApplication.extraBLEInputPositionCheck,
                newApplication.extraBLENetworkInterval,
                newApplication.maxBeaconDistance);
    }

    /**
     * No file descriptors are written, so no special content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the wire format and must stay in step with the Parcel constructor.
     * Booleans go out as single bytes of 1 or 0, and the enums go out as their toInt codes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeByte((byte) (eddystones ? 1 : 0));
        dest.writeByte((byte) (iBeacons ? 1 : 0));
        dest.writeByte((byte) (alriRex ? 1 : 0));
        dest.writeString(alriRexApiKey);
        dest.writeString(alriRexApiKeySecret);
        dest.writeByte((byte) (nativePositioning ? 1 : 0));
        dest.writeInt(nativeAccuracy.toInt());
        dest.writeByte((byte) (bluetoothTrilateration ? 1 : 0));
        dest.writeByte((byte) (remoteMode ? 1 : 0));
        dest.writeInt(networkInterval);
        dest.writeByte((byte) (isNetworkInterval ? 1 : 0));
        dest.writeByte((byte) (geofencePositioning ? 1 : 0));
        dest.writeInt(nativeActivationTime);
        dest.writeInt(accelerometer.toInt());
        dest.writeByte((byte) (inputPositionCheck ? 1 : 0));
        dest.writeInt(inputPositionMargin);
        dest.writeByte((byte) (extraBLEInputID ? 1 : 0));
        dest.writeByte((byte) (extraBLEUnregistered ? 1 : 0));
        dest.writeStringArray(unregisteredUUIDs);
        dest.writeStringArray(unregisteredNamespaces);
        dest.writeByte((byte) (extraBLEInputPositionCheck ? 1 : 0));
        dest.writeInt(extraBLENetworkInterval);
        dest.writeInt(maxBeaconDistance);
    }
}
