// Stand-in for the maps SDK's map controller (the real one drives the native renderer): holds the camera, the
// style (loaded from JSON on the main looper, as the SDK loads it asynchronously), UI settings and the location
// component in Java.
package com.mapbox.mapboxsdk.maps;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;

import java.util.ArrayList;
import java.util.List;

public final class MapboxMap {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final LocationComponent locationComponent = new LocationComponent();
    private final List<Style.OnStyleLoaded> awaitingStyle = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private Style style;
    private Style loadingStyle;

    MapboxMap() {
    }

    /**
     * Replaces the style; the callback and those waiting in getStyle run once it has loaded. A newer setStyle
     * call before that supersedes this one.
     */
    public void setStyle(Style.Builder builder, final Style.OnStyleLoaded callback) {
        // Unlike the SDK, the replaced style is not invalidated, so it keeps accepting adds and
        // removes afterwards.
        final Style newStyle = new Style(builder);
        style = null;
        loadingStyle = newStyle;
        handler.post(() -> {
            if (loadingStyle != newStyle) {
                return;
            }
            loadingStyle = null;
            style = newStyle;
            if (callback != null) {
                callback.onStyleLoaded(newStyle);
            }
            List<Style.OnStyleLoaded> waiting = new ArrayList<>(awaitingStyle);
            awaitingStyle.clear();
            for (Style.OnStyleLoaded onStyleLoaded : waiting) {
                onStyleLoaded.onStyleLoaded(newStyle);
            }
        });
    }

    /**
     * Hands over the loaded style at once, or as soon as one has loaded.
     */
    public void getStyle(Style.OnStyleLoaded onStyleLoaded) {
        if (style != null) {
            onStyleLoaded.onStyleLoaded(style);
        } else {
            awaitingStyle.add(onStyleLoaded);
        }
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition(cameraPosition);
    }

    /**
     * Nothing is drawn, so the camera is at its end position at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }
}
