/*
 * Builds localized navigation sentences by filling Mustache templates from a GuidanceTranslation
 * with converted distances, clock-face headings, level numbers and per-language feature metadata.
 * Live route events enter through generateUpdateString, which picks a builder by RouteUpdateType
 * (turn, level change, immediate, finish) and can wrap the result with level-changer exit text.
 * generateStaticInstructionsForRoute runs the same builders once per node on a copy of this
 * generator bound to the route. textData must be set through the constructor or
 * onTranslationUpdated, and route must be set, before any method that reads them, or the lateinit
 * access or a !! throws.
 */
package io.prinedex.mapbox.navigation

import android.content.Context
import android.location.Location

import com.google.gson.JsonObject
import com.mapbox.geojson.Point
import com.mapbox.turf.TurfMeasurement
import com.samskivert.mustache.Mustache

import io.prinedex.mapbox.data.model.Feature
import io.prinedex.mapbox.data.model.GuidanceTranslation
import io.prinedex.mapbox.library.ProximiioFeatureType
import io.prinedex.mapbox.library.Route
import io.prinedex.mapbox.library.RouteStepDirection
import io.prinedex.mapbox.library.RouteUpdateData
import io.prinedex.mapbox.library.RouteUpdateType
import io.prinedex.mapbox.library.UnitConversion
import io.prinedex.mapbox.util.degreesToStepDirection

import java.util.Locale

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Converts a relative angle in degrees into a clock-face direction, where 12 is straight ahead
 */
fun Double.degreesToClock(): Int {
    // Bands are 30 degrees wide and centred on multiples of 30; a normalized value of 50 falls in
    // [45, 75) and gives 2, and exactly 15 already gives 1 because the ahead band is open at its
    // top.
    val degrees = this.degreeNormalized()
    return if (degrees < -165.0) {
        6
    } else if (degrees < -135.0) {
        7
    } else if (degrees < -105.0) {
        8
    } else if (degrees < -75.0) {
        9
    } else if (degrees < -45.0) {
        10
    } else if (degrees < -15.0) {
        11
    } else if (degrees < 15.0) {
        12
    } else if (degrees < 45.0) {
        1
    } else if (degrees < 75.0) {
        2
    } else if (degrees < 105.0) {
        3
    } else if (degrees < 135.0) {
        4
    } else if (degrees < 165.0) {
        5
    } else {
        6
    }
}

/**
 * featureManager supplies the level-changer and landmark features the builders search, and
 * guidanceTts supplies the destination metadata keys; defaultTextData may be null, leaving the
 * templates unset until onTranslationUpdated.
 */
class GuidanceTextGenerator(
    private val context: Context,
    private val featureManager: GuidanceFeatureManager,
    private val guidanceTts: GuidanceTts,
    defaultTextData: GuidanceTranslation? = null,
) {
    /**
     * HTML escaping is off, so titles and translated words go into the output verbatim. Each
     * builder compiles its template again on every call.
     */
    private val mustache = Mustache.compiler().escapeHTML(false)

    /**
     * Reading any template before this is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var textData: GuidanceTranslation
    /**
     * Every distance passes through this conversion; only generateStaticInstructionsForRoute skips
     * its step when the value is DEFAULT.
     */
    internal var conversion = UnitConversion.DEFAULT
        private set

    /**
     * Most builders read nodes from this with !!, so it must be set before text for a live route
     * is requested.
     */
    var route: Route? = null
    /**
     * Maps a node's level to the level number shown to the user; a level without a key is used as
     * it stands.
     */
    var levelOverrideMap: Map<Int, Int>? = null
    var levelChangerMetadataKeys = listOf<Int>()

    /**
     * Read from the default locale on every access, so metadata lookups follow locale changes at
     * once; the value is the language code used as the key inside metadata objects.
     */
    val language: String
        get() = Locale.getDefault().language

    init {
        // With a null argument textData stays unassigned.
        defaultTextData?.let { textData = defaultTextData }
    }

    fun setUnitConversion(conversion: UnitConversion) {
        this.conversion = conversion
    }

    fun onTranslationUpdated(translation: GuidanceTranslation) {
        textData = translation
    }

    /**
     * Writes into each node its list of instruction strings, holding at most two: the update text
     * and the additional text, with empty ones dropped. The route's converted total distance is
     * also stored when a non-default unit conversion is active.
     */
    internal fun generateStaticInstructionsForRoute(route: Route) {
        // The copy gets the route, conversion and level overrides, so this generator's own route
        // is left untouched.
        val generator = cloneForRoute(route)
        if (conversion != UnitConversion.DEFAULT) {
            // The local shadows the field and holds the converted value with its unit name.
            val conversion = conversion.convert(route.distanceMeters)
            route.distanceCustom = conversion.value
            route.distanceCustomUnit = conversion.unitName
        }

        route.nodeList.forEachIndexed { index, node ->
            if (index == 0 || node.direction.isLevelChangeExit()) {
                // The start node and level-change exit nodes get no instruction here, so their
                // instruction property keeps whatever it held before.
                return@forEachIndexed
            }
            // True when the node two positions back is a level-change step; the index > 1 guard
            // keeps that lookup from going negative. The flag sends the result through
            // processLevelChangerExit, which reads nodes index-1 and index-2.
            val hasNextNodeLevelChange =
                index > 1 && RouteStepDirection.isLevelChange(route.nodeList[index - 2].direction)
            // Each node is described as if the user stood at it: the step bearing and distance
            // come from the node itself. The next-step values come from the following node, or are
            // null on the last node. The position argument is the point (0, 0).
            val data = RouteUpdateData(
                index,
                node.bearingFromLastNode,
                node.direction,
                node.distanceFromLastNode,
                node.distanceFromLastNode,
                if (index < route.nodeList.lastIndex) {
                    route.nodeList[index + 1].bearingFromLastNode
                } else null,
                if (index < route.nodeList.lastIndex) {
                    route.nodeList[index + 1].distanceFromLastNode
                } else null,
                if (index < route.nodeList.lastIndex) {
                    route.nodeList[index + 1].direction
                } else null,
                0.0,
                Point.fromLngLat(0.0, 0.0),
            )
            // DIRECTION_NEW leads to generateUpdate, which throws for any step direction that is
            // neither a turn, the finish, nor an up/down level change.
            val result = generator.generateUpdateString(
                eventType = RouteUpdateType.DIRECTION_NEW,
                data = data,
                addLevelChangerTurn = hasNextNodeLevelChange
            )
            val texts = mutableListOf<String>()
            if (result.updateText.isNotEmpty())
                texts.add(result.updateText)
            result.additionalText?.let {
                if (it.isNotEmpty())
                    texts.add(it)
            }
            node.instruction = texts
        }
    }

    private fun cloneForRoute(route: Route): GuidanceTextGenerator {
        val levelOverrideMap = this.levelOverrideMap
        return GuidanceTextGenerator(
            context, featureManager, guidanceTts, textData
        ).also {
            it.setUnitConversion(this.conversion)
            it.levelOverrideMap = levelOverrideMap
            it.route = route
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun generateRouteReadyString(location: Location): String {
        // The location is ignored, and the route-ready text is returned without rendering through
        // Mustache.
        return textData.routeReady
    }

    fun generateUpdateString(
        eventType: RouteUpdateType,
        data: RouteUpdateData? = null,
        addLevelChangerTurn: Boolean = false
    ): RouteUpdateTextResult {
        // The DIRECTION_* cases dereference data with !!, so calling one without data throws
        // NullPointerException; FINISHED and the IMMEDIATE finish case need route to be set.
        val result = when (eventType) {
            RouteUpdateType.CALCULATING -> RouteUpdateTextResult(textData.stateCalculating)
            RouteUpdateType.RECALCULATING -> RouteUpdateTextResult(textData.stateRecalculating)
            RouteUpdateType.ROUTE_NOT_FOUND -> RouteUpdateTextResult(textData.stateRouteNotFound)
            RouteUpdateType.ROUTE_OSRM_NETWORK_ERROR -> RouteUpdateTextResult(textData.stateRouteOsrmError)
            RouteUpdateType.CANCELED -> RouteUpdateTextResult(textData.stateCanceled)
            RouteUpdateType.FINISHED -> RouteUpdateTextResult(destinationString, destinationMetadataString)
            RouteUpdateType.DIRECTION_NEW -> RouteUpdateTextResult(generateUpdate(data!!))
            RouteUpdateType.DIRECTION_UPDATE -> RouteUpdateTextResult(generateUpdateConfirmation(data!!))
            RouteUpdateType.DIRECTION_SOON -> RouteUpdateTextResult(generateUpdate(data!!))
            RouteUpdateType.DIRECTION_IMMEDIATE -> generateImmediateUpdate(
                data!!,
                featureManager.levelChangerList,
                featureManager.landmarkList
            )
        }
        // The exit wrapper runs only when the caller asks for it and data is present; otherwise
        // the plain result is returned.
        return if (addLevelChangerTurn && data != null) {
            processLevelChangerExit(data, eventType, result)
        } else result
    }

    /**
     * JMustache reads these properties by name, so templates refer to them as {{distance}},
     * {{levelsChanged}}, {{headingHours}} and so on.
     */
    data class LevelChangerData(
        val distance: String,
        val distanceUnit: String,
        val headingTo: Int,
        val headingDirection: String,
        val levelFrom: Int,
        val levelsChanged: Int,
        val levelUnitString: String,
        val levelDirection: String,
        val levelTo: Int,
    ) {
        /**
         * Clock position of the level changer relative to the walking direction; a headingTo of 95
         * gives 3.
         */
        val headingHours: Int get() = headingTo.toDouble().degreesToClock()
    }

    fun generateDecisionText(decisionFeature: Feature, metadataKeys: List<Int>): String {
        val data = mutableMapOf(
            "title" to (decisionFeature.title ?: "")
        )
        // Metadata, when present, is appended after the rendered template, and each entry brings
        // its own leading space.
        return mustache.compile(textData.decision).execute(data) +
                getFeatureMetadataString(decisionFeature, metadataKeys)
    }

    fun generateHazardText(data: RouteUpdateData, hazardFeature: Feature, metadataKeys: List<Int>): String {
        // Ahead, left or right is measured from the bearing of the step, not from the device
        // heading. The hazard geometry must be a Point, or the cast throws ClassCastException.
        val degreesToHazard = (TurfMeasurement.bearing(data.position, hazardFeature.featureGeometry as Point))
        val hazardSideDegrees = degreeNormalized(data.stepBearing - degreesToHazard)
        // Within 20 degrees either way counts as ahead; otherwise a positive difference is left.
        // For a step bearing of 10 and a hazard at -50, the difference is 60, so the text uses the
        // left wording.
        val hazardSide = when {
            abs(hazardSideDegrees) < 20 -> {
                textData.hazardSideAhead
            }
            hazardSideDegrees > 0 -> {
                textData.hazardSideLeft
            }
            hazardSideDegrees < 0 -> {
                textData.hazardSideRight
            }
            else -> textData.hazardSideAhead
        }
        val hazardData = mutableMapOf(
            "title" to (hazardFeature.title ?: ""),
            "side" to hazardSide
        )
        return mustache.compile(textData.hazard).execute(hazardData) +
                getFeatureMetadataString(hazardFeature, metadataKeys)
    }

    fun generateSegmentEnteredText(segmentFeature: Feature, metadataKeys: List<Int>): String {
        val data = mutableMapOf(
            "title" to (segmentFeature.title ?: "")
        )
        return mustache.compile(textData.segmentEnter).execute(data) +
                getFeatureMetadataString(segmentFeature, metadataKeys)
    }

    fun generateSegmentExitedText(segmentFeature: Feature): String {
        val data = mutableMapOf(
            "title" to (segmentFeature.title ?: "")
        )
        // Segment exit text carries no metadata, unlike segment entry.
        return mustache.compile(textData.segmentLeave).execute(data)
    }

    fun generateLevelChangerString(levelChanger: Feature, metadataKeys: List<Int>): String {
        // Returns only the metadata part: an empty string when nothing matches, otherwise text
        // that starts with a space.
        return getFeatureMetadataString(levelChanger, metadataKeys)
    }

    fun generateStartHeadingCorrection(heading: Double) =
        headingCorrectionWithTemplateKey(heading, textData.headingStart)

    fun generateHeadingCorrection(heading: Double) =
        headingCorrectionWithTemplateKey(heading, textData.headingCorrection)

    fun generateHeadingCorrectionWrongWay(): String = textData.headingWrongWay

    fun generateLandmarkString(landmarkList: List<Pair<LandmarkSide, Feature>>, landmarkMetadataKeys: List<Int>): String? {
        // Null, not an empty string, signals that there is nothing to announce.
        if (landmarkList.isEmpty()) return null

        val rightSide = mutableListOf<Map<String, Any>>()
        val leftSide = mutableListOf<Map<String, Any>>()
        landmarkList.forEach {
            val data = mutableMapOf(
                "landmark" to (it.second.title ?: ""),
                "meta" to getFeatureMetadataString(it.second, landmarkMetadataKeys)
            )
            // Any side other than LEFT is put with the right-hand landmarks.
            if (it.first == LandmarkSide.LEFT) {
                leftSide.add(data)
            } else {
                rightSide.add(data)
            }
        }
        // The has-flags let the template drop a whole side when it is empty.
        val data = mutableMapOf(
            "hasLeftLandmarks" to leftSide.isNotEmpty(),
            "hasRightLandmarks" to rightSide.isNotEmpty(),
            "leftLandmarks" to leftSide,
            "rightLandmarks" to rightSide
        )
        return mustache.compile(textData.passingLandmark).execute(data)
    }

    private fun generateUpdate(data: RouteUpdateData): String {
        // Turns and the finish use the generic turn template; up and down level changes use the
        // per-type level-change templates; anything else, such as a level-change exit, throws.
        return when (data.stepDirection) {
            RouteStepDirection.TURN_AROUND,
            RouteStepDirection.HARD_LEFT,
            RouteStepDirection.LEFT,
            RouteStepDirection.SLIGHT_LEFT,
            RouteStepDirection.STRAIGHT,
            RouteStepDirection.SLIGHT_RIGHT,
            RouteStepDirection.RIGHT,
            RouteStepDirection.HARD_RIGHT,
            RouteStepDirection.FINISH -> getTurnUpdateString(data)
            RouteStepDirection.UP_ELEVATOR,
            RouteStepDirection.UP_ESCALATOR,
            RouteStepDirection.UP_STAIRS,
            RouteStepDirection.DOWN_ELEVATOR,
            RouteStepDirection.DOWN_ESCALATOR,
            RouteStepDirection.DOWN_STAIRS,
            -> getLevelChangeUpdateString(data)
            else -> throw IllegalStateException("Unsupported step direction.")
        }
    }

    private fun generateUpdateConfirmation(data: RouteUpdateData): String {
        // The ordinary update text is nested inside the confirmation template under the key
        // "update".
        val confirmationData = mapOf(
            "update" to generateUpdate(data)
        )
        return mustache.compile(textData.updateTurnConfirmation).execute(confirmationData)
    }

    private fun getTurnUpdateString(data: RouteUpdateData): String {
        val turnData = generateTurnData(data)
        return mustache.compile(textData.updateTurn).execute(turnData)
    }

    private fun getLevelChangeUpdateString(data: RouteUpdateData): String {
        // The node must carry a levelChangerId; a null id throws NullPointerException through the
        // !!.
        val levelChangerId = route!!.nodeList[data.nodeIndex].levelChangerId!!
        val levelChanger = featureManager.getLevelChangerById(levelChangerId)
        val levelChangerData = generateLevelChangerData(levelChanger, data)
        val translation = when (data.stepDirection) {
            RouteStepDirection.UP_ELEVATOR -> getLevelChangerString(textData.updateLevelchangeElevator, data)
            RouteStepDirection.UP_ESCALATOR -> getLevelChangerString(textData.updateLevelchangeEscalator, data)
            RouteStepDirection.UP_STAIRS -> getLevelChangerString(textData.updateLevelchangeStairs, data)
            RouteStepDirection.DOWN_ELEVATOR -> getLevelChangerString(textData.updateLevelchangeElevator, data)
            RouteStepDirection.DOWN_ESCALATOR -> getLevelChangerString(textData.updateLevelchangeEscalator, data)
            RouteStepDirection.DOWN_STAIRS -> getLevelChangerString(textData.updateLevelchangeStairs, data)
            else -> throw IllegalStateException("Unsupported direction found.")
        }
        return mustache.compile(translation).execute(levelChangerData)
    }

    private fun generateImmediateUpdate(
        data: RouteUpdateData,
        levelChangerList: List<Feature>,
        landmarkList: List<Feature>
    ): RouteUpdateTextResult {
        // Up and down variants share one template per level-changer type; the direction word comes
        // from levelDirection in LevelChangerData.
        var updateString = when (data.stepDirection) {
            RouteStepDirection.TURN_AROUND -> textData.immediateTurnAround
            RouteStepDirection.HARD_LEFT -> textData.immediateTurnLeftHard
            RouteStepDirection.LEFT -> textData.immediateTurnLeft
            RouteStepDirection.SLIGHT_LEFT -> textData.immediateTurnLeftSlight
            RouteStepDirection.STRAIGHT -> textData.immediateTurnStraight
            RouteStepDirection.SLIGHT_RIGHT -> textData.immediateTurnRightSlight
            RouteStepDirection.RIGHT -> textData.immediateTurnRight
            RouteStepDirection.HARD_RIGHT -> textData.immediateTurnRightHard
            RouteStepDirection.FINISH -> destinationString
            RouteStepDirection.UP_ELEVATOR -> getLevelChangerString(textData.immediateLevelchangeElevator, data)
            RouteStepDirection.UP_ESCALATOR -> getLevelChangerString(textData.immediateLevelchangeEscalator, data)
            RouteStepDirection.UP_STAIRS -> getLevelChangerString(textData.immediateLevelchangeStairs, data)
            RouteStepDirection.DOWN_ELEVATOR -> getLevelChangerString(textData.immediateLevelchangeElevator, data)
            RouteStepDirection.DOWN_ESCALATOR -> getLevelChangerString(textData.immediateLevelchangeEscalator, data)
            RouteStepDirection.DOWN_STAIRS -> getLevelChangerString(textData.immediateLevelchangeStairs, data)
            else -> throw IllegalStateException("Unsupported step direction.")
        }
        val route = route!!
        // A waypoint node wraps the turn text in the waypoint template. The title is blank when
        // the waypoint is not found, and the key is absent when the node has no waypoint id.
        if (route.nodeList[data.nodeIndex].isWaypoint) {
            val template = mustache.compile(textData.immediateWaypoint)
            val waypointData = mutableMapOf<String, Any?>("turn" to updateString)
            route.nodeList[data.nodeIndex].waypointId?.let { waypointId ->
                val waypoint = route.configuration.getWaypointById(waypointId)
                waypointData["waypointTitle"] = waypoint?.title ?: ""
            }
            updateString = template.execute(waypointData)
        }
        // Up to three follow-up texts (destination metadata, next turn, next finish or level
        // change) are appended in this order, separated by single spaces.
        var additionalUpdateText = ""
        if (data.stepDirection === RouteStepDirection.FINISH) {
            additionalUpdateText += destinationMetadataString
        }

        //Pave way for next step which is a turn
        if (!RouteStepDirection.isLevelChange(data.stepDirection)
            && RouteStepDirection.isTurn(data.nextStepDirection)
        ) {
            val turnText = getImmediateUpdateNextStepTurnText(data.nodeIndex + 1, landmarkList)
            additionalUpdateText += if (additionalUpdateText.isNotEmpty()) " $turnText" else turnText
        }

        //Is next step finish destination
        if (RouteStepDirection.FINISH === data.nextStepDirection) {
            // nextStepDistance must be non-null whenever the next step is the finish or a level
            // change, or the !! throws.
            val finishText = getImmediateUpdateNextStepFinishText(data.nextStepDistance!!)
            additionalUpdateText += if (additionalUpdateText.isNotEmpty()) " $finishText" else finishText
        }

        //Is next step levelchange
        if (RouteStepDirection.isLevelChange(data.nextStepDirection)) {
            val levelText = getImmediateUpdateNextStepLevelChangeText(
                data.nodeIndex + 1,
                data.nextStepDistance!!,
                levelChangerList
            )
            additionalUpdateText += if (additionalUpdateText.isNotEmpty()) " $levelText" else levelText
        }
        return RouteUpdateTextResult(updateString, additionalUpdateText)
    }

    /**
     * The constructor is internal, so only this module creates results; the fields are var.
     */
    data class RouteUpdateTextResult internal constructor(var updateText: String, var additionalText: String? = null)

    /**
     * Supplies the distance, distanceUnit and direction keys that the updateTurn template reads.
     */
    data class TurnData(
        val distance: String,
        val distanceUnit: String,
        val direction: String,
    )

    private fun getImmediateUpdateNextStepFinishText(nextStepDistance: Double): String {
        /**
         * The unit word is chosen by quantity, so 1 and 5 of a unit can give singular and plural
         * forms.
         */
        val conversion = conversion.convert(nextStepDistance)
        val finishText = mapOf(
            "distance" to conversion.valueString,
            "distanceUnit" to getUnitStringByKey(conversion.unitName, conversion.value)
        )
        return mustache.compile(textData.nextStepDestination).execute(finishText)
    }

    /**
     * nodeIndex is the node that ends the upcoming step; the node before it must exist because
     * landmark distances and bearings are taken from its coordinates.
     */
    private fun getImmediateUpdateNextStepTurnText(nodeIndex: Int, landmarkList: List<Feature>): String {
        val route = route!!
        val degrees = route.nodeList[nodeIndex].bearingFromLastNode
        val distanceNextStep = route.nodeList[nodeIndex].distanceFromLastNode
        val conversion = conversion.convert(distanceNextStep)
        val turnText: MutableMap<String, Any?> = mutableMapOf(
            "distance" to conversion.valueString,
            "distanceUnit" to getUnitStringByKey(conversion.unitName, conversion.value)
        )

        // With no landmarks at all, the template receives only the distance keys.
        if (landmarkList.isNotEmpty()) {
            val landmarksAround: MutableList<MutableMap<String, Any?>> = mutableListOf()
            val landmarksTowards: MutableList<MutableMap<String, Any?>> = mutableListOf()
            // Only landmarks on the node's level whose own range reaches the line leading to the
            // node are kept. A landmark without a range, or a node without that line, is dropped.
            // The rest are ordered from nearest to farthest from the previous node.
            landmarkList
                .filter { it.isOnLevel(route.nodeList[nodeIndex].level) }
                .filter {
                    val range = it.range
                    return@filter if (range != null && route.nodeList[nodeIndex].lineStringFeatureTo != null) {
                        route.nodeList[nodeIndex].lineStringFeatureTo!!.lineToPointDistance(it.featureGeometry as Point) < range
                    } else {
                        false
                    }
                }
                .sortedBy { it.pointToPointDistance(route.nodeList[nodeIndex - 1].coordinates) }
                .forEach {
                    val landmarkDistance = it.pointToPointDistance(route.nodeList[nodeIndex - 1].coordinates)!!
                    // Angle between the step's bearing and the direction to the landmark, both
                    // seen from the previous node; a positive value means the landmark lies to the
                    // left.
                    val landmarkDegrees = degreeNormalized(
                        degrees - TurfMeasurement.bearing(
                            route.nodeList[nodeIndex - 1].coordinates,
                            it.featureGeometry as Point
                        )
                    )
                    // Landmarks more than 90 degrees off the walking direction are not mentioned
                    // at all.
                    if (abs(landmarkDegrees) > 90) {
                        //Too sharp for detection
                        return@forEach
                    }
                    val landmarkData = mutableMapOf<String, Any?>()
                    landmarkData["landmark"] = it.title ?: ""
                    when {
                        // Nearly straight ahead (under 20 degrees) and beyond the end of the step
                        // counts as a landmark to walk towards. For a step bearing of 90, a
                        // landmark at 80 gives 10, so it is a "towards" landmark if it lies
                        // farther than the step; a landmark at 40 gives 50 and is passed on the
                        // left.
                        abs(landmarkDegrees) < 20 && landmarkDistance > distanceNextStep -> {
                            landmarksTowards.add(landmarkData)
                        }
                        landmarkDegrees > 0 -> {
                            landmarkData["landmarkPosition"] = textData.nextStepLandmarksLandmarkPositionLeft
                            landmarksAround.add(landmarkData)
                        }
                        else -> {
                            landmarkData["landmarkPosition"] = textData.nextStepLandmarksLandmarkPositionRight
                            landmarksAround.add(landmarkData)
                        }
                    }
                }
            // Flags go on only after sorting and filtering, so first and last refer to the order
            // in which the template lists them.
            markFirstAndLastLandmarkInList(landmarksAround)
            markFirstAndLastLandmarkInList(landmarksTowards)
            turnText["passingLandmarks"] = landmarksAround
            turnText["towardsLandmarks"] = landmarksTowards
            turnText["hasPassingLandmarks"] = landmarksAround.isNotEmpty()
            turnText["hasTowardsLandmarks"] = landmarksTowards.isNotEmpty()
        }
        return mustache.compile(textData.nextStepLandmarks).execute(turnText)
    }

    /**
     * Sets both a positive and a negated flag on every entry. A one-element list gets isFirst and
     * isLast both true.
     */
    private fun markFirstAndLastLandmarkInList(landmarkList: List<MutableMap<String, Any?>>) {
        landmarkList.forEachIndexed { index, landmark ->
            if (index == 0) {
                landmark["isFirst"] = true
                landmark["notFirst"] = false
            } else {
                landmark["isFirst"] = false
                landmark["notFirst"] = true
            }
            //Mark the first and last landmark in the list
            if (index == landmarkList.size - 1) {
                landmark["isLast"] = true
                landmark["notLast"] = false
            } else {
                landmark["isLast"] = false
                landmark["notLast"] = true
            }
        }
    }

    private fun processLevelChangerExit(
        data: RouteUpdateData,
        eventType: RouteUpdateType,
        defaultRouteUpdateTextResult: RouteUpdateTextResult,
    ): RouteUpdateTextResult {
        val route = route!!
        // Only when the previous node belongs to a level changer is the default text replaced;
        // otherwise, or when no feature with that id is in the list, the default result comes back
        // unchanged.
        if (route.nodeList[data.nodeIndex - 1].levelChangerId != null) {

            // The return inside let is a non-local return from processLevelChangerExit, so the
            // fallback at the end runs only when no feature matched.
            featureManager.levelChangerList.firstOrNull { fl -> fl.id == route.nodeList[data.nodeIndex - 1].levelChangerId }
                ?.let { feature ->
                    return if (
                            (feature.featureGeometry as Point).pointToPointDistance(
                            route.nodeList[data.nodeIndex - 1].coordinates
                        ) < 0.2
                    ) {
                        //User has reached the levelchanger node.

                        //Does the route continue to a new step which is a turn?
                        if (route.nodeList[data.nodeIndex].direction.isTurn()) {

                            // The immediate event gets only exit text, with the next turn measured
                            // as the change from this node's bearing to the following node's
                            // bearing. That read needs a node after nodeIndex.
                            if (eventType == RouteUpdateType.DIRECTION_IMMEDIATE) {

                                val exitHeading = route.nodeList[data.nodeIndex].bearingFromLastNode
                                val nextStepHeading =
                                    route.nodeList[data.nodeIndex + 1].bearingFromLastNode
                                val nextStepDegrees = (nextStepHeading - exitHeading).degreeNormalized()

                                RouteUpdateTextResult(
                                    getLevelChangerExitString(
                                        data,
                                        featureManager.levelChangerList,
                                        nextStepDegrees
                                    )
                                )
                            } else {
                                // An override of 0.0 makes the next step read as straight ahead,
                                // at 12 o'clock, and the turn text that would otherwise be spoken
                                // is kept as additional text.
                                val defaultUpdateForTurnInFuture =
                                    getLevelChangerExitString(data, featureManager.levelChangerList, 0.0)

                                RouteUpdateTextResult(
                                    defaultUpdateForTurnInFuture,
                                    defaultRouteUpdateTextResult.updateText
                                )
                            }

                        } else {
                            val levelChangerExitString =
                                getLevelChangerExitString(data, featureManager.levelChangerList, 0.0)
                            val additionalString = defaultRouteUpdateTextResult.updateText
                            RouteUpdateTextResult(levelChangerExitString, additionalString)
                        }
                    } else {
                        // Without an override, the next-step angle is measured from the level
                        // changer's exit heading to this node's bearing.
                        val levelChangerExitString = getLevelChangerExitString(data, featureManager.levelChangerList)
                        // The additional text describes the current step by its direction: turn
                        // text, finish distance, or level-change text. Any other direction leaves
                        // it null.
                        val distanceInfoText = when {
                            RouteStepDirection.isTurn(data.stepDirection) -> {
                                getImmediateUpdateNextStepTurnText(data.nodeIndex, featureManager.landmarkList)
                            }
                            RouteStepDirection.isTurn(data.stepDirection) -> {
                                getImmediateUpdateNextStepTurnText(data.nodeIndex, featureManager.landmarkList)
                            }
                            RouteStepDirection.FINISH === data.stepDirection -> {
                                getImmediateUpdateNextStepFinishText(data.stepDistance)
                            }
                            RouteStepDirection.isLevelChange(data.stepDirection) -> {
                                getImmediateUpdateNextStepLevelChangeText(
                                    data.nodeIndex,
                                    data.stepDistance,
                                    featureManager.levelChangerList
                                )
                            }
                            else -> null
                        }
                        RouteUpdateTextResult(levelChangerExitString, distanceInfoText)
                    }
                }
        }
        return defaultRouteUpdateTextResult
    }

    private fun getLevelChangerExitString(
        data: RouteUpdateData,
        levelChangerList: List<Feature>,
        nextStepDegreesOverride: Double? = null
    ): String {
        // Nodes nodeIndex-2 and nodeIndex-1 must both carry level changer ids found in the list;
        // first throws NoSuchElementException when either is missing.
        val currentLevelChanger = levelChangerList.first { fl -> fl.id == route!!.nodeList[data.nodeIndex - 2].levelChangerId }
        // The exit deviation compares the direction into the first level changer with the
        // direction out of the second, from its feature point to the node. Equal directions give
        // 0, that is 12 o'clock.
        val levelChangerHeading = TurfMeasurement.bearing(
            route!!.nodeList[data.nodeIndex - 2].coordinates,
            currentLevelChanger.featureGeometry as Point
        )
        val levelChangerForward = levelChangerList.first { fl -> fl.id == route!!.nodeList[data.nodeIndex - 1].levelChangerId }
        val levelChangerForwardPoint = levelChangerForward.featureGeometry as Point
        val levelChangerForwardHeading = TurfMeasurement.bearing(levelChangerForwardPoint, route!!.nodeList[data.nodeIndex - 1].coordinates)
        val levelChangerHeadingDeviation = degreeNormalized(levelChangerForwardHeading - levelChangerHeading)
        val nextStep = if (route!!.nodeList[data.nodeIndex - 2].levelChangerId != null) route!!.nodeList[data.nodeIndex - 2] else route!!.nodeList[data.nodeIndex - 1]
        // The template follows the level-changer type; any other direction yields an empty
        // template and therefore empty text.
        val baseTemplate = when (nextStep.direction) {
            RouteStepDirection.UP_ELEVATOR,
            RouteStepDirection.DOWN_ELEVATOR -> textData.exitLevelChangerElevator

            RouteStepDirection.UP_ESCALATOR,
            RouteStepDirection.DOWN_ESCALATOR -> textData.exitLevelChangerEscalator

            RouteStepDirection.UP_STAIRS,
            RouteStepDirection.DOWN_STAIRS -> textData.exitLevelChangerStairs

            else -> ""
        }
        val nextStepDegrees = nextStepDegreesOverride ?: (route!!.nodeList[data.nodeIndex].bearingFromLastNode - levelChangerForwardHeading).degreeNormalized()
        // exitHours is passed as a string while nextStepHours is an Int; the levelchanger entry is
        // the whole Feature, so templates can reach its properties.
        val translationData = mapOf(
            "exitHours" to degreesToClock(levelChangerHeadingDeviation).toString(),
            "exitDegreesInt" to levelChangerHeadingDeviation.roundToInt().toString(),
            "exitDegreesDec" to roundToSingleDecimalString(levelChangerHeadingDeviation),
            "nextStepHours" to nextStepDegrees.degreesToClock(),
            "nextStepDegreesInt" to nextStepDegrees.roundToInt().toString(),
            "nextStepDegreesDec" to roundToSingleDecimalString(nextStepDegrees),
            "nextStepDirection" to getTurnDataDirectionString(nextStepDegrees.degreesToStepDirection()),
            "levelchanger" to currentLevelChanger
        )
        return mustache.compile(baseTemplate).execute(translationData)
    }

    private fun getImmediateUpdateNextStepLevelChangeText(
        nextNodeIndex: Int,
        nextStepDistance: Double,
        levelChangerList: List<Feature>
    ): String {
        val levelChangeDirectionNode = route!!.nodeList[nextNodeIndex]
        // A missing feature, or a type other than elevator, escalator or staircase, ends in the
        // IllegalStateException below; the title may be null.
        val sourceLevelChanger = levelChangerList.firstOrNull { fe -> fe.id == levelChangeDirectionNode.levelChangerId }
        val conversion = conversion.convert(nextStepDistance)
        val translationData = mutableMapOf(
            "distance" to conversion.valueString,
            "distanceUnit" to getUnitStringByKey(conversion.unitName, conversion.value),
            "levelchanger" to sourceLevelChanger?.title
        )
        val translation = when (sourceLevelChanger?.type) {
            ProximiioFeatureType.ELEVATOR -> {
                textData.nextStepLevelchangerElevator
            }
            ProximiioFeatureType.ESCALATOR -> {
                textData.nextStepLevelchangerEscalator
            }
            ProximiioFeatureType.STAIRCASE -> {
                textData.nextStepLevelchangerStairs
            }
            else -> throw IllegalStateException("Unsupported POI type!")
        }
        return mustache.compile(translation).execute(translationData)
    }

    private val destinationString: String
        get() {
            val route = route!!
            // Describes the destination as an angle relative to the bearing on which the last node
            // was reached.
            val exitingHeading = route.nodeList.last().bearingFromLastNode
            val destinationHeading = TurfMeasurement.bearing(
                route.nodeList.last().coordinates,
                route.getDestinationPoint()
            )
            // Within 0.5 of the last node the destination is treated as straight ahead. Otherwise
            // an exit heading of 90 and a destination bearing of 180 give 90, rendered as "90",
            // "90.0" and 3 o'clock.
            val destinationHeadingNormalized =
                if (route.nodeList.last().coordinates.pointToPointDistance(route.getDestinationPoint()) > .5) {
                    (destinationHeading - exitingHeading).degreeNormalized()
                } else {
                    0.0
                }
            val translationData = mutableMapOf(
                "destination" to route.getDestinationTitle(),
                "degreesInt" to destinationHeadingNormalized.roundToInt().toString(),
                "degreesDec" to roundToSingleDecimalString(destinationHeadingNormalized),
                "hours" to destinationHeadingNormalized.degreesToClock()
            )
            return mustache
                .escapeHTML(false)
                .compile(textData.destinationArrived).execute(translationData)
        }

    private val destinationMetadataString: String
        get() {
            // The route must have destination properties, or the !! throws; a missing
            // wayfinding_metadata key yields an empty string.
            val destinationProperties = route!!.getDestinationProperties()!!
            if (!destinationProperties.has("wayfinding_metadata")) return ""
            val metadata = destinationProperties["wayfinding_metadata"].asJsonObject
            // Metadata text in the current language for each requested key
            return guidanceTts.destinationMetadataKeys.joinToString(separator = "") { key ->
                val entry = metadata[key.toString()]
                if (entry != null && entry.isJsonObject && entry.asJsonObject.has(language)) {
                    " " + entry.asJsonObject[language].asString
                } else ""
            }
        }

    private fun generateLevelChangerData(levelChanger: Feature, data: RouteUpdateData): LevelChangerData {
        val distanceConversion = conversion.convert(data.stepDistance)
        // Reads the level-change node and the node after it, so the level-change step must not be
        // the last node.
        val levelFrom = route!!.nodeList[data.nodeIndex]
        val levelTo = route!!.nodeList[data.nodeIndex + 1]
        val levelShiftFrom = levelOverrideMap?.get(levelFrom.level) ?: levelFrom.level
        val levelShiftTo = levelOverrideMap?.get(levelTo.level) ?: levelTo.level
        // Relative angle from the walking direction to the level changer. It is truncated by toInt
        // for headingTo, and beyond ±20 degrees the text names a side.
        val headingToLevelChanger =
            (TurfMeasurement.bearing(data.position, levelChanger.featureGeometry as Point) - data.stepBearing).degreeNormalized()

        return LevelChangerData(
            distance = distanceConversion.valueString,
            distanceUnit = getUnitStringByKey(distanceConversion.unitName, distanceConversion.value),
            headingTo = headingToLevelChanger.toInt(),
            headingDirection = when {
                headingToLevelChanger < -20 -> textData.immediateLevelchangeSideLeft
                headingToLevelChanger > 20 -> textData.immediateLevelchangeSideRight
                else -> textData.immediateLevelchangeSideAhead
            },
            levelFrom = levelShiftFrom,
            levelsChanged = abs(levelShiftFrom - levelShiftTo),
            levelDirection = if (levelShiftFrom < levelShiftTo) textData.directionUp else textData.directionDown,
            levelTo = levelShiftTo,
            levelUnitString = textData.levels.getStringForQuantity(context, (abs(levelShiftFrom - levelShiftTo)))
        )
    }

    private fun getLevelChangerString(translation: String, data: RouteUpdateData): String {
        val levelChangerId = route!!.nodeList[data.nodeIndex].levelChangerId!!
        val levelChanger = featureManager.getLevelChangerById(levelChangerId)
        val levelChangerData = generateLevelChangerData(levelChanger, data)
        return mustache.compile(translation).execute(levelChangerData)
    }

    private fun generateTurnData(data: RouteUpdateData): TurnData {
        val conversion = conversion.convert(data.stepDistance)
        var turnDirection = getTurnDataDirectionString(data.stepDirection)
        val route = route!!
        // Waypoint nodes render the turn word through the waypoint template before it becomes the
        // direction value.
        if (route.nodeList[data.nodeIndex].isWaypoint) {
            val template = mustache.compile(textData.updateWaypoint)
            val waypointData = mutableMapOf<String, Any?>("turn" to turnDirection)
            route.nodeList[data.nodeIndex].waypointId?.let { waypointId ->
                val waypoint = route.configuration.getWaypointById(waypointId)
                waypointData["waypointTitle"] = waypoint?.title ?: ""
            }
            turnDirection = template.execute(waypointData)
        }
        return TurnData(
            distance = conversion.valueString,
            distanceUnit = getUnitStringByKey(conversion.unitName, conversion.value),
            direction = turnDirection
        )
    }

    /**
     * Only turns and the finish have words here; level-change directions throw.
     */
    private fun getTurnDataDirectionString(stepDirection: RouteStepDirection): String {
        return when (stepDirection) {
            RouteStepDirection.TURN_AROUND -> textData.updateTurnAround
            RouteStepDirection.HARD_LEFT -> textData.updateTurnLeftHard
            RouteStepDirection.LEFT -> textData.updateTurnLeft
            RouteStepDirection.SLIGHT_LEFT -> textData.updateTurnLeftSlight
            RouteStepDirection.STRAIGHT -> textData.updateTurnStraight
            RouteStepDirection.SLIGHT_RIGHT -> textData.updateTurnRightSlight
            RouteStepDirection.RIGHT -> textData.updateTurnRight
            RouteStepDirection.HARD_RIGHT -> textData.updateTurnRightHard
            RouteStepDirection.FINISH -> textData.updateDestination
            else -> throw IllegalStateException("Unsupported direction.")
        }
    }

    private fun getUnitStringByKey(key: String, quantity: Double): String {
        // Every unit name the conversion can produce must have a translation, or this throws.
        val unit = textData.units[key] ?: throw IllegalStateException("No translations found for unit: $key")
        return unit.getStringForQuantity(context, quantity)
    }

    /**
     * 12.34 becomes 123.4, rounds to 123 and reads "12.3"; -0.04 rounds to 0 and reads "0.0".
     */
    private fun roundToSingleDecimalString(value: Double) = (10 * value).roundToInt().toDouble().div(10).toString()

    private fun getFeatureMetadataString(feature: Feature, metadataKeys: List<Int>): String {
        // A feature with no properties or no wayfinding_metadata contributes nothing. Entries that
        // are not JSON objects, or that lack the current language, are skipped.
        if (feature.featureProperties == null || !feature.featureProperties!!.has("wayfinding_metadata")) return ""
        val metadata: JsonObject = feature.featureProperties!!["wayfinding_metadata"].asJsonObject
        // Metadata text in the current language for each requested key
        return metadataKeys.joinToString(separator = "") { key ->
            val entry = metadata[key.toString()]
            if (entry != null && entry.isJsonObject && entry.asJsonObject.has(language)) {
                " " + entry.asJsonObject[language].asString
            } else ""
        }
    }

    private fun degreeNormalized(degrees: Double): Double {
        var degrees = degrees
        // Only one 360-degree shift is applied: 200 becomes -160 and -400 becomes -40, but 600
        // becomes 240 and stays out of range.
        if (degrees > 180) degrees -= 360.0 else if (degrees < -180) degrees += 360.0
        return degrees
    }

    /**
     * Uses the same bands as the Double.degreesToClock extension.
     */
    private fun degreesToClock(degrees: Double): Int {
        val clock: Int
        val degreesScaled = degrees.degreeNormalized()
        clock = when {
            degreesScaled < -165 -> 6
            degreesScaled < -135 -> 7
            degreesScaled < -105 -> 8
            degreesScaled < -75 -> 9
            degreesScaled < -45 -> 10
            degreesScaled < -15 -> 11
            degreesScaled < 15 -> 12
            degreesScaled < 45 -> 1
            degreesScaled < 75 -> 2
            degreesScaled < 105 -> 3
            degreesScaled < 135 -> 4
            degreesScaled < 165 -> 5
            else -> 6
        }
        return clock
    }

    private fun headingCorrectionWithTemplateKey(heading: Double, template: String): String {
        val data = mutableMapOf(
            "degreesInt" to heading.toInt().toString(),
            "degreesDec" to roundToSingleDecimalString(heading),
            "hours" to degreesToClock(heading).toString()
        )
        return mustache.compile(template).execute(data)
    }
}
