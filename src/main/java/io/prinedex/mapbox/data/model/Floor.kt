/*
 * A floor record mapped from JSON by Gson, holding its anchors, level, name, floorplan image URL
 * and timestamps.
 */
package io.prinedex.mapbox.data.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Floor {
    @SerializedName("anchors")
    var anchors: List<Anchor>? = null

    @SerializedName("createdAt")
    var createdAt: String? = null

    @SerializedName("floorplan_image_url")
    var floorplanImageUrl: String? = null

    /**
     * Stays 0 when the JSON omits "level".
     */
    @SerializedName("level")
    var level = 0

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("updatedAt")
    var updatedAt: String? = null

    @SerializedName("id")
    var id = ""

}
