// Stand-in for the maps SDK's style layer (the real one lives in the native renderer): keeps the layer's id,
// source id, filter (as JSON) and layout/paint properties in Java. The native* members keep the names the
// level hack in ProximiioMapboxLayerHacks.kt calls from this package.
package com.mapbox.mapboxsdk.style.layers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;

public class Layer {

    private final String id;
    private final String sourceId;
    private JsonElement filter;
    final Map<String, Object> properties = new LinkedHashMap<>();

    Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    /**
     * Reads one entry of a style's "layers" array: id, type, source, filter, layout and paint.
     */
    public static Layer fromJson(JsonObject json) {
        String id = json.get("id").getAsString();
        String sourceId = json.has("source") ? json.get("source").getAsString() : "";
        String type = json.has("type") ? json.get("type").getAsString() : "";
        Layer layer;
        switch (type) {
            case "line":
                layer = new LineLayer(id, sourceId);
                break;
            case "circle":
                layer = new CircleLayer(id, sourceId);
                break;
            case "symbol":
                layer = new SymbolLayer(id, sourceId);
                break;
            case "raster":
                layer = new RasterLayer(id, sourceId);
                break;
            default:
                layer = new Layer(id, sourceId);
        }
        if (json.has("filter")) {
            layer.filter = json.get("filter").deepCopy();
        }
        for (String group : new String[]{"layout", "paint"}) {
            if (json.has(group) && json.get(group).isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject(group).entrySet()) {
                    layer.properties.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return layer;
    }

    public String getId() {
        return id;
    }

    /**
     * Values are kept as given under their names, with layout and paint mixed in one map, unlike
     * the SDK, which converts each and sets it on the native layer.
     */
    public void setProperties(PropertyValue<?>... properties) {
        for (PropertyValue<?> property : properties) {
            this.properties.put(property.name, property.value);
        }
    }

    /**
     * Whether the layer reads from the source (a source in use cannot be removed from the style).
     */
    public boolean usesSource(String sourceId) {
        return this.sourceId.equals(sourceId);
    }

    String nativeGetSourceId() {
        return sourceId;
    }

    /**
     * A copy of the filter: changes reach the layer only through nativeSetFilter.
     */
    JsonElement nativeGetFilter() {
        return filter == null ? null : filter.deepCopy();
    }

    void nativeSetFilter(Object[] filter) {
        this.filter = toJson(filter);
    }

    private static JsonElement toJson(Object value) {
        if (value instanceof Object[]) {
            JsonArray array = new JsonArray();
            for (Object item : (Object[]) value) {
                array.add(toJson(item));
            }
            return array;
        } else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        } else if (value == null) {
            return JsonNull.INSTANCE;
        }
        return new JsonPrimitive(value.toString());
    }
}
