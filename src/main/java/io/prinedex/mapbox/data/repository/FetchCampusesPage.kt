package io.prinedex.mapbox.data.repository

import io.prinedex.mapbox.data.model.Campus
import io.prinedex.mapbox.data.network.Api

import retrofit2.Response

/**
 * Fetches a page of network campuses data.
 *
 * @param api Api used to request the page
 */
internal class FetchCampusesPage(private val api: Api) :
    (Int, Int) -> Response<List<Campus>> {
    /**
     * @param index Position to fetch from
     * @param size Page size
     * @return A page of network campus data
     */
    override fun invoke(index: Int, size: Int): Response<List<Campus>> =
        api.getCampuses(index, size).execute()
}
