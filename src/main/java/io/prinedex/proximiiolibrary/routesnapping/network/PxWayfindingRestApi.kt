/*
 * Builds a Retrofit client for the v5 REST endpoints under ProximiioAPI.BASE_URL. The caller
 * supplies the interceptor that sets the headers, and the Gson instance understands Mapbox GeoJSON
 * geometries. It exposes one suspending call that fetches features as a FeatureCollection.
 */
package io.prinedex.proximiiolibrary.routesnapping.network

import com.google.gson.GsonBuilder
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.GeometryAdapterFactory
import com.mapbox.geojson.Point
import com.mapbox.geojson.PointAsCoordinatesTypeAdapter
import io.prinedex.proximiiolibrary.ProximiioAPI
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

interface PxWayfindingRestApi
{
    companion object {

        /**
         * This is a getter, so the base URL is read from ProximiioAPI.BASE_URL each time create
         * runs rather than fixed once.
         */
        private val BASE_URL get() = ProximiioAPI.BASE_URL+"/v5/"

        fun create(authTokenInterceptor: Interceptor): PxWayfindingRestApi {

            // The geometry adapter factory and the point adapter let Gson parse GeoJSON
            // geometries, with points read as coordinate arrays.
            val gson = GsonBuilder()
                    .registerTypeAdapterFactory(GeometryAdapterFactory.create())
                    .registerTypeAdapter(Point::class.java, PointAsCoordinatesTypeAdapter())
                    .create()

            val client = OkHttpClient.Builder().addInterceptor(authTokenInterceptor).build()

            val retrofit = Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .baseUrl(BASE_URL)
                    .client(client)
                    .build()
            return retrofit.create(PxWayfindingRestApi::class.java)
        }
    }

    // The path is relative to BASE_URL, giving .../v5/geo/features. The Retrofit Response is
    // returned so callers inspect the status and body themselves.
    @GET("geo/features")
    suspend fun getFeatureCollection(): Response<FeatureCollection>
}
