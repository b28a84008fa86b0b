/*
 * Stores floor rows in the Room database. Lists are inserted or replaced by id, the whole table is
 * read once or observed as LiveData, and rows can be cleared all at once or trimmed to a set of
 * ids to keep. The insert binding and the row reader share one converter instance for the anchors
 * column, so anchors are written and read back in the same text form. Both reads go through one
 * cursor mapper, which builds each Floor through setters.
 */
package io.prinedex.mapbox.data.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.prinedex.mapbox.data.model.Floor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FloorDao_Impl implements FloorDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Floor> __insertionAdapterOfFloor;

  private final ProximiioDatabase.Converter __converter = new ProximiioDatabase.Converter();

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public FloorDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds a Floor in the column order of the INSERT. id and level are bound with no null branch,
    // and every other column becomes NULL when its getter returns null. OR REPLACE makes a floor
    // with an already stored id overwrite that row.
    this.__insertionAdapterOfFloor = new EntityInsertionAdapter<Floor>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `floor` (`id`,`anchors`,`createdAt`,`floorplan_image_url`,`level`,`name`,`updatedAt`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Floor value) {
        stmt.bindString(1, value.getId());
        // Anchors are written as the converter's text, and a null result is stored as NULL.
        final String _tmp = __converter.fromAnchors(value.getAnchors());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        if (value.getCreatedAt() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCreatedAt());
        }
        if (value.getFloorplanImageUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFloorplanImageUrl());
        }
        // level has no null branch and is always bound as a long.
        stmt.bindLong(5, value.getLevel());
        if (value.getName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getName());
        }
        if (value.getUpdatedAt() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUpdatedAt());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM floor";
        return _query;
      }
    };
  }

  // Builds a Floor from the cursor's current row, looking each column up by name on every call, so
  // it does not depend on the column order of SELECT *.
  private Floor __entityCursorConverter(Cursor _cursor) {
    final Floor _item = new Floor();
    _item.setId(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "id")));
    final int _cursorIndexOfAnchors = CursorUtil.getColumnIndexOrThrow(_cursor, "anchors");
    final String _tmpAnchors = _cursor.isNull(_cursorIndexOfAnchors) ? null : _cursor.getString(_cursorIndexOfAnchors);
    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
    final String _tmpCreatedAt = _cursor.isNull(_cursorIndexOfCreatedAt) ? null : _cursor.getString(_cursorIndexOfCreatedAt);
    final int _cursorIndexOfFloorplanImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "floorplan_image_url");
    final String _tmpFloorplanImageUrl = _cursor.isNull(_cursorIndexOfFloorplanImageUrl) ? null : _cursor.getString(_cursorIndexOfFloorplanImageUrl);
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
    final String _tmpName = _cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName);
    final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
    final String _tmpUpdatedAt = _cursor.isNull(_cursorIndexOfUpdatedAt) ? null : _cursor.getString(_cursorIndexOfUpdatedAt);
    // Anchors pass through the converter even when the column is NULL, in which case the converter
    // receives null.
    _item.setAnchors(__converter.toAnchor(_tmpAnchors));
    _item.setCreatedAt(_tmpCreatedAt);
    _item.setFloorplanImageUrl(_tmpFloorplanImageUrl);
    _item.setLevel(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "level")));
    _item.setName(_tmpName);
    _item.setUpdatedAt(_tmpUpdatedAt);
    return _item;
  }

  @Override
  public LiveData<List<Floor>> getAllLiveData() {
    final String _sql = "SELECT * FROM floor";
    // Acquired once and shared by every recomputation, then released in finalize below rather than
    // after each call.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Recomputes whenever the floor table changes; false means the query does not run inside a
    // transaction, since only one table is read.
    return __db.getInvalidationTracker().createLiveData(new String[]{"floor"}, false, new Callable<List<Floor>>() {
      @Override
      public List<Floor> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Floor> _result = new ArrayList<Floor>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityCursorConverter(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<Floor> getAll() {
    // Same read as the LiveData version but synchronous, so the statement is released right after
    // this one read.
    final String _sql = "SELECT * FROM floor";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Floor> _result = new ArrayList<Floor>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(__entityCursorConverter(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insertOrUpdateAll(final List<Floor> list) {
    __db.assertNotSuspendingTransaction();
    // All floors go in one transaction, so a failure on any one of them keeps none of the list.
    __db.beginTransaction();
    try {
      __insertionAdapterOfFloor.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released after it ends, inside finally, so the shared
    // statement returns to its pool even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteAll(final List<Integer> idList) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Deletes every floor whose id is not listed. An empty list yields NOT IN (), which is true
    // for every row, so all floors are removed. A null item binds NULL, and NOT IN with a NULL in
    // the list is never true, so in that case no floor is deleted.
    _stringBuilder.append("DELETE FROM floor WHERE id NOT IN (");
    final int _inputSize = idList.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled per call because the number of placeholders follows the list size.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : idList) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // No converter classes are declared as required; the converter is built in this DAO's own field.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
