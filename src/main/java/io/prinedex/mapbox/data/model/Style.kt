package io.prinedex.mapbox.data.model

/**
 * The map style JSON as stored in the style table (one row). A full sync passes the style as json,
 * a change feed entry as extensions.
 */
class Style(var id: Int = 0, json: String? = null, extensions: String? = null) {
    /**
     * json wins when both are given; if both are null, style stays null.
     */
    var style: String? = json ?: extensions
}
