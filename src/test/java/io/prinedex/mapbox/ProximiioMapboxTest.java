package io.prinedex.mapbox;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import io.prinedex.mapbox.data.database.ProximiioDatabase;
import io.prinedex.mapbox.data.model.Amenity;
import io.prinedex.mapbox.data.model.Feature;
import io.prinedex.mapbox.library.ProximiioMapbox;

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

/** The map library's jobs, run the way an app calls them, against the data API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProximiioMapboxTest {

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
    public void initWorkManager() {
        // the app's startup provider does this on a device; WorkManager is set up once for the JVM
        try {
            WorkManager.getInstance(context);
        } catch (IllegalStateException notYet) {
            WorkManager.initialize(context, new Configuration.Builder().build());
        }
    }

    @After
    public void tearDown() throws Exception {
        if (mapbox != null) {
            mapbox.logout();
            await(() -> count(db -> db.featureDao().getAll().size()) == 0);
        }
    }

    @Test
    public void syncFillsTheDatabaseAndTheLiveData() throws Exception {
        mapbox = started("token-a");

        await(() -> mapbox.getStyle().getValue() != null && !mapbox.getFeatures().getValue().isEmpty());

        assertEquals(2, count(db -> db.floorDao().getAll().size()));
        assertTrue(mapbox.getStyle().getValue().contains("\"route\""));
        Amenity cafe = find(mapbox.getAmenities().getValue(), "amenity-cafe");
        assertEquals("Food and drink", cafe.getCategory().getTitle());
        Feature cafeFeature = feature("poi-cafe");
        assertEquals("amenity-cafe", cafeFeature.getAmenity().getId());
        assertEquals("campus-1", cafeFeature.getCampusId());
        assertEquals(9, mapbox.getFeatures().getValue().size());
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

    private interface Query {
        int run(ProximiioDatabase database);
    }

    /** Room keeps queries off the main thread (the test's thread). */
    private int count(Query query) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(() -> {
                ProximiioDatabase database = ProximiioDatabase.getInstance(context);
                try {
                    return query.run(database);
                } finally {
                    ProximiioDatabase.softClose();
                }
            }).get();
        } finally {
            executor.shutdown();
        }
    }

    /** Runs the main looper (where the library posts its results) until the condition holds, 20 s at most. */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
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
