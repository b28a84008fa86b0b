/*
 * Holds one language's spoken or shown guidance texts, filled from JSON by Gson through the
 * SerializedName keys, plus plural-aware texts for levels and units. A quantity lookup flows from
 * a Double or Int, through Android's plural rules for the Context's locale, to whichever form of
 * QuantityString matches the category those rules return. When that form is absent, the lookup
 * logs an error and returns an empty string rather than throwing. The units map is keyed by
 * string, so callers choose the unit entry before asking it for a quantity.
 */
package io.prinedex.mapbox.data.model

import android.content.Context
import android.util.Log
import com.google.gson.annotations.SerializedName
import io.prinedex.mapbox.R
import kotlin.math.roundToInt

/**
 * Each constructor parameter maps one JSON key to one message text. Most are read-only, but the
 * three exit_levelchanger texts are vars defaulting to "", so they can be assigned after
 * construction. updateWaypoint and immediateWaypoint are the only nullable texts, so callers must
 * handle their absence. levels and units carry plural forms rather than single strings.
 */
class GuidanceTranslation(
    @SerializedName("lang") val lang: String,
    @SerializedName("route_ready") val routeReady: String,
    @SerializedName("update_turn") val updateTurn: String,
    @SerializedName("update_turn_confirmation") val updateTurnConfirmation: String,
    @SerializedName("update_turn_left_hard") val updateTurnLeftHard: String,
    @SerializedName("update_turn_left") val updateTurnLeft: String,
    @SerializedName("update_turn_left_slight") val updateTurnLeftSlight: String,
    @SerializedName("update_turn_straight") val updateTurnStraight: String,
    @SerializedName("update_turn_right_slight") val updateTurnRightSlight: String,
    @SerializedName("update_turn_right") val updateTurnRight: String,
    @SerializedName("update_turn_right_hard") val updateTurnRightHard: String,
    @SerializedName("update_turn_around") val updateTurnAround: String,
    @SerializedName("update_waypoint") val updateWaypoint: String?,
    @SerializedName("update_destination") val updateDestination: String,
    @SerializedName("update_levelchange_elevator") val updateLevelchangeElevator: String,
    @SerializedName("update_levelchange_escalator") val updateLevelchangeEscalator: String,
    @SerializedName("update_levelchange_stairs") val updateLevelchangeStairs: String,
    @SerializedName("immediate_turn_left_hard") val immediateTurnLeftHard: String,
    @SerializedName("immediate_turn_left") val immediateTurnLeft: String,
    @SerializedName("immediate_turn_left_slight") val immediateTurnLeftSlight: String,
    @SerializedName("immediate_turn_straight") val immediateTurnStraight: String,
    @SerializedName("immediate_turn_right_slight") val immediateTurnRightSlight: String,
    @SerializedName("immediate_turn_right") val immediateTurnRight: String,
    @SerializedName("immediate_turn_right_hard") val immediateTurnRightHard: String,
    @SerializedName("immediate_turn_around") val immediateTurnAround: String,
    @SerializedName("immediate_waypoint") val immediateWaypoint: String?,
    @SerializedName("immediate_levelchange_elevator") val immediateLevelchangeElevator: String,
    @SerializedName("immediate_levelchange_escalator") val immediateLevelchangeEscalator: String,
    @SerializedName("immediate_levelchange_stairs") val immediateLevelchangeStairs: String,
    @SerializedName("direction_up") val directionUp: String,
    @SerializedName("direction_down") val directionDown: String,
    @SerializedName("immediate_levelchange_side_left") val immediateLevelchangeSideLeft: String,
    @SerializedName("immediate_levelchange_side_right") val immediateLevelchangeSideRight: String,
    @SerializedName("immediate_levelchange_side_ahead") val immediateLevelchangeSideAhead: String,
    @SerializedName("next_step_destination") val nextStepDestination: String,
    @SerializedName("next_step_landmarks") val nextStepLandmarks: String,
    @SerializedName("next_step_landmarks_landmark_position_left") val nextStepLandmarksLandmarkPositionLeft: String,
    @SerializedName("next_step_landmarks_landmark_position_right") val nextStepLandmarksLandmarkPositionRight: String,
    @SerializedName("next_step_levelchanger_elevator") val nextStepLevelchangerElevator: String,
    @SerializedName("next_step_levelchanger_escalator") val nextStepLevelchangerEscalator: String,
    @SerializedName("next_step_levelchanger_stairs") val nextStepLevelchangerStairs: String,
    @SerializedName("exit_levelchanger_elevator") var exitLevelChangerElevator: String = "",
    @SerializedName("exit_levelchanger_escalator") var exitLevelChangerEscalator: String = "",
    @SerializedName("exit_levelchanger_stairs") var exitLevelChangerStairs: String = "",
    @SerializedName("passing_landmark") val passingLandmark: String,
    @SerializedName("destination_arriving") val destinationArriving: String,
    @SerializedName("destination_arrived") val destinationArrived: String,
    @SerializedName("state_calculating") val stateCalculating: String,
    @SerializedName("state_recalculating") val stateRecalculating: String,
    @SerializedName("state_route_not_found") val stateRouteNotFound: String,
    @SerializedName("state_route_osrm_error") val stateRouteOsrmError: String,
    @SerializedName("state_canceled") val stateCanceled: String,
    @SerializedName("hazard") val hazard: String,
    @SerializedName("hazard_side_left") val hazardSideLeft: String,
    @SerializedName("hazard_side_right") val hazardSideRight: String,
    @SerializedName("hazard_side_ahead") val hazardSideAhead: String,
    @SerializedName("decision") val decision: String,
    @SerializedName("segment_enter") val segmentEnter: String,
    @SerializedName("segment_leave") val segmentLeave: String,
    @SerializedName("heading_correction") val headingCorrection: String,
    @SerializedName("heading_start") val headingStart: String,
    @SerializedName("heading_wrong_way") val headingWrongWay: String,
    @SerializedName("level") val levels: QuantityString,
    @SerializedName("units") val units: Map<String, QuantityString>
) {
    // Every plural form is nullable, so a JSON object may supply only the forms its language uses.
    // Note that the JSON key "more" fills the property many, which the MANY category reads.
    data class QuantityString(
        @SerializedName("zero") val zero: String?,
        @SerializedName("one") val one: String?,
        @SerializedName("two") val two: String?,
        @SerializedName("few") val few: String?,
        @SerializedName("more") val many: String?,
        @SerializedName("other") val other: String?
    ) {
        /**
         * Rounds to the nearest Int and reuses the Int overload, so the plural category comes from
         * the rounded value. For example, 0.4 becomes 0 and 2.5 becomes 3. Kotlin's roundToInt
         * throws for NaN, so a NaN distance or level fails here instead of yielding text.
         */
        fun getStringForQuantity(
            context: Context,
            quantity: Double
        ): String {
            return getStringForQuantity(context, quantity.roundToInt())
        }

        /**
         * The category comes from the Context's resources, so the device locale decides which form
         * is chosen, not the lang field of this translation.
         */
        fun getStringForQuantity(
            context: Context,
            quantity: Int
        ): String {
            // The plurals resource yields the name of the plural category for this locale
            val pluralState = context.resources.getQuantityString(R.plurals.prinedex_quantities, quantity)
            // The category name must match one of these uppercase spellings exactly. Any other
            // text from the resource falls to null and ends as an empty result. The order of the
            // branches does not matter because each compares against a distinct literal.
            val translation: String? = when (pluralState) {
                "ZERO" -> zero
                "ONE" -> one
                "FEW" -> few
                "TWO" -> two
                "MANY" -> many
                "OTHER" -> other
                else -> null
            }
            // A null here has two possible causes: the category was not recognised, or the JSON
            // left out that form. Both cases produce the same log message and the same empty
            // result.
            return if (translation == null) {
                Log.e("GuidanceTranslation", "Missing translation for quantity $pluralState")
                ""
            } else {
                // The text is returned as stored. No placeholder in it is filled at this point, so
                // any formatting of the quantity into the text must be done by the caller.
                translation
            }
        }
    }
}
