/*
 * Checks what the SDK loads for token-1 from the test server. The listener records each added
 * place, floor, department, input and geofence as "type name", and itemsLoaded marks the end of
 * loading. The first test compares those records with the expected objects, and also the names
 * stored in the SDK's SQLite file. The second stores a floor with a plan image and anchors,
 * restarts the service and waits for that floor to be reported again.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProximiioLoadTest extends SdkHarness {
    final List<String> added = new ArrayList<>();
    boolean loaded;
    final ProximiioListener listener = new ProximiioListener() {
        @Override
        public void addedPlace(ProximiioPlace place) {
            added.add("place " + place.getName());
        }

        @Override
        public void addedFloor(ProximiioFloor floor) {
            added.add("floor " + floor.getName());
        }

        @Override
        public void addedDepartment(ProximiioDepartment department) {
            added.add("department " + department.getName());
        }

        @Override
        public void addedInput(ProximiioInput input) {
            added.add("input " + input.getName());
        }

        @Override
        public void addedGeofence(ProximiioGeofence geofence) {
            added.add("geofence " + geofence.getName());
        }

        @Override
        public void itemsLoaded() {
            loaded = true;
        }
    };

    @Test
    public void receivesTheApplicationsObjectsIntoTheLocalDatabase() throws Exception {
        ProximiioAPI api = connect(listener);
        api.setAuth("token-1", true);
        waitFor(() -> loaded);
        // Callbacks of different types may come in any order, so the list is sorted into natural
        // string order before it is compared.
        added.sort(null);
        assertEquals("[department Lobby, floor Ground, geofence Entrance, input Desk, input Door, place Office]", added.toString());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("ProximiioDatabase").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        List<String> rows = new ArrayList<>();
        // Tables are read in this fixed order and each is sorted by name, so the expected list
        // runs App, then the place, floor and department, the two inputs and the geofence.
        for (String table : new String[] {"Applications", "Places", "Floors", "Departments", "Inputs", "Geofences"}) {
            try (Cursor cursor = db.rawQuery("SELECT name FROM " + table + " ORDER BY name", null)) {
                while (cursor.moveToNext()) rows.add(cursor.getString(0));
            }
        }
        db.close();
        assertEquals("[App, Office, Ground, Lobby, Desk, Door, Entrance]", rows.toString());
    }

    // A floor with a plan, stored with its geometry, comes back from the database on the next start with its own name.
    @Test
    public void aFloorWithAPlanComesBackFromTheDatabase() throws Exception {
        // Single quotes keep the JSON readable and are turned into double quotes here; the plan
        // URL points at the test server, and four anchor points go with it.
        server.put("floors", ("{'id':'floor-1','name':'Ground','place_id':'place-1','level':0,'floorplan_image_url':'" + server.url() + "plan.png',"
                + "'anchors':[{'lat':60.17,'lng':24.94},{'lat':60.17,'lng':24.941},{'lat':60.1705,'lng':24.941},{'lat':60.1705,'lng':24.94}]}").replace('\'', '"'));
        connect(listener).setAuth("token-1", true);
        waitFor(() -> loaded);
        // Destroying the service ends the first run; clearing the records and the flag lets only
        // the callbacks of the second start count.
        service.destroy();
        added.clear();
        loaded = false;

        connect(listener).setAuth("token-1", true);
        waitFor(() -> added.toString().contains("floor "));
        assertTrue(added.toString(), added.contains("floor Ground"));
    }
}
