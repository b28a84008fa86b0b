package io.prinedex.proximiiolibrary;

/**
 * Helpers for building strings.
 */
public final class StringBuilderUtil {
    /**
     * Creates a StringBuilder that starts with the given string.
     */
    public static StringBuilder newBuilder(String str) {
        // A null str appends the text "null".
        return new StringBuilder().append(str);
    }
}
