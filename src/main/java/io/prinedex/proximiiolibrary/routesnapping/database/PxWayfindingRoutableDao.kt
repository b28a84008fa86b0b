package io.prinedex.proximiiolibrary.routesnapping.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PxWayfindingRoutableDao {
        /**
         * Rows with an existing id are overwritten, so reloading the same features updates rather
         * than duplicates them.
         */
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        fun insertAll(wayfindingRoutableList: List<PxWayfindingRoutable>)


        // Bounds match whichever way round north/south and east/west are given.
        @Query("SELECT * FROM px_wayfinding_routable WHERE properties_level = :level AND (" +
                "(:latitudeNorth > :latitudeSouth AND centerLatitude BETWEEN :latitudeSouth and :latitudeNorth) OR " +
                "(:latitudeSouth > :latitudeNorth AND centerLatitude BETWEEN :latitudeNorth and :latitudeSouth)) AND " +
                "((:longitudeEast > :longitudeWest AND centerLongitude BETWEEN :longitudeWest and :longitudeEast) OR " +
                "(:longitudeWest > :longitudeEast AND centerLongitude BETWEEN :longitudeEast and :longitudeWest))")
        fun getAllByLevelAndBoundsSync(level: Int, latitudeNorth: Double, latitudeSouth: Double,
                                       longitudeEast: Double, longitudeWest: Double): List<PxWayfindingRoutable>


        /**
         * For a box across ±180: with west above east, longitudes above west or below east match;
         * with north above south, latitudes between them match. With the bounds the other way
         * round an axis matches the centers outside the range, and with equal bounds every center
         * except that exact value.
         */
        @Query("SELECT * FROM px_wayfinding_routable WHERE properties_level = :level AND " +
                "(" +
                "(:latitudeNorth < :latitudeSouth AND (centerLatitude < :latitudeNorth OR centerLatitude > :latitudeSouth)) OR " +
                "(:latitudeNorth > :latitudeSouth AND (centerLatitude < :latitudeNorth AND centerLatitude > :latitudeSouth)) OR " +
                "(:latitudeNorth = :latitudeSouth AND (centerLatitude != :latitudeNorth))" +
                ") AND (" +
                "(:longitudeWest < :longitudeEast  AND (centerLongitude < :longitudeWest OR centerLongitude > :longitudeEast)) OR " +
                "(:longitudeWest > :longitudeEast  AND (centerLongitude > :longitudeWest OR centerLongitude < :longitudeEast)) OR " +
                "(:longitudeWest = :longitudeEast  AND (centerLongitude != :longitudeWest))" +
                ")")
        fun getAllByLevelAndBoundsCrossingSync(level: Int, latitudeNorth: Double, latitudeSouth: Double,
                                               longitudeEast: Double, longitudeWest: Double): List<PxWayfindingRoutable>

        /**
         * Clears every level at once; there is no per-level delete.
         */
        @Query("DELETE FROM px_wayfinding_routable")
        fun deleteAll()


}
