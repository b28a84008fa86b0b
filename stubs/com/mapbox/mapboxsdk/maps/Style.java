// Stand-in for the maps SDK's map style (the real one lives in the native renderer): the style JSON read into a
// Java model of sources, layers (in drawing order) and images, with the SDK's add/remove rules.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stub reads only the sources object and layers array of the style JSON into Java collections,
 * so nothing such as sprites, glyphs or remote sources is fetched as in the SDK.
 */
public class Style {

    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Bitmap> images = new HashMap<>();

    Style(Builder builder) {
        if (builder.json == null) {
            return;
        }
        JsonObject json = JsonParser.parseString(builder.json).getAsJsonObject();
        if (json.has("sources")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("sources").entrySet()) {
                addSource(Source.fromJson(entry.getKey(), entry.getValue().getAsJsonObject()));
            }
        }
        if (json.has("layers")) {
            JsonArray layerArray = json.getAsJsonArray("layers");
            for (JsonElement layer : layerArray) {
                addLayer(Layer.fromJson(layer.getAsJsonObject()));
            }
        }
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    public List<Layer> getLayers() {
        return new ArrayList<>(layers);
    }

    public Layer getLayer(String id) {
        for (Layer layer : layers) {
            if (layer.getId().equals(id)) {
                return layer;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Layer> T getLayerAs(String id) {
        return (T) getLayer(id);
    }

    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public void addSource(Source source) {
        if (sources.containsKey(source.getId())) {
            // The SDK throws CannotAddSourceException for a duplicate id, whereas the stub throws
            // IllegalStateException.
            throw new IllegalStateException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
    }

    /**
     * Fails (false) while a layer still reads from the source.
     */
    public boolean removeSource(String id) {
        if (!sources.containsKey(id)) {
            return false;
        }
        for (Layer layer : layers) {
            if (layer.usesSource(id)) {
                return false;
            }
        }
        sources.remove(id);
        return true;
    }

    public boolean removeSource(Source source) {
        return sources.get(source.getId()) == source && removeSource(source.getId());
    }

    public void addLayer(Layer layer) {
        addLayerAt(layer, layers.size());
    }

    public void addLayerBelow(Layer layer, String below) {
        Layer belowLayer = getLayer(below);
        if (belowLayer == null) {
            // The SDK throws CannotAddLayerException here, and also for a duplicate layer id.
            throw new IllegalStateException("Layer " + below + " does not exist");
        }
        addLayerAt(layer, layers.indexOf(belowLayer));
    }

    public boolean removeLayer(String id) {
        Layer layer = getLayer(id);
        return layer != null && removeLayer(layer);
    }

    public boolean removeLayer(Layer layer) {
        return layers.remove(layer);
    }

    private void addLayerAt(Layer layer, int index) {
        if (getLayer(layer.getId()) != null) {
            throw new IllegalStateException("Layer " + layer.getId() + " already exists");
        }
        layers.add(index, layer);
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        private String json;

        public Builder fromJson(String styleJson) {
            json = styleJson;
            return this;
        }
    }
}
