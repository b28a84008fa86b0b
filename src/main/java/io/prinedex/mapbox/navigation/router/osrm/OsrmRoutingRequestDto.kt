/*
 * Request body for one route, built as an ArrayList of exactly two lat/lng points, origin first
 * and destination second. Gson writes it as a bare two-element JSON array. Both features must have
 * Point geometry, or the cast throws at construction.
 */
package io.prinedex.mapbox.navigation.router.osrm

import com.google.gson.annotations.SerializedName
import com.mapbox.geojson.Feature

class OsrmRoutingRequestDto(
    fromPoint: Feature,
    toPoint: Feature,
) : ArrayList<OsrmRoutingRequestDto.Point>(
    listOf(
        Point(
            lat = (fromPoint.geometry() as com.mapbox.geojson.Point).latitude(),
            lng = (fromPoint.geometry() as com.mapbox.geojson.Point).longitude()
        ),
        Point(
            lat = (toPoint.geometry() as com.mapbox.geojson.Point).latitude(),
            lng = (toPoint.geometry() as com.mapbox.geojson.Point).longitude()
        )
    )
) {
    /**
     * This nested Point shadows the GeoJSON Point, which is why the constructor names the GeoJSON
     * one by its full package.
     */
    data class Point (
        @SerializedName("lat") val lat: Double,
        @SerializedName("lng") val lng: Double
    )
}
