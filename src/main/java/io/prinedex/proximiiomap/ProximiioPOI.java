/*
 * Point of interest passed between components as a Parcelable; writeToParcel writes seven fields
 * in a fixed order, and the Parcel constructor, called by CREATOR, reads them back in that same
 * order.
 */
package io.prinedex.proximiiomap;

import android.os.Parcel;
import android.os.Parcelable;

public class ProximiioPOI implements Parcelable {

    /**
     * newArray supplies correctly typed arrays when a Parcel holds a list of these objects.
     */
    public static final Creator<ProximiioPOI> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            return new ProximiioPOI(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new ProximiioPOI[size];
        }
    };
    public double lat;
    public double lon;
    public int floorNumber;
    public String id;
    public String title;
    public String description;
    /**
     * The public constructor leaves this null until setCategory; SearchActivity compares it with
     * Amenity.id to group POIs.
     */
    public String category;

    public ProximiioPOI(double lat, double lon, int floorNumber, String id, String title, String description) {
        this.lat = lat;
        this.lon = lon;
        this.floorNumber = floorNumber;
        this.id = id;
        this.title = title;
        this.description = description;
    }

    /**
     * Read order must match writeToParcel exactly; a new field must be added at the same position
     * in both.
     */
    public ProximiioPOI(Parcel in) {
        lat = in.readDouble();
        lon = in.readDouble();
        floorNumber = in.readInt();
        id = in.readString();
        title = in.readString();
        description = in.readString();
        category = in.readString();
    }

    public void setCategory(final String id) {
        category = id;
    }

    public String getDescription() {
        return description;
    }

    public int getFloorNumber() {
        return floorNumber;
    }

    public String getID() {
        return id;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getTitle() {
        return title;
    }

    public String toString() {
        // Example: title "Cafe" and description "Floor 2" give "Cafe, Floor 2"; a null description
        // gives "Cafe", and a null title prints as "null".
        return title + (description != null ? ", " + description: "");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeInt(floorNumber);
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(category);
    }

    public String getCategory() {
        return category;
    }
}
