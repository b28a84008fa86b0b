/*
 * Gson maps a JSON object's "features" array onto features, which is an empty list by default.
 */
package io.prinedex.mapbox.data.database

import com.google.gson.annotations.SerializedName

import io.prinedex.mapbox.data.model.Feature

private const val TAG = "ProximiioFeature"

/**
 * A wrapper for multiple ProximiioFeature items
 */
data class ProximiioFeatureCollection (
        @SerializedName ("features")
        var features: List<Feature> = listOf()
)
