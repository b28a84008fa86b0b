/*
 * Holds one detected step as a north/east displacement in metres plus a heading in radians. It can
 * move a Location by that step using Turf's destination calculation. It is Parcelable so it can
 * travel inside the Bundles sent to step-detection clients.
 */
package io.prinedex.proximiiolibrary.stepdetection

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.mapbox.geojson.Point
import com.mapbox.turf.TurfMeasurement
import java.lang.Math.toDegrees
import kotlin.math.PI
import kotlin.math.sqrt

class Step : Parcelable {
    val north: Double
    val east: Double
    val heading: Double

    constructor(north: Double, east: Double, heading: Double) {
        this.north = north
        this.east = east
        this.heading = heading
    }

    constructor(source: Parcel) {
        north = source.readDouble()
        east = source.readDouble()
        heading = source.readDouble()
    }

    fun adjustLocation(originalLocation: Location): Location {
        val originalPoint = Point.fromLngLat(originalLocation.longitude, originalLocation.latitude)
        // The distance is the hypotenuse of north and east; for example, north 0.6 and east 0.8
        // give 1.0 m. The heading, converted to degrees, is used as the Turf bearing, so a heading
        // of 0 moves due north whatever the signs of north and east.
        val translatedPoint = TurfMeasurement.destination(originalPoint, sqrt(north * north + east * east), toDegrees(heading), "meters")

        val location = Location("step")
        location.latitude = translatedPoint.latitude()
        location.longitude = translatedPoint.longitude()
        // Each step adds 0.05 to the accuracy radius, so 20 chained steps from a fix with accuracy
        // 3.0 end at about 4.0.
        location.accuracy = 0.05f + originalLocation.accuracy
        location.bearing = toDegrees(heading).toFloat()

        return location
    }

    override fun describeContents(): Int {
        return 0
    }

    val length: Double
        get() = sqrt(north * north + east * east)

    override fun toString(): String {
        return String.format("north: east = %.3fm : %.3fm | length = %.3f", north, east, length)
    }

    /**
     * The write order must match the Parcel constructor: north, east, then heading.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(north)
        dest.writeDouble(east)
        dest.writeDouble(heading)
    }

    companion object {

        private val RADIANS_TO_DEGREES = 180.0 / PI
        private val EARTH_RADIUS = 6378137

        @JvmField val CREATOR: Parcelable.Creator<Step> = object : Parcelable.Creator<Step> {
            override fun createFromParcel(source: Parcel): Step {
                return Step(source)
            }

            override fun newArray(size: Int): Array<Step?> {
                return arrayOfNulls(size)
            }
        }
    }
}
