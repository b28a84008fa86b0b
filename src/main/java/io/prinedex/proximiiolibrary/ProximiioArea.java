/*
 * Represents an area in the place, floor and department hierarchy, shaped either as a circle of
 * some radius around lat/lon or as a polygon, and tracks whether the current position is inside
 * it. Callers pass each position fix to checkEntered, which tests containment, applies the
 * accuracy tolerances, updates the entered flag and reports ENTER, EXIT or NO_CHANGE; saveEntered
 * can then persist the flag. The Parcel constructor and writeToParcel add five fields, in the same
 * order, to the parent's parcel data. update refreshes the geometry but keeps the entered state.
 */
package io.prinedex.proximiiolibrary;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import org.json.JSONObject;

public class ProximiioArea extends ProximiioNetworkObject {

    /**
     * The ENTER tolerance has no initializer and so starts at 0.0, which makes the enter threshold
     * exactly the radius. Both tolerances are public and mutable, so changing them affects every
     * area.
     */
    public static double ACCURACY_TOLERANCE_ENTER;
    public static double ACCURACY_TOLERANCE_EXIT = 0.2;

    private static final double ACCURACY_TOLERANCE_MULTIPLIER = 0.2;

    public static final Creator<ProximiioArea> CREATOR = new Creator<ProximiioArea>() {
        @Override
        public ProximiioArea createFromParcel(Parcel in) {
            return new ProximiioArea(in);
        }

        @Override
        public ProximiioArea[] newArray(int size) {
            return new ProximiioArea[size];
        }
    };

    public enum EnterState {ENTER, EXIT, NO_CHANGE}

    private double lat;
    private double lon;
    private double radius;
    private double[][] polygon;
    private boolean entered;

    public ProximiioArea(Parcel in) {
        super(in);
        this.lat = in.readDouble();
        this.lon = in.readDouble();
        this.radius = in.readDouble();
        this.polygon = readMultidimensionalDoubleArray(in);
        this.entered = in.readByte() != 0;
    }

    private void init(double lat, double lon, double radius, double[][] polygon, boolean entered) {
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;
        this.polygon = polygon;
        this.entered = entered;
    }

    /**
     * Tells on which side of the line through two coordinates a point lies.
     *
     * @param pointP : Coordinate of one point on the line.
     * @param pointP2 : Coordinate of another point on the line.
     * @param pointX : First coordinate of the point to test.
     * @param pointY : Second coordinate of the point to test.
     * @return 0 if the point is on the line; otherwise the sign gives the side.
     * */
    private double isWest(double[] pointP, double[] pointP2, double pointX, double pointY) {
        return ((pointX - pointP[0]) * (pointP2[1] - pointP[1])
                - (pointP2[0] - pointP[0]) * (pointY - pointP[1]));
    }

    /**
     * Distance is always measured to the lat/lon centre with Location.distanceBetween, in metres,
     * even for polygons, because the accuracy checks use it. With tolerance 0.0 and radius 100, a
     * distance of 100 counts as inside and 100.5 does not.
     */
    public EnterState checkEntered(double lat, double lon, Double accuracy) {

        float distance = getDistance(lat, lon);

        if (polygon == null) {
            boolean insideRadius = (distance <= (radius * (ACCURACY_TOLERANCE_ENTER + 1)));
            return checkEntered(accuracy, insideRadius, distance);
        } else {
            int windingNumber = 0;

            // Winding number over each edge of the polygon.
            for (int i = 0; i < polygon.length; i++) {
                double pointA[] = polygon[i];
                // The last vertex pairs with the first to close the ring. Vertices are read as
                // [lat, lon]. An edge crossing the point's latitude upward with the point on the
                // positive side adds one, an edge crossing downward with the point on the negative
                // side subtracts one, and a nonzero total means inside.
                double pointB[] = polygon[i != polygon.length - 1 ? i + 1 : 0];

                if (pointA[0] <= lat) {
                    if (pointB[0] > lat) {
                        if (isWest(pointA, pointB, lat, lon) > 0.0) {
                            windingNumber++;
                        }
                    }
                } else {
                    if (pointB[0] <= lat) {
                        if (isWest(pointA, pointB, lat, lon) < 0.0) {
                            windingNumber--;
                        }
                    }
                }
            }

            if (windingNumber != 0) {
                return checkEntered(accuracy, true, distance);
            } else {
                return checkEntered(accuracy, false, distance);
            }
        }
    }

    public ProximiioDepartment getDepartment() {
        return (ProximiioDepartment) this.getParent();
    }

    public ProximiioFloor getFloor() {
        return (ProximiioFloor) this.getParents(2)[1];
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public ProximiioPlace getPlace() {
        return (ProximiioPlace)this.getParents(3)[2];
    }

    /**
     * Copies only the outer array; the inner coordinate arrays are still shared with this area.
     */
    public double[][] getPolygon() {
        return polygon != null ? Arrays.copyOf(polygon, polygon.length) : null;
    }

    public double getRadius() {
        return radius;
    }

    public boolean isEntered() {
        return entered;
    }

    /**
     * Sets the flag in memory first, then writes it through updateAreaEntered when a database is
     * given; with null, only the in-memory state changes.
     */
    public void saveEntered(boolean entered, ProximiioDatabase database)
    {
        setEntered(entered);

        if(database != null)
        {
            database.updateAreaEntered(this);
        }
    }

    public void setEntered(boolean entered) {
        this.entered = entered;
    }

    @Override
    public boolean update(ProximiioNetworkObject newNetworkObject) {
        if (newNetworkObject instanceof ProximiioArea) {
            ProximiioArea newArea = (ProximiioArea)newNetworkObject;
            this.init(newArea.lat, newArea.lon, newArea.radius, newArea.polygon, this.entered);
        }

        return super.update(newNetworkObject);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the parent's data first, then these fields in the order the Parcel constructor
        // reads them.
        super.writeToParcel(dest, flags);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeDouble(radius);
        writeMultidimensionalDoubleArray(dest, polygon);
        dest.writeByte(entered ? (byte) 1 : (byte) 0);
    }

    private float getDistance(double lat, double lon)
    {
        float[] distance = new float[1];
        Location.distanceBetween(lat, lon, this.lat, this.lon, distance);

        return distance[0];
    }

    public ProximiioArea(String id, String name, ObjectType type, String parentId, JSONObject data, double lat, double lon, double radius, double[][] polygon, boolean entered) {
        super(id, name, type, parentId, data);
        this.init(lat, lon, radius, polygon, entered);
    }

    /**
     * When entered is set and the point is inside, or any accuracy is given, the method falls
     * through to the tolerance check. Only an outside fix without accuracy exits at once.
     */
    private EnterState checkEntered(Double accuracy, boolean insided, float distance) {
        if (entered) {
            if (insided || accuracy != null) {
                // do nothing
            } else {
                setEntered(false);
                return EnterState.EXIT;
            }

            //Out beyond the accuracy and the tolerance
            if (!insided && accuracy != null && distance - accuracy > radius * (ACCURACY_TOLERANCE_EXIT + 1)) {
                setEntered(false);
                return EnterState.EXIT;
            }
        } else {
            if (insided) {
                if (accuracy == null) {
                    setEntered(true);
                    return EnterState.ENTER;
                }

                //Within accuracy tolerance
                if (accuracy - distance <= radius * (ACCURACY_TOLERANCE_ENTER + 1)) {
                    setEntered(true);
                    return EnterState.ENTER;
                }
            }
        }

        return EnterState.NO_CHANGE;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
