/*
 * Describes which BLE input a device must match: an iBeacon by UUID, major and minor, an Eddystone
 * by namespace and instance ID, or a generic device by address and txPower. The constructor chosen
 * fixes inputType, and text values are upper-cased before the beacon ID is derived through the
 * matching device class, so filters built from different letter cases produce the same id. equals
 * and hashCode key on that id, or on the address for generic filters, and the object can be sent
 * through a Parcel.
 */
package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class ProximiioBLEDeviceFilter implements Parcelable {
    private final ProximiioInput.InputType inputType;

    private String uuid;
    private int major;
    private int minor;
    private String namespace;
    private String instanceID;
    private String address;
    /**
     * Only the generic constructor sets this; devices of the generic type copy it to estimate
     * distance.
     */
    private int txPower;

    private String id;

    /**
     * Uses id when it is set, otherwise address; a filter with neither falls back to identity
     * hashing.
     */
    public int hashCode() {
        String ID = id;
        if (ID == null) ID = address;
        if (ID == null) return super.hashCode();
        return ID.hashCode();
    }

    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        if (o instanceof ProximiioBLEDeviceFilter) {
            ProximiioBLEDeviceFilter filter = (ProximiioBLEDeviceFilter) o;
            // The branch depends on the other filter's type. A generic filter equals another
            // generic filter only when the address and txPower both match; otherwise equality
            // needs a non-null, matching id.
            switch (filter.inputType) {
                case GENERIC_BLE:
                    if (inputType == ProximiioInput.InputType.GENERIC_BLE) {
                        return (address != null && address.equals(filter.address) && txPower == filter.txPower);
                    } else {
                        return false;
                    }
                case IBEACON:
                case EDDYSTONE:
                    return (id != null && id.equals(filter.id));
                default:
                    break;
            }
        }
        return false;
    }

    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // A generic filter shows only its address, so txPower does not appear in the text.
        switch (inputType) {
            case IBEACON:
                stringBuilder.append(getUUID());
                stringBuilder.append(", ");
                stringBuilder.append(getMajor());
                stringBuilder.append(", ");
                stringBuilder.append(getMinor());
                break;

            case EDDYSTONE:
                stringBuilder.append(getNamespace());
                stringBuilder.append(", ");
                stringBuilder.append(getInstanceID());
                break;

            case GENERIC_BLE:
                stringBuilder.append(getAddress());
                break;
        }

        return stringBuilder.toString();
    }

    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ProximiioBLEDeviceFilter> CREATOR
            = new Parcelable.Creator<ProximiioBLEDeviceFilter>() {
        public ProximiioBLEDeviceFilter createFromParcel(Parcel in) {
            return new ProximiioBLEDeviceFilter(in);
        }

        public ProximiioBLEDeviceFilter[] newArray(int size) {
            return new ProximiioBLEDeviceFilter[size];
        }
    };

    /**
     * The constructor that takes a Parcel reads fields in this same order; unused fields are
     * written as null or 0.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(inputType.toInt());
        out.writeString(uuid);
        out.writeInt(major);
        out.writeInt(minor);
        out.writeString(namespace);
        out.writeString(instanceID);
        out.writeString(address);
        out.writeInt(txPower);
        out.writeString(id);
    }

    private ProximiioBLEDeviceFilter(Parcel in) {
        this.inputType = ProximiioInput.InputType.fromInt(in.readInt());
        this.uuid = in.readString();
        this.major = in.readInt();
        this.minor = in.readInt();
        this.namespace = in.readString();
        this.instanceID = in.readString();
        this.address = in.readString();
        this.txPower = in.readInt();
        this.id = in.readString();
    }

    public ProximiioBLEDeviceFilter(String uuid, int major, int minor) {
        // Upper-casing the UUID first means mixed-case input produces the same id; a null UUID
        // throws NullPointerException.
        this.uuid = uuid.toUpperCase(Locale.ENGLISH);
        this.major = major;
        this.minor = minor;
        this.inputType = ProximiioInput.InputType.IBEACON;
        this.id = ProximiioIBeacon.generateID(this.uuid, major, minor);
    }

    public ProximiioBLEDeviceFilter(String namespace, String instanceID) {
        this.namespace = namespace.toUpperCase(Locale.ENGLISH);
        this.instanceID = instanceID.toUpperCase(Locale.ENGLISH);
        this.inputType = ProximiioInput.InputType.EDDYSTONE;
        this.id = ProximiioEddystone.generateID(this.namespace, this.instanceID);
    }

    /**
     * No id is derived for this type, so equality and hashing use the address.
     */
    public ProximiioBLEDeviceFilter(String address, int txPower) {
        this.address = address.toUpperCase(Locale.ENGLISH);
        this.txPower = txPower;
        this.inputType = ProximiioInput.InputType.GENERIC_BLE;
    }

    public ProximiioInput.InputType getInputType() {
        return inputType;
    }

    public String getUUID() {
        return uuid;
    }

    public String getAddress() {
        return address;
    }

    public int getTxPower() {
        return txPower;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getInstanceID() {
        return instanceID;
    }

    public String getID() {
        return id;
    }
}
