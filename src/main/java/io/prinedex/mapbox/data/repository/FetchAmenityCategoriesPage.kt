package io.prinedex.mapbox.data.repository

import io.prinedex.mapbox.data.model.AmenityCategory
import io.prinedex.mapbox.data.network.Api

import retrofit2.Response

/**
 * Fetches a page of network amenity categories data.
 *
 * @param api Api used to request the page
 */
internal class FetchAmenityCategoriesPage(private val api: Api) :
    (Int, Int) -> Response<List<AmenityCategory>> {
    /**
     * @param index Position to fetch from
     * @param size Page size
     * @return A page of network amenity categories data
     */
    override fun invoke(index: Int, size: Int): Response<List<AmenityCategory>> =
        api.getAmenityCategories(index, size).execute()
}
