/*
 * Classifies map features. Its helpers group elevators, escalators and staircases as level
 * changers and mark the types that wayfinding requires.
 */
package io.prinedex.mapbox.library

enum class ProximiioFeatureType {
    DECISION_POINT,
    DOOR,
    ELEVATOR,
    ENTRANCE,
    ESCALATOR,
    HAZARD,
    LANDMARK,
    OUTDOOR_CONNECTOR,
    PATH,
    POI,
    ROUTABLE_AREA,
    SEGMENT,
    STAIRCASE,
    TICKET_GATE,
    OTHER;

    fun isLevelChanger() = this == ELEVATOR || this == ESCALATOR || this == STAIRCASE

    /**
     * Includes all three level changers through isLevelChanger.
     */
    internal fun wayfindingRequired() =
            (this == DOOR || this == PATH || this.isLevelChanger() || this == DECISION_POINT || this == TICKET_GATE || this == HAZARD)

}
