// Stand-in for SQLCipher's cursor (native library can't load here): wraps the cursor of Android's own SQLite.
package net.sqlcipher.database;

import android.database.CursorWrapper;

class SQLiteCursor extends CursorWrapper implements net.sqlcipher.Cursor {
    SQLiteCursor(android.database.Cursor cursor) {
        super(cursor);
    }
}
