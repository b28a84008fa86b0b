/*
 * Starts the search screen with a bundle holding a centre point, four POIs and two amenities, then
 * reads, filters and clicks its list. The list shows amenity header rows, each followed by its
 * POIs. Lost, whose category matches no amenity, is left out: the count is 5, not 6.
 */
package io.prinedex.proximiiomap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import io.prinedex.proximiiolibrary.ProximiioService;
import proximiio.map.internal.Amenity;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private static ProximiioPOI poi(String id, String title, double lat, String category) {
        // Every POI shares the centre's longitude 24.94, so only latitude sets its distance from
        // the centre.
        ProximiioPOI poi = new ProximiioPOI(lat, 24.94, 0, id, title, null);
        poi.setCategory(category);
        return poi;
    }

    @Test
    public void listsPoisByAmenityFiltersByTextAndReturnsThePickedOne() {
        Bundle bundle = new Bundle();
        bundle.putDouble("lat", 60.17);
        bundle.putDouble("lon", 24.94);
        bundle.putParcelableArrayList("poi", new ArrayList<>(Arrays.asList(
                poi("1", "Far Cafe", 60.18, "food"),
                poi("2", "Near Cafe", 60.171, "food"),
                poi("3", "Toilet", 60.172, "wc"),
                poi("4", "Lost", 60.17, "none"))));
        bundle.putParcelableArrayList("amenities", new ArrayList<>(Arrays.asList(
                new Amenity("food", "Food"), new Amenity("wc", "Toilets"))));
        Application app = ApplicationProvider.getApplicationContext();
        // the screen's own positioning connection is not part of this job: the service stays unbound
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, ProximiioService.class));
        Intent intent = new Intent(app, SearchActivity.class)
                .putExtra("bundle", bundle);

        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.searchList);
        // two sections, three POIs with a known amenity; the nearer cafe first
        assertEquals(5, list.getAdapter().getCount());
        // The section order isn't asserted. If the food header comes first, its POIs start at row
        // 1. Otherwise the wc header and Toilet take rows 0 and 1, and the food header is row 2.
        int food = ((Amenity) list.getAdapter().getItem(0)).id.equals("food") ? 0 : 2;
        // Near Cafe is 0.001° of latitude from the centre and Far Cafe 0.01°.
        assertEquals("Near Cafe", ((ProximiioPOI) list.getAdapter().getItem(food + 1)).getTitle());

        ((EditText) activity.findViewById(R.id.searchText)).setText("toi");
        // Lowercase "toi" still keeps Toilet (both "Toilet" and "Toilets" begin with a capital T),
        // so the match ignores case. The cafes and their header drop out.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("wc", ((Amenity) list.getAdapter().getItem(0)).id);

        // Row 1 is now Toilet, under the wc header.
        list.performItemClick(null, 1, 1);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ProximiioPOI entry = shadowOf(activity).getResultIntent().getParcelableExtra("entry");
        assertEquals("3", entry.getID());
    }
}
