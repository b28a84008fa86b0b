/*
 * Holds campus data from JSON. It turns the stored coordinate list into a Mapbox polygon Feature
 * for display on a map.
 */
package io.prinedex.mapbox.data.model

import com.google.gson.annotations.SerializedName
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon

data class Campus (

    @SerializedName("id")
    var id: String = "",

    @SerializedName("address")
    var address: String?,

    @SerializedName("createdAt")
    var createdAt: String? = null,

    @SerializedName("name")
    var name: String? = null,

    // Each entry is a [lat, lng] pair
    @SerializedName("polygon")
    var polygonLngLat: List<Array<Double>>?,

    @SerializedName("updatedAt")
    var updatedAt: String? = null
)
{
    fun getPolygonAsMapboxFeature() : Feature? {
        polygonLngLat?.let {poly->
            val points = poly.map { po -> Point.fromLngLat(po[1], po[0]) }
            // All points form one outer ring, with no holes.
            return Feature.fromGeometry(Polygon.fromLngLats(mutableListOf(points.toMutableList())))
        }
        return null
    }
}
