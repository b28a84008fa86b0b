/*
 * Retrofit client that POSTs a batch of two-point route requests to the bridge endpoint and reads
 * back a list of RoutesResponse. getInstance builds three layers: a Gson with GeoJSON adapters,
 * Retrofit on HOSTNAME, and an OkHttp client. That client's interceptor rewrites every outgoing
 * request. HOSTNAME must be set before getInstance is called, because an instance keeps the base
 * URL it was built with.
 */
package io.prinedex.mapbox.navigation.router.osrm

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.mapbox.geojson.GeometryAdapterFactory
import com.mapbox.geojson.gson.GeoJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

interface OsrmRoutingApi {
    /**
     * The interceptor appends "/" plus the country to this path. Country "se" gives
     * "<host>/osrm-bridge/se", and a null country leaves a trailing "/osrm-bridge/".
     */
    @POST("/osrm-bridge")
    fun findRouteBatched(
        @Body requestDtoList: List<OsrmRoutingRequestDto>
    ): Call<List<RoutesResponse>>

    companion object {
        // Any path on this host is replaced by the absolute "/osrm-bridge" path of the endpoint.
        // Settable like ProximiioMapbox.BASE_URL; read when the library instance is made.
        @JvmStatic
        var HOSTNAME = "https://api.routing.example"

        fun getInstance(
            authToken: String,
            country: String? = null,
        ): OsrmRoutingApi {
            // Without these adapter factories Gson cannot build the LineString geometries in
            // OsrmRoute.
            val geoJsonSDKGson: Gson = GsonBuilder()
                .registerTypeAdapterFactory(GeoJsonAdapterFactory.create())
                .registerTypeAdapterFactory(GeometryAdapterFactory.create())
                .create()
            val retrofit: Retrofit = Retrofit.Builder()
                .baseUrl(HOSTNAME)
                .addConverterFactory(GsonConverterFactory.create(geoJsonSDKGson))
                .client(getHttpClient(authToken, country))
                .build()
            return retrofit.create(OsrmRoutingApi::class.java)
        }

        private fun getHttpClient(
            authToken: String,
            country: String?
        ): OkHttpClient {
            return OkHttpClient.Builder()
                .addInterceptor(interceptor(authToken, country))
                .callTimeout(20, TimeUnit.SECONDS)
                .build()
        }

        private fun interceptor(
            authToken: String,
            country: String?
        ): Interceptor {
            return Interceptor { chain: Interceptor.Chain ->
                val request: Request = chain.request()
                // The token and the country are captured once per instance, and every request
                // through this client gets both.
                val newRequest = request.newBuilder()
                    .header("Authorization", "Bearer $authToken")
                    .method(request.method, request.body)
                    .url("${request.url}/${country ?: ""}")
                    .build()

                chain.proceed(newRequest)
            }
        }
    }
}
