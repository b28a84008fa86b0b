/*
 * Keeps a local database of routable wayfinding features in step with a remote feature collection
 * and hands out the part of it near the caller's level and position. initiateDataUpdate stores the
 * credentials and calls updatePathData, which downloads on the IO dispatcher. On success it
 * replaces the whole table, drops the in-memory cache and posts the next sync an hour later on the
 * Handler; other failures retry with a growing, capped delay. getDataForCurrentPosition caches a
 * level, a point and a list under the repository's lock, and reloads only when the level changes
 * or the point moves more than 1000 m.
 */
package io.prinedex.proximiiolibrary.routesnapping

import android.content.Context
import android.os.Handler
import android.util.Log
import com.mapbox.geojson.Point
import com.mapbox.turf.TurfMeasurement
import io.prinedex.proximiiolibrary.routesnapping.database.PxDatabase
import io.prinedex.proximiiolibrary.routesnapping.database.PxWayfindingRoutable
import io.prinedex.proximiiolibrary.routesnapping.network.PxAuthTokenInterceptor
import io.prinedex.proximiiolibrary.routesnapping.network.PxWayfindingRestApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

class PxRoutableRepository(applicationContext: Context): CoroutineScope {
    companion object {
        private const val SYNC_PERIOD_MS = (1000 * 60 * 60).toLong() // 1 hour
        /**
         * Delay is this value times the retry count, capped at 5 minutes: retry 1 waits 30 s,
         * retry 3 waits 90 s, and retry 10 onward waits 300 s.
         */
        private const val SYNC_FAIL_RETRY_PERIOD_MS = (1000 * 30).toLong() // 30 seconds, multiplied by retry count
        private const val SYNC_FAIL_RETRY_MAX_PERIOD_MS = (1000 * 60 * 5).toLong() // 5 minutes

        // Distance from the last load point after which the routables are reloaded
        private const val DATABASE_DISTANCE_RELOAD = 1000.0
        // Half of the diagonal of a square with sides of 4 * DATABASE_DISTANCE_RELOAD
        private const val DATABASE_DISTANCE_RANGE = 2828.42712474619
    }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO

    internal var currentLevel: Int? = null
    internal var currentPoint: Point? = null
    internal var currentRoutableList: List<PxWayfindingRoutable> = listOf()

    var unauthorizedCallback: (() -> Unit)? = null

    private var syncEnabled = false

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the repository
     * must be built on a Looper thread, and syncRunnable runs there.
     */
    private val syncHandler = Handler()
    private var syncRetryCount = 0
    /**
     * One shared instance, so that removeCallbacks can cancel whatever was posted earlier.
     */
    private val syncRunnable = Runnable { updatePathData() }

    // Remote data retrieval
    private val database = PxDatabase.getInstance(applicationContext)
    private val wayfindingRestApiInterceptor = PxAuthTokenInterceptor()
    private val wayfindingRestApiProvider = PxWayfindingRestApi.create(wayfindingRestApiInterceptor)

    private fun clearCachedData() {
        synchronized(this) {
            currentLevel = null
            currentPoint = null
            currentRoutableList = listOf()
        }
    }

    /**
     * Corners lie on the diagonals at the half-diagonal distance, giving a 4000 m square centred
     * on the point; a point moved up to 1000 m, the reload threshold, still has at least 1000 m of
     * loaded data on every side.
     */
    internal fun loadDataForLevelAndPosition(level: Int, currentPoint: Point) : List<PxWayfindingRoutable> {
        val neBound = TurfMeasurement.destination(currentPoint, DATABASE_DISTANCE_RANGE, 45.0, "meters")
        val swBound = TurfMeasurement.destination(currentPoint, DATABASE_DISTANCE_RANGE, -135.0, "meters")

        val neBoundLat = neBound.latitude()
        val swBoundLat = swBound.latitude()
        var neBoundLng = neBound.longitude()
        var swBoundLng = swBound.longitude()

        Log.d("PxRoutableRepository", "2 updating data with level $level")
        // Bounds past the anti-meridian are wrapped back into [-180, 180] and queried as a crossing box
        return if (neBoundLng > 180) {
            // For example, 180.02 becomes -179.98, so the east bound is numerically below the west
            // bound and the crossing query is used.
            neBoundLng -= 360
            database.wayfindingRoutableDao().getAllByLevelAndBoundsCrossingSync(level, neBoundLat, swBoundLat, neBoundLng, swBoundLng)
        } else if (swBoundLng < -180) {
            swBoundLng += 360
            database.wayfindingRoutableDao().getAllByLevelAndBoundsCrossingSync(level, neBoundLat, swBoundLat, neBoundLng, swBoundLng)
        } else {
            database.wayfindingRoutableDao().getAllByLevelAndBoundsSync(level, neBoundLat, swBoundLat, neBoundLng, swBoundLng)
        }
    }

    // Loads the relevant subset of data from the database into RAM
    suspend fun getDataForCurrentPosition(currentPoint: Point?, currentLevel: Int?) : List<PxWayfindingRoutable> {
        // Same monitor as clearCachedData, so a sync cannot clear the cache halfway through this
        // check-and-load.
        withContext(Dispatchers.IO){ synchronized(this@PxRoutableRepository) {
            if (currentLevel == null) {
                // A null level empties the cache once; further null calls leave it empty.
                if (this@PxRoutableRepository.currentLevel != currentLevel) {
                    // Clear data
                    this@PxRoutableRepository.currentLevel = null
                    this@PxRoutableRepository.currentPoint = null
                    currentRoutableList = listOf()
                }
                return@withContext
            }

            // Level and point are always stored together, so the cached point is set whenever the
            // level matches; a non-null level needs a non-null point here.
            if (currentLevel == this@PxRoutableRepository.currentLevel && TurfMeasurement.distance(this@PxRoutableRepository.currentPoint!!, currentPoint!!, "meters") <= DATABASE_DISTANCE_RELOAD) {
                // Continuing with no new update required. Reuse existing data.
                return@withContext
            }

            // Load new data
            this@PxRoutableRepository.currentLevel = currentLevel
            this@PxRoutableRepository.currentPoint = currentPoint
            currentRoutableList = loadDataForLevelAndPosition(this@PxRoutableRepository.currentLevel!!, this@PxRoutableRepository.currentPoint!!)
        } }
        // Read under the lock so the list matches the level and point just stored.
        return synchronized(this) { currentRoutableList }
    }

    private fun removeScheduledSync() {
        syncHandler.removeCallbacks(syncRunnable)
    }

    /**
     * Reached only on failure; each call raises syncRetryCount, which scheduleNextSync resets.
     */
    private fun rescheduleSync() {
        removeScheduledSync()

        // Reschedule the sync
        var targetRetryPeriod = SYNC_FAIL_RETRY_PERIOD_MS * ++syncRetryCount
        if (targetRetryPeriod > SYNC_FAIL_RETRY_MAX_PERIOD_MS) {
            targetRetryPeriod = SYNC_FAIL_RETRY_MAX_PERIOD_MS
        }
        syncHandler.postDelayed(syncRunnable, targetRetryPeriod)
    }

    private fun scheduleNextSync() {
        removeScheduledSync()
        syncRetryCount = 0
        syncHandler.postDelayed(syncRunnable, SYNC_PERIOD_MS)
    }

    /**
     * Posted by the Handler, but the request runs on the IO dispatcher so the Looper thread is not
     * blocked.
     */
    private fun updatePathData() {
        Log.d("PxRoutableRepository", "Sync triggered.")
        launch(Dispatchers.IO) {
            try {
                val featureCollectionRequest = wayfindingRestApiProvider.getFeatureCollection()

                // Checked after the request returns, so stopping during a download throws the
                // result away and schedules nothing.
                if (!syncEnabled) {
                    return@launch
                }

                if (featureCollectionRequest.isSuccessful) {
                    val gson = PxWayfindingRoutable.getCompatibleGson()
                    // Keeps features whose class is "path" or that are flagged routable; a body
                    // with no features yields an empty list, which still empties the table.
                    val routableList = featureCollectionRequest.body()!!.features()?.filter {
                        it.properties()?.get("class")?.asString == "path" || it.properties()?.get("routable")?.asBoolean == true
                    }?.map {
                        PxWayfindingRoutable.fromGeoJsonFeature(it, gson)
                    } ?: listOf()

                    Log.d("PxRoutableRepository", "Sync finished successfully! Downloaded ${routableList.size} items")
                    // Full replace rather than merge; clearCachedData next forces the following
                    // position query to reload from the new rows.
                    database.wayfindingRoutableDao().deleteAll()
                    database.wayfindingRoutableDao().insertAll(routableList)

                    clearCachedData()

                    scheduleNextSync()
                } else {
                    Log.d("PxRoutableRepository", "Error downloading data. Code: ${featureCollectionRequest.code()} Message: ${featureCollectionRequest.message()}")
                    // A 401 schedules no retry, so syncing stays idle until initiateDataUpdate
                    // supplies new credentials.
                    if (featureCollectionRequest.code() == 401) {
                        unauthorizedCallback?.invoke()
                    } else {
                        rescheduleSync()
                    }
                }
            } catch (e: Exception) {
                // Network and parsing exceptions take the same retry path as a non-401 error.
                Log.w("PxRoutableRepository", "Data download crashed with exception. Message: ${e.message}")
                rescheduleSync()
            }
        }
    }

    fun initiateDataUpdate(authToken: String, visitorId: String?) {
        // Cancels a pending sync so the immediate update below does not run twice.
        removeScheduledSync()
        wayfindingRestApiInterceptor.restAuthToken = authToken
        wayfindingRestApiInterceptor.visitorId = visitorId
        syncEnabled = true
        updatePathData()
    }

    /**
     * Stops future syncs; a download already in flight is discarded by the syncEnabled check, and
     * eraseData also empties the table in the background.
     */
    fun stopDataUpdates(eraseData: Boolean) {
        syncEnabled = false
        removeScheduledSync()
        if (eraseData) {
            launch(Dispatchers.IO) {
                database.wayfindingRoutableDao().deleteAll()
            }
        }
    }
}
