/*
 * Defines a wayfinding record for Room's wayfinding_log_table and for Gson output. It holds the
 * route start and destination, the avoidance options chosen, whether a path was found or the route
 * was rerouted, and the route points. Each new instance stamps its own UTC creation time.
 */
package io.prinedex.mapbox.data.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Both coordinate arrays are marked Ignore, so they stay out of the table and appear only in
 * serialized output; each defaults to 0.0, 0.0. Segment and destination fields may be null.
 * foundPath defaults to true and every avoid option defaults to false. rerouted and the route list
 * have no default and must always be passed. The route is a list of number arrays kept in the
 * route column.
 */
@Entity(tableName = "wayfinding_log_table")
class WayfindingLog(
        @Ignore
        @SerializedName("startLngLat")
        @ColumnInfo(name = "start_lng_lat")
        val startLngLat: Array<Double> = arrayOf(0.0, 0.0)
,
        @SerializedName("startLevel")
        @ColumnInfo(name = "start_level")
        val startLevel: Int = 0
,
        @SerializedName("startSegmentId")
        @ColumnInfo(name = "start_segment_id")
        val startSegmentId: String?
,
        @SerializedName("startSegmentName")
        @ColumnInfo(name = "start_segment_name")
        val startSegmentName: String?
,
        @SerializedName("destinationFeatureId")
        @ColumnInfo(name = "destination_feature_id")
        val destinationFeatureId: String?
,
        @SerializedName("destinationName")
        @ColumnInfo(name = "destination_name")
        val destinationName: String?
,
        @Ignore
        @SerializedName("destinationLngLat")
        @ColumnInfo(name = "destination_lng_lat")
        val destinationLngLat: Array<Double> = arrayOf(0.0, 0.0)
,
        @SerializedName("destinationLevel")
        @ColumnInfo(name = "destination_level")
        val destinationLevel: Int = 0
,
        @SerializedName("foundPath")
        @ColumnInfo(name = "found_path")
        val foundPath: Boolean = true
,
        @SerializedName("optionAvoidBarrier")
        @ColumnInfo(name = "option_avoid_barrier")
        val optionAvoidBarrier: Boolean = false
,
        @SerializedName("optionAvoidElevators")
        @ColumnInfo(name = "option_avoid_elevators")
        val optionAvoidElevators: Boolean = false
,
        @SerializedName("optionAvoidEscalators")
        @ColumnInfo(name = "option_avoid_escalators")
        val optionAvoidEscalators: Boolean = false
,
        @SerializedName("optionAvoidNarrowPaths")
        @ColumnInfo(name = "option_avoid_narrow_paths")
        val optionAvoidNarrowPaths: Boolean = false
,
        @SerializedName("optionAvoidRamps")
        @ColumnInfo(name = "option_avoid_ramps")
        val optionAvoidRamps: Boolean = false
,
        @SerializedName("optionAvoidStaircases")
        @ColumnInfo(name = "option_avoid_staircases")
        val optionAvoidStaircases: Boolean = false
,
        @SerializedName("optionAvoidTicketGates")
        @ColumnInfo(name = "option_avoid_ticket_gates")
        val optionAvoidTicketGates: Boolean = false
,
        @SerializedName("rerouted")
        @ColumnInfo(name = "rerouted")
        val rerouted: Boolean
,
        @SerializedName("route")
        @ColumnInfo(name = "route")
        val routeLngLatLevelList: List<Array<Number>>
) {

    // Leaving this at 0 lets Room assign the next id on insert; the DAO deletes rows by these ids.
    @PrimaryKey(autoGenerate = true)
    @SerializedName("id")
    var id: Int = 0

    // This is not a constructor parameter, so a new instance gets its value only from the init
    // block, though the property stays writable.
    @SerializedName("createdAt")
    @ColumnInfo(name = "created_at")
    var createdAt: String

    init {
        // Millisecond precision and a fixed locale keep the text fixed-width, so sorting the
        // created_at strings matches time order.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.UK)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        // The pattern has no zone designator, so Z is appended to mark the value as UTC.
        createdAt = sdf.format(Date()) + "Z"
    }
}
