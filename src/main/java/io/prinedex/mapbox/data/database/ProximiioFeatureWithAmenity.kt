/*
 * Room fills this from a query: the feature row is embedded, and its amenity_id selects the
 * amenity with that id, together with the amenity's category.
 */
package io.prinedex.mapbox.data.database

import androidx.room.Embedded
import androidx.room.Relation

import io.prinedex.mapbox.data.model.Feature

/**
 * Single feature that has amenity attachment
 */
data class ProximiioFeatureWithAmenity (
    @Embedded val feature: Feature,
    @Relation(parentColumn = "amenity_id", entityColumn = "id")
    val amenity: AmenityWithAmenityCategory?
) {
    /**
     * Sets amenity on the held feature object itself, or null when no amenity matched, and returns
     * that same instance.
     */
    val transformedFeature: Feature
    get() {
        feature.amenity = amenity?.transformedAmenity
        return feature;
    }
}
