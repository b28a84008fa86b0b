package com.peldevo.library.maps;

import com.mapbox.geojson.Point;
import com.mapbox.geojson.utils.PolylineUtils;

import java.util.List;

public class MapKitHelpers {

	// Decodes an encoded polyline (precision 5, as route services send it) to its points.
	public static List<Point> decodePoints(String encodedPath) {
		// Precision 5 means the coordinates were scaled by 1e5 when they were encoded.
		return PolylineUtils.decode(encodedPath, 5);
	}
}
