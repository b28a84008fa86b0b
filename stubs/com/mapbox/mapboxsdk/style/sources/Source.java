// Stand-in for the maps SDK's style source (the real one lives in the native renderer): a source of the Java
// style model, known by its id.
package com.mapbox.mapboxsdk.style.sources;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngQuad;

import java.net.URI;

public class Source {

    private final String id;

    Source(String id) {
        this.id = id;
    }

    /**
     * Reads one entry of a style's "sources" object: GeoJSON sources with inline data, image sources with
     * url and coordinates; other types are kept by id only.
     */
    public static Source fromJson(String id, JsonObject json) {
        String type = json.has("type") ? json.get("type").getAsString() : "";
        if (type.equals("geojson")) {
            GeoJsonSource source = new GeoJsonSource(id);
            if (json.has("data") && json.get("data").isJsonObject()) {
                JsonObject data = json.getAsJsonObject("data");
                String dataType = data.has("type") ? data.get("type").getAsString() : "";
                if (dataType.equals("FeatureCollection")) {
                    source.setGeoJson(FeatureCollection.fromJson(data.toString()));
                } else if (dataType.equals("Feature")) {
                    source.setGeoJson(FeatureCollection.fromFeature(Feature.fromJson(data.toString())));
                }
            }
            return source;
        } else if (type.equals("image") && json.has("url") && json.has("coordinates")) {
            JsonArray corners = json.getAsJsonArray("coordinates");
            LatLng[] latLngs = new LatLng[4];
            for (int i = 0; i < 4; i++) {
                JsonArray corner = corners.get(i).getAsJsonArray();
                latLngs[i] = new LatLng(corner.get(1).getAsDouble(), corner.get(0).getAsDouble());
            }
            return new ImageSource(id, new LatLngQuad(latLngs[0], latLngs[1], latLngs[2], latLngs[3]),
                    URI.create(json.get("url").getAsString()));
        }
        return new Source(id);
    }

    public String getId() {
        return id;
    }
}
