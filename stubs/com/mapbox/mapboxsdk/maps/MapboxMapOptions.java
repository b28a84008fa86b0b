// Stand-in for the maps SDK's map options (camera, gestures, ...); the stand-in map takes its defaults.
package com.mapbox.mapboxsdk.maps;

public class MapboxMapOptions {
}
