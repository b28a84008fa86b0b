/*
 * Models one scanned iBeacon, identified by its UUID, major and minor. The constructor turns the
 * UUID to upper case and builds a fixed ID from the three values, which getID returns. A rescan
 * updates only the transmit power here before the superclass update runs, and the state
 * round-trips through a Parcel.
 */
package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.UUID;

public class ProximiioIBeacon extends ProximiioBLEDevice {
    private final String uuid;
    private final int major;
    private final int minor;
    private final String id;

    /**
     * For example, a null UUID with major 1 and minor 2 gives "null:1:2".
     */
    public static String generateID(String uuid, int major, int minor) {
        // The values are joined with a separator, so different major/minor pairs give different IDs.
        return ((uuid == null) ? "null" : uuid) + ":" + major + ":" + minor;
    }

    @Override
    public String getID() { return id; }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getUUID() {
        return uuid;
    }

    public ProximiioIBeacon(String address, int rssi, String name, UUID uuid, int major, int minor, int txPower, boolean debugEnabled) {
        super(address, rssi, name, debugEnabled);

        // Locale.ENGLISH keeps the case change independent of the device locale, so the same
        // beacon always yields the same ID string.
        this.uuid = (uuid != null) ? uuid.toString().toUpperCase(Locale.ENGLISH) : null;
        this.major = major;
        this.minor = minor;
        // txPower and type are inherited fields, set here for this kind of beacon.
        this.txPower = txPower;

        this.id = generateID(this.uuid, major, minor);

        this.type = ProximiioInput.InputType.IBEACON;
    }

    @Override
    public boolean hasDistance() {
        return true;
    }

    /**
     * With major 1 and minor 2: input "Lobby" and no name gives "Lobby (Major: 1, Minor: 2)"; name
     * "Door" alone gives "Door (Major: 1, Minor: 2)"; both give "Lobby, Door (Major: 1, Minor:
     * 2)"; neither gives "Major: 1, Minor: 2".
     */
    public String toString() {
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

        sb.append("Major: ");
        sb.append(major);
        sb.append(", Minor: ");
        sb.append(minor);

        if (getInput() != null || getName() != null) {
            sb.append(")");
        }

        return sb.toString();
    }

    public void update(ProximiioBLEDevice newDevice, long timestampMs) {
        // Takes the newest transmit power before the superclass update runs.
        this.txPower = newDevice.txPower;

        super.update(newDevice, timestampMs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the Parcel constructor's order; the stored ID is written, not recomputed on
        // reading.
        super.writeToParcel(dest, flags);
        dest.writeString(this.uuid);
        dest.writeInt(this.major);
        dest.writeInt(this.minor);
        dest.writeString(this.id);
    }

    private ProximiioIBeacon(Parcel in) {
        super(in);
        this.uuid = in.readString();
        this.major = in.readInt();
        this.minor = in.readInt();
        this.id = in.readString();
    }

    public static final Parcelable.Creator<ProximiioIBeacon> CREATOR = new Parcelable.Creator<ProximiioIBeacon>() {
        @Override
        public ProximiioIBeacon createFromParcel(Parcel source) {
            return new ProximiioIBeacon(source);
        }

        @Override
        public ProximiioIBeacon[] newArray(int size) {
            return new ProximiioIBeacon[size];
        }
    };
}
