/*
 * Describes a route request: an optional start, a required destination, an ordered list of
 * waypoints and the avoidance options. The Builder collects these, checks that each feature it is
 * given has Point geometry and, inside a campus, a level, and converts it to a Mapbox Feature.
 * build() then fails when there is no destination. getUpdatedConfig gives the request for
 * continuing from a new start after some waypoints are done, and getWaypointById searches the
 * features of every waypoint.
 */
package io.prinedex.mapbox.library

import com.google.gson.annotations.SerializedName
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import io.prinedex.mapbox.data.model.Feature as PrinedexIOFeature

data class RouteConfiguration(
    @SerializedName("start")
    val start: Feature?,

    @SerializedName("destination")
    val destination: Feature,

    @SerializedName("waypointList")
    val waypointList: List<Waypoint>,

    @SerializedName("wayfindingOptions")
    val wayfindingOptions: WayfindingOptions
) {

    /**
     * Drops the first waypointsCompleted waypoints: 3 waypoints with 1 done leave the last 2. A
     * count above the list size throws.
     */
    fun getUpdatedConfig(start: Feature, waypointsCompleted: Int): RouteConfiguration {
        return RouteConfiguration(
            start,
            this.destination,
            this.waypointList.subList(waypointsCompleted, this.waypointList.size),
            this.wayfindingOptions
        )
    }

    /**
     * Flattens each waypoint into its features and returns the first one with a matching id, or
     * null. Any Waypoint type other than the two below throws.
     */
    internal fun getWaypointById(id: String): PrinedexIOFeature? {
        val featureList = this.waypointList.map { waypoint ->
            when (waypoint) {
                is RouteConfiguration.SimpleWaypoint -> listOf(waypoint.feature)
                is RouteConfiguration.VariableWaypoint -> waypoint.features
                else -> throw IllegalStateException("Unsupported waypoint subclass!")
            }
        }.flatten()

        return featureList.find { it.id == id }
    }

    class Builder {

        private var avoidBarriers: Boolean = false
        private var avoidElevators: Boolean = false
        private var avoidEscalators: Boolean = false
        private var avoidNarrowPaths: Boolean = false
        private var avoidRamps: Boolean = false
        private var avoidRevolvingDoors: Boolean = false
        private var avoidStaircases: Boolean = false
        private var avoidTicketGates: Boolean = false
        private var destination: Feature? = null
        private var start: Feature? = null
        private val waypointList = mutableListOf<Waypoint>()
        private var pathFixThreshold: Double = 1.0

        /**
         * Throws IllegalStateException without a destination; after that check, the !! cannot
         * fail.
         */
        fun build(): RouteConfiguration {
            validateMinimalConfiguration()

            return RouteConfiguration(
                this.start,
                this.destination!!,
                this.waypointList,
                WayfindingOptions(
                    this.avoidBarriers,
                    this.avoidElevators,
                    this.avoidEscalators,
                    this.avoidNarrowPaths,
                    this.avoidRamps,
                    this.avoidRevolvingDoors,
                    this.avoidStaircases,
                    this.avoidTicketGates,
                    this.pathFixThreshold
                )
            )
        }

        fun setAvoidBarriers(value: Boolean): Builder {
            this.avoidBarriers = value
            return this
        }

        fun setAvoidElevators(value: Boolean): Builder {
            this.avoidElevators = value
            return this
        }

        fun setAvoidEscalators(value: Boolean): Builder {
            this.avoidEscalators = value
            return this
        }

        fun setAvoidNarrowPaths(value: Boolean): Builder {
            this.avoidNarrowPaths = value
            return this
        }

        fun setAvoidRamps(value: Boolean): Builder {
            this.avoidRamps = value
            return this
        }

        fun setAvoidRevolvingDoors(value: Boolean): Builder {
            this.avoidRevolvingDoors = value
            return this
        }

        fun setAvoidStaircases(value: Boolean): Builder {
            this.avoidStaircases = value
            return this
        }

        fun setAvoidTicketGates(value: Boolean): Builder {
            this.avoidTicketGates = value
            return this
        }

        fun setPathFixThreshold(threshold: Double): Builder {
            this.pathFixThreshold = threshold
            return this
        }

        /**
         * Rejects features without Point geometry, and campus features without a level, before
         * converting them.
         */
        fun setStart(feature: PrinedexIOFeature): Builder {
            validateFeatureForNavigation(feature)
            this.start = feature.toMapboxFeature()
            return this
        }

        /**
         * JvmOverloads gives Java callers the versions without a level. The level is stored as a
         * "level" number property, defaulting to 0, and these coordinates skip the feature
         * validation.
         */
        @JvmOverloads
        fun setStart(latitude: Double, longitude: Double, level: Int = 0): Builder {
            this.start = Feature.fromGeometry(Point.fromLngLat(longitude, latitude))
                .apply {
                    addNumberProperty("level", level)
                }

            return this
        }

        fun setDestination(feature: PrinedexIOFeature): Builder {
            validateFeatureForNavigation(feature)
            this.destination = feature.toMapboxFeature()
            return this
        }

        @JvmOverloads
        fun setDestination(latitude: Double, longitude: Double, title: String? = null, level: Int = 0): Builder {
            this.destination = Feature.fromGeometry(Point.fromLngLat(longitude, latitude))
                .apply {
                    addNumberProperty("level", level)
                    addStringProperty("title", title)
                }

            return this
        }

        fun addWaypoints(vararg waypoints: Waypoint): Builder {
            this.waypointList.addAll(waypoints)
            return this
        }

        private fun validateMinimalConfiguration() {
            if (this.destination == null) {
                throw IllegalStateException("Destination must be defined!")
            }
        }

        private fun validateFeatureForNavigation(feature: PrinedexIOFeature) {
            when (feature.featureGeometry) {
                is Point -> Unit
                else -> throw IllegalStateException("Feature must have point geometry!")
            }

            // A feature with a campusId needs either level or levels.
            if (feature.campusId != null && feature.level == null && feature.levels == null) {
                throw IllegalStateException("Feature does not have level specified! Features inside " +
                        "campus must have level specified!")
            }
        }
    }

    /**
     * Marker type; getWaypointById handles only SimpleWaypoint and VariableWaypoint.
     */
    interface Waypoint

    class SimpleWaypoint(val feature: PrinedexIOFeature) : Waypoint {
        init {
            when (this.feature.featureGeometry) {
                is Point -> Unit
                else -> throw IllegalStateException("Waypoint must have geometry of Point!")
            }
        }
    }

    /**
     * Every feature must be a Point, checked at construction; an empty list passes.
     */
    class VariableWaypoint(val features: List<PrinedexIOFeature>) : Waypoint {
        init {
            this.features.forEach { feature ->
                when (feature.featureGeometry) {
                    is Point -> Unit
                    else -> throw IllegalStateException("Waypoint must have geometry of Point!")
                }
            }
        }
    }
}
