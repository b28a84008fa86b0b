/*
 * Simulates a user walking a Route by feeding synthetic positions and levels into ProximiioMapbox
 * from a Handler. onRouteStarted saves the real location and levels, then schedules eventRunnable.
 * On each run, eventRunnable pushes one position or one level change and asks getNext for the
 * following step, until the route runs out. During a run the update* methods substitute the
 * simulated values for real ones. onFinished is reached at the route's end or on a route-end
 * navigation update, and it restores the saved values after a pause.
 */
package io.prinedex.mapbox.util

import android.location.Location
import android.os.Handler
import android.util.Log
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.turf.TurfMeasurement
import io.prinedex.mapbox.library.ProximiioMapbox
import io.prinedex.mapbox.library.Route
import io.prinedex.mapbox.library.RouteUpdateType

private const val TAG = "RouteSimulationPlayer"
private const val STEP_LENGTH_M = 0.45
/**
 * Together with STEP_LENGTH_M this plays the route at 0.45 m per 0.37 s, roughly 1.2 m/s.
 */
private const val EVENT_INTERVAL_STEP_MS = 370L
/**
 * Used after each one-level change, and also before the first change when the next step lies on
 * another level.
 */
private const val EVENT_INTERVAL_LEVELCHANGE_MS = 3000L
private const val EVENT_INTERVAL_END_MS = 3000L

class RouteSimulationPlayer(private var proximiioMapbox: ProximiioMapbox) {
    /**
     * Built without a Looper argument, so it binds to the constructing thread's Looper and every
     * runnable here runs on that thread.
     */
    private val handler = Handler()
    private var backupUserLocation: Location? = null
    private var backupUserLevel: Int = 0
    private var backupDisplayLevel: Int = 0
    private var inProgress: Boolean = false
    private var enabled = false
    private var routeSimulationCallback: RouteSimulationCallback? = null
    /**
     * Null before a run's first event, which then places the user at the first node.
     */
    private var currentStep: Result? = null
    private var route: Route? = null
    private var currentLocation: Location? = null
    private var currentLevel: Int = 0
    private var currentIndex: Int = 0
    private var completedDistance: Double = 0.0

    /*
     * Plays one simulation event: the first event places the user at the route start,
     * a level difference is walked one level per event, otherwise the user advances
     * to the current step's location.
     */
    private val eventRunnable = Runnable {
        var newLevel = false
        if (currentStep == null) {
            currentLevel = route!!.nodeList[0].level
            currentIndex = 0
            currentLocation = route!!.nodeList[0].coordinates.toLocation()
            proximiioMapbox.updateDisplayLevel(currentLevel)
            proximiioMapbox.updateUserLevel(currentLevel)
            Log.d(TAG, "event: initial setup")
        } else if (currentStep!!.level != currentLevel) {
            // The level moves one step per event toward the target while the location stays put,
            // so going from level 0 to 2 takes two events 3 s apart.
            val dir = if ((currentStep!!.level - currentLevel) < 0) -1 else 1
            currentLevel += dir
            newLevel = true
            proximiioMapbox.updateDisplayLevel(currentLevel)
            proximiioMapbox.updateUserLevel(currentLevel)
            Log.d(TAG, "event: level change")
        } else {
            currentLocation = currentStep!!.location
            currentIndex = currentStep!!.index
            proximiioMapbox.updateDisplayLevel(currentLevel)
            proximiioMapbox.updateUserLevel(currentLevel)
            Log.d(TAG, "event: advance")
        }

        proximiioMapbox.updateUserLocation(currentLocation)
        // Called after every kind of event, level changes included, so each event also advances
        // the walked distance by STEP_LENGTH_M.
        currentStep = getNext()

        if (currentStep == null) {
            onFinished()
        } else {
            if (newLevel) {
                replayScheduleNext(EVENT_INTERVAL_LEVELCHANGE_MS)
            } else {
                if (currentStep!!.level == currentLevel) {
                    replayScheduleNext(EVENT_INTERVAL_STEP_MS)
                } else {
                    replayScheduleNext(EVENT_INTERVAL_LEVELCHANGE_MS)
                }
            }
        }

        // false marks a mid-route update; onFinishedRunnable later sends true with the saved real
        // location.
        routeSimulationCallback?.update(currentIndex, currentLocation, false)
    }

    private val onFinishedRunnable = Runnable {
        inProgress = false
        proximiioMapbox.updateUserLocation(backupUserLocation)
        proximiioMapbox.updateUserLevel(backupUserLevel)
        proximiioMapbox.updateDisplayLevel(backupDisplayLevel)
        routeSimulationCallback?.update(currentIndex, backupUserLocation, true)
    }

    fun setEnabled(enabled: Boolean, callback: RouteSimulationCallback?) {
        this.enabled = enabled
        this.routeSimulationCallback = callback
    }

    /**
     * Ignored unless setEnabled turned the player on; pending events or restores from an earlier
     * run are cancelled before the new one starts.
     */
    fun onRouteStarted(simulationRoute: Route) {
        if (!enabled) return

        backupUserLocation = proximiioMapbox.userLocation
        backupUserLevel = proximiioMapbox.userLevel
        backupDisplayLevel = proximiioMapbox.displayLevel
        completedDistance = 0.0
        currentStep = null
        inProgress = true
        this.route = simulationRoute

        handler.removeCallbacks(eventRunnable)
        handler.removeCallbacks(onFinishedRunnable)
        replayScheduleNext(0)
        Log.d(TAG, "Starting route")
    }

    /**
     * The simulated position replaces real updates only once a run's first event has set one.
     */
    fun updateUserLocation(newLocation: Location?): Location? {
        return if (inProgress && currentLocation != null) currentLocation else newLocation
    }

    fun updateUserLevel(newLevel: Int): Int {
        return if (inProgress) currentLevel else newLevel
    }

    fun updateDisplayLevel(newLevel: Int): Int {
        return if (inProgress) currentLevel else newLevel
    }

    fun onNavigationUpdate(routeUpdateType: RouteUpdateType) {
        if (routeUpdateType.isRouteEnd()) {
            onFinished()
        }
    }

    /**
     * The restore is delayed so the final simulated position stays shown for
     * EVENT_INTERVAL_END_MS.
     */
    private fun onFinished() {
        if (!enabled) return
        handler.removeCallbacks(eventRunnable)
        handler.postDelayed(onFinishedRunnable, EVENT_INTERVAL_END_MS)
    }

    private fun replayScheduleNext(delay: Long) {
        handler.removeCallbacks(eventRunnable)
        handler.postDelayed(eventRunnable, delay)
    }

    /**
     * Finds the first node whose running total of segment lengths reaches the walked distance,
     * then places the point that far into that node's segment. For example, with segments of 1.0
     * and 2.0 m and 1.35 m walked, the totals are 1.0 then 3.0, so the point is 2.0 - (3.0 - 1.35)
     * = 0.35 m along the second segment.
     */
    fun getNext(): Result? {
        completedDistance += STEP_LENGTH_M
        Log.d(TAG, "Step: completed distance $completedDistance")
        var distanceProcessed = 0.0
        // Nodes without lineStringFeatureTo add no length and are never chosen. find stops at the
        // match, so distanceProcessed ends as the total through nextNode; the result is null once
        // the route is used up.
        val nextNode = route!!.nodeList.find { routeNode ->
            distanceProcessed += if (routeNode.lineStringFeatureTo != null)
                routeNode.distanceFromLastNode else 0.0
            if (completedDistance <= distanceProcessed && routeNode.lineStringFeatureTo != null) {
                return@find true
            } else {
                return@find false
            }
        } ?: return null
        Log.d(TAG, "Step: node index " + route!!.nodeList.indexOf(nextNode))

        val subStepLineStringFeature = nextNode.lineStringFeatureTo!!
        val subStepLineString = (subStepLineStringFeature.geometry()!! as LineString)
        val subStepDistanceRemaining = nextNode.distanceFromLastNode - (distanceProcessed - completedDistance)
        val distanceAlong = TurfMeasurement.along(subStepLineString, subStepDistanceRemaining, "meters")

        return Result(distanceAlong.toLocation(), nextNode.level, route!!.nodeList.indexOf(nextNode))
    }

    data class Result(val location: Location, val level: Int, val index: Int)

    private fun Point.toLocation(): Location {
        return Location("").apply {
            latitude = this@toLocation.latitude()
            longitude = this@toLocation.longitude()
        }
    }
}
