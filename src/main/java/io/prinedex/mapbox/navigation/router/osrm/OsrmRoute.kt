/*
 * Gson model of a route from the routing service, nested route, legs, steps, then maneuver. Each
 * level carries its own distance and weight. Route and step geometries are GeoJSON LineStrings, so
 * they parse only with a Gson that has the GeoJSON adapters registered, as
 * OsrmRoutingApi.getInstance sets up.
 */
package io.prinedex.mapbox.navigation.router.osrm

import com.google.gson.annotations.SerializedName
import com.mapbox.geojson.LineString

data class OsrmRoute (
    @SerializedName("distance") val distance: Double,
    @SerializedName("duration") val duration: Double,
    @SerializedName("geometry") val geometry: LineString,
    @SerializedName("legs") val legs: List<Leg>,
    @SerializedName("weight_name") val weightName: String,
    @SerializedName("weight") val weight: Double,
){
    data class Leg (
        @SerializedName("distance") val distance: Double,
        @SerializedName("duration") val duration: Double,
        @SerializedName("steps") val steps: List<Step>,
        @SerializedName("weight") val weight: Double,
        @SerializedName("summary") val summary: String?
    ) {
        /**
         * A step has no duration field, unlike Leg and the route.
         */
        data class Step (
            @SerializedName("distance") val distance: Double,
            @SerializedName("geometry") val geometry: LineString,
            @SerializedName("maneuver") val maneuver: Maneuver,
            @SerializedName("weight") val weight: Double,
        ){
            /**
             * The bearings are compass degrees before and after the turn, and type and modifier
             * are kept as raw strings.
             */
            data class Maneuver (
                @SerializedName("bearing_after") val bearingAfter: Double,
                @SerializedName("bearing_before") val bearingBefore: Double,
                @SerializedName("type") val type: String,
                @SerializedName("modifier") val modifier: String
            )
        }
    }
}
