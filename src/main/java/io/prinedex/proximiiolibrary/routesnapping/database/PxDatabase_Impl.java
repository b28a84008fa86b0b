/*
 * Builds the Room database for the two wayfinding tables. It creates, drops and validates their
 * schema through a RoomOpenHelper delegate, sets up change tracking for both tables, clears them
 * on request and hands out one lazily created DAO per table. The open helper uses the identity
 * hash written into room_master_table and the schema version 5 given to the delegate, calling
 * createAllTables for a new file and onValidateSchema to check the existing tables against what is
 * expected. The DAO getters lock on the same object and cache their instances in volatile fields,
 * so once a DAO is built, every caller gets the same instance.
 */
package io.prinedex.proximiiolibrary.routesnapping.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.lang.Class;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database over the two wayfinding tables. Room finds this class by name (PxDatabase_Impl)
 * when PxDatabase is built.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PxDatabase_Impl extends PxDatabase {
  // Cached DAO instance. It is volatile so that a thread seeing it non-null also sees the fully
  // built object, which the unlocked fast path in wayfindingRoutableDao relies on.
  private volatile PxWayfindingRoutableDao _pxWayfindingRoutableDao;

  // Same cached, volatile pattern for the route DAO.
  private volatile PxWayfindingRouteDao _pxWayfindingRouteDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // 5 is the schema version the opened database is brought to; the delegate's methods below
    // supply the table SQL and the schema checks.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Routable table: id is the only primary key column, and properties_routable is the one
        // column the route table lacks, giving 20 columns against 19.
        db.execSQL("CREATE TABLE IF NOT EXISTS `px_wayfinding_routable` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `geometry` TEXT NOT NULL, `centerLatitude` REAL NOT NULL, `centerLongitude` REAL NOT NULL, `properties_id` TEXT NOT NULL, `properties_level` INTEGER NOT NULL, `properties_minZoom` REAL NOT NULL, `properties_visibility` TEXT, `properties_classProp` TEXT, `properties_highway` TEXT, `properties_bidirectional` INTEGER NOT NULL, `properties_amenity` TEXT, `properties_routable` INTEGER, `properties_name` TEXT, `properties_showName` INTEGER NOT NULL, `properties_showSymbols` INTEGER NOT NULL, `properties_organizationId` TEXT NOT NULL, `properties_createdAt` TEXT, `properties_updatedAt` TEXT, PRIMARY KEY(`id`))");
        // Route table: same layout without properties_routable. Both statements use IF NOT EXISTS,
        // so running them against a file that already has the tables does not fail.
        db.execSQL("CREATE TABLE IF NOT EXISTS `px_wayfinding_route_table` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `geometry` TEXT NOT NULL, `centerLatitude` REAL NOT NULL, `centerLongitude` REAL NOT NULL, `properties_id` TEXT NOT NULL, `properties_level` INTEGER NOT NULL, `properties_minZoom` REAL NOT NULL, `properties_visibility` TEXT, `properties_classProp` TEXT, `properties_highway` TEXT, `properties_bidirectional` INTEGER NOT NULL, `properties_amenity` TEXT, `properties_name` TEXT, `properties_showName` INTEGER NOT NULL, `properties_showSymbols` INTEGER NOT NULL, `properties_organizationId` TEXT NOT NULL, `properties_createdAt` TEXT, `properties_updatedAt` TEXT, PRIMARY KEY(`id`))");
        // room_master_table holds a single row, id 42, with the schema's identity hash; the same
        // string is passed to the delegate below so the stored and expected hashes can be compared
        // when the file is opened.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'cf515ca7f2c901a2b2ac9840d10c8269')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Only the two data tables are dropped and room_master_table stays; registered callbacks
        // are then told through onDestructiveMigration.
        db.execSQL("DROP TABLE IF EXISTS `px_wayfinding_routable`");
        db.execSQL("DROP TABLE IF EXISTS `px_wayfinding_route_table`");
        // mCallbacks can be null, hence the check before iterating; onCreate and onOpen repeat the
        // same pattern.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase and the invalidation tracker are set before the registered callbacks run, so a
        // callback's onOpen already sees a usable database with change tracking.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Drops the sync triggers Room keeps for FTS tables before a migration runs; neither table
        // here is declared as FTS.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Expected routable schema, one entry per column: name, SQL type, NOT NULL flag, position
        // in the primary key (1 for id, 0 for every other column) and no default value. The map
        // capacity of 20 matches the column count.
        final HashMap<String, TableInfo.Column> _columnsPxWayfindingRoutable = new HashMap<String, TableInfo.Column>(20);
        _columnsPxWayfindingRoutable.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoutable.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoutable.put("geometry", new TableInfo.Column("geometry", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoutable.put("centerLatitude", new TableInfo.Column("centerLatitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoutable.put("centerLongitude", new TableInfo.Column("centerLongitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoutable.put("properties_id", new TableInfo.Column("properties_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoutable.put("properties_level", new TableInfo.Column("properties_level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoutable.put("properties_minZoom", new TableInfo.Column("properties_minZoom", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoutable.put("properties_visibility", new TableInfo.Column("properties_visibility", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoutable.put("properties_classProp", new TableInfo.Column("properties_classProp", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoutable.put("properties_highway", new TableInfo.Column("properties_highway", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoutable.put("properties_bidirectional", new TableInfo.Column("properties_bidirectional", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoutable.put("properties_amenity", new TableInfo.Column("properties_amenity", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoutable.put("properties_routable", new TableInfo.Column("properties_routable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoutable.put("properties_name", new TableInfo.Column("properties_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoutable.put("properties_showName", new TableInfo.Column("properties_showName", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoutable.put("properties_showSymbols", new TableInfo.Column("properties_showSymbols", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoutable.put("properties_organizationId", new TableInfo.Column("properties_organizationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoutable.put("properties_createdAt", new TableInfo.Column("properties_createdAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoutable.put("properties_updatedAt", new TableInfo.Column("properties_updatedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys or indexes are expected, so the table on disk must have none for the
        // comparison to pass.
        final HashSet<TableInfo.ForeignKey> _foreignKeysPxWayfindingRoutable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPxWayfindingRoutable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPxWayfindingRoutable = new TableInfo("px_wayfinding_routable", _columnsPxWayfindingRoutable, _foreignKeysPxWayfindingRoutable, _indicesPxWayfindingRoutable);
        // TableInfo.read loads the table as it exists in the opened file, and equals then compares
        // its columns, foreign keys and indexes with the expected ones.
        final TableInfo _existingPxWayfindingRoutable = TableInfo.read(db, "px_wayfinding_routable");
        // The first mismatching table ends validation with a message showing both the expected and
        // the found schema; when the routable table fails, the route table is never checked.
        if (!_infoPxWayfindingRoutable.equals(_existingPxWayfindingRoutable)) {
          return new RoomOpenHelper.ValidationResult(false, "px_wayfinding_routable(io.prinedex.proximiiolibrary.routesnapping.database.PxWayfindingRoutable).\n"
                  + " Expected:\n" + _infoPxWayfindingRoutable + "\n"
                  + " Found:\n" + _existingPxWayfindingRoutable);
        }
        // Same check for the route table: 19 columns with properties_routable absent, again with
        // id as primary key position 1.
        final HashMap<String, TableInfo.Column> _columnsPxWayfindingRoute = new HashMap<String, TableInfo.Column>(19);
        _columnsPxWayfindingRoute.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoute.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoute.put("geometry", new TableInfo.Column("geometry", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoute.put("centerLatitude", new TableInfo.Column("centerLatitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoute.put("centerLongitude", new TableInfo.Column("centerLongitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoute.put("properties_id", new TableInfo.Column("properties_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoute.put("properties_level", new TableInfo.Column("properties_level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoute.put("properties_minZoom", new TableInfo.Column("properties_minZoom", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoute.put("properties_visibility", new TableInfo.Column("properties_visibility", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoute.put("properties_classProp", new TableInfo.Column("properties_classProp", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoute.put("properties_highway", new TableInfo.Column("properties_highway", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoute.put("properties_bidirectional", new TableInfo.Column("properties_bidirectional", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoute.put("properties_amenity", new TableInfo.Column("properties_amenity", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoute.put("properties_name", new TableInfo.Column("properties_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoute.put("properties_showName", new TableInfo.Column("properties_showName", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoute.put("properties_showSymbols", new TableInfo.Column("properties_showSymbols", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoute.put("properties_organizationId", new TableInfo.Column("properties_organizationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoute.put("properties_createdAt", new TableInfo.Column("properties_createdAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPxWayfindingRoute.put("properties_updatedAt", new TableInfo.Column("properties_updatedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPxWayfindingRoute = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPxWayfindingRoute = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPxWayfindingRoute = new TableInfo("px_wayfinding_route_table", _columnsPxWayfindingRoute, _foreignKeysPxWayfindingRoute, _indicesPxWayfindingRoute);
        final TableInfo _existingPxWayfindingRoute = TableInfo.read(db, "px_wayfinding_route_table");
        if (!_infoPxWayfindingRoute.equals(_existingPxWayfindingRoute)) {
          return new RoomOpenHelper.ValidationResult(false, "px_wayfinding_route_table(io.prinedex.proximiiolibrary.routesnapping.database.PxWayfindingRoute).\n"
                  + " Expected:\n" + _infoPxWayfindingRoute + "\n"
                  + " Found:\n" + _existingPxWayfindingRoute);
        }
        // Both tables matched, so the open can go on.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "cf515ca7f2c901a2b2ac9840d10c8269", "cf515ca7f2c901a2b2ac9840d10c8269");
    // A null config.name gives an in-memory database; otherwise the named file is opened with the
    // callback built above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables and no views, so both maps are empty and only the two named tables are
    // tracked for changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "px_wayfinding_routable","px_wayfinding_route_table");
  }

  @Override
  public void clearAllTables() {
    // Clearing blocks on disk work, so it is refused on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both DELETEs run in one transaction, so either both tables are emptied or, if one
      // statement throws, neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `px_wayfinding_routable`");
      _db.execSQL("DELETE FROM `px_wayfinding_route_table`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes the deletions back into the main
      // file. VACUUM then shrinks the file, but only when no outer transaction is still open,
      // because SQLite rejects VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation requires: the routable
    // DAO reports its own list, and the route DAO is given an empty list directly.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PxWayfindingRoutableDao.class, PxWayfindingRoutableDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PxWayfindingRouteDao.class, new ArrayList<Class<?>>());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs and, below, no auto-migrations, so nothing here upgrades an older
    // schema automatically.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public PxWayfindingRoutableDao wayfindingRoutableDao() {
    // Lock-free fast path once the DAO exists; the volatile field makes this read see a fully
    // built object.
    if (_pxWayfindingRoutableDao != null) {
      return _pxWayfindingRoutableDao;
    } else {
      // The null check is repeated under the lock, so two threads that both passed the first check
      // still build only one DAO.
      synchronized(this) {
        if(_pxWayfindingRoutableDao == null) {
          _pxWayfindingRoutableDao = new PxWayfindingRoutableDao_Impl(this);
        }
        return _pxWayfindingRoutableDao;
      }
    }
  }

  @Override
  public PxWayfindingRouteDao wayfindingRouteDao() {
    // Same double-checked creation as wayfindingRoutableDao, on the same lock.
    if (_pxWayfindingRouteDao != null) {
      return _pxWayfindingRouteDao;
    } else {
      synchronized(this) {
        if(_pxWayfindingRouteDao == null) {
          _pxWayfindingRouteDao = new PxWayfindingRouteDao_Impl(this);
        }
        return _pxWayfindingRouteDao;
      }
    }
  }
}
