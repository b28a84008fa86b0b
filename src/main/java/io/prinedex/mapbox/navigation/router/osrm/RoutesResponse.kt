/*
 * Reply holding the service's status code and its parsed routes.
 */
package io.prinedex.mapbox.navigation.router.osrm

import com.google.gson.annotations.SerializedName

data class RoutesResponse (
    @SerializedName("code") val code: String,
    @SerializedName("routes") val routes: List<OsrmRoute>
)
