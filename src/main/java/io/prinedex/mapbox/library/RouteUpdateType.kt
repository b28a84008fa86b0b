/*
 * Lists the kinds of route update, each serialized by Gson under its own constant name, and tells
 * which kinds end a route.
 */
package io.prinedex.mapbox.library

import com.google.gson.annotations.SerializedName

enum class RouteUpdateType {
    @SerializedName("CALCULATING")
    CALCULATING,
    @SerializedName("RECALCULATING")
    RECALCULATING,
    @SerializedName("DIRECTION_SOON")
    DIRECTION_SOON,
    @SerializedName("DIRECTION_IMMEDIATE")
    DIRECTION_IMMEDIATE,
    @SerializedName("DIRECTION_NEW")
    DIRECTION_NEW,
    @SerializedName("DIRECTION_UPDATE")
    DIRECTION_UPDATE,
    @SerializedName("FINISHED")
    FINISHED,
    @SerializedName("CANCELED")
    CANCELED,
    @SerializedName("ROUTE_NOT_FOUND")
    ROUTE_NOT_FOUND,
    @SerializedName("ROUTE_OSRM_NETWORK_ERROR")
    ROUTE_OSRM_NETWORK_ERROR;

    /**
     * True only for the four terminal kinds, false for the six calculating or direction kinds; a
     * new list is built on every call.
     */
    fun isRouteEnd(): Boolean {
        return listOf(FINISHED, CANCELED, ROUTE_NOT_FOUND, ROUTE_OSRM_NETWORK_ERROR).contains(this);
    }
}
