/*
 * Callback receiving each simulated route location with its index and last-point flag.
 */
package io.prinedex.mapbox.util;

import android.location.Location;

public interface RouteSimulationCallback {
	void update(int index, Location location, boolean last);
}
