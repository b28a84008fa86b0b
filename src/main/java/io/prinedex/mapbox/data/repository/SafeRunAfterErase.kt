package io.prinedex.mapbox.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * Runs the given function block safely after a job is completed.
 *
 * @param originalEraseJob The job to wait for before running the given
 *                         function block
 * @param runAfterErase The block to run on the main dispatcher
 */
internal suspend fun safeRunAfterErase(originalEraseJob: Job?, runAfterErase: () -> Unit) {
    // Wait for originalEraseJob to complete
    originalEraseJob?.join()

    // Run block safely after originalEraseJob
    withContext(Dispatchers.Main) {
        // Because the block runs only after the join, it sees the erase job's finished state even
        // when that job failed or was cancelled; a null job means no wait.
        runAfterErase()
    }
}
