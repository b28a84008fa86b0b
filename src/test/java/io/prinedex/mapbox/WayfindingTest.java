package io.prinedex.mapbox;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import io.prinedex.mapbox.data.model.Feature;
import io.prinedex.mapbox.library.ProximiioMapbox;
import io.prinedex.mapbox.library.Route;
import io.prinedex.mapbox.library.RouteCallback;
import io.prinedex.mapbox.library.RouteConfiguration;
import io.prinedex.mapbox.library.RouteUpdateData;
import io.prinedex.mapbox.library.RouteUpdateType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.MapDataServer;

/** The map library's wayfinding jobs through ProximiioMapbox, on the data API stand-in's campus. */
@RunWith(RobolectricTestRunner.class)
public class WayfindingTest {

    private static MapDataServer server;
    private final Context context = ApplicationProvider.getApplicationContext();
    private ProximiioMapbox mapbox;

    @BeforeClass
    public static void startServer() throws Exception {
        server = MapDataServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startLibrary() throws Exception {
        try {
            WorkManager.getInstance(context);
        } catch (IllegalStateException notYet) {
            WorkManager.initialize(context, new Configuration.Builder().build());
        }
        mapbox = ProximiioMapbox.getInstance(context, "token-w", null);
        mapbox.setBaseUrl(server.url());
        mapbox.onStart();
        await(() -> mapbox.getFeatures().getValue() != null && mapbox.getFeatures().getValue().size() == 9);
    }

    @After
    public void logout() {
        mapbox.logout();
    }

    @Test
    public void routeCalculateOnOneFloorAndAcrossFloors() throws Exception {
        Recorder sameFloor = new Recorder();
        mapbox.routeCalculate(fromEntranceTo("poi-toilet"), sameFloor);
        await(() -> !sameFloor.routes.isEmpty());
        List<Route.RouteNode> nodes = sameFloor.routes.get(0).getNodeList();
        assertEquals("[0, 0, 0, 0]", levels(nodes));
        assertEquals(111.2, sameFloor.routes.get(0).getDistanceMeters(), 0.5);
        assertEquals("[In 28 meters, turn left.]", nodes.get(2).getInstruction().toString());
        assertEquals("[In 56 meters, you arrive at your destination.]", nodes.get(3).getInstruction().toString());

        Recorder otherFloor = new Recorder();
        mapbox.routeCalculate(fromEntranceTo("poi-library"), otherFloor);
        await(() -> !otherFloor.routes.isEmpty());
        nodes = otherFloor.routes.get(0).getNodeList();
        assertEquals("[0, 0, 1, 1, 1]", levels(nodes));
        Route.RouteNode levelChange = nodes.get(1);
        assertEquals(levelChange.getLevelChangerId(), nodes.get(2).getLevelChangerId());
        String changer = levelChange.getLevelChangerId().startsWith("elevator") ? "elevator" : "stairs";
        assertTrue(levelChange.getInstruction().get(0).endsWith("take the " + changer + " up 1 level to level 1."));
        String exit = changer.equals("elevator") ? "Exit the elevator" : "Leave the stairs";
        assertTrue(nodes.get(3).getInstruction().get(0).startsWith(exit));
    }

    @Test
    public void routeFindAndStartGuidesSpeaksAndReroutesWhenTheUserLeavesTheRoute() throws Exception {
        TextToSpeech tts = new TextToSpeech(context, status -> { });
        mapbox.ttsEnable(tts);
        mapbox.updateUserLevel(0);
        mapbox.updateUserLocation(60.0, 24.0, 1.0);
        Recorder recorder = new Recorder();
        mapbox.routeFindAndStart(new RouteConfiguration.Builder().setDestination(feature("poi-toilet")).build(), recorder);
        await(() -> recorder.routes.size() == 1);
        walk(60.0, 24.0002);
        walk(60.0, 24.0004);
        assertTrue(recorder.events.contains("DIRECTION_UPDATE: Keep going. In 6 meters, continue straight."));

        walk(60.0003, 24.0006); // 33 m off the corridor
        await(() -> recorder.routes.size() == 2);
        assertTrue(recorder.events.contains("RECALCULATING: Recalculating the route."));
        assertEquals(60.0003, recorder.routes.get(1).getNodeList().get(0).getCoordinates().latitude(), 1e-9);

        walk(60.0003, 24.001);
        walk(60.0005, 24.001);
        assertEquals("FINISHED: You have arrived at Toilet. It is at 12 o'clock.", recorder.events.get(recorder.events.size() - 1));
        List<String> spoken = shadowOf(tts).getSpokenTextList();
        assertTrue(spoken.toString(), spoken.contains("Recalculating the route.") && spoken.contains("In 22 meters, turn left."));
    }

    @Test
    public void routeSimulationWalksTheStartedRouteAcrossFloors() throws Exception {
        List<Integer> indexes = new ArrayList<>();
        List<Integer> levels = new ArrayList<>();
        boolean[] finished = {false};
        mapbox.setRouteSimulationEnabled(true, (index, location, last) -> {
            indexes.add(index);
            levels.add(mapbox.getUserLevel());
            finished[0] = last;
        });
        Recorder recorder = new Recorder();
        mapbox.routeFindAndStart(fromEntranceTo("poi-library"), recorder);
        await(() -> recorder.routes.size() == 1);
        int lastIndex = recorder.routes.get(0).getNodeList().size() - 1;
        for (int i = 0; i < 400 && !finished[0]; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(370));
        }

        assertTrue(finished[0]);
        assertEquals(0, (int) indexes.get(0));
        assertEquals(lastIndex, (int) indexes.get(indexes.size() - 1));
        assertTrue(levels.contains(1));
        assertTrue(recorder.events.get(recorder.events.size() - 1).startsWith("FINISHED: You have arrived at Library."));
    }

    private void walk(double lat, double lng) throws Exception {
        mapbox.updateUserLocation(lat, lng, 1.0);
        shadowOf(getMainLooper()).idle();
    }

    private static String levels(List<Route.RouteNode> nodes) {
        List<Integer> levels = new ArrayList<>();
        for (Route.RouteNode node : nodes) {
            levels.add(node.getLevel());
        }
        return levels.toString();
    }

    private RouteConfiguration fromEntranceTo(String destinationId) {
        return new RouteConfiguration.Builder().setStart(60.0, 24.0, 0).setDestination(feature(destinationId)).build();
    }

    private Feature feature(String id) {
        for (Feature feature : mapbox.getFeatures().getValue()) {
            if (feature.getId().equals(id)) {
                return feature;
            }
        }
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
            events.add(eventType + ": " + text + (additionalText == null || additionalText.isEmpty() ? "" : " | " + additionalText));
        }
    }

    /** Runs the main looper (where the library posts its results) until the condition holds, 60 s at most. */
    private static void await(Callable<Boolean> condition) throws Exception {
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
