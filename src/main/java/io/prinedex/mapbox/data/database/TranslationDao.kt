/*
 * Gives Room access to translation_table: bulk upsert, clearing every row or only rows with the
 * given corporate_content_id values, and reading all rows directly or as LiveData that re-emits
 * when the table changes.
 */
package io.prinedex.mapbox.data.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import io.prinedex.mapbox.data.model.GuidanceTranslation

@Dao
interface TranslationDao {
    /**
     * REPLACE overwrites any row whose primary key already exists, so writing the same
     * translations again updates them instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrUpdateAll(translations: List<GuidanceTranslation>)

    @Query("DELETE FROM translation_table")
    fun deleteAll()

    /**
     * An overload of deleteAll that removes only the listed content ids; an empty list deletes
     * nothing.
     */
    @Query("DELETE FROM translation_table WHERE corporate_content_id IN (:idList)")
    fun deleteAll(idList: List<String>)

    @Query("SELECT * from translation_table")
    fun getAll(): List<GuidanceTranslation>

    @Query("SELECT * from translation_table")
    fun getAllLiveData(): LiveData<List<GuidanceTranslation>>
}
