/*
 * Turns route lifecycle events (calculating, started, per-position updates, canceled, finished)
 * into instruction text, spoken output and callbacks. The work is spread across four helpers: the
 * feature manager tracks which hazards, segments, decisions and landmarks are entered or exited,
 * the text generator builds strings, the TTS component speaks them, and the heading correction
 * manager detects walking the wrong way. A position update may first replay skipped nodes. It is
 * then classified, packed into RouteUpdateData, rendered to text and sent to callbacks and TTS.
 * After that, feature events and the wrong-way check run. onRouteStarted must come before updates,
 * because updates are ignored while no route is set.
 */
package io.prinedex.mapbox.navigation

import android.content.Context
import android.location.Location
import android.speech.tts.TextToSpeech
import android.util.Log

import io.prinedex.mapbox.data.model.Feature
import io.prinedex.mapbox.data.model.GuidanceTranslation
import io.prinedex.mapbox.library.NavigationInterface
import io.prinedex.mapbox.library.Route
import io.prinedex.mapbox.library.RouteCallback
import io.prinedex.mapbox.library.RouteUpdateData
import io.prinedex.mapbox.library.RouteUpdateType
import io.prinedex.mapbox.library.UnitConversion

internal class Guidance(context: Context, val onRouteUpdate: Navigation.OnRouteUpdate) {

    var routeCallback: RouteCallback? = null

    private val guidanceFeatureManager = GuidanceFeatureManager()
    private val headingCorrectionManager = GuidanceHeadingCorrectionManager(context)

    private val guidanceTts = GuidanceTts(context)

    internal var textGenerator: GuidanceTextGenerator =
        GuidanceTextGenerator(context, guidanceFeatureManager, guidanceTts)

    /**
     * Null before onRouteStarted and again after onRouteEnd; onRouteCalculating uses this to pick
     * CALCULATING versus RECALCULATING.
     */
    private var route: Route? = null
    /**
     * Holds the last data for which a level changer was announced, so an equal repeat of that data
     * does not announce it again.
     */
    var lastProcessedData: RouteUpdateData? = null
    /**
     * Null until the first processed update of a route, and reset to null by onRouteStarted; this
     * makes the first update DIRECTION_NEW and disables the catch-up replay.
     */
    private var lastNodeIndex: Int? = null
    /**
     * Compared against the distance to the node at the current index. Below 1.0 gives
     * DIRECTION_IMMEDIATE and below 3.0 gives DIRECTION_SOON; immediate is tested first, so it
     * should stay below the preparation value.
     */
    var stepPreparationThreshold = 3.0
    var stepImmediateThreshold = 1.0

    fun onStart() {
        headingCorrectionManager.onStart()
    }

    fun onStop() {
        headingCorrectionManager.onStop()
    }

    fun updateFeatureList(featureList: List<Feature>) {
        guidanceFeatureManager.updateFeatureList(featureList)
    }

    fun setUnitConversion(conversion: UnitConversion) {
        textGenerator.setUnitConversion(conversion)
    }

    fun onTranslationUpdated(translationList: GuidanceTranslation) {
        textGenerator.onTranslationUpdated(translationList)
    }

    fun destinationMetadataKeys(metadataKeys: List<Int>) {
        guidanceTts.destinationMetadataKeys = metadataKeys
    }

    fun hazardCallback(callback: NavigationInterface.HazardCallback?) {
        guidanceFeatureManager.hazardCallback = callback
    }

    fun ttsHazardAlert(enabled: Boolean, metadataKeys: List<Int>) {
        guidanceTts.hazardEnabled = enabled
        guidanceTts.hazardMetadataKeys = metadataKeys
    }

    fun segmentCallback(callback: NavigationInterface.SegmentCallback?) {
        guidanceFeatureManager.segmentCallback = callback
    }

    fun ttsSegmentAlert(enterEnabled: Boolean, exitEnabled: Boolean, metadataKeys: List<Int>) {
        guidanceTts.segmentEnterEnabled = enterEnabled
        guidanceTts.segmentExitEnabled = exitEnabled
        guidanceTts.segmentMetadataKeys = metadataKeys
    }

    fun decisionCallback(callback: NavigationInterface.DecisionCallback?) {
        guidanceFeatureManager.decisionCallback = callback
    }

    fun ttsDecisionAlert(enabled: Boolean, metadataKeys: List<Int>) {
        guidanceTts.decisionEnabled = enabled
        guidanceTts.decisionMetadataKeys = metadataKeys
    }

    fun ttsLevelChangerMetadataKeys(metadataKeys: List<Int>) {
        guidanceTts.levelChangerMetadataKeys = metadataKeys
    }

    fun ttsHeadingCorrectionThresholds(thresholdMeters: Double, thresholdDegrees: Double) {
        headingCorrectionManager.wrongWayThresholdMeters = thresholdMeters
        headingCorrectionManager.wrongWayThresholdDegrees = thresholdDegrees
    }

    fun ttsLandmarkAlert(enabled: Boolean, metadataKeys: List<Int>) {
        guidanceTts.landmarkEnabled = enabled
        guidanceTts.landmarkMetadataKeys = metadataKeys
    }

    fun landmarkCallback(callback: NavigationInterface.LandmarkCallback?) {
        guidanceFeatureManager.landmarkCallback = callback
    }

    fun levelOverrideMap(map: Map<Int, Int>?) {
        textGenerator.levelOverrideMap = map
    }

    fun headingCorrectionCallback(callback: NavigationInterface.HeadingCorrectionCallback?) {
        headingCorrectionManager.callback = callback
    }

    fun generateStaticRouteInstructions(route: Route) {
        textGenerator.generateStaticInstructionsForRoute(route)
    }

    /**
     * Having no route yet means this is the first calculation; otherwise an existing route is
     * being replaced.
     */
    fun onRouteCalculating() {
        if(this.route == null) {
            Log.d("NAVIGATION_LOOP", "Guidance calculation triggering event")
            onRouteUpdateEvent(RouteUpdateType.CALCULATING)
        } else {
            onRouteUpdateEvent(RouteUpdateType.RECALCULATING)
        }
    }

    /**
     * Despite the parameter name, any RouteUpdateType is accepted; callbacks receive no
     * additionalText or data here.
     */
    fun onRouteUpdateEvent(error: RouteUpdateType) {
        val message = textGenerator.generateUpdateString(error)
        guidanceTts.onRouteUpdate(error, message.updateText)
        notifyCallbacks(error, message.updateText)
    }

    fun onRouteReady(location: Location) {
        guidanceTts.onRouteReady(textGenerator.generateRouteReadyString(location))
    }

    /**
     * The route is stored before the helpers are updated. lastNodeIndex is cleared so the first
     * update counts as DIRECTION_NEW. Segments at the first node are evaluated here, so a segment
     * the user starts inside is announced before any position arrives.
     */
    fun onRouteStarted(newRoute: Route) {
        this.route = newRoute
        lastNodeIndex = null
        textGenerator.route = newRoute
        headingCorrectionManager.resetWrongWay()
        guidanceFeatureManager.updateRoute(newRoute)
        newRoute.nodeList.getOrNull(0)?.let {
            guidanceFeatureManager.processAndNotifySegments(it.coordinates, it.level)
        }
        processSegments()
        updateStartHeadingCorrectionText()
    }

    fun onRouteUpdate(nodeIndex: Int, fixedPosition: Location, rawPosition: Location) {
        /*
         * The node index skipped ahead since the last update, so artificial updates are triggered
         * for the skipped nodes before the current one is processed.
         */
        if(lastNodeIndex != null && nodeIndex - lastNodeIndex!! > 0) {
            // Replays from the previous index up to, but not including, the new one, each at that
            // node's own coordinates. For example, last 3 and new 6 replays nodes 3, 4 and 5, then
            // processes 6 with the real position. A backward or equal index takes the else branch.
            for (index in lastNodeIndex!! until nodeIndex) {
                // Skipped nodes without lineStringFeatureTo are not replayed.
                if(route?.nodeList?.get(index)?.lineStringFeatureTo != null) {
                    route?.nodeList?.getOrNull(index)?.let {
                        val loc = it.coordinates.toLocation()
                        onRouteUpdateInternal(index, loc, loc, true)
                    }
                }
            }
            onRouteUpdateInternal(nodeIndex, fixedPosition, rawPosition, true)
        } else {
            onRouteUpdateInternal(nodeIndex, fixedPosition, rawPosition)
        }
    }

    private fun onRouteUpdateInternal(nodeIndex: Int, fixedLocation: Location, rawLocation: Location,
                                      isCatchUpEvent:Boolean = false) {
        if(route == null) {
            return
        }
        // nodeIndex must be a valid index into nodeList; the node at nodeIndex is the one being
        // approached, and its coordinates give the distance used below.
        val currentNode = route!!.nodeList[nodeIndex]
        val distanceToNextNode = currentNode.coordinates.pointToPointDistance(
            fixedLocation.toPoint())
        val nextNode = route!!.nodeList.getOrNull(nodeIndex + 1)
        // Remaining distance is the straight distance to the approached node plus each later
        // node's distanceFromLastNode. For example, 4 m to node 2 with nodes 3 and 4 at 10 and 6
        // gives 20.
        val destinationDistanceByRoute = distanceToNextNode + route!!.nodeList.subList(nodeIndex+1, route!!.nodeList.size)
            .fold(0.0){ sum, node-> sum + node.distanceFromLastNode }

        // True only when the index moved forward, the node just passed has a levelChangerId, and
        // the position is within 5.0 of it. With lastNodeIndex null and nodeIndex 0, 0 < 0 fails
        // before nodeIndex - 1 could be read.
        val previousNodeIsLevelChanger = (lastNodeIndex ?: 0) < nodeIndex &&
                route!!.nodeList[nodeIndex - 1].levelChangerId != null &&
                route!!.nodeList[nodeIndex - 1].coordinates.pointToPointDistance(
                    fixedLocation.toPoint()) < 5.0
        // The branches are checked in order, so a first update or a just-used level changer wins
        // over the distance thresholds.
        val eventType = when {
            /*
             * The first update of a route, or an update right after a nearby level changer,
             * is always a new direction.
             */
            (lastNodeIndex == null || previousNodeIsLevelChanger) -> RouteUpdateType.DIRECTION_NEW
            /*
             * Within the immediate or preparation threshold of the next node the step is
             * 'immediate' or 'soon'.
             */
            distanceToNextNode < stepImmediateThreshold -> RouteUpdateType.DIRECTION_IMMEDIATE
            distanceToNextNode < stepPreparationThreshold -> RouteUpdateType.DIRECTION_SOON
            // Outside both thresholds, reaching a different node starts a new direction, while the
            // same node only refreshes it.
            nodeIndex != lastNodeIndex -> RouteUpdateType.DIRECTION_NEW
            else -> RouteUpdateType.DIRECTION_UPDATE
        }

        // When the approached node is a level changer, the following step is taken from the node
        // after the next one; both lookups give null past the end.
        val nextTwoNodes = if(currentNode.levelChangerId == null) {
            nextNode } else {
            route!!.nodeList.getOrNull(nodeIndex+2)
        }
        val nextNodeBearing = nextTwoNodes?.bearingFromLastNode
        val nextNodeDistance = nextTwoNodes?.distanceFromLastNode
        val nextNodeDirection = nextTwoNodes?.direction
        val data = RouteUpdateData(
            nodeIndex,
            currentNode.bearingFromLastNode,
            currentNode.direction,
            distanceToNextNode,
            currentNode.distanceFromLastNode,
            nextNodeBearing,
            nextNodeDistance,
            nextNodeDirection,
            destinationDistanceByRoute,
            fixedLocation.toPoint()
        )
        val updateMessage = textGenerator.generateUpdateString(
            eventType, data, previousNodeIsLevelChanger
        )
        // Callbacks are notified before TTS is asked to speak the same text.
        notifyCallbacks(eventType, updateMessage.updateText, updateMessage.additionalText, data)
        guidanceTts.onRouteUpdate(
            eventType,
            updateMessage.updateText, updateMessage.additionalText,
            data, previousNodeIsLevelChanger, isCatchUpEvent
        )

        // Feature manager state is refreshed for this position before processFeatureTtsUpdates
        // reads its entered and exited lists.
        guidanceFeatureManager.updateLocation(
            currentNode, fixedLocation.toPoint(), currentNode.level)
        processFeatureTtsUpdates(nodeIndex, eventType, data)
        // The raw position, not the snapped one, feeds heading correction, and it must be set
        // before processWrongWay evaluates the data.
        headingCorrectionManager.updateRawLocation(rawLocation)
        val isWrongWayMessage = headingCorrectionManager.processWrongWay(data)

        if(isWrongWayMessage) {
            Log.d("HeadingCorrection", "heading correction: wrong way")
            val wrongWayMessage = textGenerator.generateHeadingCorrectionWrongWay()
            guidanceTts.onHeadingCorrection(wrongWayMessage)
        } else {
            Log.d("HeadingCorrection", "heading correction: right way")
        }
        // Stored last so every check above compares against the previous update; an early return
        // while the route is null leaves it unchanged.
        lastNodeIndex = nodeIndex
    }

    fun onRouteCanceled() {
        onRouteEnd(RouteUpdateType.CANCELED)
    }

    fun onRouteFinished() {
        onRouteEnd(RouteUpdateType.FINISHED)
    }

    fun ttsEnable(tts: TextToSpeech) {
        guidanceTts.ttsEnable(tts)
    }

    fun ttsDisable() {
        guidanceTts.ttsDisable()
    }

    fun ttsHeadingCorrectionEnabled(enabled: Boolean) {
        guidanceTts.ttsHeadingCorrectionEnabled(enabled)
    }

    fun ttsMetadataKeys(vararg indexes: Int) {
        guidanceTts.ttsMetadataKeys(*indexes)
    }

    fun ttsRepeatLastInstruction() {
        // Recomputes the start heading text from the current heading before repeating.
        updateStartHeadingCorrectionText()
        guidanceTts.ttsRepeatLastInstruction()
    }

    fun ttsReassuranceInstructionEnabled(enabled: Boolean) {
        guidanceTts.ttsReassuranceInstructionEnabled(enabled)
    }

    fun ttsReassuranceInstructionDistance(distance: Double) {
        guidanceTts.ttsReassuranceInstructionDistance(distance)
    }

    fun ttsSoonUpdateThreshold(thresholdMeters: Double) {
        guidanceTts.ttsSoonUpdateThreshold(thresholdMeters)
    }

    /**
     * Decisions and hazards are only spoken when their flags are enabled, and segments use their
     * own flags inside processSegments. Landmarks are spoken both for newly entered ones and for
     * those currently being passed.
     */
    private fun processFeatureTtsUpdates(nodeIndex: Int, eventType: RouteUpdateType, data: RouteUpdateData) {
        if (guidanceTts.decisionEnabled) {
            for (feature in guidanceFeatureManager.enteredDecisionList) {
                val decisionText = textGenerator.generateDecisionText(
                    feature, guidanceTts.decisionMetadataKeys
                )
                guidanceTts.onDecisionEntered(feature.id, decisionText)
            }
            for (feature in guidanceFeatureManager.exitedDecisionList) {
                guidanceTts.onDecisionExited(feature.id)
            }
        }
        if (guidanceTts.hazardEnabled) {
            for (feature in guidanceFeatureManager.enteredHazardList) {
                val hazardText = textGenerator.generateHazardText(
                    data, feature, guidanceTts.hazardMetadataKeys
                )
                guidanceTts.onHazardEntered(feature.id, hazardText)
            }
            for (feature in guidanceFeatureManager.exitedHazardList) {
                guidanceTts.onHazardExited(feature.id)
            }
        }
        processSegments()
        if(guidanceTts.landmarkEnabled) {
            textGenerator.generateLandmarkString(guidanceFeatureManager.enteredLandmarkList,
                guidanceTts.landmarkMetadataKeys)?.let{ guidanceTts.enteredLandmark(it)}
            textGenerator.generateLandmarkString(guidanceFeatureManager.currentLandmarkList,
                guidanceTts.landmarkMetadataKeys)?.let{ guidanceTts.passingLandmarkText(it)}
        }

        // A level changer is announced only on an immediate step whose direction is a level
        // change, and only if the node at nodeIndex carries a levelChangerId.
        if(eventType == RouteUpdateType.DIRECTION_IMMEDIATE && data.stepDirection.isLevelChange()) {
            val levelChangerId = route?.nodeList?.get(nodeIndex)?.levelChangerId
            if(levelChangerId != null) {
                val levelChanger = guidanceFeatureManager.getLevelChangerById(levelChangerId)
                val levelChangerText = textGenerator.generateLevelChangerString(
                    levelChanger, guidanceTts.levelChangerMetadataKeys
                )
                // Repeated identical data, such as the same immediate update arriving twice, does
                // not repeat the announcement.
                if(lastProcessedData != data) {
                    lastProcessedData = data
                    guidanceTts.onLevelChanger(levelChangerText)
                }
            }
        }
    }

    /**
     * Exits are spoken before entries, so leaving one segment is heard before entering the next.
     */
    private fun processSegments() {
        if(guidanceTts.segmentExitEnabled) {
            for (feature in guidanceFeatureManager.exitedSegmentList) {
                val segmentText = textGenerator.generateSegmentExitedText(feature)
                guidanceTts.onSegmentExited(feature.id, segmentText)
            }
        }

        if(guidanceTts.segmentEnterEnabled) {
            for (feature in guidanceFeatureManager.enteredSegmentList) {
                val segmentText = textGenerator.generateSegmentEnteredText(
                    feature, guidanceTts.segmentMetadataKeys
                )
                guidanceTts.onSegmentEntered(feature.id, segmentText)
            }
        }
    }

    private fun updateStartHeadingCorrectionText() {
        if(route == null) return
        // Only logs; with fewer than two nodes, getOrNull(1) below is null and nothing is spoken.
        if(route!!.nodeList.size < 2) {
            Log.d("Guidance", "route with less than 2 nodes! This should not happen: " +
                    route?.asJsonObject()
            )
        }
        val nextNode = route!!.nodeList.getOrNull(1)
        if(nextNode != null) {
            // Nothing is spoken when no heading is available. The difference is the first leg's
            // bearing minus the heading; for example, a bearing of 90 and a heading of 30 gives
            // 60.
            headingCorrectionManager.getHeading()?.let { heading ->
                val headingDiff = nextNode.bearingFromLastNode - heading
                val startCorrectionText = textGenerator.generateStartHeadingCorrection(headingDiff)
                guidanceTts.onStartHeadingCorrection(startCorrectionText)
            }
        }
    }

    /**
     * The end message is generated while the route is still set; the route is then cleared for
     * both this class and the text generator, and feature tracking is stopped.
     */
    private fun onRouteEnd(eventType: RouteUpdateType) {
        val updateMessage = textGenerator.generateUpdateString(eventType)
        guidanceTts.onRouteUpdate(eventType, updateMessage.updateText, updateMessage.additionalText)
        notifyCallbacks(eventType, updateMessage.updateText, updateMessage.additionalText)
        route = null
        textGenerator.route = route
        guidanceFeatureManager.onGuidanceStop()
    }

    /**
     * routeCallback is optional, while onRouteUpdate always receives the event type.
     */
    private fun notifyCallbacks(eventType: RouteUpdateType, text: String, additionalText: String? = null,
                                data: RouteUpdateData? = null
    ) {
        routeCallback?.routeEvent(eventType, text, additionalText, data)
        onRouteUpdate.routeUpdate(eventType)
    }

}
