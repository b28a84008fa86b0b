/*
 * Requests location updates from the GPS and network providers and forwards each fix to a
 * SimpleLocationListener. startLocationing registers the inner listener only when at least one
 * provider is enabled. The inner listener records providers as they are disabled, and once every
 * listed provider is in that set it stops updates and reports failure. A missing location
 * permission also ends in onFailedToReceiveLocation.
 */
package com.peldevo.library.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Locale;

public class LocationingMgr {
	public interface SimpleLocationListener {
		public void onNewLocationReceived(Location location);

		public void onFailedToReceiveLocation();
	}

	private LocationManager			locManager		= null;
	private MyLocationListener		locListener		= null;

	/**
	 * Guards startLocationing so repeated calls do not register the listener twice; cleared by
	 * stopLocationing.
	 */
	private boolean					isLocationing	= false;

	private ArrayList<String>		providers		= null;
	/**
	 * Filled only by onProviderDisabled callbacks and drained by onProviderEnabled, so it does not
	 * reflect providers already off before start.
	 */
	private ArrayList<String>		providersDisabled	= null;

	private SimpleLocationListener	listener		= null;

	private SysLog					sysLog			= null;

	public LocationingMgr(Context context, SimpleLocationListener listener) {
		this.listener = listener;

		sysLog = new SysLog(this.toString());

		providers = new ArrayList<String>();
		providersDisabled = new ArrayList<String>();
		providers.add(LocationManager.GPS_PROVIDER);
		providers.add(LocationManager.NETWORK_PROVIDER);

		locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		locListener = new MyLocationListener();
	}

	public boolean isAnyProviderEnabled() {
		if (locManager == null)
			return false;

		for (String provider : providers) {
			if (locManager.isProviderEnabled(provider))
				return true;
		}

		return false;
	}

	public void startLocationing() {
		if (locManager != null && isLocationing == false) {
			if (isAnyProviderEnabled()) {
				try {
					for (String provider : providers) {
						// Updates come at most every 10 000 ms and only after moving at least 10
						// metres.
						locManager.requestLocationUpdates(provider, 10 * 1000, 10, locListener);
					}

					isLocationing = true;
				} catch (SecurityException e) {
					listener.onFailedToReceiveLocation();
				}
			} else {
				sysLog.logg("No locationing provider enabled!!!");
				// Called before reporting failure so the manager is in a stopped state when the
				// listener runs.
				stopLocationing();
				listener.onFailedToReceiveLocation();
			}
		}
	}

	public void stopLocationing() {
		if (locManager != null) {
			locManager.removeUpdates(locListener);
			isLocationing = false;
		}
	}

	private class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			sysLog.logg("onLocationChanged()");

			// A null fix is dropped silently, without a failure callback.
			if (location != null) {
				if (listener != null) {
					sysLog.logg(String.format(Locale.US, "latitude : %f, longitude : %f", location.getLatitude(), location.getLongitude()));
					listener.onNewLocationReceived(location);
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			sysLog.logg(String.format("onProviderDisabled(%s)", provider));

			boolean allDisabled = true;

			if (!providersDisabled.contains(provider))
				providersDisabled.add(provider);

			// allDisabled stays true only if every provider in providers has been seen disabled;
			// for example GPS alone disabled leaves the network provider active.
			for (String prvdr : providers) {
				if (!providersDisabled.contains(prvdr))
					allDisabled = false;
			}

			// Failure is reported only when a listener exists, and updates are stopped first.
			if (allDisabled && listener != null) {
				stopLocationing();

				listener.onFailedToReceiveLocation();
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			sysLog.logg(String.format("onProviderEnabled(%s)", provider));

			// Removes the single copy; disable events add each provider only once.
			providersDisabled.remove(provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			sysLog.logg(String.format("onStatusChanged(%s, %d, %s)", provider, status, extras.toString()));
		}
	}
}
