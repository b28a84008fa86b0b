/*
 * Holds an amenity category parsed from JSON. The title and description are resolved from i18n
 * maps, trying the device language first and then English. When those maps are missing, they are
 * built from the plain "title" or "description" values as English-only entries.
 */
package io.prinedex.mapbox.data.model

import com.google.gson.annotations.SerializedName
import java.util.Locale

class AmenityCategory {

    @SerializedName("id")
    var id: String = ""

    @SerializedName("updatedAt")
    var updatedAt: String? = null

    @SerializedName("createdAt")
    var createdAt: String? = null


    @SerializedName("title")
    var titleV5: String? = null

    @SerializedName("description")
    var descriptionV5: String? = null

    val title: String?
        get() {
            // With a device language of "de" and a map {en: "Food"}, the German lookup misses and
            // "Food" is returned.
            if (titleI18n != null) {
                val title = titleI18n?.get(Locale.getDefault().language)
                if (title != null) {
                    return title
                }
            }
            return titleI18n?.get("en")
        }

    /**
     * Only the exact language code is looked up, with no English fallback.
     */
    fun getTitle(language: Locale): String? = titleI18n?.get(language.language)


    @SerializedName("title_i18n")
    var titleI18n: Map<String, String>? = null
        get() {
            // When only the plain title is present, it is wrapped as an "en" entry, and a new map
            // is built on each read.
            return field ?: if (titleV5 != null) mapOf("en" to titleV5!!) else null
        }

    val description: String?
        get() {
            if (descriptionI18n != null) {
                val desc = descriptionI18n?.get(Locale.getDefault().language)
                if (desc != null) {
                    return desc
                }
            }
            return descriptionI18n?.get("en")
        }

    fun getDescription(language: Locale): String? = descriptionI18n?.get(language.language)

    @SerializedName("description_i18n")
    var descriptionI18n: Map<String, String>? = null
        get() {
            return field ?: if (descriptionV5 != null) mapOf("en" to descriptionV5!!) else null
        }

}
