// Stand-in for SQLCipher's SQLiteConstraintException (native library can't load here).
package net.sqlcipher.database;

public class SQLiteConstraintException extends SQLiteException {
    public SQLiteConstraintException(String message, Throwable cause) {
        super(message, cause);
    }
}
