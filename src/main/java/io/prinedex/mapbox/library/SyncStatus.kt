/*
 * Names sync states for an initial phase and an update phase; only the initial phase has a waiting
 * state.
 */
package io.prinedex.mapbox.library

enum class SyncStatus {

    INITIAL_WAITING,
    INITIAL_NETWORK_ERROR,
    INITIAL_RUNNING,
    INITIAL_ERROR,
    INITIAL_FINISHED,

    UPDATE_NETWORK_ERROR,
    UPDATE_RUNNING,
    UPDATE_ERROR,
    UPDATE_FINISHED

}
