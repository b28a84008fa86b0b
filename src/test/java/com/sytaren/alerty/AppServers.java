package com.sytaren.alerty;

import java.io.IOException;
import java.io.UncheckedIOException;

import server.AlertyBackend;
import servers.MapDataServer;
import servers.PositioningApiServer;

/**
 * The start's servers (RunApp, and the app's tests the same way): the backend, the map data and the positioning
 * stand-ins on this machine, the positioning one knowing the app's token and its application, and the system
 * properties that the app reads (URIConstantsPS) pointing at them.
 */
public final class AppServers {
	private static AlertyBackend backend;
	public static MapDataServer maps;
	public static PositioningApiServer positioning;

	private AppServers() {
	}

	/** Starts them once per class loader, before the app's classes load; returns the backend. */
	public static synchronized AlertyBackend start() {
		// The fields are static per class loader, so each sandbox gets its own servers, started
		// once.
		if (backend == null) {
			try {
				backend = AlertyBackend.shared();
				maps = MapDataServer.start();
				positioning = PositioningApiServer.start();
			} catch (IOException e) {
				// Unchecked so a static field initialiser can call start().
				throw new UncheckedIOException(e);
			}
			// The positioning server learns the app's token and application before any app request
			// reaches it.
			positioning.addToken(AlertyApplication.PROXIMIIO_TOKEN, "user", "alerty");
			positioning.put("applications", "{\"id\":\"alerty\",\"name\":\"Alerty\",\"type\":\"mobile\","
					+ "\"settings\":{\"eddystone\":true,\"ibeacons\":true}}");
			// The app reads its URLs from these properties, so they are set before its classes
			// load.
			System.setProperty("alerty.maps", maps.url());
			System.setProperty("alerty.positioning", positioning.url());
		}
		return backend;
	}
}
