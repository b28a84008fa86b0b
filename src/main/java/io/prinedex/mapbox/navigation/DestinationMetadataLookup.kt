/*
 * Returns the metadata text for the current language from the entry keyed by the floor id as a
 * string, or an empty string when either the entry or the language key is absent.
 */
package io.prinedex.mapbox.navigation

import com.google.gson.JsonObject

internal class DestinationMetadataLookup(
        private val metadata: JsonObject,
        private val generator: GuidanceTextGenerator
): (Int) -> CharSequence {
    override fun invoke(floorId: Int): CharSequence {
        return if (metadata.has(floorId.toString()) &&
                metadata[floorId.toString()].asJsonObject.has(generator.language)) {
            metadata[floorId.toString()].asJsonObject[generator.language].asString
        } else {
            ""
        }
    }
}
