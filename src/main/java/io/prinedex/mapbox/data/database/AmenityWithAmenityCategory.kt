/*
 * Room result type pairing an amenity row with its category row, matched where the amenity's
 * category column equals the category's id. Room fills the category in a separate query, which is
 * why the DAO read runs in a transaction.
 */
package io.prinedex.mapbox.data.database

import androidx.room.Embedded
import androidx.room.Relation
import io.prinedex.mapbox.data.model.Amenity
import io.prinedex.mapbox.data.model.AmenityCategory

data class AmenityWithAmenityCategory(
        @Embedded
        val amenity: Amenity,

        @Relation(
                parentColumn = "category",
                entityColumn = "id"
        )
        val category: AmenityCategory?
) {
        /**
         * Each read writes the loaded category into the embedded amenity and returns that same
         * object; the category is null when no category row matches.
         */
        val transformedAmenity: Amenity
                get() {
                        amenity.category = category
                        return amenity
                }
}
