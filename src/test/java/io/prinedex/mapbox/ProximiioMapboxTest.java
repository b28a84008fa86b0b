/*
 * Exercises the map library's ProximiioMapbox as an app would, against one MapDataServer for the
 * class: sync into the Room database and LiveData, the server style and level filters on a
 * MapboxMap, the location puck, search with its log, wipes on token change or logout, a large sync
 * and a failed one. Tests get their instance from started or synced and keep it in mapbox, so
 * tearDown can log it out, wait for the feature table to empty and settle. Database reads run
 * through query on a worker thread; await pumps the main looper while polling.
 */
package io.prinedex.mapbox;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonParser;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.ProximiioMapboxLayerHacksKt;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import com.sytaren.alerty.AppHost;

import io.prinedex.mapbox.data.database.ProximiioDatabase;
import io.prinedex.mapbox.data.database.SearchLog;
import io.prinedex.mapbox.data.model.Amenity;
import io.prinedex.mapbox.data.model.Feature;
import io.prinedex.mapbox.library.ProximiioMapbox;
import io.prinedex.mapbox.library.SyncStatus;

import kotlinx.coroutines.Job;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import servers.MapDataServer;

/** The map library's jobs, run the way an app calls them, against the data API stand-in. */
@RunWith(AppHost.class)
public class ProximiioMapboxTest {

    /**
     * One server serves every test in the class, so a test that adds features removes them again
     * (see syncReadsEveryPageOfTheFeatures).
     */
    private static MapDataServer server;
    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * The instance under test; tearDown only cleans up when it is set, and tests that swap
     * instances store the live one here.
     */
    private ProximiioMapbox mapbox;

    @BeforeClass
    public static void startServer() throws Exception {
        server = MapDataServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void tearDown() throws Exception {
        // Null when a test failed before any instance was made.
        if (mapbox != null) {
            mapbox.logout();
            // An empty feature table shows the erase has reached the database; settle then waits
            // for its job to finish.
            await(() -> count(db -> db.featureDao().getAll().size()) == 0);
            settle(mapbox);
        }
    }

    /**
     * Waits for the erase and the calls queued before it, which end on their own threads, and closes the
     * shared database, so that the next test meets neither.
     */
    static void settle(ProximiioMapbox erased) throws Exception {
        // The repository and its eraseJob are private fields read by name through reflection, so
        // renaming them in the library fails here at run time.
        Object repository = ReflectionHelpers.getField(erased, "repository");
        await(() -> {
            Job job = ReflectionHelpers.getField(repository, "eraseJob");
            // A null job means no erase was started, which also counts as settled.
            return job == null || job.isCompleted();
        });
        ProximiioDatabase.hardClose();
    }

    @Test
    public void syncFillsTheDatabaseAndTheLiveData() throws Exception {
        mapbox = started("token-a");

        await(() -> mapbox.getStyle().getValue() != null && !mapbox.getFeatures().getValue().isEmpty());
        // Waiting for any status ending in _FINISHED and then asserting the exact one turns a
        // wrong final status into a plain assertion failure rather than a 60 s timeout.
        await(() -> String.valueOf(mapbox.getSyncStatus().getValue()).endsWith("_FINISHED"));
        assertEquals(SyncStatus.INITIAL_FINISHED, mapbox.getSyncStatus().getValue());

        // The server's campus has two floors and ten features, the counts the other tests also
        // rely on.
        assertEquals(2, count(db -> db.floorDao().getAll().size()));
        assertTrue(mapbox.getStyle().getValue().contains("\"route\""));
        Amenity cafe = find(mapbox.getAmenities().getValue(), "amenity-cafe");
        assertEquals("Food and drink", cafe.getCategory().getTitle());
        Feature cafeFeature = feature("poi-cafe");
        assertEquals("amenity-cafe", cafeFeature.getAmenity().getId());
        assertEquals("campus-1", cafeFeature.getCampusId());
        assertEquals(10, mapbox.getFeatures().getValue().size());
    }

    @Test
    public void onMapReadyAppliesTheServerStyleAndFillsItsMainSource() throws Exception {
        mapbox = synced("token-a");
        MapboxMap map = map();

        mapbox.onMapReady(map);
        // Waits until the map hands over its style after onMapReady.
        Style style = await(map);

        assertNotNull(style.getLayer("route-line"));
        // A null filter makes querySourceFeatures return every feature in the main source.
        List<com.mapbox.geojson.Feature> shown = ((GeoJsonSource) style.getSource("main")).querySourceFeatures(null);
        assertEquals(10, shown.size());
        // titles localised and one flag per level of a level changer, for the level filters
        com.mapbox.geojson.Feature elevator = shown.get(ids(shown).indexOf("elevator-1"));
        assertTrue(elevator.getBooleanProperty("__level_1"));
    }

    @Test
    public void updateDisplayLevelRewritesTheLevelFiltersAndShowsThatFloorPlan() throws Exception {
        mapbox = synced("token-a");
        MapboxMap map = map();
        mapbox.onMapReady(map);
        Style style = await(map);
        // Before updateDisplayLevel the floor-0 plan is shown; after it, the floor-1 layer is
        // there and the floor-0 source is gone.
        assertNotNull(style.getSource("SOURCE_RASTER_FLOORPLANfloor-0"));

        mapbox.updateDisplayLevel(1);

        assertEquals("[\"all\",[\"==\",[\"to-number\",[\"get\",\"level\"]],1],[\"==\",[\"get\",\"type\"],\"poi\"]]",
                filter(style.getLayer("pois")));
        assertTrue(filter(style.getLayer("levelchangers")).contains("[\"has\",\"__level_1\"],[\"==\",[\"geometry-type\"],\"Point\"]"));
        // The route filter ends by comparing with the literal level 1, which closes the expression
        // as ]],1].
        assertTrue(filter(style.getLayer("route-line")).contains("]],1]"));
        assertNotNull(style.getLayer("LAYER_RASTER_FLOORPLANfloor-1"));
        assertNull(style.getSource("SOURCE_RASTER_FLOORPLANfloor-0"));
    }

    @Test
    public void theLocationPuckFollowsUpdateUserLocation() throws Exception {
        mapbox = synced("token-a");
        MapboxMap map = map();
        mapbox.onMapReady(map);
        await(map);

        mapbox.updateUserLocation(60.00002, 24.0004, 3.0);
        // Idled so anything the update posted to the main looper runs before the puck is read.
        shadowOf(getMainLooper()).idle();

        Location puck = map.getLocationComponent().getLastKnownLocation();
        assertTrue(map.getLocationComponent().isLocationComponentEnabled());
        // The 1e-9 tolerance requires the puck to carry the coordinates passed in unchanged.
        assertEquals(60.00002, puck.getLatitude(), 1e-9);
        assertEquals(24.0004, puck.getLongitude(), 1e-9);
    }

    @Test
    public void searchReturnsTheMatchingPoisAndLogsTheSearch() throws Exception {
        mapbox = synced("token-a");

        List<Feature> found = mapbox.search("CAF");

        assertEquals(1, found.size());
        assertEquals("poi-cafe", found.get(0).getId());
        // The search log row appears later than the returned results, so it is awaited.
        await(() -> count(db -> db.searchLogDao().getAll().size()) == 1);
        SearchLog log = query(db -> db.searchLogDao().getAll().get(0));
        assertEquals(1, log.getResultsFound());
        // The logged inputs contain the query string exactly as passed.
        assertTrue(log.getInputs().containsValue("CAF"));
    }

    @Test
    public void aChangedTokenWipesTheData() throws Exception {
        mapbox = synced("token-a");

        // Asking for an instance with another token is enough to wipe the stored data; the
        // returned instance is dropped and mapbox still holds the first one, which tearDown logs
        // out.
        ProximiioMapbox.getInstance(context, "token-b", null);

        await(() -> count(db -> db.featureDao().getAll().size()) == 0);
        assertEquals(0, count(db -> db.floorDao().getAll().size()));
    }

    @Test
    public void logoutErasesTheData() throws Exception {
        mapbox = synced("token-a");

        mapbox.logout();

        await(() -> count(db -> db.featureDao().getAll().size()) == 0);
        settle(mapbox);
        assertEquals(0, count(db -> db.amenityDao().getAll().size()));
        // After a logout getInstance builds a new object; it replaces mapbox so tearDown logs out
        // the live instance.
        ProximiioMapbox next = ProximiioMapbox.getInstance(context, "token-a", null);
        assertNotSame(mapbox, next);
        mapbox = next;
    }

    @Test
    public void syncReadsEveryPageOfTheFeatures() throws Exception {
        // Adds 150 poi features, room-0 to room-149, all on level 1 at one point.
        for (int i = 0; i < 150; i++) {
            server.putFeature(JsonParser.parseString("{\"type\":\"Feature\",\"id\":\"room-" + i + "\","
                    + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[24.0003,60.0002]},"
                    + "\"properties\":{\"type\":\"poi\",\"level\":1,\"title_i18n\":{\"en\":\"Room " + i + "\"}}}")
                    .getAsJsonObject());
        }
        try {
            mapbox = synced("token-a");

            // 160 is the ten base features plus the 150 added.
            assertEquals(160, mapbox.getFeatures().getValue().size());
        } finally {
            // Drops everything past the first ten, even when the assertion fails, so later tests
            // see the usual campus.
            server.removeFeaturesFrom(10);
        }
    }

    @Test
    public void aFailedSyncReportsANetworkErrorAndStoresNothing() throws Exception {
        mapbox = ProximiioMapbox.getInstance(context, "token-a", null);
        // A base URL under nowhere/ makes the sync's requests fail, so the status becomes
        // INITIAL_NETWORK_ERROR and no feature is stored.
        mapbox.setBaseUrl(server.url() + "nowhere/");
        mapbox.onStart();

        await(() -> mapbox.getSyncStatus().getValue() == SyncStatus.INITIAL_NETWORK_ERROR);
        assertEquals(0, count(db -> db.featureDao().getAll().size()));
    }

    private ProximiioMapbox synced(String token) throws Exception {
        ProximiioMapbox started = started(token);
        // Ready means style, features and amenities have all arrived in the LiveData; started
        // alone does not wait.
        await(() -> started.getStyle().getValue() != null && !started.getFeatures().getValue().isEmpty()
                && !started.getAmenities().getValue().isEmpty());
        return started;
    }

    private MapboxMap map() throws Exception {
        List<MapboxMap> maps = new ArrayList<>();
        // The map comes through a callback, so await pumps the main looper until it has arrived.
        new MapView(context).getMapAsync(maps::add);
        await(() -> !maps.isEmpty());
        return maps.get(0);
    }

    private static Style await(MapboxMap map) throws Exception {
        List<Style> styles = new ArrayList<>();
        map.getStyle(styles::add);
        await(() -> !styles.isEmpty());
        return styles.get(0);
    }

    private static String filter(Layer layer) {
        // getFilter is a Kotlin helper in the Mapbox style package; its toString gives the
        // expression JSON the tests compare.
        return ProximiioMapboxLayerHacksKt.getFilter(layer).toString();
    }

    private static List<String> ids(List<com.mapbox.geojson.Feature> features) {
        List<String> ids = new ArrayList<>();
        for (com.mapbox.geojson.Feature feature : features) {
            ids.add(feature.id());
        }
        return ids;
    }

    private ProximiioMapbox started(String token) {
        ProximiioMapbox started = ProximiioMapbox.getInstance(context, token, null);
        started.setBaseUrl(server.url());
        started.onStart();
        return started;
    }

    private Feature feature(String id) {
        for (Feature feature : mapbox.getFeatures().getValue()) {
            if (feature.getId().equals(id)) {
                return feature;
            }
        }
        // An AssertionError makes a missing id fail the test like an assertion.
        throw new AssertionError("no feature " + id);
    }

    private static Amenity find(List<Amenity> amenities, String id) {
        for (Amenity amenity : amenities) {
            if (amenity.getId().equals(id)) {
                return amenity;
            }
        }
        throw new AssertionError("no amenity " + id);
    }

    private interface Query<T> {
        T run(ProximiioDatabase database);
    }

    private int count(Query<Integer> query) throws Exception {
        // The Integer result is unboxed, so a null from the query would throw
        // NullPointerException.
        return query(query);
    }

    /** Room keeps queries off the main thread (the test's thread). */
    private <T> T query(Query<T> query) throws Exception {
        // A fresh single-thread executor per query keeps the call off the test's main thread; get
        // blocks until it ends and rethrows a failure as ExecutionException.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(() -> {
                ProximiioDatabase database = ProximiioDatabase.getInstance(context);
                try {
                    return query.run(database);
                } finally {
                    // Each query opens the shared database and soft-closes it afterwards, whether
                    // or not the query failed.
                    ProximiioDatabase.softClose();
                }
            }).get();
        } finally {
            executor.shutdown();
        }
    }

    /** Runs the main looper (where the library posts its results) until the condition holds, 60 s at most. */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            try {
                // Only ExecutionException is swallowed; an AssertionError or any other exception
                // from the condition ends the wait at once.
                if (condition.call()) {
                    return;
                }
            } catch (ExecutionException closedMeanwhile) {
                // an erase closes the shared database under a running probe; the next probe reopens it
            }
            // The deadline is checked after each probe, so with the 20 ms pause there are at most
            // about 3000 probes before the timeout.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
