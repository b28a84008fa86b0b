// Stand-in for SQLCipher's SQLiteException (native library can't load here).
package net.sqlcipher.database;

public class SQLiteException extends android.database.SQLException {
    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }

    /** Gives Android SQLite's exception as SQLCipher's own type, as callers catch that one. */
    static RuntimeException of(android.database.sqlite.SQLiteException e) {
        if (e instanceof android.database.sqlite.SQLiteConstraintException) {
            return new SQLiteConstraintException(e.getMessage(), e);
        }
        return new SQLiteException(e.getMessage(), e);
    }
}
