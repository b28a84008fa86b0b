package io.prinedex.proximiiolibrary.routesnapping.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PxWayfindingRouteDao {

    /**
     * Both bounds are strict, so a point lying exactly on an edge of the box is excluded.
     */
    @Query("SELECT * FROM px_wayfinding_route_table WHERE level = :level AND latitude > :latitudeSouth AND latitude < :latitudeNorth AND longitude > :longitudeWest AND longitude < :longitudeEast")
    fun getAllByLevelAndBoundsSync(
        level: Int,
        latitudeNorth: Double,
        latitudeSouth: Double,
        longitudeEast: Double,
        longitudeWest: Double
    ): List<PxWayfindingRoute>

    /**
     * Returns only segments whose two endpoints both lie strictly inside the box; a segment with
     * either end outside is left out.
     */
    @Query("SELECT * FROM px_wayfinding_route_table WHERE level = :level AND latitude_from > :latitudeSouth AND latitude_to > :latitudeSouth AND latitude_from < :latitudeNorth AND latitude_to < :latitudeNorth AND longitude_from > :longitudeWest AND longitude_to > :longitudeWest AND longitude_from < :longitudeEast AND longitude_to < :longitudeEast")
    fun getAllByLevelAndBoundsCrossingSync(
        level: Int,
        latitudeNorth: Double,
        latitudeSouth: Double,
        longitudeEast: Double,
        longitudeWest: Double
    ): List<PxWayfindingRoute>

    /**
     * Rows whose key already exists are kept unchanged and the new ones are dropped without error.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertAll(wayfindingRouteList: List<PxWayfindingRoute>)

    @Query("DELETE FROM px_wayfinding_route_table")
    fun deleteAll()
}
