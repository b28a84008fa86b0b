/*
 * Reads and writes feature rows in the Room database. Whole lists are inserted or replaced by id,
 * rows can be listed plainly or observed together with their linked amenity, and the table can be
 * cleared fully or trimmed to a set of ids to keep. Every query and write runs on the RoomDatabase
 * handed to the constructor, and one converter instance turns geometry and properties to and from
 * the text stored in their columns. The observed list is built in two steps inside one
 * transaction: feature rows are read first while each distinct amenity_id is collected, then one
 * IN query loads those amenities, and they are matched back to the features by position.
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

import com.google.gson.JsonObject;
import com.mapbox.geojson.Geometry;

import io.prinedex.mapbox.data.model.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FeatureDao_Impl implements FeatureDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Feature> __insertionAdapterOfFeature;

  // Shared by the insert binding and the cursor reader, so geometry and properties are written and
  // read back with the same conversion.
  private final ProximiioDatabase.Converter __converter = new ProximiioDatabase.Converter();

  // Built once around a fixed DELETE; deleteAll() borrows its compiled statement and hands it
  // back, so repeated clears reuse one statement.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public FeatureDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds a Feature to the five placeholders in column order. id is bound with no null check, so
    // it must be non-null, while type, geometry text, properties text and amenity_id become SQL
    // NULL when absent. With OR REPLACE, a feature whose id is already stored replaces that row.
    this.__insertionAdapterOfFeature = new EntityInsertionAdapter<Feature>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `feature` (`id`,`type`,`geometry`,`properties`,`amenity_id`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Feature value) {
        stmt.bindString(1, value.getId());
        if (value.getFeatureType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFeatureType());
        }
        // Geometry is stored as the converter's text form, and a null result is written as NULL
        // rather than passed to bindString.
        final String _tmp = __converter.fromGeometry(value.getFeatureGeometry());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        final String _tmp_1 = __converter.jsonObjectToString(value.getFeatureProperties());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        if (value.getAmenityId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAmenityId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM feature";
        return _query;
      }
    };
  }

  // Maps the cursor's current row to a Feature, looking each column up by name so it works for any
  // SELECT * over feature. A missing column throws instead of reading the wrong index, and
  // nullable text columns are checked with isNull before they are read.
  private Feature __entityCursorConverter_ioPrinedexMapboxDataModelFeature(Cursor _cursor) {
    final String _tmpId = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "id"));
    final int _cursorIndexOfFeatureType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
    final String _tmpFeatureType = _cursor.isNull(_cursorIndexOfFeatureType) ? null : _cursor.getString(_cursorIndexOfFeatureType);
    final int _cursorIndexOfFeatureGeometry = CursorUtil.getColumnIndexOrThrow(_cursor, "geometry");
    final Geometry _tmpFeatureGeometry = __converter.toGeometry(_cursor.isNull(_cursorIndexOfFeatureGeometry) ? null : _cursor.getString(_cursorIndexOfFeatureGeometry));
    final int _cursorIndexOfFeatureProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "properties");
    final JsonObject _tmpFeatureProperties = __converter.jsonObjectToString(_cursor.isNull(_cursorIndexOfFeatureProperties) ? null : _cursor.getString(_cursorIndexOfFeatureProperties));
    // The amenity itself is not a column; it is filled in through the relation.
    return new Feature(_tmpId, null, _tmpFeatureType, _tmpFeatureGeometry, _tmpFeatureProperties);
  }

  // Relation feature.amenity_id -> amenity.id (with the amenity's own category relation).
  private void __fetchRelationshipamenityAsioPrinedexMapboxDataDatabaseAmenityWithAmenityCategory(
      final HashMap<String, AmenityWithAmenityCategory> _map) {
    // With no amenity ids to load, the IN list would be empty, so the query is skipped and the map
    // is left as given.
    if (_map.isEmpty()) {
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // One placeholder per distinct key: three features pointing at amenities a, a and b give a map
    // with keys a and b, so the SQL ends in IN (?,?).
    _stringBuilder.append("SELECT * FROM `amenity` WHERE `id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _inputSize);
    int _argIndex = 1;
    // Keys are bound in the map's iteration order; any order works because results are matched
    // back by id, not by position.
    for (String _item : _map.keySet()) {
      _stmt.bindString(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // Each loaded amenity replaces the null placeholder under its own id. Ids with no amenity
      // row stay mapped to null, so those features end up with a null amenity.
      for (AmenityWithAmenityCategory _item_1 : AmenityDao_Impl.__readAmenityWithAmenityCategory(__db, _cursor)) {
        _map.put(_item_1.getAmenity().getId(), _item_1);
      }
    } finally {
      _cursor.close();
      _stmt.release();
    }
  }

  @Override
  public List<Feature> getAll() {
    // Plain rows only: no relation is loaded here, so the amenity slot of each Feature stays null.
    final String _sql = "SELECT * FROM feature";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room's guard against running this blocking query inside a suspending transaction; it is
    // checked before the cursor is opened.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The cursor's row count sizes the list up front, so it does not resize while it fills.
      final List<Feature> _result = new ArrayList<Feature>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(__entityCursorConverter_ioPrinedexMapboxDataModelFeature(_cursor));
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query happen even if reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<ProximiioFeatureWithAmenity>> getAllWithAmenityLiveData() {
    final String _sql = "SELECT * FROM feature";
    // Acquired once and reused on every recomputation of the LiveData, so it is not released
    // inside call().
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // @Transaction: features, amenities and categories are read in one transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"amenity_category","amenity","feature"}, true, new Callable<List<ProximiioFeatureWithAmenity>>() {
      @Override
      public List<ProximiioFeatureWithAmenity> call() throws Exception {
        // The transaction keeps the feature read and the amenity read consistent with each other;
        // without it, a write between the two could pair features with amenities from a later
        // state.
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            // Looked up once before the loop, because amenity_id is read on every row but the row
            // converter does not read it.
            final int _cursorIndexOfAmenityId = CursorUtil.getColumnIndexOrThrow(_cursor, "amenity_id");
            final List<Feature> _features = new ArrayList<Feature>(_cursor.getCount());
            // Runs parallel to _features and holds null for rows without an amenity, so index i in
            // both lists refers to the same row.
            final List<String> _amenityIds = new ArrayList<String>(_cursor.getCount());
            final HashMap<String, AmenityWithAmenityCategory> _collectionAmenity = new HashMap<String, AmenityWithAmenityCategory>();
            while(_cursor.moveToNext()) {
              _features.add(__entityCursorConverter_ioPrinedexMapboxDataModelFeature(_cursor));
              final String _tmpKey = _cursor.isNull(_cursorIndexOfAmenityId) ? null : _cursor.getString(_cursorIndexOfAmenityId);
              _amenityIds.add(_tmpKey);
              if (_tmpKey != null) {
                // Only the key is recorded for now; the relation fetch fills in the value, and
                // repeated ids collapse into one map entry.
                _collectionAmenity.put(_tmpKey, null);
              }
            }
            __fetchRelationshipamenityAsioPrinedexMapboxDataDatabaseAmenityWithAmenityCategory(_collectionAmenity);
            final List<ProximiioFeatureWithAmenity> _result = new ArrayList<ProximiioFeatureWithAmenity>(_features.size());
            for (int _i = 0; _i < _features.size(); _i++) {
              final String _tmpKey_1 = _amenityIds.get(_i);
              // A null key skips the map lookup and gives a feature with no amenity.
              final AmenityWithAmenityCategory _tmpAmenity = _tmpKey_1 == null ? null : _collectionAmenity.get(_tmpKey_1);
              _result.add(new ProximiioFeatureWithAmenity(_features.get(_i), _tmpAmenity));
            }
            // Marked successful only after the full result is built; an exception before this
            // point ends the transaction without committing it.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      // The query is shared by every recomputation, so it is released only when this callable is
      // finalized and not after each call.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public void insertOrUpdateAll(final List<Feature> list) {
    // All rows are inserted in one transaction, so if binding or inserting any feature throws,
    // none of the list is kept.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFeature.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in the finally block after it ends, so the
    // shared statement is returned whether or not the delete succeeds.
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
    // Keeps only the listed ids: every feature whose id is not in idList is deleted. An empty list
    // produces NOT IN (), which SQLite treats as true for every row, so the whole table is
    // emptied.
    _stringBuilder.append("DELETE FROM feature WHERE id NOT IN (");
    final int _inputSize = idList.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled fresh on each call because the placeholder count follows the list size; unlike the
    // shared delete statement, it is not pooled.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : idList) {
      _stmt.bindString(_argIndex, _item);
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

  // No converter classes are declared as required; the converter this DAO uses is created in its
  // own field.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
