/*
 * Models one Eddystone beacon that is seen through several frame kinds: UID (namespace and
 * instance), TLM (battery, temperature, uptime, advertisement count), URL and EID. Each public
 * constructor builds a device from one frame and sets the matching bit in the features mask.
 * update() merges a newer frame's fields into an existing device and ORs in its bit, so one object
 * gathers all frame kinds over time. A telemetry-sent flag is set by sentTelemetry() and cleared
 * by a callback on the inherited handler after an hour. The object travels between components as a
 * Parcelable.
 */
package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URL;
import java.util.Locale;

public class ProximiioEddystone extends ProximiioBLEDevice {
    public static final int FEATURE_UID = 1;
    public static final int FEATURE_TLM = 2;
    public static final int FEATURE_URL = 4;
    public static final int FEATURE_EID = 8;
    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    private static final long TELEMETRY_INTERVAL = 60 * 60 * 1000;
    private String namespace;
    private String instanceID;
    private Integer batteryVoltage;
    private Float temperature;
    private Long uptime;
    private Long adCount;
    private String url;
    private String eid;
    private String id;
    /**
     * Bitmask of FEATURE_* values seen so far: a UID frame followed by a TLM frame gives 1 | 2 =
     * 3.
     */
    private int features;
    /**
     * True from sentTelemetry() until telemetryReset runs TELEMETRY_INTERVAL later.
     */
    private boolean sentTelemetry;
    private Runnable telemetryReset;

    /**
     * Both namespace and instanceID must be non-null, because they are upper-cased at once.
     */
    public ProximiioEddystone(String id, int rssi, String name, String namespace, String instanceID, int txPower,
                              boolean disableSmoothing) {
        this(id, rssi, name, disableSmoothing);
        this.namespace = namespace.toUpperCase(Locale.ENGLISH);
        this.instanceID = instanceID.toUpperCase(Locale.ENGLISH);
        // txPower is stored 41 lower than advertised and getTxPower() adds 41 back, so an
        // advertised 0 is stored as -41 and read back as 0.
        this.txPower = txPower - 41;
        // Only UID frames set id here; devices built from other frames keep a null id until a UID
        // frame is merged in by update() or it is read from a Parcel.
        this.id = generateID(this.namespace, this.instanceID);
        features = FEATURE_UID;
    }

    public ProximiioEddystone(String id, int rssi, String name, int batteryVoltage, float temperature, long uptime,
                              long adCount, boolean disableSmoothing) {
        this(id, rssi, name, disableSmoothing);
        this.batteryVoltage = batteryVoltage;
        this.temperature = temperature;
        this.uptime = uptime;
        this.adCount = adCount;
        features = FEATURE_TLM;
    }

    public ProximiioEddystone(String id, int rssi, String name, URL url, int txPower, boolean disableSmoothing) {
        this(id, rssi, name, disableSmoothing);
        this.url = url != null ? url.toString() : null;
        this.txPower = txPower - 41;
        features = FEATURE_URL;
    }

    public ProximiioEddystone(String id, int rssi, String name, String eid, int txPower, boolean disableSmoothing) {
        this(id, rssi, name, disableSmoothing);
        this.eid = eid;
        this.txPower = txPower - 41;
        features = FEATURE_EID;
    }

    /**
     * Shared by every public constructor, and also builds the reset callback once, so destroy()
     * can remove the same Runnable instance that sentTelemetry() posted.
     */
    private ProximiioEddystone(String id, int rssi, String name, boolean disableSmoothing) {
        super(id, rssi, name, disableSmoothing);
        type = ProximiioInput.InputType.EDDYSTONE;
        telemetryReset = () -> sentTelemetry = false;
    }

    /**
     * Plain concatenation, so namespace "AB" and instance "CD" give "ABCD"; update() builds id the
     * same way.
     */
    public static String generateID(String namespace, String instanceID) {
        return namespace + instanceID;
    }

    @Override
    public void destroy() {
        super.destroy();
        // Drops a pending reset so the callback does not run after the device is torn down.
        handler.removeCallbacks(telemetryReset);
    }

    public Long getAdCount() {
        return adCount;
    }

    public Integer getBatteryVoltage() {
        return batteryVoltage;
    }

    public String getEID() {
        return eid;
    }

    @Override
    public String getID() {
        return id;
    }

    public String getInstanceID() {
        return instanceID;
    }

    public String getNamespace() {
        return namespace;
    }

    public Float getTemperature() {
        return temperature;
    }

    @Override
    public Integer getTxPower() {
        return txPower != null ? txPower + 41 : null;
    }

    public String getURL() {
        return url;
    }

    public Long getUptime() {
        return uptime;
    }

    @Override
    public boolean hasDistance() {
        // True if any frame kind that carries a signal-strength reference has been seen; a device
        // built only from TLM frames (features == 2) reports no distance.
        return hasFeature(FEATURE_EID | //Features with RSSI
                FEATURE_UID |
                FEATURE_URL);
    }

    public boolean hasFeature(int feature) {
        return (features & feature) != 0;
    }

    public boolean hasSentTelemetry() {
        return sentTelemetry;
    }

    /**
     * Each call posts another reset; if two are pending, the earlier one clears the flag first.
     */
    public void sentTelemetry() {
        sentTelemetry = true;
        handler.postDelayed(telemetryReset, TELEMETRY_INTERVAL);
    }

    @Override
    public String toString() {
        // Results: input and name give "InputName, Name (InstanceID: X)"; input only gives
        // "InputName (InstanceID: X)"; name only gives "Name (InstanceID: X)"; neither gives
        // "InstanceID: X".
        StringBuilder sb = new StringBuilder();
        if (getInput() != null) {
            sb.append(getInput().getName());
            if (getName() != null) {
                sb.append(", ");
            } else {
                sb.append(" (");
            }
        }

        if (getName() != null) {
            sb.append(getName());
            sb.append(" (");
        }

        sb.append("InstanceID: ");
        sb.append(instanceID);

        if (getInput() != null || getName() != null) {
            sb.append(")");
        }

        return sb.toString();
    }

    @Override
    public void update(ProximiioBLEDevice device, long timestamp) {
        if (device instanceof ProximiioEddystone) {
            ProximiioEddystone compare = (ProximiioEddystone) device;

            // Matches the other device's mask exactly, so a device carrying more than one bit
            // matches no case: no fields are copied, but its bits are still ORed in below.
            switch (compare.features) {
                case ProximiioEddystone.FEATURE_EID:
                    txPower = compare.txPower;
                    eid = compare.eid;
                    break;
                case ProximiioEddystone.FEATURE_TLM:
                    batteryVoltage = compare.batteryVoltage;
                    temperature = compare.temperature;
                    adCount = compare.adCount;
                    uptime = compare.uptime;
                    break;
                case ProximiioEddystone.FEATURE_UID:
                    namespace = compare.namespace;
                    instanceID = compare.instanceID;
                    id = namespace + instanceID;
                    txPower = compare.txPower;
                    break;
                case ProximiioEddystone.FEATURE_URL:
                    txPower = compare.txPower;
                    url = compare.url;
                    break;
            }

            // Bits only accumulate and are never cleared, so hasFeature() and hasDistance()
            // reflect every frame kind ever merged.
            features = features | compare.features;
        }

        super.update(device, timestamp);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        out.writeString(this.namespace);
        out.writeString(this.instanceID);

        // Nullable boxed fields are written as a presence byte followed by the value only when the
        // byte is 1; the Parcel constructor reads them back in the same order.
        if (this.batteryVoltage != null) {
            out.writeByte((byte) 1);
            out.writeInt(this.batteryVoltage);
        } else {
            out.writeByte((byte) 0);
        }

        if (this.temperature != null) {
            out.writeByte((byte) 1);
            out.writeFloat(this.temperature);
        } else {
            out.writeByte((byte) 0);
        }

        if (this.uptime != null) {
            out.writeByte((byte) 1);
            out.writeLong(this.uptime);
        } else {
            out.writeByte((byte) 0);
        }

        if (this.adCount != null) {
            out.writeByte((byte) 1);
            out.writeLong(this.adCount);
        } else {
            out.writeByte((byte) 0);
        }

        out.writeString(this.url);
        out.writeString(this.eid);
        out.writeInt(this.features);
        out.writeString(this.id);
    }

    /**
     * Must read fields in exactly the order writeToParcel() writes them, after the superclass
     * part; any mismatch shifts every later read.
     */
    private ProximiioEddystone(Parcel in) {
        super(in);

        this.namespace = in.readString();
        this.instanceID = in.readString();

        if (in.readByte() != 0) {
            this.batteryVoltage = in.readInt();
        }

        if (in.readByte() != 0) {
            this.temperature = in.readFloat();
        }

        if (in.readByte() != 0) {
            this.uptime = in.readLong();
        }

        if (in.readByte() != 0) {
            this.adCount = in.readLong();
        }

        this.url = in.readString();
        this.eid = in.readString();
        this.features = in.readInt();
        this.id = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ProximiioEddystone> CREATOR
            = new Parcelable.Creator<ProximiioEddystone>() {
        public ProximiioEddystone createFromParcel(Parcel in) {
            return new ProximiioEddystone(in);
        }

        public ProximiioEddystone[] newArray(int size) {
            return new ProximiioEddystone[size];
        }
    };
}
