// Stand-in for SQLCipher's compiled statement (native library can't load here): hands on to Android's own SQLite.
package net.sqlcipher.database;

/**
 * Binds and runs through the wrapped Android statement, rethrowing its SQLite errors as this
 * package's exception types.
 */
public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        statement.bindDouble(index, value);
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }

    public void execute() {
        try {
            statement.execute();
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.of(e);
        }
    }

    public long executeInsert() {
        try {
            return statement.executeInsert();
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.of(e);
        }
    }

    public void close() {
        statement.close();
    }
}
