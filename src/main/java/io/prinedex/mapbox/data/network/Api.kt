/*
 * Declares the Retrofit endpoints for reading map data in pages, fetching changes since a
 * timestamp, fetching the map style and posting wayfinding and search logs. Network.api() builds
 * the implementation, and each method only returns a Call, which does nothing until it is executed
 * or enqueued.
 */
package io.prinedex.mapbox.data.network

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import io.prinedex.mapbox.data.database.SearchLog
import io.prinedex.mapbox.data.database.WayfindingLog
import io.prinedex.mapbox.data.model.Amenity
import io.prinedex.mapbox.data.model.AmenityCategory
import io.prinedex.mapbox.data.model.Campus
import io.prinedex.mapbox.data.model.Feature
import io.prinedex.mapbox.data.model.Floor
import io.prinedex.mapbox.data.model.GuidanceTranslation
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Prefixed to every geo path below, while the core floor and campus paths are requested without
 * it.
 */
const val API_VERSION = "v5"

@Suppress("unused")
interface Api {

    /**
     * Reply body of both log uploads, mapping just the success field.
     */
    data class Response(@SerializedName("success") val success: Boolean)
    /**
     * Envelope read by getFeaturesWrapped, with the feature list under the features key.
     */
    data class FeatureCollection(@SerializedName("features") val features: List<Feature>)

    @GET("core/floors")
    fun getFloors(): Call<List<Floor>>

    /**
     * from is the offset and size the page length, so the defaults ask for items 0 to 99 and a
     * second page would be from=100, size=100.
     */
    @GET("core/campuses")
    fun getCampuses(
            @Query("from") from: Int = 0,
            @Query("size") size: Int = 100
    ): Call<List<Campus>>

    /**
     * Sends unwrap=true and decodes the reply as a bare JSON array of features.
     */
    @GET("$API_VERSION/geo/features")
    fun getFeatures(
            @Query("from") from: Int = 0,
            @Query("size") size: Int = 100,
            @Query("unwrap") unwrap: Boolean = true
    ): Call<List<Feature>>

    /**
     * Same path without unwrap, decoded as an object that holds a features array.
     */
    @GET("$API_VERSION/geo/features")
    fun getFeaturesWrapped(
            @Query("from") from: Int = 0,
            @Query("size") size: Int = 100
    ): Call<FeatureCollection>

    @GET("$API_VERSION/geo/amenity_categories")
    fun getAmenityCategories(
            @Query("from") from: Int = 0,
            @Query("size") size: Int = 100
    ): Call<List<AmenityCategory>>

    @GET("$API_VERSION/geo/amenities")
    fun getAmenities(
            @Query("from") from: Int = 0,
            @Query("size") size: Int = 100
    ): Call<List<Amenity>>

    /**
     * delta has no default, so every call must pass a timestamp; the reply is decoded into
     * ProximiioChange entries.
     */
    @GET("$API_VERSION/geo/changes")
    fun getChanges(
            @Query("from") from: Int = 0,
            @Query("size") size: Int = 100,
            @Query("delta") lastChangeTimestamp: Long
    ): Call<List<ProximiioChange>>

    /**
     * Returned as a raw JsonObject with no model mapping.
     */
    @GET("$API_VERSION/geo/style")
    fun getStyle(): Call<JsonObject>

    @GET("$API_VERSION/geo/translations")
    fun getTranslations(
            @Query("from") from: Int = 0,
            @Query("size") size: Int = 100
    ): Call<List<GuidanceTranslation>>

    @POST("$API_VERSION/geo/wayfinding_logs")
    fun sendWayfindingLogs(@Body logs: List<WayfindingLog>): Call<Response>

    @POST("$API_VERSION/geo/search_logs")
    fun sendSearchLogs(@Body logs: List<SearchLog>): Call<Response>

}
