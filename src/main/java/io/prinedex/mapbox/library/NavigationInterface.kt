package io.prinedex.mapbox.library

import android.location.Location
import android.speech.tts.TextToSpeech

import io.prinedex.mapbox.data.model.Feature
import io.prinedex.mapbox.navigation.LandmarkSide

interface NavigationInterface {
    /**
     * Reset to disabled state
     */
    fun ttsDisable()

    /**
     * Enable TTS and pass in a TextToSpeech instance for usage
     */
    fun ttsEnable(tts: TextToSpeech)

    /**
     * Control decision point alerts
     *
     * @param enabled Enable/disable alerts.
     * @param metadataKeys Which decision point metadata values to play using speech.
     * Defaults to an empty list.
     */
    fun ttsDecisionAlert(enabled: Boolean, metadataKeys: List<Int> = emptyList())

    /**
     * Control hazard alerts
     *
     * @param enabled Enable/disable alerts.
     * @param metadataKeys Which hazard metadata values to play using speech.
     * Defaults to an empty list.
     */
    fun ttsHazardAlert(enabled: Boolean, metadataKeys: List<Int> = emptyList())

    /**
     * Control segment alerts
     *
     * @param enterEnabled Enable/disable enter alerts.
     * @param exitEnabled Enable/disable exit alerts.
     * @param metadataKeys Which segment metadata values to play using speech.
     * Defaults to an empty list.
     */
    fun ttsSegmentAlert(enterEnabled: Boolean, exitEnabled: Boolean, metadataKeys: List<Int> = emptyList())

    /**
     * Control landmark alerts
     *
     * @param enabled Enable/disable alerts.
     * @param metadataKeys Which landmark metadata values to play using speech.
     */
    fun ttsLandmarkAlert(enabled: Boolean, metadataKeys: List<Int>)

    /**
     * Turns spoken heading correction on or off; the triggers are set by
     * ttsHeadingCorrectionThresholds.
     */
    fun ttsHeadingCorrectionEnabled(enabled: Boolean)

    /**
     * Control heading correction triggers
     *
     * @param thresholdMeters distance from exit set point in meters to trigger heading correction
     * @param thresholdDegrees degrees angle from the heading at the exit set point to trigger heading correction
     */
    fun ttsHeadingCorrectionThresholds(thresholdMeters: Double, thresholdDegrees: Double)

    /**
     * Turns spoken reassurance instructions on or off; the trigger distance is set by
     * ttsReassuranceInstructionDistance.
     */
    fun ttsReassuranceInstructionEnabled(enabled: Boolean)

    /**
     * Control reassurance instruction triggers
     *
     * @param distance distance from exit point in meters to trigger reassurance instruction
     */
    fun ttsReassuranceInstructionDistance(distance: Double)

    /**
     * Set the metadata properties/keys to use for level change announcements.
     *
     * @param metadataKeys metadata keys to use for level change announcements
     */
    fun ttsLevelChangerMetadataKeys(metadataKeys: List<Int>)

    /**
     * Request the spoken representation of the most recent navigation step triggered navigation events to be repeated.
     */
    fun ttsRepeatLastInstruction()

    /**
     * Set a new distance threshold for triggering 'step' advancement in the navigation logic.
     * This is the distance threshold between the user and the next step required for the system
     * to indicate 'immediate' step instruction, and to start progress towards advancing to the step following the current one.
     *
     * @param thresholdInMeters radius in meters of the user location triggered zone
     */
    fun setStepImmediateThreshold(thresholdInMeters: Double)

    /**
     * Set a new distance threshold for triggering 'step' advancement in the navigation logic.
     * This is the distance threshold between the user and the next step required for the system
     * to indicate the 'preparing/approaching' step instruction.
     *
     * @param thresholdInMeters radius in meters of the user location triggered zone
     */
    fun setStepPreparationThreshold(thresholdInMeters: Double)

    /**
     * Set a new distance threshold for triggering 'step' advancement in the navigation logic.
     * This is the distance used to detect when the user is at the finish point
     * of the computed route, and thus will trigger the route finished callback.
     *
     * @param thresholdInMeters radius in meters of the user location triggered zone
     */
    fun setRouteFinishThreshold(thresholdInMeters: Double)

    /**
     * Enable snapping to a route path when a route is active.
     *
     * @param enabled whether or not the user location input to the navigation system should be snapped to the route.
     */
    fun setUserLocationToRouteSnappingEnabled(enabled: Boolean)

    /**
     * Set the threshold for snapping the user location to a route.
     * The "nearest" point on the route must be within this distance
     * (in meters) from the input user location to be considered an
     * appropriate value to snap to.
     *
     * @param thresholdInMeters the radius in meters to search for appropriate route points for snapping
     */
    fun setUserLocationToRouteSnappingThreshold(thresholdInMeters: Double)

    /**
     * Update the user location.
     *
     * @param location the current user location from some input source.
     * @return the location output from navigation, possibly snapped to the current route
     */
    fun updateUserLocation(location: Location?): Location?

    fun updateUserLevel(level: Int)

    /**
     * Starts navigation on the current route; the result reports whether it started.
     */
    fun routeStart(): Boolean
    /**
     * Previews the current route without starting it; the result reports whether the preview ran.
     */
    fun routePreview(): Boolean
    fun routeCancel()

    /**
     * Each setter registers the single listener for that alert kind.
     */
    fun segmentCallback(callback: SegmentCallback?)
    fun hazardCallback(callback: HazardCallback?)
    fun decisionCallback(callback: DecisionCallback?)
    fun landmarksCallback(callback: LandmarkCallback?)
    fun setUnitConversion(conversion: UnitConversion)


    /**
     * Receives the angle in degrees the user should turn to get back onto the route heading.
     */
    interface HeadingCorrectionCallback {

        fun onHeadingCorrection(degreeChangeCorrection: Double)
    }
    interface SegmentCallback {
        fun onSegmentEntered(segment: Feature)
        fun onSegmentLeft(segment: Feature)
    }

    interface HazardCallback {
        fun enteredHazardRange(hazard: Feature)
        fun exitedHazardRange(hazard: Feature)
    }

    interface DecisionCallback {
        fun decisionEntered(decision: Feature)
        fun decisionExited(decision: Feature)
    }

    interface LandmarkCallback {
        /**
         * Landmarks entering range come paired with the side they are on, while exiting ones are
         * given as features only.
         */
        fun onLandmarkEnteredRange(landmarkList: List<Pair<LandmarkSide,Feature>>)
        fun onLandmarkExitedRange(landmarkList: List<Feature>)
    }
}
