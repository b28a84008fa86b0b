/*
 * Finds a route between two GeoJSON features by running a bundled JavaScript pathfinder in a fresh
 * V8 runtime. findPath gets a runtime from setupRuntime that already holds the filtered features,
 * then calls setConfiguration, preprocess and runAStar on it and releases it. The stringified
 * result is parsed back into features; empty input, a script error or an empty result gives null.
 */
package io.prinedex.mapbox.navigation.router.wayfinding

import android.content.Context
import android.util.Log
import androidx.annotation.RawRes
import com.eclipsesource.v8.V8
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.mapbox.geojson.Feature
import com.mapbox.geojson.GeometryAdapterFactory
import com.mapbox.geojson.gson.GeoJsonAdapterFactory
import io.prinedex.mapbox.R
import io.prinedex.mapbox.library.ProximiioFeatureType
import io.prinedex.mapbox.library.WayfindingOptions

private const val TAG = "Wayfinding2"

class Wayfinding2(private val context: Context) {

    /**
     * The adapter factories let Mapbox Feature and Geometry values be written into script source
     * and read back from the returned JSON.
     */
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapterFactory(GeoJsonAdapterFactory.create())
        .registerTypeAdapterFactory(GeometryAdapterFactory.create())
        .create()

    internal suspend fun findPath(
        from: Feature,
        to: Feature,
        featureList: List<io.prinedex.mapbox.data.model.Feature>,
        options: WayfindingOptions
    ): List<Feature>? {

        // With no features there is nothing to route over, so the V8 setup is skipped.
        if (featureList.isEmpty()) {
            return null
        }

        val optionsString = gson.toJson(options)

        val pathResult = try {
            setupRuntime(featureList).run {
                try {
                    // Configuration comes before preprocess, and both come before runAStar, all on
                    // the runtime that setupRuntime filled.
                    executeVoidScript("wayfinding.setConfiguration($optionsString, 25.0);")
                    executeVoidScript("wayfinding.preprocess();")
                    executeScript("JSON.stringify(wayfinding.runAStar(${gson.toJson(from)}, ${gson.toJson(to)}));")
                } finally {
                    // the runtime is made for this request alone
                    release()
                }
            }
        } catch (ex: Exception) {
            // A failure in setup or in any script is logged and becomes a null result instead of
            // being thrown.
            Log.w(TAG, "error occured while calculating a path: ${ex.message}")
            ex.printStackTrace()

            null
        }

        return pathResult?.let {
            // Only a non-blank string other than "undefined" is parsed, and any other value yields
            // null.
            if (it is String && it.isNotBlank() && it != "undefined") {
                gson.fromJson<List<Feature>>(
                    it,
                    object: TypeToken<List<Feature>>() {}.type
                )
            } else null
        }

    }

    private suspend fun setupRuntime(
        featureList: List<io.prinedex.mapbox.data.model.Feature>
    ): V8 {
        Log.d(TAG, "feature count: ${featureList.size}")

        val routableFeatures = featureList
            .filter {
                // A feature is routable when it is a PATH or its "routable" property is true, and
                // a missing property counts as false.
                it.type == ProximiioFeatureType.PATH || it.featureProperties?.get("routable")?.asBoolean ?: false
            }

        val accessibilityFeatures = featureList
            .filter {
                it.type == ProximiioFeatureType.DOOR
            }

        val levelChangers = featureList
            .filter { it.type.isLevelChanger() }

        val optionsString = gson.toJson(levelChangers)
        val routableFeaturesString = gson.toJson(routableFeatures)
        val accessiblityFeaturesString = gson.toJson(accessibilityFeatures)

        // The scripts run in order: turf and the pathfinder first, then the three lists, merged as
        // corridors, level changers, doors, into the Wayfinding instance that findPath uses.
        return V8.createV8Runtime().apply {
            executeVoidScript(loadRawStringResource(R.raw.turf))
            executeVoidScript(loadRawStringResource(R.raw.pathfinding_algorithm))
            executeVoidScript("const corridors = $routableFeaturesString;")
            executeVoidScript("const levelChangers = $optionsString;")
            executeVoidScript("const accessibility = $accessiblityFeaturesString;")
            executeVoidScript("const featureList = [...corridors, ...levelChangers, ...accessibility];")
            executeVoidScript("const featureCollection = turf.featureCollection(featureList);")
            executeVoidScript("let wayfinding = new Wayfinding(featureCollection);")
        }
    }

    private fun loadRawStringResource(@RawRes rawId: Int): String {
        return context.resources.openRawResource(rawId).bufferedReader().use { it.readText() }
    }

}
