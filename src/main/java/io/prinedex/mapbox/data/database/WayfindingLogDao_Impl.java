/*
 * Stores, reads and deletes wayfinding log rows in the SQLite table `wayfinding_log` through Room.
 * The constructor builds an insertion adapter whose bind step maps each WayfindingLog getter to
 * one of twenty positional parameters, turning the coordinate arrays and the route list into
 * strings through the shared converter and each boolean into 1 or 0. getAll does the reverse
 * mapping for every row, and deleteByIdList builds an IN clause sized to the given list. Writes
 * run inside a transaction that commits only when setTransactionSuccessful is reached, and every
 * method first asserts that no suspending transaction is in progress.
 */
package io.prinedex.mapbox.data.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class WayfindingLogDao_Impl implements WayfindingLogDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<WayfindingLog> __insertionAdapterOfWayfindingLog;

  // One converter instance serves both bind and getAll, so arrays and route lists are written and
  // read back through the same string form.
  private final ProximiioDatabase.Converter __converter = new ProximiioDatabase.Converter();

  public WayfindingLogDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter owns the insert SQL and binds each entity into a statement tied to this
    // database; insert reaches it only through the adapter.
    this.__insertionAdapterOfWayfindingLog = new EntityInsertionAdapter<WayfindingLog>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes an insert whose id already exists fail with a constraint error instead of
        // replacing the row. nullif(?, 0) turns a bound id of 0 into NULL, so an entity whose id
        // is still 0 is inserted without an explicit id value.
        return "INSERT OR ABORT INTO `wayfinding_log` (`start_lnglat`,`start_level`,`start_segment_id`,`start_segment_name`,`destination_feature_id`,`destination_feature_name`,`destination_lnglat`,`destination_level`,`path_found`,`path_option_avoid_barrier`,`path_option_avoid_elevators`,`path_option_avoid_escalators`,`path_option_avoid_narrow_paths`,`path_option_avoid_ramps`,`path_option_avoid_staircases`,`path_option_avoid_ticket_gates`,`rerouted`,`route`,`id`,`created_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WayfindingLog value) {
        // Parameter numbers must match the column order above: start_lnglat is 1, route is 18, id
        // is 19 and created_at is 20; shifting one number puts every later value into the wrong
        // column.
        final String _tmp;
        _tmp = __converter.fromDoubleArray(value.getStartLngLat());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
        // The level is bound as a number with no null branch, unlike the string fields around it.
        stmt.bindLong(2, value.getStartLevel());
        if (value.getStartSegmentId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getStartSegmentId());
        }
        if (value.getStartSegmentName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getStartSegmentName());
        }
        if (value.getDestinationFeatureId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDestinationFeatureId());
        }
        if (value.getDestinationName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDestinationName());
        }
        final String _tmp_1;
        _tmp_1 = __converter.fromDoubleArray(value.getDestinationLngLat());
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_1);
        }
        stmt.bindLong(8, value.getDestinationLevel());
        final int _tmp_2;
        // Booleans are written as 1 or 0; getAll reads any nonzero value back as true.
        _tmp_2 = value.getFoundPath() ? 1 : 0;
        stmt.bindLong(9, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.getOptionAvoidBarrier() ? 1 : 0;
        stmt.bindLong(10, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.getOptionAvoidElevators() ? 1 : 0;
        stmt.bindLong(11, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.getOptionAvoidEscalators() ? 1 : 0;
        stmt.bindLong(12, _tmp_5);
        final int _tmp_6;
        _tmp_6 = value.getOptionAvoidNarrowPaths() ? 1 : 0;
        stmt.bindLong(13, _tmp_6);
        final int _tmp_7;
        _tmp_7 = value.getOptionAvoidRamps() ? 1 : 0;
        stmt.bindLong(14, _tmp_7);
        final int _tmp_8;
        _tmp_8 = value.getOptionAvoidStaircases() ? 1 : 0;
        stmt.bindLong(15, _tmp_8);
        final int _tmp_9;
        _tmp_9 = value.getOptionAvoidTicketGates() ? 1 : 0;
        stmt.bindLong(16, _tmp_9);
        final int _tmp_10;
        _tmp_10 = value.getRerouted() ? 1 : 0;
        stmt.bindLong(17, _tmp_10);
        final String _tmp_11;
        // The whole route list is flattened by the converter into one string column; a null result
        // is stored as NULL.
        _tmp_11 = __converter.fromLongLatLevelArray(value.getRouteLngLatLevelList());
        if (_tmp_11 == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, _tmp_11);
        }
        // The id goes through nullif in the SQL, so 0 here is stored as NULL rather than as 0.
        stmt.bindLong(19, value.getId());
        if (value.getCreatedAt() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getCreatedAt());
        }
      }
    };
  }

  @Override
  public void insert(final WayfindingLog wayfindingLog) {
    // Room's assertion throws if this blocking call is made while a suspending transaction is in
    // progress.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the insert throws, for example on a duplicate id under OR ABORT,
      // setTransactionSuccessful is skipped and endTransaction in the finally block rolls the
      // write back.
      __insertionAdapterOfWayfindingLog.insert(wayfindingLog);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<WayfindingLog> getAll() {
    final String _sql = "SELECT * FROM wayfinding_log";
    // The query has no arguments, so it is acquired with a count of 0; it is released in the
    // finally block so it can be reused.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The false flag asks DBUtil not to copy the cursor, and no cancellation signal is passed, so
    // the caller's thread reads rows directly from the live cursor.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are resolved once by column name before the loop, so the column order of SELECT *
      // does not matter; a missing column throws here before any row is read.
      final int _cursorIndexOfStartLngLat = CursorUtil.getColumnIndexOrThrow(_cursor, "start_lnglat");
      final int _cursorIndexOfStartLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "start_level");
      final int _cursorIndexOfStartSegmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "start_segment_id");
      final int _cursorIndexOfStartSegmentName = CursorUtil.getColumnIndexOrThrow(_cursor, "start_segment_name");
      final int _cursorIndexOfDestinationFeatureId = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_feature_id");
      final int _cursorIndexOfDestinationName = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_feature_name");
      final int _cursorIndexOfDestinationLngLat = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_lnglat");
      final int _cursorIndexOfDestinationLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_level");
      final int _cursorIndexOfFoundPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path_found");
      final int _cursorIndexOfOptionAvoidBarrier = CursorUtil.getColumnIndexOrThrow(_cursor, "path_option_avoid_barrier");
      final int _cursorIndexOfOptionAvoidElevators = CursorUtil.getColumnIndexOrThrow(_cursor, "path_option_avoid_elevators");
      final int _cursorIndexOfOptionAvoidEscalators = CursorUtil.getColumnIndexOrThrow(_cursor, "path_option_avoid_escalators");
      final int _cursorIndexOfOptionAvoidNarrowPaths = CursorUtil.getColumnIndexOrThrow(_cursor, "path_option_avoid_narrow_paths");
      final int _cursorIndexOfOptionAvoidRamps = CursorUtil.getColumnIndexOrThrow(_cursor, "path_option_avoid_ramps");
      final int _cursorIndexOfOptionAvoidStaircases = CursorUtil.getColumnIndexOrThrow(_cursor, "path_option_avoid_staircases");
      final int _cursorIndexOfOptionAvoidTicketGates = CursorUtil.getColumnIndexOrThrow(_cursor, "path_option_avoid_ticket_gates");
      final int _cursorIndexOfRerouted = CursorUtil.getColumnIndexOrThrow(_cursor, "rerouted");
      final int _cursorIndexOfRouteLngLatLevelList = CursorUtil.getColumnIndexOrThrow(_cursor, "route");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      // Capacity is preset to the row count; an empty table yields an empty list, never null.
      final List<WayfindingLog> _result = new ArrayList<WayfindingLog>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Double[] _tmpStartLngLat;
        final String _tmp;
        // A NULL column is passed to the converter as null, so what the field holds then depends
        // on the converter's handling of null.
        if (_cursor.isNull(_cursorIndexOfStartLngLat)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfStartLngLat);
        }
        _tmpStartLngLat = __converter.toDoubleArray(_tmp);
        final int _tmpStartLevel;
        _tmpStartLevel = _cursor.getInt(_cursorIndexOfStartLevel);
        final String _tmpStartSegmentId;
        if (_cursor.isNull(_cursorIndexOfStartSegmentId)) {
          _tmpStartSegmentId = null;
        } else {
          _tmpStartSegmentId = _cursor.getString(_cursorIndexOfStartSegmentId);
        }
        final String _tmpStartSegmentName;
        if (_cursor.isNull(_cursorIndexOfStartSegmentName)) {
          _tmpStartSegmentName = null;
        } else {
          _tmpStartSegmentName = _cursor.getString(_cursorIndexOfStartSegmentName);
        }
        final String _tmpDestinationFeatureId;
        if (_cursor.isNull(_cursorIndexOfDestinationFeatureId)) {
          _tmpDestinationFeatureId = null;
        } else {
          _tmpDestinationFeatureId = _cursor.getString(_cursorIndexOfDestinationFeatureId);
        }
        final String _tmpDestinationName;
        if (_cursor.isNull(_cursorIndexOfDestinationName)) {
          _tmpDestinationName = null;
        } else {
          _tmpDestinationName = _cursor.getString(_cursorIndexOfDestinationName);
        }
        final Double[] _tmpDestinationLngLat;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfDestinationLngLat)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfDestinationLngLat);
        }
        _tmpDestinationLngLat = __converter.toDoubleArray(_tmp_1);
        final int _tmpDestinationLevel;
        _tmpDestinationLevel = _cursor.getInt(_cursorIndexOfDestinationLevel);
        final boolean _tmpFoundPath;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfFoundPath);
        _tmpFoundPath = _tmp_2 != 0;
        final boolean _tmpOptionAvoidBarrier;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfOptionAvoidBarrier);
        _tmpOptionAvoidBarrier = _tmp_3 != 0;
        final boolean _tmpOptionAvoidElevators;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfOptionAvoidElevators);
        _tmpOptionAvoidElevators = _tmp_4 != 0;
        final boolean _tmpOptionAvoidEscalators;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfOptionAvoidEscalators);
        _tmpOptionAvoidEscalators = _tmp_5 != 0;
        final boolean _tmpOptionAvoidNarrowPaths;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfOptionAvoidNarrowPaths);
        _tmpOptionAvoidNarrowPaths = _tmp_6 != 0;
        final boolean _tmpOptionAvoidRamps;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfOptionAvoidRamps);
        _tmpOptionAvoidRamps = _tmp_7 != 0;
        final boolean _tmpOptionAvoidStaircases;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfOptionAvoidStaircases);
        _tmpOptionAvoidStaircases = _tmp_8 != 0;
        final boolean _tmpOptionAvoidTicketGates;
        final int _tmp_9;
        _tmp_9 = _cursor.getInt(_cursorIndexOfOptionAvoidTicketGates);
        _tmpOptionAvoidTicketGates = _tmp_9 != 0;
        final boolean _tmpRerouted;
        final int _tmp_10;
        _tmp_10 = _cursor.getInt(_cursorIndexOfRerouted);
        _tmpRerouted = _tmp_10 != 0;
        final List<Number[]> _tmpRouteLngLatLevelList;
        final String _tmp_11;
        if (_cursor.isNull(_cursorIndexOfRouteLngLatLevelList)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getString(_cursorIndexOfRouteLngLatLevelList);
        }
        _tmpRouteLngLatLevelList = __converter.toLongLatLevelArray(_tmp_11);
        // The constructor takes eighteen values; id and created_at are not among them and are set
        // on the object after it is built.
        final WayfindingLog _item = new WayfindingLog(_tmpStartLngLat,_tmpStartLevel,_tmpStartSegmentId,_tmpStartSegmentName,_tmpDestinationFeatureId,_tmpDestinationName,_tmpDestinationLngLat,_tmpDestinationLevel,_tmpFoundPath,_tmpOptionAvoidBarrier,_tmpOptionAvoidElevators,_tmpOptionAvoidEscalators,_tmpOptionAvoidNarrowPaths,_tmpOptionAvoidRamps,_tmpOptionAvoidStaircases,_tmpOptionAvoidTicketGates,_tmpRerouted,_tmpRouteLngLatLevelList);
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        final String _tmpCreatedAt;
        if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
          _tmpCreatedAt = null;
        } else {
          _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
        }
        _item.setCreatedAt(_tmpCreatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor before releasing the statement ensures the query is returned only after
      // its cursor is done with it.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteByIdList(final List<Integer> idList) {
    __db.assertNotSuspendingTransaction();
    // For three ids this builds "DELETE FROM wayfinding_log where id in (?,?,?)", one placeholder
    // per list element, with values bound separately.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM wayfinding_log");
    _stringBuilder.append(" where id in (");
    // A null list fails here with a NullPointerException before any SQL is compiled.
    final int _inputSize = idList.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : idList) {
      // A null element is bound as NULL; under SQL rules id IN (NULL) matches no row, so null
      // entries delete nothing.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // The statement is compiled and bound outside the transaction; only its execution is wrapped,
    // so a failure there rolls back the whole delete.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns an empty list because the converter this DAO uses is created directly in the field
  // above rather than supplied from outside.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
