/*
 * Holds a file-level log tag for feature code.
 */
@file:JvmName("FeatureKt")

package io.prinedex.mapbox.data.model

private const val TAG = "ProximiioFeature"
