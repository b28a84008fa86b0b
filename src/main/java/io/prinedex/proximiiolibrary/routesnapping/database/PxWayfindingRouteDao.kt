/*
 * Room access to cached wayfinding route segments. Two synchronous reads filter by level and by
 * the segment's center point inside a latitude/longitude box: one for ordinary boxes and one for
 * boxes that span the antimeridian. The other two calls insert in bulk and wipe the table.
 */
package io.prinedex.proximiiolibrary.routesnapping.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PxWayfindingRouteDao {

    /**
     * All four bounds are exclusive, so a center lying exactly on an edge is not returned. The box
     * needs west below east, otherwise no longitude passes.
     */
    @Query("SELECT * FROM px_wayfinding_route_table WHERE properties_level = :level AND centerLatitude > :latitudeSouth AND centerLatitude < :latitudeNorth AND centerLongitude > :longitudeWest AND centerLongitude < :longitudeEast")
    fun getAllByLevelAndBoundsSync(
        level: Int,
        latitudeNorth: Double,
        latitudeSouth: Double,
        longitudeEast: Double,
        longitudeWest: Double
    ): List<PxWayfindingRoute>

    /**
     * For a box across the antimeridian: centers east of the west edge up to 180, or from -180
     * west of the east edge.
     */
    @Query("SELECT * FROM px_wayfinding_route_table WHERE properties_level = :level AND centerLatitude > :latitudeSouth AND centerLatitude < :latitudeNorth AND ((centerLongitude > :longitudeWest AND centerLongitude <= 180) OR (centerLongitude >= -180 AND centerLongitude < :longitudeEast))")
    fun getAllByLevelAndBoundsCrossingSync(
        level: Int,
        latitudeNorth: Double,
        latitudeSouth: Double,
        longitudeEast: Double,
        longitudeWest: Double
    ): List<PxWayfindingRoute>

    /**
     * Rows that conflict with an existing row are skipped rather than replacing it.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertAll(wayfindingRouteList: List<PxWayfindingRoute>)

    /**
     * Empties the whole table, regardless of level.
     */
    @Query("DELETE FROM px_wayfinding_route_table")
    fun deleteAll()
}
