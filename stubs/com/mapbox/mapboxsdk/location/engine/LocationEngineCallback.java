// Stand-in for the maps SDK's location engine callback.
package com.mapbox.mapboxsdk.location.engine;

public interface LocationEngineCallback<T> {

    void onSuccess(T result);

    void onFailure(Exception exception);
}
