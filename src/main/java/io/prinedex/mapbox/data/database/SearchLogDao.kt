/*
 * Gives Room access to search logs: it inserts one row, reads all rows oldest first, and deletes a
 * batch by id.
 */
package io.prinedex.mapbox.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SearchLogDao {

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(searchLog: SearchLog)

    @Query("SELECT * from search_log_table ORDER BY created_at ASC")
    fun getAll(): List<SearchLog>

    /**
     * Deleting by the ids that were read leaves rows inserted later untouched, and an empty list
     * deletes nothing.
     */
    @Query("DELETE FROM search_log_table WHERE id IN (:idList)")
    fun deleteByIdList(idList: List<Int>)

}
