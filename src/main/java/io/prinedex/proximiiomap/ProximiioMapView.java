package io.prinedex.proximiiomap;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

public class ProximiioMapView extends MapView {

    /**
     * Runs before the MapView superclass constructor, which is why every constructor wraps its
     * context in this call; returns the same context so it can be passed straight to super.
     */
    public static Context initMapbox(final Context context) {
        Mapbox.getInstance(context, "sk.");
        return context;
    }

    public ProximiioMapView(Context context) {
        super(initMapbox(context));
    }

    public ProximiioMapView(Context context, MapboxMapOptions mapboxMapOptions) {
        super(initMapbox(context), mapboxMapOptions);
    }

    public ProximiioMapView(Context context, AttributeSet attrs) {
        super(initMapbox(context), attrs);
    }

    public ProximiioMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(initMapbox(context), attrs, defStyleAttr);
    }

    /**
     * The lifecycle overrides below throw, so these renamed wrappers are the only way to reach the
     * MapView lifecycle methods. Call them from the host in the usual order: create, start,
     * resume, then pause, stop, destroy.
     */
    public void createMap(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reaches the superclass directly because this class's getMapAsync override always throws.
     */
    public void requestMap(OnMapReadyCallback callback){
        super.getMapAsync(callback);
    }

    /**
     * Forwards to the real save-state method, which the override below blocks.
     */
    public void saveState(Bundle outInstance){
        super.onSaveInstanceState(outInstance);
    }

    public void pauseMap() {
        super.onPause();
    }

    public void resumeMap(){
        super.onResume();
    }

    public void startMap() {
        super.onStart();
    }

    public void stopMap() {
        super.onStop();
    }

    public void handleLowMemory(){
        super.onLowMemory();
    }

    /**
     * After this the view must not be used again; call stopMap first.
     */
    public void destroyMap() {
        super.onDestroy();
    }

    /**
     * NOTICE: Do not call manually.
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    public void getMapAsync(OnMapReadyCallback callback) {
        throw new UnsupportedOperationException("Please use ProximiioMapHelper.Listener#mapReady instead!");
    }

    /**
     * You should build a new instance of ProximiioMapHelper in your onCreate, and not call this override.
     *
     * @throws UnsupportedOperationException This override method should not be called directly
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        throw new UnsupportedOperationException("Please build a new instance of ProximiioMapHelper in your onCreate, and do not call this method.");
    }

    /**
     * You should call ProximiioMapHelper#onDestroy directly, and not via this override.
     *
     * @throws UnsupportedOperationException This override method should not be called directly
     */
    @Override
    public void onDestroy() {
        throw new UnsupportedOperationException("Please call ProximiioMapHelper#onDestroy instead!");
    }

    /**
     * You should call ProximiioMapHelper#onLowMemory directly, and not via this override.
     *
     * @throws UnsupportedOperationException This override method should not be called directly
     */
    @Override
    public void onLowMemory() {
        throw new UnsupportedOperationException("Please call ProximiioMapHelper#onLowMemory instead!");
    }

    /**
     * You should call ProximiioMapHelper#onPause directly, and not via this override.
     *
     * @throws UnsupportedOperationException This override method should not be called directly
     */
    @Override
    public void onPause() {
        throw new UnsupportedOperationException("Please call ProximiioMapHelper#onPause instead!");
    }

    /**
     * You should call ProximiioMapHelper#onResume directly, and not via this override.
     *
     * @throws UnsupportedOperationException This override method should not be called directly
     */
    @Override
    public void onResume() {
        throw new UnsupportedOperationException("Please call ProximiioMapHelper#onResume instead!");
    }

    /**
     * You should call ProximiioMapHelper#onSaveInstanceState directly, and not via this override.
     *
     * @throws UnsupportedOperationException This override method should not be called directly
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        throw new UnsupportedOperationException("Please call ProximiioMapHelper#onSaveInstanceState instead!");
    }

    /**
     * You should call ProximiioMapHelper#onStart directly, and not via this override.
     *
     * @throws UnsupportedOperationException This override method should not be called directly
     */
    @Override
    public void onStart() {
        throw new UnsupportedOperationException("Please call ProximiioMapHelper#onStart instead!");
    }

    /**
     * You should call ProximiioMapHelper#onStop directly, and not via this override.
     *
     * @throws UnsupportedOperationException This override method should not be called directly
     */
    @Override
    public void onStop() {
        throw new UnsupportedOperationException("Please call ProximiioMapHelper#onStop instead!");
    }
}
