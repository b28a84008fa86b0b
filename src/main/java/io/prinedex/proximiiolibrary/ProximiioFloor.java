/*
 * Models one floor of a place and works out how its floor-plan image lies on the map from
 * geographic anchor corners. A floor is built either from stored plan geometry or, when asked to
 * reverse its anchors, by resolveAnchors, which reorders the anchors and computes the pivot,
 * mirroring, heading, average side lengths and bounding-box size. The image requests load the plan
 * URL with Picasso and pass the result to a ProximiioImageCallback, either scaled, mirrored and
 * rotated with that geometry or untouched together with the anchors. Only one image request runs
 * at a time, tracked by the target field, and the floor also round-trips through a Parcel and
 * merges updates from newer copies.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Arrays;

import org.json.JSONObject;

public class ProximiioFloor extends ProximiioNetworkObject {
    private final static String TAG = "ProximiioFloor";
    /**
     * Default longest side, in pixels, that the image request overloads without a size pass to
     * Picasso.
     */
    private final static int MAX_FLOORPLAN_DIMENSION = 750;
    private final static boolean LOGGING = false;

    /**
     * Picasso target of the request in progress; while it is non-null both request methods refuse
     * to start another, and it is cleared in onBitmapLoaded or onBitmapFailed.
     */
    private Target target;

    private String alriRexFloorPlanID;

    private String floorPlanURL;
    /**
     * Corners as {latitude, longitude} pairs; resolveAnchors needs at least four and, after its
     * swap, treats them as consecutive corners.
     */
    private double[][] anchors;
    private boolean floorPlanFlipped;
    private float floorPlanWidth;
    private float floorPlanHeight;
    private float floorPlanHeading;
    private float floorPlanSideWidth;
    private float floorPlanSideHeight;
    private double[] floorPlanPivot;
    private Integer floorNumber;

    /**
     * Sets the ID, URL, anchors and floor number every time, even to null, but a null geometry
     * argument leaves that field as it is. The first constructor relies on this to keep the
     * defaults, and update relies on it so that a null pivot on the new floor keeps the current
     * pivot.
     */
    private void init(String alriRexFloorPlanID, String floorPlanURL, double[][] anchors, Integer floorNumber, Boolean floorPlanFlipped, Float floorPlanWidth, Float floorPlanHeight, Float floorPlanHeading, Float floorPlanSideWidth, Float floorPlanSideHeight, double[] floorPlanPivot) {
        this.alriRexFloorPlanID = alriRexFloorPlanID;

        this.floorPlanURL = floorPlanURL;
        this.anchors = anchors;
        this.floorNumber = floorNumber;
        if (floorPlanFlipped != null) {
            this.floorPlanFlipped = floorPlanFlipped;
        }
        if (floorPlanWidth != null) {
            this.floorPlanWidth = floorPlanWidth;
        }
        if (floorPlanHeight != null) {
            this.floorPlanHeight = floorPlanHeight;
        }
        if (floorPlanHeading != null) {
            this.floorPlanHeading = floorPlanHeading;
        }
        if (floorPlanSideWidth != null) {
            this.floorPlanSideWidth = floorPlanSideWidth;
        }
        if (floorPlanSideHeight != null) {
            this.floorPlanSideHeight = floorPlanSideHeight;
        }
        if (floorPlanPivot != null) {
            this.floorPlanPivot = floorPlanPivot;
        }
    }

    public ProximiioFloor(String placeID, final String alriRexFloorPlanID, String floorPlanURL, String name, String floorID, double[][] anchors, Integer floorNumber, boolean reverseAnchors, JSONObject json) {
        super(floorID, name, ProximiioNetworkObject.ObjectType.FLOORS, placeID, json);

        // Without reverseAnchors, the plan geometry keeps its defaults: not flipped, zero sizes
        // and heading, no pivot.
        init(alriRexFloorPlanID, floorPlanURL, anchors, floorNumber, null, null, null, null, null, null, null);
        if (reverseAnchors) {
            resolveAnchors();
        }
    }

    /**
     * Uses Location.distanceBetween, which fills the distance in meters at index 0, the initial
     * bearing at 1 and the final bearing at 2. The swap below changes the stored array in place,
     * so a second call would undo it.
     */
    private void resolveAnchors() {
        if (anchors == null) {
            return;
        }

        // Swap the third and fourth anchors.
        {
            // The edge loop below treats anchor i to i+1, and the last anchor back to the first,
            // as sides, so this swap decides which anchors count as neighbouring corners.
            double[] temp = anchors[3];
            anchors[3] = anchors[2];
            anchors[2] = temp;
        }
        // Calculate mass center

        double avgCenterCoordinateLat = 0.0;
        double avgCenterCoordinateLon = 0.0;

        for (double[] anchor : anchors) {
            avgCenterCoordinateLat += anchor[0];
            avgCenterCoordinateLon += anchor[1];
        }

        // Plain mean of the coordinates; for example, corners at latitudes 10.0, 10.0, 10.2 and
        // 10.2 give a pivot latitude of 10.1.
        avgCenterCoordinateLon = avgCenterCoordinateLon / anchors.length;
        avgCenterCoordinateLat = avgCenterCoordinateLat / anchors.length;

        floorPlanPivot = new double[2];
        floorPlanPivot[0] = avgCenterCoordinateLat;
        floorPlanPivot[1] = avgCenterCoordinateLon;

        float result[] = new float[3];
        float result2[] = new float[3];

        // Calculate the flipping. Look at differences between
        // 1) mass center and 1st anchor
        // 2) mass center and 2nd anchor
        Location.distanceBetween(avgCenterCoordinateLat, avgCenterCoordinateLon, anchors[0][0], anchors[0][1], result);
        Location.distanceBetween(avgCenterCoordinateLat, avgCenterCoordinateLon, anchors[1][0], anchors[1][1], result2);

        // Averaging the initial and final bearing gives the direction roughly midway along the
        // path; for example, 44 and 46 give 45.
        float bearing1 = getAverage(result[1], result[2]);
        float bearing2 = getAverage(result2[1], result2[2]);

        // Turn from the first anchor's direction to the second's, folded into [0, 360). Bearings
        // 315 then 45 give -270, then 90, so the plan is not flipped; 45 then 315 give 270 and
        // mark it flipped.
        float ccwAngle = sanitizeAngle(bearing2 - bearing1);

        boolean ccw = ccwAngle >= 180.0f;

        floorPlanFlipped = ccw;

        float totalHorizontalDistance = 0.0f;
        float totalVerticalDistance = 0.0f;

        floorPlanSideWidth = 0.0f;
        floorPlanSideHeight = 0.0f;

        floorPlanHeading = 0.0f;

        float[] cornerAngles = new float[anchors.length];

        // Loop through all anchors
        for (int i = 0; i < anchors.length; i++) {

            // Wraps so that the last anchor's edge returns to anchor 0 and closes the outline.
            int nextIndex = i + 1;
            if (nextIndex >= anchors.length) {
                nextIndex = 0;
            }

            float[] result3 = new float[3];

            Location.distanceBetween(anchors[i][0], anchors[i][1], anchors[nextIndex][0], anchors[nextIndex][1], result3);

            // With four anchors, edges 0→1 and 2→3 add to the width and edges 1→2 and 3→0 add to
            // the height.
            if (i % 2 == 0) {
                totalHorizontalDistance += result3[0];
            } else {
                totalVerticalDistance += result3[0];
            }

            // Bearing each edge would have if the plan were not rotated. With four anchors, edges
            // 0 to 3 expect 90, 180, 270 and 0, and a flipped plan adds 180 to the even edges
            // (giving 270 and 450). The gap from the measured bearing is that edge's estimate of
            // the heading.
            float proposedAngle = nextIndex * 90;

            if (ccw && (i % 2 == 0)) {
                proposedAngle += 180;
            }

            cornerAngles[i] = getAverage(result3[1], result3[2]) - proposedAngle;
        }

        // Each kind of side occurs anchors.length / 2 times, so this is the mean side length in
        // meters; for example, widths of 20 and 22 give 21.
        floorPlanSideWidth = totalHorizontalDistance / (anchors.length * 0.5f);
        floorPlanSideHeight = totalVerticalDistance / (anchors.length * 0.5f);

        float sin = 0;
        float cos = 0;
        // Averages the per-edge angles as unit vectors, so estimates such as 359 and 1 average to
        // 0 and not 180; atan2 then gives the heading in degrees within (-180, 180].
        for (double cornerAngle : cornerAngles) {
            cos += Math.cos(Math.toRadians(cornerAngle));
            sin += Math.sin(Math.toRadians(cornerAngle));
        }

        floorPlanHeading = (float) Math.toDegrees(Math.atan2(sin, cos));

        // Bounding box of the anchors. The plan width is measured east-west at the minimum
        // latitude, and the height north-south at the minimum longitude.
        double minLatitude = Double.POSITIVE_INFINITY;
        double maxLatitude = Double.NEGATIVE_INFINITY;
        double minLongitude = Double.POSITIVE_INFINITY;
        double maxLongitude = Double.NEGATIVE_INFINITY;

        // Loop through all anchors to calculate width and height of the floorplan
        for (double[] anchor : anchors) {
            double anchorLatitude = anchor[0];
            double anchorLongitude = anchor[1];

            if (anchorLatitude < minLatitude) {
                minLatitude = anchorLatitude;
            }
            if (anchorLongitude < minLongitude) {
                minLongitude = anchorLongitude;
            }
            if (anchorLatitude > maxLatitude) {
                maxLatitude = anchorLatitude;
            }
            if (anchorLongitude > maxLongitude) {
                maxLongitude = anchorLongitude;
            }
        }

        // Only the distance is needed, and distanceBetween fills only as many results as the array
        // holds.
        float[] result4 = new float[1];
        Location.distanceBetween(minLatitude, minLongitude, minLatitude, maxLongitude, result4);
        floorPlanWidth = result4[0];

        Location.distanceBetween(minLatitude, minLongitude, maxLatitude, minLongitude, result4);
        floorPlanHeight = result4[0];

    }
    /**
     * Rebuilds a floor from stored geometry, so no anchor resolution takes place here.
     */
    public ProximiioFloor(String floorID, String placeID, String name, String alriRexFloorPlanID, String floorPlanURL, double[][] anchors, Integer floorNumber, boolean floorPlanFlipped, float floorPlanWidth, float floorPlanHeight, float floorPlanHeading, float floorPlanSideWidth, float floorPlanSideHeight, double[] floorPlanPivot, JSONObject json) {
        super(floorID, placeID, ProximiioNetworkObject.ObjectType.FLOORS, name, json);

        init(alriRexFloorPlanID, floorPlanURL, anchors, floorNumber, floorPlanFlipped, floorPlanWidth, floorPlanHeight, floorPlanHeading, floorPlanSideWidth, floorPlanSideHeight, floorPlanPivot);
    }

    public String getAlriRexFloorPlanID() {
        return alriRexFloorPlanID;
    }

    /**
     * Arrays.copyOf copies only the outer array: callers can reorder the corners without affecting
     * this floor, but each {latitude, longitude} pair is shared.
     */
    public double[][] getAnchors() {
        return (anchors == null) ? null : Arrays.copyOf(anchors, anchors.length);
    }

    public Integer getFloorNumber() {
        return floorNumber;
    }

    public boolean getFloorPlanFlipped() {
        return floorPlanFlipped;
    }

    public float getFloorPlanHeading() {
        return floorPlanHeading;
    }

    public float getFloorPlanHeight() {
        return floorPlanHeight;
    }

    public double[] getFloorPlanPivot() {
        return (floorPlanPivot == null) ? null : Arrays.copyOf(floorPlanPivot, floorPlanPivot.length);
    }

    public float getFloorPlanSideHeight() {
        return floorPlanSideHeight;
    }

    public float getFloorPlanSideWidth() {
        return floorPlanSideWidth;
    }

    public String getFloorPlanURL() {
        return floorPlanURL;
    }

    public float getFloorPlanWidth() {
        return floorPlanWidth;
    }

    public ProximiioPlace getPlace() {
        // Casts the parent to ProximiioPlace, so a parent of any other type throws
        // ClassCastException.
        return (ProximiioPlace) getParent();
    }

    /**
     * Needs both a non-empty URL and anchors; without them, both request methods return false.
     */
    public boolean hasFloorPlan() {
        return (floorPlanURL != null && !floorPlanURL.isEmpty() && anchors != null);
    }

    /**
     * Starts an asynchronous load of the plan image, at most size pixels per side. Returns false
     * without loading if there is no plan or another request is still running; otherwise returns
     * true, and the result arrives later through the four-argument loaded or through failed.
     */
    public boolean requestFloorPlanImage(final Context context, final ProximiioImageCallback callback, int size)
    {
        if (!hasFloorPlan()) {
            return false;
        }

        if (target != null) {
            return false;
        }

        target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Ratio of pixels per meter vertically to horizontally. A 400×300 bitmap of a plan
                // 20 m wide and 10 m high gives 30 / 20 = 1.5, so Y is scaled by 2/3 and both axes
                // end up at 20 pixels per meter.
                float imagePlaneRatio = (bitmap.getHeight() / floorPlanSideHeight) / (bitmap.getWidth() / floorPlanSideWidth);

                float imageScaleX = 1.0f;
                float imageScaleY = 1.0f;

                if (imagePlaneRatio > 1.0f) {
                    imageScaleY = 1.0f / imagePlaneRatio;
                } else {
                    imageScaleX = imagePlaneRatio;
                }

                Matrix matrix = new Matrix();

                // Scaling, with a negative X for a flipped plan, comes before the rotation, so the
                // image is mirrored in its own frame and then turned by the heading in degrees.
                matrix.preScale(imageScaleX * (floorPlanFlipped ? -1 : 1), imageScaleY);
                matrix.postRotate(floorPlanHeading);

                Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

                // Cleared before the callback runs, so the callback itself may start a new
                // request.
                target = null;

                // Passes a copy of the pivot, so the callback cannot change this floor's pivot.
                callback.loaded(bitmap2, floorPlanWidth, floorPlanHeight, getFloorPlanPivot());
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                target = null;

                callback.failed();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        // Picasso shrinks only images larger than size×size; onBitmapLoaded reads the bitmap's
        // actual dimensions, whichever case happened.
        Picasso.get()
                .load(floorPlanURL)
                .resize(size, size)
                .onlyScaleDown()
                .into(target);

        return true;
    }

    public boolean requestFloorPlanImage(final Context context, final ProximiioImageCallback callback)
    {
        return requestFloorPlanImage(context, callback, MAX_FLOORPLAN_DIMENSION);
    }


    /**
     * Follows the same loading rules as requestFloorPlanImage, but passes the bitmap unchanged,
     * with a copy of the anchors, through the two-argument loaded and leaves placement to the
     * caller.
     */
    public boolean requestFloorPlanImageNoTransform(final Context context, final ProximiioImageCallback callback, int size)
    {
        if (!hasFloorPlan()) {
            return false;
        }

        if (target != null) {
            return false;
        }

        target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                target = null;

                callback.loaded(bitmap, getAnchors());
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                target = null;

                callback.failed();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        Picasso.get()
                .load(floorPlanURL)
                .resize(size, size)
                .onlyScaleDown()
                .into(target);

        return true;
    }

    public boolean requestFloorPlanImageNoTransform(final Context context, final ProximiioImageCallback callback)
    {
        return requestFloorPlanImageNoTransform(context, callback, MAX_FLOORPLAN_DIMENSION);
    }

    @Override
    public boolean update(ProximiioNetworkObject newObject) {
        // The primitive geometry always overwrites the current values, and only a null pivot
        // leaves the current one in place; the superclass then applies its own update and gives
        // the result.
        if (newObject instanceof ProximiioFloor) {
            ProximiioFloor newFloor = (ProximiioFloor) newObject;
            init(newFloor.alriRexFloorPlanID, newFloor.floorPlanURL, newFloor.anchors, newFloor.floorNumber, newFloor.floorPlanFlipped, newFloor.floorPlanWidth, newFloor.floorPlanHeight, newFloor.floorPlanHeading, newFloor.floorPlanSideWidth, newFloor.floorPlanSideHeight, newFloor.floorPlanPivot);
        }

        return super.update(newObject);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must match the Parcel constructor exactly; the nullable pivot and floor
        // number each come after a 1/0 presence byte.
        super.writeToParcel(dest, flags);
        dest.writeString(this.alriRexFloorPlanID);
        dest.writeString(this.floorPlanURL);
        writeMultidimensionalDoubleArray(dest, this.anchors);
        dest.writeByte(this.floorPlanFlipped ? (byte) 1 : (byte) 0);
        dest.writeFloat(this.floorPlanWidth);
        dest.writeFloat(this.floorPlanHeight);
        dest.writeFloat(this.floorPlanHeading);
        dest.writeFloat(this.floorPlanSideWidth);
        dest.writeFloat(this.floorPlanSideHeight);
        if(this.floorPlanPivot != null) {
            dest.writeByte((byte) 1);
            dest.writeDoubleArray(this.floorPlanPivot);
        } else {
            dest.writeByte((byte) 0);
        }
        if(this.floorNumber != null) {
            dest.writeByte((byte) 1);
            dest.writeInt(this.floorNumber);
        } else {
            dest.writeByte((byte) 0);
        }
    }

    /**
     * Reads in the order that writeToParcel wrote; a pivot or floor number that was absent stays
     * null.
     */
    private ProximiioFloor(Parcel in) {
        super(in);
        this.alriRexFloorPlanID = in.readString();
        this.floorPlanURL = in.readString();
        this.anchors = readMultidimensionalDoubleArray(in);
        this.floorPlanFlipped = in.readByte() != 0;
        this.floorPlanWidth = in.readFloat();
        this.floorPlanHeight = in.readFloat();
        this.floorPlanHeading = in.readFloat();
        this.floorPlanSideWidth = in.readFloat();
        this.floorPlanSideHeight = in.readFloat();
        if(in.readByte() != 0) {
            this.floorPlanPivot = in.createDoubleArray();
        }
        if(in.readByte() != 0) {
            this.floorNumber = in.readInt();
        }
    }

    public static final Parcelable.Creator<ProximiioFloor> CREATOR = new Parcelable.Creator<ProximiioFloor>() {
        @Override
        public ProximiioFloor createFromParcel(Parcel source) {
            return new ProximiioFloor(source);
        }

        @Override
        public ProximiioFloor[] newArray(int size) {
            return new ProximiioFloor[size];
        }
    };

    /**
     * Averages two bearings. Across ±180 the plain mean points the opposite way, so it turns by
     * 180.
     */
    private float getAverage(float x, float y) {
        // For example, 170 and -170 average to 0, which then turns to 180.
        float average = (x+y)*0.5f;
        return Math.abs(x - y) > 180.0f ? average + 180.0f : average;
    }

    /**
     * Folds any finite angle into [0, 360); for example, -30 becomes 330 and 725 becomes 5.
     */
    private float sanitizeAngle(float angle) {
        while (angle < 0.0f) {
            angle += 360.0f;
        }

        while (angle >= 360.0f) {
            angle -= 360.0f;
        }

        return angle;
    }

    /**
     * Orders floors by floor number. A null floor, or one without a number, sorts before any
     * numbered floor, and two such floors compare equal. For example, numbers 2 and -1 give 3, so
     * floor 2 comes after floor -1.
     */
    public static class Comparator implements java.util.Comparator<ProximiioFloor> {

        @Override
        public int compare(ProximiioFloor proximiioFloor, ProximiioFloor otherFloor) {

            Integer floorNumber = null;
            if (proximiioFloor != null) {
                floorNumber = proximiioFloor.getFloorNumber();
            }
            Integer otherFloorNumber = null;
            if (otherFloor != null) {
                otherFloorNumber = otherFloor.getFloorNumber();
            }

            if (floorNumber != null && otherFloorNumber != null) {
                return (floorNumber-otherFloorNumber);
            } else if (floorNumber != null) {
                return 1;
            } else if (otherFloorNumber != null) {
                return -1;
            }

            return 0;
        }
    }
}
