/*
 * Holds one navigation progress snapshot: bearing, distance and direction for the current and next
 * step, the remaining path length and the position, with Gson field names set by @SerializedName.
 */
package io.prinedex.mapbox.library

import com.google.gson.annotations.SerializedName
import com.mapbox.geojson.Point

data class RouteUpdateData (
        @SerializedName("nodeIndex") val nodeIndex: Int,
        @SerializedName("stepBearing") val stepBearing: Double,
        @SerializedName("stepDirection") val stepDirection: RouteStepDirection,
        @SerializedName("stepDistance") val stepDistance: Double,
        val stepDistanceTotal: Double,
        @SerializedName("nextStepBearing") val nextStepBearing: Double?,
        @SerializedName("nextStepDistance") val nextStepDistance: Double?,
        @SerializedName("nextStepDirection") val nextStepDirection: RouteStepDirection?,
        @SerializedName("pathLengthRemaining") val pathLengthRemaining: Double,
        @SerializedName("position") val position: Point
)
