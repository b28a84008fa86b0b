/*
 * Coordinates the fine-location permission and the device location settings for a list of
 * callbacks. Settings checks run only after init, which needs the permission granted and the
 * application loaded. setAPI, requestedProximiio, permissionResult and applicationLoaded each push
 * toward that state. A check merges every callback's request and Bluetooth need into one settings
 * request. Success notifies all callbacks, a resolvable failure asks the UI through the API object
 * for a dialog, and a declined dialog notifies only callbacks whose needs are still usable.
 */
package io.prinedex.proximiiolibrary;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handles permissions and locations (services)
 */

class ProximiioLocationPermissions {
	private static final String TAG = "ProximiioLocationPerms";

	/**
	 * Callbacks are notified in the order they were added.
	 */
	private final ArrayList<LocationCallback> locationCallbacks;
	private final SettingsClient settingsClient;
	private final Context context;
	private final BroadcastReceiver providerReceiver;
	private ProximiioServiceAPI api;

	private boolean applicationLoaded;
	/**
	 * Set once checks may run, and cleared by resolvePermissions so a later grant starts checks
	 * again.
	 */
	private boolean init;

	/**
	 * Counts pending dialog or provider-triggered checks. A dialog is shown only at zero. For
	 * example, a failed check at 0 shows a dialog and sets 1, and the dialog result brings it back
	 * to 0.
	 */
	private int locationResolveInProgress;
	private boolean permissionResolveInProgress;
	private boolean permissions;
	/**
	 * True from a permission request until the permission is granted.
	 */
	private boolean permissionResolve;

	public ProximiioLocationPermissions(Context context) {
		this.context = context;
		this.locationCallbacks = new ArrayList<>();

		settingsClient = LocationServices.getSettingsClient(context);

		providerReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
					if (manager != null) {
						boolean gps = manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
						boolean network = manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );

						// Only an enabled provider triggers a check, so turning every provider off
						// does nothing here.
						if (gps || network) { // at least one provider
							locationResolveInProgress++;
							// Incrementing before the check keeps the counter above zero, so this
							// check cannot open a second dialog. The check's completion decrements
							// it again.
							handleLocationRequests(true);
						}
					}
				}
			};
		// Registered for the object's lifetime, so destroy must be called to unregister it.
		context.registerReceiver(providerReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
	}

	private void checkPartialLocationing(LocationSettingsStates states) {
		if (states != null) {
			for (LocationCallback callback : locationCallbacks) {
				LocationRequest request = callback.getLocationRequest();
				// Because && binds tighter than ||, a callback is skipped when it needs Bluetooth
				// that is unusable, or has a request while location is unusable.
				if (callback.needsBluetooth() && !states.isBleUsable() || request != null && !states.isLocationUsable()) continue;
				callback.locationRequestSuccess();
			}
		}
	}

	private void checkPermissions() {
		if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
			resolvePermissions();
		} else {
			permissionResolve = false;
			permissions = true;
			initLocationRequests();
		}
	}

	private void initLocationRequests() {
		// Guards against repeated settings checks within one init cycle.
		if (permissions && applicationLoaded && !init) {
			init = true;
			handleLocationRequests();
		}
	}

	private void locationResultOK() {
		for (LocationCallback callback : locationCallbacks) {
			callback.locationRequestSuccess();
		}
	}

	private void resolveLocation(ResolvableApiException api) {
		// The counter is marked only if the API reports that it took the UI request. setAPI must
		// have been called before this runs.
		if (locationResolveInProgress <= 0 && this.api.apiUI(ProximiioAPI.API_UI.REQUEST_LOCATION, api)) {
			locationResolveInProgress = 1;
		}
	}

	public void addCallback(LocationCallback callback) {
		locationCallbacks.add(callback);
		if (permissions) {
			handleLocationRequests();
		}
	}

	public void applicationLoaded() {
		applicationLoaded = true;
		initLocationRequests();
	}

	public void destroy() {
		context.unregisterReceiver(providerReceiver);
	}

	public void handleLocationRequests() {
		handleLocationRequests(false);
	}

	public void locationResult(int resultCode, Intent data) {
		// Decremented for every dialog result, accepted or declined, so a later failure can show
		// the dialog again.
		locationResolveInProgress--;
		if (resultCode != Activity.RESULT_OK) {
			if (data != null) checkPartialLocationing(LocationSettingsStates.fromIntent(data));

			Log.w(TAG, "Locationing and/or Bluetooth denied!");
		}
	}

	public void permissionResult(HashMap<String, Integer> permissions) {
		this.permissionResolveInProgress = false;
		Integer result = permissions.get(Manifest.permission.ACCESS_FINE_LOCATION);

		// If request is cancelled, the result arrays are empty
		if (!permissions.isEmpty() && result != null && result == PackageManager.PERMISSION_GRANTED) {
			this.permissionResolve = false;
			this.permissions = true;
			initLocationRequests();
		} else {
			Log.w(TAG, "Permission was denied!");
		}
	}

	public void removeCallback(LocationCallback callback) {
		locationCallbacks.remove(callback);
	}

	public void requestedProximiio() {
		checkPermissions();
		// If the permission is granted and no request is pending, a check runs, still gated by
		// init.
		if (permissions && !permissionResolve) handleLocationRequests();
	}

	public void resolvePermissions() {
		// Resetting both flags makes a later grant go through initLocationRequests again.
		permissions = false;
		init = false;

		if (!permissionResolveInProgress && api.apiUI(ProximiioAPI.API_UI.REQUEST_PERMISSIONS, new Object[]{new String[]{Manifest.permission.ACCESS_FINE_LOCATION}})) {
			permissionResolveInProgress = true;
		}
		// Set even when the UI request was not taken, so requestedProximiio skips its check until
		// a grant arrives.
		permissionResolve = true;
	}

	public void setAPI(ProximiioServiceAPI api) {
		this.api = api;
		// Setting the API immediately starts the permission flow, because the UI requests depend
		// on it.
		checkPermissions();
	}

	private void handleLocationRequests(boolean providerEvent) {
		if (init) {
			// Always-show keeps the resolution dialog available.
			LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().setAlwaysShow(true);

			for (LocationCallback callback : locationCallbacks) {
				if (callback.needsBluetooth()) builder.setNeedBle(true);
				if (callback.getLocationRequest() != null) builder.addLocationRequest(callback.getLocationRequest());
			}

			settingsClient.checkLocationSettings(builder.build())
					.addOnCompleteListener(it -> {
						try {
							it.getResult(ApiException.class);
							// Settings satisfy every callback, so all are notified regardless of
							// each callback's own needs.
							locationResultOK();
						} catch (ApiException e) {
							switch (e.getStatusCode()) {
								case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
									// Location settings are not satisfied, but this can be fixed by showing the user a dialog.
									ResolvableApiException resolvableApiException = (ResolvableApiException) e;
									resolveLocation(resolvableApiException);
									break;
								// No dialog can help here, so no callback is notified.
								case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
									// Location settings are not satisfied. However, we have no way to fix the
									// settings so we won't show the dialog.
									break;
							}
						}

						// Runs after any dialog decision, balancing the receiver's increment.
						if (providerEvent) locationResolveInProgress--;
					});
		}
	}

	/**
	 * Implemented by each consumer to declare its location and Bluetooth needs and to learn when
	 * they can be met.
	 */
	public interface LocationCallback {
		/**
		 * @return Location Request that should be fulfilled
		 */
		LocationRequest getLocationRequest();

		/**
		 * @return Whether Bluetooth is needed
		 */
		boolean needsBluetooth();

		/**
		 * Called when is possible to use locations with requests included in getLocationRequest
		 */
		void locationRequestSuccess();
	}
}
