/*
 * Supplies the concrete Room database behind ProximiioDatabase: it creates, drops, validates and
 * empties nine SQLite tables at schema version 10, and hands out nine DAO objects that are each
 * built on first use. Room calls createOpenHelper to get the SQLite helper, and the RoomOpenHelper
 * delegate inside it creates the tables on a new file, compares each table's live columns with the
 * expected layout, and forwards lifecycle events to any registered callbacks. The same nine table
 * names recur in the create, drop, validate, invalidation and clear steps. A table that is added
 * or renamed therefore has to be changed in each of them together. The DAO getters cache their
 * result in volatile fields and share this instance's lock.
 */
package io.prinedex.mapbox.data.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unchecked warnings are silenced for the whole class. Every DAO below is constructed with this
 * instance, so they all run through the one open helper and invalidation tracker that this class
 * builds.
 */
@SuppressWarnings("unchecked")
public final class ProximiioDatabase_Impl extends ProximiioDatabase {
  /**
   * Each DAO field starts null and is filled once by its getter under the instance lock. Volatile
   * makes a fully built DAO visible to threads that read the field without taking the lock.
   */
  private volatile AmenityCategoryDao _amenityCategoryDao;

  private volatile AmenityDao _amenityDao;

  private volatile CampusDao _campusDao;

  private volatile FeatureDao _featureDao;

  private volatile FloorDao _floorDao;

  private volatile TranslationDao _translationDao;

  private volatile SearchLogDao _searchLogDao;

  private volatile StyleDao _styleDao;

  private volatile WayfindingLogDao _wayfindingLogDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(10) sets the schema version that Room compares with the version stored in the file
    // to decide whether migrations must run. The first hash string passed after the delegate has
    // to equal the value written into room_master_table in createAllTables, or Room rejects the
    // file on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(10) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // These statements run for a brand-new file and again after dropAllTables during a
        // destructive migration. IF NOT EXISTS leaves a table that is already present untouched.
        // Every text id here is NOT NULL and is the sole primary key, so inserting a second row
        // with the same id conflicts.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `amenity` (`id` TEXT NOT NULL, `category_id` TEXT, `title` TEXT, `description` TEXT, `icon` TEXT, `createdAt` TEXT, `updatedAt` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `amenity_category` (`id` TEXT NOT NULL, `description` TEXT, `title` TEXT, `createdAt` TEXT, `updatedAt` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `campus` (`id` TEXT NOT NULL, `address` TEXT, `createdAt` TEXT, `name` TEXT, `polygon` TEXT, `updatedAt` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `feature` (`id` TEXT NOT NULL, `type` TEXT, `geometry` TEXT, `properties` TEXT, `amenity_id` TEXT, PRIMARY KEY(`id`))");
        // level is the only NOT NULL column in floor, so a floor row cannot be stored without an
        // integer level. This matches notNull true for that column in onValidateSchema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `floor` (`id` TEXT NOT NULL, `anchors` TEXT, `createdAt` TEXT, `floorplan_image_url` TEXT, `level` INTEGER NOT NULL, `name` TEXT, `updatedAt` TEXT, PRIMARY KEY(`id`))");
        // The table has 64 columns. All are NOT NULL except update_waypoint and
        // immediate_waypoint, so a row needs a value for each of the other 62 before it can be
        // inserted.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `translation` (`id` TEXT NOT NULL, `route_ready` TEXT NOT NULL, `update_turn` TEXT NOT NULL, `update_turn_confirmation` TEXT NOT NULL, `update_turn_left_hard` TEXT NOT NULL, `update_turn_left` TEXT NOT NULL, `update_turn_left_slight` TEXT NOT NULL, `update_turn_straight` TEXT NOT NULL, `update_turn_right_slight` TEXT NOT NULL, `update_turn_right` TEXT NOT NULL, `update_turn_right_hard` TEXT NOT NULL, `update_turn_around` TEXT NOT NULL, `update_waypoint` TEXT, `update_destination` TEXT NOT NULL, `update_levelchange_elevator` TEXT NOT NULL, `update_levelchange_escalator` TEXT NOT NULL, `update_levelchange_stairs` TEXT NOT NULL, `immediate_turn_left_hard` TEXT NOT NULL, `immediate_turn_left` TEXT NOT NULL, `immediate_turn_left_slight` TEXT NOT NULL, `immediate_turn_straight` TEXT NOT NULL, `immediate_turn_right_slight` TEXT NOT NULL, `immediate_turn_right` TEXT NOT NULL, `immediate_turn_right_hard` TEXT NOT NULL, `immediate_turn_around` TEXT NOT NULL, `immediate_waypoint` TEXT, `immediate_levelchange_elevator` TEXT NOT NULL, `immediate_levelchange_escalator` TEXT NOT NULL, `immediate_levelchange_stairs` TEXT NOT NULL, `direction_up` TEXT NOT NULL, `direction_down` TEXT NOT NULL, `immediate_levelchange_side_left` TEXT NOT NULL, `immediate_levelchange_side_right` TEXT NOT NULL, `immediate_levelchange_side_ahead` TEXT NOT NULL, `next_step_destination` TEXT NOT NULL, `next_step_landmarks` TEXT NOT NULL, `next_step_landmarks_landmark_position_left` TEXT NOT NULL, `next_step_landmarks_landmark_position_right` TEXT NOT NULL, `next_step_levelchanger_elevator` TEXT NOT NULL, `next_step_levelchanger_escalator` TEXT NOT NULL, `next_step_levelchanger_stairs` TEXT NOT NULL, `exit_levelchanger_elevator` TEXT NOT NULL, `exit_levelchanger_escalator` TEXT NOT NULL, `exit_levelchanger_stairs` TEXT NOT NULL, `passing_landmark` TEXT NOT NULL, `destination_arriving` TEXT NOT NULL, `destination_arrived` TEXT NOT NULL, `state_calculating` TEXT NOT NULL, `state_recalculating` TEXT NOT NULL, `state_route_not_found` TEXT NOT NULL, `state_route_osrm_error` TEXT NOT NULL, `state_canceled` TEXT NOT NULL, `hazard` TEXT NOT NULL, `hazard_side_left` TEXT NOT NULL, `hazard_side_right` TEXT NOT NULL, `hazard_side_ahead` TEXT NOT NULL, `decision` TEXT NOT NULL, `segment_enter` TEXT NOT NULL, `segment_leave` TEXT NOT NULL, `heading_correction` TEXT NOT NULL, `heading_start` TEXT NOT NULL, `heading_wrong_way` TEXT NOT NULL, `levels` TEXT NOT NULL, `units` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // AUTOINCREMENT makes SQLite assign id when none is given and never reuse an id, even
        // after rows are deleted. The column sits fourth in the DDL, but validation matches
        // columns by name, so that order has no effect.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `search_log` (`query_type` TEXT NOT NULL, `inputs` TEXT NOT NULL, `result_count` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `created_at` TEXT NOT NULL)");
        // Unlike search_log, this integer id has no AUTOINCREMENT, so the value comes from whoever
        // inserts the row. The style text itself may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `style` (`id` INTEGER NOT NULL, `style` TEXT, PRIMARY KEY(`id`))");
        // 20 columns. Only start_segment_id, start_segment_name, destination_feature_id and
        // destination_feature_name may be null, and id is assigned by SQLite the same way as in
        // search_log.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `wayfinding_log` (`start_lnglat` TEXT NOT NULL, `start_level` INTEGER NOT NULL, `start_segment_id` TEXT, `start_segment_name` TEXT, `destination_feature_id` TEXT, `destination_feature_name` TEXT, `destination_lnglat` TEXT NOT NULL, `destination_level` INTEGER NOT NULL, `path_found` INTEGER NOT NULL, `path_option_avoid_barrier` INTEGER NOT NULL, `path_option_avoid_elevators` INTEGER NOT NULL, `path_option_avoid_escalators` INTEGER NOT NULL, `path_option_avoid_narrow_paths` INTEGER NOT NULL, `path_option_avoid_ramps` INTEGER NOT NULL, `path_option_avoid_staircases` INTEGER NOT NULL, `path_option_avoid_ticket_gates` INTEGER NOT NULL, `rerouted` INTEGER NOT NULL, `route` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `created_at` TEXT NOT NULL)");
        // Room reads this table when it opens the file and checks the stored hash. It must exist
        // on every new file, or a later open cannot confirm the schema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE against the fixed key keeps exactly one row, so running this again
        // overwrites the hash instead of adding a row. The literal must stay identical to the
        // identity string passed to RoomOpenHelper below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6b8ad007139643b58c8433ff27fae41e')");
      }

      // Called when a version change has no migration and destructive fallback is allowed. After
      // this method the helper runs createAllTables again, so any data in these nine tables is
      // lost. None of the tables declares foreign keys, so the drop order does not matter.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `amenity`");
        _db.execSQL("DROP TABLE IF EXISTS `amenity_category`");
        _db.execSQL("DROP TABLE IF EXISTS `campus`");
        _db.execSQL("DROP TABLE IF EXISTS `feature`");
        _db.execSQL("DROP TABLE IF EXISTS `floor`");
        _db.execSQL("DROP TABLE IF EXISTS `translation`");
        _db.execSQL("DROP TABLE IF EXISTS `search_log`");
        _db.execSQL("DROP TABLE IF EXISTS `style`");
        _db.execSQL("DROP TABLE IF EXISTS `wayfinding_log`");
        // mCallbacks is inherited and is null when no callback was registered. The indexed loop
        // then never runs, and each registered callback is told once about the destructive step.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs after the tables exist on a newly created file. It only forwards the event to
      // registered callbacks, in the order they appear in the list.
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs each time the file is opened, after any creation or migration has finished.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database handle is stored before the tracker is initialised and before callbacks
        // run, so that both can already issue statements through this instance.
        mDatabase = _db;
        // Sets up the tracking that records writes to the nine tables named in
        // createInvalidationTracker.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Removes any FTS content-sync triggers before migrations run. None of the tables here is an
      // FTS table, and the shadow-table map in createInvalidationTracker is empty.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Builds the expected TableInfo for each table in turn, reads the live table with
      // TableInfo.read, and compares the two. On the first mismatch the method returns at once, so
      // later tables are not checked in that call, and the helper fails the open using the
      // Expected/Found message.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The capacity of 7 equals the number of amenity columns. Column arguments are name,
        // declared type, notNull, primary-key position (0 = not part of the key), default value
        // and origin. For example, id is TEXT, notNull true and key position 1, which is the
        // single-column PRIMARY KEY(`id`) from createAllTables.
        final HashMap<String, TableInfo.Column> _columnsAmenity = new HashMap<String, TableInfo.Column>(7);
        _columnsAmenity.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAmenity.put("category_id", new TableInfo.Column("category_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAmenity.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAmenity.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAmenity.put("icon", new TableInfo.Column("icon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAmenity.put("createdAt", new TableInfo.Column("createdAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAmenity.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets because the DDL declares no foreign keys or indices. Adding either to the
        // table later requires listing it here as well, or the equality check fails.
        final HashSet<TableInfo.ForeignKey> _foreignKeysAmenity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAmenity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAmenity = new TableInfo("amenity", _columnsAmenity, _foreignKeysAmenity, _indicesAmenity);
        final TableInfo _existingAmenity = TableInfo.read(_db, "amenity");
        // TableInfo equality compares name, the column map, foreign keys and indices. A type,
        // nullability or key-position difference in any one column makes it fail.
        if (!_infoAmenity.equals(_existingAmenity)) {
          return new RoomOpenHelper.ValidationResult(false, "amenity(io.prinedex.mapbox.data.model.Amenity).\n"
                  + " Expected:\n" + _infoAmenity + "\n"
                  + " Found:\n" + _existingAmenity);
        }
        // amenity_category has five columns, and only id is NOT NULL. The same compare-and-return
        // pattern follows.
        final HashMap<String, TableInfo.Column> _columnsAmenityCategory = new HashMap<String, TableInfo.Column>(5);
        _columnsAmenityCategory.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAmenityCategory.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAmenityCategory.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAmenityCategory.put("createdAt", new TableInfo.Column("createdAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAmenityCategory.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAmenityCategory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAmenityCategory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAmenityCategory = new TableInfo("amenity_category", _columnsAmenityCategory, _foreignKeysAmenityCategory, _indicesAmenityCategory);
        final TableInfo _existingAmenityCategory = TableInfo.read(_db, "amenity_category");
        if (!_infoAmenityCategory.equals(_existingAmenityCategory)) {
          return new RoomOpenHelper.ValidationResult(false, "amenity_category(io.prinedex.mapbox.data.model.AmenityCategory).\n"
                  + " Expected:\n" + _infoAmenityCategory + "\n"
                  + " Found:\n" + _existingAmenityCategory);
        }
        // campus uses six columns with a NOT NULL text id. address, name, polygon and both
        // timestamps may be null.
        final HashMap<String, TableInfo.Column> _columnsCampus = new HashMap<String, TableInfo.Column>(6);
        _columnsCampus.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCampus.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCampus.put("createdAt", new TableInfo.Column("createdAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCampus.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCampus.put("polygon", new TableInfo.Column("polygon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCampus.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCampus = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCampus = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCampus = new TableInfo("campus", _columnsCampus, _foreignKeysCampus, _indicesCampus);
        final TableInfo _existingCampus = TableInfo.read(_db, "campus");
        if (!_infoCampus.equals(_existingCampus)) {
          return new RoomOpenHelper.ValidationResult(false, "campus(io.prinedex.mapbox.data.model.Campus).\n"
                  + " Expected:\n" + _infoCampus + "\n"
                  + " Found:\n" + _existingCampus);
        }
        // Five feature columns. amenity_id is an ordinary nullable text column here, with no
        // foreign key declared for it.
        final HashMap<String, TableInfo.Column> _columnsFeature = new HashMap<String, TableInfo.Column>(5);
        _columnsFeature.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeature.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeature.put("geometry", new TableInfo.Column("geometry", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeature.put("properties", new TableInfo.Column("properties", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeature.put("amenity_id", new TableInfo.Column("amenity_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFeature = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFeature = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFeature = new TableInfo("feature", _columnsFeature, _foreignKeysFeature, _indicesFeature);
        final TableInfo _existingFeature = TableInfo.read(_db, "feature");
        if (!_infoFeature.equals(_existingFeature)) {
          return new RoomOpenHelper.ValidationResult(false, "feature(io.prinedex.mapbox.data.model.Feature).\n"
                  + " Expected:\n" + _infoFeature + "\n"
                  + " Found:\n" + _existingFeature);
        }
        // Seven floor columns. Only id and level carry notNull true, matching the DDL.
        final HashMap<String, TableInfo.Column> _columnsFloor = new HashMap<String, TableInfo.Column>(7);
        _columnsFloor.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFloor.put("anchors", new TableInfo.Column("anchors", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFloor.put("createdAt", new TableInfo.Column("createdAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFloor.put("floorplan_image_url", new TableInfo.Column("floorplan_image_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFloor.put("level", new TableInfo.Column("level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFloor.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFloor.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFloor = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFloor = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFloor = new TableInfo("floor", _columnsFloor, _foreignKeysFloor, _indicesFloor);
        final TableInfo _existingFloor = TableInfo.read(_db, "floor");
        if (!_infoFloor.equals(_existingFloor)) {
          return new RoomOpenHelper.ValidationResult(false, "floor(io.prinedex.mapbox.data.model.Floor).\n"
                  + " Expected:\n" + _infoFloor + "\n"
                  + " Found:\n" + _existingFloor);
        }
        // The map is sized for the 64 translation columns. Every entry has notNull true except
        // update_waypoint and immediate_waypoint, which are false, mirroring the CREATE TABLE
        // statement exactly.
        final HashMap<String, TableInfo.Column> _columnsTranslation = new HashMap<String, TableInfo.Column>(64);
        _columnsTranslation.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("route_ready", new TableInfo.Column("route_ready", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("update_turn", new TableInfo.Column("update_turn", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("update_turn_confirmation", new TableInfo.Column("update_turn_confirmation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("update_turn_left_hard", new TableInfo.Column("update_turn_left_hard", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("update_turn_left", new TableInfo.Column("update_turn_left", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("update_turn_left_slight", new TableInfo.Column("update_turn_left_slight", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("update_turn_straight", new TableInfo.Column("update_turn_straight", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("update_turn_right_slight", new TableInfo.Column("update_turn_right_slight", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("update_turn_right", new TableInfo.Column("update_turn_right", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("update_turn_right_hard", new TableInfo.Column("update_turn_right_hard", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("update_turn_around", new TableInfo.Column("update_turn_around", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // One of the two nullable translation columns.
        _columnsTranslation.put("update_waypoint", new TableInfo.Column("update_waypoint", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("update_destination", new TableInfo.Column("update_destination", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("update_levelchange_elevator", new TableInfo.Column("update_levelchange_elevator", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("update_levelchange_escalator", new TableInfo.Column("update_levelchange_escalator", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("update_levelchange_stairs", new TableInfo.Column("update_levelchange_stairs", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("immediate_turn_left_hard", new TableInfo.Column("immediate_turn_left_hard", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("immediate_turn_left", new TableInfo.Column("immediate_turn_left", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("immediate_turn_left_slight", new TableInfo.Column("immediate_turn_left_slight", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("immediate_turn_straight", new TableInfo.Column("immediate_turn_straight", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("immediate_turn_right_slight", new TableInfo.Column("immediate_turn_right_slight", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("immediate_turn_right", new TableInfo.Column("immediate_turn_right", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("immediate_turn_right_hard", new TableInfo.Column("immediate_turn_right_hard", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("immediate_turn_around", new TableInfo.Column("immediate_turn_around", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The other nullable translation column.
        _columnsTranslation.put("immediate_waypoint", new TableInfo.Column("immediate_waypoint", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("immediate_levelchange_elevator", new TableInfo.Column("immediate_levelchange_elevator", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("immediate_levelchange_escalator", new TableInfo.Column("immediate_levelchange_escalator", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("immediate_levelchange_stairs", new TableInfo.Column("immediate_levelchange_stairs", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("direction_up", new TableInfo.Column("direction_up", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("direction_down", new TableInfo.Column("direction_down", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("immediate_levelchange_side_left", new TableInfo.Column("immediate_levelchange_side_left", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("immediate_levelchange_side_right", new TableInfo.Column("immediate_levelchange_side_right", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("immediate_levelchange_side_ahead", new TableInfo.Column("immediate_levelchange_side_ahead", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("next_step_destination", new TableInfo.Column("next_step_destination", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("next_step_landmarks", new TableInfo.Column("next_step_landmarks", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("next_step_landmarks_landmark_position_left", new TableInfo.Column("next_step_landmarks_landmark_position_left", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("next_step_landmarks_landmark_position_right", new TableInfo.Column("next_step_landmarks_landmark_position_right", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("next_step_levelchanger_elevator", new TableInfo.Column("next_step_levelchanger_elevator", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("next_step_levelchanger_escalator", new TableInfo.Column("next_step_levelchanger_escalator", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("next_step_levelchanger_stairs", new TableInfo.Column("next_step_levelchanger_stairs", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("exit_levelchanger_elevator", new TableInfo.Column("exit_levelchanger_elevator", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("exit_levelchanger_escalator", new TableInfo.Column("exit_levelchanger_escalator", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("exit_levelchanger_stairs", new TableInfo.Column("exit_levelchanger_stairs", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("passing_landmark", new TableInfo.Column("passing_landmark", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("destination_arriving", new TableInfo.Column("destination_arriving", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("destination_arrived", new TableInfo.Column("destination_arrived", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("state_calculating", new TableInfo.Column("state_calculating", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("state_recalculating", new TableInfo.Column("state_recalculating", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("state_route_not_found", new TableInfo.Column("state_route_not_found", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("state_route_osrm_error", new TableInfo.Column("state_route_osrm_error", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("state_canceled", new TableInfo.Column("state_canceled", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("hazard", new TableInfo.Column("hazard", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("hazard_side_left", new TableInfo.Column("hazard_side_left", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("hazard_side_right", new TableInfo.Column("hazard_side_right", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("hazard_side_ahead", new TableInfo.Column("hazard_side_ahead", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("decision", new TableInfo.Column("decision", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("segment_enter", new TableInfo.Column("segment_enter", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("segment_leave", new TableInfo.Column("segment_leave", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("heading_correction", new TableInfo.Column("heading_correction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("heading_start", new TableInfo.Column("heading_start", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("heading_wrong_way", new TableInfo.Column("heading_wrong_way", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("levels", new TableInfo.Column("levels", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("units", new TableInfo.Column("units", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTranslation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTranslation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTranslation = new TableInfo("translation", _columnsTranslation, _foreignKeysTranslation, _indicesTranslation);
        final TableInfo _existingTranslation = TableInfo.read(_db, "translation");
        if (!_infoTranslation.equals(_existingTranslation)) {
          // The model class named in this message is GuidanceTranslation, not a class named after
          // the table.
          return new RoomOpenHelper.ValidationResult(false, "translation(io.prinedex.mapbox.data.model.GuidanceTranslation).\n"
                  + " Expected:\n" + _infoTranslation + "\n"
                  + " Found:\n" + _existingTranslation);
        }
        // search_log has five columns, all NOT NULL, and this table's id is INTEGER rather than
        // TEXT.
        final HashMap<String, TableInfo.Column> _columnsSearchLog = new HashMap<String, TableInfo.Column>(5);
        _columnsSearchLog.put("query_type", new TableInfo.Column("query_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchLog.put("inputs", new TableInfo.Column("inputs", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchLog.put("result_count", new TableInfo.Column("result_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Primary-key position 1 means first column of the key, not first column of the table. id
        // is listed fourth here and still forms the whole key.
        _columnsSearchLog.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchLog.put("created_at", new TableInfo.Column("created_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSearchLog = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSearchLog = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSearchLog = new TableInfo("search_log", _columnsSearchLog, _foreignKeysSearchLog, _indicesSearchLog);
        final TableInfo _existingSearchLog = TableInfo.read(_db, "search_log");
        if (!_infoSearchLog.equals(_existingSearchLog)) {
          return new RoomOpenHelper.ValidationResult(false, "search_log(io.prinedex.mapbox.data.database.SearchLog).\n"
                  + " Expected:\n" + _infoSearchLog + "\n"
                  + " Found:\n" + _existingSearchLog);
        }
        // Two columns. The integer id is the key and the style text is nullable.
        final HashMap<String, TableInfo.Column> _columnsStyle = new HashMap<String, TableInfo.Column>(2);
        _columnsStyle.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyle.put("style", new TableInfo.Column("style", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStyle = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStyle = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStyle = new TableInfo("style", _columnsStyle, _foreignKeysStyle, _indicesStyle);
        final TableInfo _existingStyle = TableInfo.read(_db, "style");
        if (!_infoStyle.equals(_existingStyle)) {
          return new RoomOpenHelper.ValidationResult(false, "style(io.prinedex.mapbox.data.model.Style).\n"
                  + " Expected:\n" + _infoStyle + "\n"
                  + " Found:\n" + _existingStyle);
        }
        // Sized for the 20 wayfinding_log columns. Four are nullable; the rest, including all
        // eight INTEGER flag and level columns, are notNull.
        final HashMap<String, TableInfo.Column> _columnsWayfindingLog = new HashMap<String, TableInfo.Column>(20);
        _columnsWayfindingLog.put("start_lnglat", new TableInfo.Column("start_lnglat", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("start_level", new TableInfo.Column("start_level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("start_segment_id", new TableInfo.Column("start_segment_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("start_segment_name", new TableInfo.Column("start_segment_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("destination_feature_id", new TableInfo.Column("destination_feature_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("destination_feature_name", new TableInfo.Column("destination_feature_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("destination_lnglat", new TableInfo.Column("destination_lnglat", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("destination_level", new TableInfo.Column("destination_level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("path_found", new TableInfo.Column("path_found", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("path_option_avoid_barrier", new TableInfo.Column("path_option_avoid_barrier", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("path_option_avoid_elevators", new TableInfo.Column("path_option_avoid_elevators", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("path_option_avoid_escalators", new TableInfo.Column("path_option_avoid_escalators", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("path_option_avoid_narrow_paths", new TableInfo.Column("path_option_avoid_narrow_paths", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("path_option_avoid_ramps", new TableInfo.Column("path_option_avoid_ramps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("path_option_avoid_staircases", new TableInfo.Column("path_option_avoid_staircases", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("path_option_avoid_ticket_gates", new TableInfo.Column("path_option_avoid_ticket_gates", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("rerouted", new TableInfo.Column("rerouted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("route", new TableInfo.Column("route", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("created_at", new TableInfo.Column("created_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWayfindingLog = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWayfindingLog = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWayfindingLog = new TableInfo("wayfinding_log", _columnsWayfindingLog, _foreignKeysWayfindingLog, _indicesWayfindingLog);
        final TableInfo _existingWayfindingLog = TableInfo.read(_db, "wayfinding_log");
        if (!_infoWayfindingLog.equals(_existingWayfindingLog)) {
          return new RoomOpenHelper.ValidationResult(false, "wayfinding_log(io.prinedex.mapbox.data.database.WayfindingLog).\n"
                  + " Expected:\n" + _infoWayfindingLog + "\n"
                  + " Found:\n" + _existingWayfindingLog);
        }
        // Reached only when all nine tables matched their expected layout.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      // Nothing is restored after migrations, because onPreMigrate removes no triggers that these
      // tables define.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "6b8ad007139643b58c8433ff27fae41e", "5d9298837b23a831d258e5ffeb1585ac");
    // Uses the name from the Room configuration. SupportSQLiteOpenHelper treats a null name as an
    // in-memory database, so no file is created in that case.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the configuration, so the SQLite implementation is chosen by the
    // builder. The callback wired in above drives creation, migration, validation and open.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Lists the tables whose writes are tracked so that observing queries can be rerun. A table
   * missing from this list never triggers those observers.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS tables exist, so no shadow tables need to be mapped to their content tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    // No database views are declared, so no view depends on the tracked tables.
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "amenity","amenity_category","campus","feature","floor","translation","search_log","style","wayfinding_log");
  }

  /**
   * Empties all nine tables but keeps their schema and the room_master_table row.
   */
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the configuration allows main-thread queries,
    // because the deletes and VACUUM can take a long time.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // All deletes share one transaction. If any of them throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back every delete, leaving the tables as they were.
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `amenity`");
      _db.execSQL("DELETE FROM `amenity_category`");
      _db.execSQL("DELETE FROM `campus`");
      _db.execSQL("DELETE FROM `feature`");
      _db.execSQL("DELETE FROM `floor`");
      _db.execSQL("DELETE FROM `translation`");
      // DELETE does not reset the AUTOINCREMENT counters, so new search_log and wayfinding_log
      // rows keep numbering after the largest id ever used.
      _db.execSQL("DELETE FROM `search_log`");
      _db.execSQL("DELETE FROM `style`");
      _db.execSQL("DELETE FROM `wayfinding_log`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction sits in finally so the transaction is always closed, whether the deletes
      // succeeded or threw.
      super.endTransaction();
      // Checkpoints the write-ahead log into the main file, then closes the returned cursor at
      // once because no result is needed. This step still runs after a rollback.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. When this call is nested in an outer
      // transaction the file is therefore not compacted, although the deletes still take effect
      // once that outer transaction commits.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Maps each of the nine DAO interfaces to the converter classes its implementation reports
   * needing. Room uses this map to match those classes with the converters supplied in the
   * configuration.
   */
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AmenityCategoryDao.class, AmenityCategoryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AmenityDao.class, AmenityDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CampusDao.class, CampusDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FeatureDao.class, FeatureDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FloorDao.class, FloorDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TranslationDao.class, TranslationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SearchLogDao.class, SearchLogDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(StyleDao.class, StyleDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(WayfindingLogDao.class, WayfindingLogDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  /**
   * No auto-migration specs are needed, so an empty set is returned.
   */
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  /**
   * Returns an empty list, so version changes go through migrations supplied in the configuration
   * or through the destructive path in dropAllTables.
   */
  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return Arrays.asList();
  }

  /**
   * The unlocked read returns an existing DAO without contention. The check is repeated inside the
   * lock, so two threads racing on the first call still end up with one shared instance.
   */
  @Override
  public AmenityCategoryDao amenityCategoryDao() {
    if (_amenityCategoryDao != null) {
      return _amenityCategoryDao;
    } else {
      synchronized(this) {
        if(_amenityCategoryDao == null) {
          _amenityCategoryDao = new AmenityCategoryDao_Impl(this);
        }
        return _amenityCategoryDao;
      }
    }
  }

  /**
   * Same double-checked pattern. Because every getter locks this same object, the first creation
   * of one DAO briefly blocks the first creation of any other DAO.
   */
  @Override
  public AmenityDao amenityDao() {
    if (_amenityDao != null) {
      return _amenityDao;
    } else {
      synchronized(this) {
        if(_amenityDao == null) {
          _amenityDao = new AmenityDao_Impl(this);
        }
        return _amenityDao;
      }
    }
  }

  /**
   * Reads the volatile field once for the fast path. Creation happens at most once per database
   * instance.
   */
  @Override
  public CampusDao campusDao() {
    if (_campusDao != null) {
      return _campusDao;
    } else {
      synchronized(this) {
        if(_campusDao == null) {
          _campusDao = new CampusDao_Impl(this);
        }
        return _campusDao;
      }
    }
  }

  /**
   * Built against this database, so the feature DAO shares its helper and invalidation tracker
   * with the other eight.
   */
  @Override
  public FeatureDao featureDao() {
    if (_featureDao != null) {
      return _featureDao;
    } else {
      synchronized(this) {
        if(_featureDao == null) {
          _featureDao = new FeatureDao_Impl(this);
        }
        return _featureDao;
      }
    }
  }

  /**
   * A null field only means the DAO has not been requested yet. The getter never returns null.
   */
  @Override
  public FloorDao floorDao() {
    if (_floorDao != null) {
      return _floorDao;
    } else {
      synchronized(this) {
        if(_floorDao == null) {
          _floorDao = new FloorDao_Impl(this);
        }
        return _floorDao;
      }
    }
  }

  /**
   * Same lazy, single-instance pattern as the other DAO getters.
   */
  @Override
  public TranslationDao translationDao() {
    if (_translationDao != null) {
      return _translationDao;
    } else {
      synchronized(this) {
        if(_translationDao == null) {
          _translationDao = new TranslationDao_Impl(this);
        }
        return _translationDao;
      }
    }
  }

  /**
   * Lazily built and then reused for the life of this database instance.
   */
  @Override
  public SearchLogDao searchLogDao() {
    if (_searchLogDao != null) {
      return _searchLogDao;
    } else {
      synchronized(this) {
        if(_searchLogDao == null) {
          _searchLogDao = new SearchLogDao_Impl(this);
        }
        return _searchLogDao;
      }
    }
  }

  /**
   * Second null check under the lock prevents a duplicate instance when two threads pass the first
   * check together.
   */
  @Override
  public StyleDao styleDao() {
    if (_styleDao != null) {
      return _styleDao;
    } else {
      synchronized(this) {
        if(_styleDao == null) {
          _styleDao = new StyleDao_Impl(this);
        }
        return _styleDao;
      }
    }
  }

  /**
   * Last of the nine lazy getters. Like the rest, it returns the cached instance after the first
   * call.
   */
  @Override
  public WayfindingLogDao wayfindingLogDao() {
    if (_wayfindingLogDao != null) {
      return _wayfindingLogDao;
    } else {
      synchronized(this) {
        if(_wayfindingLogDao == null) {
          _wayfindingLogDao = new WayfindingLogDao_Impl(this);
        }
        return _wayfindingLogDao;
      }
    }
  }
}
