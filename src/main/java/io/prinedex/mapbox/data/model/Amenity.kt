/*
 * Holds one amenity as parsed from JSON through the Gson annotations. The title and description
 * first look for the device's language in their i18n maps and then fall back to English. When the
 * "_i18n" maps are missing, their getters build a one-entry English map from the plain "title" or
 * "description" values, so both sources read through the same path. The embedded icon is decoded
 * into a Bitmap each time it is read.
 */
package io.prinedex.mapbox.data.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.google.gson.annotations.SerializedName
import java.util.Locale

class Amenity {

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
            // The device language comes first, then "en"; with a device language of "fr" and a map
            // {en: "Pool"}, the result is "Pool".
            if (titleI18n != null) {
                val title = titleI18n?.get(Locale.getDefault().language)
                if (title != null) {
                    return title
                }
            }
            return titleI18n?.get("en")
        }

    /**
     * Only the exact language code is looked up here, with no English fallback.
     */
    fun getTitle(language: Locale): String? = titleI18n?.get(language.language)


    @SerializedName("title_i18n")
    var titleI18n: Map<String, String>? = null
        get() {
            // If title_i18n is absent but title is "Pool", this returns {"en": "Pool"}, built
            // fresh on every read.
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

    /**
     * Unlike description, this does no fallback to "en".
     */
    fun getDescription(language: Locale): String? = descriptionI18n?.get(language.language)

    @SerializedName("description_i18n")
    var descriptionI18n: Map<String, String>? = null
        get() {
            return field ?: if (descriptionV5 != null) mapOf("en" to descriptionV5!!) else null
        }


    // Base64 data URI; the image data follows the first comma
    @SerializedName("icon")
    var icon: String? = null

    val iconBitMap: Bitmap?
        get() {
            if (icon.isNullOrEmpty()) {
                return null
            }
            // The Base64 payload is the second comma-separated segment, so
            // "data:image/png;base64,AAA" gives "AAA".
            val encodedImage = icon!!.split(",".toRegex()).toTypedArray()
            val decodedString: ByteArray = Base64.decode(encodedImage[1], Base64.DEFAULT)
            val bit = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
            // Halving the bitmap's density makes it draw about twice as large wherever density
            // scaling applies.
            bit.density = bit.density / 2
            return bit

        }

    /**
     * This is the raw category id, while category holds the embedded category object when the JSON
     * includes one.
     */
    @SerializedName("category")
    var categoryId: String? = null

    @SerializedName("category_object")
    var category: AmenityCategory? = null


}
