/*
 * Shows a two-kind list of POIs grouped by amenity for a ListView. Callers register groups with
 * addSection; filter then rebuilds the flat rows list from them, and every adapter method reads
 * only rows. Rows are each matching section's Amenity followed by its matching POIs, sorted by
 * straight-line distance from latitude/longitude. Until filter is first called, rows is empty, so
 * addSection alone shows nothing. latitude, longitude and floor are public: distances in rows are
 * recomputed on each redraw, but the order changes only on the next filter, which needs force set
 * if the text is unchanged.
 */
package proximiio.map.internal;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.prinedex.proximiiolibrary.ProximiioFloor;
import io.prinedex.proximiiomap.ProximiioPOI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * List of the search screen: one title row per amenity followed by its POIs that match the typed
 * text, nearest first. Title rows hold the Amenity, POI rows the ProximiioPOI (see getItem).
 */
public class SearchAdapter extends BaseAdapter {
    public double latitude;
    public double longitude;
    public ProximiioFloor floor;

    private final LayoutInflater inflater;
    private final int itemLayout;
    private final int titleLayout;
    /**
     * sections and sectionEntries are parallel lists kept in step by addSection: entries at index
     * i belong to the amenity at index i.
     */
    private final ArrayList<Amenity> sections = new ArrayList<>();
    private final ArrayList<ArrayList<ProximiioPOI>> sectionEntries = new ArrayList<>();
    /**
     * The flat list the adapter exposes, mixing Amenity title rows and ProximiioPOI rows in
     * display order.
     */
    private final ArrayList<Object> rows = new ArrayList<>();
    /**
     * Null until the first filter, so the first call never equals it and always rebuilds, since
     * newQuery is never null.
     */
    private String query;

    public SearchAdapter(Context context, int itemLayout, int titleLayout, double latitude, double longitude) {
        this.inflater = LayoutInflater.from(context);
        this.itemLayout = itemLayout;
        this.titleLayout = titleLayout;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void addSection(Amenity amenity, ArrayList<ProximiioPOI> entries) {
        sections.add(amenity);
        sectionEntries.add(entries);
    }

    /**
     * Keeps the POIs whose title or description contains the text (any case; null or empty keeps
     * all) and drops sections left empty. The same text again is skipped unless force is set.
     */
    public void filter(String text, boolean force) {
        // Example: "  Cafe " becomes "cafe". Null becomes "", which every string contains, so each
        // POI with a non-null title or description matches.
        String newQuery = text == null ? "" : text.trim().toLowerCase(Locale.getDefault());
        if (!force && newQuery.equals(query)) {
            return;
        }
        query = newQuery;
        rows.clear();
        for (int i = 0; i < sections.size(); i++) {
            ArrayList<ProximiioPOI> matches = new ArrayList<>();
            for (ProximiioPOI poi : sectionEntries.get(i)) {
                if (matches(poi.getTitle()) || matches(poi.getDescription())) {
                    matches.add(poi);
                }
            }
            if (!matches.isEmpty()) {
                // The comparator calls distanceTo on every comparison rather than caching
                // distances.
                Collections.sort(matches, Comparator.comparingDouble(this::distanceTo));
                // A title row is added only when a section has at least one match, so no empty
                // heading is shown.
                rows.add(sections.get(i));
                rows.addAll(matches);
            }
        }
        // Rows are fully rebuilt before notifying, so the ListView rereads count and views from
        // the new list.
        notifyDataSetChanged();
    }

    private boolean matches(String value) {
        return value != null && value.toLowerCase(Locale.getDefault()).contains(query);
    }

    /**
     * Location.distanceBetween writes the distance in metres into the first array element.
     */
    private float distanceTo(ProximiioPOI poi) {
        float[] distance = new float[1];
        Location.distanceBetween(latitude, longitude, poi.getLat(), poi.getLon(), distance);
        return distance[0];
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever filter rebuilds the rows.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a POI row and 1 a title row; this must match getView's branching so a recycled
        // convertView always has the right layout.
        return rows.get(position) instanceof ProximiioPOI ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = rows.get(position);
        if (item instanceof ProximiioPOI) {
            View view = convertView != null ? convertView : inflater.inflate(itemLayout, parent, false);
            ProximiioPOI poi = (ProximiioPOI) item;
            ((TextView) view.findViewById(android.R.id.text1)).setText(poi.getTitle());
            // Rounded to whole metres, e.g. 12.6 becomes "13 m".
            String info = Math.round(distanceTo(poi)) + " m";
            // The floor is named only when the POI is on another floor than the user.
            if (floor != null && floor.getFloorNumber() != null && floor.getFloorNumber() != poi.getFloorNumber()) {
                // The floor text comes from the search_floor string resource, formatted with the
                // POI's floor number.
                info += ", " + view.getContext().getString(io.prinedex.proximiiomap.R.string.search_floor, poi.getFloorNumber());
            }
            ((TextView) view.findViewById(android.R.id.text2)).setText(info);
            return view;
        }
        View view = convertView != null ? convertView : inflater.inflate(titleLayout, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(((Amenity) item).title);
        return view;
    }
}
