// Stand-in for the positioning SDK's API server, which can't be had here: a small in-memory server on a free loopback
// port (start(), url(); the SDK is pointed at it with ProximiioAPI.setBaseUrl(url())). It answers from its own state
// and the requests:
//   POST core_auth/login {email,password} -> {token, organization}; POST core_auth/registration {email,...}
//   GET core/current_user (Bearer token) -> {type, application:{id}, organization}
//   GET core/package -> {places:[..], floors:[..], ...}; GET/POST/PUT/DELETE core/<collection>[/<id>]
//   POST core/visitors, core/events[/batch], core/positions/batch, core/telemetries/batch; DELETE core/positions/<visitor>
//   POST metrics/<name>; GET v5/geo/features -> FeatureCollection of the stored features.
// Every call but core_auth needs a known token. The organization's realtime bus ref points at this server (/bus),
// which serves no realtime protocol. stop() takes it down; start(port) brings it up again on the same port.
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PositioningApiServer {

    /** Collections of objects with an "id", listed, fetched, created, edited and deleted. */
    private static final String[] OBJECTS = {"applications", "places", "floors", "departments", "inputs", "geofences", "privacy_zones", "visitors"};

    private final Map<String, Map<String, JsonObject>> objects = new LinkedHashMap<>();
    /** Received uploads by path, e.g. "core/events/batch" or "metrics/inputs", each body in order. */
    private final Map<String, List<JsonElement>> received = new LinkedHashMap<>();
    private final Map<String, String[]> users = new LinkedHashMap<>(); // email -> {password, token}
    private final Map<String, JsonObject> tokens = new LinkedHashMap<>(); // token -> {type, application}
    private final JsonArray features = new JsonArray();
    private HttpServer server;
    private int port;

    public static PositioningApiServer start() throws IOException {
        PositioningApiServer api = new PositioningApiServer();
        for (String name : OBJECTS) api.objects.put(name, new LinkedHashMap<>());
        api.start(0);
        return api;
    }

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
    }

    public void stop() {   // not synchronized: HttpServer.stop waits for a handler that may wait for this lock
        server.stop(0);
    }

    public int port() {
        return port;
    }

    /** The base URL, e.g. http://127.0.0.1:40123 */
    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port;
    }

    /** A token of the given type ("user" has write access) whose application is applicationId. */
    public synchronized void addToken(String token, String type, String applicationId) {
        JsonObject record = new JsonObject();
        record.addProperty("type", type);
        JsonObject application = new JsonObject();
        application.addProperty("id", applicationId);
        record.add("application", application);
        tokens.put(token, record);
    }

    public synchronized void addUser(String email, String password, String token) {
        users.put(email, new String[] {password, token});
    }

    public synchronized boolean hasUser(String email) {
        return users.containsKey(email);
    }

    /** Stores (or replaces) an object of a collection, e.g. put("places", {"id":..,"name":..}). */
    public synchronized void put(String collection, String json) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        objects.get(collection).put(object.get("id").getAsString(), object);
    }

    public synchronized JsonObject get(String collection, String id) {
        return objects.get(collection).get(id);
    }

    public synchronized void addFeature(String json) {
        features.add(JsonParser.parseString(json));
    }

    /** The bodies received at a path, e.g. "core/events/batch". */
    public synchronized List<JsonElement> received(String path) {
        List<JsonElement> list = received.get(path);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    private JsonObject organization() {
        JsonObject organization = new JsonObject();
        organization.addProperty("proximiioBusRef", url() + "/bus");
        organization.addProperty("proximiioBusToken", "bus-" + port);
        return organization;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement body = text.isEmpty() ? null : JsonParser.parseString(text);
            synchronized (this) {
                answer(exchange, method, path, body);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error(0, String.valueOf(e)));
        }
    }

    private void answer(HttpExchange exchange, String method, String path, JsonElement body) throws IOException {
        if (path.equals("core_auth/login")) {
            JsonObject login = body.getAsJsonObject();
            String[] user = users.get(login.get("email").getAsString());
            if (user == null || !user[0].equals(login.get("password").getAsString())) {
                send(exchange, 401, error(401, "wrong e-mail or password"));
                return;
            }
            JsonObject result = new JsonObject();
            result.addProperty("token", user[1]);
            result.add("organization", organization());
            send(exchange, 200, result);
            return;
        }
        if (path.equals("core_auth/registration")) {
            JsonObject registration = body.getAsJsonObject();
            String email = registration.get("email").getAsString();
            if (!email.contains("@")) {
                send(exchange, 400, error(1011, "invalid e-mail"));
            } else if (users.containsKey(email)) {
                send(exchange, 409, error(1012, "e-mail already registered"));
            } else {
                String token = UUID.randomUUID().toString();
                users.put(email, new String[] {registration.get("password").getAsString(), token});
                addToken(token, "user", null);
                send(exchange, 201, registration);
            }
            return;
        }

        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        JsonObject token = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
        if (token == null) {
            send(exchange, 401, error(401, "unauthorized"));
            return;
        }
        String[] parts = path.split("/");
        if (path.equals("core/current_user")) {
            JsonObject result = token.deepCopy();
            result.add("organization", organization());
            send(exchange, 200, result);
        } else if (path.equals("v5/geo/features")) {
            JsonObject collection = new JsonObject();
            collection.addProperty("type", "FeatureCollection");
            collection.add("features", features);
            send(exchange, 200, collection);
        } else if (path.equals("core/package")) {
            JsonObject result = new JsonObject();
            for (String name : OBJECTS) result.add(name, list(name));
            send(exchange, 200, result);
        } else if (parts.length >= 2 && parts[0].equals("core") && objects.containsKey(parts[1])) {
            Map<String, JsonObject> collection = objects.get(parts[1]);
            String id = parts.length > 2 ? parts[2] : null;
            switch (method) {
                case "GET":
                    if (id == null) {
                        send(exchange, 200, list(parts[1]));
                    } else {
                        JsonObject object = collection.get(id);
                        send(exchange, object == null ? 404 : 200, object == null ? error(404, "not found") : object);
                    }
                    break;
                case "POST":
                case "PUT":
                    JsonObject object = body.getAsJsonObject();
                    if (id == null) id = object.has("id") && !object.get("id").isJsonNull() ? object.get("id").getAsString() : UUID.randomUUID().toString();
                    object.addProperty("id", id);
                    collection.put(id, object);
                    send(exchange, 200, object);
                    break;
                case "DELETE":
                    send(exchange, collection.remove(id) == null ? 404 : 200, new JsonObject());
                    break;
                default:
                    send(exchange, 405, error(405, method));
            }
        } else if (method.equals("DELETE") && parts.length == 3 && path.startsWith("core/positions/")) {
            // The visitor's uploaded positions are dropped from every batch.
            for (JsonElement batch : received.getOrDefault("core/positions/batch", new ArrayList<>())) {
                JsonArray positions = batch.getAsJsonArray();
                for (int i = positions.size() - 1; i >= 0; i--) {
                    JsonElement visitor = positions.get(i).getAsJsonObject().get("visitor_id");
                    if (visitor != null && !visitor.isJsonNull() && visitor.getAsString().equals(parts[2])) positions.remove(i);
                }
            }
            send(exchange, 200, new JsonObject());
        } else if (method.equals("POST") && (parts[0].equals("metrics") || path.matches("core/(events|positions|telemetries)(/batch)?"))) {
            received.computeIfAbsent(path, k -> new ArrayList<>()).add(body);
            send(exchange, 200, new JsonObject());
        } else {
            send(exchange, 404, error(404, "not found"));
        }
    }

    private JsonArray list(String collection) {
        JsonArray array = new JsonArray();
        for (JsonObject object : objects.get(collection).values()) array.add(object);
        return array;
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        return error;
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
