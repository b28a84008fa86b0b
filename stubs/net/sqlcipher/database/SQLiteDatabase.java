// Stand-in for SQLCipher's database (its native library can't load here): hands on to Android's own SQLite, so the
// data is stored unencrypted and keys are not checked.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.MatrixCursor;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Hands each call on to the wrapped Android database, rethrowing its SQLite errors from execSQL,
 * the queries and compiling as this package's exception types.
 */
public class SQLiteDatabase {
    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public interface CursorFactory {
    }

    /**
     * Empty here; SQLCipher loads its native libraries on this call.
     */
    public static void loadLibs(Context context) {
    }

    public static byte[] getBytes(char[] data) {
        ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(data));
        return Arrays.copyOf(bytes.array(), bytes.limit());
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.of(e);
        }
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] args) {
        if (sql.trim().toLowerCase().startsWith("pragma cipher_migrate")) {
            // Nothing is encrypted, so there is nothing to migrate: SQLCipher answers 0 for success.
            MatrixCursor result = new MatrixCursor(new String[] {"cipher_migrate"});
            result.addRow(new Object[] {0});
            return new SQLiteCursor(result);
        }
        try {
            return new SQLiteCursor(db.rawQuery(sql, args));
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.of(e);
        }
    }

    public net.sqlcipher.Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                                      String groupBy, String having, String orderBy) {
        try {
            return new SQLiteCursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.of(e);
        }
    }

    public SQLiteStatement compileStatement(String sql) {
        try {
            return new SQLiteStatement(db.compileStatement(sql));
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.of(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereClause == null ? null : whereArgs);
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        return db.replace(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public void setLockingEnabled(boolean enabled) {
    }

    /**
     * Ignored here; SQLCipher rekeys the database with the new password.
     */
    public void changePassword(String password) {
    }

    public void close() {
        db.close();
    }
}
