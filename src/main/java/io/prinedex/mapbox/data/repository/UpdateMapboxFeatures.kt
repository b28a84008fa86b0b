/*
 * Converts features into Mapbox features with locale titles and level flags on the calling
 * dispatcher, then publishes the list on the main thread.
 */
package io.prinedex.mapbox.data.repository

import io.prinedex.mapbox.data.model.Feature
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("NestedBlockDepth")
internal suspend fun Repository.updateMapboxFeaturesInBackground(updatedFeatureList: List<Feature>?) {
    // A null list rereads every feature from the database; with no database open, nothing is
    // published.
    val features = updatedFeatureList
        ?: database?.featureDao()?.getAll()

    features?.let {
        val mapboxFeatures = it
            .map { feature -> setupMapboxProperties(feature.toMapboxFeature()) }

        withContext(Dispatchers.Main) {
            publishMapboxFeatures(this@updateMapboxFeaturesInBackground,
                mapboxFeatures = mapboxFeatures
            )
        }
    }
}
