/*
 * Keeps a local database of wayfinding path lines in sync with a REST API and serves the routes
 * near a given position and level. initiateDataUpdate stores the credentials and starts a
 * download. A successful download replaces every stored route, drops the in-memory cache and
 * schedules an hourly resync. Other failures retry with a growing delay, while a 401 calls
 * unauthorizedCallback instead. getDataForCurrentPosition caches one database query per level and
 * area, with the cache fields guarded by locking on the repository.
 */
package io.prinedex.proximiiolibrary.routesnapping

import android.content.Context
import android.os.Handler
import android.util.Log
import com.mapbox.geojson.Point
import com.mapbox.turf.TurfConstants
import com.mapbox.turf.TurfMeasurement
import io.prinedex.proximiiolibrary.routesnapping.database.PxDatabase
import io.prinedex.proximiiolibrary.routesnapping.database.PxWayfindingRoute
import io.prinedex.proximiiolibrary.routesnapping.network.PxAuthTokenInterceptor
import io.prinedex.proximiiolibrary.routesnapping.network.PxWayfindingRestApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.math.min

class PxRouteRepository(applicationContext: Context) : CoroutineScope {
    companion object {
        const val SYNC_FAIL_RETRY_PERIOD_MS = 30000L
        const val SYNC_FAIL_RETRY_MAX_PERIOD_MS = 300000L
        const val SYNC_PERIOD_MS = 3600000L

        /**
         * Equals 2000·√2, so a corner placed this far along a 45° diagonal lies about 2000 m north
         * or south and 2000 m east or west of the centre.
         */
        const val DATABASE_DISTANCE_RANGE = 2828.42712474619
        /**
         * Half of the 2000 m half-width, so after any move that keeps the cache, the cached box
         * still reaches at least 1000 m past the caller along each axis.
         */
        const val DATABASE_DISTANCE_RELOAD = 1000.0
    }

    private val database: PxDatabase = PxDatabase.getInstance(applicationContext)

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the repository
     * must be created on a thread that has one.
     */
    private val syncHandler: Handler = Handler()
    private var syncEnabled = false
    private var syncRetryCount = 0

    /**
     * Kept as a single instance so removeCallbacks can cancel whichever sync is pending.
     */
    private val syncRunnable = Runnable { updatePathData() }

    private val wayfindingRestApiInterceptor = PxAuthTokenInterceptor()
    private val wayfindingRestApiProvider = PxWayfindingRestApi.create(wayfindingRestApiInterceptor)


    private var currentLevel: Int? = null
    private var currentPoint: Point? = null
    private var currentRouteList: List<PxWayfindingRoute> = listOf()

    var unauthorizedCallback: (() -> Unit)? = null

    private fun clearCachedData() {
        synchronized(this) {
            currentLevel = null
            currentPoint = null
            currentRouteList = listOf()
        }
    }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO

    /**
     * Builds a bounding box from the north-east corner (bearing 45°) and the south-west corner
     * (bearing -135°) and queries routes on the level inside it.
     */
    private fun loadDataForLevelAndPosition(level: Int, currentPoint: Point): List<PxWayfindingRoute> {
        val neCorner = TurfMeasurement.destination(currentPoint, DATABASE_DISTANCE_RANGE, 45.0, TurfConstants.UNIT_METERS)
        val swCorner = TurfMeasurement.destination(currentPoint, DATABASE_DISTANCE_RANGE, -135.0, TurfConstants.UNIT_METERS)

        val northLatitude = neCorner.latitude()
        val southLatitude = swCorner.latitude()

        val eastLongitude = neCorner.longitude()
        val westLongitude = swCorner.longitude()

        // Bounds crossing the antimeridian are wrapped back into [-180, 180]
        return if (eastLongitude > 180)
            // Example: an east edge of 181.5 wraps to -178.5, so the crossing query gets east <
            // west.
            database.wayfindingRouteDao().getAllByLevelAndBoundsCrossingSync(level, northLatitude, southLatitude, eastLongitude - 360, westLongitude)
        else if (westLongitude < -180)
            database.wayfindingRouteDao().getAllByLevelAndBoundsCrossingSync(level, northLatitude, southLatitude, eastLongitude, westLongitude + 360)
        else
            database.wayfindingRouteDao().getAllByLevelAndBoundsSync(level, northLatitude, southLatitude, eastLongitude, westLongitude)
    }


    private fun removeScheduledSync() {
        syncHandler.removeCallbacks(syncRunnable)
    }

    private fun rescheduleSync() {
        removeScheduledSync()
        // The counter is incremented before use, so retries wait 30 s, 60 s, 90 s and so on,
        // capped at 300 s from the tenth retry onward.
        syncHandler.postDelayed(syncRunnable, min(SYNC_FAIL_RETRY_PERIOD_MS * ++syncRetryCount, SYNC_FAIL_RETRY_MAX_PERIOD_MS))
    }

    private fun scheduleNextSync() {
        removeScheduledSync()
        // A success resets the backoff, so the next failure starts again at 30 s.
        syncRetryCount = 0
        syncHandler.postDelayed(syncRunnable, SYNC_PERIOD_MS)
    }

    fun initiateDataUpdate(authToken: String, visitorId: String?) {
        // Cancels any pending timer first, so the sync started below is the only one in flight.
        removeScheduledSync()
        wayfindingRestApiInterceptor.restAuthToken = authToken
        wayfindingRestApiInterceptor.visitorId = visitorId
        syncEnabled = true
        updatePathData()
    }

    private fun updatePathData() {
        val simpleClassName = PxRouteRepository::class.java.simpleName
        Log.d(simpleClassName, "Sync triggered.")

        launch(Dispatchers.IO) {
            try {
                val response = wayfindingRestApiProvider.getFeatureCollection()
                // Checked after the request returns, so results that arrive after stopDataUpdates
                // are dropped and no further sync is scheduled.
                if (syncEnabled) {
                    if (response.isSuccessful) {
                        // Only features whose "class" property is "path" become routes; a null
                        // feature list yields an empty list.
                        val pathLineList = PxWayfindingRoute.getCompatibleGson().let { gson ->
                            response.body()!!.features()
                                    ?.filter { it.properties()?.get("class")?.asString == "path" }
                                    ?.map { PxWayfindingRoute.fromGeoJsonFeature(it, gson) }
                                    ?: listOf()
                        }
                        Log.d(simpleClassName, "Sync finished successfully! Downloaded ${pathLineList.size} items")
                        // Delete then insert, so the table holds exactly the latest download.
                        database.wayfindingRouteDao().deleteAll()
                        database.wayfindingRouteDao().insertAll(pathLineList)
                        // Dropping the cache forces the next position query to read the new rows.
                        clearCachedData()
                        scheduleNextSync()
                    } else {
                        Log.d(simpleClassName, "Error downloading data. Code: ${response.code()} Message: ${response.message()}")
                        // No retry is scheduled here, so syncing stays stopped until
                        // initiateDataUpdate is called again.
                        if (response.code() == 401) {
                            unauthorizedCallback?.invoke()
                        } else {
                            rescheduleSync()
                        }
                    }
                }
            } catch (ex: Exception) {
                Log.w(simpleClassName, "Data download crashed with exception. Message: ${ex.message}")
                // Network or parsing exceptions retry with the same backoff as HTTP errors.
                rescheduleSync()
            }
        }
    }

    suspend fun getDataForCurrentPosition(currentPoint: Point?, currentLevel: Int?): List<PxWayfindingRoute> {
        withContext(Dispatchers.IO) { synchronized(this@PxRouteRepository) {
            // A null level clears the cache and returns an empty list. For the same level, the
            // cache is reused while the point is within 1000 m of the cached point. Any other case
            // reloads.
            when (currentLevel) {
                null -> {
                    if (this@PxRouteRepository.currentLevel != currentLevel) {
                        this@PxRouteRepository.currentLevel = null
                        this@PxRouteRepository.currentPoint = null
                        this@PxRouteRepository.currentRouteList = listOf()
                    }
                    return@withContext
                }
                this@PxRouteRepository.currentLevel -> {
                    if (TurfMeasurement.distance(this@PxRouteRepository.currentPoint!!, currentPoint!!, TurfConstants.UNIT_METERS) <= DATABASE_DISTANCE_RELOAD) {
                        return@withContext
                    }
                }
            }
            // fully reload data - new level or moved too far
            this@PxRouteRepository.currentLevel = currentLevel
            this@PxRouteRepository.currentPoint = currentPoint
            this@PxRouteRepository.currentRouteList = loadDataForLevelAndPosition(this@PxRouteRepository.currentLevel!!, this@PxRouteRepository.currentPoint!!)
        } }
        // Reads under the same lock, so callers never see a list from a half-finished update.
        return synchronized(this) { currentRouteList }
    }

    fun stopDataUpdates(eraseData: Boolean) {
        // Clearing the flag makes an in-flight download discard its result.
        syncEnabled = false
        removeScheduledSync()

        if (eraseData)
            launch(Dispatchers.IO) {
                database.wayfindingRouteDao().deleteAll()
            }
    }
}
