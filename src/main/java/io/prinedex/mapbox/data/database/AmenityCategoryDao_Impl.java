/*
 * Implements AmenityCategoryDao over the amenity_category table with Room: writes go through an
 * INSERT OR REPLACE adapter, reads through a row reader that looks columns up by name, and deletes
 * clear the table or keep only listed ids. The row reader is static and package-visible, so
 * AmenityDao_Impl reuses it when loading categories for amenities. Each write method opens its own
 * transaction and ends it in finally, so an exception rolls the write back.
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

import io.prinedex.mapbox.data.model.AmenityCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AmenityCategoryDao_Impl implements AmenityCategoryDao {
  private final RoomDatabase __db;

  // INSERT OR REPLACE makes an existing id get overwritten instead of failing, so
  // insertOrUpdateAll acts as an upsert.
  private final EntityInsertionAdapter<AmenityCategory> __insertionAdapterOfAmenityCategory;

  // Compiled once and shared; deleteAll must acquire and release it around each use.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public AmenityCategoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAmenityCategory = new EntityInsertionAdapter<AmenityCategory>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `amenity_category` (`id`,`description`,`title`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AmenityCategory value) {
        bindAmenityCategory(stmt, value);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM amenity_category";
        return _query;
      }
    };
  }

  // The title and description columns hold the i18n maps as JSON (a plain title is kept as the
  // "en" entry by the model's getters).
  static void bindAmenityCategory(SupportSQLiteStatement stmt, AmenityCategory value) {
    final ProximiioDatabase.Converter __converter = new ProximiioDatabase.Converter();
    // The id has no null path, so it must be set before binding; placeholder numbers 1 to 5 follow
    // the column order in createQuery.
    stmt.bindString(1, value.getId());
    final String _tmp = __converter.fromStringMap(value.getDescriptionI18n());
    // A null JSON string from the converter is stored as SQL NULL.
    if (_tmp == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindString(2, _tmp);
    }
    final String _tmp_1 = __converter.fromStringMap(value.getTitleI18n());
    if (_tmp_1 == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindString(3, _tmp_1);
    }
    if (value.getCreatedAt() == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindString(4, value.getCreatedAt());
    }
    if (value.getUpdatedAt() == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindString(5, value.getUpdatedAt());
    }
  }

  // Reads one row; columns are looked up by name, so it also serves relation queries.
  static AmenityCategory __entityCursorConverter_ioPrinedexMapboxDataModelAmenityCategory(Cursor _cursor) {
    final ProximiioDatabase.Converter __converter = new ProximiioDatabase.Converter();
    final AmenityCategory _item = new AmenityCategory();
    // getColumnIndexOrThrow fails if a column is missing, so any query feeding this reader must
    // return all five columns.
    _item.setId(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "id")));
    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
    // A NULL column is handed to toStringMap as null.
    _item.setDescriptionI18n(__converter.toStringMap(_cursor.isNull(_cursorIndexOfDescription) ? null : _cursor.getString(_cursorIndexOfDescription)));
    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
    _item.setTitleI18n(__converter.toStringMap(_cursor.isNull(_cursorIndexOfTitle) ? null : _cursor.getString(_cursorIndexOfTitle)));
    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
    _item.setCreatedAt(_cursor.isNull(_cursorIndexOfCreatedAt) ? null : _cursor.getString(_cursorIndexOfCreatedAt));
    final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
    _item.setUpdatedAt(_cursor.isNull(_cursorIndexOfUpdatedAt) ? null : _cursor.getString(_cursorIndexOfUpdatedAt));
    return _item;
  }

  @Override
  public List<AmenityCategory> getAll() {
    final String _sql = "SELECT * FROM amenity_category";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Sized from the row count to avoid regrowing.
      final List<AmenityCategory> _result = new ArrayList<AmenityCategory>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(__entityCursorConverter_ioPrinedexMapboxDataModelAmenityCategory(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<AmenityCategory>> getAllLiveData() {
    final String _sql = "SELECT * FROM amenity_category";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Re-runs the callable whenever amenity_category changes while observed; false means the read
    // runs without a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"amenity_category"}, false, new Callable<List<AmenityCategory>>() {
      @Override
      public List<AmenityCategory> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<AmenityCategory> _result = new ArrayList<AmenityCategory>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_ioPrinedexMapboxDataModelAmenityCategory(_cursor));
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
  public void insertOrUpdateAll(final List<AmenityCategory> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All rows go in one transaction, so if any insert throws, setTransactionSuccessful is
      // skipped and none are kept.
      __insertionAdapterOfAmenityCategory.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Returned to the shared statement after the transaction ends, even on failure.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteAll(final List<String> idList) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Keeps only listed ids: ["a","b"] gives NOT IN (?,?) and deletes every other row; an empty
    // list deletes all rows, and a null in the list deletes none, since NOT IN with a NULL is
    // never true.
    _stringBuilder.append("DELETE FROM amenity_category WHERE id NOT IN (");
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
    // Empty because the Converter is created directly where needed.
    return Collections.emptyList();
  }
}
