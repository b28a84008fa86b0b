/*
 * Gives Room access to wayfinding logs: it inserts one row, reads all rows oldest first by the
 * created_at string, and deletes a batch by id.
 */
package io.prinedex.mapbox.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface WayfindingLogDao {

    /**
     * IGNORE skips an insert that conflicts with an existing row instead of throwing.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(log: WayfindingLog)

    @Query("SELECT * from wayfinding_log_table ORDER BY created_at ASC")
    fun getAll(): List<WayfindingLog>

    /**
     * An empty list matches no rows, so nothing is deleted.
     */
    @Query("DELETE FROM wayfinding_log_table WHERE id IN (:idList)")
    fun deleteByIdList(idList: List<Int>)

}
