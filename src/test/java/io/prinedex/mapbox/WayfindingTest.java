/*
 * Drives wayfinding through ProximiioMapbox against two servers started once for the class:
 * MapDataServer for campus data and uploaded logs, and OsrmBridgeServer, whose URL is set into
 * OsrmRoutingApi for outdoor legs. Before each test, startLibrary installs WorkManager's test
 * setup and syncs a fresh instance with token-w until its ten features are there. After each test,
 * logout and ProximiioMapboxTest.settle erase it. Routes and guidance events reach a Recorder,
 * WorkManager's TestDriver decides when log uploads run, and await pumps the main looper while
 * polling.
 */
package io.prinedex.mapbox;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.mapbox.geojson.Point;

import io.prinedex.mapbox.data.database.ProximiioDatabase;
import io.prinedex.mapbox.data.database.WayfindingLog;
import io.prinedex.mapbox.data.model.Feature;
import io.prinedex.mapbox.library.ProximiioMapbox;
import io.prinedex.mapbox.library.Route;
import io.prinedex.mapbox.library.RouteCallback;
import io.prinedex.mapbox.library.RouteConfiguration;
import io.prinedex.mapbox.library.RouteUpdateData;
import io.prinedex.mapbox.library.RouteUpdateType;
import io.prinedex.mapbox.navigation.router.osrm.OsrmRoutingApi;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.MapDataServer;
import servers.OsrmBridgeServer;

/** The map library's wayfinding jobs through ProximiioMapbox, on the data API stand-in's campus. */
@RunWith(RobolectricTestRunner.class)
public class WayfindingTest {

    private static MapDataServer server;
    /**
     * Answers the outdoor route requests; its URL goes into OsrmRoutingApi once for the class.
     */
    private static OsrmBridgeServer osrm;
    private final Context context = ApplicationProvider.getApplicationContext();
    private ProximiioMapbox mapbox;

    @BeforeClass
    public static void startServer() throws Exception {
        server = MapDataServer.start();
        osrm = OsrmBridgeServer.start();
        // setHOSTNAME is static, so every outdoor route request in the class goes to this server.
        OsrmRoutingApi.setHOSTNAME(osrm.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        osrm.stop();
    }

    @Before
    public void startLibrary() throws Exception {
        // the app's startup provider sets WorkManager up on a device; here its test scheduler runs work when told
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        mapbox = ProximiioMapbox.getInstance(context, "token-w", null);
        mapbox.setBaseUrl(server.url());
        mapbox.onStart();
        // getValue is null until the first sync posts, hence the null check; ten is the server's
        // feature count.
        await(() -> mapbox.getFeatures().getValue() != null && mapbox.getFeatures().getValue().size() == 10);
    }

    @After
    public void logout() throws Exception {
        mapbox.logout();
        ProximiioMapboxTest.settle(mapbox);
    }

    @Test
    public void routeCalculateOnOneFloorAndAcrossFloors() throws Exception {
        Recorder sameFloor = new Recorder();
        mapbox.routeCalculate(fromEntranceTo("poi-toilet"), sameFloor);
        await(() -> !sameFloor.routes.isEmpty());
        List<Route.RouteNode> nodes = sameFloor.routes.get(0).getNodeList();
        // Four nodes, all on level 0, for a destination on the start's floor.
        assertEquals("[0, 0, 0, 0]", levels(nodes));
        assertEquals(111.2, sameFloor.routes.get(0).getDistanceMeters(), 0.5);
        // getInstruction returns a list whose toString is compared, so the node must carry exactly
        // this one sentence.
        assertEquals("[In 28 meters, turn left.]", nodes.get(2).getInstruction().toString());
        assertEquals("[In 56 meters, you arrive at your destination.]", nodes.get(3).getInstruction().toString());

        Recorder otherFloor = new Recorder();
        mapbox.routeCalculate(fromEntranceTo("poi-library"), otherFloor);
        await(() -> !otherFloor.routes.isEmpty());
        nodes = otherFloor.routes.get(0).getNodeList();
        // Two nodes on level 0, then three on level 1: the level change lies between nodes 1 and
        // 2.
        assertEquals("[0, 0, 1, 1, 1]", levels(nodes));
        Route.RouteNode levelChange = nodes.get(1);
        assertEquals(levelChange.getLevelChangerId(), nodes.get(2).getLevelChangerId());
        // Whether an elevator or stairs is chosen is left open; the wording checked follows the
        // changer id's prefix.
        String changer = levelChange.getLevelChangerId().startsWith("elevator") ? "elevator" : "stairs";
        assertTrue(levelChange.getInstruction().get(0).endsWith("take the " + changer + " up 1 level to level 1."));
        String exit = changer.equals("elevator") ? "Exit the elevator" : "Leave the stairs";
        assertTrue(nodes.get(3).getInstruction().get(0).startsWith(exit));
    }

    @Test
    public void aRouteFromOutdoorsTakesTheOutdoorLegToTheConnector() throws Exception {
        Recorder recorder = new Recorder();
        // The start lies 0.001 degree of latitude south of 60.0, 24.0, about 111.2 m, which
        // matches the outdoor leg's length asserted below.
        mapbox.routeCalculate(new RouteConfiguration.Builder().setStart(59.999, 24.0, 0)
                .setDestination(feature("poi-cafe")).build(), recorder);
        await(() -> !recorder.routes.isEmpty());
        List<Route.RouteNode> nodes = recorder.routes.get(0).getNodeList();
        List<String> sources = new ArrayList<>();
        for (Route.RouteNode node : nodes) {
            sources.add(node.getSource().name());
        }
        // Two OSRM nodes for the outdoor leg, then three from the indoor wayfinder.
        assertEquals("[OSRM, OSRM, WAYFINDER, WAYFINDER, WAYFINDER]", sources.toString());
        // the outdoor leg from the OSRM stand-in ends at the connector by the main entrance
        assertEquals(111.2, nodes.get(1).getDistanceFromLastNode(), 0.5);
        assertEquals(Point.fromLngLat(24.0, 60.0), nodes.get(1).getCoordinates());
    }

    @Test
    public void aCancelledSearchLetsTheNextOneRun() throws Exception {
        // The first search's Recorder is discarded; cancelling right after starting it must not
        // block or swallow the next search.
        mapbox.routeFind(fromEntranceTo("poi-toilet"), new Recorder());
        mapbox.routeCancel();
        Recorder next = new Recorder();
        mapbox.routeFind(fromEntranceTo("poi-library"), next);
        await(() -> !next.routes.isEmpty());
    }

    @Test
    public void theLogWorkerUploadsTheWayfindingAndSearchLogs() throws Exception {
        // Logs accumulate on the shared server, so the counts are taken first and the new entries
        // are found by index.
        int sentRoutes = server.wayfindingLogs().size();
        int sentSearches = server.searchLogs().size();
        Recorder recorder = new Recorder();
        mapbox.routeFind(fromEntranceTo("poi-toilet"), recorder);
        await(() -> !recorder.routes.isEmpty());
        mapbox.search("Cafe");
        // Two rows: one wayfinding log from the route and one search log.
        await(() -> logRows() == 2);

        // the periodic log upload that onStart enqueued, run as its constraints and period are met
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosByTag("WORKER_LOG_SYNC_TAG").get();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        driver.setAllConstraintsMet(work.get(0).getId());
        driver.setPeriodDelayMet(work.get(0).getId());
        // logRows reaching 0 shows the uploaded rows were removed locally.
        await(() -> server.wayfindingLogs().size() == sentRoutes + 1 && server.searchLogs().size() == sentSearches + 1 && logRows() == 0);

        assertEquals("poi-toilet", server.wayfindingLogs().get(sentRoutes).getAsJsonObject().get("destinationFeatureId").getAsString());
        assertEquals(1, server.searchLogs().get(sentSearches).getAsJsonObject().get("resultsFound").getAsInt());
    }

    // a logout erases the database and hands its logs, more than work input data holds, to the last upload
    @Test
    public void aLogoutUploadsTheLogsItErases() throws Exception {
        int sent = server.wayfindingLogs().size();
        List<Number[]> route = new ArrayList<>();
        // 100 points stepping longitude by 1e-5, from 24.0 to 24.00099, at level 0, shared by all
        // five logs.
        for (int i = 0; i < 100; i++) {
            route.add(new Number[]{24.0 + i * 1e-5, 60.0, 0});
        }
        // Rows are inserted on a worker thread because Room keeps queries off the main thread; get
        // waits for all five inserts.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            for (int i = 0; i < 5; i++) {
                ProximiioDatabase.getInstance(context).wayfindingLogDao().insert(new WayfindingLog(new Double[]{24.0, 60.0}, 0, null, null,
                        "poi-library", "Library", new Double[]{24.001, 60.00003}, 1, true, false, false, false, false, false, false, false, false, route));
            }
            ProximiioDatabase.softClose();
        }).get();
        executor.shutdown();

        mapbox.logout();
        // the one-time upload that the erase enqueues (polling the database would race its closing)
        List<WorkInfo> last = new ArrayList<>();
        await(() -> {
            for (WorkInfo work : WorkManager.getInstance(context).getWorkInfosByTag("WORKER_LOG_SYNC_TAG").get()) {
                // A null periodicityInfo marks one-time work, which tells the erase's upload apart
                // from the periodic one that onStart enqueued.
                if (work.getState() == WorkInfo.State.ENQUEUED && work.getPeriodicityInfo() == null) last.add(work);
            }
            return !last.isEmpty();
        });
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        driver.setAllConstraintsMet(last.get(0).getId());
        // One-time work needs its initial delay released as well as its constraints.
        driver.setInitialDelayMet(last.get(0).getId());
        await(() -> server.wayfindingLogs().size() == sent + 5);
        // startLngLat is sent in longitude, latitude order, as the row stored it.
        assertEquals("[24.0,60.0]", server.wayfindingLogs().get(sent).getAsJsonObject().get("startLngLat").toString());
    }

    @Test
    public void routeFindAndStartGuidesSpeaksAndReroutesWhenTheUserLeavesTheRoute() throws Exception {
        // The shadow of this engine records the spoken text for the check at the end.
        TextToSpeech tts = new TextToSpeech(context, status -> { });
        mapbox.ttsEnable(tts);
        // The user's level and position are set before routing, since the configuration below has
        // no start of its own.
        mapbox.updateUserLevel(0);
        mapbox.updateUserLocation(60.0, 24.0, 1.0);
        Recorder recorder = new Recorder();
        mapbox.routeFindAndStart(new RouteConfiguration.Builder().setDestination(feature("poi-toilet")).build(), recorder);
        await(() -> recorder.routes.size() == 1);
        // Each step is idled so the library handles one fix before the next arrives.
        walk(60.0, 24.0002);
        walk(60.0, 24.0004);
        assertTrue(recorder.events.contains("DIRECTION_UPDATE: Keep going. In 6 meters, continue straight."));

        walk(60.0003, 24.0006); // 33 m off the corridor
        await(() -> recorder.routes.size() == 2);
        assertTrue(recorder.events.contains("RECALCULATING: Recalculating the route."));
        // The recalculated route begins at the fix where the user left the corridor.
        assertEquals(60.0003, recorder.routes.get(1).getNodeList().get(0).getCoordinates().latitude(), 1e-9);

        walk(60.0003, 24.001);
        walk(60.0005, 24.001);
        // The last event must be the arrival, with the clock direction of the destination.
        assertEquals("FINISHED: You have arrived at Toilet. It is at 12 o'clock.", recorder.events.get(recorder.events.size() - 1));
        List<String> spoken = shadowOf(tts).getSpokenTextList();
        // The spoken list is the failure message, so a mismatch shows what was said.
        assertTrue(spoken.toString(), spoken.contains("Recalculating the route.") && spoken.contains("In 22 meters, turn left."));
    }

    @Test
    public void routeSimulationWalksTheStartedRouteAcrossFloors() throws Exception {
        List<Integer> indexes = new ArrayList<>();
        List<Integer> levels = new ArrayList<>();
        boolean[] finished = {false};
        // The callback records each step's node index, the library's user level at that moment,
        // and whether it was the last step.
        mapbox.setRouteSimulationEnabled(true, (index, location, last) -> {
            indexes.add(index);
            levels.add(mapbox.getUserLevel());
            finished[0] = last;
        });
        Recorder recorder = new Recorder();
        mapbox.routeFindAndStart(fromEntranceTo("poi-library"), recorder);
        await(() -> recorder.routes.size() == 1);
        int lastIndex = recorder.routes.get(0).getNodeList().size() - 1;
        // At most 400 steps of 370 ms looper time, about 148 s, ending early once the last step is
        // reported.
        for (int i = 0; i < 400 && !finished[0]; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(370));
        }

        assertTrue(finished[0]);
        assertEquals(0, (int) indexes.get(0));
        assertEquals(lastIndex, (int) indexes.get(indexes.size() - 1));
        // Level 1 among the recorded levels shows the simulation moved the user across floors.
        assertTrue(levels.contains(1));
        assertTrue(recorder.events.get(recorder.events.size() - 1).startsWith("FINISHED: You have arrived at Library."));
    }

    private void walk(double lat, double lng) throws Exception {
        mapbox.updateUserLocation(lat, lng, 1.0);
        shadowOf(getMainLooper()).idle();
    }

    /** The search and wayfinding log rows in the library's database (Room keeps queries off the main thread). */
    private int logRows() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(() -> {
                ProximiioDatabase database = ProximiioDatabase.getInstance(context);
                try {
                    // Counts the rows of both log tables together.
                    return database.searchLogDao().getAll().size() + database.wayfindingLogDao().getAll().size();
                } finally {
                    ProximiioDatabase.softClose();
                }
            }).get();
        } finally {
            executor.shutdown();
        }
    }

    private static String levels(List<Route.RouteNode> nodes) {
        List<Integer> levels = new ArrayList<>();
        for (Route.RouteNode node : nodes) {
            levels.add(node.getLevel());
        }
        return levels.toString();
    }

    private RouteConfiguration fromEntranceTo(String destinationId) {
        // Every such route starts at latitude 60.0, longitude 24.0 on level 0.
        return new RouteConfiguration.Builder().setStart(60.0, 24.0, 0).setDestination(feature(destinationId)).build();
    }

    private Feature feature(String id) {
        for (Feature feature : mapbox.getFeatures().getValue()) {
            if (feature.getId().equals(id)) {
                return feature;
            }
        }
        // A missing id fails the test as an assertion.
        throw new AssertionError("no feature " + id);
    }

    /** Keeps what the library hands to a RouteCallback. */
    private static class Recorder implements RouteCallback {
        final List<Route> routes = new ArrayList<>();
        final List<String> events = new ArrayList<>();

        @Override
        public void onRoute(Route route) {
            routes.add(route);
        }

        @Override
        public void routeEvent(RouteUpdateType eventType, String text, String additionalText, RouteUpdateData data) {
            // Events are kept as "TYPE: text", with " | " and the additional text only when there
            // is any; the tests compare these strings.
            events.add(eventType + ": " + text + (additionalText == null || additionalText.isEmpty() ? "" : " | " + additionalText));
        }
    }

    /** Runs the main looper (where the library posts its results) until the condition holds, 60 s at most. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Unlike ProximiioMapboxTest's await, an exception from the condition is not caught and
        // fails the test at once.
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
