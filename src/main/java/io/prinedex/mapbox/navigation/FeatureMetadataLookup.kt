/*
 * Returns the metadata text for the current language from the entry keyed by the feature id as a
 * string, or an empty string when either the entry or the language key is absent.
 */
package io.prinedex.mapbox.navigation

import com.google.gson.JsonObject

internal class FeatureMetadataLookup(
        private val metadata: JsonObject,
        private val generator: GuidanceTextGenerator
): (Int) -> CharSequence {
    override fun invoke(featureId: Int): CharSequence {
        return if (metadata.has(featureId.toString()) && metadata[featureId.toString()].asJsonObject.has(generator.language)) {
            metadata[featureId.toString()].asJsonObject[generator.language].asString
        } else {
            ""
        }
    }
}
