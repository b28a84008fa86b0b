package io.prinedex.mapbox.data.repository

import io.prinedex.mapbox.data.model.Amenity
import io.prinedex.mapbox.data.network.Api

import retrofit2.Response

/**
 * Fetches a page of network amenities data.
 *
 * @param api Api used to request the page
 */
internal class FetchAmenitiesPage(private val api: Api) :
    (Int, Int) -> Response<List<Amenity>> {
    /**
     * @param index Position to fetch from
     * @param size Page size
     * @return A page of network amenities data
     */
    override fun invoke(index: Int, size: Int): Response<List<Amenity>> =
        api.getAmenities(index, size).execute()
}
