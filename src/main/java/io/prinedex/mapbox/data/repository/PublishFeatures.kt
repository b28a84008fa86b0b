package io.prinedex.mapbox.data.repository

import io.prinedex.mapbox.data.database.ProximiioFeatureWithAmenity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Publishes (transformed) features list and (transformed) mapbox features list.
 * A Coroutine version of
 *
 * ```
 * repository.featureList.postValue(...)
 * repository.updateMapboxFeatures(...)
 * ```
 *
 * @param featureWithAmenities
 * @param repository
 */
internal suspend fun publishFeatures(
    featureWithAmenities: List<ProximiioFeatureWithAmenity>, repository: Repository
) {
    // Transform ProximiioFeatureWithAmenity list to a Feature list
    val features =
        featureWithAmenities.map { featureWithAmenity -> featureWithAmenity.transformedFeature }

    // Post features list items & update mapbox features list
    withContext(Dispatchers.Main) {
        // Both updates run in one main-dispatcher block, so the feature list is posted before the
        // mapbox features are rebuilt from the same transformed list, keeping the two consistent.
        repository.apply {
            _featureList.postValue(features)
            updateMapboxFeatures(features)
        }
    }
}
