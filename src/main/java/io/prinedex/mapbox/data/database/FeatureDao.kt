/*
 * Room access to the features table. Both reads return only rows with active = 1, and the LiveData
 * read loads them as ProximiioFeatureWithAmenity. Writes replace rows with matching keys, and the
 * deletes clear the table or keep only the given ids.
 */
package io.prinedex.mapbox.data.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import io.prinedex.mapbox.data.model.Feature

@Dao
interface FeatureDao {

    @Query("SELECT * from features WHERE active = 1")
    fun getAll(): List<Feature>

    /**
     * The transaction makes the features and their related rows load as one consistent read.
     */
    @Transaction
    @Query("SELECT * FROM features WHERE active = 1")
    fun getAllWithAmenityLiveData(): LiveData<List<ProximiioFeatureWithAmenity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrUpdateAll(list: List<Feature?>?)

    @Query("DELETE FROM features")
    fun deleteAll()

    /**
     * Unlike the other DAOs, this id list takes no null entries.
     */
    @Query("DELETE FROM features WHERE id NOT IN (:idList)")
    fun deleteAll(idList: List<String>)

}
