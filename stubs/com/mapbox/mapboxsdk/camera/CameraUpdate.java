// Stand-in for the maps SDK's camera change: computes the new camera position from the current one.
package com.mapbox.mapboxsdk.camera;

public interface CameraUpdate {

    CameraPosition getCameraPosition(CameraPosition current);
}
