/*
 * Tests MapHelpers distance in metres and reverse geocoding through GEOCODER_URL, a mutable static
 * that the test points at a local HTTP server and restores in finally. The stub returns
 * ZERO_RESULTS when the requested latlng starts with "0.0". Otherwise it returns one result whose
 * route name embeds the latlng it received, so the assertion also shows how coordinates are
 * formatted into the request.
 */
package com.peldevo.library.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapHelpersTest {

	@Test
	public void distanceIsInMetres() {
		// One degree of latitude at the equator is 110.574 km on the WGS84 ellipsoid.
		assertEquals(110574, MapHelpers.distance(0, 0, 1, 0), 5);
		// Identical points must give exactly zero, with no tolerance.
		assertEquals(0, MapHelpers.distance(59.33, 18.06, 59.33, 18.06), 0);
	}

	@Test
	public void reverseGeocodesThroughConfiguredService() throws Exception {
		// A geocoder on this machine that names the street after the requested point.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/geocode/json", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			// Takes everything after "latlng=" (7 characters), so latlng must be the last query
			// parameter.
			String latlng = query.substring(query.indexOf("latlng=") + 7);
			String json = latlng.startsWith("0.0")
					? "{\"results\":[],\"status\":\"ZERO_RESULTS\"}"
					: "{\"results\":[{\"address_components\":["
					+ "{\"long_name\":\"12\",\"types\":[\"street_number\"]},"
					+ "{\"long_name\":\"Road " + latlng + "\",\"types\":[\"route\"]},"
					+ "{\"long_name\":\"Stockholm\",\"types\":[\"postal_town\"]},"
					+ "{\"long_name\":\"Sweden\",\"short_name\":\"SE\",\"types\":[\"country\",\"political\"]}],"
					+ "\"formatted_address\":\"x\"}],\"status\":\"OK\"}";
			byte[] out = json.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, out.length);
			OutputStream os = exchange.getResponseBody();
			os.write(out);
			os.close();
		});
		server.start();
		String saved = MapHelpers.GEOCODER_URL;
		try {
			// The URL already carries a query, so the helper's own parameters follow it.
			MapHelpers.GEOCODER_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/geocode/json?key=k";
			MapHelpers.LocInfo info = new MapHelpers().getLocationInfoFromGoogle(59.5, 18.25);
			// 59.5, 18.25 is sent as "59.500000,18.250000"; the address is the route followed by
			// the street number.
			assertEquals("Road 59.500000,18.250000 12", info.getAddress());
			assertEquals("Stockholm", info.getCity());
			assertEquals("Sweden", info.getCountry());
			// 0, 0 is sent as a latlng starting with "0.0", gets ZERO_RESULTS and yields null.
			assertNull(new MapHelpers().getLocationInfoFromGoogle(0, 0));
		} finally {
			// Restored so the changed static does not leak into other tests.
			MapHelpers.GEOCODER_URL = saved;
			server.stop(0);
		}
	}
}
