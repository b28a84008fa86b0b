package com.sytaren.alerty;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/** What the app's map view (CustomMapView.setMarker) marks on its map. */
public final class MapMarker {
	private MapMarker() {
	}

	/** The marked position ("lat lon", 4 decimals), or null while there is none. */
	public static String at(MapboxMap map) {
		AtomicReference<String> at = new AtomicReference<>();
		// at stays null when there is no map, or when the callback hasn't run by the time this
		// returns.
		if (map != null) map.getStyle(style -> {
			GeoJsonSource source = (GeoJsonSource) style.getSource("source");
			if (source == null) return;
			// Takes the first feature of the "source" source, so that source must hold at least
			// one feature when it exists.
			Point p = (Point) source.querySourceFeatures(null).get(0).geometry();
			// Locale.US keeps a decimal point, e.g. 59.32931, 18.06864 gives "59.3293 18.0686".
			at.set(String.format(Locale.US, "%.4f %.4f", p.latitude(), p.longitude()));
		});
		return at.get();
	}
}
