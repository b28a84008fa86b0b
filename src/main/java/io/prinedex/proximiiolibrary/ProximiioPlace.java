/*
 * Holds a place's latitude, longitude, address, alriRexVenueID and tags on top of the shared
 * network-object state, and is built either from values or from a Parcel. Both the public
 * constructor and update set the fields through init, which also passes the address to
 * setDescription. writeToParcel and the Parcel constructor must keep the same field order, with
 * the superclass data first.
 */
package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import org.json.JSONObject;

public class ProximiioPlace extends ProximiioNetworkObject {
    private double lat;
    private double lon;
    private String address;
    private String alriRexVenueID;
    private String[] tags;

    /**
     * The tags array is stored as passed, not copied; only getTags hands out copies.
     */
    private void init(double lat, double lon, String address, String alriRexVenueID, String[] tags) {
        this.lat = lat;
        this.lon = lon;
        this.address = address;
        this.alriRexVenueID = alriRexVenueID;
        this.tags = tags;
        setDescription(address);
    }

    public String getAddress() {
        return address;
    }

    public String getAlriRexVenueID() {
        return alriRexVenueID;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String[] getTags() {
        // The caller gets a copy, so changing the returned array leaves this place untouched.
        // Gives back null if tags is null.
        return tags == null ? null : Arrays.copyOf(tags, tags.length);
    }

    /**
     * The fields are replaced only when the other object is a ProximiioPlace, but the superclass
     * update runs in every case and its result is returned.
     */
    @Override
    public boolean update(ProximiioNetworkObject updatedObject) {
        if (updatedObject instanceof ProximiioPlace) {
            ProximiioPlace place = ((ProximiioPlace) updatedObject);
            init(place.lat, place.lon, place.address, place.alriRexVenueID, place.tags);
        }

        return super.update(updatedObject);
    }

    /**
     * The order here is super, lat, lon, tags, address, alriRexVenueID, and the Parcel constructor
     * reads in exactly that order, so reordering either side shifts every later value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeStringArray(tags);
        dest.writeString(address);
        dest.writeString(alriRexVenueID);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private ProximiioPlace(Parcel source) {
        super(source);
        lat = source.readDouble();
        lon = source.readDouble();
        tags = source.createStringArray();
        address = source.readString();
        alriRexVenueID = source.readString();
    }

    public ProximiioPlace(String id, double lat, double lon, String name, String address, String alriRexVenueID, String[] tags, JSONObject payload) {
        super(name, null, ObjectType.PLACES, id, payload);

        init(lat, lon, address, alriRexVenueID, tags);
    }

    public final static Parcelable.Creator<ProximiioPlace> CREATOR = new Parcelable.Creator<ProximiioPlace>() {
        @Override
        public ProximiioPlace createFromParcel(Parcel in) {
            return new ProximiioPlace(in);
        }

        @Override
        public ProximiioPlace[] newArray(int size) {
            return new ProximiioPlace[size];
        }
    };
}
