// Stand-in for the maps SDK's GeoJSON source: keeps its feature collection in Java.
package com.mapbox.mapboxsdk.style.sources;

import androidx.annotation.Nullable;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.List;

public class GeoJsonSource extends Source {

    private FeatureCollection featureCollection;

    public GeoJsonSource(String id) {
        super(id);
    }

    public GeoJsonSource(String id, FeatureCollection features) {
        super(id);
        this.featureCollection = features;
    }

    public void setGeoJson(FeatureCollection features) {
        this.featureCollection = features;
    }

    /**
     * The source's features; the stand-in evaluates no filter expressions, so only a null filter (all features)
     * is taken.
     */
    public List<Feature> querySourceFeatures(@Nullable Expression filter) {
        if (filter != null) {
            throw new UnsupportedOperationException("the stand-in does not evaluate filters");
        }
        List<Feature> features = new ArrayList<>();
        if (featureCollection != null && featureCollection.features() != null) {
            features.addAll(featureCollection.features());
        }
        return features;
    }
}
