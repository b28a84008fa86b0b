// Stand-in for the map library's OSRM bridge (outdoor legs between campuses), a server that can't be had here:
// POST /osrm-bridge[/<country>] with [[{lat,lng},{lat,lng}], ...] answers each leg, in order, with a walking route
// straight from its first point to its second (distance in metres as the weight, a depart and an arrive step).
// Runs on a free loopback port: OsrmBridgeServer.start(), or `main` to run it alone (prints its URL).
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class OsrmBridgeServer {

    private static final double EARTH_RADIUS_METERS = 6371008.8;
    private static final double WALKING_SPEED = 1.4; // metres per second

    private final HttpServer server;

    private OsrmBridgeServer(HttpServer server) {
        this.server = server;
    }

    public static OsrmBridgeServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/osrm-bridge", OsrmBridgeServer::handle);
        server.start();
        return new OsrmBridgeServer(server);
    }

    /** The base URL, e.g. http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start().url());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            reply = "{\"message\":\"POST only\"}";
        } else if (authorization == null || !authorization.startsWith("Bearer ")) {
            status = 401;
            reply = "{\"message\":\"missing token\"}";
        } else {
            try {
                JsonArray legs = JsonParser.parseReader(
                        new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonArray();
                JsonArray responses = new JsonArray();
                for (JsonElement leg : legs) {
                    JsonArray points = leg.getAsJsonArray();
                    responses.add(route(points.get(0).getAsJsonObject(), points.get(1).getAsJsonObject()));
                }
                reply = responses.toString();
            } catch (RuntimeException e) {
                status = 400;
                reply = "{\"message\":\"bad request\"}";
            }
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** One RoutesResponse: the straight walk from a to b. */
    private static JsonObject route(JsonObject a, JsonObject b) {
        double lat1 = a.get("lat").getAsDouble(), lng1 = a.get("lng").getAsDouble();
        double lat2 = b.get("lat").getAsDouble(), lng2 = b.get("lng").getAsDouble();
        double distance = distance(lat1, lng1, lat2, lng2);
        double bearing = bearing(lat1, lng1, lat2, lng2);

        JsonArray steps = new JsonArray();
        steps.add(step(line(lng1, lat1, lng2, lat2), distance, maneuver("depart", 0, bearing)));
        steps.add(step(line(lng2, lat2, lng2, lat2), 0, maneuver("arrive", bearing, 0)));

        JsonObject leg = new JsonObject();
        leg.addProperty("distance", distance);
        leg.addProperty("duration", distance / WALKING_SPEED);
        leg.addProperty("weight", distance);
        leg.addProperty("summary", "");
        leg.add("steps", steps);
        JsonArray legs = new JsonArray();
        legs.add(leg);

        JsonObject route = new JsonObject();
        route.addProperty("distance", distance);
        route.addProperty("duration", distance / WALKING_SPEED);
        route.add("geometry", line(lng1, lat1, lng2, lat2));
        route.add("legs", legs);
        route.addProperty("weight_name", "distance");
        route.addProperty("weight", distance);
        JsonArray routes = new JsonArray();
        routes.add(route);

        // Unlike an OSRM route response, this one carries no waypoints array beside code and
        // routes.
        JsonObject response = new JsonObject();
        response.addProperty("code", "Ok");
        response.add("routes", routes);
        return response;
    }

    private static JsonObject step(JsonObject geometry, double distance, JsonObject maneuver) {
        // Unlike an OSRM route step, this one has no duration, name, mode or intersections, and
        // its weight is just the straight-line distance.
        JsonObject step = new JsonObject();
        step.addProperty("distance", distance);
        step.add("geometry", geometry);
        step.add("maneuver", maneuver);
        step.addProperty("weight", distance);
        return step;
    }

    private static JsonObject maneuver(String type, double bearingBefore, double bearingAfter) {
        JsonObject maneuver = new JsonObject();
        maneuver.addProperty("bearing_after", Math.round(bearingAfter));
        maneuver.addProperty("bearing_before", Math.round(bearingBefore));
        maneuver.addProperty("type", type);
        maneuver.addProperty("modifier", "straight");
        return maneuver;
    }

    private static JsonObject line(double lng1, double lat1, double lng2, double lat2) {
        JsonArray coordinates = new JsonArray();
        for (double[] point : new double[][]{{lng1, lat1}, {lng2, lat2}}) {
            JsonArray position = new JsonArray();
            position.add(point[0]);
            position.add(point[1]);
            coordinates.add(position);
        }
        JsonObject line = new JsonObject();
        line.addProperty("type", "LineString");
        line.add("coordinates", coordinates);
        return line;
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_METERS * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    private static double bearing(double lat1, double lng1, double lat2, double lng2) {
        double phi1 = Math.toRadians(lat1), phi2 = Math.toRadians(lat2), dLng = Math.toRadians(lng2 - lng1);
        double y = Math.sin(dLng) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLng);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }
}
