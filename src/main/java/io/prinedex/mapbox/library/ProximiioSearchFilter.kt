package io.prinedex.mapbox.library

import io.prinedex.mapbox.data.model.Feature

private const val FILTER_TAG_PREFIX = "custom:"

interface ProximiioSearchFilter {
    /**
     * Returns internal unique tag for this filter
     */
    fun tag(): String
    /**
     * Returns filter tag for this filter
     */
    fun getFilterTag() = "$FILTER_TAG_PREFIX${tag()}"

    fun inputNames(): Array<String>

    /**
     * The input values are given in the same order as inputNames.
     */
    fun filterItem(feature: Feature, vararg input: String?): Boolean
}
