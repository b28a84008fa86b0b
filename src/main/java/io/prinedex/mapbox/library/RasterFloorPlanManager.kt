/*
 * Keeps a map style's raster floor-plan images in step with a floor list, the displayed level and
 * a visibility flag. Any change to the data, the level or the flag runs update(), which removes
 * every source and layer this instance added before and then builds one ImageSource with a
 * RasterLayer for each usable floor on the current level. The new layers reach the style only
 * through updateLayerPlacement, which inserts them below the base layer. While no base layer id
 * has been given, the layers are built and tracked but never inserted.
 */
package io.prinedex.mapbox.library

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngQuad
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.RasterLayer
import com.mapbox.mapboxsdk.style.sources.ImageSource
import com.mapbox.mapboxsdk.style.sources.Source

import io.prinedex.mapbox.data.model.Anchor
import io.prinedex.mapbox.data.model.Floor
import io.prinedex.mapbox.util.Constants

import java.net.URI

internal class RasterFloorPlanManager(
    private val style: Style
) {
    private var baseLayerId: String? = null
    /**
     * The setter rebuilds only on a real change, so assigning the current level again does
     * nothing.
     */
    var displayLevel: Int = 0
        set(value) {
            if (field != value) {
                field = value
                update()
            }
        }

    /**
     * Unlike displayLevel, every assignment rebuilds, even when the value is unchanged.
     */
    var floorPlanVisible: Boolean = true
        set(value) {
            field = value
            update()
        }

    /**
     * Records exactly what this instance put into the style, so the next rebuild can remove it
     * without touching other sources or layers.
     */
    private val sourceList = mutableListOf<Source>()
    private val layerList = mutableListOf<RasterLayer>()
    private var floorList: List<Floor> = emptyList()

    fun updateData(floorList: List<Floor>) {
        this.floorList = floorList
        update()
    }

    fun updateBaseLayer(baseLayerId: String?) {
        this.baseLayerId = baseLayerId
        updateLayerPlacement()
    }

    private fun update() {
        layerList.forEach { layer ->
            style.removeLayer(layer)
        }
        layerList.clear()

        sourceList.forEach { source ->
            if (style.getSource(source.id) != null) {
                style.removeSource(source)
            }
        }
        sourceList.clear()

        // When hidden, the teardown above still runs, so the style is left with no floor-plan
        // layers at all.
        if (!floorPlanVisible) return

        val levelFloorList: List<Floor> = floorList.filter { it.level == displayLevel }

        for (floor in levelFloorList) {
            // anchorsToLatLngQuad reads anchors 0 to 3, so a floor without an image URL or without
            // exactly four anchors is skipped rather than drawn.
            if (floor.floorplanImageUrl == null || floor.anchors == null || floor.anchors!!.size != 4) {
                continue
            }
            // Source and layer ids are the constant prefix plus the floor id, so each floor on the
            // level gets its own pair.
            val sourceId = Constants.SOURCE_RASTER_FLOORPLAN + floor.id
            val latLngQuad = anchorsToLatLngQuad(floor.anchors!!)
            val source = ImageSource(
                sourceId,
                latLngQuad,
                URI.create(floor.floorplanImageUrl!!)
            )
            sourceList.add(source)
            style.addSource(source)

            val layerId = Constants.LAYER_RASTER_FLOORPLAN + floor.id
            val layer = RasterLayer(layerId, sourceId)
            layerList.add(layer)

        }

        updateLayerPlacement()
    }

    private fun updateLayerPlacement() {
        // A layer is removed before it is added below the base layer, so a layer that is already
        // placed is moved rather than added a second time; on the first pass the removal finds
        // nothing.
        baseLayerId?.let {
            layerList.forEach { layer ->
                style.removeLayer(layer)
                style.addLayerBelow(layer, it)
            }
        }
    }

    /**
     * Anchors are read as top-left, top-right, bottom-left, bottom-right, and then reordered into
     * the quad's clockwise order (top-left, top-right, bottom-right, bottom-left). A null lat or
     * lng throws.
     */
    private fun anchorsToLatLngQuad(anchors: List<Anchor>): LatLngQuad {
        val topLeftLatLng = LatLng(anchors[0].lat!!, anchors[0].lng!!)
        val topRightLatLng = LatLng(anchors[1].lat!!, anchors[1].lng!!)
        val bottomRightLatLng = LatLng(anchors[3].lat!!, anchors[3].lng!!)
        val bottomLeftLatLng = LatLng(anchors[2].lat!!, anchors[2].lng!!)
        return LatLngQuad(topLeftLatLng, topRightLatLng, bottomRightLatLng, bottomLeftLatLng)
    }
}
