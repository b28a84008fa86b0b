/*
 * Defines a Room database kept in a SQLCipher-encrypted file, with nine entity tables and one
 * abstract DAO getter for each. The nested Converter turns maps, arrays, GeoJSON geometry, JSON
 * objects and quantity strings into JSON text, and turns the feature type enum into its ordinal,
 * so entity fields fit SQLite columns. The companion builds one shared instance on the first
 * getInstance call and counts those calls. Each softClose undoes one call, and the instance is
 * closed and dropped when the count reaches zero; hardClose does that at once. Upgrades from
 * version 4 onward run hand-written migrations.
 */
package io.prinedex.mapbox.data.database

import android.content.Context
import android.util.Log

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.mapbox.geojson.Geometry
import com.mapbox.geojson.GeometryAdapterFactory
import com.mapbox.geojson.gson.GeoJsonAdapterFactory

import io.prinedex.mapbox.data.model.*
import io.prinedex.mapbox.data.model.Anchor
import io.prinedex.mapbox.data.model.GuidanceTranslation.QuantityString
import io.prinedex.mapbox.library.ProximiioFeatureType

import java.util.concurrent.atomic.AtomicInteger

import net.sqlcipher.database.SupportFactory

/**
 * Room ORM
 */

@Database(
    entities = [Floor::class, Feature::class, Amenity::class, AmenityCategory::class, GuidanceTranslation::class, Style::class, WayfindingLog::class, Campus::class, SearchLog::class], version = 11,
    exportSchema = true
)
/**
 * Registers every function in Converter for all entities and DAOs here; Room picks a converter by
 * its parameter and return types.
 */
@TypeConverters(ProximiioDatabase.Converter::class)
abstract class ProximiioDatabase : RoomDatabase() {

    /**
     * Room generates the implementations of these DAO getters when it builds the database class.
     */
    abstract fun featureDao(): FeatureDao
    abstract fun floorDao(): FloorDao
    abstract fun amenityDao(): AmenityDao
    abstract fun amenityCategoryDao(): AmenityCategoryDao
    abstract fun translationDao(): TranslationDao
    abstract fun styleDao(): StyleDao
    abstract fun wayfindingLogDao(): WayfindingLogDao
    abstract fun campusDao(): CampusDao
    abstract fun searchLogDao(): SearchLogDao


    /**
     * Each from/to pair must be an exact inverse, since Room writes a column with one and reads it
     * with the other; every call creates a new Gson with default settings.
     */
    class Converter
    {
        @TypeConverter
        fun from(value: HashMap<String, String>): String {
            return Gson().toJson(value)
        }

        @TypeConverter
        fun to(value: String): HashMap<String, String> {
            // The TypeToken keeps the generic type, so Gson builds a HashMap of strings and not
            // its own default map type.
            val type = object : TypeToken<HashMap<String, String>>() {}.type
            return Gson().fromJson(value, type)
        }

        @TypeConverter
        fun fromDoubleArray(value: Array<Double>): String {
            return Gson().toJson(value)
        }

        @TypeConverter
        fun toDoubleArray(value: String): Array<Double> {
            val type = object : TypeToken<Array<Double>>() {}.type
            return Gson().fromJson(value, type)
        }

        @TypeConverter
        fun fromGeometry(value: Geometry?): String? {
            // Geometry writes itself as GeoJSON text; a null geometry gives a null column.
            return value?.toJson()
        }

        @TypeConverter
        fun toGeometry(value: String?): Geometry? {
            return value?.let {
                // Geometry is an interface, so plain Gson cannot build it; the two adapter
                // factories let Gson read the GeoJSON and create the matching geometry object.
                GsonBuilder()
                        .registerTypeAdapterFactory(GeoJsonAdapterFactory.create())
                        .registerTypeAdapterFactory(GeometryAdapterFactory.create())
                        .create()
                        .fromJson(it, Geometry::class.java)
            }
        }

        @TypeConverter
        fun jsonObjectToString(value: JsonObject?): String? {
            return value?.toString()
        }

        // Reverses the overload above by parsing stored text back into a JsonObject; null stays
        // null.
        @TypeConverter
        fun jsonObjectToString(value: String?): JsonObject? {
            return value?.let { Gson().fromJson(value, JsonObject::class.java) }
        }

        @TypeConverter
        fun fromProximiioFeatureType(value: ProximiioFeatureType): Int {
            // Stored as the enum's ordinal, so reordering or inserting constants in
            // ProximiioFeatureType changes the meaning of rows already saved; a stored int outside
            // the enum's range throws on read.
            return value.ordinal
        }

        @TypeConverter
        fun toProximiioFeatureType(value: Int): ProximiioFeatureType {
            return ProximiioFeatureType.values()[value]
        }

        @TypeConverter
        fun fromQuantityString(value: QuantityString): String {
            return Gson().toJson(value)
        }
        @TypeConverter
        fun toQuantityString(value: String): QuantityString {
            val type = QuantityString::class.java
            return Gson().fromJson(value, type)
        }

        @TypeConverter
        fun fromQuantityStringList(value: Map<String, QuantityString>): String {
            return Gson().toJson(value)
        }
        @TypeConverter
        fun toQuantityStringList(value: String): Map<String, QuantityString> {
            val type = object : TypeToken<Map<String, QuantityString>>() {}.type
            return Gson().fromJson(value, type)
        }

        @TypeConverter
        fun fromStringMap(value: Map<String, String>?): String? {
            return value?.let { Gson().toJson(it) }
        }

        @TypeConverter
        fun toStringMap(value: String?): Map<String, String>? {
            return value?.let {
                val type = object: TypeToken<Map<String, String>>(){}.type
                Gson().fromJson(it, type)
            }
        }

        @TypeConverter
        fun fromAnchors(value: List<Anchor>?): String? {
            return value?.let { Gson().toJson(value) }
        }

        @TypeConverter
        fun toAnchor(value: String?): List<Anchor>? {
            return value?.let {
                val type = object: TypeToken<List<Anchor>>(){}.type
                Gson().fromJson(it, type)
            }
        }

        @TypeConverter
        fun fromLongLatLevelArray(value: List<Array<Number>>): String {
            return Gson().toJson(value)
        }

        @TypeConverter
        fun toLongLatLevelArray(value: String): List<Array<Number>> {
            // Gson reads every JSON number here as a Double, which is why the third value is
            // converted below.
            val type = object : TypeToken<List<List<Double>>>() {}.type
            val list: List<List<Double>> = Gson().fromJson(value, type)
            // Each inner list needs at least three numbers, or get throws. The third is truncated
            // to an Int, so [24.9, 60.1, 2.0] comes back as arrayOf(24.9, 60.1, 2).
            return list.map { arrayOf(it.get(0), it.get(1), it.get(2).toInt()) }
        }

        @TypeConverter
        fun fromLongLatList(value: List<Array<Double>>?): String? {
            return value?.let { Gson().toJson(value) }
        }

        @TypeConverter
        fun toLngLatList(value: String?): List<Array<Double>> {
            val type = object : TypeToken<List<List<Double>>>() {}.type
            val list: List<List<Double>> = Gson().fromJson(value, type)
            // Keeps only the first two numbers of each inner list, so [24.9, 60.1, 3.0] becomes
            // arrayOf(24.9, 60.1).
            return list.map { arrayOf(it.get(0), it.get(1)) }
        }

    }


    companion object {

        /**
         * Turned into the key bytes in getInstance; an existing file opens only with the same
         * value, so changing it leaves stored data unreadable.
         */
        private const val PASSPHRASE: String = "PASSPHRASE_PLACEHOLDER"
        private const val DB_NAME = "proximiiomapboxdb"
        /**
         * Counts getInstance calls that no softClose has matched yet; hardClose sets it back to 0.
         */
        private var useCounter = AtomicInteger(0)
        /**
         * Shared instance; null until the first getInstance call and again after hardClose.
         */
        private var instance : ProximiioDatabase? = null


        @JvmStatic
        fun getInstance(applicationContext: Context): ProximiioDatabase {
            Log.d("Database", "instancing....")
            // Incremented on every call, including calls that reuse the existing instance, so each
            // call needs its own softClose. Example: two callers get the instance, so the count is
            // 2; the first softClose leaves 1 and keeps it open, and the second reaches 0 and
            // closes it.
            useCounter.incrementAndGet()
            if (instance == null) {
                val passphrase: ByteArray =
                        net.sqlcipher.database.SQLiteDatabase.getBytes(PASSPHRASE.toCharArray())
                // Keep the passphrase so the database can be reopened after a hard close
                val factory = SupportFactory(passphrase, null, false)
                // Room opens the file on first use, not here. Versions 1 to 3, downgrades, and
                // upgrades with no chain of registered migrations drop all tables and start empty.
                // Otherwise the listed migrations run in order, so 6 to 9 runs 6_7, 7_8 and 8_9.
                instance = Room
                        .databaseBuilder(
                                applicationContext,
                                ProximiioDatabase::class.java,
                                DB_NAME
                        )
                        .fallbackToDestructiveMigration()
                        .fallbackToDestructiveMigrationOnDowngrade()
                        .fallbackToDestructiveMigrationFrom(1, 2, 3)
                        .addMigrations(MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10)
                        .openHelperFactory(factory)
                        .build();
            }

            return instance!!
        }

        @JvmStatic
        fun softClose() {
            // At 0 or below, for example after more softClose calls than getInstance calls, the
            // database is closed fully.
            if (useCounter.decrementAndGet() <= 0) {
                hardClose()
            }
        }

        @JvmStatic
        fun hardClose() {
            Log.d("Database", "closing....")
            // Resets the count no matter how many callers still hold the instance; they keep a
            // closed database, and the next getInstance builds a new one.
            useCounter.set(0)
            instance?.close()
            instance = null
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // NOT NULL needs the DEFAULT so that rows already in wayfinding_log get 0.
                database.execSQL("ALTER TABLE wayfinding_log ADD COLUMN rerouted INTEGER NOT NULL DEFAULT 0");
            }
        }
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Renaming keeps the stored translation values under the new column names and does
                // not drop them.
                database.execSQL("ALTER TABLE translation RENAME COLUMN next_step_leave_levelchanger_elevator TO exit_levelchanger_elevator");
                database.execSQL("ALTER TABLE translation RENAME COLUMN next_step_leave_levelchanger_escalator TO exit_levelchanger_escalator");
                database.execSQL("ALTER TABLE translation RENAME COLUMN next_step_leave_levelchanger_stairs TO exit_levelchanger_stairs");
            }
        }
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing translation rows receive the quoted default text in each added column;
                // the campus table starts empty.
                database.execSQL("ALTER TABLE translation ADD COLUMN state_route_osrm_error TEXT NOT NULL DEFAULT 'Unable to reach calculation server, check connection or try later.'");
                database.execSQL("CREATE TABLE IF NOT EXISTS campus (id TEXT NOT NULL PRIMARY KEY, address TEXT, createdAt TEXT, name TEXT, polygon TEXT, updatedAt TEXT)");
                database.execSQL("ALTER TABLE translation ADD COLUMN update_turn_confirmation TEXT NOT NULL DEFAULT '{{update}}'");
                database.execSQL("ALTER TABLE translation ADD COLUMN immediate_waypoint TEXT DEFAULT 'You have reached waypoint {{waypointTitle}}. {{turn}}'");
                database.execSQL("ALTER TABLE translation ADD COLUMN update_waypoint TEXT DEFAULT 'you will reach waypoint {{waypointTitle}}, then {{turn}}'");
            }
        }
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE translation ADD COLUMN route_ready TEXT NOT NULL DEFAULT 'Route ready, accuracy around {{accuracy}} {{distanceUnit}}.'");
            }
        }
        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Each statement has its own try, so a failure such as a column already added by
                // 6_7 is logged and the remaining statements still run.
                try {
                    database.execSQL("ALTER TABLE translation ADD COLUMN state_route_osrm_error TEXT NOT NULL DEFAULT 'Unable to reach calculation server, check connection or try later.'");
                } catch (e: Exception) {
                    Log.e("ProximiioDatabase", e.message ?: "Error occurent during database migration")
                    e.printStackTrace()
                }
                try {
                    database.execSQL("CREATE TABLE IF NOT EXISTS campus (id TEXT NOT NULL PRIMARY KEY, address TEXT, createdAt TEXT, name TEXT, polygon TEXT, updatedAt TEXT)");
                } catch (e: Exception) {
                    Log.e("ProximiioDatabase", e.message ?: "Error occurent during database migration")
                    e.printStackTrace()
                }
                try {
                    database.execSQL("ALTER TABLE translation ADD COLUMN update_turn_confirmation TEXT NOT NULL DEFAULT '{{update}}'");
                } catch (e: Exception) {
                    Log.e("ProximiioDatabase", e.message ?: "Error occurent during database migration")
                    e.printStackTrace()
                }
            }
        }

        private val MIGRATION_9_10 = object: Migration(9, 10) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Both statements share one try, so if the first throws, the second is skipped.
                try {
                    database.execSQL("ALTER TABLE translation ADD COLUMN immediate_waypoint TEXT DEFAULT 'You have reached waypoint {{waypointTitle}}. {{turn}}'");
                    database.execSQL("ALTER TABLE translation ADD COLUMN update_waypoint TEXT DEFAULT 'you will reach waypoint {{waypointTitle}}, then {{turn}}'");
                } catch (e: Exception) {
                    Log.e("ProximiioDatabase", e.message ?: "Error occurent during database migration")
                    e.printStackTrace()
                }
            }
        }

    }
}
