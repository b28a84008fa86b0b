/*
 * Describes one point of a finished route and turns an OSRM route attached to a RouteSplit into
 * such points. Each OSRM step becomes a step whose node is the step's first coordinate and whose
 * incoming line is the previous step's geometry. The connector or waypoint the split leads to is
 * attached only to the last step. Steps from OSRM carry no campus and level 0.
 */
package io.prinedex.mapbox.navigation.router

import com.mapbox.geojson.Feature
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.turf.TurfMeasurement

import io.prinedex.mapbox.navigation.router.osrm.OsrmRoute

data class RouteStep(
    val node: Feature,
    val source: RouteStepSource,
    val pathToNode: Feature?,
    val campusId: String?,
    val level: Int,
    val connector: Feature?,
    val waypoint: Feature?
) {
    /**
     * Tells whether the step came from indoor wayfinding or from an OSRM response.
     */
    enum class RouteStepSource {
        WAYFINDER,
        OSRM;
    }

    companion object {
        /**
         * Requires routeSplit.osrmPath to be set; lastPoint is the last node of the preceding
         * split, or null when there is none.
         */
        internal fun convertOsrmSplitToSteps(
            routeSplit: RouteSplit,
            isFirstPath: Boolean,
            lastPoint: Feature?
        ): List<RouteStep> {
            val osrmPath = routeSplit.osrmPath!!

            // Gathers the steps of every leg, in leg order, into one list.
            val coordinates = osrmPath.legs.map { it.steps }.flatten()

            // A connecting step is needed when the previous path ended away from the first OSRM step.
            val needsPreStep: Boolean =
                if (lastPoint != null && coordinates.isNotEmpty()) {
                    val coordinates = coordinates.first().geometry.coordinates()
                    if (coordinates.isNotEmpty()) {
                        // Only a gap of more than 0.2 m counts; a smaller one is treated as the
                        // same point.
                        TurfMeasurement.distance(
                            lastPoint.geometry() as Point,
                            coordinates.first(),
                            "meters"
                        ) > 0.2
                    } else {
                        false
                    }
                } else {
                    false
                }

            val lastStepIndex = coordinates.lastIndex

            var lastPathNode = lastPoint

            val routeSteps: List<RouteStep?> = coordinates.mapIndexed { index, route ->
                if (!needsPreStep && index == 0 && !isFirstPath) {
                    // The first step is dropped when this is not the first path and the previous
                    // path already ends at its start, so the shared point is not emitted twice.
                    null
                } else {
                    val currentPathNode =
                        Feature.fromGeometry(route.geometry.coordinates().first())
                    val pathToNode: Feature? = when {
                        index == 0 && isFirstPath -> {
                            null
                        }
                        // Bridges the gap from lastPoint to the first OSRM coordinate with a
                        // straight line.
                        index == 0 && needsPreStep -> {
                            Feature.fromGeometry(
                                LineString.fromLngLats(
                                    mutableListOf(
                                        lastPathNode!!.geometry() as Point,
                                        coordinates.first().geometry.coordinates().first()
                                    )
                                )
                            )
                        }
                        else -> {
                            // Each step's first coordinate is where the previous step's geometry
                            // leads, so that geometry is the path into this node.
                            Feature.fromGeometry(coordinates[index - 1].geometry)
                        }
                    }

                    val connector = if (index == lastStepIndex) {
                        routeSplit.toConnector
                    } else {
                        null
                    }

                    val waypoint = if (index == lastStepIndex) {
                        routeSplit.toWaypoint
                    } else {
                        null
                    }

                    RouteStep(
                        node = currentPathNode,
                        source = RouteStepSource.OSRM,
                        pathToNode = pathToNode,
                        campusId = null,
                        level = 0,
                        connector = connector,
                        waypoint = waypoint
                    )
                }
            }

            return routeSteps.filterNotNull()
        }
    }
}
