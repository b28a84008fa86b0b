/*
 * Turns a stream of positions into enter and exit events for hazards, segments, decision points
 * and landmarks. updateFeatureList sorts all features into per-type lists, and updateRoute sets
 * the ids that are hidden from the landmark list. Each updateLocation call rebuilds the current
 * set for every type, compares it with the set from the previous call, and then fires the
 * callbacks. Those current lists are the state shared between calls. A feature that is already
 * current stays current until the user is more than exitBufferDistance beyond its range, so small
 * jitter at the edge does not produce repeated enter and exit events.
 */
package io.prinedex.mapbox.navigation

import com.mapbox.geojson.MultiPolygon
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.turf.TurfJoins
import com.mapbox.turf.TurfMeasurement
import io.prinedex.mapbox.data.model.Feature
import io.prinedex.mapbox.library.NavigationInterface
import io.prinedex.mapbox.library.ProximiioFeatureType
import io.prinedex.mapbox.library.Route
import kotlin.math.abs

class GuidanceFeatureManager {

    var decisionCallback: NavigationInterface.DecisionCallback? = null
    var hazardCallback: NavigationInterface.HazardCallback? = null
    var landmarkCallback: NavigationInterface.LandmarkCallback? = null
    var segmentCallback: NavigationInterface.SegmentCallback? = null

    /**
     * Extra distance a feature keeps counting as current after the user passes its range, in the
     * units of pointToPointDistance. For example, with a range of 5 the user enters at a distance
     * of 5 or less and exits only beyond 9.
     */
    private var exitBufferDistance = 4.0

    var decisionList : List<Feature> = listOf()
    var hazardList : List<Feature> = listOf()

    var segmentList : List<Feature> = listOf()

    var levelChangerList : List<Feature> = listOf()


    /**
     * The getter filters on every read, so ids set later by updateRoute take effect without
     * reloading the features.
     */
    var landmarkList : List<Feature>
        get() = filterIgnoredFeatures(rawLandmarkList, ignoredFeatureIdList)
        set(value) {
            rawLandmarkList = value
        }

    private var rawLandmarkList : List<Feature> = listOf()

    private var ignoredFeatureIdList : List<String> = listOf()
    var enteredHazardList : List<Feature> = listOf()
        private set
    var exitedHazardList : List<Feature> = listOf()
        private set
    private var currentHazardList : List<Feature> = listOf()

    var enteredSegmentList : List<Feature> = listOf()
        private set
    var exitedSegmentList : List<Feature> = listOf()
        private set
    private var currentSegmentList : List<Feature> = listOf()

    private val currentSegmentLastLocationMap = HashMap<Feature, Point>()

    var enteredDecisionList : List<Feature> = listOf()
        private set
    var exitedDecisionList : List<Feature> = listOf()
        private set
    private var currentDecisionList : List<Feature> = listOf()

    /**
     * Each landmark is paired with the side it was seen on; exitedLandmarkList keeps only the
     * feature.
     */
    var currentLandmarkList : List<Pair<LandmarkSide, Feature>> = listOf()
    var enteredLandmarkList : List<Pair<LandmarkSide, Feature>> = listOf()
    var exitedLandmarkList : List<Feature> = listOf()

    fun updateFeatureList(featureList: List<Feature>) {
        decisionList = featureList.filter { it.type == ProximiioFeatureType.DECISION_POINT }
        hazardList = featureList.filter { it.type == ProximiioFeatureType.HAZARD }
        levelChangerList = featureList.filter { it.type.isLevelChanger() }
        segmentList = featureList.filter { it.type == ProximiioFeatureType.SEGMENT }
        // Only landmarks with a "range" property are kept, because processLandmarks reads that
        // property without a null check.
        landmarkList = featureList.filter { it.featureProperties?.has("range") == true && it.type == ProximiioFeatureType.LANDMARK}
    }

    fun updateRoute(route: Route) {
        val newIgnoredFeatureList = mutableListOf<String>()
        route.getDestinationId()?.let { newIgnoredFeatureList.add(it) }
        // Level changers on the route, and the destination, are hidden from landmark reporting
        // only; hazards, segments and decisions are not affected.
        val levelChangers = route.nodeList.filter { it.levelChangerId != null }.map { it.levelChangerId!! }
        newIgnoredFeatureList.addAll(levelChangers)
        ignoredFeatureIdList = newIgnoredFeatureList
    }

    fun updateLocation(currentNode: Route.RouteNode, location: Point, level: Int) {
        // All four entered and exited lists are computed before notifyCallbacks runs, so the
        // callbacks see one consistent update.
        processHazards(location, level)
        processSegments(location, level)
        processDecisions(location, level)
        processLandmarks(currentNode, location, level)

        notifyCallbacks()
    }

    fun onGuidanceStop() {
        currentDecisionList = listOf()
        enteredDecisionList = listOf()
        exitedDecisionList = listOf()

        currentHazardList = listOf()
        enteredHazardList = listOf()
        exitedHazardList = listOf()

        currentSegmentList = listOf()
        enteredSegmentList = listOf()
        exitedSegmentList = listOf()

        currentLandmarkList = listOf()
        enteredLandmarkList = listOf()
        exitedLandmarkList = listOf()

        // The entered and exited lists are now empty, so only the landmark callbacks are invoked,
        // and they receive empty lists.
        notifyCallbacks()
    }

    private fun notifyCallbacks() {
        // Hazard, segment and decision events fire once per feature, while landmark callbacks get
        // the whole list on every call, even an empty one.
        enteredHazardList.forEach { hazardCallback?.enteredHazardRange(it) }
        exitedHazardList.forEach { hazardCallback?.exitedHazardRange(it) }
        enteredSegmentList.forEach { segmentCallback?.onSegmentEntered(it) }
        exitedSegmentList.forEach { segmentCallback?.onSegmentLeft(it) }
        enteredDecisionList.forEach { decisionCallback?.decisionEntered(it) }
        exitedDecisionList.forEach { decisionCallback?.decisionExited(it) }
        landmarkCallback?.onLandmarkEnteredRange(enteredLandmarkList)
        landmarkCallback?.onLandmarkExitedRange(exitedLandmarkList)
    }

    private fun processHazards(locationPoint: Point, level: Int) {
        // Passing currentHazardList as the buffer list applies the exit buffer only to hazards
        // already inside.
        val newHazardList = filterPoiListByLevelAndRangeWithBufferFromLocation(hazardList, locationPoint, level, currentHazardList, exitBufferDistance)
        enteredHazardList = newHazardList.filter { !currentHazardList.contains(it) }
        exitedHazardList = currentHazardList.filter { !newHazardList.contains(it) }
        currentHazardList = newHazardList
    }

    /**
     * Updates and reports segments alone. It shares currentSegmentList with updateLocation, so an
     * event reported here is not reported again by a later call at the same position.
     */
    fun processAndNotifySegments(locationPoint: Point, level: Int) {
        processSegments(locationPoint, level)
        enteredSegmentList.forEach { segmentCallback?.onSegmentEntered(it) }
        exitedSegmentList.forEach { segmentCallback?.onSegmentLeft(it) }
    }

    private fun processSegments(locationPoint: Point, level: Int) {
        val newSegmentList = filterSegmentsByPointAndLevel(segmentList, locationPoint, level)

        // Stores the last point seen inside each segment; the exit buffer below is measured from
        // that point, not from the polygon edge.
        newSegmentList.forEach { currentSegmentLastLocationMap[it] = locationPoint }

        // Segments just left are kept while still within the exit buffer of the last location seen inside them
        val oldSegmentList = currentSegmentList.filter {
            if (currentSegmentLastLocationMap.containsKey(it).not()) return@filter false
            
            // A segment the user has just left is kept only on the same level and within
            // exitBufferDistance of that last inside point. With a buffer of 4, a position 3 away
            // keeps it, while 5 away makes it exit.
            newSegmentList.contains(it).not() && (it.level == level) && locationPoint.pointToPointDistance(currentSegmentLastLocationMap[it]!!) <= exitBufferDistance
        }

        val combinedSegmentList = mutableListOf<Feature>()
        combinedSegmentList.addAll(newSegmentList)
        combinedSegmentList.addAll(oldSegmentList)

        // Entered segments are sorted by descending segmentPriority, so higher-priority
        // onSegmentEntered callbacks fire first.
        enteredSegmentList = combinedSegmentList.filter { !currentSegmentList.contains(it) }.sortedByDescending { it.segmentPriority }
        exitedSegmentList = currentSegmentList.filter { !combinedSegmentList.contains(it) }
        currentSegmentList = combinedSegmentList
    }

    private fun processDecisions(locationPoint: Point, level: Int) {
        val newDecisionList = filterPoiListByLevelAndRangeWithBufferFromLocation(decisionList, locationPoint, level, currentDecisionList, exitBufferDistance)
        enteredDecisionList = newDecisionList.filter { !currentDecisionList.contains(it) }
        exitedDecisionList = currentDecisionList.filter { !newDecisionList.contains(it) }
        currentDecisionList = newDecisionList
    }

    fun getLevelChangerById(id: String): Feature {
        // Throws if no level changer has the id, so callers must pass an id from the loaded
        // features.
        return levelChangerList.find { it.id == id }!!
    }

    private fun processLandmarks(currentNode: Route.RouteNode, location: Point, level: Int) {
        val landmarksInDetectionRange = landmarkList.filter {
            if (!it.isOnLevel(level)) return@filter false

            // The landmark's geometry must be a Point, or the cast fails.
            val range = it.featureProperties!!.get("range").asDouble
            val distance = location.pointToPointDistance(it.featureGeometry as Point)
            // Landmarks already current get the buffer with a strict comparison, unlike hazards
            // and decisions, which use less-than-or-equal.
            distance <= range || (currentLandmarkList.any { landmark -> landmark.second == it } && distance < range + exitBufferDistance)
        }

        val processedLandmarks = mutableListOf<Pair<LandmarkSide, Feature>>()
        landmarksInDetectionRange.forEach {
            val locationBearing = TurfMeasurement.bearing(location, it.featureGeometry as Point)
            // Bearing to the landmark relative to the direction walked from the previous node.
            val relativeBearing = locationBearing-currentNode.bearingFromLastNode
            val normalizedRelativeBearing = relativeBearing.degreeNormalized()
            val absoluteNormalizedRelativeBearing = abs(normalizedRelativeBearing)

            // Only landmarks roughly to the side of the walking direction are reported
            if (absoluteNormalizedRelativeBearing in 60.0..120.0) {
                val landmarkSide = if (normalizedRelativeBearing < 0) LandmarkSide.LEFT else LandmarkSide.RIGHT

                processedLandmarks.add(landmarkSide to it)
            }
        }

        // Matching is by feature, not by side, so a landmark that switches sides is neither
        // re-entered nor exited.
        enteredLandmarkList = processedLandmarks.filter { pair -> currentLandmarkList.none { it.second == pair.second }  }
        exitedLandmarkList = currentLandmarkList.filter { pair -> processedLandmarks.none { it.second == pair.second } }.map { it.second }
        currentLandmarkList = processedLandmarks
    }

    private fun filterIgnoredFeatures(features : List<Feature>, ignoreFeatureIdList: List<String>) : List<Feature> {
        return features.filter { it.id !in ignoreFeatureIdList }
    }

    /**
     * A feature must be on the same level and have a "range" property. It then matches within its
     * range, or within range plus buffer if it is already in bufferList. Its geometry must be a
     * Point.
     */
    private fun filterPoiListByLevelAndRangeWithBufferFromLocation(features : List<Feature>, location: Point, level: Int, bufferList : List<Feature>, buffer : Double) : List<Feature> {
        return features.filter {
            it.level == level && it.featureProperties?.has("range") == true && run {
                val distance = location.pointToPointDistance(it.featureGeometry as Point)
                val range = it.featureProperties!!.get("range").asDouble

                distance <= range || ( bufferList.contains(it) && distance <= (range + buffer) )
            }
        }
    }

    private fun filterSegmentsByPointAndLevel(segmentPolygonList : List<Feature>, location: Point, level: Int): List<Feature> {
        return segmentPolygonList.filter { feature ->
            (feature.level == level) && run {
                val polygon = feature.featureGeometry
                (polygon is MultiPolygon && TurfJoins.inside(location, polygon)) || (polygon is Polygon && TurfJoins.inside(location, polygon))
            }
        }
    }
}
