/*
 * Room access to the campuses table, returning every row with no active filter, either directly or
 * as LiveData. It upserts by primary key, and it deletes either all rows or every row whose id is
 * not listed.
 */
package io.prinedex.mapbox.data.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.prinedex.mapbox.data.model.Campus

@Dao
interface CampusDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrUpdateAll(list: List<Campus?>?)

    @Query("SELECT * from campuses")
    fun getAll(): List<Campus?>?

    @Query("SELECT * from campuses")
    fun getAllLiveData(): LiveData<List<Campus>>

    @Query("DELETE FROM campuses")
    fun deleteAll()

    /**
     * Keeps only the campuses whose ids appear in idList.
     */
    @Query("DELETE FROM campuses WHERE id NOT IN (:idList)")
    fun deleteAll(idList: List<String?>)

}
