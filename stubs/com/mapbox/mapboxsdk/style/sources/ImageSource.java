// Stand-in for the maps SDK's image source: an image URI placed on four corners (not loaded or drawn).
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.mapboxsdk.geometry.LatLngQuad;

import java.net.URI;

public class ImageSource extends Source {

    private LatLngQuad coordinates;
    private URI uri;

    public ImageSource(String id, LatLngQuad coordinates, URI uri) {
        super(id);
        this.coordinates = coordinates;
        this.uri = uri;
    }
}
