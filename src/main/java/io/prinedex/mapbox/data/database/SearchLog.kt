/*
 * Defines a search record that Room stores in search_log_table and Gson serializes under the
 * annotated names. Each new instance stamps its own UTC creation time, and the inputs map is left
 * out of the table, so it exists only in serialized output.
 */
package io.prinedex.mapbox.data.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

@Entity(tableName = "search_log_table")
data class SearchLog(
    @SerializedName("queryType")
    @ColumnInfo(name = "queryType")
    var queryType: String = ""
,
    @Ignore
    @SerializedName("inputs")
    var inputs: HashMap<String, String> = HashMap()
,
    @SerializedName("resultsFound")
    @ColumnInfo(name = "resultsFound")
    var resultsFound: Int = -1
) {

    @PrimaryKey(autoGenerate = true)
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("createdAt")
    @ColumnInfo(name = "created_at")
    var createdAt: String

    /**
     * The timestamp is fixed-width and always in UTC, so comparing the strings orders rows by
     * time, which the created_at sort depends on.
     */
    init {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.UK)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        createdAt = sdf.format(Date()) + "Z" // creation time in UTC (Zulu)
    }
}
