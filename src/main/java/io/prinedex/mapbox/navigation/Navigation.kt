/*
 * Coordinates route navigation. Route searches go through Router on background coroutines, and the
 * result is checked on the main dispatcher. The route is then previewed or started, with the
 * completed and remaining path drawn through NavigationMapboxPathManager. Instructions, TTS and
 * listener callbacks are delegated to Guidance. After a route starts, updateUserLocation snaps
 * each location fix to the nearest route node, detects arrival, or starts a reroute through
 * routeFind when the user strays past the reroute threshold. The fields route, location, level and
 * the routeCalculating, routeStarted and routePreview flags are shared by all these paths.
 * routeCalculating is the guard that allows only one routeFind search at a time. Each routeFind
 * search is also written to a local wayfinding log database.
 */
package io.prinedex.mapbox.navigation

import android.content.Context
import android.location.Location
import android.speech.tts.TextToSpeech
import android.util.Log

import com.mapbox.geojson.Geometry
import com.mapbox.geojson.MultiPolygon
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.turf.TurfJoins

import io.prinedex.mapbox.data.database.ProximiioDatabase
import io.prinedex.mapbox.data.database.WayfindingLog
import io.prinedex.mapbox.data.model.Campus
import io.prinedex.mapbox.data.model.Feature
import io.prinedex.mapbox.data.model.GuidanceTranslation
import io.prinedex.mapbox.library.NavigationInterface
import io.prinedex.mapbox.library.ProximiioFeatureType
import io.prinedex.mapbox.library.Route
import io.prinedex.mapbox.library.RouteCallback
import io.prinedex.mapbox.library.RouteConfiguration
import io.prinedex.mapbox.library.RouteUpdateType
import io.prinedex.mapbox.library.UnitConversion
import io.prinedex.mapbox.navigation.router.Router
import io.prinedex.mapbox.navigation.router.RouteStep

import kotlin.coroutines.CoroutineContext
import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.newFixedThreadPoolContext
import kotlinx.coroutines.withContext

/**
 * Implements CoroutineScope with Dispatchers.Default, so the bare launch calls in routeFind and
 * logRouteSearch run on the default pool. authToken and customOSRMHost are only handed to Router.
 */
class Navigation(internal val context: Context,
                 private val routeStartedCallback: OnRouteStartedCallback,
                 private val onRouteUpdate: OnRouteUpdate,
                 authToken: String,
                 customOSRMHost: String? = null) : NavigationInterface, CoroutineScope {

    /**
     * The listener is passed to Guidance when it is built; Navigation itself never calls
     * routeUpdate.
     */
    interface OnRouteUpdate {
        fun routeUpdate(routeUpdateType: RouteUpdateType)
    }

    /**
     * Called from routeStart after Guidance has been told about the route. Reroutes started from
     * updateUserLocation pass through routeStart too, so it fires for those as well.
     */
    interface OnRouteStartedCallback {
        fun routeStarted(route: Route)
    }

    /**
     * Built with the same onRouteUpdate listener the caller supplied.
     */
    internal var guidance: Guidance = Guidance(context, onRouteUpdate)

    /**
     * Calling update with two empty lists is how every clearing path in this class erases the
     * drawn route.
     */
    internal val mapboxManager = NavigationMapboxPathManager()

    /**
     * Class for handling route functionality
     */
    private var router: Router = Router(context, authToken, customOSRMHost)

    /**
     * Job of the current route search
     */
    private var wayfindingJob: Job? = null

    /**
     * List of features used in calculations
     */
    internal var featureList: List<Feature> = listOf()

    /**
     * Callback for route calculation events
     */
    private var callback: RouteCallback? = null

    /**
     * Current route object
     */
    internal var route: Route? = null

    /**
     * Route calculation in progress
     */
    internal var routeCalculating = false

    /**
     * Route has been started
     */
    private var routeStarted = false

    /**
     * Route preview shown
     */
    private var routePreview = false

    /**
     * Last location of the user on the route
     */
    private var routeLastLocation: Point? = null

    /**
     * Last index of the route detected while navigating the route
     */
    private var routeLastNodeIndex = 0

    /**
     * Threshold of distance to find route finished
     */
    private var routeFinishThreshold = 1.5

    /**
     * Controls if reroutes are allowed or not
     */
    internal var routeRerouteEnabled = true

    /**
     * Threshold of distance to trigger reroute
     */
    private var routeRerouteThreshold = 5.0

    /**
     * Current user location level
     */
    private var level = 0

    /**
     * Threshold of distance to allow snapping user location to route
     */
    private var routeSnappingThreshold = 5.0

    /**
     * Enabled / Disabled snapping user location to route
     */
    private var routeSnappingEnabled = true

    /**
     * Route path fix distance in meters
     */
    private var routePathFixDistance = 1.0

    /**
     * Lifecycle calls are forwarded to Guidance; Navigation keeps no lifecycle state of its own.
     */
    fun onStart() {
        guidance.onStart()
    }

    fun onStop() {
        guidance.onStop()
    }

    private var routeCalculationJob = Job()

    /**
     * Uses its own four-thread pool and is used only by routeCalculate. Those searches are
     * independent of wayfindingJob, and routeCancel does not cancel them.
     */
    private var routeCalculationScope =
        CoroutineScope(newFixedThreadPoolContext(
            nThreads = 4,
            name = "routeCalculationScope"
        ))

    /**
     * Default dispatcher for routeFind's search job and for logRouteSearch.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default

    /**
     * The finish distance is never smaller than Guidance's immediate-step threshold. For example,
     * a finish threshold of 1.5 and an immediate threshold of 3.0 give 3.0.
     */
    private fun getRouteFinishThreshold(): Double {
        return max(routeFinishThreshold, guidance.stepImmediateThreshold)
    }

    /**
     * With snapping on, the larger threshold wins. With the defaults of 5.0 and 5.0 the result is
     * 5.0; a snapping threshold of 8.0 moves rerouting out to 8.0 m. This value also bounds how
     * far a non-OSRM route may start from the requested start.
     */
    internal fun getRouteRerouteThreshold(): Double {
        return if (routeSnappingEnabled) {
            max(routeRerouteThreshold, routeSnappingThreshold)
        } else {
            routeRerouteThreshold
        }
    }

    /**
     * Latest fix received. It is stored even while no route is active, so routePreview and
     * routeStart can use it.
     */
    private var location: Location? = null

    /**
     * Besides Guidance, this value also feeds getRouteFinishThreshold.
     */
    override fun setStepImmediateThreshold(thresholdInMeters: Double) {
        guidance.stepImmediateThreshold = thresholdInMeters
    }

    override fun setStepPreparationThreshold(thresholdInMeters: Double) {
        guidance.stepPreparationThreshold = thresholdInMeters
    }

    /**
     * Sets the threshold (in meters) when the route is finished
     */
    override fun setRouteFinishThreshold(thresholdInMeters: Double) {
        // The effective value is the maximum of this and the immediate-step threshold.
        routeFinishThreshold = thresholdInMeters
    }

    fun setRerouteEnabled(enabled: Boolean) {
        // Disabling this stops off-route rerouting in updateUserLocation and the start-distance
        // check in routeFind.
        routeRerouteEnabled = enabled
    }

    /**
     * Sets the distance threshold when rerouting happens
     */
    fun setRerouteThreshold(thresholdInMeters: Double) {
        // The effective value can be raised by the snapping threshold, see
        // getRouteRerouteThreshold.
        routeRerouteThreshold = thresholdInMeters
    }

    /**
     * Sets snapping user to route
     * If user is within a given threshold from the route when the route is being updated,
     * the user is snapped to the route.
     */
    override fun setUserLocationToRouteSnappingEnabled(enabled: Boolean) {
        // Within this class the flag only decides whether the snapping threshold takes part in
        // getRouteRerouteThreshold.
        routeSnappingEnabled = enabled
    }

    /**
     * Sets threshold for snapping exterior user location to routes.
     * If user is within threshold the user location is snapped to the closest route.
     */
    override fun setUserLocationToRouteSnappingThreshold(thresholdInMeters: Double) {
        // Read only by getRouteRerouteThreshold, and only while snapping is enabled.
        routeSnappingThreshold = thresholdInMeters
    }

    fun setRoutePathFixDistance(distanceInMeters: Double) {
        routePathFixDistance = distanceInMeters
    }

    fun setMapboxMap(mapboxMap: MapboxMap) {
        // The map reference lives on the path manager; onMapDestroy sets it back to null.
        mapboxManager.mapboxMap = mapboxMap
    }

    fun onTranslationUpdated(translation: GuidanceTranslation) {
        guidance.onTranslationUpdated(translation)
    }

    fun onMapDestroy() {
        mapboxManager.mapboxMap = null
    }

    override fun setUnitConversion(conversion: UnitConversion) {
        guidance.setUnitConversion(conversion)
    }

    fun updateFeatureList(featureList: List<Feature>) {
        // A local copy is kept for the container lookup in logRouteSearch. The same list is passed
        // to Guidance and to Router.
        this.featureList = featureList
        guidance.updateFeatureList(featureList)
        router.updateFeatureList(featureList)
    }

    fun updateCampusList(campustList: List<Campus>) {
        // Campuses are used only by Router.
        router.updateCampusList(campustList)
    }

    /**
     * These hazard, segment, decision, landmark and TTS settings go straight to Guidance with no
     * state kept here.
     */
    override fun hazardCallback(callback: NavigationInterface.HazardCallback?) {
        guidance.hazardCallback(callback)
    }

    override fun ttsHazardAlert(enabled: Boolean, metadataKeys: List<Int>) {
        guidance.ttsHazardAlert(enabled, metadataKeys)
    }

    override fun segmentCallback(callback: NavigationInterface.SegmentCallback?) {
        guidance.segmentCallback(callback)
    }

    override fun decisionCallback(callback: NavigationInterface.DecisionCallback?) {
        guidance.decisionCallback(callback)
    }

    override fun ttsSegmentAlert(enterEnabled: Boolean, exitEnabled: Boolean, metadataKeys: List<Int>) {
        guidance.ttsSegmentAlert(enterEnabled, exitEnabled, metadataKeys)
    }

    override fun ttsDecisionAlert(enabled: Boolean, metadataKeys: List<Int>) {
        guidance.ttsDecisionAlert(enabled, metadataKeys)
    }

    override fun ttsLevelChangerMetadataKeys(metadataKeys: List<Int>) {
        guidance.ttsLevelChangerMetadataKeys(metadataKeys)
    }

    override fun ttsHeadingCorrectionThresholds(thresholdMeters: Double, thresholdDegrees: Double) {
        guidance.ttsHeadingCorrectionThresholds(thresholdMeters, thresholdDegrees)
    }

    override fun ttsLandmarkAlert(enabled: Boolean, metadataKeys: List<Int>) {
        guidance.ttsLandmarkAlert(enabled, metadataKeys)
    }

    override fun landmarksCallback(callback: NavigationInterface.LandmarkCallback?) {
        guidance.landmarkCallback(callback)
    }

    fun levelOverrideMap(map: Map<Int, Int>?) {
        guidance.levelOverrideMap(map)
    }

    /**
     * Forwards to Guidance's destinationMetadataKeys, which has a different name.
     */
    fun ttsDestinationMetadataKeys(metadataKeys: List<Int>) {
        guidance.destinationMetadataKeys(metadataKeys)
    }

    override fun ttsEnable(tts: TextToSpeech) {
        guidance.ttsEnable(tts)
    }

    override fun ttsDisable() {
        guidance.ttsDisable()
    }


    override fun ttsHeadingCorrectionEnabled(enabled: Boolean) {
        guidance.ttsHeadingCorrectionEnabled(enabled)
    }

    override fun ttsRepeatLastInstruction() {
        guidance.ttsRepeatLastInstruction()
    }

    override fun ttsReassuranceInstructionEnabled(enabled: Boolean) {
        guidance.ttsReassuranceInstructionEnabled(enabled)
    }

    override fun ttsReassuranceInstructionDistance(distance: Double) {
        guidance.ttsReassuranceInstructionDistance(distance)
    }

    /**
     * Calculates a route without starting or previewing it
     *
     * @param routeConfiguration Configuration of the requested route
     * @param callback Interface for receiving the calculated route or an error
     */
    fun routeCalculate(routeConfiguration: RouteConfiguration, callback: RouteCallback) {
                // Runs on the four-thread pool and never touches route, the flags or the map, so
                // it can run alongside routeFind. Static instructions are generated before the
                // callback, and the callback always runs on the main thread.
                routeCalculationScope.launch {
                val result = router.findRoute(routeConfiguration)
                if (result.route != null) {
                    guidance.generateStaticRouteInstructions(result.route)
                }

                withContext(Dispatchers.Main) {
                    when {
                        // An error takes precedence even when a route is also present, and it is
                        // reported with an empty message string.
                        result.error != null -> callback.routeEvent(result.error, "")
                        result.route != null -> callback.onRoute(result.route)
                        else -> error("")
                    }
                }
            }
    }

    /**
     * Finds a route and optionally starts or previews it
     *
     * @param routeConfiguration Configuration of the requested route
     * @param previewRoute Show route preview once the route is found
     * @param startRoute Start the route once it is found
     * @param routeCallback Interface for receiving route calculation events
     * @param isReroute Whether this search is a reroute
     */
    fun routeFind(routeConfiguration: RouteConfiguration, previewRoute: Boolean, startRoute: Boolean, routeCallback: RouteCallback?, isReroute: Boolean = false) {
        Log.d("NAVIGATION_LOOP", "Navigation starting calculation")

        // While a search is in flight, new calls are dropped, including reroutes from
        // updateUserLocation. The earlier callback stays in place.
        if (routeCalculating) {
            return
        } else {
            // Guidance gets the callback before onRouteCalculating so it can report to that
            // callback.
            guidance.routeCallback = routeCallback
            guidance.onRouteCalculating()
        }

        this.callback = routeCallback

        routeCalculating = true
        // Clearing these flags means updateUserLocation only stores fixes until the search
        // finishes.
        routeStarted = false
        routePreview = false

        // Any earlier search job is cancelled before it is replaced.
        wayfindingJob?.cancel()
        wayfindingJob = launch {
            val result = router.findRoute(routeConfiguration)

            when {
                // On error the flag is reset, Guidance receives the error type, and the drawn path
                // is cleared.
                result.error != null -> {
                    withContext(Dispatchers.Main) {
                        routeCalculating = false

                        guidance.onRouteUpdateEvent(result.error)

                        mapboxManager.update(listOf(), listOf())
                    }
                }
                result.route != null -> {
                    val foundRoute: Route = result.route

                    // Instructions are generated on the background dispatcher, before the route is
                    // published on the main thread.
                    guidance.generateStaticRouteInstructions(foundRoute)

                    // Logging is launched as its own coroutine and does not delay the result.
                    logRouteSearch(routeConfiguration, foundRoute, isReroute)

                    withContext(Dispatchers.Main) {
                        route = foundRoute

                        // An empty node list is reported as ROUTE_NOT_FOUND. clearRouteData sets
                        // route to null, so onRoute below is skipped.
                        if (route?.nodeList?.isEmpty() == true) {
                            guidance.onRouteUpdateEvent(RouteUpdateType.ROUTE_NOT_FOUND)

                            clearRouteData()
                        } else {
                            // The source of the first node decides whether the route counts as an
                            // OSRM route.
                            val routeFoundFromOSRM = route?.nodeList?.first()?.source == RouteStep.RouteStepSource.OSRM

                            val routeNodeCoordinates = route!!.nodeList.first().coordinates
                            val startPoint: com.mapbox.geojson.Feature = routeConfiguration.start!!
                            val routeStartDistance = routeNodeCoordinates.pointToPointDistance(startPoint.geometry() as Point)

                            // Example with a threshold of 5.0: a first node 3 m from the start
                            // counts as start-relative, while one 7 m away does not. OSRM routes
                            // are never start-relative but skip this check.
                            val routeIsStartRelative = !routeFoundFromOSRM && routeStartDistance <= getRouteRerouteThreshold()

                            // Non-OSRM routes must begin near the requested start when rerouting is enabled
                            if (routeRerouteEnabled && !routeFoundFromOSRM && !routeIsStartRelative) {
                                routeCalculating = false

                                guidance.onRouteUpdateEvent(RouteUpdateType.ROUTE_NOT_FOUND)

                                // clearRouteData nulls route, so the callback below is not invoked
                                // for a rejected route.
                                clearRouteData()
                            } else {
                                // The flag must be cleared before routeStart, because
                                // updateUserLocation only snaps when no calculation is running.
                                routeCalculating = false

                                // Starting takes priority over previewing. With neither flag set,
                                // the route is kept for a later routeStart() or routePreview().
                                if (startRoute) {
                                    routeStart()
                                } else if (previewRoute) {
                                    routePreview()
                                }
                            }
                        }

                        // Runs only for a route that survived the checks, after it has been
                        // started or previewed.
                        route?.let { routeCallback?.onRoute(it) }
                    }
                }
                else -> {
                    withContext(Dispatchers.Main) {
                        routeCalculating = false

                        mapboxManager.update(listOf(), listOf())

                        // Reaching this branch throws on the main thread after the map is cleared.
                        error("Route is null, but no error was returned!")
                    }
                }
            }
        }
    }

    /**
     * Sets the preview flag even when no location is known, but returns false in that case. The
     * whole route from the nearest node is drawn as remaining, and nothing as completed. When no
     * node is found on the current level, drawing starts from node 0 at the user's own position.
     */
    override fun routePreview(): Boolean {
        if (!routeStarted && route != null) {
            Log.d("Navigation", "route: previewed")
            routePreview = true

            if (location == null) {
                return false
            } else {
                Log.d("Navigation", "preview / location: ${location?.toPoint()}")
                val route = route!!
                val point = route.closestNode(location!!, level)

                Log.d("Navigation", "preview / point on route: ${point?.position}")

                val index = point?.index ?: 0

                val position: Point = point?.position ?: location!!.toPoint()
                val completedRoute: List<com.mapbox.geojson.Feature> = listOf()
                val remainingRoute: List<com.mapbox.geojson.Feature> = route.lineStringFrom(index, position)

                Log.d("Navigation", "completed route ${completedRoute.size} remaining route ${remainingRoute.size}")

                mapboxManager.update(completedRoute, remainingRoute)

                return true
            }
        } else {
            return false
        }
    }

    /**
     * Only Guidance's callback is replaced here. The callback field used for reroutes keeps the
     * value from the last routeFind.
     */
    fun routeStart(route: Route, routeCallback: RouteCallback?): Boolean {
        Log.d("Navigation", "route: start")
        guidance.routeCallback = routeCallback

        this.route = route

        return routeStart()
    }

    /**
     * Resets progress, notifies Guidance and then the started listener, then processes a location
     * at once so the first snap and draw happen immediately. routeStarted is set first so that
     * updateUserLocation takes the navigation path.
     */
    override fun routeStart(): Boolean {
        Log.d("Navigation", "route: start")
        val route = route

        return if (route != null) {
            routeStarted = true
            routeLastNodeIndex = 0
            routeLastLocation = null

            guidance.onRouteStarted(route)

            routeStartedCallback.routeStarted(route)

            // Without a known user location, the route start is used instead
            val startLocation = route.nodeList.first().coordinates.toLocation()

            updateUserLocation(location ?: startLocation)

            Log.d("Navigation", "route: starting")
            true
        } else {
            false
        }
    }

    /**
     * Returns the location it was given, not the snapped one. During an active route a null
     * location changes nothing and null is returned.
     */
    override fun updateUserLocation(location: Location?): Location? {
        // route functionality is not enabled
        // or route is still being calculated
        if (!routeStarted || routeCalculating || route == null) {
            this.location = location
        } else if (location != null) {
            if (route != null) {
                val route = route!!

                // closestNode uses the current level; it returns null when no node qualifies.
                val nearestRoutePoint = route.closestNode(location, level)

                Log.d("Navigation", "route snapping distance: ${nearestRoutePoint?.distance}")

                if (nearestRoutePoint == null) {
                    // Check if route finished
                    if (isRouteFinished(Route.RouteNearestPoint(0.0, 0, location.toPoint(), 0.0, 0L))) {
                        Log.d("Navigation", "route: update - route is finished")
                        clearRouteData()

                        guidance.onRouteFinished()

                        return null
                    }
                }

                // Example with a threshold of 5.0: a nearest distance of 6.2 m triggers a reroute.
                // With rerouting disabled and no nearest node, the fix is only stored.
                if (routeRerouteEnabled && (nearestRoutePoint == null || nearestRoutePoint.distance > getRouteRerouteThreshold())) {
                    // Too far from path, recalculate

                    Log.d("Navigation", "route: update - forced recalculating")

                    val destination = route.destination
                    val current = com.mapbox.geojson.Feature.fromGeometry(location.toPoint())

                    current.setLevel(level)

                    // Counts the waypoint nodes before the last snapped index. For example, index
                    // 12 with waypoints at nodes 4 and 9 gives 2.
                    val remainingWaypoints = route.nodeList.subList(0, routeLastNodeIndex).filter { it.isWaypoint }

                    val configuration = route.configuration.getUpdatedConfig(current, remainingWaypoints.count())

                        // The new search uses this.callback, starts the route automatically, and
                        // is flagged as a reroute. Further off-route fixes are ignored by
                        // routeFind's guard until it completes.
                        routeFind(configuration, false, true, callback, true)
                } else if (nearestRoutePoint != null) {
                    // Progress is recorded before the finish check, so it reflects the last
                    // snapped position.
                    routeLastNodeIndex = nearestRoutePoint.index
                    routeLastLocation = nearestRoutePoint.position

                    if (isRouteFinished(nearestRoutePoint)) {
                        Log.d("Navigation", "route: update - route is finished")
                        clearRouteData()

                        guidance.onRouteFinished()
                    } else {
                        Log.d("Navigation", "route: update - snapping")

                        // The route is split at the snapped position. Guidance receives both the
                        // snapped location and the raw one.
                        val completedRoute: List<com.mapbox.geojson.Feature> = route.lineStringUntil(nearestRoutePoint.index, nearestRoutePoint.position)
                        val remainingRoute: List<com.mapbox.geojson.Feature> = route.lineStringFrom(nearestRoutePoint.index, nearestRoutePoint.position)

                        Log.d("Navigation", "completed route ${completedRoute.size} remaining route ${remainingRoute.size}")

                        mapboxManager.update(completedRoute, remainingRoute)

                        guidance.onRouteUpdate(nearestRoutePoint.index, nearestRoutePoint.position.toLocation(), location)
                    }
                }

                // Stored only after processing, so during this call the field still holds the
                // previous fix.
                this.location = location
            } else {
                this.location = location
            }
        }

        return location
    }

    /**
     * Updates the user location level
     *
     * @param level Level of the user location
     */
    override fun updateUserLevel(level: Int) {
        // Used by closestNode and for the reroute start feature; it is not forwarded to Guidance.
        this.level = level
    }

    /**
     * Cancels route
     *
     * If route is currently being calculated this method cancels the calculation
     */
    override fun routeCancel() {
        // The search is cancelled even when no route exists yet. routeCalculating is reset
        // so later searches can run.
        wayfindingJob?.cancel()
        routeCalculating = false

        // Without a route, the search is stopped but Guidance gets no cancel event.
        if (route == null) {
            return
        }

        clearRouteData()

        guidance.onRouteCanceled()
    }

    /**
     * Does not cancel wayfindingJob or reset routeLastNodeIndex; routeStart resets the index.
     */
    internal fun clearRouteData() {
        route = null

        routeCalculating = false
        routeStarted = false
        routePreview = false

        mapboxManager.update(listOf(), listOf())
    }

    /**
     * Determines whether the route has been finished
     *
     * Verifies that the route finished threshold is passed and the last node on the route has
     * been reached.
     */
    private fun isRouteFinished(nearestPoint: Route.RouteNearestPoint): Boolean {
        // Requires a non-null route. Both conditions must hold. With a 1.5 m threshold, a point
        // snapped to lastNodeWithPathIndex at 1.2 m from the final node is finished, while one at
        // 2 m is not.
        val route = route!!
        return route.lastNodeWithPathIndex == nearestPoint.index && nearestPoint.position.pointToPointDistance(route.nodeList.last().coordinates) <= getRouteFinishThreshold()
    }

    private fun logRouteSearch(configuration: RouteConfiguration, route: Route?, rerouted: Boolean) {
        // Runs on Dispatchers.Default. The start feature must be non-null. Coordinates are stored
        // as longitude then latitude.
        launch(Dispatchers.Default) {
            val startCoordinates: Point = configuration.start!!.geometry() as Point
            val startLatitude: Double = startCoordinates.latitude()
            val startLongitude: Double = startCoordinates.longitude()
            val startLevel: Int = configuration.start!!.getNumberProperty("level").toInt()

            // Destination coordinates stay 0.0 when the destination geometry is not a Point.
            var destinationLatitude = 0.0
            var destinationLongitude = 0.0

            if (configuration.destination.geometry() is Point) {
                destinationLatitude = (configuration.destination.geometry() as Point).latitude()
            }

            if (configuration.destination.geometry() is Point) {
                destinationLongitude = (configuration.destination.geometry() as Point).longitude()
            }

            val destinationLevel = configuration.destination.getLevel()

            val destinationTitle = route?.getDestinationTitle()

            var containerFeature: Feature? = null

            // Picks the SEGMENT feature on the start level whose polygon contains the start point
            // and whose "priority" property is highest. A missing priority counts as 0, and no
            // match leaves the container null.
            if (configuration.start!!.geometry() is Point) {
                containerFeature = featureList.filter {
                    val geometry = it.featureGeometry

                    return@filter it.type == ProximiioFeatureType.SEGMENT
                            && it.level == startLevel
                            && configuration.start!!.geometry() is Point
                            && geometry != null
                            && isPointInsidePolygon(geometry, configuration.start!!.geometry() as Point)
                }.maxByOrNull { it.featureProperties?.get("priority")?.asInt ?: 0 }
            }

            val containerID = containerFeature?.id
            val containerName = containerFeature?.title

            // May be null when the destination feature has no id.
            val destinationID: String? = configuration.destination.id()

            // Route nodes are recorded as longitude, latitude and level, or as an empty list when
            // no route was found.
            val wayfindingLog = WayfindingLog(
                arrayOf(startLongitude, startLatitude),
                startLevel,
                containerID,
                containerName,
                destinationID,
                destinationTitle,
                arrayOf(destinationLongitude, destinationLatitude),
                destinationLevel,
                route != null,
                configuration.wayfindingOptions.avoidBarriers,
                configuration.wayfindingOptions.avoidElevators,
                configuration.wayfindingOptions.avoidEscalators,
                configuration.wayfindingOptions.avoidNarrowPaths,
                configuration.wayfindingOptions.avoidRamps,
                configuration.wayfindingOptions.avoidStaircases,
                configuration.wayfindingOptions.avoidTicketGates,
                rerouted,
                route?.nodeList?.map { arrayOf<Number>(it.coordinates.longitude(), it.coordinates.latitude(), it.level) } ?: emptyList()
            )

            // Database instance is obtained with the application context
            val applicationContext = context.applicationContext

            // The record is inserted, then softClose is called on the database class.
            ProximiioDatabase.getInstance(applicationContext).wayfindingLogDao().insert(wayfindingLog)
            ProximiioDatabase.softClose()
        }
    }

    /**
     * Only Polygon and MultiPolygon geometries can contain the point; any other geometry gives
     * false.
     */
    internal fun isPointInsidePolygon(geometry: Geometry, point: Point): Boolean {
        return geometry is MultiPolygon && TurfJoins.inside(point, geometry) || geometry is Polygon && TurfJoins.inside(point, geometry)
    }
}
