/*
 * Stores wayfinding routes in SQLite through Room and reads them back, filtered by floor level and
 * by a box around each route's stored center point. The constructor builds two reusable statements
 * over the shared RoomDatabase. One is an insert whose bind step flattens a route and its nested
 * properties into nineteen positional columns; the other deletes the whole table. Both query
 * methods bind the same five arguments and rebuild rows with the same cursor mapping, and differ
 * only in the longitude test. Writes run inside a transaction; reads query the database directly
 * and close their cursor before returning.
 */
package io.prinedex.proximiiolibrary.routesnapping.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.mapbox.geojson.Geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO over the px_wayfinding_route_table table. Each PxWayfindingRoute becomes one row, with its
 * Properties flattened into properties_ columns.
 */
@SuppressWarnings("unchecked")
public final class PxWayfindingRouteDao_Impl implements PxWayfindingRouteDao {
  /**
   * Database that every statement, query and transaction in this class runs against. The insertion
   * adapter and the delete statement are built over this same instance in the constructor.
   */
  public final RoomDatabase __db;

  /**
   * Adapter built once in the constructor. insertAll passes it whole lists, and its bind method is
   * the only place that defines the write column order.
   */
  public final EntityInsertionAdapter __insertionAdapterOfPxWayfindingRoute;

  /**
   * Turns a Geometry into the string kept in the geometry column, and back again. bind and both
   * query methods share this one instance.
   */
  public final PxDatabase.Converters __converters = new PxDatabase.Converters();

  /**
   * Reusable delete statement. Each use must acquire it first and release it afterwards, as
   * deleteAll does in its finally block.
   */
  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Creates the insert adapter and the delete statement over the given database. Both are kept in
   * final fields and reused by every later call.
   */
  public PxWayfindingRouteDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPxWayfindingRoute = new EntityInsertionAdapter<PxWayfindingRoute>(__db) {
      @Override
      public String createQuery() {
        // With OR IGNORE, a row that conflicts on a unique key is dropped and the stored row is
        // kept. Placeholder positions 1 to 19
        // follow this column list, and bind must use the same numbering.
        return "INSERT OR IGNORE INTO `px_wayfinding_route_table` (`id`,`type`,`geometry`,`centerLatitude`,`centerLongitude`,`properties_id`,`properties_level`,`properties_minZoom`,`properties_visibility`,`properties_classProp`,`properties_highway`,`properties_bidirectional`,`properties_amenity`,`properties_name`,`properties_showName`,`properties_showSymbols`,`properties_organizationId`,`properties_createdAt`,`properties_updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills the nineteen placeholders from one route. Nullable strings get bindNull instead of
      // bindString, primitive doubles and ints are bound directly, and booleans become 1 or 0.
      // When the route has no properties object, positions 6 to 19 are all bound to null, which is
      // how the read side later tells that it was absent.
      @Override
      public void bind(SupportSQLiteStatement stmt, PxWayfindingRoute value) {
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
        final String _tmp;
        // Whether column 3 is null depends on the converter's result, not on the Geometry itself,
        // so a geometry that the converter maps to null is stored as NULL.
        _tmp = __converters.fromGeometry(value.getGeometry());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        // Center coordinates are primitives and are always bound, so this path never writes NULL
        // into these columns. The bounding-box queries compare against them.
        stmt.bindDouble(4, value.getCenterLatitude());
        stmt.bindDouble(5, value.getCenterLongitude());
        final PxWayfindingRoute.Properties _tmpProperties = value.getProperties();
        if (_tmpProperties != null) {
          if (_tmpProperties.getId() == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindString(6, _tmpProperties.getId());
          }
          // When properties exist, level is always bound as a number. Any route with properties
          // therefore gets a non-null properties_level, which both queries test for equality.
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
          final int _tmp_1;
          // Stored as integer 1 or 0. The query methods read it back with != 0, so true
          // round-trips as true.
          _tmp_1 = _tmpProperties.getBidirectional() ? 1 : 0;
          stmt.bindLong(12, _tmp_1);
          if (_tmpProperties.getAmenity() == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindString(13, _tmpProperties.getAmenity());
          }
          if (_tmpProperties.getName() == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindString(14, _tmpProperties.getName());
          }
          final int _tmp_2;
          _tmp_2 = _tmpProperties.getShowName() ? 1 : 0;
          stmt.bindLong(15, _tmp_2);
          final int _tmp_3;
          _tmp_3 = _tmpProperties.getShowSymbols() ? 1 : 0;
          stmt.bindLong(16, _tmp_3);
          if (_tmpProperties.getOrganizationId() == null) {
            stmt.bindNull(17);
          } else {
            stmt.bindString(17, _tmpProperties.getOrganizationId());
          }
          if (_tmpProperties.getCreatedAt() == null) {
            stmt.bindNull(18);
          } else {
            stmt.bindString(18, _tmpProperties.getCreatedAt());
          }
          if (_tmpProperties.getUpdatedAt() == null) {
            stmt.bindNull(19);
          } else {
            stmt.bindString(19, _tmpProperties.getUpdatedAt());
          }
        } else {
          // All fourteen properties columns become NULL together, and a row read back with every
          // one of them NULL yields a route with null properties. SQL never matches NULL with
          // properties_level = ?, so neither query method returns such rows.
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
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM px_wayfinding_route_table";
        return _query;
      }
    };
  }

  /**
   * Inserts the whole list in one transaction. If any insert throws, setTransactionSuccessful is
   * skipped and endTransaction rolls back every row from this call. Rows dropped by OR IGNORE do
   * not throw and do not abort the batch.
   */
  @Override
  public void insertAll(List<PxWayfindingRoute> wayfindingRoutes) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfPxWayfindingRoute.insert(wayfindingRoutes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The shared statement is acquired before the transaction starts and released in the finally
    // block after the transaction ends, so it is returned for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Removes every row, since there is no WHERE clause. Because this runs inside the
      // transaction, a failure leaves the table as it was.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Longitude range wraps around the antimeridian: (minLng, 180] or [-180, maxLng).
  @Override
  public List<PxWayfindingRoute> getAllByLevelAndBoundsCrossingSync(int level, double maxLat,
      double minLat, double maxLng, double minLng) {
    // Latitude still needs minLat < maxLat, or no rows match.
    final String _sql = "SELECT * FROM px_wayfinding_route_table WHERE properties_level = ? AND centerLatitude > ? AND centerLatitude < ? AND ((centerLongitude > ? AND centerLongitude <= 180) OR (centerLongitude >= -180 AND centerLongitude < ?))";
    // Five placeholders, bound below in query order: level, minLat, maxLat, minLng, maxLng.
    // Example with minLng 170 and maxLng -170: a center at 175 passes the first branch, one at
    // -175 passes the second, and one at 0 fails both. If minLng is less than maxLng, say -10 and
    // 10, the two branches together cover every longitude from -180 to 180.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, level);
    _argIndex = 2;
    _statement.bindDouble(_argIndex, minLat);
    _argIndex = 3;
    // Latitude bounds are strict in both queries, so a center lying exactly on minLat or maxLat is
    // excluded. Here the longitude ends at 180 and -180 are inclusive.
    _statement.bindDouble(_argIndex, maxLat);
    _argIndex = 4;
    // Parameter 4 is the lower edge of the eastern branch and parameter 5 is the upper edge of the
    // western one. Swapping them changes which side of the antimeridian is kept.
    _statement.bindDouble(_argIndex, minLng);
    _argIndex = 5;
    _statement.bindDouble(_argIndex, maxLng);
    // Reads run without a transaction. The finally block frees both the cursor and the pooled
    // query object, whether the mapping succeeds or throws.
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once by name, before the loop. getColumnIndexOrThrow throws
      // IllegalArgumentException if a name is missing from the result set.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfGeometry = _cursor.getColumnIndexOrThrow("geometry");
      final int _cursorIndexOfCenterLatitude = _cursor.getColumnIndexOrThrow("centerLatitude");
      final int _cursorIndexOfCenterLongitude = _cursor.getColumnIndexOrThrow("centerLongitude");
      final int _cursorIndexOfPropertiesId = _cursor.getColumnIndexOrThrow("properties_id");
      final int _cursorIndexOfPropertiesLevel = _cursor.getColumnIndexOrThrow("properties_level");
      final int _cursorIndexOfPropertiesMinZoom = _cursor.getColumnIndexOrThrow("properties_minZoom");
      final int _cursorIndexOfPropertiesVisibility = _cursor.getColumnIndexOrThrow("properties_visibility");
      final int _cursorIndexOfPropertiesClassProp = _cursor.getColumnIndexOrThrow("properties_classProp");
      final int _cursorIndexOfPropertiesHighway = _cursor.getColumnIndexOrThrow("properties_highway");
      final int _cursorIndexOfPropertiesBidirectional = _cursor.getColumnIndexOrThrow("properties_bidirectional");
      final int _cursorIndexOfPropertiesAmenity = _cursor.getColumnIndexOrThrow("properties_amenity");
      final int _cursorIndexOfPropertiesName = _cursor.getColumnIndexOrThrow("properties_name");
      final int _cursorIndexOfPropertiesShowName = _cursor.getColumnIndexOrThrow("properties_showName");
      final int _cursorIndexOfPropertiesShowSymbols = _cursor.getColumnIndexOrThrow("properties_showSymbols");
      final int _cursorIndexOfPropertiesOrganizationId = _cursor.getColumnIndexOrThrow("properties_organizationId");
      final int _cursorIndexOfPropertiesCreatedAt = _cursor.getColumnIndexOrThrow("properties_createdAt");
      final int _cursorIndexOfPropertiesUpdatedAt = _cursor.getColumnIndexOrThrow("properties_updatedAt");
      // Sized from the row count, so the list does not have to grow while rows are added.
      final List<PxWayfindingRoute> _result = new ArrayList<PxWayfindingRoute>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PxWayfindingRoute _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final Geometry _tmpGeometry;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfGeometry);
        // The stored string goes back through the same converter that bind used, so toGeometry
        // receives exactly what fromGeometry wrote.
        _tmpGeometry = __converters.toGeometry(_tmp);
        final double _tmpCenterLatitude;
        _tmpCenterLatitude = _cursor.getDouble(_cursorIndexOfCenterLatitude);
        final double _tmpCenterLongitude;
        _tmpCenterLongitude = _cursor.getDouble(_cursorIndexOfCenterLongitude);
        final PxWayfindingRoute.Properties _tmpProperties;
        // Properties are rebuilt unless all fourteen properties columns are NULL. A single
        // non-null column is enough: every field is then read, and null strings come back as null.
        if (! (_cursor.isNull(_cursorIndexOfPropertiesId) && _cursor.isNull(_cursorIndexOfPropertiesLevel) && _cursor.isNull(_cursorIndexOfPropertiesMinZoom) && _cursor.isNull(_cursorIndexOfPropertiesVisibility) && _cursor.isNull(_cursorIndexOfPropertiesClassProp) && _cursor.isNull(_cursorIndexOfPropertiesHighway) && _cursor.isNull(_cursorIndexOfPropertiesBidirectional) && _cursor.isNull(_cursorIndexOfPropertiesAmenity) && _cursor.isNull(_cursorIndexOfPropertiesName) && _cursor.isNull(_cursorIndexOfPropertiesShowName) && _cursor.isNull(_cursorIndexOfPropertiesShowSymbols) && _cursor.isNull(_cursorIndexOfPropertiesOrganizationId) && _cursor.isNull(_cursorIndexOfPropertiesCreatedAt) && _cursor.isNull(_cursorIndexOfPropertiesUpdatedAt))) {
          final String _tmpId_1;
          _tmpId_1 = _cursor.getString(_cursorIndexOfPropertiesId);
          final int _tmpLevel;
          _tmpLevel = _cursor.getInt(_cursorIndexOfPropertiesLevel);
          final double _tmpMinZoom;
          _tmpMinZoom = _cursor.getDouble(_cursorIndexOfPropertiesMinZoom);
          final String _tmpVisibility;
          _tmpVisibility = _cursor.getString(_cursorIndexOfPropertiesVisibility);
          final String _tmpClassProp;
          _tmpClassProp = _cursor.getString(_cursorIndexOfPropertiesClassProp);
          final String _tmpHighway;
          _tmpHighway = _cursor.getString(_cursorIndexOfPropertiesHighway);
          final boolean _tmpBidirectional;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfPropertiesBidirectional);
          // Any non-zero integer counts as true, not only 1.
          _tmpBidirectional = _tmp_1 != 0;
          final String _tmpAmenity;
          _tmpAmenity = _cursor.getString(_cursorIndexOfPropertiesAmenity);
          final String _tmpName;
          _tmpName = _cursor.getString(_cursorIndexOfPropertiesName);
          final boolean _tmpShowName;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfPropertiesShowName);
          _tmpShowName = _tmp_2 != 0;
          final boolean _tmpShowSymbols;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfPropertiesShowSymbols);
          _tmpShowSymbols = _tmp_3 != 0;
          final String _tmpOrganizationId;
          _tmpOrganizationId = _cursor.getString(_cursorIndexOfPropertiesOrganizationId);
          final String _tmpCreatedAt;
          _tmpCreatedAt = _cursor.getString(_cursorIndexOfPropertiesCreatedAt);
          final String _tmpUpdatedAt;
          _tmpUpdatedAt = _cursor.getString(_cursorIndexOfPropertiesUpdatedAt);
          _tmpProperties = new PxWayfindingRoute.Properties(_tmpId_1,_tmpLevel,_tmpMinZoom,_tmpVisibility,_tmpClassProp,_tmpHighway,_tmpBidirectional,_tmpAmenity,_tmpName,_tmpShowName,_tmpShowSymbols,_tmpOrganizationId,_tmpCreatedAt,_tmpUpdatedAt);
        }  else  {
          _tmpProperties = null;
        }
        // The constructor takes id, type, geometry, properties and then the two centers, which
        // differs from the column order.
        _item = new PxWayfindingRoute(_tmpId,_tmpType,_tmpGeometry,_tmpProperties,_tmpCenterLatitude,_tmpCenterLongitude);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query is released. Both happen after the return value has
      // been computed.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<PxWayfindingRoute> getAllByLevelAndBoundsSync(int level, double maxLat, double minLat,
      double maxLng, double minLng) {
    // Same filter as the crossing variant, but with a single open longitude interval. With minLng
    // 10 and maxLng 20, a center at 15 matches while centers at 10, 20 and 25 do not.
    final String _sql = "SELECT * FROM px_wayfinding_route_table WHERE properties_level = ? AND centerLatitude > ? AND centerLatitude < ? AND centerLongitude > ? AND centerLongitude < ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, level);
    // minLat is bound before maxLat, whatever their order in the signature, because the query
    // takes the low bound first. If minLat > maxLat, or minLng > maxLng, the query returns an empty
    // list. A box that crosses the antimeridian needs getAllByLevelAndBoundsCrossingSync instead.
    _argIndex = 2;
    _statement.bindDouble(_argIndex, minLat);
    _argIndex = 3;
    _statement.bindDouble(_argIndex, maxLat);
    _argIndex = 4;
    _statement.bindDouble(_argIndex, minLng);
    _argIndex = 5;
    _statement.bindDouble(_argIndex, maxLng);
    // From here on, the row mapping matches getAllByLevelAndBoundsCrossingSync column for column.
    // A schema change must therefore be applied to both loops and to bind.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfGeometry = _cursor.getColumnIndexOrThrow("geometry");
      final int _cursorIndexOfCenterLatitude = _cursor.getColumnIndexOrThrow("centerLatitude");
      final int _cursorIndexOfCenterLongitude = _cursor.getColumnIndexOrThrow("centerLongitude");
      final int _cursorIndexOfPropertiesId = _cursor.getColumnIndexOrThrow("properties_id");
      final int _cursorIndexOfPropertiesLevel = _cursor.getColumnIndexOrThrow("properties_level");
      final int _cursorIndexOfPropertiesMinZoom = _cursor.getColumnIndexOrThrow("properties_minZoom");
      final int _cursorIndexOfPropertiesVisibility = _cursor.getColumnIndexOrThrow("properties_visibility");
      final int _cursorIndexOfPropertiesClassProp = _cursor.getColumnIndexOrThrow("properties_classProp");
      final int _cursorIndexOfPropertiesHighway = _cursor.getColumnIndexOrThrow("properties_highway");
      final int _cursorIndexOfPropertiesBidirectional = _cursor.getColumnIndexOrThrow("properties_bidirectional");
      final int _cursorIndexOfPropertiesAmenity = _cursor.getColumnIndexOrThrow("properties_amenity");
      final int _cursorIndexOfPropertiesName = _cursor.getColumnIndexOrThrow("properties_name");
      final int _cursorIndexOfPropertiesShowName = _cursor.getColumnIndexOrThrow("properties_showName");
      final int _cursorIndexOfPropertiesShowSymbols = _cursor.getColumnIndexOrThrow("properties_showSymbols");
      final int _cursorIndexOfPropertiesOrganizationId = _cursor.getColumnIndexOrThrow("properties_organizationId");
      final int _cursorIndexOfPropertiesCreatedAt = _cursor.getColumnIndexOrThrow("properties_createdAt");
      final int _cursorIndexOfPropertiesUpdatedAt = _cursor.getColumnIndexOrThrow("properties_updatedAt");
      final List<PxWayfindingRoute> _result = new ArrayList<PxWayfindingRoute>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PxWayfindingRoute _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final Geometry _tmpGeometry;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfGeometry);
        _tmpGeometry = __converters.toGeometry(_tmp);
        final double _tmpCenterLatitude;
        _tmpCenterLatitude = _cursor.getDouble(_cursorIndexOfCenterLatitude);
        final double _tmpCenterLongitude;
        _tmpCenterLongitude = _cursor.getDouble(_cursorIndexOfCenterLongitude);
        final PxWayfindingRoute.Properties _tmpProperties;
        // Same all-NULL test as in the crossing query, so a route stored with null properties
        // comes back with null properties.
        if (! (_cursor.isNull(_cursorIndexOfPropertiesId) && _cursor.isNull(_cursorIndexOfPropertiesLevel) && _cursor.isNull(_cursorIndexOfPropertiesMinZoom) && _cursor.isNull(_cursorIndexOfPropertiesVisibility) && _cursor.isNull(_cursorIndexOfPropertiesClassProp) && _cursor.isNull(_cursorIndexOfPropertiesHighway) && _cursor.isNull(_cursorIndexOfPropertiesBidirectional) && _cursor.isNull(_cursorIndexOfPropertiesAmenity) && _cursor.isNull(_cursorIndexOfPropertiesName) && _cursor.isNull(_cursorIndexOfPropertiesShowName) && _cursor.isNull(_cursorIndexOfPropertiesShowSymbols) && _cursor.isNull(_cursorIndexOfPropertiesOrganizationId) && _cursor.isNull(_cursorIndexOfPropertiesCreatedAt) && _cursor.isNull(_cursorIndexOfPropertiesUpdatedAt))) {
          final String _tmpId_1;
          _tmpId_1 = _cursor.getString(_cursorIndexOfPropertiesId);
          final int _tmpLevel;
          _tmpLevel = _cursor.getInt(_cursorIndexOfPropertiesLevel);
          final double _tmpMinZoom;
          _tmpMinZoom = _cursor.getDouble(_cursorIndexOfPropertiesMinZoom);
          final String _tmpVisibility;
          _tmpVisibility = _cursor.getString(_cursorIndexOfPropertiesVisibility);
          final String _tmpClassProp;
          _tmpClassProp = _cursor.getString(_cursorIndexOfPropertiesClassProp);
          final String _tmpHighway;
          _tmpHighway = _cursor.getString(_cursorIndexOfPropertiesHighway);
          final boolean _tmpBidirectional;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfPropertiesBidirectional);
          _tmpBidirectional = _tmp_1 != 0;
          final String _tmpAmenity;
          _tmpAmenity = _cursor.getString(_cursorIndexOfPropertiesAmenity);
          final String _tmpName;
          _tmpName = _cursor.getString(_cursorIndexOfPropertiesName);
          final boolean _tmpShowName;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfPropertiesShowName);
          _tmpShowName = _tmp_2 != 0;
          final boolean _tmpShowSymbols;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfPropertiesShowSymbols);
          _tmpShowSymbols = _tmp_3 != 0;
          final String _tmpOrganizationId;
          _tmpOrganizationId = _cursor.getString(_cursorIndexOfPropertiesOrganizationId);
          final String _tmpCreatedAt;
          _tmpCreatedAt = _cursor.getString(_cursorIndexOfPropertiesCreatedAt);
          final String _tmpUpdatedAt;
          _tmpUpdatedAt = _cursor.getString(_cursorIndexOfPropertiesUpdatedAt);
          _tmpProperties = new PxWayfindingRoute.Properties(_tmpId_1,_tmpLevel,_tmpMinZoom,_tmpVisibility,_tmpClassProp,_tmpHighway,_tmpBidirectional,_tmpAmenity,_tmpName,_tmpShowName,_tmpShowSymbols,_tmpOrganizationId,_tmpCreatedAt,_tmpUpdatedAt);
        }  else  {
          _tmpProperties = null;
        }
        _item = new PxWayfindingRoute(_tmpId,_tmpType,_tmpGeometry,_tmpProperties,_tmpCenterLatitude,_tmpCenterLongitude);
        _result.add(_item);
      }
      // When no row matches, an empty list is returned, never null.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
