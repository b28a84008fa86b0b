/*
 * Treats style_table as a slot for a single style, where writes replace rows by primary key and
 * reads take one row, either once or as LiveData.
 */
package io.prinedex.mapbox.data.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import io.prinedex.mapbox.data.model.Style

@Dao
interface StyleDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun updateStyle(style: Style)

    @Query("DELETE FROM style_table")
    fun delete()

    /**
     * There is no ORDER BY, so if the table holds several rows, which one LIMIT 1 returns is not
     * specified.
     */
    @Query("SELECT * from style_table LIMIT 1")
    fun getStyle(): Style

    @Query("SELECT * from style_table LIMIT 1")
    fun getStyleAsLiveData(): LiveData<Style>
}
