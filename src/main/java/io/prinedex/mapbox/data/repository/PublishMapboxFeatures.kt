package io.prinedex.mapbox.data.repository

import com.mapbox.geojson.Feature

/**
 * Publishes mapbox features list.
 * A Coroutine version of `repository.mapboxFeatureList.postValue(...)`.
 *
 * @param repository
 * @param mapboxFeatures
 */
internal suspend fun publishMapboxFeatures(repository: Repository, mapboxFeatures: List<Feature>) {
    // Post mapbox feature list items
    repository._mapboxFeatureList.postValue(mapboxFeatures)
}
