/*
 * Implements AmenityDao over the amenity table with the same upsert, read and delete pattern as
 * the category DAO, plus a joined read. getAllWithCategoryLiveData reads every amenity, collects
 * their distinct category ids as map keys, fills that map with one IN query on amenity_category
 * through AmenityCategoryDao_Impl's row reader, then pairs each amenity with its category. That
 * read runs in one transaction and re-runs when either table changes, so amenities and categories
 * come from the same state.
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

import io.prinedex.mapbox.data.model.Amenity;
import io.prinedex.mapbox.data.model.AmenityCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AmenityDao_Impl implements AmenityDao {
  private final RoomDatabase __db;

  // INSERT OR REPLACE turns inserting an existing id into an overwrite.
  private final EntityInsertionAdapter<Amenity> __insertionAdapterOfAmenity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public AmenityDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAmenity = new EntityInsertionAdapter<Amenity>(__db) {
      @Override
      public String createQuery() {
        // Here title is column 3 and description 4, the reverse of amenity_category's order; bind
        // must follow this list.
        return "INSERT OR REPLACE INTO `amenity` (`id`,`category_id`,`title`,`description`,`icon`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Amenity value) {
        final ProximiioDatabase.Converter __converter = new ProximiioDatabase.Converter();
        // No null path for the id: it must be set before insert.
        stmt.bindString(1, value.getId());
        if (value.getCategoryId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCategoryId());
        }
        // title and description hold the i18n maps as JSON
        final String _tmp = __converter.fromStringMap(value.getTitleI18n());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        final String _tmp_1 = __converter.fromStringMap(value.getDescriptionI18n());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        if (value.getIcon() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getIcon());
        }
        if (value.getCreatedAt() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCreatedAt());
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
        final String _query = "DELETE FROM amenity";
        return _query;
      }
    };
  }

  // Reads one row; columns are looked up by name, so it also serves relation queries.
  static Amenity __entityCursorConverter_ioPrinedexMapboxDataModelAmenity(Cursor _cursor) {
    final ProximiioDatabase.Converter __converter = new ProximiioDatabase.Converter();
    final Amenity _item = new Amenity();
    // Columns are found by name, so all seven must be present in the cursor or
    // getColumnIndexOrThrow fails.
    _item.setId(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "id")));
    final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
    _item.setCategoryId(_cursor.isNull(_cursorIndexOfCategoryId) ? null : _cursor.getString(_cursorIndexOfCategoryId));
    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
    // The JSON text is turned back into the i18n map; a NULL column is passed to toStringMap as
    // null.
    _item.setTitleI18n(__converter.toStringMap(_cursor.isNull(_cursorIndexOfTitle) ? null : _cursor.getString(_cursorIndexOfTitle)));
    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
    _item.setDescriptionI18n(__converter.toStringMap(_cursor.isNull(_cursorIndexOfDescription) ? null : _cursor.getString(_cursorIndexOfDescription)));
    final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
    _item.setIcon(_cursor.isNull(_cursorIndexOfIcon) ? null : _cursor.getString(_cursorIndexOfIcon));
    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
    _item.setCreatedAt(_cursor.isNull(_cursorIndexOfCreatedAt) ? null : _cursor.getString(_cursorIndexOfCreatedAt));
    final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
    _item.setUpdatedAt(_cursor.isNull(_cursorIndexOfUpdatedAt) ? null : _cursor.getString(_cursorIndexOfUpdatedAt));
    return _item;
  }

  // Relation amenity.category_id -> amenity_category.id: fills the map's values for its keys.
  static void __fetchRelationshipamenityCategoryAsioPrinedexMapboxDataModelAmenityCategory(final RoomDatabase __db,
      final HashMap<String, AmenityCategory> _map) {
    // No query when no amenity has a category id, which also avoids an empty IN list.
    if (_map.isEmpty()) {
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM `amenity_category` WHERE `id` IN (");
    // One placeholder per distinct id: amenities with categories c1, c1 and c2 give a two-key map
    // and IN (?,?).
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The pooled query is sized for exactly the number of bound ids and released in finally.
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _inputSize);
    int _argIndex = 1;
    // Keys bind in keySet order, matching the placeholders; the reader below never adds a null
    // key, as it skips null category ids.
    for (String _item : _map.keySet()) {
      _stmt.bindString(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      while (_cursor.moveToNext()) {
        final AmenityCategory _item_1 = AmenityCategoryDao_Impl.__entityCursorConverter_ioPrinedexMapboxDataModelAmenityCategory(_cursor);
        // Only requested ids are filled; ids with no category row keep their null value.
        if (_map.containsKey(_item_1.getId())) {
          _map.put(_item_1.getId(), _item_1);
        }
      }
    } finally {
      _cursor.close();
      _stmt.release();
    }
  }

  // Builds AmenityWithAmenityCategory rows from a cursor over amenity, loading their categories.
  static List<AmenityWithAmenityCategory> __readAmenityWithAmenityCategory(final RoomDatabase __db, final Cursor _cursor) {
    // Amenities are collected first so all their categories load in one query rather than one per
    // amenity.
    final List<Amenity> _amenities = new ArrayList<Amenity>(_cursor.getCount());
    final HashMap<String, AmenityCategory> _collectionCategory = new HashMap<String, AmenityCategory>();
    while (_cursor.moveToNext()) {
      final Amenity _amenity = __entityCursorConverter_ioPrinedexMapboxDataModelAmenity(_cursor);
      if (_amenity.getCategoryId() != null) {
        // A null value marks the id as wanted; repeated ids collapse into one key.
        _collectionCategory.put(_amenity.getCategoryId(), null);
      }
      _amenities.add(_amenity);
    }
    // Fills the map in place, so the lookups below see the loaded categories.
    __fetchRelationshipamenityCategoryAsioPrinedexMapboxDataModelAmenityCategory(__db, _collectionCategory);
    final List<AmenityWithAmenityCategory> _result = new ArrayList<AmenityWithAmenityCategory>(_amenities.size());
    for (Amenity _amenity : _amenities) {
      // An amenity with no category id, or whose category row is missing, is paired with null.
      final AmenityCategory _tmpCategory = _amenity.getCategoryId() == null ? null : _collectionCategory.get(_amenity.getCategoryId());
      _result.add(new AmenityWithAmenityCategory(_amenity, _tmpCategory));
    }
    return _result;
  }

  @Override
  public List<Amenity> getAll() {
    final String _sql = "SELECT * FROM amenity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Amenity> _result = new ArrayList<Amenity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(__entityCursorConverter_ioPrinedexMapboxDataModelAmenity(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<AmenityWithAmenityCategory>> getAllWithCategoryLiveData() {
    final String _sql = "SELECT * FROM amenity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // @Transaction: the amenities and their categories are read in one transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"amenity_category","amenity"}, true, new Callable<List<AmenityWithAmenityCategory>>() {
      @Override
      public List<AmenityWithAmenityCategory> call() throws Exception {
        // The amenity read and the category read share this transaction; it is marked successful
        // only after both finish, and endTransaction runs in finally.
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final List<AmenityWithAmenityCategory> _result = __readAmenityWithAmenityCategory(__db, _cursor);
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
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
  public void insertOrUpdateAll(final List<Amenity> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One transaction for the whole list: an exception in any row skips setTransactionSuccessful
      // and keeps none.
      __insertionAdapterOfAmenity.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released after it ends in finally, even when the delete
    // fails.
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
    // Deletes every amenity whose id is not listed; an empty list removes all rows and a null
    // element removes none, as NOT IN with NULL is never true.
    _stringBuilder.append("DELETE FROM amenity WHERE id NOT IN (");
    final int _inputSize = idList.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled on each call since the number of placeholders follows idList.size().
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
    // Empty: the Converter is instantiated inline in bind and in the row reader.
    return Collections.emptyList();
  }
}
