/*
 * Reads the API hostname from a JWT by decoding its middle segment as URL-safe Base64 JSON. It
 * falls back to a fixed default when the token does not have three dot-separated parts or has no
 * "api" claim.
 */
package io.prinedex.mapbox.util

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

private const val DEFAULT_HOSTNAME = "https://api.service.example"

internal object JwtUtils {
    fun getHostnameFromToken(token: String): String {
        return getTokenPayload(token)?.apiHostname ?: DEFAULT_HOSTNAME
    }

    private fun getTokenPayload(token: String): JwtPayload? {
        val parts: List<String> = token.split(".")
        // Any other segment count returns null, so getHostnameFromToken uses the default.
        return when (parts.size) {
            3 -> {
                Gson().fromJson(getJson(parts[1]), JwtPayload::class.java)
            }
            else -> null
        }
    }

    private fun getJson(strEncoded: String): String {
        // Malformed Base64 here, or malformed JSON in the caller, throws instead of falling back
        // to the default.
        val decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE)
        return String(decodedBytes, Charsets.UTF_8)
    }

    private data class JwtPayload(
        @SerializedName("typ") val typ: String?,
        @SerializedName("alg") val alg: String?,
        @SerializedName("iss") val iss: String?,
        @SerializedName("type") val type: String?,
        @SerializedName("application_id") val appId: String?,
        @SerializedName("api") val apiHostname: String?,
    )
}
