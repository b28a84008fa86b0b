/*
 * Search screen that takes POIs and amenities from the launching intent's "bundle" extra, groups
 * each POI under the amenity whose id equals its category, and shows the groups as sections of a
 * filterable list. Typing refilters the adapter, and position and floor updates from ProximiioAPI
 * are written into the adapter's fields. Tapping a POI returns it under the "entry" extra with
 * RESULT_OK. Leaving any other way yields RESULT_CANCELED, and resultSet keeps a chosen result
 * from being overwritten.
 */
package io.prinedex.proximiiomap;

import proximiio.map.internal.Amenity;
import proximiio.map.internal.SearchAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import io.prinedex.proximiiolibrary.ProximiioAPI;
import io.prinedex.proximiiolibrary.ProximiioFloor;
import io.prinedex.proximiiolibrary.ProximiioListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchActivity extends AppCompatActivity {
    /**
     * Set once a result has been chosen, so that onDestroy does not replace RESULT_OK with
     * RESULT_CANCELED.
     */
    public boolean resultSet;
    public SearchAdapter adapter;
    public ProximiioAPI api;

    private void onPoiSelected(AdapterView<?> parent, View view, int position, long id) {
        Object item = adapter.getItem(position);
        // Taps on list items that are not ProximiioPOI instances are ignored, and the activity
        // stays open.
        if (item instanceof ProximiioPOI) {
            Intent result = new Intent();
            result.putExtra("entry", (ProximiioPOI)item);
            setResult(RESULT_OK, result);
            resultSet = true;
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        // Without the "bundle" extra, getBundleExtra returns null and the next line throws
        // NullPointerException; missing coordinates default to 0.0.
        Bundle bundleExtra = getIntent().getBundleExtra("bundle");
        double latitude = bundleExtra.getDouble("lat", 0.0), longitude = bundleExtra.getDouble("lon", 0.0);

        ArrayList<ProximiioPOI> POIs = bundleExtra.getParcelableArrayList("poi");
        ArrayList<Amenity> amenities = bundleExtra.getParcelableArrayList("amenities");

        Map<Amenity,ArrayList<ProximiioPOI>> filteredEntries = new HashMap<>();

        if (POIs != null && amenities != null) {
            for (int i = 0; i < POIs.size(); i++) {
                ProximiioPOI poi = POIs.get(i);

                Amenity parentAmenity = null;
                // The first amenity whose id equals the POI's category wins; a null category
                // matches none, so that POI is logged and left out.
                for (int j = 0; j < amenities.size(); j++) {
                    Amenity amenity = amenities.get(j);
                    if (amenity.id.equals(poi.getCategory())) {
                        parentAmenity = amenity;
                        break;
                    }
                }

                if (parentAmenity != null) {
                    // The section list is created for the first POI of an amenity and appended to
                    // afterwards, so POIs keep their input order within a section.
                    ArrayList<ProximiioPOI> existingEntries = filteredEntries.get(parentAmenity);
                    if (existingEntries == null) {
                        existingEntries = new ArrayList<>();
                        filteredEntries.put(parentAmenity, existingEntries);
                    }

                    existingEntries.add(poi);
                } else {
                    Log.w("ProximiioSearch", "Invalid amenity in POI: " + poi.getID() + " (" + poi.getTitle() + "), Amenity: " + poi.getCategory());
                }
            }

            adapter = new SearchAdapter(this, R.layout.search_item, R.layout.search_title, latitude, longitude);

            ListView searchList = findViewById(R.id.searchList);
            searchList.setAdapter(adapter);
            searchList.setOnItemClickListener(this::onPoiSelected);

            // HashMap iteration order is unspecified, so the order in which sections are added is
            // not fixed.
            for (Map.Entry<Amenity, ArrayList<ProximiioPOI>> entry : filteredEntries.entrySet()) {
                adapter.addSection(entry.getKey(), entry.getValue());
            }

            adapter.filter(null, true);

            EditText searchText = findViewById(R.id.searchText);
            searchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    adapter.filter(s.toString(), false);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Created only after the adapter exists, so the listener callbacks below never see a
            // null adapter.
            api = new ProximiioAPI("ProximiioSearch", this, null);
            api.setActivity(this);
            api.setListener(new ProximiioListener() {
                @Override
                public void position(double latitude, double longitude, double accuracy) {
                    adapter.latitude = latitude;
                    adapter.longitude = longitude;
                    // Makes the visible rows rebind so that they use the new coordinates.
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void changedFloor(ProximiioFloor floor) {
                    adapter.floor = floor;
                }
            });
        } else {
            // Finishing here runs onDestroy while resultSet is still false, so the caller receives
            // RESULT_CANCELED.
            Log.e("ProximiioSearch", "POI and/or Amenity transfer failed!");
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // api is not created when the POI/amenity transfer failed
        if (api != null) {
            api.destroy();
        }
        // Applies only when the activity is really finishing rather than being recreated, and no
        // POI was chosen.
        if (isFinishing() && !resultSet) {
            resultSet = true;
            setResult(RESULT_CANCELED);
        }
    }
}
