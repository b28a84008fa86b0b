package io.prinedex.mapbox.data.repository

import androidx.work.Constraints
import androidx.work.NetworkType

/**
 * Background work built with these constraints runs only while a network connection is available;
 * low storage does not hold it back.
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
private const val PREFERENCE_SYNC_STATUS = "preference_sync_status"
private const val PREFERENCE_LAST_SYNC_TIMESTAMP = "preference_last_sync"
private const val PREFERENCE_LAST_DATA_SYNC = "preference_last_data_sync"
private const val PREFERENCE_AUTH_TOKEN = "preference_auth_token"
private const val HEADER_RECORD_TOTAL = "Record-Total"

// log upload work
private const val WORKER_LOG_SYNC_TAG = "WORKER_LOG_SYNC_TAG"
private const val WORKER_LOGS_BACKOFF_PERIOD = 10L
private const val WORKER_LOGS_REPEAT_INTERVAL = 5L

private const val TAG = "Repository"
