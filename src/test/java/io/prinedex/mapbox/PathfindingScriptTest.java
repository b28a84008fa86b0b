/*
 * Runs the routing JavaScript in a V8 runtime on a small two-level map built from GeoJSON strings,
 * and parses the A* result back with Gson. route loads the scripts, configures and preprocesses a
 * Wayfinding object, and returns its path as a list of point features, or null when the script
 * yields null. The helpers path, changer and point build the input features; coordinates, gscore
 * and levels read the output. One test routes on a single floor from a point off the corridor; the
 * other changes floor while honouring the avoid options.
 */
package io.prinedex.mapbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eclipsesource.v8.V8;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The routing script (raw/turf + raw/pathfinding_algorithm) run with the same script calls as Wayfinding2. */
public class PathfindingScriptTest {

    // level 0: a corridor along 60.0 from 24.0000 to 24.0010 and a branch north at its end; level 1: the same
    // corridor. A staircase at 24.0002 and an elevator at 24.0005 join the levels.
    private static final String CORRIDORS = "["
            + path("c0", 0, "[24.0,60.0],[24.0005,60.0],[24.001,60.0]") + ","
            + path("c0n", 0, "[24.001,60.0],[24.001,60.0005]") + ","
            + path("c1", 1, "[24.0,60.0],[24.001,60.0]") + "]";
    /**
     * Both level changers are points on latitude 60.0, the line the corridors run along, and each
     * joins levels 0 and 1.
     */
    private static final String LEVEL_CHANGERS = "["
            + changer("stairs", "staircase", 24.0002) + "," + changer("lift", "elevator", 24.0005) + "]";

    @Test
    public void routesOnOneFloorFromAPointOffThePath() throws Exception {
        List<JsonObject> path = route("{}", point(24.0, 60.00002, 0), point(24.001, 60.0005, 0));

        // The first point is the off-path start and is marked fixed; the second is the corridor
        // vertex at the west end.
        assertTrue(path.get(0).getAsJsonObject("properties").get("fixed").getAsBoolean());
        assertEquals("24.0,60.0", coordinates(path.get(1)));
        assertEquals("24.001,60.0005", coordinates(path.get(path.size() - 1)));
        for (JsonObject point : path) {
            assertEquals(0, point.getAsJsonObject("properties").get("level").getAsInt());
        }
        // 2.2 m to the path, 55.8 m along it, 55.6 m north
        assertEquals(113.4, gscore(path.get(path.size() - 1)), 0.5);
    }

    @Test
    public void changesFloorThroughTheNearestLevelChangerNotAnAvoidedOne() throws Exception {
        // Start and goal share coordinates and differ only in level, so all of the cost comes from
        // walking to a level changer and back on the other floor.
        JsonObject from = point(24.0, 60.0, 0), to = point(24.0, 60.0, 1);

        List<JsonObject> viaStairs = route("{}", from, to);
        assertEquals("[0,0,1,1]", levels(viaStairs));
        assertEquals("stairs", viaStairs.get(1).get("id").getAsString());
        assertEquals("staircase", viaStairs.get(2).getAsJsonObject("properties").get("type").getAsString());
        // Worked cost: the stairs at 24.0002 are 0.0002° of longitude from the start, about 11.1 m
        // at latitude 60. Walking there on level 0 and back on level 1 gives 22.2 m, and the 25.0
        // added matches the second argument passed to setConfiguration.
        assertEquals(2 * 11.1 + 25.0, gscore(viaStairs.get(3)), 0.5);

        // With staircases avoided, the route must take the elevator at 24.0005 although the stairs
        // are closer.
        List<JsonObject> viaElevator = route("{\"avoidStaircases\":true,\"pathFixDistance\":1.0}", from, to);
        assertEquals("[0,0,1,1]", levels(viaElevator));
        assertEquals("lift", viaElevator.get(1).get("id").getAsString());
        assertEquals("elevator", viaElevator.get(2).getAsJsonObject("properties").get("type").getAsString());

        // Avoiding both changer types leaves no route: the script's null is stringified to "null",
        // which route turns into a Java null.
        assertNull(route("{\"avoidStaircases\":true,\"avoidElevators\":true}", from, to));
    }

    /** The calls of Wayfinding2.setupRuntime and findPath, on this class's features. */
    private static List<JsonObject> route(String options, JsonObject from, JsonObject to) throws Exception {
        // A new runtime per call keeps one route's constants out of the next, since a top-level
        // const cannot be declared twice in one V8 context.
        V8 runtime = V8.createV8Runtime();
        // turf is loaded first because the collection is built with turf.featureCollection. The
        // corridors, changers and empty accessibility list are declared before Wayfinding is
        // constructed from them, and setConfiguration runs before preprocess and runAStar.
        runtime.executeVoidScript(raw("turf"));
        runtime.executeVoidScript(raw("pathfinding_algorithm"));
        runtime.executeVoidScript("const corridors = " + CORRIDORS + ";");
        runtime.executeVoidScript("const levelChangers = " + LEVEL_CHANGERS + ";");
        runtime.executeVoidScript("const accessibility = [];");
        runtime.executeVoidScript("const featureList = [...corridors, ...levelChangers, ...accessibility];");
        runtime.executeVoidScript("const featureCollection = turf.featureCollection(featureList);");
        runtime.executeVoidScript("let wayfinding = new Wayfinding(featureCollection);");
        runtime.executeVoidScript("wayfinding.setConfiguration(" + options + ", 25.0);");
        runtime.executeVoidScript("wayfinding.preprocess();");
        // from and to are Gson objects whose toString is their JSON text, so they are pasted into
        // the script as object literals; JSON.stringify hands the path back as one string.
        Object result = runtime.executeScript("JSON.stringify(wayfinding.runAStar(" + from + ", " + to + "));");
        JsonElement json = JsonParser.parseString((String) result);
        if (json.isJsonNull()) return null;
        List<JsonObject> path = new ArrayList<>();
        for (JsonElement point : json.getAsJsonArray()) path.add(point.getAsJsonObject());
        return path;
    }

    private static String raw(String name) throws Exception {
        // The path is relative to the working directory, so the test expects to run from the
        // module root; the bytes are decoded as UTF-8.
        return new String(Files.readAllBytes(Paths.get("src/main/res/raw", name + ".js")), "UTF-8");
    }

    private static String path(String id, int level, String coordinates) {
        // Builds a LineString feature of class "path" on the given level; coordinates is the
        // inside of the array, a list of [lng,lat] pairs.
        return "{\"id\":\"" + id + "\",\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":["
                + coordinates + "]},\"properties\":{\"class\":\"path\",\"level\":" + level + "}}";
    }

    private static String changer(String id, String type, double lng) {
        // Builds a Point feature on latitude 60.0 whose levels list both floors.
        return "{\"id\":\"" + id + "\",\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":["
                + lng + ",60.0]},\"properties\":{\"type\":\"" + type + "\",\"levels\":[0,1]}}";
    }

    private static JsonObject point(double lng, double lat, int level) {
        return JsonParser.parseString("{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":["
                + lng + "," + lat + "]},\"properties\":{\"level\":" + level + "}}").getAsJsonObject();
    }

    private static String coordinates(JsonObject point) {
        JsonArray c = point.getAsJsonObject("geometry").getAsJsonArray("coordinates");
        // Prints longitude then latitude with Double.toString, so whole numbers keep their ".0",
        // as in "24.0,60.0".
        return c.get(0).getAsDouble() + "," + c.get(1).getAsDouble();
    }

    private static double gscore(JsonObject point) {
        return point.getAsJsonObject("properties").get("gscore").getAsDouble();
    }

    /**
     * Collects each point's level into a JSON array, so a whole path compares as one string such
     * as "[0,0,1,1]".
     */
    private static String levels(List<JsonObject> path) {
        JsonArray levels = new JsonArray();
        for (JsonObject point : path) levels.add(point.getAsJsonObject("properties").get("level"));
        return levels.toString();
    }
}
