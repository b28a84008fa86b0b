/*
 * Wraps one map feature whose data lives mostly in a Gson `JsonObject` of properties, and exposes
 * typed views of those properties. Most getters read `featureProperties` on every call, so changes
 * to the properties show up at once. The exception is `type`, which caches its first result. The
 * same GeoJSON-aware Gson setup serves two purposes: turning the feature into a Mapbox `Feature`,
 * and storing its nested objects as JSON strings when it is parcelled.
 */
package io.prinedex.mapbox.data.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.mapbox.geojson.Geometry
import com.mapbox.geojson.GeometryAdapterFactory
import com.mapbox.geojson.Point
import com.mapbox.geojson.gson.GeoJsonAdapterFactory
import com.mapbox.turf.TurfMeasurement
import io.prinedex.mapbox.library.ProximiioFeatureType
import io.prinedex.mapbox.util.JwtUtils
import java.util.Locale
import com.mapbox.geojson.Feature as MapboxFeature

data class Feature(
    @SerializedName("id") var id: String = "",
    var amenity: Amenity? = null,
    @SerializedName("type") var featureType: String? = null,
    @SerializedName("geometry") var featureGeometry: Geometry? = null,
    @SerializedName("properties") var featureProperties: JsonObject? = null
) : Parcelable {
    // Always read from the feature's properties; the stored value is not used by the getter.
    var amenityId: String? = null
        get() = featureProperties?.get("amenity")?.asString

    /**
     * Falls back to the "en" entry when the default-locale entry is missing or blank. For example,
     * with locale "fi" and `title_i18n` {"en":"Lobby"}, the result is "Lobby". The result is null
     * when `title_i18n` itself is absent.
     */
    val title: String? get() = featureProperties?.get("title_i18n")?.asJsonObject?.get(Locale.getDefault().language)?.asString.let {
        if (it.isNullOrBlank()) {
            featureProperties?.get("title_i18n")?.asJsonObject?.get("en")?.asString
        } else {
            it
        }
    }

    /**
     * Unlike `title`, this has no English fallback and returns null when the requested language is
     * missing.
     */
    fun getTitle(language: Locale): String? = featureProperties?.get("title_i18n")?.asJsonObject?.get(language.language)?.asString

    /**
     * Null when "images" is absent or not an array. Each element is read as a string.
     */
    val imageIdList: List<String>? get() = featureProperties?.takeIf { it.has("images") }?.get("images")?.takeIf { it.isJsonArray }?.let {
        val array = it.asJsonArray
        Array(array.size()) { i ->
            return@Array array[i].asString
        }.toList()
    }

    /**
     * An explicit `hostname` takes priority over the host that `JwtUtils` derives from the token.
     * Each image id becomes the host, then "/v5/geo/", then the id, with the token appended as the
     * `token` query parameter.
     */
    fun getImageUrlList(authToken: String, hostname: String? = null): List<String>? {
        val host = hostname ?: JwtUtils.getHostnameFromToken(authToken)
        return featureProperties?.takeIf { it.has("images") }?.get("images")?.takeIf { it.isJsonArray }?.let {
            val array = it.asJsonArray
            Array(array.size()) { i ->
                return@Array "$host/v5/geo/${array[i].asString}?token=$authToken"
            }.toList()
        }
    }

    /**
     * Null unless "metadata" is a JSON object.
     */
    val metadata: JsonObject?
        get() = featureProperties?.get("metadata")
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject

    /**
     * Both a missing key and an explicit JSON null give null.
     */
    val level: Int? get() = featureProperties?.get("level")?.takeIf { !it.isJsonNull }?.asInt
    val levels: Array<Int>? get() = featureProperties?.takeIf { it.has("levels") }?.get("levels")?.takeIf { it.isJsonArray }?.asJsonArray?.let { array -> return@let Array(array.size()) { i -> return@Array array[i].asInt } }

    val campusId: String? get() = featureProperties?.get("campusId")?.takeIf { !it.isJsonNull }?.asString

    /**
     * Does nothing when there are no properties. Passing null stores a JSON null, which `campusId`
     * then reads back as null.
     */
    internal fun setCampusId(campusId: String?) {
        featureProperties?.addProperty("campusId", campusId)
    }

    val isConnector: Boolean get() = type == ProximiioFeatureType.OUTDOOR_CONNECTOR

    val placeId: String? get() = featureProperties?.get("place_id")?.asString

    val floorId: String? get() = featureProperties?.get("floor_id")?.asString

    fun toMapboxFeature(): MapboxFeature {
        val mapboxFeature: MapboxFeature = MapboxFeature.fromJson(
            GsonBuilder()
                .registerTypeAdapterFactory(GeoJsonAdapterFactory.create())
                .registerTypeAdapterFactory(GeometryAdapterFactory.create())
                .create().toJson(this))
        return mapboxFeature
    }

    val updatedAt: String?
        get() = featureProperties?.get("updatedAt")?.asString
    val createdAt: String?
        get() = featureProperties?.get("createdAt")?.asString

    /**
     * Defaults to 0 when "priority" is absent.
     */
    val segmentPriority: Int
        get() = featureProperties?.takeIf { it.has("priority") }?.get("priority")?.asInt ?: 0
    val range: Double?
        get() = featureProperties?.takeIf { it.has("range") }?.get("range")?.asDouble

    /**
     * Gives the distance in meters, or null when the geometry is not a `Point`.
     */
    fun pointToPointDistance(point: Point): Double? {
        return (featureGeometry as? Point)?.let {
            return@let TurfMeasurement.distance(it, point, "meters")
        }
    }

    /**
     * Caches the result of `type`. Once it is set, later changes to "type", "class", "segment" or
     * "routable" in the properties are not reflected.
     */
    private var internalType: ProximiioFeatureType? = null
    val type: ProximiioFeatureType
        get() {
            internalType?.let {
                return it
            }

            // A string "type" property wins over "class", "segment" and "routable". For example,
            // {"type":"door","segment":true} gives `DOOR`. An unrecognised type string gives
            // `OTHER`.
            return when {
                featureProperties?.get("type")?.isJsonPrimitive == true -> {
                    when (featureProperties?.get("type")?.asString) {
                        "entrance" -> ProximiioFeatureType.ENTRANCE.also { internalType = it }
                        "outdoor_connector" -> ProximiioFeatureType.OUTDOOR_CONNECTOR.also { internalType = it }
                        "landmark" -> ProximiioFeatureType.LANDMARK.also { internalType = it }
                        "hazard" -> ProximiioFeatureType.HAZARD.also { internalType = it }
                        "elevator" -> ProximiioFeatureType.ELEVATOR.also { internalType = it }
                        "poi" -> ProximiioFeatureType.POI.also { internalType = it }
                        "door" -> ProximiioFeatureType.DOOR.also { internalType = it }
                        "ticket_gate" -> ProximiioFeatureType.TICKET_GATE.also { internalType = it }
                        "decision" -> ProximiioFeatureType.DECISION_POINT.also { internalType = it }
                        "escalator" -> ProximiioFeatureType.ESCALATOR.also { internalType = it }
                        "staircase" -> ProximiioFeatureType.STAIRCASE.also { internalType = it }
                        else -> ProximiioFeatureType.OTHER.also { internalType = it }
                    }
                }

                featureProperties?.get("class")?.asString == "path" -> ProximiioFeatureType.PATH.also { internalType = it }
                featureProperties?.get("segment")?.asBoolean == true -> ProximiioFeatureType.SEGMENT.also { internalType = it }
                featureProperties?.get("routable")?.asBoolean == true -> ProximiioFeatureType.ROUTABLE_AREA.also { internalType = it }
                else -> ProximiioFeatureType.OTHER.also { internalType = it }
            }
        }

    /**
     * Reads fields in exactly the order `writeToParcel` writes them. `id` must be non-null,
     * because a null string fails the `!!`.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()?.let { gson.fromJson(it, Amenity::class.java) },
        parcel.readString(),
        parcel.readString()?.let { gson.fromJson(it, Geometry::class.java) },
        parcel.readString()?.let { gson.fromJson(it, JsonObject::class.java) })

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        // Nested objects are written as JSON strings, or null, using the companion's GeoJSON-aware
        // Gson.
        parcel.writeString(amenity?.let { gson.toJson(it) })
        parcel.writeString(featureType)
        parcel.writeString(featureGeometry?.let { gson.toJson(it) })
        parcel.writeString(featureProperties?.let { gson.toJson(it) })
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up the static `CREATOR` field to rebuild parcelled instances, which is why the
     * companion has this name.
     */
    companion object CREATOR : Parcelable.Creator<Feature> {
        override fun createFromParcel(parcel: Parcel): Feature {
            return Feature(parcel)
        }

        override fun newArray(size: Int): Array<Feature?> {
            return arrayOfNulls(size)
        }

        private val gson: Gson = GsonBuilder()
            .registerTypeAdapterFactory(GeoJsonAdapterFactory.create())
            .registerTypeAdapterFactory(GeometryAdapterFactory.create())
            .create()
    }
}
