/*
 * Models a geofence area of a place and tracks whether the device is inside it. Entry state is
 * held as an enter ID, an exit ID and an enter time: saveEntered creates them on entering, clears
 * them on leaving and stores each change through ProximiioDatabase. The constructor treats a
 * non-null enter ID as already entered. update takes only the address from a newer copy and keeps
 * this object's entry state, and the address also serves as the area's description.
 */
package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

import org.json.JSONObject;

public class ProximiioGeofence extends ProximiioArea {
    public enum Event {
        ENTER,
        EXIT,
    }

    public enum EventType {
        BEACON,
        ALRIREX,
        DISCONNECT,
        NATIVE,
        DELETED,
        TRILATERATED,
        STEP,
        CUSTOM
    }

    private final static String TAG = "ProximiioGeofence";

    private String address;

    private String enterID;
    private String exitID;

    private Long enterTime;

    /**
     * Also copies the address into the description kept by the superclass.
     */
    private void init(String address, String enterID, Long enterTime, String exitID) {
        this.address = address;
        this.enterID = enterID;
        this.enterTime = enterTime;
        this.exitID = exitID;

        setDescription(address);
    }

    public ProximiioGeofence(String placeID, String id, String name, double latitude, double longitude, double range, double[][] points, String address, String enterID, Long enterTime, JSONObject json, String exitID) {
        // A stored enter ID means the fence was entered before, so the starting entered flag comes
        // from it.
        super(id, name, ProximiioNetworkObject.ObjectType.GEOFENCES, placeID, json, latitude, longitude, range, points, enterID != null);
        init(address, enterID, enterTime, exitID);
    }

    public String getAddress() {
        return address;
    }

    public String getEnterID() {
        return enterID;
    }

    public Long getEnterTime() {
        return enterTime;
    }

    public String getExitID() {
        return exitID;
    }

    @Override
    public boolean isEntered() {
        return super.isEntered();
    }

    @Override
    public void saveEntered(boolean entered, ProximiioDatabase database) {
        // The flag is always recorded, but the IDs and time change only on a real transition.
        // Entering while an enter ID exists, or leaving while none exists, changes nothing else
        // and writes nothing to the database.
        setEntered(entered);

        if (entered && enterID == null) {
            this.enterTime = System.currentTimeMillis();
            // Both IDs are fixed at entry and stay the same until the fence is left.
            this.enterID = UUID.randomUUID().toString();
            this.exitID = UUID.randomUUID().toString();
            if(database != null)
                database.updateGeofenceEntered(this);
        } else if (!entered && enterID != null) {
            this.enterID = null;
            this.enterTime = null;
            this.exitID = null;
            if(database != null)
                database.updateGeofenceEntered(this);
        }
    }

    @Override
    public boolean update(ProximiioNetworkObject newObject) {
        if (newObject instanceof ProximiioGeofence) {
            ProximiioGeofence newGeofence = (ProximiioGeofence) newObject;
            // Takes only the address from the new geofence; the entry state belongs to this
            // object, so a refresh does not reset it.
            init(newGeofence.address, enterID, enterTime, exitID);
        }

        return super.update(newObject);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor; enterTime can be null, so a presence byte
        // comes before it.
        super.writeToParcel(dest, flags);
        dest.writeString(this.enterID);
        dest.writeString(this.exitID);
        if(this.enterTime != null) {
            dest.writeByte((byte) 1);
            dest.writeLong(this.enterTime);
        } else {
            dest.writeByte((byte) 0);
        }
        dest.writeString(this.address);
    }

    private ProximiioGeofence(Parcel in) {
        super(in);
        this.enterID = in.readString();
        this.exitID = in.readString();
        if(in.readByte() != 0) {
            this.enterTime = in.readLong();
        }
        this.address = in.readString();
    }

    public static final Parcelable.Creator<ProximiioGeofence> CREATOR = new Parcelable.Creator<ProximiioGeofence>() {
        @Override
        public ProximiioGeofence createFromParcel(Parcel source) {
            return new ProximiioGeofence(source);
        }

        @Override
        public ProximiioGeofence[] newArray(int size) {
            return new ProximiioGeofence[size];
        }
    };

}
