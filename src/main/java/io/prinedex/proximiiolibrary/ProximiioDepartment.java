/*
 * Describes a department on a floor, with tags, positioning flags and an optional maximum input
 * distance for trilateration. Null flags from the constructor or from update are replaced by
 * defaults, and a non-positive distance is stored as null. writeToParcel and the private Parcel
 * constructor handle the same fields in the same order after the superclass data, so an object
 * survives a round trip.
 */
package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import org.json.JSONObject;

public class ProximiioDepartment extends ProximiioNetworkObject {
    /**
     * Defaults used by init when the matching argument is null.
     */
    public static final boolean DEFAULT_EXCLUSIVE_TRILATERATION = true;
    public static final boolean DEFAULT_MODIFY_POSITIONING = false;
    /**
     * Default for each of the eddystones, iBeacons, alriRex and nativePositioning flags.
     */
    public static final boolean DEFAULT_MODIFY_POSITIONING_STATE = true;

    public static final Parcelable.Creator<ProximiioDepartment> CREATOR = new Parcelable.Creator<ProximiioDepartment>() {
        @Override
        public ProximiioDepartment createFromParcel(Parcel source) {
            return new ProximiioDepartment(source);
        }

        @Override
        public ProximiioDepartment[] newArray(int size) {
            return new ProximiioDepartment[size];
        }
    };

    private String[] tags;
    private boolean exclusiveTrilateration;
    private boolean modifyPositioning;
    private boolean eddystones;
    private boolean iBeacons;
    private boolean alriRex;
    private boolean nativePositioning;
    /**
     * Null when no positive distance was given.
     */
    private Double trilaterationMaxInputDistance;

    /**
     * Shared by the constructor and update. Each null Boolean takes its default, and the distance
     * keeps only positive values: 5.0 stays 5.0, while 0.0, -1.0 or null become null.
     */
    private void init(String[] tags, Boolean exclusiveTrilateration, Boolean modifyPositioning, Boolean eddystones, Boolean iBeacons, Boolean alriRex, Boolean nativePositioning, Double trilaterationMaxInputDistance) {
        this.tags = tags;
        this.exclusiveTrilateration = exclusiveTrilateration != null ? exclusiveTrilateration : DEFAULT_EXCLUSIVE_TRILATERATION;
        this.modifyPositioning = modifyPositioning != null ? modifyPositioning : DEFAULT_MODIFY_POSITIONING;
        this.eddystones = eddystones != null ? eddystones : DEFAULT_MODIFY_POSITIONING_STATE;
        this.iBeacons = iBeacons != null ? iBeacons : DEFAULT_MODIFY_POSITIONING_STATE;
        this.alriRex = alriRex != null ? alriRex : DEFAULT_MODIFY_POSITIONING_STATE;
        this.nativePositioning = nativePositioning != null ? nativePositioning : DEFAULT_MODIFY_POSITIONING_STATE;
        this.trilaterationMaxInputDistance = trilaterationMaxInputDistance == null || trilaterationMaxInputDistance <= 0.0 ? null : trilaterationMaxInputDistance;
    }

    public ProximiioDepartment(String floorID, String id, String name, String[] tags, Boolean exclusiveTrilateration, Boolean modifyPositioning, Boolean eddystones, Boolean iBeacons, Boolean alriRex, Boolean nativePositioning, Double trilaterationMaxInputDistance, JSONObject metadata) {
        super(id, name, ObjectType.DEPARTMENTS, floorID, metadata);
        init(tags, exclusiveTrilateration, modifyPositioning, eddystones, iBeacons, alriRex, nativePositioning, trilaterationMaxInputDistance);
    }

    /**
     * Must read in exactly the order writeToParcel writes, after the superclass fields.
     */
    private ProximiioDepartment(Parcel in) {
        super(in);
        tags = in.createStringArray();
        exclusiveTrilateration = in.readByte() != 0;
        modifyPositioning = in.readByte() != 0;
        eddystones = in.readByte() != 0;
        iBeacons = in.readByte() != 0;
        alriRex = in.readByte() != 0;
        nativePositioning = in.readByte() != 0;
        double trilaterationMaxInputDistance = in.readDouble();
        // 0.0 is how writeToParcel encodes null, so it maps back to null here.
        this.trilaterationMaxInputDistance = trilaterationMaxInputDistance <= 0.0 ? null : trilaterationMaxInputDistance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean update(ProximiioNetworkObject object) {
        // Other object types skip the field copy but still go through the superclass update.
        if (object instanceof ProximiioDepartment) {
            ProximiioDepartment department = (ProximiioDepartment) object;
            init(
                    department.tags,
                    department.exclusiveTrilateration,
                    department.modifyPositioning,
                    department.eddystones,
                    department.iBeacons,
                    department.alriRex,
                    department.nativePositioning,
                    department.trilaterationMaxInputDistance);
        }
        return super.update(object);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringArray(tags);
        dest.writeByte(this.exclusiveTrilateration ? (byte) 1 : (byte) 0);
        dest.writeByte(this.modifyPositioning ? (byte) 1 : (byte) 0);
        dest.writeByte(this.eddystones ? (byte) 1 : (byte) 0);
        dest.writeByte(this.iBeacons ? (byte) 1 : (byte) 0);
        dest.writeByte(this.alriRex ? (byte) 1 : (byte) 0);
        dest.writeByte(this.nativePositioning ? (byte) 1 : (byte) 0);
        // Null is written as 0.0; since init and the Parcel constructor never keep non-positive
        // values, this encoding loses nothing.
        dest.writeDouble(this.trilaterationMaxInputDistance != null ? this.trilaterationMaxInputDistance : 0.0);
    }

    public ProximiioFloor getFloor() {
        // The parent is cast to a floor, so a department must be attached to one.
        return (ProximiioFloor) getParent();
    }

    public ProximiioPlace getPlace() {
        // Takes the second entry of getParents(2), the floor's parent, and casts it to a place.
        return (ProximiioPlace) getParents(2)[1];
    }

    public String[] getTags() {
        // Returns a copy so callers cannot change the internal array, or null if tags is null.
        return tags == null ? null : Arrays.copyOf(tags, tags.length);
    }

    public Double getTrilaterationMaxInputDistance() {
        return trilaterationMaxInputDistance;
    }

    public boolean isEddystones() {
        return eddystones;
    }

    public boolean isExclusiveTrilateration() {
        return exclusiveTrilateration;
    }

    public boolean isIBeacons() {
        return iBeacons;
    }

    public boolean isAlriRex() {
        return alriRex;
    }

    public boolean isModifyPositioning() {
        return modifyPositioning;
    }

    public boolean isNativePositioning() {
        return nativePositioning;
    }
}
