/*
 * Holds one leg of a candidate route as a tree node: a start, one target, and the legs that may
 * follow. Router fills pathWeight per leg; process() then sums weights bottom-up and keeps the
 * cheapest child in bestSplit, so following bestSplit from a root gives the cheapest chain.
 */
package io.prinedex.mapbox.navigation.router

import com.mapbox.geojson.Feature

import io.prinedex.mapbox.navigation.router.osrm.OsrmRoute

data class RouteSplit(
    val from: Feature,
    val toConnector: Feature? = null,
    val toDestination: Feature? = null,
    val toWaypoint: Feature? = null,
    val campusId: String? = null,
    val splits: List<RouteSplit> = emptyList()

) {
    var wayfindingPath: List<Feature>? = null
    var osrmPath: OsrmRoute? = null
    var pathWeight: Double? = null


    var sumWeight: Double? = null
    var bestSplit: RouteSplit? = null

    val to: Feature
        get() {
            return toConnector ?: toWaypoint ?: toDestination
            ?: throw IllegalStateException("RouteSplit does not have a viable targe!")
        }

    fun process() {
        pathWeight ?: run {
            sumWeight = null
            return
        }

        toDestination?.run {
            sumWeight = pathWeight
            return
        }
        splits.forEach { split ->
            split.process()
        }

        bestSplit = splits.filter {
            it.sumWeight != null
        }.minByOrNull {
            it.sumWeight!!
        }

        bestSplit?.let {
            // Example: pathWeight 5 with children summing 12 and 8 picks the 8 child, giving
            // sumWeight 13.
            sumWeight = pathWeight!! + it.sumWeight!!
        }
    }
}
