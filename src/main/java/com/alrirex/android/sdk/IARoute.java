package com.alrirex.android.sdk;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.alrirex.android.sdk._internal.IALogger;

import java.util.ArrayList;
import java.util.List;

public class IARoute implements Parcelable {

    public static class Point implements Parcelable {
        private final double latitude;
        private final double longitude;
        private final int floor;
        private final int nodeIndex;

        /**
         * A 2D point in the route planning graph.
         * <p/>
         *
         * @param latitude the latitude of the graph node
         * @param longitude the longitude of the graph node
         * @param floor the floor index of the graph node
         * @param nodeIndex the node index of the graph node, can be -1 if the route point does not
         *                  correspond to a graph node.
         */
        public Point(double latitude, double longitude, int floor, int nodeIndex) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.floor = floor;
            this.nodeIndex = nodeIndex;
        }

        /**
         * Fields must be read in exactly the order writeToParcel writes them: latitude, longitude,
         * floor, nodeIndex.
         */
        public Point(Parcel in) {
            this.latitude = in.readDouble();
            this.longitude = in.readDouble();
            this.floor = in.readInt();
            this.nodeIndex = in.readInt();
        }

        /**
         * Latitude of this point
         * @return latitude in degrees
         */
        public double getLatitude() {
            return latitude;
        }

        /**
         * Longitude of this point
         * @return longitude in degrees
         */
        public double getLongitude() {
            return longitude;
        }

        /**
         * Floor number of this point
         * @return floor number
         */
        public int getFloor() {
            return floor;
        }

        /**
         * Node index of this point
         * @return node index or null if none
         */
        public Integer getNodeIndex() {
            // The value -1 is the marker for "no graph node", so a real node index of -1 cannot be
            // told apart from a missing one and is returned as null.
            return nodeIndex == -1 ? null : nodeIndex;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof Point)) return false;
            Point b = (Point) o;
            // Coordinates are compared with ==, so NaN never equals itself and 0.0 equals -0.0,
            // while hashCode uses the bit patterns where the reverse holds.
            return latitude == b.latitude &&
                    longitude == b.longitude &&
                    floor == b.floor &&
                    nodeIndex == b.nodeIndex;
        }

        @Override
        public int hashCode() {
            // This folds each 64-bit double into an int the same way Double.hashCode does, then
            // combines the fields with the usual 31 multiplier.
            long lati = Double.doubleToLongBits(latitude);
            long longi = Double.doubleToLongBits(longitude);
            int result = (int) (lati ^ (lati >>> 32));
            result = 31 * result + (int)(longi ^ (longi >>> 32));
            result = 31 * result + floor;
            result = 31 * result + nodeIndex;
            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeDouble(latitude);
            out.writeDouble(longitude);
            out.writeInt(floor);
            out.writeInt(nodeIndex);
        }

        public static final Parcelable.Creator<Point> CREATOR
                = new Parcelable.Creator<Point>() {
            public Point createFromParcel(Parcel in) {
                return new Point(in);
            }

            public Point[] newArray(int size) {
                return new Point[size];
            }
        };
    }

    public static class Leg implements Parcelable {
        private final Point begin;
        private final Point end;
        private final double length; // in meters
        private final double direction; // in degrees
        private final Integer edgeIndex; // Can be null

        /**
         * A leg between two points in the route planning graph.
         * <p/>
         *
         * @param begin the begin node of this leg.
         * @param end the end node of this leg.
         * @param length length of this leg in meters.
         * @param direction the direction of this leg in degrees.
         * @param edgeIndex the edge index of the graph edge corresponding to the leg. Can be null
         *                  if the leg is NOT a graph edge.
         */
        public Leg(Point begin, Point end, double length, double direction, Integer edgeIndex) {
            this.begin = begin;
            this.end = end;
            this.length = length;
            this.direction = direction;
            this.edgeIndex = edgeIndex;
        }

        /**
         * The read order has to mirror writeToParcel; a change on one side without the other
         * corrupts every following field.
         */
        public Leg(Parcel in) {
            this.begin = in.readParcelable(Point.class.getClassLoader());
            this.end = in.readParcelable(Point.class.getClassLoader());
            this.length = in.readDouble();
            this.direction = in.readDouble();
            int idx = in.readInt();
            // new Integer always creates a fresh object; callers should compare edge indexes with
            // equals rather than ==.
            this.edgeIndex = idx == -1 ? null : new Integer(idx);
        }

        /**
         * Length in meters
         * @return length
         */
        public double getLength() { return length; }

        /**
         * Leg direction in degrees
         * @return direction in degrees
         */
        public double getDirection() { return direction; }

        /**
         * Starting point of the leg
         * @return the starting point
         */
        public Point getBegin() { return begin; }

        /**
         * Ending point of the leg
         * @return the ending point
         */
        public Point getEnd() { return end; }

        /**
         * Graph edge index or null if none.
         * @return graph edge index.
         */
        public Integer getEdgeIndex() { return edgeIndex; }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeParcelable(begin, flags);
            out.writeParcelable(end, flags);
            out.writeDouble(length);
            out.writeDouble(direction);
            // A null edge index is written as -1 and read back as null, so an actual edge index of
            // -1 would not survive a round trip through a parcel.
            out.writeInt(edgeIndex != null ? edgeIndex.intValue() : -1);
        }

        public static final Parcelable.Creator<Leg> CREATOR
                = new Parcelable.Creator<Leg>() {
            public Leg createFromParcel(Parcel in) {
                return new Leg(in);
            }

            public Leg[] newArray(int size) {
                return new Leg[size];
            }
        };
    }

    ArrayList<Leg> legs;

    /**
     * @param legs List of Leg instances
     */
    public IARoute(ArrayList<Leg> legs) {
        // The list is kept as given rather than copied, so later changes by the caller to this
        // list show up in the route.
        this.legs = legs;
    }

    public List<Leg> getLegs() {
        // A new list is returned so callers cannot add or remove legs of this route; the Leg
        // objects themselves are shared.
        return new ArrayList<>(legs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The leg count is written first so the Parcel constructor knows how many legs to read
        // back; an empty route writes just 0.
        out.writeInt(legs.size());
        for (Leg l : legs) {
            out.writeParcelable(l, flags);
        }
    }

    public IARoute(Parcel in) {
        // Each leg is read with the Leg class loader so its nested Point parcelables can be
        // resolved when unmarshalling.
        ArrayList<Leg> newLegs = new ArrayList<>();
        int len = in.readInt();
        for (int i = 0; i < len; ++i) {
            newLegs.add(in.<Leg>readParcelable(Leg.class.getClassLoader()));
        }
        this.legs = newLegs;
    }

    public static final Parcelable.Creator<IARoute> CREATOR
            = new Parcelable.Creator<IARoute>() {
        public IARoute createFromParcel(Parcel in) {
            return new IARoute(in);
        }

        public IARoute[] newArray(int size) {
            return new IARoute[size];
        }
    };

    /**
     * Parses an IARoute object from an Intent's extras.
     * <p>
     * Any exception while parsing is caught and logged. A null value must be handled in any case.
     *
     * @param intent intent with extra.
     * @return new IARoute object or null if IARoute could not be parsed from the intent extras.
     */
    public static IARoute from(Intent intent) {
        if (intent == null)
            return null;
        // Any failure while decoding, such as a truncated or mismatched byte array, is caught so
        // the caller gets null instead of an exception.
        try {
            byte[] byteArr = intent.getByteArrayExtra(
                    "com.alrirex.android.sdk.intent.extras.iaRoute");

            if (byteArr == null) {
                // not found in intent
                return null;
            }

            // The parcel is recycled only on the success path; if parsing throws, the catch below
            // returns null without recycling it.
            Parcel p = Parcel.obtain();
            p.unmarshall(byteArr, 0, byteArr.length);
            // unmarshall leaves the read position at the end of the data, so it must be rewound to
            // 0 before reading or createFromParcel would read past the bytes.
            p.setDataPosition(0);

            // The bytes must have been written by IARoute.writeToParcel in the same field order: a
            // leg count, then each leg as a parcelable.
            IARoute route = IARoute.CREATOR.createFromParcel(p);
            p.recycle();
            return route;
        } catch (Exception e) {
            // No route
            IALogger.log("IASDK", "IARoute in Intent corrupted", e);
            return null;
        }
    }
}
