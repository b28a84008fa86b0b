// Stand-in for the maps SDK's entry point (the real renderer runs only on Android's native code):
// keeps the application context and the access token given by the app.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {

    private static Mapbox instance;

    private final Context context;
    private String accessToken;

    private Mapbox(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            instance = new Mapbox(appContext != null ? appContext : context, accessToken);
        } else {
            instance.accessToken = accessToken;
        }
        return instance;
    }
}
