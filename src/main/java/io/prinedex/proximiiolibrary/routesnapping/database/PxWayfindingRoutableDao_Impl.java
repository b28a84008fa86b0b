/*
 * Stores and reads PxWayfindingRoutable rows in the SQLite table px_wayfinding_routable through
 * Room. Writes go through an insertion adapter that flattens each entity, including its nested
 * Properties, into twenty columns. Two readers pick rows by level and by where the stored center
 * point falls in a latitude/longitude box, one for an ordinary box and one for a box that wraps
 * round. Both rebuild entities with the same column-by-column mapping, so the bind order and the
 * read mapping must stay in step. Every method runs on the one database handle, and the geometry
 * converter is shared between writing and reading.
 */
package io.prinedex.proximiiolibrary.routesnapping.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.mapbox.geojson.Geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PxWayfindingRoutableDao_Impl implements PxWayfindingRoutableDao {
  /**
   * Database handle given to the constructor; the adapter and the shared delete statement are
   * built on it, and every method opens its transactions and queries on it.
   */
  private final RoomDatabase __db;

  /**
   * Compiles the insert once and binds one entity at a time into it; insertAll hands it the whole
   * list.
   */
  private final EntityInsertionAdapter<PxWayfindingRoutable> __insertionAdapterOfPxWayfindingRoutable;

  /**
   * Compiled DELETE kept for reuse; each use must pair acquire with release, as deleteAll does.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Turns a Geometry into the string stored in the geometry column and back; bind and both readers
   * use this one instance.
   */
  private final PxDatabase.Converters __converters = new PxDatabase.Converters();

  public PxWayfindingRoutableDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPxWayfindingRoutable = new EntityInsertionAdapter<PxWayfindingRoutable>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE makes a row that clashes with an existing one on a unique key replace
        // it rather than fail; the twenty placeholders follow the column list, so bind indices 1
        // to 20 must keep that order.
        return "INSERT OR REPLACE INTO `px_wayfinding_routable` (`id`,`type`,`geometry`,`centerLatitude`,`centerLongitude`,`properties_id`,`properties_level`,`properties_minZoom`,`properties_visibility`,`properties_classProp`,`properties_highway`,`properties_bidirectional`,`properties_amenity`,`properties_routable`,`properties_name`,`properties_showName`,`properties_showSymbols`,`properties_organizationId`,`properties_createdAt`,`properties_updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PxWayfindingRoutable value) {
        // Each nullable String follows one pattern: null binds SQL NULL, otherwise the text, at
        // the placeholder of its column (1 here is id).
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getType());
        }
        // Geometry is stored as the converter's string; a null result binds NULL to column 3.
        final String _tmp = __converters.fromGeometry(value.getGeometry());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        // Center coordinates are primitives and are bound on every insert, so these two columns
        // never receive NULL from this adapter.
        stmt.bindDouble(4, value.getCenterLatitude());
        stmt.bindDouble(5, value.getCenterLongitude());
        // The nested Properties has no table of its own; its fields fill placeholders 6 to 20
        // under the properties_ prefix.
        final PxWayfindingRoutable.Properties _tmpProperties = value.getProperties();
        if (_tmpProperties != null) {
          if (_tmpProperties.getId() == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindString(6, _tmpProperties.getId());
          }
          // Level and minZoom are primitives, so they are bound with no null check whenever
          // Properties is present.
          stmt.bindLong(7, _tmpProperties.getLevel());
          stmt.bindDouble(8, _tmpProperties.getMinZoom());
          if (_tmpProperties.getVisibility() == null) {
            stmt.bindNull(9);
          } else {
            stmt.bindString(9, _tmpProperties.getVisibility());
          }
          if (_tmpProperties.getClassProp() == null) {
            stmt.bindNull(10);
          } else {
            stmt.bindString(10, _tmpProperties.getClassProp());
          }
          if (_tmpProperties.getHighway() == null) {
            stmt.bindNull(11);
          } else {
            stmt.bindString(11, _tmpProperties.getHighway());
          }
          // Booleans are stored as integers: true binds 1, false binds 0.
          final int _tmp_1 = _tmpProperties.getBidirectional() ? 1 : 0;
          stmt.bindLong(12, _tmp_1);
          if (_tmpProperties.getAmenity() == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindString(13, _tmpProperties.getAmenity());
          }
          // Routable is a nullable Boolean with three states: null binds NULL, true binds 1, false
          // binds 0, so a missing value is kept apart from false.
          final Integer _tmp_2;
          if (_tmpProperties.getRoutable() == null) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _tmpProperties.getRoutable() ? 1 : 0;
          }
          if (_tmp_2 == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindLong(14, _tmp_2);
          }
          if (_tmpProperties.getName() == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, _tmpProperties.getName());
          }
          final int _tmp_3 = _tmpProperties.getShowName() ? 1 : 0;
          stmt.bindLong(16, _tmp_3);
          final int _tmp_4 = _tmpProperties.getShowSymbols() ? 1 : 0;
          stmt.bindLong(17, _tmp_4);
          if (_tmpProperties.getOrganizationId() == null) {
            stmt.bindNull(18);
          } else {
            stmt.bindString(18, _tmpProperties.getOrganizationId());
          }
          if (_tmpProperties.getCreatedAt() == null) {
            stmt.bindNull(19);
          } else {
            stmt.bindString(19, _tmpProperties.getCreatedAt());
          }
          if (_tmpProperties.getUpdatedAt() == null) {
            stmt.bindNull(20);
          } else {
            stmt.bindString(20, _tmpProperties.getUpdatedAt());
          }
        } else {
          // With no Properties, all fifteen properties columns get NULL. The readers treat a row
          // whose fifteen columns are all NULL as having null Properties, so a null Properties
          // written here reads back as null.
          stmt.bindNull(6);
          stmt.bindNull(7);
          stmt.bindNull(8);
          stmt.bindNull(9);
          stmt.bindNull(10);
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
          stmt.bindNull(16);
          stmt.bindNull(17);
          stmt.bindNull(18);
          stmt.bindNull(19);
          stmt.bindNull(20);
        }
      }
    };
    // Removes every row of the table; it takes no arguments.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String query = "DELETE FROM px_wayfinding_routable";
        return query;
      }
    };
  }

  /**
   * Reports an empty list of converter classes; the converters this class uses come from its own
   * field.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insertAll(final List<PxWayfindingRoutable> vertex) {
    // Room's thread check runs before any database work in each method.
    __db.assertNotSuspendingTransaction();
    // One transaction around the whole list, so either every row is written or none: if an insert
    // throws, setTransactionSuccessful is skipped and endTransaction rolls all of them back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPxWayfindingRoutable.insert(vertex);
      // Reached only after the last row is inserted; marking success earlier would commit a
      // partial list on failure.
      __db.setTransactionSuccessful();
    } finally {
      // Commits if marked successful and rolls back otherwise; it is in finally so the transaction
      // is closed on every path.
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is taken before the transaction and given back in finally, so it returns to
    // the shared slot even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction, so the statement is not handed out again while this
      // transaction can still use it.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * This returns the rows on one level whose center lies inside the box, with edges included,
   * whichever way round the bounds are given.
   */
  @Override
  public List<PxWayfindingRoutable> getAllByLevelAndBoundsSync(final int level,
      final double maxLat, final double minLat, final double maxLon, final double minLon) {
    // Each bound is bound once and numbered in the query (?2 to ?5), as the query uses each
    // several times.
    final String _sql = "SELECT * FROM px_wayfinding_routable WHERE properties_level = ?1 AND ((?3 > ?2 AND centerLatitude BETWEEN ?2 and ?3) OR (?2 > ?3 AND centerLatitude BETWEEN ?3 and ?2)) AND ((?5 > ?4 AND centerLongitude BETWEEN ?4 and ?5) OR (?4 > ?5 AND centerLongitude BETWEEN ?5 and ?4))";
    // Acquires a pooled query sized for the five arguments ?1 to ?5; it is released in finally
    // after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, level);
    _argIndex = 2;
    // The signature lists maxLat before minLat, yet minLat is bound to ?2 and maxLat to ?3; the
    // query tests both orders, so either is accepted. Example: minLat 51.5, maxLat 51.6 makes ?3 >
    // ?2, so the first branch keeps centers from 51.5 to 51.6, bounds included; passing them the
    // other way round takes the second branch and keeps the same rows.
    _statement.bindDouble(_argIndex, minLat);
    _argIndex = 3;
    _statement.bindDouble(_argIndex, maxLat);
    _argIndex = 4;
    // Longitude follows the same scheme: minLon to ?4, maxLon to ?5, and either order works.
    _statement.bindDouble(_argIndex, minLon);
    _argIndex = 5;
    _statement.bindDouble(_argIndex, maxLon);
    __db.assertNotSuspendingTransaction();
    // Runs the query with no result copying and no cancellation signal; the cursor is closed in
    // finally.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop; a missing column throws here
      // instead of giving wrong values for each row.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfGeometry = CursorUtil.getColumnIndexOrThrow(_cursor, "geometry");
      final int _cursorIndexOfCenterLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "centerLatitude");
      final int _cursorIndexOfCenterLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "centerLongitude");
      final int _cursorIndexOfPropertiesId = CursorUtil.getColumnIndexOrThrow(_cursor, "properties_id");
      final int _cursorIndexOfPropertiesLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "properties_level");
      final int _cursorIndexOfPropertiesMinZoom = CursorUtil.getColumnIndexOrThrow(_cursor, "properties_minZoom");
      final int _cursorIndexOfPropertiesVisibility = CursorUtil.getColumnIndexOrThrow(_cursor, "properties_visibility");
      final int _cursorIndexOfPropertiesClassProp = CursorUtil.getColumnIndexOrThrow(_cursor, "properties_classProp");
      final int _cursorIndexOfPropertiesHighway = CursorUtil.getColumnIndexOrThrow(_cursor, "properties_highway");
      final int _cursorIndexOfPropertiesBidirectional = CursorUtil.getColumnIndexOrThrow(_cursor, "properties_bidirectional");
      final int _cursorIndexOfPropertiesAmenity = CursorUtil.getColumnIndexOrThrow(_cursor, "properties_amenity");
      final int _cursorIndexOfPropertiesRoutable = CursorUtil.getColumnIndexOrThrow(_cursor, "properties_routable");
      final int _cursorIndexOfPropertiesName = CursorUtil.getColumnIndexOrThrow(_cursor, "properties_name");
      final int _cursorIndexOfPropertiesShowName = CursorUtil.getColumnIndexOrThrow(_cursor, "properties_showName");
      final int _cursorIndexOfPropertiesShowSymbols = CursorUtil.getColumnIndexOrThrow(_cursor, "properties_showSymbols");
      final int _cursorIndexOfPropertiesOrganizationId = CursorUtil.getColumnIndexOrThrow(_cursor, "properties_organizationId");
      final int _cursorIndexOfPropertiesCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "properties_createdAt");
      final int _cursorIndexOfPropertiesUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "properties_updatedAt");
      // Presized to the row count. With no matching rows the loop never runs and an empty list is
      // returned, never null.
      final List<PxWayfindingRoutable> _result = new ArrayList<PxWayfindingRoutable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PxWayfindingRoutable _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfGeometry)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfGeometry);
        }
        final Geometry _tmpGeometry;
        // The converter is called even when the stored string is null, so what a NULL geometry
        // turns into is decided by the converter.
        _tmpGeometry = __converters.toGeometry(_tmp);
        final double _tmpCenterLatitude;
        // Centers are read as doubles with no null check, as the adapter always binds them.
        _tmpCenterLatitude = _cursor.getDouble(_cursorIndexOfCenterLatitude);
        final double _tmpCenterLongitude;
        _tmpCenterLongitude = _cursor.getDouble(_cursorIndexOfCenterLongitude);
        final PxWayfindingRoutable.Properties _tmpProperties;
        // Properties are left null only when all fifteen properties columns are NULL; if any one
        // holds a value, a Properties object is built and the remaining NULL strings stay null.
        if (_cursor.isNull(_cursorIndexOfPropertiesId) && _cursor.isNull(_cursorIndexOfPropertiesLevel) && _cursor.isNull(_cursorIndexOfPropertiesMinZoom) && _cursor.isNull(_cursorIndexOfPropertiesVisibility) && _cursor.isNull(_cursorIndexOfPropertiesClassProp) && _cursor.isNull(_cursorIndexOfPropertiesHighway) && _cursor.isNull(_cursorIndexOfPropertiesBidirectional) && _cursor.isNull(_cursorIndexOfPropertiesAmenity) && _cursor.isNull(_cursorIndexOfPropertiesRoutable) && _cursor.isNull(_cursorIndexOfPropertiesName) && _cursor.isNull(_cursorIndexOfPropertiesShowName) && _cursor.isNull(_cursorIndexOfPropertiesShowSymbols) && _cursor.isNull(_cursorIndexOfPropertiesOrganizationId) && _cursor.isNull(_cursorIndexOfPropertiesCreatedAt) && _cursor.isNull(_cursorIndexOfPropertiesUpdatedAt)) {
          _tmpProperties = null;
        } else {
          final String _tmpId_1;
          if (_cursor.isNull(_cursorIndexOfPropertiesId)) {
            _tmpId_1 = null;
          } else {
            _tmpId_1 = _cursor.getString(_cursorIndexOfPropertiesId);
          }
          final int _tmpLevel;
          // Level and minZoom are read with no null check, even when other properties columns are
          // what kept Properties from being null.
          _tmpLevel = _cursor.getInt(_cursorIndexOfPropertiesLevel);
          final double _tmpMinZoom;
          _tmpMinZoom = _cursor.getDouble(_cursorIndexOfPropertiesMinZoom);
          final String _tmpVisibility;
          if (_cursor.isNull(_cursorIndexOfPropertiesVisibility)) {
            _tmpVisibility = null;
          } else {
            _tmpVisibility = _cursor.getString(_cursorIndexOfPropertiesVisibility);
          }
          final String _tmpClassProp;
          if (_cursor.isNull(_cursorIndexOfPropertiesClassProp)) {
            _tmpClassProp = null;
          } else {
            _tmpClassProp = _cursor.getString(_cursorIndexOfPropertiesClassProp);
          }
          final String _tmpHighway;
          if (_cursor.isNull(_cursorIndexOfPropertiesHighway)) {
            _tmpHighway = null;
          } else {
            _tmpHighway = _cursor.getString(_cursorIndexOfPropertiesHighway);
          }
          final boolean _tmpBidirectional;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfPropertiesBidirectional);
          // Any nonzero integer counts as true, so a stored 1 or 2 both give true and only 0 gives
          // false.
          _tmpBidirectional = _tmp_1 != 0;
          final String _tmpAmenity;
          if (_cursor.isNull(_cursorIndexOfPropertiesAmenity)) {
            _tmpAmenity = null;
          } else {
            _tmpAmenity = _cursor.getString(_cursorIndexOfPropertiesAmenity);
          }
          final Boolean _tmpRoutable;
          final Integer _tmp_2;
          if (_cursor.isNull(_cursorIndexOfPropertiesRoutable)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getInt(_cursorIndexOfPropertiesRoutable);
          }
          // A NULL routable column stays null instead of becoming false, mirroring the three
          // states the adapter writes.
          _tmpRoutable = _tmp_2 == null ? null : _tmp_2 != 0;
          final String _tmpName;
          if (_cursor.isNull(_cursorIndexOfPropertiesName)) {
            _tmpName = null;
          } else {
            _tmpName = _cursor.getString(_cursorIndexOfPropertiesName);
          }
          final boolean _tmpShowName;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfPropertiesShowName);
          _tmpShowName = _tmp_3 != 0;
          final boolean _tmpShowSymbols;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfPropertiesShowSymbols);
          _tmpShowSymbols = _tmp_4 != 0;
          final String _tmpOrganizationId;
          if (_cursor.isNull(_cursorIndexOfPropertiesOrganizationId)) {
            _tmpOrganizationId = null;
          } else {
            _tmpOrganizationId = _cursor.getString(_cursorIndexOfPropertiesOrganizationId);
          }
          final String _tmpCreatedAt;
          if (_cursor.isNull(_cursorIndexOfPropertiesCreatedAt)) {
            _tmpCreatedAt = null;
          } else {
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfPropertiesCreatedAt);
          }
          final String _tmpUpdatedAt;
          if (_cursor.isNull(_cursorIndexOfPropertiesUpdatedAt)) {
            _tmpUpdatedAt = null;
          } else {
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfPropertiesUpdatedAt);
          }
          _tmpProperties = new PxWayfindingRoutable.Properties(_tmpId_1,_tmpLevel,_tmpMinZoom,_tmpVisibility,_tmpClassProp,_tmpHighway,_tmpBidirectional,_tmpAmenity,_tmpRoutable,_tmpName,_tmpShowName,_tmpShowSymbols,_tmpOrganizationId,_tmpCreatedAt,_tmpUpdatedAt);
        }
        // The constructor takes Properties before the two centers, which differs from the column
        // order; keep this argument order when changing either side.
        _item = new PxWayfindingRoutable(_tmpId,_tmpType,_tmpGeometry,_tmpProperties,_tmpCenterLatitude,_tmpCenterLongitude);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the pooled query is released, and both happen on normal return
      // and on exceptions.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * This is the variant for a box that crosses the ±180 meridian (see the declaration for which
   * centers each axis keeps).
   */
  @Override
  public List<PxWayfindingRoutable> getAllByLevelAndBoundsCrossingSync(final int level,
      final double minLat, final double maxLat, final double minLon, final double maxLon) {
    // Numbered as the declaration names them: ?2 north, ?3 south, ?4 west, ?5 east.
    final String _sql = "SELECT * FROM px_wayfinding_routable WHERE properties_level = ?1 AND ((?2 < ?3 AND (centerLatitude < ?2 OR centerLatitude > ?3)) OR (?2 > ?3 AND (centerLatitude < ?2 AND centerLatitude > ?3)) OR (?2 = ?3 AND (centerLatitude != ?2))) AND ((?4 < ?5  AND (centerLongitude < ?4 OR centerLongitude > ?5)) OR (?4 > ?5  AND (centerLongitude > ?4 OR centerLongitude < ?5)) OR (?4 = ?5  AND (centerLongitude != ?4)))";
    // Five arguments again; the filter keeps only centers outside the span on longitude and uses
    // strict comparisons, so a center lying exactly on a bound is never returned, unlike the
    // inclusive BETWEEN of the other reader.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, level);
    _argIndex = 2;
    // minLat goes to ?2 and maxLat to ?3. When ?2 > ?3 latitude keeps centers strictly between
    // them, for example ?2 10 and ?3 5 keep 7 but not 5. When ?2 < ?3 it keeps centers outside,
    // below ?2 or above ?3. When they are equal it keeps every center except that value.
    _statement.bindDouble(_argIndex, minLat);
    _argIndex = 3;
    _statement.bindDouble(_argIndex, maxLat);
    _argIndex = 4;
    // The longitude pair is bound the other way round from latitude: maxLon to ?4 and minLon to
    // ?5. Both orders keep centers outside the span between the two values. Example: ?4 170 and ?5
    // -170 keep 175 and -175 and drop 0 and 170. ?4 -10 and ?5 10 keep centers below -10 or above
    // 10. Equal values keep every center except that one.
    _statement.bindDouble(_argIndex, maxLon);
    _argIndex = 5;
    _statement.bindDouble(_argIndex, minLon);
    __db.assertNotSuspendingTransaction();
    // Same cursor handling as the other reader; the cursor is closed in finally.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The row mapping from here on matches getAllByLevelAndBoundsSync column for column, so a
      // change in the adapter's columns has to be made in both readers.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfGeometry = CursorUtil.getColumnIndexOrThrow(_cursor, "geometry");
      final int _cursorIndexOfCenterLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "centerLatitude");
      final int _cursorIndexOfCenterLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "centerLongitude");
      final int _cursorIndexOfPropertiesId = CursorUtil.getColumnIndexOrThrow(_cursor, "properties_id");
      final int _cursorIndexOfPropertiesLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "properties_level");
      final int _cursorIndexOfPropertiesMinZoom = CursorUtil.getColumnIndexOrThrow(_cursor, "properties_minZoom");
      final int _cursorIndexOfPropertiesVisibility = CursorUtil.getColumnIndexOrThrow(_cursor, "properties_visibility");
      final int _cursorIndexOfPropertiesClassProp = CursorUtil.getColumnIndexOrThrow(_cursor, "properties_classProp");
      final int _cursorIndexOfPropertiesHighway = CursorUtil.getColumnIndexOrThrow(_cursor, "properties_highway");
      final int _cursorIndexOfPropertiesBidirectional = CursorUtil.getColumnIndexOrThrow(_cursor, "properties_bidirectional");
      final int _cursorIndexOfPropertiesAmenity = CursorUtil.getColumnIndexOrThrow(_cursor, "properties_amenity");
      final int _cursorIndexOfPropertiesRoutable = CursorUtil.getColumnIndexOrThrow(_cursor, "properties_routable");
      final int _cursorIndexOfPropertiesName = CursorUtil.getColumnIndexOrThrow(_cursor, "properties_name");
      final int _cursorIndexOfPropertiesShowName = CursorUtil.getColumnIndexOrThrow(_cursor, "properties_showName");
      final int _cursorIndexOfPropertiesShowSymbols = CursorUtil.getColumnIndexOrThrow(_cursor, "properties_showSymbols");
      final int _cursorIndexOfPropertiesOrganizationId = CursorUtil.getColumnIndexOrThrow(_cursor, "properties_organizationId");
      final int _cursorIndexOfPropertiesCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "properties_createdAt");
      final int _cursorIndexOfPropertiesUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "properties_updatedAt");
      // Presized to the row count; an empty match gives an empty list.
      final List<PxWayfindingRoutable> _result = new ArrayList<PxWayfindingRoutable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PxWayfindingRoutable _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfGeometry)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfGeometry);
        }
        final Geometry _tmpGeometry;
        // The converter is applied to the stored string even when it is null, as in the other
        // reader.
        _tmpGeometry = __converters.toGeometry(_tmp);
        final double _tmpCenterLatitude;
        _tmpCenterLatitude = _cursor.getDouble(_cursorIndexOfCenterLatitude);
        final double _tmpCenterLongitude;
        _tmpCenterLongitude = _cursor.getDouble(_cursorIndexOfCenterLongitude);
        final PxWayfindingRoutable.Properties _tmpProperties;
        // Null Properties only when all fifteen properties columns are NULL, which is what the
        // adapter writes for a null Properties.
        if (_cursor.isNull(_cursorIndexOfPropertiesId) && _cursor.isNull(_cursorIndexOfPropertiesLevel) && _cursor.isNull(_cursorIndexOfPropertiesMinZoom) && _cursor.isNull(_cursorIndexOfPropertiesVisibility) && _cursor.isNull(_cursorIndexOfPropertiesClassProp) && _cursor.isNull(_cursorIndexOfPropertiesHighway) && _cursor.isNull(_cursorIndexOfPropertiesBidirectional) && _cursor.isNull(_cursorIndexOfPropertiesAmenity) && _cursor.isNull(_cursorIndexOfPropertiesRoutable) && _cursor.isNull(_cursorIndexOfPropertiesName) && _cursor.isNull(_cursorIndexOfPropertiesShowName) && _cursor.isNull(_cursorIndexOfPropertiesShowSymbols) && _cursor.isNull(_cursorIndexOfPropertiesOrganizationId) && _cursor.isNull(_cursorIndexOfPropertiesCreatedAt) && _cursor.isNull(_cursorIndexOfPropertiesUpdatedAt)) {
          _tmpProperties = null;
        } else {
          final String _tmpId_1;
          if (_cursor.isNull(_cursorIndexOfPropertiesId)) {
            _tmpId_1 = null;
          } else {
            _tmpId_1 = _cursor.getString(_cursorIndexOfPropertiesId);
          }
          final int _tmpLevel;
          // Level and minZoom are read with no null check.
          _tmpLevel = _cursor.getInt(_cursorIndexOfPropertiesLevel);
          final double _tmpMinZoom;
          _tmpMinZoom = _cursor.getDouble(_cursorIndexOfPropertiesMinZoom);
          final String _tmpVisibility;
          if (_cursor.isNull(_cursorIndexOfPropertiesVisibility)) {
            _tmpVisibility = null;
          } else {
            _tmpVisibility = _cursor.getString(_cursorIndexOfPropertiesVisibility);
          }
          final String _tmpClassProp;
          if (_cursor.isNull(_cursorIndexOfPropertiesClassProp)) {
            _tmpClassProp = null;
          } else {
            _tmpClassProp = _cursor.getString(_cursorIndexOfPropertiesClassProp);
          }
          final String _tmpHighway;
          if (_cursor.isNull(_cursorIndexOfPropertiesHighway)) {
            _tmpHighway = null;
          } else {
            _tmpHighway = _cursor.getString(_cursorIndexOfPropertiesHighway);
          }
          final boolean _tmpBidirectional;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfPropertiesBidirectional);
          // Nonzero means true for the three primitive flags.
          _tmpBidirectional = _tmp_1 != 0;
          final String _tmpAmenity;
          if (_cursor.isNull(_cursorIndexOfPropertiesAmenity)) {
            _tmpAmenity = null;
          } else {
            _tmpAmenity = _cursor.getString(_cursorIndexOfPropertiesAmenity);
          }
          final Boolean _tmpRoutable;
          final Integer _tmp_2;
          if (_cursor.isNull(_cursorIndexOfPropertiesRoutable)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getInt(_cursorIndexOfPropertiesRoutable);
          }
          // A NULL routable stays null; 0 gives false, any other integer gives true.
          _tmpRoutable = _tmp_2 == null ? null : _tmp_2 != 0;
          final String _tmpName;
          if (_cursor.isNull(_cursorIndexOfPropertiesName)) {
            _tmpName = null;
          } else {
            _tmpName = _cursor.getString(_cursorIndexOfPropertiesName);
          }
          final boolean _tmpShowName;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfPropertiesShowName);
          _tmpShowName = _tmp_3 != 0;
          final boolean _tmpShowSymbols;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfPropertiesShowSymbols);
          _tmpShowSymbols = _tmp_4 != 0;
          final String _tmpOrganizationId;
          if (_cursor.isNull(_cursorIndexOfPropertiesOrganizationId)) {
            _tmpOrganizationId = null;
          } else {
            _tmpOrganizationId = _cursor.getString(_cursorIndexOfPropertiesOrganizationId);
          }
          final String _tmpCreatedAt;
          if (_cursor.isNull(_cursorIndexOfPropertiesCreatedAt)) {
            _tmpCreatedAt = null;
          } else {
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfPropertiesCreatedAt);
          }
          final String _tmpUpdatedAt;
          if (_cursor.isNull(_cursorIndexOfPropertiesUpdatedAt)) {
            _tmpUpdatedAt = null;
          } else {
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfPropertiesUpdatedAt);
          }
          _tmpProperties = new PxWayfindingRoutable.Properties(_tmpId_1,_tmpLevel,_tmpMinZoom,_tmpVisibility,_tmpClassProp,_tmpHighway,_tmpBidirectional,_tmpAmenity,_tmpRoutable,_tmpName,_tmpShowName,_tmpShowSymbols,_tmpOrganizationId,_tmpCreatedAt,_tmpUpdatedAt);
        }
        // Properties comes before the centers in the constructor, not in column order.
        _item = new PxWayfindingRoutable(_tmpId,_tmpType,_tmpGeometry,_tmpProperties,_tmpCenterLatitude,_tmpCenterLongitude);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released on every exit, including exceptions
      // thrown while mapping.
      _cursor.close();
      _statement.release();
    }
  }

}
