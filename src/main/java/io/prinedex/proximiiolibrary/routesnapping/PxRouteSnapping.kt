/*
 * Snaps a device location onto the closest stored route line, within a distance threshold in
 * meters. getSnappedPosition converts the location to a point and returns it unchanged if the
 * threshold is zero or less. Otherwise it runs on a background coroutine: it fetches routes from
 * the repository for that point and level, measures the nearest point on each line, and keeps the
 * closest one. The chosen point is delivered to the callback on the main dispatcher.
 */
package io.prinedex.proximiiolibrary.routesnapping

import android.location.Location
import android.util.Log
import com.mapbox.geojson.CoordinateContainer
import com.mapbox.geojson.Point
import com.mapbox.turf.TurfConstants
import com.mapbox.turf.TurfMeasurement
import com.mapbox.turf.TurfMisc
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PxRouteSnapping(
	private var routeRepository: PxRouteRepository
) : CoroutineScope {

	companion object {
		const val DEFAULT_SNAPPING_THRESHOLD = 5.0 // meters
		const val NEARBY_ROUTE_THRESHOLD = 3.0 // meters
		const val NEARBY_ROUTE_MAX_COUNT = 100
		const val TAG = "PxRouteSnapping"
	}

	var snappingThreshold: Double = DEFAULT_SNAPPING_THRESHOLD

	override val coroutineContext: CoroutineContext
		get() = Dispatchers.Default

	fun getSnappedPosition(location: Location, level: Int?, callback: (Point) -> (Unit)) {

		val currentPosition = Point.fromLngLat(location.longitude, location.latitude)

		if (snappingThreshold <= 0) {
			Log.d("PxRouteSnapping", "Snapping range should not be 0 or less.")
			callback.invoke(currentPosition)
			return
		}

		launch(Dispatchers.Default) {
			val routeList = routeRepository.getDataForCurrentPosition(currentPosition, level)

			// Starting at the threshold means a route wins only if it is strictly closer; with
			// 5.0, a route 4.2 m away snaps and one at exactly 5.0 m does not.
			var nearestDistance = snappingThreshold
			var nearestPoint: Point = currentPosition
			var nearRouteCount = 0

			for (route in routeList) {
				// Each route geometry must be a flat list of points, such as a line string, for
				// this cast to hold.
				val nearestPointOnLine = TurfMisc.nearestPointOnLine(
					currentPosition,
					(route.geometry as CoordinateContainer<List<Point>>).coordinates()
				).geometry() as Point


				val distanceOnLine = TurfMeasurement.distance(
					currentPosition, nearestPointOnLine, TurfConstants.UNIT_METERS
				)

				if (distanceOnLine < nearestDistance) {
					nearestDistance = distanceOnLine
					nearestPoint = nearestPointOnLine
				}

				// Too many routes close by: snapping is ambiguous, keep the raw position
				if (distanceOnLine < NEARBY_ROUTE_THRESHOLD && ++nearRouteCount >= NEARBY_ROUTE_MAX_COUNT) {
					// The count rises only for routes under 3 m, because of short-circuiting, and
					// the hundredth such route discards any snap already found.
					nearestPoint = currentPosition
					break
				}
			}

			// Here the callback runs on the main thread, but the early return above calls it on
			// the caller's thread.
			withContext(Dispatchers.Main) {
				callback.invoke(nearestPoint)
			}
		}
	}
}
