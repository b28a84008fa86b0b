/*
 * Turns a list of route steps into route nodes, each holding its level, a turn or level-change
 * direction, its bearing and distance from the previous node, and the path line that leads to it.
 * The total length in meters is summed while the nodes are built. After that the route answers
 * position queries. findNearestPointOnRoute snaps a location to the closest path segment on the
 * user's level and stores the result. During level transitions it instead dead-reckons forward
 * from that stored point at a fixed walking speed. The lineString helpers split the path into the
 * parts ahead of and behind a node index, joined to a given point, and Gson handles the JSON form
 * through the SerializedName names.
 */
package io.prinedex.mapbox.library

import android.location.Location
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.mapbox.geojson.Feature
import com.mapbox.geojson.GeometryAdapterFactory
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.turf.TurfConstants
import com.mapbox.turf.TurfMeasurement
import com.mapbox.turf.TurfMisc
import io.prinedex.mapbox.navigation.getLevel
import io.prinedex.mapbox.navigation.lineToPointDistance
import io.prinedex.mapbox.navigation.pointToPointDistance
import io.prinedex.mapbox.navigation.router.RouteSplit
import io.prinedex.mapbox.navigation.router.RouteStep
import io.prinedex.mapbox.navigation.router.osrm.OsrmRoute
import io.prinedex.mapbox.navigation.setLevel
import io.prinedex.mapbox.navigation.toPoint
import io.prinedex.mapbox.util.degreesToStepDirection
import org.json.JSONObject
import java.util.Locale

private const val TAG = "Route"
/**
 * Keys read from Location extras: raw coordinates, whether the device is moving, and whether the
 * fix is transitional.
 */
private const val PRINEDEX_LOCATION_EXTRA_RAW_LATITUDE = "io.prinedex.proximiiolibrary.snapping.rawLatitude"
private const val PRINEDEX_LOCATION_EXTRA_RAW_LONGITUDE = "io.prinedex.proximiiolibrary.snapping.rawLongitude"
private const val PRINEDEX_LOCATION_EXTRA_DEVICE_MOVING = "io.prinedex.proximiiolibrary.deviceMoving"
private const val PRINEDEX_LOCATION_EXTRA_TRANSITIONAL = "io.prinedex.proximiiolibrary.transitional"

class Route(
    val configuration: RouteConfiguration,
    routeStepList: List<RouteStep>
) {
    /**
     * Result of snapping a location to the route: index is the node whose incoming path holds the
     * position. timestamp is mutable so the stored point can be refreshed without being replaced.
     */
    data class RouteNearestPoint(
        val distance: Double,
        val index: Int,
        val position: Point,
        val bearing: Double,
        var timestamp: Long
    )

    /**
     * One node of the route. Everything that describes how it is reached (bearing, distance, line)
     * refers to the segment from the previous node to this one.
     */
    data class RouteNode(
        @SerializedName("bearingFromLastStep")
        val bearingFromLastNode: Double,
        @SerializedName("coordinates")
        val coordinates: Point,
        @SerializedName("symbol")
        val direction: RouteStepDirection,
        @SerializedName("distanceFromLastStep")
        val distanceFromLastNode: Double,
        @SerializedName("level")
        val level: Int,
        @SerializedName("levelChangerId")
        val levelChangerId: String?,
        val source: RouteStep.RouteStepSource,
        val isWaypoint: Boolean,
        val waypointId: String?,
        @SerializedName("lineStringFeatureFromLastStep")
        val lineStringFeatureTo: Feature?
    ) {
        @SerializedName("instruction")
        var instruction: List<String>? = null
            internal set

        /**
         * Returns positive infinity when the node has no incoming line, so such a node loses any
         * comparison that looks for the smallest distance.
         */
        fun distanceToLineString(point: Point): Double = this.lineStringFeatureTo?.let {
            it.lineToPointDistance(point)
        } ?: Double.POSITIVE_INFINITY
    }

    companion object {
        /**
         * Builds a RouteSplit from the first and last coordinates of the OSRM geometry and makes
         * the last coordinate the destination. An empty coordinate list throws at first().
         */
        fun experimentalCreateFromOsrm(osrmRoute: OsrmRoute): Route {
            val split = RouteSplit(
                Feature.fromGeometry(osrmRoute.geometry.coordinates().first()),
                null,
                Feature.fromGeometry(osrmRoute.geometry.coordinates().last()),
                null,
                null,
                emptyList()
            )

            split.osrmPath = osrmRoute
            val configuration = RouteConfiguration.Builder()
                .setDestination(
                    osrmRoute.geometry.coordinates().last().latitude(),
                    osrmRoute.geometry.coordinates().last().longitude()
                )
                .build()

            return Route(
                configuration,
                RouteStep.convertOsrmSplitToSteps(split, true, null)
            )
        }

        fun fromJSON(jsonString: String): Route {
            // The GeoJSON adapter factory is registered so that geometry fields such as the nodes'
            // Point coordinates can be read back from JSON.
            val builder = GsonBuilder().registerTypeAdapterFactory(GeometryAdapterFactory.create())
            return builder.create().fromJson(jsonString, Route::class.java)
        }
    }

    @SerializedName("steps")
    val nodeList: List<RouteNode>

    @SerializedName("distanceMeters")
    val distanceMeters: Double

    @SerializedName("distanceCustom")
    var distanceCustom: Double? = null
        internal set

    @SerializedName("distanceCustomUnit")
    var distanceCustomUnit: String? = null
        internal set

    // index of the last node that has a path leading to it
    internal var lastNodeWithPathIndex = 0
        private set
    /**
     * Last snapped or estimated position. It is the starting point for dead reckoning and is
     * replaced by every successful lookup.
     */
    private var lastPointOnRoute: RouteNearestPoint? = null

    /**
     * Time of the last transitional fix. It starts at 0, so the 3-second window is closed until
     * the first transition arrives.
     */
    private var transitionalTimestamp: Long = 0
    /**
     * Meters per second; multiplied by elapsed seconds, so 4 s since the last point gives 3.8 m
     * walked.
     */
    private val WALKING_SPEED = 0.95

    // TODO: maybe this should be part of configuration?
    internal val destination = configuration.destination

    @SerializedName("destinationId")
    fun getDestinationId(): String? = destination.id()

    /**
     * Tries the localized title for the device language, then the English one, skipping empty
     * strings at each step, and finally the plain "title" property.
     */
    @SerializedName("destinationTitle")
    fun getDestinationTitle(): String? = getDestinationProperties()?.get("title_i18n")?.asJsonObject?.get(Locale.getDefault().language)?.asString?.takeUnless {
        it.isEmpty()
    } ?: getDestinationProperties()?.get("title_i18n")?.asJsonObject?.get("en")?.asString?.takeUnless {
        it.isEmpty()
    } ?: destination.getStringProperty("title")

    @SerializedName("destinationPoint")
    fun getDestinationPoint(): Point = destination.geometry() as Point

    @SerializedName("destinationProperties")
    fun getDestinationProperties(): JsonObject? = destination.properties()

    /**
     * For each step: the bearing from the previous node (0 for the first), the direction, and the
     * length in meters of the incoming path. A node of an elevator, escalator or staircase type
     * also records its id as levelChangerId. For example, two paths of 10 m and 5.5 m give
     * distanceMeters 15.5.
     */
    init {
        val nodes = mutableListOf<RouteNode>()
        var totalDistanceToDestination = 0.0
        for ((index, routeStep) in routeStepList.withIndex()) {
            val point = routeStep.node.geometry() as Point
            val bearing =
                if (index == 0) 0.0 else routeStep.node.getBearingFromLastPoint(
                    routeStepList[index - 1].node
                )
            val direction = routeStep.node.getDirection(index, routeStepList)
            val level = routeStep.level
            val isWaypoint = routeStep.waypoint != null
            val waypointId = routeStep.waypoint?.id()
            val distance = if (routeStep.pathToNode != null) {
                TurfMeasurement.length(routeStep.pathToNode!!.geometry() as LineString, TurfConstants.UNIT_METERS)
            } else 0.0
            totalDistanceToDestination += distance
            val levelChangerId =
                if (routeStep.node.isFeatureLevelChanger()) routeStep.node.id() else null
            if (routeStep.pathToNode != null) {
                lastNodeWithPathIndex = index
            }

            nodes.add(
                RouteNode(
                    bearingFromLastNode = bearing,
                    coordinates = point,
                    direction = direction,
                    distanceFromLastNode = distance,
                    level = level,
                    levelChangerId = levelChangerId,
                    source = routeStep.source,
                    isWaypoint = isWaypoint,
                    waypointId = waypointId,
                    lineStringFeatureTo = routeStep.pathToNode
                )
            )
        }

        nodeList = nodes
        this.distanceMeters = totalDistanceToDestination
    }

    /**
     * Lines in node order; nodes without a path are skipped.
     */
    fun getLineStringFeatureList(): List<Feature> =
        nodeList.filter { it.lineStringFeatureTo != null }.map { it.lineStringFeatureTo!! }

    /**
     * Returns the path ahead of the user, plus a connector from firstPoint. The index is raised to
     * at least 1 and, unless it is the last node, moved one node forward. The lines of that node
     * and of every later node are kept. For a 5-node route, start 2 becomes 3: the lines of nodes
     * 3 and 4 are kept, and a connector runs from firstPoint to the first coordinate of node 3's
     * line. Start 4 keeps no lines and joins firstPoint to node 4's coordinates. An index past the
     * end gives an empty list.
     */
    fun lineStringFrom(startNodeIndex: Int, firstPoint: Point): List<Feature> {
        var startIndex = startNodeIndex.coerceAtLeast(1)
        val isLastSegment = (nodeList.size - 1 == startIndex)
        val featureList = mutableListOf<Feature>()
        if (startIndex != nodeList.size - 1) {
            // for case when no path to startIndex (very start)
            if (startIndex + 1 < nodeList.size) startIndex += 1
            val featureListWithoutStart =
                nodeList.subList(startIndex, nodeList.size)
                    .filter { it.lineStringFeatureTo != null }
                    .map { it.lineStringFeatureTo!! }
            featureList.addAll(featureListWithoutStart)
        }

        // last node is the destination point if it's level change, first point in line string is destination coords
        // middle node, first point in line string is target level changer
        val endNode = nodeList.getOrNull(startIndex)
        endNode?.let {
            // When the end node is the exit of a level change, no connector is added.
            val fixedLineString = if (!it.direction.isLevelChangeExit()) {
                val firstLineStringPoint = (it.lineStringFeatureTo?.geometry() as? LineString)?.coordinates()?.first()

                // if it's last node in chain level changer -> use destination coords as ending point for previous level
                val fixedEndPoint = if (isLastSegment) it.coordinates else firstLineStringPoint

                fixedEndPoint?.let { endPoint ->
                    Feature.fromGeometry(LineString.fromLngLats(mutableListOf(firstPoint, endPoint)))?.apply {
                        // The connector takes the level of the end node.
                        this.setLevel(nodeList[startIndex].level)
                    }
                }
            } else null

            fixedLineString?.let { featureList.add(it) }
        }

        return featureList
    }

    /**
     * Keeps the lines of the nodes after the start index. It then appends a connector from
     * firstPoint to the last coordinate of the start node's own line, which is left out when that
     * node is a level-change exit. A start index equal to the list size gives an empty list.
     */
    fun lineStringFromOld(startNodeIndex: Int, firstPoint: Point): List<Feature> {
        val startIndex = startNodeIndex.coerceAtLeast(1)
        if (startIndex == nodeList.size) {
            return emptyList()
        }

        val endNode = nodeList[startIndex].lineStringFeatureTo
        val endNodeLineString = endNode?.geometry() as? LineString
        val featureListWithoutStart =
            nodeList.subList(startIndex + 1, nodeList.size).filter { it.lineStringFeatureTo != null }
                .map { it.lineStringFeatureTo!! }

        val fixedEndPoint = if (!nodeList[startIndex].direction.isLevelChangeExit()) {
            endNodeLineString?.let {
                val endPoint = endNodeLineString.coordinates().last()
                Feature.fromGeometry(LineString.fromLngLats(mutableListOf(firstPoint, endPoint)))
            }?.apply {
                this.setLevel(nodeList[startIndex].level)
            }
        } else null

        return mutableListOf<Feature>().apply {
            addAll(featureListWithoutStart)
            fixedEndPoint?.let { this.add(it) }
        }
    }

    /**
     * Returns the path already walked, which is the lines of nodes 1 up to, but not including,
     * endNodeIndex. A connector from lastPoint is added after them. It ends at the start of the
     * previous node's line, or of the end node's line when the previous node is a level-change
     * exit. For example, endNodeIndex 3 keeps the lines of nodes 1 and 2, then joins lastPoint to
     * the first coordinate of node 2's line. Unlike lineStringFrom, the connector gets no level.
     */
    fun lineStringUntil(endNodeIndex: Int, lastPoint: Point): List<Feature> {
        val featureList = mutableListOf<Feature>()
        featureList.addAll(nodeList.subList(1, endNodeIndex.coerceAtLeast(1)).filter {
            it.lineStringFeatureTo != null
        }.map { it.lineStringFeatureTo!! })

        val endNodePrevious = nodeList.getOrNull(endNodeIndex - 1)
        endNodePrevious?.let {
            val endNode = nodeList.getOrNull(endNodeIndex)?.let {
                if (endNodePrevious.direction.isLevelChangeExit()) it else endNodePrevious
            }

            endNode?.let {
                val firstLineStringPoint = (endNode.lineStringFeatureTo?.geometry() as? LineString)?.coordinates()?.first()

                // without a line string the node coordinates are used as the starting point
                val fixedStartPoint = (firstLineStringPoint ?: endNode.coordinates)

                val fixedEndNode = Feature.fromGeometry(LineString.fromLngLats(mutableListOf(lastPoint, fixedStartPoint)))

                featureList.add(fixedEndNode)
            }
        }

        return featureList
    }

    /**
     * The node at endNodeIndex must have an incoming line, or the !! throws. The connector from
     * lastPoint to that line's first coordinate goes first, takes the level stored on that line's
     * feature, and is left out for index 0.
     */
    fun lineStringUntilOld(endNodeIndex: Int, lastPoint: Point): List<Feature> {
        val endNode = nodeList[endNodeIndex].lineStringFeatureTo
        val endNodeLineString = endNode!!.geometry() as LineString
        val featureListWithoutEnd =
            nodeList.subList(1, kotlin.math.min(kotlin.math.max(1, endNodeIndex), nodeList.size))
                .filter { it.lineStringFeatureTo != null }
                .map { it.lineStringFeatureTo!! }

        val fixedStartPoint = endNodeLineString.let {
            if (endNodeIndex - 1 >= 0) {
                val startPoint = endNodeLineString.coordinates().first()
                Feature.fromGeometry(LineString.fromLngLats(mutableListOf(lastPoint, startPoint)))
                    .apply {
                        this.setLevel(endNode.getLevel())
                    }
            } else null
        }

        return mutableListOf<Feature>().apply {
            fixedStartPoint?.let {
                add(it)
            }
            addAll(featureListWithoutEnd)
        }
    }

    /**
     * Scans every incoming line for the point nearest to the location, in meters. The first line
     * found is accepted whatever its level. Later lines replace it only if they are on the
     * requested level and no farther away, so ties go to the later node. The result is null only
     * when no node has a line, and its bearing and timestamp are 0.
     */
    internal fun closestNode(location: Location, level: Int): RouteNearestPoint? {
        var nearestDistance = Double.MAX_VALUE
        var nearestPoint: Point? = null
        var startNodeIndex = -1

        for ((index, _) in nodeList.withIndex()) {
            nodeList.getOrNull(index)?.let { routeNode ->
                val otherPointFeature = routeNode.lineStringFeatureTo
                val lineFeature = otherPointFeature?.geometry() as? LineString
                lineFeature?.let { line ->
                    val closest =
                        TurfMisc.nearestPointOnLine(location.toPoint(), line.coordinates())
                    val closestPoint = closest.geometry() as Point
                    val localDistance =
                        TurfMeasurement.distance(location.toPoint(), closestPoint, TurfConstants.UNIT_METERS)
                    if (nearestPoint == null || (localDistance <= nearestDistance && routeNode.level == level)) {
                        nearestDistance = localDistance
                        startNodeIndex = index
                        nearestPoint = closestPoint
                    }
                }
            }
        }
        nearestPoint?.let {
            return RouteNearestPoint(nearestDistance, startNodeIndex, it, 0.0, 0L)
        }

        return null
    }

    /**
     * Returns null when no line lies on the requested level.
     */
    internal fun closestNodeOld(location: Location, level: Int): RouteNearestPoint? {
        var nearestDistance = Double.MAX_VALUE
        var nearestPoint: Point? = null
        var startNodeIndex = -1

        for ((index, node) in nodeList.withIndex()) {
            val otherPointFeature = node.lineStringFeatureTo
            val lineFeature = otherPointFeature?.geometry() as? LineString
            lineFeature?.let {
                val closest = TurfMisc.nearestPointOnLine(location.toPoint(), it.coordinates())
                val closestPoint = closest.geometry() as Point
                val localDistance =
                    TurfMeasurement.distance(location.toPoint(), closestPoint, TurfConstants.UNIT_METERS)
                // Unlike closestNode, a candidate must be strictly closer and on the requested
                // level.
                if (localDistance < nearestDistance && level == node.level) {
                    nearestDistance = localDistance
                    startNodeIndex = index
                    nearestPoint = closestPoint
                }
            }
        }
        nearestPoint?.let {
            return RouteNearestPoint(nearestDistance, startNodeIndex, it, 0.0, 0L)
        }

        return null
    }

    internal fun findNearestPointOnRoute(
        location: Location,
        level: Int,
        lastNodeIndex: Int = -1
    ): RouteNearestPoint? {
        // Bundle.getDouble gives 0.0 for a missing key, so 0.0 is treated as absent and the
        // location's own coordinates are used instead.
        val rawLatitude = location.extras?.getDouble(PRINEDEX_LOCATION_EXTRA_RAW_LATITUDE)
        val rawLongitude = location.extras?.getDouble(PRINEDEX_LOCATION_EXTRA_RAW_LONGITUDE)

        val originalPoint = if (rawLatitude != null && rawLongitude != null && rawLatitude != 0.0 && rawLongitude != 0.0)
            Point.fromLngLat(rawLongitude, rawLatitude)
         else
            location.toPoint()


        // A missing extras bundle or key counts as not transitional.
        val isTransition = location.extras?.getBoolean(PRINEDEX_LOCATION_EXTRA_TRANSITIONAL) ?: false
        val deviceIsMoving = location.extras?.getBoolean(PRINEDEX_LOCATION_EXTRA_DEVICE_MOVING)

        Log.d("Route", "findNearestPointOnRoute: always")

        // The transitional mode holds while fixes keep coming less than 3000 ms apart, because
        // every such call renews the timestamp. For example, a transition at 0 s keeps calls at 2
        // s, 4 s and 5.5 s in the mode.
        if (isTransition || (System.currentTimeMillis() - transitionalTimestamp) < 3000) {
            transitionalTimestamp = System.currentTimeMillis()

            // A moving device is advanced along the route by dead reckoning. Otherwise the last
            // point is reused with a fresh timestamp, so later dead reckoning counts time from
            // now. If neither gives a point, normal snapping below runs instead.
            val transitionalPosition = if (deviceIsMoving == true) {
                Log.d("Route", "findNearestPointOnRoute: moving")
                calculateTransitionalPoint()
            } else {
                Log.d("Route", "findNearestPointOnRoute: not moving")
                lastPointOnRoute?.apply {
                    this.timestamp = System.currentTimeMillis()
                }
            }

            transitionalPosition?.let {
                return it.apply {
                    lastPointOnRoute = it
                }
            }
        }

        // nearestNodesDistance is the score with the penalty added; nearestDistance keeps the real
        // distance that is reported.
        var startNodeIndex: Int? = null
        var nearestDistance = Double.POSITIVE_INFINITY
        var nearestNodesDistance = Double.POSITIVE_INFINITY
        var bearing = null as Double?
        var nearestPoint: Point? = null
        var startToNodeDistance = Double.POSITIVE_INFINITY
        var nextToNodeDistance = Double.POSITIVE_INFINITY

        var isNearLevelChange = false

        // If level changer is not used properly we will continue on current level which could be above or below
        if (lastNodeIndex > 0 && lastNodeIndex < nodeList.size - 1 && nodeList[lastNodeIndex].levelChangerId != null && nodeList[lastNodeIndex + 1].levelChangerId != null && level != nodeList[lastNodeIndex + 1].level) {
            // Seeds the search with the last node and the device bearing. The loop must then find
            // a segment scoring below the distance to the nearer of the two level-changer nodes to
            // win.
            startNodeIndex = lastNodeIndex
            val closest = originalPoint.pointToPointDistance(nodeList[lastNodeIndex].coordinates)
            val closest2 =
                originalPoint.pointToPointDistance(nodeList[lastNodeIndex + 1].coordinates)

            val (minClosest, point) = if (closest < closest2) {
                Pair(closest, nodeList[lastNodeIndex].coordinates)
            } else {
                Pair(closest2, nodeList[lastNodeIndex].coordinates)
            }
            nearestPoint = point
            bearing = location.bearing.toDouble() // TODO: Maybe this is not reliable?
            nearestDistance = minClosest
            nearestNodesDistance = minClosest
        }

        // Projects the location onto the last node's incoming line. A level change counts as near
        // when that projection is more than 0.8 from the node, or within 2 of the previous node on
        // the same level, which is checked only from index 2 on.
        if (lastNodeIndex > 0 && lastNodeIndex < nodeList.size && nodeList[lastNodeIndex].lineStringFeatureTo != null) {
            val line = nodeList[lastNodeIndex].lineStringFeatureTo!!
            val lineFeature = line.geometry() as LineString
            val position =
                TurfMisc.nearestPointOnLine(originalPoint, lineFeature.coordinates())
                    .geometry() as Point

            startToNodeDistance =
                nodeList[lastNodeIndex].coordinates.pointToPointDistance(position)

            nextToNodeDistance =
                nodeList[lastNodeIndex - 1].coordinates.pointToPointDistance(position)

            val isFarFromNode =
                nodeList[lastNodeIndex].coordinates.pointToPointDistance(position) > 0.8

            var isConnectedWithPrevious = false
            if (lastNodeIndex <= 1) {
                // no previous one
            } else if (nodeList[lastNodeIndex].level == nodeList[lastNodeIndex - 1].level) {
                val distanceToPrevious =
                    nodeList[lastNodeIndex - 1].coordinates.pointToPointDistance(position)
                isConnectedWithPrevious = distanceToPrevious < 2
            }

            isNearLevelChange = isFarFromNode || isConnectedWithPrevious
        }

        for ((index, node) in nodeList.withIndex()) {
            // TODO: check why we exclude first point in search
            if (index == 0 || node.level != level || node.lineStringFeatureTo == null) {
                continue
            }
            // Each line is split into two-point segments so that the winning segment can supply
            // its own bearing.
            val coordinates = (node.lineStringFeatureTo.geometry() as LineString).coordinates()
            val linePartList = mutableListOf<LineString>()
            for (i in 0 until coordinates.lastIndex) {
                val pointA = coordinates[i]
                val pointB = coordinates[i + 1]
                val linePart = LineString.fromLngLats(mutableListOf(pointA, pointB))
                linePartList.add(linePart)
            }

            // If last node index is same as current try adding penalty for distance so that we prefer last point
            // as user could have problem if last route part is parallel with two different paths
            // as this is common design for indoor routing

            // We also need to ensure that when user has changed level then
            // distance is relative to previous level.
            // isNearLevelChange
            // lastNodeIndex
            val isAfter = lastNodeIndex > index

            linePartList.forEach {
                val closest =
                    TurfMisc.nearestPointOnLine(originalPoint, it.coordinates())
                val closestPoint = closest.geometry() as Point

                val localDistance =
                    closestPoint.pointToPointDistance(originalPoint)

                // The last node gets no penalty. Any other node gets 2.5 near a level change, and
                // otherwise 1.7 if it comes before the last node. For example, with last node 5, a
                // distance of 1.0 to node 5 beats 0.5 to node 3 (0.5 + 1.7 = 2.2), but 0.9 to node
                // 6 wins. With the default lastNodeIndex of -1, no penalty applies.
                val penalty = if (lastNodeIndex == index) null else {
                    if (isNearLevelChange) 2.5 else {
                        if (isAfter) 1.7 else null
                    }
                }

                val localDistanceWithPenalty = localDistance + (penalty ?: 0.0)

                // A strict comparison, so on a tie the earliest segment found is kept.
                if (localDistanceWithPenalty < nearestNodesDistance) {
                    startNodeIndex = index
                    // Guess direction based on first two points this should be enough to match requested level
                    bearing = TurfMeasurement.bearing(
                        it.coordinates()[0],
                        it.coordinates()[1]
                    )
                    nearestPoint = closestPoint
                    nearestDistance = localDistance // Store real distance
                    nearestNodesDistance = localDistanceWithPenalty
                }
            }
        }

        // A successful match is stored for later dead reckoning; when nothing matches, the stored
        // point stays as it was.
        startNodeIndex?.let {
            return RouteNearestPoint(
                distance = nearestDistance,
                index = it,
                position = nearestPoint!!,
                bearing = bearing!!,
                timestamp = System.currentTimeMillis()
            ).apply {
                lastPointOnRoute = this
            }
        }

        return null
    }

    /**
     * Serializes with a plain Gson and reparses the text as an org.json object.
     */
    fun asJsonObject(): JSONObject = JSONObject(
        Gson().toJson(this)
    )

    /**
     * Predict the real user position based on known real position and moving direction
     */
    private fun calculateTransitionalPoint(): RouteNearestPoint? {
        if (lastPointOnRoute == null) {
            Log.d("Route", "calculateTransitionalPoint: no previous known point")
            return null
        }

        // Calculate estimated distance that we have walked since last know position
        val currentDate = System.currentTimeMillis()
        // Elapsed seconds times the walking speed: 2 s since the last point gives 1.9 m.
        var walkedDistance =
            ((currentDate - lastPointOnRoute!!.timestamp) / 1000.0) * WALKING_SPEED

        // Starts at the node holding the last point. nodeIndex counts every remaining node, so
        // only the first remaining node is treated as partly walked.
        val remainingNodes = nodeList.subList(lastPointOnRoute!!.index, nodeList.size)
        Log.d("Route", "calculateTransitionalPoint: remaining nodes in route: ${remainingNodes.size}")
        var nodeIndex = -1
        for (node in remainingNodes) {
            nodeIndex++

            val otherPointFeature = node.lineStringFeatureTo
            otherPointFeature?.let { feature ->
                val line = feature.geometry() as LineString

                val remainingLineString = if (nodeIndex == 0) {
                    // First node of remaining is usually the current node line string part that
                    // does not exist yet. If we ares ue existing part may be incorrect because
                    // we may split the pathline to some other distance and our position may be other
                    // so we need to use current position and line end coords as the starting position
                    if (TurfMeasurement.distance(lastPointOnRoute!!.position, line.coordinates().last(), TurfConstants.UNIT_METERS) < 0.1) {
                        LineString.fromLngLats(listOf(lastPointOnRoute!!.position, line.coordinates().last()))
                    } else TurfMisc.lineSlice(lastPointOnRoute!!.position, line.coordinates().last(), line)

                } else line

                val strLength = TurfMeasurement.length(
                    remainingLineString,
                    TurfConstants.UNIT_METERS
                )

                Log.d("Route", "calculateTransitionalPoint: remaining length: $strLength walked distance: $walkedDistance")
                // Consumes lines in order. If a line is longer than the distance left, the point
                // lies that far along it. Otherwise its length is subtracted and the next line is
                // tried. On the final node the point stops at the line's end. For example, 1.9 m
                // walked with 1.2 m left on the current line gives a point 0.7 m into the next
                // line.
                if (node == remainingNodes.last() || strLength > walkedDistance) {
                    val point = if (strLength > walkedDistance) {
                        // TODO: is here possible to get invalid situation with negative walk distance value?
                        TurfMeasurement.along(remainingLineString, walkedDistance, "meters")
                    } else remainingLineString.coordinates().last()

                    Log.d("Route", "found point")

                    // Distance and bearing are copied from the previous point. The index is the
                    // first node equal to the matched one.
                    return RouteNearestPoint(
                        distance = lastPointOnRoute!!.distance,
                        index = nodeList.indexOf(node),
                        position = point,
                        bearing = lastPointOnRoute!!.bearing,
                        timestamp = System.currentTimeMillis()
                    ).apply {
                        this@Route.lastPointOnRoute = this
                    }
                } else walkedDistance -= strLength
            }
        }

        // Reached only when none of the remaining nodes has a line.
        return null
    }

    /**
     * Bearing in degrees from the given node to this one; both features must have Point geometry.
     */
    private fun Feature.getBearingFromLastPoint(pointFeatureA: Feature): Double {
        val pointA = pointFeatureA.geometry() as Point
        val pointB =
            this.geometry() as Point // TODO: fix this! this feature is PointFeature only so forced cast is OK for now
        return TurfMeasurement.bearing(pointA, pointB)
    }

    /**
     * The first and last steps are START and FINISH. A stairs, escalator or elevator node is UP or
     * DOWN by comparing its level with the next node, checked before EXIT, which applies when the
     * previous node's level differs. Otherwise the turn angle runs from the incoming to the
     * outgoing bearing, normalized into -180 to 180 degrees. For example, an incoming bearing of
     * 170 and an outgoing one of -100 give -270, which becomes 90.
     */
    private fun Feature.getDirection(index: Int, routeStepList: List<RouteStep>): RouteStepDirection {
        if (index == 0) return RouteStepDirection.START
        if (index == routeStepList.lastIndex) return RouteStepDirection.FINISH

        val a = routeStepList[index - 1].node
        val b = routeStepList[index].node // this
        val c = routeStepList[index + 1].node

        val type = if (this.properties()!!.has("type")) this.properties()!!.get("type").asString else ""
        if (type == "elevator" && b.getLevel() > c.getLevel()) return RouteStepDirection.DOWN_ELEVATOR
        if (type == "escalator" && b.getLevel() > c.getLevel()) return RouteStepDirection.DOWN_ESCALATOR
        if (type == "staircase" && b.getLevel() > c.getLevel()) return RouteStepDirection.DOWN_STAIRS

        if (type == "elevator" && b.getLevel() < c.getLevel()) return RouteStepDirection.UP_ELEVATOR
        if (type == "escalator" && b.getLevel() < c.getLevel()) return RouteStepDirection.UP_ESCALATOR
        if (type == "staircase" && b.getLevel() < c.getLevel()) return RouteStepDirection.UP_STAIRS

        if (type == "elevator" && a.getLevel() != b.getLevel()) return RouteStepDirection.EXIT_ELEVATOR
        if (type == "escalator" && a.getLevel() != b.getLevel()) return RouteStepDirection.EXIT_ESCALATOR
        if (type == "staircase" && a.getLevel() != b.getLevel()) return RouteStepDirection.EXIT_STAIRS

        val pathToB = (routeStepList[index].pathToNode?.geometry() as LineString?)?.coordinates()
        val pathToC = (routeStepList[index + 1].pathToNode?.geometry() as LineString?)?.coordinates()

        // Uses the path points next to this node, so the bearings follow the actual path, and
        // falls back to the neighbouring nodes when a path is missing. pathToB needs at least two
        // coordinates.
        val aPoint = pathToB?.get(pathToB.size - 2)
        val cPoint = pathToC?.get(1)

        // TODO: we should prettify this, use only variables without replacing in all places if
        // TODO: possible coordinates are present or not for most accurate results
        val aBearing = TurfMeasurement.bearing(aPoint ?: a.geometry() as Point, b.geometry() as Point)
        val cBearing = TurfMeasurement.bearing(b.geometry() as Point, cPoint ?: c.geometry() as Point)

        var angle = cBearing - aBearing
        if (angle > 180.0) {
            angle -= 360.0
        } else if (angle < -180.0) {
            angle += 360.0
        }

        return angle.degreesToStepDirection()
    }

    /**
     * Uses the same three type values as getDirection. A feature with null properties throws.
     */
    private fun Feature.isFeatureLevelChanger(): Boolean {
        val feature = this
        return if (feature.properties()!!.has("type")) {
            val type = feature.properties()!!.get("type").asString
            type == "elevator" || type == "escalator" || type == "staircase"
        } else false
    }
}
