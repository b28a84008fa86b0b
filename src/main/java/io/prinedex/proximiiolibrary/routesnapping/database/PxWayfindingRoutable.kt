/*
 * Room entity for one routable map feature, built by parsing a GeoJSON Feature with Gson. Its
 * properties are flattened into columns prefixed "properties_", and its geometry is stored through
 * the database converters. After parsing, the center of the geometry's bounding box is saved as
 * plain latitude and longitude columns so that queries can filter features by level and map
 * bounds.
 */
package io.prinedex.proximiiolibrary.routesnapping.database

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Geometry
import com.mapbox.geojson.GeometryAdapterFactory
import com.mapbox.geojson.Point
import com.mapbox.geojson.PointAsCoordinatesTypeAdapter
import com.mapbox.turf.TurfMeasurement

@Entity(tableName = "px_wayfinding_routable")
class PxWayfindingRoutable(
        @PrimaryKey var id: String,
        var type: String,
        var geometry: Geometry,
        @Embedded(prefix = "properties_") var properties: Properties,
        var centerLatitude: Double=0.0,
        var centerLongitude: Double=0.0) {

    data class Properties(
            @PrimaryKey var id: String,
            var level: Int,
            var minZoom: Double,
            var visibility: String?,
            @SerializedName("class") var classProp: String?,
            var highway: String?,
            var bidirectional: Boolean,
            var amenity: String?,
            var routable: Boolean?,
            var name: String?,
            var showName: Boolean,
            var showSymbols: Boolean,
            @SerializedName("organization_id") var organizationId: String,
            var createdAt: String?,
            var updatedAt: String?)

    companion object {
        private fun center(geometry: Geometry): Point {
            // bbox returns west, south, east and north. The midpoint of the south-west and
            // north-east corners is taken along the great circle, which is close to the simple
            // average for small boxes: [0, 0, 2, 2] gives about (1, 1).
            val ds = TurfMeasurement.bbox(geometry)
            return TurfMeasurement.midpoint(Point.fromLngLat(ds[0], ds[1]), Point.fromLngLat(ds[2], ds[3]))
        }

        fun fromGeoJsonFeature(feature: Feature, gson: Gson?): PxWayfindingRoutable {
            // A null Gson falls back to a fresh one set up like the database converters, which is
            // needed to parse the abstract Geometry field.
            val gsonToUse = gson ?: getCompatibleGson()
            return gsonToUse.fromJson(feature.toJson(), PxWayfindingRoutable::class.java).apply {
                val point = center(geometry)
                centerLatitude = point.latitude()
                centerLongitude = point.longitude()
            }
        }

        fun getCompatibleGson(): Gson = GsonBuilder()
                .registerTypeAdapterFactory(GeometryAdapterFactory.create())
                .registerTypeAdapter(Point::class.java, PointAsCoordinatesTypeAdapter())
                .create()
    }
}
