package com.sytaren.alerty;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import androidx.test.core.app.ApplicationProvider;
import com.mapbox.geojson.Point;
import io.prinedex.mapbox.data.model.Feature;
import io.prinedex.mapbox.library.ProximiioMapbox;
import io.prinedex.mapbox.library.Route;
import io.prinedex.mapbox.library.RouteCallback;
import io.prinedex.mapbox.library.RouteConfiguration;
import io.prinedex.mapbox.library.RouteUpdateData;
import io.prinedex.mapbox.library.RouteUpdateType;
import io.prinedex.mapbox.navigation.router.osrm.OsrmRoutingApi;
import io.prinedex.proximiiomap.ProximiioPOI;
import io.prinedex.proximiiomap.SearchActivity;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import proximiio.map.internal.Amenity;
import servers.OsrmBridgeServer;

/**
 * The README's example (mvn -B -q test-compile exec:exec@example), no test (surefire skips it by name): the map
 * library's wayfinding and the map helpers' search screen, which the app itself doesn't start, as a library's caller
 * uses them, under the app's host (AppHost: the map data stand-in, the app pointing the map library at it). With the
 * OSRM bridge stand-in started too and the app's token, it lets the library sync the stand-in's campus, prints a route
 * from the entrance (level 0) to the library (level 1) with its length and each step's guidance text, then opens the
 * search screen with the synced places and amenities and prints its list.
 */
@RunWith(AppHost.class)
public class MapExample {
    public static void main(String[] args) throws Exception {
        Result r = new JUnitCore().run(MapExample.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The OSRM host must be set before the library instance is created below.
        OsrmRoutingApi.setHOSTNAME(OsrmBridgeServer.start().url());
        Context ctx = ApplicationProvider.getApplicationContext();
        ProximiioMapbox mapbox = ProximiioMapbox.getInstance(ctx, AlertyApplication.PROXIMIIO_TOKEN, null);
        System.out.println("Map data on " + ProximiioMapbox.BASE_URL + ", OSRM bridge on " + OsrmRoutingApi.getHOSTNAME());
        mapbox.onStart();
        // Features and amenities come in with the sync. Both must be non-empty before the lists
        // below are built.
        await(() -> mapbox.getFeatures().getValue() != null && !mapbox.getFeatures().getValue().isEmpty()
                && mapbox.getAmenities().getValue() != null && !mapbox.getAmenities().getValue().isEmpty());

        Feature library = null;
        ArrayList<ProximiioPOI> places = new ArrayList<>();
        for (Feature f : mapbox.getFeatures().getValue()) {
            // Only features with an amenity id are places. Others are left out of the search list.
            if (f.getAmenityId() == null) continue;
            // The campus must contain "poi-library", or the route below gets a null destination.
            if (f.getId().equals("poi-library")) library = f;
            // Every place feature must have a Point geometry, or this cast fails.
            Point p = (Point) f.getFeatureGeometry();
            ProximiioPOI poi = new ProximiioPOI(p.latitude(), p.longitude(), f.getLevel(), f.getId(), f.getTitle(), null);
            poi.setCategory(f.getAmenityId());
            places.add(poi);
        }
        // Holder for the callback's result, because an anonymous class can capture only
        // effectively final locals.
        Route[] route = new Route[1];
        // 60.0, 24.0 on level 0 is the entrance. The search screen gets the same coordinates
        // below.
        mapbox.routeCalculate(new RouteConfiguration.Builder().setStart(60.0, 24.0, 0).setDestination(library).build(), new RouteCallback() {
            @Override
            public void onRoute(Route r) {
                route[0] = r;
            }

            @Override
            public void routeEvent(RouteUpdateType type, String text, String additionalText, RouteUpdateData data) {
            }
        });
        await(() -> route[0] != null);
        System.out.printf("Route from the entrance (level 0) to %s (level %d): %.1f m%n", library.getTitle(), library.getLevel(),
                route[0].getDistanceMeters());
        for (Route.RouteNode node : route[0].getNodeList()) {
            // Nodes without an instruction print only their level.
            System.out.println("  level " + node.getLevel() + (node.getInstruction() == null ? "" : ": " + String.join(" ", node.getInstruction())));
        }

        // Converts the library's amenity model to the map helpers' Amenity, which the search
        // screen takes.
        ArrayList<Amenity> amenities = new ArrayList<>();
        for (io.prinedex.mapbox.data.model.Amenity a : mapbox.getAmenities().getValue()) {
            amenities.add(new Amenity(a.getId(), a.getTitle()));
        }
        // The search screen reads these keys from the "bundle" extra.
        Bundle bundle = new Bundle();
        bundle.putDouble("lat", 60.0);
        bundle.putDouble("lon", 24.0);
        bundle.putParcelableArrayList("poi", places);
        bundle.putParcelableArrayList("amenities", amenities);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(ctx, SearchActivity.class).putExtra("bundle", bundle)).setup().get();
        ListView list = search.findViewById(io.prinedex.proximiiomap.R.id.searchList);
        ListAdapter adapter = list.getAdapter();
        System.out.println("Search screen, seen from the entrance:");
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row. Rows without a text2 view
            // print with the shorter indent.
            View row = adapter.getView(i, null, list);
            TextView info = row.findViewById(android.R.id.text2);
            System.out.println((info == null ? "  " : "    ") + ((TextView) row.findViewById(android.R.id.text1)).getText()
                    + (info == null ? "" : "  " + info.getText()));
        }
    }

    /** Runs the main looper (where the library posts its results) until the condition holds, 60 s at most. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // idle() runs only tasks already due. The sleep gives the library's threads time to post
        // results before the next check.
        for (long end = System.currentTimeMillis() + 60_000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
