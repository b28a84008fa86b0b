/*
 * Keeps a loaded Mapbox style in step with venue data. Feature lists go into the GeoJSON source
 * "main", amenity icons become style images, and floor lists go to a RasterFloorPlanManager.
 * Layers fed by the "main" or "route" sources are collected once, at construction. Each feature
 * update or level change then reapplies the current level to those layers and to the floor plan
 * manager. The style must already hold a GeoJSON source with id "main", or the cast fails during
 * construction.
 */
package io.prinedex.mapbox.library

import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.layers.getSourceId
import com.mapbox.mapboxsdk.style.layers.updateLevel
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

import io.prinedex.mapbox.data.model.Amenity
import io.prinedex.mapbox.data.model.Floor

class MapboxManager(private val loadedMapStyle: Style) {

    private val SOURCE_MAIN = "main"
    private val SOURCE_ROUTE = "route"

    /**
     * Fixed at construction, so layers added to the style later are not level-filtered.
     */
    private val layers = mutableListOf<Layer>()

    private var level = 0

    private val rasterFloorPlanManager = RasterFloorPlanManager(loadedMapStyle)

    private val source: GeoJsonSource = loadedMapStyle.getSource(SOURCE_MAIN) as GeoJsonSource

    init {
        loadedMapStyle.layers.forEach {
            if (it.getSourceId() == SOURCE_MAIN || it.getSourceId() == SOURCE_ROUTE) {
                layers.add(it)
            }
        }
        // Passes the id of the first collected layer, or null if none matched, as the floor plan
        // manager's base layer.
        rasterFloorPlanManager.updateBaseLayer(layers.firstOrNull()?.id)
    }

    fun updateFeatures(featureList: List<Feature>) {
        source.setGeoJson(FeatureCollection.fromFeatures(featureList))
        // Reapplies the current level after the data is replaced.
        updateLayerFilter()
    }

    fun updateAmenities(amenityList: List<Amenity>) {
        amenityList.forEach { amenity ->
            amenity.icon?.let {
                if (it.isNotEmpty()) {
                    // Icon is a data URI; the base64 image data follows the comma
                    val iconByteArray: List<String> = it.split(",")
                    // Takes the part after the first comma; an icon string with no comma makes
                    // index 1 throw.
                    val imageByteArray = Base64.decode(iconByteArray[1], Base64.DEFAULT)
                    val decodedImage = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.size)
                    decodedImage.density = decodedImage.density / 2
                    // Registers the image under the amenity id, which must be non-null or this
                    // throws.
                    loadedMapStyle.addImage(amenity.id!!, decodedImage)
                }
            }
        }
    }

    fun updateFloors(floorList: List<Floor>) {
        Log.d("MapboxManager", "floors updating $floorList")
        rasterFloorPlanManager.updateData(floorList)
    }

    fun updateDisplayLevel(newLevel: Int) {
        level = newLevel
        updateLayerFilter()
    }

    fun setFloorPlanVisibility(visible: Boolean) {
        rasterFloorPlanManager.floorPlanVisible = visible
    }

    private fun updateLayerFilter() {
        layers.forEach {
            it.updateLevel(level)
        }
        // Keeps the raster floor plan on the same level as the vector layers.
        rasterFloorPlanManager.displayLevel = level
    }
}
