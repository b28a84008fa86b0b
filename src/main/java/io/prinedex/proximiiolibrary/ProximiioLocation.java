/*
 * Feeds fused-provider location fixes into the service as NATIVE position updates. A single static
 * LocationRequest is shared by all instances. refreshLocationRequest retunes its priority,
 * interval and maximum wait from the current application's native-accuracy setting. Each instance
 * registers a callback with the permissions helper, whose locationRequestSuccess starts updates.
 * When the priority changes, appRefresh or setNativeAccuracy mark the instance for reset and stop
 * updates, and the stop's completion restarts updates with the retuned request.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

/**
 * Location updates from the fused location provider
 */

class ProximiioLocation extends LocationCallback {
    private static final String TAG = "ProximiioLocation";

    /**
     * Intervals are in milliseconds: 100 ms for high power, and 60 s and 90 s for the balanced and
     * low-power modes.
     */
    private static final long SHORT_INTERVAL = 100;
    private static final long SHORT_WAIT_TIME = 100;
    private static final long LONG_INTERVAL = 60 * 1000;
    private static final long LONG_WAIT_TIME = 90 * 1000;
    
    private final FusedLocationProviderClient locationClient;
    /**
     * Mutated in place by refreshLocationRequest, so every instance, the permissions helper's
     * settings check and getLocationRequest all see the retuned values.
     */
    private static LocationRequest locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(SHORT_INTERVAL).setMaxWaitTime(SHORT_WAIT_TIME).setFastestInterval(50);

    private final ProximiioLocationPermissions locationPermissions;
    private final ProximiioLocationPermissions.LocationCallback locationCallback;
    private ProximiioService service;
    /**
     * Changed only in task completion listeners, so it reflects the last finished request, not the
     * last issued one.
     */
    private boolean tracking;
    /**
     * One-shot flag, consumed by a successful stop to trigger a restart.
     */
    private boolean shouldReset = false;

    public ProximiioLocation(ProximiioService service, ProximiioLocationPermissions locationPermissions, Context context) {
        this.service = service;
        this.locationPermissions = locationPermissions;
        locationClient = LocationServices.getFusedLocationProviderClient(context);
        refreshLocationRequest(service);

        // Lets the permissions helper include this request in its settings check and start updates
        // once settings allow.
        locationCallback = new ProximiioLocationPermissions.LocationCallback() {
            @Override
            public LocationRequest getLocationRequest() {
                return locationRequest;
            }

            @Override
            public void locationRequestSuccess() {
                // After destroy the service is null, so a late success stops updates and
                // unregisters instead of starting.
                if (ProximiioLocation.this.service != null) startLocationUpdate();
                else stopLocationUpdates();
            }

            @Override
            public boolean needsBluetooth() {
                // False, so the settings check for this callback never demands Bluetooth.
                return false;
            }
        };

        // If permission is already granted, adding the callback runs a settings check immediately.
        locationPermissions.addCallback(locationCallback);
    }

    /**
     * Refresh location request when app gets refreshed, stops location updates and handles location requests again if the priority changed
     */
    public static void appRefresh(ProximiioService service, ProximiioLocation proximiioLocation, ProximiioLocationPermissions proximiioLocationPermissions) {
        int prev = locationRequest.getPriority();
        ProximiioLocation.refreshLocationRequest(service);
        // Only a priority change triggers a restart. For example, GPS_HIGH_POWER to
        // WIFI_BALANCED_POWER changes HIGH_ACCURACY to BALANCED_POWER and restarts, while an
        // interval-only change does not.
        if (prev != locationRequest.getPriority()) {
            if (proximiioLocation != null) {
                proximiioLocation.requestReset();
                proximiioLocation.stopLocationUpdates();
            }
            // The settings check is re-run even without an instance, because the new priority may
            // need different device settings.
            proximiioLocationPermissions.handleLocationRequests();
        }
    }

    public static LocationRequest getLocationRequest() {
        return locationRequest;
    }

    public static void refreshLocationRequest(ProximiioService service) {
        // A null service or application, or an unlisted accuracy, leaves the request untouched.
        if (service != null) {
            ProximiioApplication app = service.getCurrentApplication();
            if (app != null) {
                if (app.isNativePositioning()) {
                    switch (service.getNativeAccuracy()) {
                        case GPS_HIGH_POWER:
                            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                                    .setInterval(SHORT_INTERVAL).setMaxWaitTime(SHORT_WAIT_TIME);
                            break;
                        case WIFI_BALANCED_POWER:
                            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                                    .setInterval(LONG_INTERVAL).setMaxWaitTime(LONG_WAIT_TIME);
                            break;
                        case CELLULAR_LOW_POWER:
                            locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER)
                                    .setInterval(LONG_INTERVAL).setMaxWaitTime(LONG_WAIT_TIME);
                            break;
                        default:
                            break;
                    }
                } else locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            }
        }
    }

    private void requestReset() {
        shouldReset = true;
    }

    public static void setNativeAccuracy(ProximiioService service, ProximiioLocation proximiioLocation, ProximiioLocationPermissions proximiioLocationPermissions) {
        int prev = locationRequest.getPriority();
        ProximiioLocation.refreshLocationRequest(service);
        // Same reset as appRefresh, but no settings check follows.
        if (prev != locationRequest.getPriority() && proximiioLocation != null) {
            proximiioLocation.requestReset();
            proximiioLocation.stopLocationUpdates();
        }

    }

    private void startLocationUpdate() {
        if (!tracking) {
	        try {
		        locationClient.requestLocationUpdates(locationRequest, this, null).addOnCompleteListener(it -> {
                    tracking = it.isSuccessful();
                    if (!tracking) Log.e(TAG, "Failed to start position updates!", it.getException());
                });
	        } catch (SecurityException e) {
		        // A missing permission surfaces here and hands control back to the permission
		        // flow.
		        locationPermissions.resolvePermissions();
	        }
        }
    }

    private void stopLocationUpdates() {
        if (tracking) {
            locationClient.removeLocationUpdates(this).addOnCompleteListener(it -> {
                // If removal fails, tracking stays true so a later stop can retry.
                tracking = !it.isSuccessful();
                if (!it.isSuccessful()) Log.e(TAG, "Failed to stop position updates!", it.getException());
                else if (shouldReset && service != null) {
                    shouldReset = false;
                    startLocationUpdate();
                }
            });
        }

        // Runs whether or not tracking was active, so destroy always unregisters the callback.
        if (service == null) locationPermissions.removeCallback(locationCallback);
    }

    public void destroy() {
        // Clearing the service first makes the stop unregister the callback and prevents any
        // pending reset from restarting.
        service = null;
        stopLocationUpdates();
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);
        if (service != null) {
            Location lastLocation = locationResult.getLastLocation();
            // Only the newest fix in a batch is forwarded, with its float accuracy widened to
            // double.
            service.positionUpdate(lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAccuracy(), ProximiioGeofence.EventType.NATIVE);
        }
    }
}
