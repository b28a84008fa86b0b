package io.prinedex.mapbox.data.model

import com.google.gson.annotations.SerializedName

/**
 * One corner of a floor plan image, as a floor's anchors list gives it (top-left, top-right,
 * bottom-left, bottom-right).
 */
class Anchor {
    /**
     * Either may be null when the JSON leaves that coordinate out.
     */
    @SerializedName("lat")
    var lat: Double? = null

    @SerializedName("lng")
    var lng: Double? = null
}
