/*
 * Keeps a local ProximiioDatabase filled from the server and exposes its tables as LiveData.
 * startDataObservers wires each DAO's LiveData into the private MutableLiveData fields. startSync
 * runs a Timer task every five minutes that downloads the entity lists page by page and replaces
 * the tables in one transaction. Sync progress is stored as an ordinal in preferences, and a
 * preference listener mirrors it into syncStatus. Public calls queue their work through
 * safeRunAfterErase so it runs after any pending erase. Search and wayfinding logs are uploaded by
 * SyncLogsWorker jobs scheduled through WorkManager.
 */
package io.prinedex.mapbox.data.repository

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature as MapboxFeature
import com.securepreferences.SecurePreferences

import io.prinedex.mapbox.R
import io.prinedex.mapbox.data.database.ProximiioDatabase
import io.prinedex.mapbox.data.database.ProximiioDatabase.Companion.getInstance
import io.prinedex.mapbox.data.database.SearchLog
import io.prinedex.mapbox.data.database.WayfindingLog
import io.prinedex.mapbox.data.model.Amenity
import io.prinedex.mapbox.data.model.AmenityCategory
import io.prinedex.mapbox.data.model.Campus
import io.prinedex.mapbox.data.model.Feature
import io.prinedex.mapbox.data.model.Floor
import io.prinedex.mapbox.data.model.GuidanceTranslation
import io.prinedex.mapbox.data.model.Style
import io.prinedex.mapbox.data.network.Api
import io.prinedex.mapbox.data.network.Network
import io.prinedex.mapbox.data.network.ProximiioChange.ProximiioChangeAction
import io.prinedex.mapbox.data.network.ProximiioChange.ProximiioChangeEntity
import io.prinedex.mapbox.library.ProximiioMapbox
import io.prinedex.mapbox.library.SyncStatus
import io.prinedex.mapbox.navigation.testInside

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import retrofit2.Response

/**
 * Keys in the preference store made by createPreferences. The auth token, both timestamps and the
 * sync status live there, and eraseData removes all four.
 */
private const val PREFERENCE_AUTH_TOKEN = "preference_auth_token"
private const val PREFERENCE_LAST_SYNC = "preference_last_sync"
private const val PREFERENCE_LAST_DATA_SYNC = "preference_last_data_sync"
private const val PREFERENCE_SYNC_STATUS = "preference_sync_status"
private const val WORKER_LOG_SYNC_TAG = "WORKER_LOG_SYNC_TAG"
/**
 * Page size for both paginated downloads: each request asks for this many records and the offset
 * grows by it, e.g. offsets 0, 100, 200.
 */
private const val PAGINATION_SIZE = 100
/**
 * Log upload workers run only while a network is connected; the storage level is not a condition.
 */
internal val WORKER_CONSTRAINTS = Constraints.Builder()
    .setRequiredNetworkType(NetworkType.CONNECTED)
    .setRequiresStorageNotLow(false)
    .build()

// sync data every 5 minutes
private const val DATA_SYNC_INTERVAL = 5 * 60 * 1000L

// force full data update every 24 hours
private const val DATA_FORCED_UPDATE_INTERVAL = 1000 * 60 * 60 * 24L

// shared preference keys
private const val PREFERENCE_LAST_SYNC_TIMESTAMP = "preference_last_sync"
/**
 * Response header read as the total record count; paging stops once this many records have been
 * collected.
 */
private const val HEADER_RECORD_TOTAL = "Record-Total"

// log upload work
private const val WORKER_LOGS_BACKOFF_PERIOD = 10L
private const val WORKER_LOGS_REPEAT_INTERVAL = 5L

private const val TAG = "Repository"

class Repository(private val context: Context) : CoroutineScope {

    /**
     * The context is Dispatchers.IO with no Job, so each launch here starts a coroutine with no
     * parent. None can be cancelled through this scope, and one failing does not cancel the
     * others.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO

    /**
     * Open database used by sync and by feature rebuilding. updateAuthToken and startDataObservers
     * set it, stopDataObservers clears it, and syncData skips its run while it is null.
     */
    internal var database: ProximiioDatabase? = null

    /**
     * Tail of the work chain: eraseData stores its erase coroutine here, and each
     * safeRunAfterErase replaces it with a job that first waits for the previous value.
     */
    private var eraseJob: Job? = null

    private val _amenityCategoryList = MutableLiveData<List<AmenityCategory>>(emptyList())
    /**
     * Internal rather than private, so code elsewhere in the module can post to it; the same holds
     * for _featureList and _mapboxFeatureList.
     */
    internal val _amenityList = MutableLiveData<List<Amenity>>(emptyList())
    private val _campusList = MutableLiveData<List<Campus>>(emptyList())
    internal val _featureList = MutableLiveData<List<Feature>>(emptyList())
    private val _floorList = MutableLiveData<List<Floor>>(emptyList())
    internal val _mapboxFeatureList = MutableLiveData<List<MapboxFeature>>(emptyList())
    /**
     * Has no initial value, so observers of style get nothing until the style row is first
     * observed; after that they get the stored style string or null.
     */
    private val _style = MutableLiveData<String>()
    /**
     * Starts with the bundled translation for the current locale, read from a raw resource during
     * construction, so translation always holds a value.
     */
    private val _translation = MutableLiveData<GuidanceTranslation>(getFallbackTranslationData())
    /**
     * Filled only by SyncStatusPreferenceListener, so it stays empty until some preference is
     * written after construction.
     */
    private val _syncStatus = MutableLiveData<SyncStatus>()

    /**
     * Declared before preferences, so its null initializer runs first and createPreferences can
     * then assign it. The field also keeps a strong reference to the registered listener, because
     * the platform SharedPreferences holds listeners only weakly.
     */
    private var preferenceSyncStatusListener: SyncStatusPreferenceListener? = null
    /**
     * Non-null only while registered with the context. It is checked before unregistering, because
     * unregistering a receiver that is not registered throws.
     */
    private var languageBroadcastReceiver: LanguageBroadcastReceiver? = null
    private val preferences = createPreferences(context)
    /**
     * One timer thread serves the whole life of the object; its tasks are cancelled and replaced,
     * and the timer itself is not cancelled here.
     */
    private val dataSyncTimer = Timer()
    private var dataSyncTask: TimerTask? = null
    /**
     * Latest translation rows from the database, set by the observer in startDataObservers.
     */
    private var translationList: List<GuidanceTranslation> = emptyList()

    /**
     * Read-only views of the MutableLiveData fields above: callers observe these, and new values
     * are posted only from within the module.
     */
    val amenityCategoryList: LiveData<List<AmenityCategory>>
        get() = this._amenityCategoryList

    val amenityList: LiveData<List<Amenity>>
        get() = this._amenityList

    val campusList: LiveData<List<Campus>>
        get() = this._campusList

    val featureList: LiveData<List<Feature>>
        get() = this._featureList

    val mapboxFeatureList: LiveData<List<MapboxFeature>>
        get() = this._mapboxFeatureList

    val floorList: LiveData<List<Floor>>
        get() = this._floorList

    val style: LiveData<String>
        get() = this._style

    val translation: LiveData<GuidanceTranslation>
        get() = this._translation

    val syncStatus: LiveData<SyncStatus>
        get() = this._syncStatus

    /**
     * A token that differs from the stored one first erases all local data; with no stored token,
     * or the same token, nothing is erased. Example: stored A and new B starts the erase, and the
     * queued block saves B only after the tables are cleared.
     */
    fun updateAuthToken(authToken: String) {
        this.getAuthToken()?.let { previousAuthToken ->
            if (previousAuthToken != authToken) {
                Log.d("Database", "Token was changed, will wipe datanase....")
                // Must run before the queue call below. eraseData sets eraseJob, so the queued
                // save waits for the erase, and eraseData's synchronous clearAuthToken happens
                // before the new token is saved.
                this.eraseData()
            }
        }

        this.safeRunAfterErase {
            this.saveAuthToken(authToken)
            // Opening the database here lets syncData run even if startDataObservers has not been
            // called yet.
            this.database = getInstance(this.context)
        }
    }

    /**
     * Queued so the observers are registered on Dispatchers.Main, which observeForever requires.
     * observeForever observers stay registered until removed, and this class does not remove them.
     */
    fun startDataObservers() {
        this.safeRunAfterErase {
            val database = getInstance(this.context).also { database ->
                database.amenityDao().getAllWithCategoryLiveData().observeForever {
                    // Amenity and feature rows are handed to publishAmenities and publishFeatures
                    // in an IO coroutine instead of being posted directly.
                    this.launch { publishAmenities(it,this@Repository) }
                }
                database.amenityCategoryDao().getAllLiveData().observeForever {
                    // postValue delivers on the main thread, so observers of the public LiveData
                    // receive the rows asynchronously.
                    this._amenityCategoryList.postValue(it)
                }
                database.campusDao().getAllLiveData().observeForever {
                    this._campusList.postValue(it)
                }
                database.featureDao().getAllWithAmenityLiveData().observeForever {
                    this.launch { publishFeatures(it,this@Repository) }
                }
                database.styleDao().getStyleAsLiveData().observeForever {
                    // Posts null when there is no style row.
                    this._style.postValue(it?.style)
                }
                database.floorDao().getAllLiveData().observeForever {
                    this._floorList.postValue(it)
                }
                database.translationDao().getAllLiveData().observeForever {
                    // Stores the rows, then posts the bundled translation for the current locale
                    // through updateTranslation.
                    this.translationList = it
                    this.updateTranslation()
                }
            }
            // Assigned only after every observer is registered.
            this.database = database

            // Observe changes in sync status to log
            this.syncStatus.observeForever {
                Log.d("Repository", "Sync status: $it")
            }

            val broadcastIntent = IntentFilter(Intent.ACTION_LOCALE_CHANGED)
            // A receiver from an earlier call is unregistered first, so repeated calls leave
            // exactly one locale-change receiver registered.
            this.languageBroadcastReceiver?.let {
                this.context.unregisterReceiver(it)
            }

            this.languageBroadcastReceiver =
                this.LanguageBroadcastReceiver().also {
                    this.context.registerReceiver(it, broadcastIntent)
                }
        }
    }

    /**
     * Rebuilds the Mapbox feature list on the IO dispatcher. A null argument rereads every feature
     * from the database; a list converts only those features.
     */
    internal fun updateMapboxFeatures(updatedFeatureList: List<Feature>? = null) {
        this.launch { this@Repository.updateMapboxFeaturesInBackground(updatedFeatureList) }
    }

    /**
     * Queued behind pending work. softClose runs only when a database was held, and the receiver
     * is set to null so a second stop does not unregister it again.
     */
    fun stopDataObservers() {
        this.safeRunAfterErase {
            if(null != database) {
                this.database = null
                ProximiioDatabase.softClose()
            }
            this.languageBroadcastReceiver?.let {
                this.context.unregisterReceiver(it)
                this.languageBroadcastReceiver = null
            }
        }
    }

    fun startSync() {
        this.safeRunAfterErase {
            // Sync needs a token. The exception is thrown inside the queued block, not to the
            // caller.
            getAuthToken() ?: run {
                throw IllegalStateException("Starting sync without authentication token! This should not occur!")
            }

            val workerManager = WorkManager.getInstance(this.context)
            // The timer delay comes from getDataSyncDelay, so a sync that succeeded less than five
            // minutes ago is not repeated at once.
            this.startDataSync()
            this.schedulePeriodicLogSync(workerManager)
        }
    }

    fun startSyncNow() {
        this.safeRunAfterErase {
            // A delay of 0 cancels the current timer task and syncs at once, then every five
            // minutes. There is no token check here; syncData throws inside its coroutine when no
            // token is stored.
            this.startDataSync(0)
        }
    }

    fun stopSync() {
        this.safeRunAfterErase {
            val workerManager = WorkManager.getInstance(this.context)
            // Cancels the timer task, then replaces the periodic log worker with one final upload
            // that reads logs from the database using the stored token.
            this.stopDataSync()
            this.scheduleLastLogSync(workerManager)
        }
    }

    /**
     * Does nothing when no token is stored. Otherwise preferences are cleared at once and the
     * tables are wiped in a coroutine that becomes the new eraseJob. Work queued later waits for
     * the wipe; work queued earlier is not awaited.
     */
    fun eraseData() {
        // Kept in a local because clearAuthToken below removes the stored copy, and the final log
        // upload scheduled inside the coroutine still needs it.
        val authToken = this.getAuthToken() ?: return

        this.clearAuthToken()
        this.clearLastSyncTimestamp()
        this.clearDataSyncTimestamp()
        // Removing the status key triggers the preference listener, which then reads the default
        // ordinal 0.
        this.clearSyncStatus()

        this.eraseJob = launch {
            Log.d("Database", "clearing data....")
            getInstance(this@Repository.context).also { database ->
                val searchLogList = database.searchLogDao().getAll()
                val wayfindingLogList = database.wayfindingLogDao().getAll()

                // Schedule a last log sync before the data is cleared
                this@Repository.scheduleLastLogSync(
                    searchLogList = searchLogList,
                    wayfindingLogList = wayfindingLogList,
                    authToken = authToken
                )

                database.runInTransaction {
                    database.clearAllTables()
                }
            }.also {
                // Close the database instance
                ProximiioDatabase.hardClose()
            }
        }
    }

    /**
     * Queues the block: it waits for any pending erase and every earlier queued block, then runs
     * on Dispatchers.Main, never before this call returns. Callers must not expect the work to be
     * done when this returns.
     */
    private fun safeRunAfterErase(runAfterEraser: () -> Unit) {
        // Captured before eraseJob is replaced so the new job can wait for it. Example: eraseData
        // sets job E, startSync then queues S waiting for E, and stopSync queues T waiting for S,
        // so they run E, S, T.
        val previousEraseJob = this.eraseJob

        this.eraseJob = this.launch {
            safeRunAfterErase(previousEraseJob,runAfterEraser)
        }
    }

    /**
     * The token is copied from preferences into the input data when scheduling. No file paths are
     * given, so the worker reads logs from the database on each run.
     */
    private fun schedulePeriodicLogSync(workerManager: WorkManager) {
        // Replace any previously scheduled log sync workers
        workerManager.cancelAllWorkByTag(WORKER_LOG_SYNC_TAG)

        // Repeats every WORKER_LOGS_REPEAT_INTERVAL minutes under WORKER_CONSTRAINTS; a run that
        // returns retry is retried with exponential backoff starting at 10 seconds.
        val periodicLogSyncRequest = PeriodicWorkRequest.Builder(
            SyncLogsWorker::class.java, WORKER_LOGS_REPEAT_INTERVAL, TimeUnit.MINUTES
        ).addTag(WORKER_LOG_SYNC_TAG)
            .setConstraints(WORKER_CONSTRAINTS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, WORKER_LOGS_BACKOFF_PERIOD, TimeUnit.SECONDS)
            .setInputData(
                Data.Builder().putString(DATA_AUTH_KEY, this.getAuthToken()).build()
            )
            .build()

        workerManager.enqueue(periodicLogSyncRequest)
    }

    /**
     * Every parameter is optional. With no token given, the stored one is used, and with neither
     * the call does nothing. Logs are handed on in files only when both lists are supplied.
     */
    private fun scheduleLastLogSync(
        workerManager: WorkManager = WorkManager.getInstance(this.context),
        searchLogList: List<SearchLog>? = null,
        wayfindingLogList: List<WayfindingLog>? = null,
        authToken: String? = null
    ) {
        // An explicit token wins. eraseData passes the token it just removed from preferences,
        // because getAuthToken returns null by then.
        val oAuthToken = authToken ?: this.getAuthToken() ?: return

        // Cancel all other log sync workers first
        workerManager.cancelAllWorkByTag(WORKER_LOG_SYNC_TAG)

        // Tagged like the periodic worker, so the next call to either scheduler cancels it. It
        // starts no sooner than 5 seconds after being enqueued.
        val lastLogSyncRequestBuilder = OneTimeWorkRequest.Builder(SyncLogsWorker::class.java)
            .addTag(WORKER_LOG_SYNC_TAG)
            .setConstraints(WORKER_CONSTRAINTS)
            .setInitialDelay(5, TimeUnit.SECONDS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, WORKER_LOGS_BACKOFF_PERIOD, TimeUnit.SECONDS)

        val inputDataBuilder = Data.Builder().putString(DATA_AUTH_KEY, oAuthToken)

        // The logs go to files and the input data names them, as input data holds at most 10 KB
        if (null != searchLogList && null != wayfindingLogList) {
            val gson = Gson()
            // createTempFile adds a unique part to each name, so repeated erases do not overwrite
            // earlier files. The files sit in noBackupFilesDir, and SyncLogsWorker deletes them
            // after a fully successful upload.
            val searchLogFile = File.createTempFile(DATA_SEARCH_LOGS, ".json", this.context.noBackupFilesDir)
            val wayfindingLogFile = File.createTempFile(DATA_WAYFINDING_LOGS, ".json", this.context.noBackupFilesDir)
            searchLogFile.writeText(gson.toJson(searchLogList))
            wayfindingLogFile.writeText(gson.toJson(wayfindingLogList))
            inputDataBuilder.putString(DATA_SEARCH_LOGS, searchLogFile.path)
            inputDataBuilder.putString(DATA_WAYFINDING_LOGS, wayfindingLogFile.path)
        }

        lastLogSyncRequestBuilder.setInputData(inputDataBuilder.build())

        workerManager.enqueue(lastLogSyncRequestBuilder.build())
    }

    /**
     * Returns null when no token is stored. On null, startSync and syncData throw and
     * scheduleLastLogSync returns.
     */
    private fun getAuthToken(): String? = this.preferences.getString(PREFERENCE_AUTH_TOKEN, null)

    private fun saveAuthToken(token: String) {
        this.preferences
            .edit()
            .putString(PREFERENCE_AUTH_TOKEN, token)
            .apply()
    }

    private fun clearAuthToken() {
        this.preferences
            .edit()
            .remove(PREFERENCE_AUTH_TOKEN)
            .apply()
    }

    /**
     * Returns 0 when unset. Here 0 means no full sync has completed, which selects the INITIAL_
     * statuses; ChangeListFetcher also sends this value as the lower bound for changes.
     */
    internal fun getLastSyncTimestamp(): Long = this.preferences.getLong(PREFERENCE_LAST_SYNC, 0L)

    private fun hasLastSyncTimestamp(): Boolean = this.preferences.contains(PREFERENCE_LAST_SYNC)

    /**
     * apply() updates the in-memory value at once and writes to disk later, so a read right after
     * it sees the new value.
     */
    private fun setLastSyncTimestamp(timestamp: Long) {
        this.preferences
            .edit()
            .putLong(PREFERENCE_LAST_SYNC, timestamp)
            .apply()
    }

    private fun clearLastSyncTimestamp() {
        this.preferences
            .edit()
            .remove(PREFERENCE_LAST_SYNC)
            .apply()
    }

    /**
     * Stored as the enum ordinal and turned back into SyncStatus by index in
     * SyncStatusPreferenceListener, so reordering SyncStatus changes the meaning of stored values.
     */
    private fun updateSyncStatus(syncStatus: SyncStatus) {
        this.preferences
            .edit()
            .putInt(PREFERENCE_SYNC_STATUS, syncStatus.ordinal)
            .apply()
    }

    private fun clearSyncStatus() {
        this.preferences
            .edit()
            .remove(PREFERENCE_SYNC_STATUS)
            .apply()
    }

    /**
     * Wall-clock time of the last successful fullSync, read by getDataSyncDelay.
     */
    private fun setLastDataSyncTimestamp(timestamp: Long) {
        this.preferences
            .edit()
            .putLong(PREFERENCE_LAST_DATA_SYNC, timestamp)
            .apply()
    }

    private fun getLastDataSyncTimestamp(): Long = this.preferences.getLong(PREFERENCE_LAST_DATA_SYNC, 0L)

    private fun clearDataSyncTimestamp() {
        this.preferences
            .edit()
            .remove(PREFERENCE_LAST_DATA_SYNC)
            .apply()
    }

    /**
     * Runs during construction as the initializer of preferences. It falls back to plain private
     * SharedPreferences when SecurePreferences throws IllegalStateException, and either store gets
     * the sync status listener.
     */
    private fun createPreferences(context: Context): SharedPreferences {
        return try {
            SecurePreferences(context)
        } catch (ex: IllegalStateException) {
            context.getSharedPreferences("ProximiioMapboxPreferences", Context.MODE_PRIVATE)
        }.also { preferences ->
            this.preferenceSyncStatusListener =
                SyncStatusPreferenceListener(preferences, this._syncStatus)
                    .also {
                        preferences.registerOnSharedPreferenceChangeListener(it)
                    }
        }
    }

    /**
     * Mutates and returns the same feature. title_i18n supplies the title for the default locale
     * language, then English, and otherwise title is left alone: with locale fi and keys en and fi
     * the fi value is used, with locale de the en value. Each levels element adds a true flag, so
     * levels [0, 2] adds __level_0 and __level_2.
     */
    internal fun setupMapboxProperties(feature: MapboxFeature): MapboxFeature {
        if (feature.hasProperty("title_i18n")) {
            feature.getProperty("title_i18n")?.let {
                if (it is JsonObject) {
                    val language = Locale.getDefault().language
                    if (it.has(language)) {
                        feature.addStringProperty("title", it.get(language).asString)
                    } else if (it.has("en")) {
                        feature.addStringProperty("title", it.get("en").asString)
                    }
                }
            }
        }

        if (feature.hasProperty("levels")) {
            val levels = feature.getProperty("levels")
            if (levels is JsonArray) {
                levels.forEach {
                    feature.addBooleanProperty("__level_$it", true)
                }
            }
        }

        return feature
    }

    /**
     * A new TimerTask is made each time because Timer.schedule throws for a task that was
     * cancelled or already scheduled. The old task is cancelled first so only one runs.
     */
    private fun startDataSync(delay: Long = this.getDataSyncDelay()) {
        this.dataSyncTask?.cancel()
        val task = object : TimerTask() {
            override fun run() {
                this@Repository.syncData()
            }
        }
        this.dataSyncTask = task
        // The sync runs after the delay and then every DATA_SYNC_INTERVAL, which is 5 minutes.
        this.dataSyncTimer.schedule(task, delay, DATA_SYNC_INTERVAL)
    }

    /**
     * Only the task is cancelled; the timer thread stays, and startDataSync can schedule again.
     */
    private fun stopDataSync() {
        this.dataSyncTask?.cancel()
    }

    /**
     * Called on the timer thread; the work moves into an IO coroutine. A missing token throws
     * inside that coroutine, and a null database skips the run. The last data sync time is stored
     * only when fullSync succeeds, so after a failure the delay is still counted from the last
     * success.
     */
    private fun syncData() {
        this.launch {
            val oAuthToken = this@Repository.getAuthToken() ?:
                    throw IllegalStateException("Authetication token must be supplied! This should not happen!")
            val oDatabase = this@Repository.database ?: return@launch

            // A new Network and Api are built on every run with the current token.
            val api = Network(
                this@Repository.context,
                oAuthToken,
                ProximiioMapbox.BASE_URL
            ).api()
            if (this@Repository.fullSync(oDatabase, api)) {
                this@Repository.setLastDataSyncTimestamp(System.currentTimeMillis())
            }
        }
    }

    /**
     * Returns true on every path where all downloads succeed, whether or not the tables are
     * replaced. Whether the last sync timestamp is 0 selects INITIAL_ or UPDATE_ statuses
     * throughout: running, then finished, network error for an unsuccessful response, or error for
     * any exception, including one thrown inside the transaction.
     */
    private fun fullSync(database: ProximiioDatabase, api: Api): Boolean {
        if (this.getLastSyncTimestamp() == 0L) {
            this.updateSyncStatus(SyncStatus.INITIAL_RUNNING)
        } else {
            this.updateSyncStatus(SyncStatus.UPDATE_RUNNING)
        }

        try {
            // Each paginated call returns null if any page is unsuccessful; floors and the style
            // come from a single request each.
            val amenityCategoryList = this.paginatedDownload(FetchAmenityCategoriesPage(api))
            val amenityList = this.paginatedDownload(FetchAmenitiesPage(api))
            val campusList = this.paginatedDownload(FetchCampusesPage(api))
            val featureList = this.paginatedFeatureDownload(api)
            val floorList = api.getFloors().execute()
            val style = api.getStyle().execute()

            if(null != amenityCategoryList
                && null != amenityList
                && null != campusList
                && null != featureList
                && floorList.isSuccessful
                && style.isSuccessful
            ) {
                val floors = floorList.body()!!
                val styleWrapped = Style(json = style.body()?.toString())

                // Server updatedAt strings are parsed as UTC timestamps with milliseconds.
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.UK)
                sdf.timeZone = TimeZone.getTimeZone("UTC")

                // Try to get the highest timestamp to set as last sync
                val updatedAtList = mutableListOf<String?>()
                updatedAtList.addAll(amenityCategoryList.map { it.updatedAt })
                updatedAtList.addAll(amenityList.map { it.updatedAt })
                updatedAtList.addAll(campusList.map { it.updatedAt })
                updatedAtList.addAll(featureList.map { it.updatedAt })
                updatedAtList.addAll(floors.map { it.updatedAt })

                // The first non-null updatedAt after sorting with ReverseStringOrder is taken as
                // the newest across categories, amenities, campuses, features and floors.
                val highestUpdatedAt = updatedAtList
                    .filterNotNull()
                    .sortedWith(ReverseStringOrder())
                    .firstOrNull()
                // Stays -1 when there is no updatedAt value or parsing fails, since that exception
                // is swallowed. -1 is then stored, and because it is not 0 the next run counts as
                // an update.
                var highestUpdatedTimestamp: Long = -1

                try {
                    highestUpdatedAt?.let {
                        highestUpdatedTimestamp = sdf.parse(it)!!.time
                    }
                } catch (ex: Exception) {}

                // Tables are replaced when no sync has completed or the stored timestamp differs
                // from the newest parsed one. Example: stored 1000 and newest 1000 keeps the
                // tables and only logs.
                if(this.getLastSyncTimestamp() == 0L
                    || this.getLastSyncTimestamp() != highestUpdatedTimestamp
                    || this.getLastSyncTimestamp() < highestUpdatedTimestamp - DATA_FORCED_UPDATE_INTERVAL
                ) {
                    // Assign campus IDs
                    campusList.forEach { campus ->
                        val mapboxCampus = campus.getPolygonAsMapboxFeature() ?: return@forEach

                        featureList.forEach { feature ->
                            if (feature.campusId == null && mapboxCampus.testInside(feature.toMapboxFeature())) {
                                feature.setCampusId(campus.id)
                            }
                        }
                    }

                    // Delete and reinsert run in one transaction, so an exception rolls all of it
                    // back; translations are not touched here.
                    database.runInTransaction {
                        database.amenityCategoryDao().deleteAll()
                        database.amenityDao().deleteAll()
                        database.campusDao().deleteAll()
                        database.featureDao().deleteAll()
                        database.floorDao().deleteAll()
                        database.styleDao().delete()

                        database.amenityCategoryDao().insertOrUpdateAll(amenityCategoryList)
                        database.amenityDao().insertOrUpdateAll(amenityList)
                        database.campusDao().insertOrUpdateAll(campusList)
                        database.featureDao().insertOrUpdateAll(featureList)
                        database.floorDao().insertOrUpdateAll(floors)
                        database.styleDao().updateStyle(styleWrapped)
                    }
                } else {
                    Log.d("Repository", "No data updated!")
                }

                Log.d("Repository", "Update finished with last timestamp: $highestUpdatedTimestamp!")
                // Read before setLastSyncTimestamp overwrites the value; otherwise the first sync
                // would report UPDATE_FINISHED.
                val initialSync = this.getLastSyncTimestamp() == 0L
                this.setLastSyncTimestamp(highestUpdatedTimestamp)

                if (initialSync) {
                    this.updateSyncStatus(SyncStatus.INITIAL_FINISHED)
                } else {
                    this.updateSyncStatus(SyncStatus.UPDATE_FINISHED)
                }

                return true
            } else {
                Log.e("Repository", "Data sync failed due to unsuccessful network request!")

                if (this.getLastSyncTimestamp() == 0L) {
                    this.updateSyncStatus(SyncStatus.INITIAL_NETWORK_ERROR)
                } else {
                    this.updateSyncStatus(SyncStatus.UPDATE_NETWORK_ERROR)
                }
            }
        } catch (ex: Exception) {
            // This applies to network errors but also other exceptions including errors being thrown in the Room callbacks

            Log.e("Repository", "Data sync failed! Reason: ${ex.message}", ex)

            if (this.getLastSyncTimestamp() == 0L) {
                this.updateSyncStatus(SyncStatus.INITIAL_ERROR)
            } else {
                this.updateSyncStatus(SyncStatus.UPDATE_ERROR)
            }
        }

        return false
    }

    /**
     * Incremental variant: fetches changes newer than the stored timestamp through
     * ChangeListFetcher, splits them by entity and action, and applies deletes and upserts in one
     * transaction. An unsuccessful page sets UPDATE_ERROR and an exception sets
     * UPDATE_NETWORK_ERROR; both return false.
     */
    private fun updateSync(database: ProximiioDatabase, api: Api): Boolean {
        this.updateSyncStatus(SyncStatus.UPDATE_RUNNING)

        try {
            val changeList = this.paginatedDownload(ChangeListFetcher(api, this))

            if (null != changeList) {
                if (changeList.isNotEmpty()) {
                    // Each entity gets a list of ids to delete and a list of parsed payloads for
                    // CREATE and UPDATE. A payload that parses to null throws at !! and ends in
                    // the catch below.
                    val toDeleteAmenityIds = changeList
                        .filter { it.entity == ProximiioChangeEntity.AMENITY && it.action == ProximiioChangeAction.DELETE }
                        .map { it.id }
                    val toUpdateAmenityList = changeList
                        .filter {
                            it.entity == ProximiioChangeEntity.AMENITY && (
                                    it.action == ProximiioChangeAction.CREATE || it.action == ProximiioChangeAction.UPDATE
                                    )
                        }
                        .map { it.getDataAsAmenity()!! }
                    val toDeleteAmenityCategoryIds = changeList
                        .filter { it.entity == ProximiioChangeEntity.AMENITY_CATEGORY && it.action == ProximiioChangeAction.DELETE }
                        .map { it.id }
                    val toUpdateAmenityCategoriesList = changeList
                        .filter {
                            it.entity == ProximiioChangeEntity.AMENITY_CATEGORY && (
                                    it.action == ProximiioChangeAction.CREATE || it.action == ProximiioChangeAction.UPDATE
                                    )
                        }
                        .map { it.getDataAsAmenityCategory()!! }
                    val toDeleteFeatureIds = changeList
                        .filter { it.entity == ProximiioChangeEntity.FEATURE && it.action == ProximiioChangeAction.DELETE }
                        .map { it.id }
                    val toUpdateFeatureList = changeList
                        .filter {
                            it.entity == ProximiioChangeEntity.FEATURE && (
                                    it.action == ProximiioChangeAction.CREATE || it.action == ProximiioChangeAction.UPDATE
                                    )
                        }
                        .map { it.getDataAsFeature()!! }
                    val toDeleteTranslationIds = changeList
                        .filter {
                            it.entity == ProximiioChangeEntity.TRANSLATION && it.action == ProximiioChangeAction.DELETE
                        }
                        .map { it.id }
                    val toUpdateTranslationList = changeList
                        .filter {
                            it.entity == ProximiioChangeEntity.TRANSLATION && (
                                    it.action == ProximiioChangeAction.CREATE || it.action == ProximiioChangeAction.UPDATE
                                    )
                        }
                        .map { it.getDataAsTranslation()!! }
                    // Only the last style create or update in the list is applied.
                    val updatedStyle = changeList.lastOrNull {
                        it.entity == ProximiioChangeEntity.STYLE && (
                                it.action == ProximiioChangeAction.CREATE || it.action == ProximiioChangeAction.UPDATE
                                )
                    }

                    val wrappedStyle = updatedStyle?.getDataAsStyle()

                    // For each entity, deletes run before upserts, so an id that appears with both
                    // actions in one batch is present afterwards.
                    database.runInTransaction {
                        if (toDeleteAmenityIds.isNotEmpty()) {
                            database.amenityDao().deleteAll(toDeleteAmenityIds)
                        }

                        if (toUpdateAmenityList.isNotEmpty()) {
                            database.amenityDao().insertOrUpdateAll(toUpdateAmenityList)
                        }

                        if (toDeleteAmenityCategoryIds.isNotEmpty()) {
                            database.amenityCategoryDao().deleteAll(toDeleteAmenityCategoryIds)
                        }

                        if (toUpdateAmenityCategoriesList.isNotEmpty()) {
                            database.amenityCategoryDao().insertOrUpdateAll(toUpdateAmenityCategoriesList)
                        }

                        if (toDeleteFeatureIds.isNotEmpty()) {
                            database.featureDao().deleteAll(toDeleteFeatureIds)
                        }

                        if (toUpdateFeatureList.isNotEmpty()) {
                            database.featureDao().insertOrUpdateAll(toUpdateFeatureList)
                        }

                        if (toDeleteTranslationIds.isNotEmpty()) {
                            database.translationDao().deleteAll(toDeleteTranslationIds)
                        }

                        if (toUpdateTranslationList.isNotEmpty()) {
                            database.translationDao().insertOrUpdateAll(toUpdateTranslationList)
                        }

                        if (null != wrappedStyle) {
                            database.styleDao().updateStyle(wrappedStyle)
                        }
                    }

                    // The timestamp of the final change is stored and becomes the lower bound of
                    // the next ChangeListFetcher request; an empty change list leaves it
                    // unchanged.
                    val lastTimestamp = changeList.lastOrNull()?.timestamp ?: -1
                    Log.d("Repository", "Update finished with last timestamp: $lastTimestamp!")
                    this.setLastSyncTimestamp(lastTimestamp)
                } else {
                    Log.d("Repository", "Update finished, no changes.")
                }

                this.updateSyncStatus(SyncStatus.UPDATE_FINISHED)

                return true
            } else {
                Log.e("Repository", "Data sync failed due to unsuccessful network request!")

                this.updateSyncStatus(SyncStatus.UPDATE_ERROR)
            }
        } catch (ex: Exception) {
            // This applies to network errors but also other exceptions including errors being thrown in the Room callbacks

            Log.e("Repository", "Data sync failed! Reason: ${ex.message}", ex)

            this.updateSyncStatus(SyncStatus.UPDATE_NETWORK_ERROR)
        }

        return false
    }

    /**
     * Time left until five minutes after the last successful sync, never negative. Example: a
     * success 120000 ms ago gives 300000 - 120000 = 180000 ms; a success 400000 ms ago, or none at
     * all, gives 0.
     */
    private fun getDataSyncDelay(): Long {
        val delay = DATA_SYNC_INTERVAL - (System.currentTimeMillis() - this.getLastDataSyncTimestamp())

        if (delay < 0) {
            return 0
        }

        return delay
    }

    /**
     * Requests pages of PAGINATION_SIZE until Record-Total records are collected or a page comes
     * back empty. Example: a total of 250 fetches offsets 0, 100 and 200 and stops at 250 records.
     * A missing header counts as 0, so one page is returned; any unsuccessful page returns null
     * and drops what was collected.
     */
    private fun <T> paginatedDownload(request: (Int, Int) -> Response<List<T>>): List<T>?
    {
        val result = mutableListOf<T>()
        var recordOffset = 0

        do {
            val response = request(recordOffset, PAGINATION_SIZE)
            if (response.isSuccessful) {
                // A non-numeric header throws NumberFormatException, which reaches the caller's
                // catch.
                val totalRecordCount = response.headers()[HEADER_RECORD_TOTAL]?.toInt() ?: 0

                result.addAll(response.body()!!)

                recordOffset += PAGINATION_SIZE
                if (result.size >= totalRecordCount || response.body()!!.isEmpty()) {
                    return result
                }
            } else {
                return null
            }
        } while(true)
    }

    /**
     * Same loop as paginatedDownload, but the records come from the features field of the wrapped
     * response body.
     */
    private fun paginatedFeatureDownload(api: Api): List<Feature>? {
        val result = mutableListOf<Feature>()
        var recordOffset = 0

        do {
            val response = api.getFeaturesWrapped(recordOffset, PAGINATION_SIZE).execute()
            if (response.isSuccessful) {
                val totalRecordCount = response.headers()[HEADER_RECORD_TOTAL]?.toInt() ?: 0

                result.addAll(response.body()!!.features)

                recordOffset += PAGINATION_SIZE
                if (result.size >= totalRecordCount || response.body()!!.features.isEmpty()) {
                    return result
                }
            } else {
                return null
            }
        } while(true)
    }

    /**
     * Posts the bundled translation for the locale in effect at call time; called from the
     * translation observer and on locale change.
     */
    private fun updateTranslation() {
        val language = Locale.getDefault().language
        val translation = this.getFallbackTranslationData(language)
        this._translation.postValue(translation)
    }

    /**
     * Arabic and Finnish have their own bundled files; every other language code, e.g. de, uses
     * the English one.
     */
    private fun getFallbackTranslationData(
        language: String = Locale.getDefault().language
    ): GuidanceTranslation {
        val resourceId = when (language) {
            "ar" -> R.raw.guidance_ar
            "fi" -> R.raw.guidance_fi
            else -> R.raw.guidance_en
        }

        val json = this.context.resources
            .openRawResource(resourceId)
            .bufferedReader()
            .use { it.readText() }

        return Gson().fromJson(json, GuidanceTranslation::class.java)
    }

    /**
     * Fires for a change to any key. It reads the stored ordinal (0 when absent) and posts the
     * matching SyncStatus only if it differs from the current value.
     */
    private class SyncStatusPreferenceListener(
        private val preferences: SharedPreferences,
        private val syncStatus: MutableLiveData<SyncStatus>
    ) : SharedPreferences.OnSharedPreferenceChangeListener {

        override fun onSharedPreferenceChanged(
            sharedPreferences: SharedPreferences,
            key: String?
        ) {
            val status =
                SyncStatus.values()[this.preferences.getInt(PREFERENCE_SYNC_STATUS, 0)]
            if (this.syncStatus.value != status) {
                this.syncStatus.postValue(status)
            }
        }
    }

    /**
     * Registered for ACTION_LOCALE_CHANGED. Titles set by setupMapboxProperties and the guidance
     * translation both depend on the locale, so both are rebuilt.
     */
    private inner class LanguageBroadcastReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            this@Repository.updateMapboxFeatures()
            this@Repository.updateTranslation()
        }
    }
}
