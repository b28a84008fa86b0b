package io.prinedex.mapbox.data.repository

/**
 * Naturally sort strings in reversed/reverse/descending order.
 */
internal class ReverseStringOrder : Comparator<String?> {
    override fun compare(first: String?, second: String?): Int {
        // Swapping the arguments reverses the natural order, so "b" sorts before "a";
        // compareValues places null before any string, so nulls end up last.
        return compareValues(second, first)
    }
}
