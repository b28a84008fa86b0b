/*
 * Room entity that stores one GeoJSON route feature, with its properties flattened into columns
 * prefixed "properties_" and a stored center coordinate. fromGeoJsonFeature serializes the feature
 * to JSON and parses it back with Gson, then fills the center fields from the geometry.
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
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.geojson.PointAsCoordinatesTypeAdapter

@Entity(tableName = "px_wayfinding_route_table")
class PxWayfindingRoute(
	@PrimaryKey var id: String,
	var type: String,
	var geometry: Geometry,
	@Embedded(prefix = "properties_") var properties: Properties,
	var centerLatitude: Double = 0.0,
	var centerLongitude: Double = 0.0
) {
	/**
	 * SerializedName maps the JSON keys "class", a Kotlin keyword, and "organization_id" onto
	 * these fields.
	 */
	data class Properties(
		var id: String,
		var level: Int,
		var minZoom: Double,
		var visibility: String?,
		@SerializedName("class")
		var classProp: String?,
		var highway: String?,
		var bidirectional: Boolean,
		var amenity: String?,
		var name: String?,
		var showName: Boolean,
		var showSymbols: Boolean,
		@SerializedName("organization_id")
		var organizationId: String,
		var createdAt: String?,
		var updatedAt: String?
	)

	companion object {
		fun fromGeoJsonFeature(feature: Feature, gson: Gson?): PxWayfindingRoute {
			// When no Gson is passed in, a new compatible instance is built on every call.
			return (gson ?: getCompatibleGson()).fromJson(
				feature.toJson(), PxWayfindingRoute::class.java
			).apply {
				// The stored center is the first vertex of the line, not a midpoint; a line from
				// (10, 50) to (12, 52) stores latitude 50 and longitude 10.
				centerLatitude = (geometry as LineString).coordinates()[0].latitude()
				centerLongitude = (geometry as LineString).coordinates()[0].longitude()
			}
		}

		fun getCompatibleGson(): Gson {
			// The geometry factory lets Gson build the abstract Geometry field, and the point
			// adapter reads points as coordinate arrays.
			return GsonBuilder()
				.registerTypeAdapterFactory(GeometryAdapterFactory.create())
				.registerTypeAdapter(Point::class.java, PointAsCoordinatesTypeAdapter())
				.create()
		}
	}
}
