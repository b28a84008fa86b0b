// Stand-in for SQLCipher's cursor type (SQLCipher's native library can't load here): the plain Android cursor.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
