/*
 * Wraps an indoor-positioning location manager that is configured with an API key and secret. It
 * forwards each location fix to the service as a position update tagged ALRIREX, and reports
 * floor-plan regions entered to the service. The constructor builds the manager and both
 * listeners, then calls start() to register them; setForeground re-registers them with a new
 * priority. floorPlanID is shared by the region listener, which records floors entered, and
 * setFloorPlanID, which pushes a floor to the manager; both skip an id equal to the current one.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.alrirex.android.sdk.IALocation;
import com.alrirex.android.sdk.IALocationListener;
import com.alrirex.android.sdk.IALocationManager;
import com.alrirex.android.sdk.IALocationRequest;
import com.alrirex.android.sdk.IARegion;

@SuppressWarnings("WeakerAccess")
public class ProximiioAlriRex {
    public static final String TAG = "ProximiioAlriRex";

    public final String apiKey;
    public final String apiSecret;

    public final IALocationListener listener;
    public final IARegion.Listener regionListener;
    public boolean foreground;

    public String floorPlanID;

    public IALocationManager alriRex;

    public ProximiioService service;

    public ProximiioAlriRex(Context context, String apiKey, String apiSecret, ProximiioService service, boolean foreground) {
        // The key and secret are passed in this bundle under the SDK's extras keys, so the manager
        // created below picks them up.
        Bundle bundle = new Bundle();
        bundle.putString("com.alrirex.android.sdk.intent.extras.apiKey", apiKey);
        bundle.putString("com.alrirex.android.sdk.intent.extras.apiSecret", apiSecret);

        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.service = service;
        this.foreground = foreground;

        alriRex = IALocationManager.create(context, bundle);

        listener = new IALocationListener() {
            @Override
            public void onLocationChanged(IALocation location) {
                // The service is null after destroy(), so late fixes are dropped instead of
                // forwarded.
                if (ProximiioAlriRex.this.service != null) {
                    ProximiioAlriRex.this.service.positionUpdate(location.getLatitude(), location.getLongitude(), location.getAccuracy(), ProximiioGeofence.EventType.ALRIREX);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // The listed statuses are ignored, and any other status is only logged as a
                // warning.
                switch (status) {
                    case 0:
                    case 1:
                    case 2:
                    case 10:
                        break;
                    case 11:
                        extras.getInt("quality");
                        break;
                    default:
                        Log.w(TAG, "Unknown status: " + status);
                        break;
                }
            }
        };

        regionListener = new IARegion.Listener() {
            @Override
            public void onEnterRegion(IARegion region) {
                // type 1 is a floor plan region
                if (region.getType() == 1 && !region.getId().equals(floorPlanID)) {
                    if (ProximiioAlriRex.this.service != null) {
                        // floorPlanID changes only while a service is attached, so entries after
                        // destroy() leave it as it was.
                        floorPlanID = region.getId();
                        ProximiioAlriRex.this.service.alriRexFloor(region.getId());
                    }
                }
            }

            @Override
            public void onExitRegion(IARegion region) {

            }
        };
        start();
    }

    private void start() {
        // priority 2 in the foreground, 1 otherwise
        final IALocationRequest request = IALocationRequest.create().setPriority(foreground ? 2 : 1);
        alriRex.registerRegionListener(regionListener);
        alriRex.requestLocationUpdates(request, listener);
    }

    /**
     * After this call, every method that uses alriRex throws, because the manager is null.
     */
    public void destroy() {
        alriRex.destroy();
        alriRex = null;
        service = null;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public String getFloorPlanID() {
        return floorPlanID;
    }

    /**
     * The trace id is read from the manager's extra info on every call.
     */
    public String getTraceID() {
        return alriRex.getExtraInfo().traceId;
    }

    public void setFloorPlanID(String floorPlanID) {
        // A null argument throws NullPointerException here, and setting the current id again does
        // nothing.
        if (!floorPlanID.equals(this.floorPlanID)) {
            this.floorPlanID = floorPlanID;
            alriRex.setLocation(IALocation.from(IARegion.floorPlan(floorPlanID)));
        }
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
        // Both registrations are removed first, so start() registers the listeners again with a
        // request built from the new foreground value.
        alriRex.removeLocationUpdates(listener);
        alriRex.unregisterRegionListener(regionListener);
        start();
    }

    public void setVenueID(String venueID) {
        // Unlike setFloorPlanID, there is no check against a previous value, so every call sets
        // the location.
        alriRex.setLocation(IALocation.from(IARegion.venue(venueID)));
    }

}
