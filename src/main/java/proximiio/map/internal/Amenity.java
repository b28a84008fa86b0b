package proximiio.map.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A POI category (amenity) as the search screen receives it; POIs name it by id. Two amenities
 * with the same id are the same section.
 */
public class Amenity implements Parcelable {

    public static final Creator<Amenity> CREATOR = new Creator<Amenity>() {
        @Override
        public Amenity createFromParcel(Parcel in) {
            return new Amenity(in);
        }

        @Override
        public Amenity[] newArray(int size) {
            return new Amenity[size];
        }
    };
    public String id;
    public String title;

    public Amenity(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public Amenity(Parcel in) {
        // Read order must match writeToParcel: id, then title.
        id = in.readString();
        title = in.readString();
    }

    @Override
    public boolean equals(Object other) {
        // The title is ignored, so one id with two titles is one section. A null id on this object
        // throws here and in hashCode.
        return other instanceof Amenity && id.equals(((Amenity) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
    }
}
