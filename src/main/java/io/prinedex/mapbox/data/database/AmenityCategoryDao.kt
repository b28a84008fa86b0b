/*
 * Room access to the amenity_categories table, offering plain and LiveData reads of every row and
 * a bulk upsert where REPLACE overwrites rows with the same primary key. There are two deletes:
 * one empties the table, and the other keeps only the listed ids.
 */
package io.prinedex.mapbox.data.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.prinedex.mapbox.data.model.AmenityCategory

@Dao
interface AmenityCategoryDao {

    @Query("SELECT * from amenity_categories")
    fun getAll(): List<AmenityCategory>

    @Query("SELECT * from amenity_categories")
    fun getAllLiveData(): LiveData<List<AmenityCategory>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrUpdateAll(list: List<AmenityCategory?>?)

    @Query("DELETE FROM amenity_categories")
    fun deleteAll()

    /**
     * Removes every row whose id is absent from idList, so after insertOrUpdateAll with the same
     * list the table holds just those rows.
     */
    @Query("DELETE FROM amenity_categories WHERE id NOT IN (:idList)")
    fun deleteAll(idList: List<String?>)

}
