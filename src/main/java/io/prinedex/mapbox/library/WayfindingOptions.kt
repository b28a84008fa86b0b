/*
 * Holds route preferences: eight avoid flags for kinds of passage and a pathFixDistance. Every
 * property is mutable, so it can change after construction. Each Gson name matches its property
 * name.
 */
package io.prinedex.mapbox.library

import com.google.gson.annotations.SerializedName

class WayfindingOptions(
        @SerializedName("avoidBarriers") var avoidBarriers: Boolean,
        @SerializedName("avoidElevators") var avoidElevators: Boolean,
        @SerializedName("avoidEscalators") var avoidEscalators: Boolean,
        @SerializedName("avoidNarrowPaths") var avoidNarrowPaths: Boolean,
        @SerializedName("avoidRamps") var avoidRamps: Boolean,
        @SerializedName("avoidRevolvingDoors") var avoidRevolvingDoors: Boolean,
        @SerializedName("avoidStaircases") var avoidStaircases: Boolean,
        @SerializedName("avoidTicketGates") var avoidTicketGates: Boolean,
        @SerializedName("pathFixDistance") var pathFixDistance: Double
)
