/*
 * Room access to the amenities table. Both reads return only rows with active = 1, and the
 * LiveData read also attaches each amenity's category through AmenityWithAmenityCategory. Upserts
 * replace rows with the same key, and the deletes clear the table or keep only the listed ids.
 */
package io.prinedex.mapbox.data.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import io.prinedex.mapbox.data.model.Amenity

@Dao
interface AmenityDao {

    /**
     * Inactive rows stay stored but are never returned here; only the deletes remove them.
     */
    @Query("SELECT * from amenities WHERE active = 1")
    fun getAll(): List<Amenity?>?

    @Transaction
    @Query("SELECT * FROM amenities WHERE active = 1")
    fun getAllWithCategoryLiveData(): LiveData<List<AmenityWithAmenityCategory>>

    /**
     * REPLACE overwrites a stored amenity with the same primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrUpdateAll(list: List<Amenity?>?)

    @Query("DELETE FROM amenities")
    fun deleteAll()

    @Query("DELETE FROM amenities WHERE id NOT IN (:idList)")
    fun deleteAll(idList: List<String?>)

}
