/*
 * Plans a route from a start through ordered waypoints to a destination across campus areas and
 * the outdoors. The campus list and feature list must be supplied first; findRoute then tags start
 * and destination with the campus whose polygon contains them and recursively builds a tree of
 * RouteSplit alternatives through outdoor connectors. Every split is weighted either by one
 * batched OSRM request for outdoor splits or by indoor wayfinding over its campus's features. The
 * cheapest chain, found through RouteSplit.process and bestSplit, is converted into a flat list of
 * RouteStep objects wrapped in a Result.
 */
package io.prinedex.mapbox.navigation.router

import android.content.Context
import android.util.Log
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import io.prinedex.mapbox.data.model.Campus
import io.prinedex.mapbox.data.model.Feature
import io.prinedex.mapbox.library.Route
import io.prinedex.mapbox.library.RouteConfiguration
import io.prinedex.mapbox.library.RouteUpdateType
import io.prinedex.mapbox.library.WayfindingOptions
import io.prinedex.mapbox.navigation.getLevel
import io.prinedex.mapbox.navigation.setLevel
import io.prinedex.mapbox.navigation.testInside
import io.prinedex.mapbox.navigation.router.osrm.OsrmRoutingApi
import io.prinedex.mapbox.navigation.router.osrm.OsrmRoutingRequestDto
import io.prinedex.mapbox.navigation.router.wayfinding.Wayfinding2
import java.io.IOException
import com.mapbox.geojson.Feature as MapboxFeature

private const val TAG = "Router"

internal class Router(private val context: Context, authToken: String, customOSRMPath: String? = null) {

    private val osrmRoutingApi = OsrmRoutingApi.getInstance(authToken, customOSRMPath)
    /**
     * Features grouped by campusId; the null key holds features without a campus. Replaced
     * wholesale by updateFeatureList.
     */
    private var campusFeatureMap: Map<String?, List<Feature>> = mapOf()
    /**
     * Polygons checked in list order to tag points with a campus; when empty, OSRM routing is
     * skipped entirely.
     */
    private var campusList: List<Campus> = listOf()


    internal fun updateFeatureList(newFeatureList: List<Feature>) {
        campusFeatureMap = newFeatureList.groupBy { feature -> feature.campusId }
    }

    internal fun updateCampusList(list: List<Campus>) {
        campusList = list
    }

    /**
     * Returns either a route or an error type, never both. Start and destination are mutated by
     * having their campusId property set.
     */
    internal suspend fun findRoute(routeConfiguration: RouteConfiguration): Result {
        val start = routeConfiguration.start ?: return Result(error = RouteUpdateType.ROUTE_NOT_FOUND)
        // The campus set here is what directConnection and the connector search compare later.
        findCampusIdForPoint(start)
        Log.d(TAG, "start point campus ${start.getCampusId()}")
        val destination = routeConfiguration.destination
        findCampusIdForPoint(destination)
        Log.d(TAG, "destination point campus ${destination.getCampusId()}")
        val waypointList = routeConfiguration.waypointList
        val wayfindingOptions = routeConfiguration.wayfindingOptions

        val initialSplits = findRoute(start, destination, waypointList, wayfindingOptions)
        Log.d(TAG, "intial split count: ${initialSplits?.size}")
        if (initialSplits.isNullOrEmpty()) {
            Log.d(TAG, "no initial splits, no route!")
            return Result(error = RouteUpdateType.ROUTE_NOT_FOUND)
        }
        // Flattens the whole tree so every leg gets weighted, including legs on branches that
        // later lose.
        val allSplits = unwrapSplits(initialSplits)


        val hasCampusConfig = campusList.isNotEmpty()
        if (!hasCampusConfig) {
            Log.d(TAG, "Ignoring OSRM routing, attempting only with wayfinding. If OSRM is required, set up campus and connectors.")
        }
        // Without campuses every split goes to wayfinding; with campuses, a split whose campusId
        // is null is sent to OSRM. Example: two campuses configured and campusId null gives OSRM;
        // no campuses configured gives wayfinding even when campusId is null.
        val osrmSplits = allSplits.filter { hasCampusConfig && it.campusId == null }
        val wayfindingSplits = allSplits.filterNot { hasCampusConfig && it.campusId == null }

        Log.d(TAG, "processing ${osrmSplits.size} osrm splits...")
        val osrmSplitsProcessed = processOsrmSplits(osrmSplits)

        // A failed OSRM batch aborts the whole search before any wayfinding work is done.
        if (!osrmSplitsProcessed) {
            return Result(error = RouteUpdateType.ROUTE_OSRM_NETWORK_ERROR)
        }
        Log.d(TAG, "processing ${wayfindingSplits.size} wayfinding splits...")
        processWayfindingSplits(wayfindingSplits, wayfindingOptions)

        Log.d(TAG, "obtaining shortest route via splits...")
        // Both processing steps must have run first, since process() reads pathWeight.
        val bestRouteSplits = getRouteSplits(initialSplits)
        Log.d(TAG, "creating route object... split count = ${bestRouteSplits?.size}")

        val steps = constructRoute(routeConfiguration, bestRouteSplits)

        val route = Route(routeConfiguration, steps)
        return Result(route = route)
    }

    /**
     * Tags the feature with the first campus in list order whose polygon contains it; if none
     * does, any existing campusId property is left as is.
     */
    private suspend fun findCampusIdForPoint(feature: MapboxFeature) {
        for (campus in campusList) {
            val polygon = campus.getPolygonAsMapboxFeature()
            if (polygon != null && polygon.testInside(feature)) {
                feature.setCampusId(campus.id)
                break
            }
        }
    }


    /**
     * Returns every viable first split from `from`, each carrying its follow-on splits, or null
     * when no chain reaches the destination. A connector chosen here re-enters with the same
     * waypoint list, so a waypoint is only consumed once a split actually reaches it.
     */
    private suspend fun findRoute(
            from: MapboxFeature,
            destination: MapboxFeature,
            waypointList: List<RouteConfiguration.Waypoint>,
            options: WayfindingOptions): List<RouteSplit>? {

        if (waypointList.isEmpty()) {

            Log.d(TAG, "findRoute: waypoint list is empty")

            // no waypoints left, check if direct connection to the destination is possible
            if (directConnection(from, destination)) {

                Log.d(TAG, "findRoute: direct connection possible")

                return listOf(RouteSplit(
                        from = from,
                        toDestination = destination,
                        campusId = destination.getCampusId())
                )
            } else {

                Log.d(TAG, "findRoute: connector required from ${from.getStringProperty("title")} (campus: ${from.getCampusId()}) to  ${destination.getStringProperty("title")} (${destination.getCampusId()})")

                // Connectors are looked up in the campus being left, unless `from` is itself a
                // connector or has no campusId, in which case the target's campus is used.
                val connectorCampus = if (from.isConnector()) {
                    destination.getCampusId()
                } else if (from.getCampusId() == null) {
                    destination.getCampusId()
                } else {
                    from.getCampusId()
                }

                Log.d(TAG, "findRoute: connector campus $connectorCampus")

                val connectors = campusFeatureMap[connectorCampus]?.filter { it.isConnector }
                Log.d(TAG, "findRoute: viable connectors: ${connectors?.size}")
                val campusSplits = connectors?.map { connectorFeature ->

                    Log.d(TAG, "findRoute: processing connector ${connectorFeature.title} (${connectorFeature.id})")

                    val nextSplits = findRoute(connectorFeature.toMapboxFeature(), destination, waypointList, options)
                    Log.d(TAG, "findRoute: next splits found: ${!nextSplits.isNullOrEmpty()}")
                    // A leg keeps a campus only when start and connector share it; otherwise
                    // campusId is null, which findRoute(RouteConfiguration) routes through OSRM.
                    // Example: from in campus A, connector in campus B gives null.
                    val splitCampusId = if (from.getCampusId() == connectorFeature.campusId) from.getCampusId() else null
                    Log.d(TAG, "findRoute: split campus id = $splitCampusId")
                    // Connectors that lead nowhere yield null and are filtered out below.
                    nextSplits?.run {
                        RouteSplit(
                                from = from,
                                toConnector = connectorFeature.toMapboxFeature(),
                                campusId = splitCampusId,
                                splits = this)
                    }

                }?.filterNotNull()

                Log.d(TAG, "findRoute: campus splits: ${campusSplits?.size}")

                if (!campusSplits.isNullOrEmpty()) {
                    return campusSplits
                }

                return null

            }

        }

        Log.d(TAG, "findRoute: processing waypoint")

        // Only the head of the list is handled per call; the rest is passed down on recursion.
        val waypoint = waypointList[0]

        when (waypoint) {
            is RouteConfiguration.SimpleWaypoint -> {

                Log.d(TAG, "findRoute: simple waypoint")

                val waypointFeature = waypoint.feature.toMapboxFeature()

                if (directConnection(from, waypointFeature)) {

                    Log.d(TAG, "findRoute: direct connection possible")

                    // The waypoint is reached, so the remaining list starts after it.
                    val nextSplits = findRoute(waypointFeature, destination, waypointList.subList(1, waypointList.size), options)
                    Log.d(TAG, "findRoute: next splits ${nextSplits?.size}")
                    if (!nextSplits.isNullOrEmpty()) {
                        return listOf(RouteSplit(
                                from = from,
                                toWaypoint = waypointFeature,
                                campusId = waypointFeature.getCampusId(),
                                splits = nextSplits))
                    }

                    return null
                } else {

                    Log.d(TAG, "findRoute: no direct connection")

                    // Same connector-campus choice as the waypoint-free case, with the waypoint as
                    // target.
                    val connectorCampus = if (from.isConnector()) {
                        waypointFeature.getCampusId()
                    } else if (from.getCampusId() == null) {
                        waypointFeature.getCampusId()
                    } else {
                        from.getCampusId()
                    }

                    Log.d(TAG, "findRoute: connector campus $connectorCampus")

                    val connectors = campusFeatureMap[connectorCampus]?.filter { it.isConnector }

                    Log.d(TAG, "findRoute: viable connectors: ${connectors?.size}")

                    val campusSplits = connectors?.map { connectorFeature ->

                        Log.d(TAG, "findRoute: processing connector ${connectorFeature.title} (${connectorFeature.id})")

                        // The full waypoint list is kept, as the waypoint has not been reached
                        // yet.
                        val nextSplits = findRoute(connectorFeature.toMapboxFeature(), destination, waypointList, options)
                        Log.d(TAG, "findRoute: next splits found: ${!nextSplits.isNullOrEmpty()}")
                        val splitCampusId = if (from.getCampusId() == connectorFeature.campusId) from.getCampusId() else null
                        Log.d(TAG, "findRoute: split campus id = $splitCampusId")

                        nextSplits?.run {
                            RouteSplit(
                                    from = from,
                                    toConnector = connectorFeature.toMapboxFeature(),
                                    campusId = splitCampusId,
                                    splits = this)
                        }

                    }?.filterNotNull()

                    Log.d(TAG, "findRoute: campus splits: ${campusSplits?.size}")

                    if (!campusSplits.isNullOrEmpty()) {
                        return campusSplits
                    }

                    return null
                }
            }
            is RouteConfiguration.VariableWaypoint -> {

                Log.d(TAG, "findRoute: variable waypoint")

                val variableWaypoints = waypoint.features
                val nextWaypointList = waypointList.subList(1, waypointList.size)
                // Each candidate is tried as a simple waypoint followed by the remaining ones; all
                // results start at `from` and are merged as alternatives at the same level, so the
                // weight comparison picks the candidate.
                val nextSplits = variableWaypoints.map { feature ->
                    val nextWaypoints = ArrayList<RouteConfiguration.Waypoint>().apply {
                        add(RouteConfiguration.SimpleWaypoint(feature))
                        addAll(nextWaypointList)
                    }

                    findRoute(from, destination, nextWaypoints, options)
                }.filterNotNull().flatten()

                if (nextSplits.isNotEmpty()) {
                    return nextSplits
                }

                return null
            }
            else -> throw IllegalStateException("Unsupported Waypoint implementation!")
        }
    }

    private suspend fun getRouteSplits(splits: List<RouteSplit>): List<RouteSplit>? {
        Log.d(TAG, "getRouteSplits: processing initial splits")

        splits.forEach { split ->
            split.process()
        }

        // Splits whose sumWeight is null compare as Double.MAX_VALUE; if all are null, the first
        // split in the list is chosen.
        var bestWeightedSplit: RouteSplit? = splits.minByOrNull { it.sumWeight ?: Double.MAX_VALUE }

        Log.d(TAG, "getRouteSplits: found initial best split: ${bestWeightedSplit != null}")
        bestWeightedSplit?.let {
            var currentBest: RouteSplit? = it
            val chain = mutableListOf<RouteSplit>(it)

            // Follows bestSplit links down the tree; the chain ends at a split with no chosen
            // child, such as one ending at the destination.
            while (true) {
                currentBest = currentBest?.bestSplit
                if (currentBest == null) {
                    break
                }
                Log.d(TAG, "getRouteSplits: adding next split")
                chain.add(currentBest)
            }

            return chain
        }

        return null
    }

    /**
     * Collects the tree level by level: the roots first, then all their children, then
     * grandchildren, until a level has no children.
     */
    private fun unwrapSplits(initialList: List<RouteSplit>): List<RouteSplit> {
        val allSplits = ArrayList<RouteSplit>()
        allSplits.addAll(initialList)

        var splits = initialList

        while (splits.isNotEmpty()) {

            val newSplits = splits.map { split ->
                split.splits
            }.flatten()
            allSplits.addAll(newSplits)
            splits = newSplits
        }
        return allSplits
    }

    private suspend fun constructRoute(configuration: RouteConfiguration, splits: List<RouteSplit>?): List<RouteStep> {

        val chain = mutableListOf<List<RouteStep>>()
        if (splits.isNullOrEmpty()) {
            return chain.flatten()
        }

        // Each split is converted with knowledge of the previous split's steps, so the joins
        // between legs are not duplicated.
        splits.forEachIndexed { index: Int, split: RouteSplit ->
            val previousChain = chain.lastOrNull()
            // Taken from the last step of the previous split's list; a split that produced no
            // steps leaves an empty list, so the next split sees no previous step.
            val previousPointIsWaypoint = previousChain?.lastOrNull()?.waypoint != null

            // Every split after the first drops its first wayfinding point, which repeats where
            // the previous split ended.
            val steps = if (split.wayfindingPath != null) {
                convertWayfindingSplitToSteps(
                        routeSplit = split,
                        skipFirstStep = index > 0,
                        previousStepIsWaypoint = previousPointIsWaypoint)
            } else if (split.osrmPath != null) {
                convertOsrmSplitToSteps(
                        routeSplit = split,
                        isFirstPath = index == 0,
                        lastPoint = previousChain?.lastOrNull()?.node)
            } else {
                // A split with neither path contributes no steps.
                ArrayList()
            }
            chain.add(steps)

        }

        val flatChain = chain.flatten()

        return flatChain
    }

    /**
     * Returns a line from the previous point to the point at index, carrying the level of the
     * point at index; index 0 has no predecessor and yields null.
     */
    private fun createWayfindingLineStringFeatureTo(index: Int, pointList: List<MapboxFeature>): MapboxFeature? {
        if (index == 0) {
            return null
        }
        val me = pointList[index]
        val previous = pointList[index - 1]

        val linePoints = listOf(previous.geometry() as Point, me.geometry() as Point)
        return MapboxFeature.fromGeometry(LineString.fromLngLats(linePoints)).apply {
            this.setLevel(me.getLevel())
        }

    }


    /**
     * Sends one batched request for all outdoor splits and returns false on an unsuccessful
     * response or an IOException, true otherwise; an empty list returns true without a request.
     */
    private suspend fun processOsrmSplits(splits: List<RouteSplit>): Boolean {
        if (splits.isEmpty()) {
            return true
        }
        val osrmRequestList = splits.map {
            OsrmRoutingRequestDto(it.from, it.to)
        }
        return try {
            val response = osrmRoutingApi.findRouteBatched(osrmRequestList).execute()
            if (response.isSuccessful) {
                // Responses are matched to splits by position in the request list; only the first
                // route of each response is used, and its weight becomes pathWeight.
                response.body()!!.zip(splits).forEach { (routeResponse, routeSplit) ->
                    routeSplit.osrmPath = routeResponse.routes[0]
                    routeSplit.pathWeight = routeResponse.routes[0].weight
                }
            } else {
                return false
            }
            true
        } catch (ioException: IOException) {
            Log.e(TAG, "OSRM API Network error ${ioException.message}")
            ioException.printStackTrace()
            false
        }

    }

    private fun convertOsrmSplitToSteps(
            routeSplit: RouteSplit, isFirstPath: Boolean, lastPoint: MapboxFeature?): List<RouteStep> {
        return RouteStep.convertOsrmSplitToSteps(routeSplit, isFirstPath, lastPoint)
    }

    private suspend fun processWayfindingSplits(wayfindingSplits: List<RouteSplit>, wayfindingOptions: WayfindingOptions) {

        wayfindingSplits.forEach { routeSplit ->
            val startPoint = routeSplit.from
            // Prefers the destination, then the connector, then the waypoint, as the target.
            val endPoint = routeSplit.toDestination ?: routeSplit.toConnector ?: routeSplit.toWaypoint ?:
                throw IllegalStateException("Missing stop point")

            val wayfindingRoute = findWayfindingRoute(startPoint, endPoint, routeSplit.campusId, wayfindingOptions)


            routeSplit.wayfindingPath = wayfindingRoute
            // The weight is the gscore property on the path's last feature; a missing path or
            // property leaves pathWeight null, which keeps this split out of the weight comparison
            // in RouteSplit.process.
            routeSplit.pathWeight = routeSplit.wayfindingPath?.lastOrNull()?.getNumberProperty("gscore")?.toDouble()
        }
    }

    /**
     * Searches only the features of the split's campus and returns null if that campus has no
     * features loaded; a new Wayfinding2 is made for each call.
     */
    private suspend fun findWayfindingRoute(start: MapboxFeature, end: MapboxFeature, campusId: String?, options: WayfindingOptions): List<MapboxFeature>? {
        val features = campusFeatureMap[campusId]
        return if (features != null) {
            Wayfinding2(context).findPath(start, end, features, options)
        } else null
    }

    private fun convertWayfindingSplitToSteps(
            routeSplit: RouteSplit,
            skipFirstStep: Boolean,
            previousStepIsWaypoint: Boolean): List<RouteStep> {

        val fullPath = routeSplit.wayfindingPath!!
        // A fixed first point is dropped after a waypoint step, and a fixed last point is dropped
        // when the split ends at a waypoint. Example: a previous waypoint step, a fixed first
        // point and skipFirstStep together drop the first two points of fullPath.
        val startIndex = if (previousStepIsWaypoint && fullPath.first().isFixed()) 1 else 0
        val endIndex = if (routeSplit.toWaypoint != null && fullPath.last().isFixed()) fullPath.size - 1 else fullPath.size

        val path = fullPath.subList(startIndex, endIndex)

        val lastIndex = path.lastIndex

        return path.mapIndexed { index: Int, feature: MapboxFeature ->
            if (skipFirstStep && index == 0 || index > lastIndex) {
                return@mapIndexed null
            }
            val level = feature.getLevel()
            // A line to the previous point is drawn only on the same level; the first point after
            // a level change gets no line. Example: levels 0, 0, 1 give a line only at index 1.
            val lineStringFeature = if (index > 0 && level == path[index - 1].getLevel()) {
                createWayfindingLineStringFeatureTo(index, path)
            } else {
                null
            }
            // The connector or waypoint this split leads to is attached only to its last step.
            val toConnector = if (index == lastIndex) { routeSplit.toConnector } else { null }
            val toWaypoint = if (index == lastIndex) { routeSplit.toWaypoint } else { null }
            RouteStep(feature, RouteStep.RouteStepSource.WAYFINDER, lineStringFeature, routeSplit.campusId, level, toConnector, toWaypoint)
        }.filterNotNull()
    }

    private fun directConnection(from: MapboxFeature, to: MapboxFeature): Boolean {
        // True when both share a campus (including both having none), or when one is an outdoor
        // connector and the other has no campusId.
        return  from.getCampusId() == to.getCampusId() ||
                from.isConnector() && to.getCampusId() == null ||
                from.getCampusId() == null && to.isConnector()
    }

    /**
     * A null campus removes the property rather than storing null.
     */
    private fun MapboxFeature.setCampusId(campusId: String?) {
        if (campusId != null) {
            addStringProperty("campusId", campusId)
        } else {
            removeProperty("campusId")
        }
    }

    private fun MapboxFeature.getCampusId(): String? {
        return getStringProperty("campusId")
    }

    private fun MapboxFeature.isFixed(): Boolean {
        // A missing fixed property counts as false.
        return getBooleanProperty("fixed") ?: false
    }

    private fun MapboxFeature.isConnector(): Boolean {
        // Connectors are recognised only by the type property equal to outdoor_connector.
        return getStringProperty("type") == "outdoor_connector"
    }


    /**
     * Holds either the found route or the reason none was found.
     */
    data class Result(
            val route: Route? = null,
            val error: RouteUpdateType? = null)

}
