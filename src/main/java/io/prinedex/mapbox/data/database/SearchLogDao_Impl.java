/*
 * Records search log entries, reads them back in creation order and deletes the ones given by id.
 * Inserts go through an adapter that leaves an id of 0 for SQLite to assign and skips a row that
 * clashes with an existing key, and the inputs map is stored as converter text. getAll rebuilds
 * each SearchLog from its constructor values, then sets id and created_at on it afterwards.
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
import java.util.HashMap;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SearchLogDao_Impl implements SearchLogDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SearchLog> __insertionAdapterOfSearchLog;

  private final ProximiioDatabase.Converter __converter = new ProximiioDatabase.Converter();

  public SearchLogDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds query_type, the converted inputs, the result count, id and created_at in the INSERT's
    // column order. With OR IGNORE, an entry whose id is already stored is skipped without error,
    // so a nonzero id never overwrites an existing log.
    this.__insertionAdapterOfSearchLog = new EntityInsertionAdapter<SearchLog>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0): an id still 0 lets SQLite assign the next AUTOINCREMENT key.
        return "INSERT OR IGNORE INTO `search_log` (`query_type`,`inputs`,`result_count`,`id`,`created_at`) VALUES (?,?,?,nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SearchLog value) {
        if (value.getQueryType() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getQueryType());
        }
        final String _tmp;
        _tmp = __converter.from(value.getInputs());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        // result_count takes getResultsFound(), and getAll reads it back into the same constructor
        // slot.
        stmt.bindLong(3, value.getResultsFound());
        stmt.bindLong(4, value.getId());
        if (value.getCreatedAt() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCreatedAt());
        }
      }
    };
  }

  @Override
  public void insert(final SearchLog searchLog) {
    __db.assertNotSuspendingTransaction();
    // One transaction around a single insert; an ignored conflict still commits normally, with no
    // row added.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSearchLog.insert(searchLog);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<SearchLog> getAll() {
    // Oldest first by created_at; in SQLite's ascending order, rows with a NULL created_at sort
    // before all others.
    final String _sql = "SELECT * FROM search_log ORDER BY created_at ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved once before the loop rather than on every row.
      final int _cursorIndexOfQueryType = CursorUtil.getColumnIndexOrThrow(_cursor, "query_type");
      final int _cursorIndexOfInputs = CursorUtil.getColumnIndexOrThrow(_cursor, "inputs");
      final int _cursorIndexOfResultsFound = CursorUtil.getColumnIndexOrThrow(_cursor, "result_count");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final List<SearchLog> _result = new ArrayList<SearchLog>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _tmpQueryType = _cursor.isNull(_cursorIndexOfQueryType) ? null : _cursor.getString(_cursorIndexOfQueryType);
        final HashMap<String, String> _tmpInputs = __converter.to(_cursor.getString(_cursorIndexOfInputs));
        final int _tmpResultsFound = _cursor.getInt(_cursorIndexOfResultsFound);
        final SearchLog _item = new SearchLog(_tmpQueryType, _tmpInputs, _tmpResultsFound);
        // id and created_at are not constructor parameters, so they are set on the object after it
        // is built.
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        _item.setCreatedAt(_cursor.isNull(_cursorIndexOfCreatedAt) ? null : _cursor.getString(_cursorIndexOfCreatedAt));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteByIdList(final List<Integer> idList) {
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Deletes exactly the listed ids. An empty list gives IN (), which matches nothing, and a null
    // item binds NULL, which matches no row.
    _stringBuilder.append("DELETE FROM search_log WHERE id IN (");
    final int _inputSize = idList.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled per call because the placeholder count depends on the list length.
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

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
