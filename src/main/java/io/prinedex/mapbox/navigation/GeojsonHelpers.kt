/*
 * Extension helpers convert between Android Location and geojson Point, and measure distances in
 * meters and polygon containment with Turf. Floor levels are read from a numeric "level" property
 * or a "levels" array, and "level" is checked first.
 */
package io.prinedex.mapbox.navigation

import android.location.Location
import android.util.Log
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.turf.TurfConstants
import com.mapbox.turf.TurfJoins
import com.mapbox.turf.TurfMeasurement
import com.mapbox.turf.TurfMeta
import com.mapbox.turf.TurfMisc

fun Point.pointToPointDistance(point: Point): Double =
    TurfMeasurement.distance(this, point, TurfConstants.UNIT_METERS)

fun Location.toPoint(): Point =
    Point.fromLngLat(longitude, latitude)

fun Point.toLocation(): Location =
    Location("").also {
        // Only latitude and longitude are set, so every other Location field keeps its default.
        it.latitude = latitude()
        it.longitude = longitude()
    }

fun Feature.getLevel(): Int {
    return when {
        this.hasProperty("level") -> {
            this.getNumberProperty("level").toInt()
        }
        this.hasProperty("levels") -> {
            // Only the first entry of "levels" is returned, so levels [2,3] give 2.
            this.getProperty("levels").asJsonArray[0].asInt
        }
        else -> {
            0
        }
    }
}

fun Feature.setLevel(value: Int) {
    this.addNumberProperty("level", value)
}

fun Feature.isOnLevel(level: Int): Boolean {
    return if (this.hasProperty("level") && this.getNumberProperty("level").toInt() == level) {
        true
    } else if (this.hasProperty("levels")) {
        // Any matching entry counts, so level 3 against levels [2,3] is true even when "level" is
        // 1.
        null != this.getProperty("levels").asJsonArray.firstOrNull { it.asInt == level }
    } else {
        false
    }
}

fun io.prinedex.mapbox.data.model.Feature.isOnLevel(level: Int): Boolean =
    this.level == level || this.levels?.contains(level) == true

fun Feature.lineToPointDistance(point: Point): Double {
    return if (this.geometry() !is LineString) {
        // Any other geometry returns infinity, which compares greater than every real distance.
        Double.POSITIVE_INFINITY
    } else {
        val line = TurfMisc.nearestPointOnLine(
            point,
            (geometry() as LineString).coordinates(),
            TurfConstants.UNIT_METERS
        )
        // Measures from the point to the nearest spot on the line, not to a vertex.
        TurfMeasurement.distance(point, line.geometry() as Point, TurfConstants.UNIT_METERS)
    }
}

fun Feature.testInside(featureToTest: Feature): Boolean {
    if (this.geometry() !is Polygon) {
        Log.w("Feature", "testInside should be called only on Feture with Polygon geometry!")
        return false
    }
    // A Point is tested directly. Any other geometry passes if even one of its coordinates lies
    // inside, so a line with a single vertex inside counts as inside.
    return when (val geom = featureToTest.geometry()) {
        is Point -> {
            TurfJoins.inside(geom, this.geometry() as Polygon)
        }
        else -> {
            (TurfJoins.pointsWithinPolygon(
                TurfMeta.coordAll(featureToTest, false).map {
                    Feature.fromGeometry(it)
                }.let { FeatureCollection.fromFeatures(it) },
                FeatureCollection.fromFeature(this)
            ).features()?.size ?: 0) > 0
        }
    }
}
