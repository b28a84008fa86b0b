/*
 * Builds the Api client: api() picks a base URL, adds an OkHttp client whose interceptor stamps
 * authorization and device headers onto each request, and uses a Gson that can read GeoJSON types.
 * Each call to api() builds a new OkHttp client, Gson and Retrofit instance. The visitor ID is
 * read from preferences each time a request passes through the interceptor.
 */
package io.prinedex.mapbox.data.network

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.GsonBuilder
import com.mapbox.geojson.GeometryAdapterFactory
import com.mapbox.geojson.gson.GeoJsonAdapterFactory
import com.securepreferences.SecurePreferences
import io.prinedex.mapbox.util.JwtUtils
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class Network(
    private val context: Context,
    private val authKey: String,
    private val hostname: String
) {

    fun api(): Api {
        val baseUrl = hostname ?: JwtUtils.getHostnameFromToken(authKey)
        val okHttpClient: OkHttpClient = OkHttpClient.Builder()
                .addInterceptor(interceptor())
                .build()
        // The GeoJSON and geometry adapter factories let Gson decode Mapbox geometry inside
        // Feature; ProximiioChange.getDataAsFeature builds the same setup.
        val gson = GsonBuilder()
                .registerTypeAdapterFactory(GeoJsonAdapterFactory.create())
                .registerTypeAdapterFactory(GeometryAdapterFactory.create())
                .create()

        return Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpClient)
                .build()
                .create(Api::class.java)
    }

    /**
     * Copies each outgoing request, sets the headers with header(), which replaces any existing
     * value of the same name, and keeps the original method and body.
     */
    private fun interceptor(): Interceptor {
        return Interceptor { chain ->
            val request = chain.request()
            val req = request.newBuilder()
                    .header("Authorization", "Bearer $authKey")
                    .header("X-PROXIMIIO-VISITOR_ID", getVisitorId())
                    .header("X-PROXIMIIO-MAP-SDK-VERSION", "5.1.11")
                    .header("X-PROXIMIIO-PLATFORM", "android")
                    .method(request.method, request.body)
                    .build()
            chain.proceed(req)
        }
    }

    /**
     * Opens SecurePreferences on every call, and if its constructor throws IllegalStateException,
     * it falls back to the plain private ProximiioStorage file. Either way, the value stored under
     * key ID is read.
     */
    private fun getVisitorId(): String {
        val pref: SharedPreferences = try {
            SecurePreferences(context)
        } catch (e: IllegalStateException) {
            context.getSharedPreferences("ProximiioStorage", Context.MODE_PRIVATE)
        }

        return pref.getString("ID", null).toString()
    }

}
