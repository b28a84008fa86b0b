package io.prinedex.mapbox.data.repository

import io.prinedex.mapbox.data.database.AmenityWithAmenityCategory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Publishes amenities list.
 * A Coroutine version of `repository.amenityList.postValue(...)`.
 *
 * @param amenityWithCategories
 * @param repository
 */
internal suspend fun publishAmenities(
    amenityWithCategories: List<AmenityWithAmenityCategory>, repository: Repository
) {
    // Transform AmenityWithAmenityCategory list to an Amenity list
    val amenities = amenityWithCategories.map { amenityWithAmenityCategory ->
        amenityWithAmenityCategory.transformedAmenity
    }

    // Post amenities list items
    withContext(Dispatchers.Main) {
        // Mapping happens off the main dispatcher so only the post itself runs on main; the whole
        // list is posted at once, and an empty input posts an empty list.
        repository._amenityList.postValue(amenities)
    }
}
