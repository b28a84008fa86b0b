/*
 * Fetches one page of server changes as a function of offset and limit. The request runs
 * synchronously and asks only for changes after the repository's stored last sync timestamp.
 */
package io.prinedex.mapbox.data.repository

import io.prinedex.mapbox.data.network.Api
import io.prinedex.mapbox.data.network.ProximiioChange
import retrofit2.Response

internal class ChangeListFetcher(
    private val api: Api,
    private val repository: Repository
) : (Int, Int) -> Response<List<ProximiioChange>> {

    override operator fun invoke(offset: Int, limit: Int): Response<List<ProximiioChange>> {
        return api.getChanges(
            from = offset,
            size = limit,
            lastChangeTimestamp = repository.getLastSyncTimestamp()
        ).execute()
    }
}
