/*
 * Snaps a device location onto nearby routable geometry (lines and polygon areas) fetched for its
 * level, moving it to the closest point found within a distance limit in meters.
 * getSnappedPosition runs the search in a background coroutine and sends each routable, by
 * geometry type, to a nearest-point helper. It keeps a running best distance that every helper
 * uses as its cutoff, so only strictly closer candidates replace the best. The outcome is written
 * into the Location's extras bundle, and the same Location object is changed in place and passed
 * to the callback on the main dispatcher.
 */
package io.prinedex.proximiiolibrary.routesnapping

import android.location.Location
import android.os.Bundle
import android.util.Log
import com.mapbox.geojson.LineString
import com.mapbox.geojson.MultiLineString
import com.mapbox.geojson.MultiPolygon
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.turf.TurfConversion
import com.mapbox.turf.TurfJoins
import com.mapbox.turf.TurfMeasurement
import com.mapbox.turf.TurfMisc
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

private const val TAG = "PxPositionSnapping"
/**
 * Distance in meters under which a candidate counts as close for the dense-area cutoff below.
 */
private const val NEARBY_ROUTABLE_THRESHOLD = 3.0
/**
 * Once this many close candidates are seen, the search stops and the raw position is kept.
 */
private const val NEARBY_ROUTABLE_MAX_COUNT = 100

class PxRoutableSnapping(
    private val routableRepository: PxRoutableRepository
) : CoroutineScope {

    companion object {
        const val DEFAULT_SNAPPING_THRESHOLD = 5.0
    }

    /**
     * A candidate snap point and its distance in meters from the current position.
     */
    class PointAndDistance(val point: Point, val distance: Double)

    /**
     * The context holds only Dispatchers.Default, so coroutines launched here share no parent job
     * that could cancel them through this scope.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default

    /**
     * Maximum snap distance in meters, also the starting cutoff; zero or negative turns snapping
     * off.
     */
    var snappingThreshold = DEFAULT_SNAPPING_THRESHOLD

    /**
     * With snapping off, the callback runs at once on the caller's thread; otherwise it runs later
     * on the main dispatcher.
     */
    fun getSnappedPosition(location: Location, level: Int?, callback: (Location) -> Unit) {
        val currentPosition = Point.fromLngLat(location.longitude, location.latitude)

        if (snappingThreshold <= 0.0) {
            Log.d("PxRoutableSnapping", "Snapping range should not be 0 or less.")
            callback(location)
            return
        }

        val self = this
        launch(Dispatchers.Default) {

            // A null level is looked up as level 0.
            val routableData = routableRepository.getDataForCurrentPosition(currentPosition, level ?: 0)

            // Only routables closer than the current best distance are snapped to.
            var bestDistance = self.snappingThreshold
            // Starting from the raw position lets later steps detect "not snapped" by comparing
            // against currentPosition.
            var bestPoint: Point = currentPosition

            var routableCountClose = 0
            routables@ for (routable in routableData) {
                val pointAndDistance = when (val geometry = routable.geometry) {
                    is LineString -> {
                        self.getNearestPointOnLineString(
                            currentPosition,
                            geometry,
                            bestDistance
                        )
                    }
                    is MultiLineString -> {
                        self.getNearestPointOnMultiLineString(
                            currentPosition,
                            geometry,
                            bestDistance
                        )
                    }
                    is Polygon -> {
                        self.getNearestPointOnPolygon(
                            currentPosition,
                            geometry,
                            bestDistance
                        )
                    }
                    is MultiPolygon -> {
                        self.getNearestPointOnMultiPolygon(
                            currentPosition,
                            geometry,
                            bestDistance
                        )
                    }
                    else -> {
                        // Ignore this routable.
                        null
                    }
                }
                // Skips unsupported geometry types and candidates that are not strictly closer
                // than bestDistance.
                if (pointAndDistance == null) continue@routables

                // Only candidates that beat the running best reach this point, so a routable
                // within 3 m counts only if it was also the nearest so far; a polygon containing
                // the position always counts, since it reports 0 m.
                if (pointAndDistance.distance < NEARBY_ROUTABLE_THRESHOLD) {
                    routableCountClose++
                    if (routableCountClose >= NEARBY_ROUTABLE_MAX_COUNT) {
                        // Going back to the raw position makes the snapped flag false, while
                        // bestDistance keeps its last value.
                        bestPoint = currentPosition
                        break@routables
                    }
                }

                // A containing polygon reports 0 m whatever the cutoff, so this check stops a
                // later 0 m match from replacing an earlier one.
                if (pointAndDistance.distance < bestDistance) {
                    bestDistance = pointAndDistance.distance
                    bestPoint = pointAndDistance.point
                }
            }

            // A Location can have null extras, so a bundle is created before the snapping results
            // are stored.
            if (location.extras == null) {
                location.extras = Bundle()
            }
            // A 0 m match inside a polygon returns currentPosition itself, so it is reported as
            // not snapped. When nothing snaps, the stored distance equals the threshold. The route
            // count is the number fetched, including any skipped by the early break.
            location.extras!!.putBoolean("io.prinedex.proximiiolibrary.snapping.snapped", bestPoint != currentPosition)
            location.extras!!.putDouble("io.prinedex.proximiiolibrary.snapping.distance", bestDistance)
            location.extras!!.putInt("io.prinedex.proximiiolibrary.snapping.routes", routableData.size)

            if (bestPoint != currentPosition) {
                // The raw coordinates are saved before the Location is overwritten in place.
                location.extras!!.putDouble("io.prinedex.proximiiolibrary.snapping.rawLatitude", location.latitude)
                location.extras!!.putDouble("io.prinedex.proximiiolibrary.snapping.rawLongitude", location.longitude)

                location.latitude = bestPoint.latitude()
                location.longitude = bestPoint.longitude()
            }

            withContext(Dispatchers.Main) {
                callback(location)
            }
        }
    }


    private fun getNearestPointOnLineString(currentPosition: Point, lineString: LineString, targetBestDistance: Double): PointAndDistance? {
        // nearestPointOnLine returns a Feature, and its geometry is cast to Point.
        val nearestPoint = TurfMisc.nearestPointOnLine(currentPosition, lineString.coordinates()).geometry() as Point
        val distance = TurfMeasurement.distance(currentPosition, nearestPoint, "meters")
        if (distance < targetBestDistance) {
            return PointAndDistance(nearestPoint, distance)
        }
        return null
    }

    private fun getNearestPointOnMultiLineString(currentPosition: Point, multiLineString: MultiLineString, targetBestDistance: Double): PointAndDistance? {
        // Each line is tested against the same cutoff, and the closest one that passes wins. The
        // result is null if no line beats the cutoff.
        val pad = multiLineString.lineStrings().mapNotNull { getNearestPointOnLineString(currentPosition, it, targetBestDistance) }.minByOrNull { it.distance }
        return pad
    }

    private fun getNearestPointOnMultiPolygon(currentPosition: Point, multiPolygon: MultiPolygon, targetBestDistance: Double): PointAndDistance? {
        // Lying inside any member polygon counts as 0 m and returns the raw position.
        if (TurfJoins.inside(currentPosition, multiPolygon)) return PointAndDistance(currentPosition, 0.0)
        val pad = multiPolygon.polygons().mapNotNull { getNearestPointOnPolygonEdge(currentPosition, it, targetBestDistance) }.minByOrNull { it.distance }
        return pad
    }

    private fun getNearestPointOnPolygon(currentPosition: Point, polygon: Polygon, targetBestDistance: Double): PointAndDistance? {
        if (TurfJoins.inside(currentPosition, polygon)) return PointAndDistance(currentPosition, 0.0)
        return getNearestPointOnPolygonEdge(currentPosition, polygon, targetBestDistance)
    }

    private fun getNearestPointOnPolygonEdge(currentPosition: Point, polygon: Polygon, targetBestDistance: Double): PointAndDistance? {
        var bestDistance = targetBestDistance
        var bestPoint: Point? = null
        // Depending on the number of rings, polygonToLine gives a LineString or a MultiLineString,
        // so the boundaries of any holes are checked as well.
        val lineStrings = when (val geometry = TurfConversion.polygonToLine(polygon).geometry()) {
            is LineString -> listOf(geometry)
            is MultiLineString -> geometry.lineStrings()
            else -> emptyList()
        }
        // The cutoff tightens with each ring, so only a strictly closer edge point replaces the
        // current best.
        lineStrings.forEach { lineString ->
            val nearestPoint = TurfMisc.nearestPointOnLine(currentPosition, lineString.coordinates()).geometry() as Point
            val distance = TurfMeasurement.distance(currentPosition, nearestPoint, "meters")
            if (distance < bestDistance) {
                bestDistance = distance
                bestPoint = nearestPoint
            }
        }
        // The result is null when no edge point comes strictly closer than targetBestDistance.
        return if (bestPoint != null) {
            PointAndDistance(bestPoint!!, bestDistance)
        } else {
            return null
        }
    }


}
