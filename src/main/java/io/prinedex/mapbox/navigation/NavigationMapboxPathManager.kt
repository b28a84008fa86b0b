package io.prinedex.mapbox.navigation

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

/**
 * Manages drawing of the navigation path on the Mapbox map
 */
internal class NavigationMapboxPathManager {
    var mapboxMap: MapboxMap? = null
        set(value) {
            // Setting the map redraws right away, so a path set earlier is shown once a map is
            // attached.
            field = value
            this.redrawMapbox()
        }

    //Source ID name alias
    private val SOURCE_ID_ROUTE = "route"

    //Completed part of the route path
    private var completedPathList: List<Feature> = listOf()
    //Remaining part of the route path
    private var remainingPathList: List<Feature> = listOf()


    fun update(completedPathList: List<Feature>, remainingPathList: List<Feature>) {
        this.completedPathList = completedPathList
        this.remainingPathList = remainingPathList

        // The features are changed in place; a feature moved back to the remaining list loses its
        // completed flag.
        completedPathList.forEach { feature -> feature.addBooleanProperty("completed", true) }
        remainingPathList.forEach { feature -> feature.removeProperty("completed") }

        this.redrawMapbox()
    }

    private fun redrawMapbox() {
        this.mapboxMap?.getStyle { style ->
            val allFeatures = mutableListOf<Feature>()
            allFeatures.addAll(this.completedPathList)
            allFeatures.addAll(this.remainingPathList)

            //Adds start and end points of the whole path
            val firstPoint = allFeatures.firstOrNull()?.geometry()
            // The start and end markers come from the first coordinate of the first feature and
            // the last coordinate of the last one. This cast assumes LineString geometry and
            // throws for any other geometry type.
            val start: Point? = (firstPoint as LineString?)
                    ?.coordinates()
                    ?.firstOrNull()
            val lastFeature = allFeatures.lastOrNull()?.geometry()
            val end: Point? = (lastFeature as LineString?)
                    ?.coordinates()
                    ?.lastOrNull()

            // No markers are added when the path is empty, so the source then gets an empty
            // collection.
            if (start != null && end != null) {
                //Building start point
                allFeatures.add(Feature.fromGeometry(start))
                //Building end point
                allFeatures.add(Feature.fromGeometry(end))
            }

            //Gets geojson to update source and draw lines
            (style.getSource(this.SOURCE_ID_ROUTE) as GeoJsonSource?)?.setGeoJson(
                    FeatureCollection.fromFeatures(allFeatures)
            )
        }
    }

}
