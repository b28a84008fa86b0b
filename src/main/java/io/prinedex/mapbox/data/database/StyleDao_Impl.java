/*
 * Keeps the map style in the style table as a single row. updateStyle writes a Style by id with
 * replace-on-conflict, delete clears the table, and getStyle or getStyleAsLiveData read the first
 * row back. Both reads share one cursor mapper, which gives null when the table is empty.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import io.prinedex.mapbox.data.model.Style;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class StyleDao_Impl implements StyleDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Style> __insertionAdapterOfStyle;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public StyleDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // OR REPLACE overwrites the row with the same id; a Style with a different id adds a second
    // row instead.
    this.__insertionAdapterOfStyle = new EntityInsertionAdapter<Style>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `style` (`id`,`style`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Style value) {
        stmt.bindLong(1, value.getId());
        if (value.getStyle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getStyle());
        }
      }
    };
    // Removes every row, not only one id.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM style";
        return _query;
      }
    };
  }

  // Returns null when the table has no row.
  private Style __readFirst(Cursor _cursor) {
    if (!_cursor.moveToFirst()) {
      return null;
    }
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfStyle = CursorUtil.getColumnIndexOrThrow(_cursor, "style");
    final String _tmpStyle = _cursor.isNull(_cursorIndexOfStyle) ? null : _cursor.getString(_cursorIndexOfStyle);
    // The stored text goes into the json parameter with extensions null, so Style.style ends up
    // exactly equal to the column value.
    return new Style(_cursor.getInt(_cursorIndexOfId), _tmpStyle, null);
  }

  @Override
  public void updateStyle(final Style style) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfStyle.insert(style);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public Style getStyle() {
    // LIMIT 1 has no ORDER BY, so if more than one row is stored, SQLite chooses which one comes
    // back.
    final String _sql = "SELECT * FROM style LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return __readFirst(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<Style> getStyleAsLiveData() {
    final String _sql = "SELECT * FROM style LIMIT 1";
    // Acquired once for the lifetime of the LiveData and released only when its callable is
    // finalized.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Recomputes whenever the style table changes, so updateStyle and delete both push a new
    // value, which is null after a delete.
    return __db.getInvalidationTracker().createLiveData(new String[]{"style"}, false, new Callable<Style>() {
      @Override
      public Style call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return __readFirst(_cursor);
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

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
