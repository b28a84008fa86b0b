/*
 * Defines the Room database that holds routable features and routes, with Geometry columns stored
 * as JSON text through Converters. getInstance builds the database on first use and returns the
 * same object afterwards. Callers reach the tables through the DAOs it exposes.
 */
package io.prinedex.proximiiolibrary.routesnapping.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import com.google.gson.GsonBuilder
import com.mapbox.geojson.Geometry
import com.mapbox.geojson.GeometryAdapterFactory
import com.mapbox.geojson.Point
import com.mapbox.geojson.PointAsCoordinatesTypeAdapter

/**
 * Upgrading from schema version 1 drops and rebuilds the tables instead of migrating them.
 */
@Database(entities = [PxWayfindingRoutable::class, PxWayfindingRoute::class], version = 5)
@TypeConverters(PxDatabase.Converters::class)
abstract class PxDatabase : RoomDatabase() {

    abstract fun wayfindingRoutableDao(): PxWayfindingRoutableDao

    abstract fun wayfindingRouteDao(): PxWayfindingRouteDao

    class Converters {
        /**
         * The geometry adapter factory lets the abstract Geometry type round-trip to its concrete
         * subtype, and points are written as bare coordinate arrays.
         */
        private val gson = GsonBuilder()
                .registerTypeAdapterFactory(GeometryAdapterFactory.create())
                .registerTypeAdapter(Point::class.java, PointAsCoordinatesTypeAdapter())
                .create()

        @TypeConverter
        fun fromGeometry(value: Geometry?): String? {
            return if (value != null)
                gson.toJson(value)
            else null
        }

        @TypeConverter
        fun toGeometry(value: String?): Geometry? {
            return if (value != null)
                gson.fromJson(value, Geometry::class.java)
            else null
        }
    }

    companion object {
        private var pxDatabase: PxDatabase? = null

        @JvmStatic
        fun getInstance(applicationContext: Context): PxDatabase {

            // Later calls return the cached instance and ignore the context passed in.
            if (pxDatabase == null)
                pxDatabase = Room.databaseBuilder(applicationContext,
                        PxDatabase::class.java, "local-database")
                        .fallbackToDestructiveMigrationFrom(1)
                        .build()

            return pxDatabase!!
        }
    }
}
