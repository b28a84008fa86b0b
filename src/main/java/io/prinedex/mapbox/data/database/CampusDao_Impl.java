/*
 * Implements CampusDao over the campus table with Room, storing each campus polygon, a list of
 * longitude/latitude pairs, as one text column through a Converter held by the DAO. Writes use an
 * INSERT OR REPLACE adapter inside their own transaction; reads look columns up by name and build
 * each Campus through its constructor, so the argument order there must match the constructor.
 * getAllLiveData re-runs the same read whenever the campus table changes.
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

import io.prinedex.mapbox.data.model.Campus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CampusDao_Impl implements CampusDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Campus> __insertionAdapterOfCampus;

  // One Converter serves both the bind code and the row reader for this DAO instance.
  private final ProximiioDatabase.Converter __converter = new ProximiioDatabase.Converter();

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public CampusDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCampus = new EntityInsertionAdapter<Campus>(__db) {
      @Override
      public String createQuery() {
        // Bind indexes 1 to 6 follow this column order; an existing id is overwritten.
        return "INSERT OR REPLACE INTO `campus` (`id`,`address`,`createdAt`,`name`,`polygon`,`updatedAt`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Campus value) {
        // The id has no null path and must be set before insert.
        stmt.bindString(1, value.getId());
        if (value.getAddress() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAddress());
        }
        if (value.getCreatedAt() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCreatedAt());
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        // The polygon is written as text; a null result from the converter is stored as SQL NULL.
        final String _tmp = __converter.fromLongLatList(value.getPolygonLngLat());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
        if (value.getUpdatedAt() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUpdatedAt());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM campus";
        return _query;
      }
    };
  }

  // Every value is read into a local first because Campus is built by its constructor, not
  // setters; a missing column makes getColumnIndexOrThrow fail.
  private Campus __entityCursorConverter(Cursor _cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    // Each nullable column becomes null in Java when the stored value is SQL NULL.
    final String _tmpId = _cursor.isNull(_cursorIndexOfId) ? null : _cursor.getString(_cursorIndexOfId);
    final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
    final String _tmpAddress = _cursor.isNull(_cursorIndexOfAddress) ? null : _cursor.getString(_cursorIndexOfAddress);
    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
    final String _tmpCreatedAt = _cursor.isNull(_cursorIndexOfCreatedAt) ? null : _cursor.getString(_cursorIndexOfCreatedAt);
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
    final String _tmpName = _cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName);
    final int _cursorIndexOfPolygon = CursorUtil.getColumnIndexOrThrow(_cursor, "polygon");
    final String _tmpPolygon = _cursor.isNull(_cursorIndexOfPolygon) ? null : _cursor.getString(_cursorIndexOfPolygon);
    final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
    final String _tmpUpdatedAt = _cursor.isNull(_cursorIndexOfUpdatedAt) ? null : _cursor.getString(_cursorIndexOfUpdatedAt);
    // toLngLatList does not take null, so a missing polygon stays null
    final List<Double[]> _tmpPolygonLngLat = _tmpPolygon == null ? null : __converter.toLngLatList(_tmpPolygon);
    // Argument order is id, address, createdAt, name, polygon, updatedAt; swapping two of the
    // strings here would still compile.
    return new Campus(_tmpId, _tmpAddress, _tmpCreatedAt, _tmpName, _tmpPolygonLngLat, _tmpUpdatedAt);
  }

  @Override
  public void insertOrUpdateAll(final List<Campus> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All rows share one transaction; an exception in any insert skips setTransactionSuccessful
      // so none are kept.
      __insertionAdapterOfCampus.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Campus> getAll() {
    final String _sql = "SELECT * FROM campus";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Campus> _result = new ArrayList<Campus>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(__entityCursorConverter(_cursor));
      }
      return _result;
    } finally {
      // Cursor and pooled query are released in finally even if building a Campus throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<Campus>> getAllLiveData() {
    final String _sql = "SELECT * FROM campus";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Re-runs the read whenever campus changes while observed, without a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"campus"}, false, new Callable<List<Campus>>() {
      @Override
      public List<Campus> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Campus> _result = new ArrayList<Campus>(_cursor.getCount());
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
        // The pooled query serves every re-run and is released only when the callable is garbage
        // collected.
        _statement.release();
      }
    });
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before and released after the transaction, in finally, so the shared statement is
    // returned even when the delete fails.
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
  public void deleteAll(final List<String> idList) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Keeps only listed campuses: ids ["c1"] give NOT IN (?) and delete all others; an empty list
    // deletes every row and a null element deletes none.
    _stringBuilder.append("DELETE FROM campus WHERE id NOT IN (");
    final int _inputSize = idList.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled per call because the placeholder count follows the list size.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : idList) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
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

  public static List<Class<?>> getRequiredConverters() {
    // Empty: the Converter is a field created with the DAO.
    return Collections.emptyList();
  }
}
