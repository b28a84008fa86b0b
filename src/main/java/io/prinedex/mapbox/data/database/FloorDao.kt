/*
 * Room access to the floors table, keyed by integer ids. The LiveData read returns every floor,
 * while getAll returns only active ones. Upserts replace rows by key, and the deletes clear the
 * table or keep only the listed ids.
 */
package io.prinedex.mapbox.data.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.prinedex.mapbox.data.model.Floor

@Dao
interface FloorDao {

    /**
     * Includes inactive floors, unlike getAll below.
     */
    @Query("SELECT * from floors")
    fun getAllLiveData(): LiveData<List<Floor>>

    @Query("SELECT * from floors WHERE active = 1")
    fun getAll(): List<Floor?>?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrUpdateAll(list: List<Floor?>?)

    @Query("DELETE FROM floors")
    fun deleteAll()

    /**
     * Integer ids here, where the other tables use strings; rows whose id is not in idList are
     * removed.
     */
    @Query("DELETE FROM floors WHERE id NOT IN (:idList)")
    fun deleteAll(idList: List<Int?>)

}
