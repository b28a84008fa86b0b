/*
 * Adds Layer extension functions that read a layer's filter and source id through the layer's
 * native methods, and that move a level-based filter to another floor level. updateLevel takes the
 * filter as a Gson tree and walks its top-level entries. It overwrites the compared value in level
 * conditions it recognises, changing that tree in place. Only when at least one entry changed does
 * it serialise the tree and push it back through nativeSetFilter, so a filter without level
 * conditions is left untouched.
 */
package com.mapbox.mapboxsdk.style.layers

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.mapbox.mapboxsdk.style.expressions.Expression

/**
 * Returns null when the native side has no filter; updateLevel then does nothing, because it acts
 * only on a JsonArray.
 */
fun Layer.getFilter(): JsonElement? {
    return nativeGetFilter()
}

fun Layer.getSourceId(): String {
    return nativeGetSourceId()
}

// Rewrites the level comparisons in this layer's filter to the given level and reapplies the filter if anything changed.
fun Layer.updateLevel(level: Int) {
    // Edits to this tree do not reach the map until the nativeSetFilter call at the end.
    val filter = getFilter()
    if (filter is JsonArray) {
        // Set by any rewrite, so an unchanged filter is never sent back to the native layer.
        var hasChanges = false
        for (item in filter) {
            if (item is JsonArray) {
                // Matches an entry of the form ["==", ["to-number", ["get", "level"]], n] and
                // swaps n for the level, so ["==", …, 0] with level 2 becomes ["==", …, 2].
                if (item[0].asString == "==") {
                    val modFeature = item[1]
                    if (modFeature is JsonArray && modFeature[0].asString == "to-number" && modFeature[1] is JsonArray) {
                        val modLevelKey = modFeature[1] as JsonArray
                        if (modLevelKey[0].asString == "get" && modLevelKey[1].asString == "level") {
                            item[2] = JsonPrimitive(level)
                            hasChanges = true
                            // Skips the remaining checks for this entry once it has been
                            // rewritten.
                            continue
                        }
                    }
                }
                // Matches ["<=", ["to-number", ["get", "level_min"]], n], keeping features whose
                // level_min is at most the new level.
                if (item[0].asString == "<=") {
                    val modFeature = item[1]
                    if (modFeature is JsonArray && modFeature[0].asString == "to-number") {
                        val modLevelKey = modFeature[1]
                        if (modLevelKey is JsonArray && modLevelKey[0].asString == "get" && modLevelKey[1].asString == "level_min") {
                            item[2] = JsonPrimitive(level)
                            hasChanges = true
                            continue
                        }
                    }
                }
                // Matches [">=", ["to-number", ["get", "level_max"]], n], keeping features whose
                // level_max is at least the new level.
                if (item[0].asString == ">=") {
                    val modFeature = item[1]
                    if (modFeature is JsonArray && modFeature[0].asString == "to-number") {
                        val modLevelKey = modFeature[1]
                        if (modLevelKey is JsonArray && modLevelKey[0].asString == "get" && modLevelKey[1].asString == "level_max") {
                            item[2] = JsonPrimitive(level)
                            hasChanges = true
                            continue
                        }
                    }
                }
                // The "__level_" rewrites below apply only to layers whose id contains
                // "levelchangers", ignoring case.
                val layerId = getId()
                if (layerId.contains("levelchangers", true)) {
                    // For level 3 this gives "__level_3".
                    val valueLevel = "__level_$level"

                    // Two-element entry whose second element is a string: any string containing
                    // "__level_", such as "__level_1", becomes valueLevel.
                    if (item.size() == 2 && item[1].isJsonPrimitive) {
                        val filterVal = item[1].asString
                        if (filterVal.contains("__level_")) {
                            item[1] = JsonPrimitive(valueLevel)
                            hasChanges = true
                            continue
                        }
                    }
                    // Three-element form such as ["get", "__level_1"] nested under a comparison;
                    // the inner array must have at least two entries.
                    if (item.size() == 3 && item[1].isJsonArray && item[1].asJsonArray.size() > 1 && item[1].asJsonArray[1].isJsonPrimitive) {
                        val filterVal = item[1].asJsonArray[1].asString
                        if (filterVal.contains("__level_")) {
                            item[1].asJsonArray[1] = JsonPrimitive(valueLevel)
                            hasChanges = true
                            continue
                        }
                    }
                }
            }
        }
        if (hasChanges) {
            // The edited tree is turned into a JSON string, parsed by Expression.raw and converted
            // with toArray into the form nativeSetFilter takes.
            nativeSetFilter(Expression.raw(filter.toString()).toArray())
        }
    }
}
