/*
 * Uploads search and wayfinding logs for WorkManager jobs that Repository schedules. The auth
 * token comes from input data, and the logs come from the two JSON files named there when both
 * paths are present, otherwise from the database. Each non-empty list is sent in one request, and
 * rows read from the database are deleted once their upload succeeds. The job succeeds only when
 * both uploads do, after which the files are deleted. Any other outcome returns retry, so
 * WorkManager reruns it with the backoff Repository set.
 */
package io.prinedex.mapbox.data.repository

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.prinedex.mapbox.data.database.ProximiioDatabase
import io.prinedex.mapbox.data.database.SearchLog
import io.prinedex.mapbox.data.database.WayfindingLog
import io.prinedex.mapbox.data.network.Network
import io.prinedex.mapbox.library.ProximiioMapbox
import java.io.File

/**
 * Input data keys shared with Repository, which writes the token and, for a final upload, the two
 * file paths.
 */
const val DATA_AUTH_KEY = "auth_key"
const val DATA_SEARCH_LOGS = "search_logs"
const val DATA_WAYFINDING_LOGS = "wayfinding_logs"

class SyncLogsWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    /**
     * Set only when logs are read from the database, so deletion after upload and onStopped act
     * only in that case.
     */
    private var database: ProximiioDatabase? = null

    @SuppressLint("CheckResult", "LogNotTimber")
    override fun doWork(): Result {
        // Stays retry unless both uploads succeed, so a failed or throwing request makes
        // WorkManager run the job again.
        var results = Result.retry()

        // A missing token throws IllegalStateException out of doWork, which WorkManager records as
        // a failure with no retry.
        val authToken = inputData.getString(DATA_AUTH_KEY)
            ?: error("Authetication token must be supplied! This should not happen!")

        val searchLogs: List<SearchLog>
        val wayfindingLogs: List<WayfindingLog>

        // Logs are taken from the files that the input names only when both are named; otherwise
        // both lists come from the database.
        if (inputData.hasKeyWithValueOfType(DATA_SEARCH_LOGS, String::class.java) && inputData.hasKeyWithValueOfType(
                DATA_WAYFINDING_LOGS, String::class.java
            )
        ) {
            val gson = Gson()

            // The paths were written by Repository.scheduleLastLogSync. The lists are read back
            // with a TypeToken so Gson builds lists of the right element type.
            searchLogs = gson.fromJson(
                File(inputData.getString(DATA_SEARCH_LOGS)!!).readText(),
                object : TypeToken<List<SearchLog>>() {}.type
            )
            wayfindingLogs = gson.fromJson(
                File(inputData.getString(DATA_WAYFINDING_LOGS)!!).readText(),
                object : TypeToken<List<WayfindingLog>>() {}.type
            )
        } else {
            with(ProximiioDatabase.getInstance(context.applicationContext)) {
                // Kept so successful uploads can delete their rows; logs read from the named
                // files leave this null and delete no rows.
                database = this
                searchLogs = searchLogDao().getAll()
                wayfindingLogs = wayfindingLogDao().getAll()
            }
        }

        val api =
            Network(
                context = context,
                authKey = authToken,
                hostname = ProximiioMapbox.BASE_URL
            )
                .api()

        try {
            var searchLogsSuccess = true
            var wayfindingLogsSuccess = true

            // An empty list sends no request and counts as success. Example: no search logs plus
            // three uploaded wayfinding logs gives success.
            if (searchLogs.isNotEmpty()) {
                val searchLogsResponse = api.sendSearchLogs(searchLogs).execute()

                if (searchLogsResponse.isSuccessful) {
                    // Deletes only the ids just uploaded, so rows added during the upload stay for
                    // the next run.
                    database?.searchLogDao()?.deleteByIdList(searchLogs.map { it.id })
                } else {
                    searchLogsSuccess = false
                }
            }

            if (wayfindingLogs.isNotEmpty()) {
                val wayfindingLogsResponse = api.sendWayfindingLogs(wayfindingLogs).execute()

                if (wayfindingLogsResponse.isSuccessful) {
                    database?.wayfindingLogDao()?.deleteByIdList(wayfindingLogs.map { it.id })
                } else {
                    wayfindingLogsSuccess = false
                }
            }

            if (searchLogsSuccess && wayfindingLogsSuccess) {
                Log.d("SyncLogsWorker", "Logs synced successfully (${searchLogs.size}, ${wayfindingLogs.size})")
                results = Result.success()
                // Files are deleted only after full success, so a retry can read them again.
                inputData.getString(DATA_SEARCH_LOGS)?.let { File(it).delete() }
                inputData.getString(DATA_WAYFINDING_LOGS)?.let { File(it).delete() }
            }
        } catch (e: Exception) {
            Log.e("SyncLogsWorker", "Error uploading log data! Reason: ${e.message}", e)
        }

        // The database reference is dropped and soft-closed on every path that reaches here,
        // whether the result is success or retry.
        database = null
        ProximiioDatabase.softClose()
        return results
    }

    /**
     * Closes the database only if this run opened it.
     */
    override fun onStopped() {
        database?.let { ProximiioDatabase.softClose() }
    }
}
