/*
 * Models one entry of the change feed from Api.getChanges: an action taken on a kind of entity,
 * plus that entity's JSON. Each getDataAs method converts data into the matching model only when
 * entity is its kind, and returns null otherwise. So a caller can branch on entity and action to
 * decide what to create, update or delete. Field defaults stand only when Gson finds no value for
 * that key.
 */
package io.prinedex.mapbox.data.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.mapbox.geojson.GeometryAdapterFactory
import com.mapbox.geojson.gson.GeoJsonAdapterFactory
import io.prinedex.mapbox.data.model.Amenity
import io.prinedex.mapbox.data.model.AmenityCategory
import io.prinedex.mapbox.data.model.Feature
import io.prinedex.mapbox.data.model.GuidanceTranslation
import io.prinedex.mapbox.data.model.Style

class ProximiioChange {

    /**
     * Falls back to CREATE when the key is absent.
     */
    @SerializedName("action")
    val action: ProximiioChangeAction = ProximiioChangeAction.CREATE

    /**
     * Kept as undecoded JSON until one of the getDataAs methods parses it.
     */
    @SerializedName("data")
    val data: JsonObject = JsonObject()

    @SerializedName("entity")
    val entity: ProximiioChangeEntity = ProximiioChangeEntity.AMENITY

    @SerializedName("organizationId")
    val organizationId: String = ""

    @SerializedName("objectId")
    val objectId: String = ""

    @SerializedName("id")
    val id: String = ""

    /**
     * Stays -1 when the reply has no timestamp.
     */
    @SerializedName("timestamp")
    val timestamp: Long = -1L

    /**
     * Builds a new Gson on each call and reparses data from its string form.
     */
    fun getDataAsAmenity(): Amenity? {
        return if (entity == ProximiioChangeEntity.AMENITY) {
            Gson().fromJson(data.toString(), Amenity::class.java)
        } else {
            null
        }
    }

    fun getDataAsAmenityCategory(): AmenityCategory? {
        return if (entity == ProximiioChangeEntity.AMENITY_CATEGORY) {
            Gson().fromJson(data.toString(), AmenityCategory::class.java)
        } else {
            null
        }
    }

    /**
     * Needs the same GeoJSON adapter factories as Network, because plain Gson cannot build the
     * Mapbox geometry types.
     */
    fun getDataAsFeature(): Feature? {
        return if (entity == ProximiioChangeEntity.FEATURE) {
            val gson = GsonBuilder()
                    .registerTypeAdapterFactory(GeoJsonAdapterFactory.create())
                    .registerTypeAdapterFactory(GeometryAdapterFactory.create())
                    .create()
            gson.fromJson(data.toString(), Feature::class.java)
        } else {
            null
        }
    }

    fun getDataAsTranslation(): GuidanceTranslation? {
        return if (entity == ProximiioChangeEntity.TRANSLATION) {
            Gson().fromJson(data.toString(), GuidanceTranslation::class.java)
        } else {
            null
        }
    }

    /**
     * The style JSON is not parsed, and the whole object is stored as a string in extensions.
     */
    fun getDataAsStyle(): Style? {
        return if (entity == ProximiioChangeEntity.STYLE) {
            Style(extensions = data.toString())
        } else {
            null
        }
    }

    /**
     * Maps the lowercase wire values onto the constants.
     */
    enum class ProximiioChangeAction {
        @SerializedName("create")
        CREATE,
        @SerializedName("update")
        UPDATE,
        @SerializedName("delete")
        DELETE
    }

    /**
     * The names in the annotations are the entity names as they appear in the JSON.
     */
    enum class ProximiioChangeEntity {
        @SerializedName("Amenity")
        AMENITY,
        @SerializedName("AmenityCategory")
        AMENITY_CATEGORY,
        @SerializedName("Feature")
        FEATURE,
        @SerializedName("Style")
        STYLE,
        @SerializedName("Translation")
        TRANSLATION
    }

}
