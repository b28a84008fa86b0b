/*
 * Keeps only POI features whose title contains the first input, ignoring case; a null input keeps
 * every POI.
 */
package io.prinedex.mapbox.library

import io.prinedex.mapbox.data.model.Feature

class DefaultSearchFilter : ProximiioSearchFilter {
    override fun tag() = "default"

    /**
     * Returns the bare tag instead of the interface's default, which adds a prefix.
     */
    override fun getFilterTag() = tag()
    override fun inputNames() = arrayOf("title")

    override fun filterItem(feature: Feature, vararg input: String?): Boolean {
        val searchText = input[0]
        return feature.type == ProximiioFeatureType.POI && (searchText == null || (feature.title?.contains(searchText, true) == true))
    }
}
