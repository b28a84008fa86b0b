package com.peldevo.library.maps;

import android.location.Location;

import com.peldevo.library.comm.HttpHelper;
import com.peldevo.library.utils.YWLog;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapHelpers {

	public static final String LOG_TAG = "MapHelpers";

	/**
	 * Reverse geocoding service (JSON geocode API); "&latlng=lat,lon" is appended to it. A setting,
	 * so that it can point at another host.
	 */
	public static String GEOCODER_URL = "https://maps.googleapis.com/maps/api/geocode/json?key=YOUR_API_KEY";

	public static class LocInfo {
		private String address;
		private String city;
		private String country;

		public String getAddress() { return address; }
		public String getCity() { return city; }
		public String getCountry() { return country; }
	}

	// Distance in metres between two WGS84 points.
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		float[] results = new float[1];
		Location.distanceBetween(lat1, lon1, lat2, lon2, results);
		return results[0];
	}

	/**
	 * Street address ("Main St 1"), city and country of a point, from the first result of the
	 * geocoder. Blocks on the network; null when the request fails or nothing is found.
	 */
	public LocInfo getLocationInfoFromGoogle(double lat, double lon) {
		// Locale.US keeps a dot as the decimal separator, and %f gives six decimals. For example,
		// 52.5, 13.4 becomes "&latlng=52.500000,13.400000".
		String response = HttpHelper.getStringFromURL(GEOCODER_URL + String.format(Locale.US, "&latlng=%f,%f", lat, lon));
		if (response == null) return null;
		try {
			JSONArray results = new JSONObject(response).optJSONArray("results");
			if (results == null || results.length() < 1) return null;
			JSONObject first = results.getJSONObject(0);
			JSONArray components = first.getJSONArray("address_components");

			LocInfo info = new LocInfo();
			String route = null, number = null, town = null;
			for (int i = 0; i < components.length(); i++) {
				JSONObject c = components.getJSONObject(i);
				// The types are matched as JSON text with their quotes, so "locality" does not
				// match inside "sublocality".
				String types = c.optJSONArray("types") != null ? c.getJSONArray("types").toString() : "";
				String name = c.optString("long_name", null);
				// The else-if order gives each component one role, and the first matching type
				// wins.
				if (types.contains("\"route\"")) route = name;
				else if (types.contains("\"street_number\"")) number = name;
				else if (types.contains("\"locality\"")) info.city = name;
				else if (types.contains("\"postal_town\"")) town = name;
				else if (types.contains("\"country\"")) info.country = name;
			}
			// postal_town is used only where no locality came back.
			if (info.city == null) info.city = town;
			// For example, route "Main St" with number "1" gives "Main St 1". Without a route, the
			// whole formatted_address is used instead.
			if (route != null) info.address = number != null ? route + " " + number : route;
			else info.address = first.optString("formatted_address", null);
			return info;
		} catch (Exception e) {
			YWLog.e(LOG_TAG, e);
			return null;
		}
	}
}
