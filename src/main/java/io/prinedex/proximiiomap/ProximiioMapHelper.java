/*
 * Connects an indoor map to a positioning service and keeps the map in step with it. Position,
 * floor and object events arrive through the listener that registerApiListener installs, and
 * become markers, floor switches, route polylines, a trail of past fixes and camera moves, all
 * through one shared MapController. Rotation-vector samples are smoothed into a compass heading
 * and corrected by the magnetic declination taken at each fix. Routes are requested over HTTP,
 * split into one polyline per floor, trimmed as the user moves along and can be read aloud. Most
 * setters compare the old and new value and touch the map only once MapController reports ready. A
 * nested Builder holds the defaults, creates the helper and wires the map callbacks when the map
 * object arrives.
 */
package io.prinedex.proximiiomap;

import map.internal.core.MapItem;
import map.internal.core.MapOverlay;
import map.internal.core.PositionTracker;
import map.internal.core.MapLayers;
import map.internal.core.FloorPlanCallback;
import map.internal.core.InputMarker;
import map.internal.core.MapController;
import map.internal.core.RouteService;
import map.internal.core.MapUtils;
import map.internal.core.MapStyles;
import map.internal.core.PositionOverlay;
import map.internal.core.RouteSegment;
import map.internal.core.RouteLayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.SparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.UiSettings;

import io.prinedex.proximiiolibrary.ProximiioAPI;
import io.prinedex.proximiiolibrary.ProximiioApplication;
import io.prinedex.proximiiolibrary.ProximiioArea;
import io.prinedex.proximiiolibrary.ProximiioBLEDevice;
import io.prinedex.proximiiolibrary.ProximiioFloor;
import io.prinedex.proximiiolibrary.ProximiioGeofence;
import io.prinedex.proximiiolibrary.ProximiioImageCallback;
import io.prinedex.proximiiolibrary.ProximiioInput;
import io.prinedex.proximiiolibrary.ProximiioListener;
import io.prinedex.proximiiolibrary.ProximiioNetworkObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registers itself with the SensorManager as the compass listener, so onSensorChanged feeds the
 * heading that getBearing, camera rotation and the position arrow all read.
 */
public class ProximiioMapHelper implements SensorEventListener {
    public Context context;
    public ProximiioAPI api;
    
    public ProximiioApplication application;
    public ProximiioFloor currentFloor;
    public ProximiioFloor selectedFloor;

    public ProximiioImageCallback floorPlanCallback;

    public SensorManager sensorManager;
    public Sensor compassSensor;
    /**
     * Next write slot in compassSamples; it wraps to 0 after the last slot.
     */
    public int sensorIndex;
    public double[] compassSamples;
    /**
     * Becomes true after the first wrap. From then on all slots are averaged, not just the first
     * sensorIndex of them.
     */
    public boolean sensorBufferFull;
    public double compassHeading;
    /**
     * Shared throttle timestamp. onSensorChanged pushes a bearing-only position update at most
     * every five whole seconds, and each position fix in rotate-and-follow mode resets it so the
     * sensor path waits again.
     */
    public long lastBearingUpdateNanos;

    /**
     * Previous fix, used as the centre of the next trail circle. 0,0 counts as "no previous fix",
     * so the first fix never draws a circle.
     */
    public double lastLat, lastLng;
    /**
     * Last accuracy that was finite and non-negative. It is reused when a fix reports an infinite
     * or negative accuracy, and it also sizes trail circles.
     */
    public float accuracy;

    public MapController mapController;
    /**
     * POIs passed to addPOI before the map was ready. The set drops duplicates, and
     * registerApiListener flushes it once the map is ready.
     */
    public HashSet<ProximiioPOI> pendingPOIs;
    /**
     * Map items for every POI on every floor. Only the items visible on the current floor are in
     * the map layers; setFloor re-checks the whole list on each floor change.
     */
    public ArrayList<MapItem> poiMarkers;

    /**
     * One route polyline per floor number, filled by addRouteSegment and trimmed from its first
     * point as the user passes route nodes.
     */
    public SparseArray<RouteLayer> routeLayers;
    public SparseArray<ArrayList<RouteSegment>> routeSegments;

    /**
     * Floors that share the current floor's parent, kept sorted by ProximiioFloor.Comparator;
     * floorIndex is a position in this list.
     */
    public ArrayList<ProximiioFloor> floorsOfBuilding;
    /**
     * Every floor ever reported by the API, in arrival order. setFloorID searches it by ID.
     */
    public ArrayList<ProximiioFloor> allFloors;
    public ArrayList<ProximiioInput> inputs;
    public ArrayList<ProximiioGeofence> geofences;
    public ArrayList<ProximiioArea> privacyZones;
    
    public PositionTracker locationListener;
    /**
     * Trail overlays mapped to the ID of the floor they were drawn on. Insertion order makes the
     * first key the oldest circle, which is the one removed when the trail grows past
     * maxTrailPoints.
     */
    public LinkedHashMap<MapOverlay, String> trailCircles;
    /**
     * Floor arrow overlay, created only while the positioning floor differs from the shown floor.
     * Each fix moves it to the new position.
     */
    public PositionOverlay positionMarker;
    public RouteSegment trackingOverlay;
    
    public ArrayList<ProximiioPOI> pois;
    /**
     * Active route, or null when none. Its node list is shortened in place as the user advances.
     */
    public ProximiioMapRoute route;

    /**
     * Most recent fix after snapping, carrying bearing, accuracy and a "floorNumber" extra.
     * Routing, the floor arrow and compass updates all read it.
     */
    public Location lastLocation;
    /**
     * followReady gates camera following in follow mode; followPositioning is the mode itself.
     */
    public boolean followReady, followPositioning;
    public boolean autoRotateAndFollow, directions, positioningEnabled, showFloorIndicator, showTrail, showFloorPlan, inputPOI, geofencePOI;
    public int maxTrailPoints;
    public float routeLineWidth, initialPositioningZoomLevel;
    public double routeEndDistance;
    public int trailColor, inputMarkerColor, geofenceMarkerColor, privacyZoneMarkerColor;
    public int inputMarkerAreaColor, geofenceMarkerAreaColor, privacyZoneMarkerAreaColor;
    public int myLocationButtonColor, searchButtonColor;
    public Bitmap inputMarker;
    public Bitmap geofenceMarker;
    public Bitmap privacyZoneMarker;
    public String[] includeMarkers, excludeMarkers;
    public String floorID;
    public int routeColor, floorDirection;
    public Listener listener;

    public TextToSpeech textToSpeech;
    /**
     * Grows by one per utterance to give each speech request a distinct ID.
     */
    public int speechUtteranceId;
    public boolean speechReady;
    public SnapMode snapToRoute;
    public double snapToRouteThreshold;
    public boolean showInputMarkers, showGeofenceMarkers, showPrivacyZoneMarkers, initialPositioningZoom, geofenceAreaOnly, privacyZoneAreaOnly;
    public ClusterState clusterState;
    public boolean myLocationButton, searchButton, directionsHelp, floorChangeButtons, directionsPlayAudioGuide;
    public int floorChangeButtonsColor;
    public boolean showRoutes, showGeoJSON, showFeatures, showFloorNumber, directionsAccessibility;

    /**
     * Route node whose help text is spoken; set when a route starts and whenever snapping moves on
     * to a new segment.
     */
    public ProximiioMapRouteNode nextNode;
    /**
     * Index into floorsOfBuilding for floorUp and floorDown; recomputed by setFloor and
     * sortFloors.
     */
    public int floorIndex;
    public boolean destroyed;

    /**
     * True once the initial zoom has been done, or when no initial zoom is wanted. While false,
     * the next position fix zooms the camera to initialPositioningZoomLevel and then sets it to
     * true.
     */
    public boolean initialZoomPending;

    /**
     * Copies every option into fields, creates the empty collections and then sets up the sensor,
     * speech and API. The API listener is not attached here; registerApiListener does that once
     * the map is ready.
     */
    public ProximiioMapHelper(Context context, MapController mapController, String proximiioAPIKey, boolean positioning, boolean showFloorPlan, boolean showInputMarkers, boolean showGeofenceMarkers, boolean showTrail, boolean showFloorIndicator, boolean directions, boolean followPositioning, boolean autoRotateAndFollow, int maxTrailPoints, float routeLineWidth, double routeEndDistance, int routeColor, int trailColor, int inputMarkerColor, int geofenceMarkerColor, int inputMarkerAreaColor, int geofenceMarkerAreaColor, ClusterState clusterState, String floorID, float initialPositioningZoomLevel, String[] includeMarkers, String[] excludeMarkers, Listener listener, Bitmap inputMarker, Bitmap geofenceMarker, boolean myLocationButton, int myLocationButtonColor, boolean geofencePOI, boolean inputPOI, boolean searchButton, int searchButtonColor, boolean directionsHelp, SnapMode snapToRoute, double snapToRouteThreshold, boolean floorChangeButtons, int floorChangeButtonsColor, boolean showFeatures, boolean showFloorNumber, boolean showRoutes, boolean showGeoJSON, boolean directionsPlayAudioGuide, boolean initialPositioningZoom, boolean geofenceAreaOnly, boolean showPrivacyZoneMarkers, int privacyZoneMarkerColor, int privacyZoneMarkerAreaColor, Bitmap privacyZoneMarker, boolean privacyZoneAreaOnly, boolean directionsAccessibility, FloorPlanCallback floorPlanCallback) {
        this.context = context;
        this.mapController = mapController;
        // Back-reference that lets MapController read options from this helper, such as snap mode
        // and threshold, and call back into it.
        mapController.helper = this;
        positioningEnabled = positioning;
        this.showFloorPlan = showFloorPlan;
        this.showInputMarkers = showInputMarkers;
        this.showGeofenceMarkers = showGeofenceMarkers;
        this.showPrivacyZoneMarkers = showPrivacyZoneMarkers;
        this.showTrail = showTrail;
        this.showFloorIndicator = showFloorIndicator;
        this.directions = directions;
        this.followPositioning = followPositioning;
        this.autoRotateAndFollow = autoRotateAndFollow;
        this.maxTrailPoints = maxTrailPoints;
        this.routeLineWidth = routeLineWidth;
        this.routeEndDistance = routeEndDistance;
        this.clusterState = clusterState;
        this.floorID = floorID;
        this.routeColor = routeColor;
        this.trailColor = trailColor;
        this.inputMarkerColor = inputMarkerColor;
        this.geofenceMarkerColor = geofenceMarkerColor;
        this.privacyZoneMarkerColor = privacyZoneMarkerColor;
        this.inputMarkerAreaColor = inputMarkerAreaColor;
        this.geofenceMarkerAreaColor = geofenceMarkerAreaColor;
        this.privacyZoneMarkerAreaColor = privacyZoneMarkerAreaColor;
        this.initialPositioningZoomLevel = initialPositioningZoomLevel;
        this.includeMarkers = includeMarkers;
        this.excludeMarkers = excludeMarkers;
        this.listener = listener;
        this.inputMarker = inputMarker;
        this.geofenceMarker = geofenceMarker;
        this.privacyZoneMarker = privacyZoneMarker;
        this.myLocationButton = myLocationButton;
        this.myLocationButtonColor = myLocationButtonColor;
        this.geofencePOI = geofencePOI;
        this.inputPOI = inputPOI;
        this.searchButton = searchButton;
        this.searchButtonColor = searchButtonColor;
        this.directionsHelp = directionsHelp;
        this.snapToRoute = snapToRoute;
        this.snapToRouteThreshold = snapToRouteThreshold;
        this.floorChangeButtons = floorChangeButtons;
        this.floorChangeButtonsColor = floorChangeButtonsColor;
        this.showFeatures = showFeatures;
        this.showFloorNumber = showFloorNumber;
        this.showRoutes = showRoutes;
        this.showGeoJSON = showGeoJSON;
        this.directionsPlayAudioGuide = directionsPlayAudioGuide;
        this.initialPositioningZoom = initialPositioningZoom;
        // With initialPositioningZoom on, this starts as false, so the first fix performs the
        // zoom.
        initialZoomPending = !initialPositioningZoom;
        this.geofenceAreaOnly = geofenceAreaOnly;
        this.privacyZoneAreaOnly = privacyZoneAreaOnly;
        this.directionsAccessibility = directionsAccessibility;

        poiMarkers = new ArrayList<>();
        routeLayers = new SparseArray<>();
        routeSegments = new SparseArray<>();
        floorsOfBuilding = new ArrayList<>();
        allFloors = new ArrayList<>();
        inputs = new ArrayList<>();
        geofences = new ArrayList<>();
        privacyZones = new ArrayList<>();
        trailCircles = new LinkedHashMap<>();
        pois = new ArrayList<>();
        pendingPOIs = new HashSet<>();
        // Fourteen-slot ring buffer of azimuth samples in radians, averaged in onSensorChanged.
        compassSamples = new double[14];

        // Lets follow mode move the camera from the very first fix.
        followReady = true;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The rotation-vector sensor is the only compass source used. A device without one gets
        // autoRotateAndFollow forced off, so the later registerListener calls in onResume and
        // startPositioning are skipped.
        compassSensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) : null;
        if (compassSensor == null) this.autoRotateAndFollow = false;

        // Text-to-speech starts only when the audio guide is on; setDirectionsPlayAudioGuide
        // starts or stops it later.
        if (directionsPlayAudioGuide) initSpeech();

        // Floor plan images from requestFloorPlan are delivered to this callback, which is built
        // around this helper.
        this.floorPlanCallback = new FloorPlanCallback(this);

        // The API key is passed with a fixed suffix appended. No listener is set yet, so events
        // only start to flow after registerApiListener.
        this.api = new ProximiioAPI(proximiioAPIKey+":ProximiioMapHelper", context, null);
    }



    /**
     * Does nothing until the map is ready.
     */
    public void clickedSearch() {
        if (!mapController.isReady()) return;

        mapController.openSearch();
    }

    /**
     * Turns an input into a POI on the input's floor. The second entry of getParents(2) is taken
     * as the floor. Only the POI list and the listener are touched here; no map item is created.
     */
    public final void addInputPOI(ProximiioInput input) {
        ProximiioFloor floor = (ProximiioFloor)input.getParents(2)[1];
        ProximiioPOI poi = new ProximiioPOI(input.getLat(), input.getLon(), MapUtils.floorNumberOf(floor), input.getID(), input.getName(), input.getDescription());
        addPOIWithSource(poi, "sdk-inputs");
    }

    /**
     * Same as addInputPOI but for geofences, tagged with its own category so the two sources can
     * be told apart.
     */
    public final void addGeofencePOI(ProximiioGeofence geofence) {
        ProximiioFloor floor = (ProximiioFloor)geofence.getParents(2)[1];
        ProximiioPOI poi = new ProximiioPOI(geofence.getLat(), geofence.getLon(), MapUtils.floorNumberOf(floor), geofence.getID(), geofence.getName(), geofence.getDescription());
        addPOIWithSource(poi, "sdk-geofences");
    }

    /**
     * The listener may veto a POI by returning false from addedPOI; it is then neither stored nor
     * tagged. A null source gets the "sdk-other" category. The return value tells addMapItem
     * whether to keep its marker.
     */
    public final boolean addPOIWithSource(ProximiioPOI poi, String source) {
        if (listener != null && !listener.addedPOI(poi)) return false;
        else {
            pois.add(poi);

            if (source != null) poi.setCategory(source);
            else poi.setCategory("sdk-other");

            return true;
        }
    }

    /**
     * Unlike addPOIWithSource there is no listener veto here, and every POI gets the "sdk-other"
     * category. Before the map is ready the POIs only go into pendingPOIs.
     */
    public void addPOI(Collection<ProximiioPOI> newPOIs) {
        if (!mapController.isReady()) {
            pendingPOIs.addAll(newPOIs);
            return;
        }

        // Batches the layer changes so the map redraws once for the whole collection.
        mapController.beginUpdate();
        for (ProximiioPOI newPOI : newPOIs) {
            pois.add(newPOI);
            newPOI.setCategory("sdk-other");

            int floorNumber = MapUtils.floorNumberOf(currentFloor);
            // Minimum and maximum floor are both the POI's floor, so the item is shown on that
            // floor only. The last argument is passed through to MapItem unchanged.
            MapItem item = new MapItem(newPOI.getID(), newPOI.getLat(), newPOI.getLon(), MapItem.Type.POI, newPOI.getFloorNumber(), newPOI.getFloorNumber(), newPOI.getTitle(), newPOI.getDescription(), "sdk-other", 4.0f);
            item.poi = newPOI;

            poiMarkers.add(item);
            // Items for other floors stay in poiMarkers; setFloor adds them when their floor is
            // shown.
            if (newPOI.getFloorNumber() == floorNumber) mapController.layers.addItem(item);
        }
        mapController.endUpdate();
    }

    /**
     * Before the map is ready only the pending set is pruned, since nothing has been drawn yet.
     */
    public void removePOI(Collection<ProximiioPOI> removedPOIs) {
        if (!mapController.isReady()) {
            pendingPOIs.removeAll(removedPOIs);
            return;
        }

        mapController.beginUpdate();
        for (ProximiioPOI removedPOI : removedPOIs) {
            pois.remove(removedPOI);

            // Matches markers by POI ID and removes the first match only; the break also keeps the
            // index valid after the removal.
            for (int i = 0; i < poiMarkers.size(); i++) {
                MapItem item = poiMarkers.get(i);
                if (removedPOI.getID().equals(item.id)) {
                    mapController.layers.removeItem(item);
                    poiMarkers.remove(i);
                    break;
                }
            }
        }
        mapController.endUpdate();
    }

    /**
     * A POI item with a title is mirrored as a ProximiioPOI spanning its minFloor, and the
     * listener may veto it. A vetoed item is dropped entirely. Non-POI items and untitled POIs are
     * always kept.
     */
    public void addMapItem(MapItem item) {
        boolean success = true;
        if (item.type == MapItem.Type.POI && item.title != null) {
            ProximiioPOI poi = new ProximiioPOI(item.latLng.latitude, item.latLng.longitude, item.minFloor, item.id, item.title, item.description);
            success = addPOIWithSource(poi, item.source);
            if (success) item.poi = poi;
        }

        if (success) {
            poiMarkers.add(item);

            int floorNumber = MapUtils.floorNumberOf(currentFloor);
            // Inclusive floor range test. With minFloor 0 and maxFloor 2, floor 1 or 2 shows the
            // item and floor 3 hides it.
            boolean onFloor = !(floorNumber > item.maxFloor || floorNumber < item.minFloor);
            if (onFloor) mapController.layers.addItem(item);
        }
    }

    /**
     * Applies the include/exclude lists and the floor filter first, then the per-type show flag,
     * so a hidden type or a foreign floor never reaches MapController.
     */
    public void addObjectToMap(ProximiioNetworkObject object) {
        if (!isObjectOnFloor(object)) return;

        switch (object.getType()) {
            case INPUTS:
                if (showInputMarkers) mapController.addInput((ProximiioInput)object);
                break;
            case GEOFENCES:
                if (showGeofenceMarkers) mapController.addGeofence((ProximiioGeofence)object);
                break;
            case PRIVACY_ZONES:
                if (showPrivacyZoneMarkers) mapController.addPrivacyZone((ProximiioArea)object);
                break;
            default:
                break;
        }
    }

    /**
     * Starts only once: a non-null locationListener marks positioning as running, so the call made
     * on every fix is a no-op after that. Tracking must be accepted by MapController first. The
     * compass is registered with a one-second sampling period (the argument is in microseconds).
     */
    public final void startPositioning() {
        if (positioningEnabled && locationListener == null && mapController.isReady() && mapController.setTracking(true)) {
            if (autoRotateAndFollow && sensorManager != null) sensorManager.registerListener(this, compassSensor, 1000000);

            locationListener = mapController.locationTracker;
            // Re-arms the initial zoom for the first fix after tracking starts.
            initialZoomPending = !initialPositioningZoom;
        }
    }

    /**
     * Needs at least two floors; changeFloorByIndex clamps the new index.
     */
    public void floorUp() {
        if (floorsOfBuilding.size() <= 1) return;
        floorIndex++;
        changeFloorByIndex();
    }

    public void floorDown() {
        if (floorsOfBuilding.size() <= 1) return;
        floorIndex--;
        changeFloorByIndex();
    }

    /**
     * Needs a current floor that belongs to a building. An index outside the list is clamped and
     * no floor change happens in that call. For example, with three floors an index of 3 becomes 2
     * and the method returns.
     */
    public final void changeFloorByIndex() {
        if (currentFloor == null || currentFloor.getParent() == null) return;
        else if (floorIndex < 0) floorIndex = 0;
        else if (floorIndex > floorsOfBuilding.size()-1) floorIndex = floorsOfBuilding.size()-1;
        else setFloor(floorsOfBuilding.get(floorIndex), false);
    }

    /**
     * Switches the displayed floor. It rebuilds the object markers, hides trail circles from other
     * floors and re-checks POI visibility. It refreshes the sibling floor list and its index,
     * shows only this floor's route and finally tells the listener. A null floor clears the
     * building list.
     */
    public void setFloor(final ProximiioFloor floor, boolean updateIndex) {
        currentFloor = floor;

        // Local copies of the shared lists for the marker rebuild below.
        MapController mapController = this.mapController;
        final ArrayList<ProximiioInput> inputs = this.inputs;
        final ArrayList<ProximiioGeofence> geofences = this.geofences;
        final ArrayList<ProximiioArea> privacyZones = this.privacyZones;

        // Marker layers are emptied before addAllMarkers so objects from the previous floor do not
        // remain.
        MapLayers layers = mapController.layers;
        layers.clearInputs();
        layers.clearGeofences();
        layers.clearPrivacyZones();

        mapController.clearMarkers();
        mapController.addAllMarkers(inputs, geofences, privacyZones);

        layers.showInputs();
        layers.showGeofences();
        layers.showPrivacyZones();

        layers.refreshFloorLabels();

        int floorNumber = MapUtils.floorNumberOf(floor);
        mapController.setFloorLevel(floorNumber);

        // Only Google circles are toggled. The value stored with each circle is the floor ID it
        // was drawn on, compared with the new floor by isOnFloor.
        for (Map.Entry<MapOverlay, String> entry : trailCircles.entrySet()) {
            MapOverlay overlay = entry.getKey();
            boolean onFloor = isOnFloor(entry.getValue());

            switch (overlay.mapType) {
                case GOOGLE: overlay.googleCircle.setVisible(onFloor); break;
                default: break;
            }
        }

        // Shown floor and positioning floor may now differ, so the arrow direction is recomputed.
        updateFloorDirection();

        // requestFloorPlan does its own checks; the trail overlay is cleared only when plans are
        // on and this floor has none.
        if (floor == null || !showFloorPlan || floor.hasFloorPlan()) {
            requestFloorPlan();
        } else clearTrail();

        int floorNum = MapUtils.floorNumberOf(floor);
        this.mapController.beginUpdate();
        // Every known POI item is re-evaluated, because the previous floor's items are still in
        // the layers.
        for (MapItem poiItem : poiMarkers) {
            if (poiItem.isVisibleOnFloor(floorNum)) {
                this.mapController.layers.addItem(poiItem);
            } else {
                this.mapController.removeItem(poiItem);
            }
        }
        this.mapController.endUpdate();

        if (floor != null) {
            // A floor outside the known list means a different building, or the first floor shown.
            // The list is rebuilt from the parent's children and sorted, and the index is then
            // refreshed even if the caller said not to.
            if (!floorsOfBuilding.contains(floor) && floor.getParent() != null) {
                floorsOfBuilding.clear();
                for (Object node : floor.getParent().getChildren()) {
                    floorsOfBuilding.add((ProximiioFloor) node);
                }
                Collections.sort(floorsOfBuilding, new ProximiioFloor.Comparator());
                updateIndex = true;
            }

            // Leaves floorIndex alone when the caller passed false and the floor was already
            // known; changeFloorByIndex relies on this because it has just set the index itself.
            if (updateIndex && floorsOfBuilding.contains(floor)) floorIndex = floorsOfBuilding.indexOf(floor);

            showFloorRoutes(floorNum);
        } else floorsOfBuilding.clear();

        if (listener != null) listener.changedFloor(floor);
    }

    /**
     * Called after floors are added or updated. indexOf gives -1 if the current floor is not in
     * the list. The arrow direction is recomputed only when a positioning floor is known.
     */
    public static void sortFloors(ProximiioMapHelper helper) {
        Collections.sort(helper.floorsOfBuilding, new ProximiioFloor.Comparator());
        if (helper.currentFloor != null) {
            helper.floorIndex = helper.floorsOfBuilding.indexOf(helper.currentFloor);
            if (helper.selectedFloor != null) helper.updateFloorDirection();
        }
    }

    /**
     * Google polylines are shown or hidden. Mapbox lines are set to opacity 1 or 0 and the source
     * is updated so the change is drawn. Route segments are toggled for Google maps only.
     */
    public final void showFloorRoutes(int number) {
        for (int i = 0; i < routeLayers.size(); i++) {
            int floorNumber = routeLayers.keyAt(i);
            RouteLayer floorLayer = routeLayers.valueAt(i);
            boolean visible = floorNumber == number;

            switch (floorLayer.mapType) {
                case GOOGLE: floorLayer.googleLine.setVisible(visible); break;
                case MAPBOX: floorLayer.mapboxLine.setLineOpacity(visible ? 1.0f : 0.0f); floorLayer.mapboxSource.update(floorLayer.mapboxLine); break;
                default: break;
            }
        }

        for (int i = 0; i < routeSegments.size(); i++) {
            int floorNumber = routeSegments.keyAt(i);
            for (RouteSegment floorLayer : routeSegments.valueAt(i)) {
                switch (floorLayer.mapType) {
                    case GOOGLE: floorLayer.googleLine.setVisible(floorNumber == number); break;
                    default: break;
                }
            }
        }
    }

    /**
     * floorDirection is the comparator's sign of positioning floor against shown floor. The arrow
     * is rebuilt only when the sign flips or leaves zero. For example, old 0 and new -1 clears and
     * draws a down arrow, while old -1 and new -1 changes nothing. Equal floors only remove the
     * arrow.
     */
    public final void updateFloorDirection() {
        if (selectedFloor == null || currentFloor == null || !floorsOfBuilding.contains(selectedFloor)) return;

        ProximiioFloor.Comparator comparator = new ProximiioFloor.Comparator();
        int oldFloorDirection = floorDirection;
        floorDirection = comparator.compare(selectedFloor, currentFloor);

        if (floorDirection < 0) {
            if (oldFloorDirection >= 0) {
                clearPositionMarker();
                showFloorArrow();
            }
        } else if (floorDirection > 0) {
            if (oldFloorDirection <= 0) {
                clearPositionMarker();
                showFloorArrow();
            }
        } else {
            clearPositionMarker();
        }
    }

    /**
     * Needs positioning, at least one fix and the indicator option. A positive direction gives an
     * up arrow anchored at its bottom, otherwise a down arrow anchored at its top. The overlay is
     * kept in positionMarker so later fixes move it.
     */
    public final void showFloorArrow() {
        if (!(positioningEnabled && lastLocation != null && showFloorIndicator)) return;

        int resourceId = floorDirection > 0 ? R.drawable.arrow_up_black : R.drawable.arrow_down_black;
        MapLayers.ArrowSide arrowSide = floorDirection > 0 ? MapLayers.ArrowSide.BOTTOM : MapLayers.ArrowSide.TOP;
        positionMarker = mapController.layers.addFloorArrow(resourceId, null, null, arrowSide, lastLocation.getLatitude(), lastLocation.getLongitude(), 5.0f);
    }

    /**
     * Safe to call repeatedly; the overlay reference is dropped after removal.
     */
    public final void clearTrail() {
        if (trackingOverlay == null) return;

        trackingOverlay.remove();
        trackingOverlay = null;
    }

    /**
     * Safe to call repeatedly; a null marker is what lets position() create a fresh arrow when
     * needed.
     */
    public final void clearPositionMarker() {
        if (positionMarker == null) return;
        positionMarker.remove();
        positionMarker = null;
    }

    /**
     * Call once the map is ready. Positioning starts and queued POIs are drawn before the API
     * listener is set, so the first events find the map prepared.
     */
    public void registerApiListener() {
        if (positioningEnabled && mapController.isReady()) startPositioning();

        if (!pendingPOIs.isEmpty() && mapController.isReady()) {
            // addPOI is now on its ready path, so the queued POIs are drawn straight away and the
            // set can be emptied.
            addPOI(pendingPOIs);
            pendingPOIs.clear();
        }

        api.setListener(new ProximiioListener() {

            // Stores the application and hands it to the layers together with the cluster setting;
            // shouldCluster reads the stored application.
            @Override
            public void activatedApplication(ProximiioApplication application) {
                ProximiioMapHelper.this.application = application;
                mapController.layers.setApplication(application, clusterState);
            }

            // Reveals the marker layers after the API finishes loading its objects.
            @Override
            public  void itemsLoaded() {
                MapLayers layers = mapController.layers;
                layers.showInputs();
                layers.showGeofences();
                layers.showPrivacyZones();
            }

            // Handles each fix: fixes the accuracy, sets declination and bearing, then checks
            // arrival at the route end. Otherwise it snaps to the route and trims the route behind
            // the user. It then moves the camera, adds a trail circle and updates the tracker and
            // floor arrow. The order matters because lastLocation is set before snapping, so
            // routing and the arrow use the raw fix while the camera and trail use the snapped
            // one.
            @Override
            public void position(double latitude, double longitude, double accuracyMeters) {
                // startPositioning is a no-op once running; here it starts tracking on the first
                // fix if the map was not ready earlier.
                if (!positioningEnabled) return;
                startPositioning();

                Location location = new Location("Proximiio");
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                // For example, a reported accuracy of -1 after an earlier 3.5 gives the location
                // 3.5. Before any valid value the stored accuracy is 0.
                if (Double.isInfinite(accuracyMeters) || accuracyMeters < 0.0) accuracyMeters = accuracy;
                else accuracy = (float) accuracyMeters;
                location.setAccuracy((float) accuracyMeters);

                // Declination is taken at sea level for the current time and stored for
                // getBearing, so the compass heading is corrected toward true north.
                GeomagneticField geomagneticField = new GeomagneticField((float) latitude, (float) longitude, 0, System.currentTimeMillis());
                declination = geomagneticField.getDeclination();

                if (autoRotateAndFollow) location.setBearing((float) getBearing());

                Bundle bundle = new Bundle();
                // The positioning floor travels with the location in its extras, for whatever
                // reads the tracker update.
                bundle.putInt("floorNumber", MapUtils.floorNumberOf(selectedFloor));
                location.setExtras(bundle);
                lastLocation = location;

                double[] snapped = null;
                if (route != null) {
                    // Arrival ends the route as FINISHED. The last node is made the next node
                    // first, so endRoute speaks its help text.
                    if (route.isNearDestination(latitude, longitude, routeEndDistance, MapUtils.floorNumberOf(selectedFloor))) {
                        nextNode = route.getNodes().get(route.getNodes().size() - 1);
                        endRoute(RouteEndReason.FINISHED);
                    } else {
                        if (lastLocation != null && route != null) {
                            snapped = new double[] { lastLocation.getLatitude(), lastLocation.getLongitude() };
                            Object[] snapping = null;
                            ArrayList<Integer> removedFloors = new ArrayList<>();

                            // Find the closest segment of current location
                            double lat = lastLocation.getLatitude();
                            // The search uses the raw fix, not a snapped one.
                            double lng = lastLocation.getLongitude();
                            int floor = MapUtils.floorNumberOf(selectedFloor);
                            ArrayList<ProximiioMapRouteNode> nodes = route.getNodes();

                            // A segment is a candidate only when its distance is under 5. It snaps
                            // the position only when that distance is also under
                            // snapToRouteThreshold. With threshold 5 and distance 3 both happen;
                            // with threshold 2 and distance 3 the next node still advances but the
                            // position is not moved.
                            double threshold = snapToRouteThreshold;
                            double minDistance = 5;
                            int closestIndex = -1;
                            // Only segments whose first node is on the positioning floor are
                            // checked; foot[0] is used as the distance and foot[1], foot[2] as the
                            // projected point.
                            for (int j = 0; j < nodes.size()-1; j++) {
                                ProximiioMapRouteNode frontNode = nodes.get(j);
                                if (frontNode.getFloorNumber() != floor) continue;
                                ProximiioMapRouteNode backNode = nodes.get(j+1);

                                double[] foot = MapUtils.projectOntoSegment(lat, lng, frontNode.getLat(), frontNode.getLon(), backNode.getLat(), backNode.getLon());

                                // Strictly smaller distances win, so of two equally close segments
                                // the earlier one is kept.
                                if (foot[0] < minDistance) {
                                    minDistance = foot[0];

                                    // Near a floor change at the segment's end, that end becomes the next node
                                    ProximiioMapRouteNode elevator = backNode.getNext();
                                    // The front node is the default next node. The back node takes
                                    // over when the route leaves this floor right after it and the
                                    // user is within 6 metres of it, so an elevator or stairs
                                    // instruction is spoken in time.
                                    ProximiioMapRouteNode elevatorPoint = frontNode;

                                    if (elevator != null && elevator.getFloorNumber() != backNode.getFloorNumber()) {
                                        float[] results = new float[1];
                                        Location.distanceBetween(lat, lng, backNode.getLat(), backNode.getLon(), results);
                                        if (results[0] < 6) {
                                            elevatorPoint = backNode;
                                        }
                                    }

                                    // Layout: projected latitude, projected longitude, whether the
                                    // distance is within the threshold, and the node to make next.
                                    snapping = new Object[] { foot[1], foot[2], threshold-minDistance > 0, elevatorPoint };
                                    closestIndex = j;
                                }
                            }

                            // Remove old points from route
                            int removeTo = closestIndex-1;
                            // Removes every node before the closest segment's front node, walking
                            // backwards so indices stay valid. For closestIndex 3, nodes 2, 1 and
                            // 0 go and the front node becomes index 0. With no match, closestIndex
                            // is -1 and nothing is removed.
                            for (int j = removeTo; j >= 0; j--) {
                                removedFloors.add(nodes.get(j).getFloorNumber());
                                nodes.remove(j);
                            }

                            // Snap to route if needed
                            if (snapping != null) {
                                // Snapping the position needs a mode other than NEVER and a
                                // distance within the threshold. The next node can still change
                                // when it does not snap.
                                if (snapToRoute != SnapMode.NEVER && (boolean)snapping[2]) {
                                    snapped[0] = (double)snapping[0];
                                    snapped[1] = (double)snapping[1];
                                }

                                int currentFloorNumber = MapUtils.floorNumberOf(selectedFloor);
                                ProximiioMapRouteNode snappingNode = (ProximiioMapRouteNode)snapping[3];

                                // A new next node means the user has passed nodes. For each
                                // removed node, the first point of its floor's polyline is
                                // dropped, or the whole layer when one point or fewer remains.
                                boolean updateNextNode = snappingNode != null && snappingNode != nextNode;
                                if (updateNextNode) {
                                    nextNode = snappingNode;

                                    RouteLayer curRoute = null;
                                    int curKey = 0;
                                    for (int j = 0; j < removedFloors.size(); j++) {
                                        int key = removedFloors.get(j);

                                        // Consecutive removed nodes usually share a floor, so the
                                        // layer lookup is reused until the floor changes.
                                        if (curRoute == null || curKey != key) {
                                            curRoute = routeLayers.get(key);
                                            curKey = removedFloors.get(j);
                                        }

                                        int count = 0;
                                        // Point count decides between trimming and removing the
                                        // layer; an unknown map type is rejected here.
                                        switch (curRoute.mapType) {
                                            case GOOGLE: count = curRoute.googleLine.getPoints().size(); break;
                                            case MAPBOX: count = curRoute.mapboxLine.getLatLngs().size(); break;
                                            default: throw new UnsupportedOperationException("Unknown map type in " + "length" + "!");
                                        }
                                        if (count > 1) {
                                            switch (curRoute.mapType) {
                                                case GOOGLE:
                                                    List<com.google.android.gms.maps.model.LatLng> points = curRoute.googleLine.getPoints();
                                                    points.remove(0);
                                                    curRoute.googleLine.setPoints(points);
                                                    break;
                                                case MAPBOX:
                                                    List<com.mapbox.mapboxsdk.geometry.LatLng> latLngs = curRoute.mapboxLine.getLatLngs();
                                                    latLngs.remove(0);
                                                    curRoute.mapboxLine.setLatLngs(latLngs);
                                                    curRoute.mapboxSource.update(curRoute.mapboxLine);
                                                    break;
                                                default: break;
                                            }
                                        } else {
                                            curRoute.remove();
                                            routeLayers.remove(key);
                                        }
                                    }

                                    // Route UI is refreshed and the new next node's help text is
                                    // queued.
                                    mapController.refreshRoute();
                                    speakHelpText();
                                }

                                // The current floor's line is re-anchored. Its first two points
                                // are replaced by the user's position and the projected foot, so
                                // [A, B, C] becomes [user, foot, C] and the line starts at the
                                // user. An empty result from the segment search instead requests a
                                // fresh route to the same destination.
                                RouteLayer currentRoute = routeLayers.get(currentFloorNumber);
                                if (currentRoute != null) {
                                    double snapLat = snapped[0], snapLng = snapped[1], projectedLat = (double)snapping[0], projectedLng = (double)snapping[1];
                                    switch (currentRoute.mapType) {
                                        case GOOGLE:
                                            List<com.google.android.gms.maps.model.LatLng> points = currentRoute.googleLine.getPoints();
                                            points.remove(0);
                                            points.remove(0);
                                            points.add(0, new com.google.android.gms.maps.model.LatLng(snapLat, snapLng));
                                            points.add(1, new com.google.android.gms.maps.model.LatLng(projectedLat, projectedLng));
                                            currentRoute.googleLine.setPoints(points);
                                            break;
                                        case MAPBOX:
                                            List<com.mapbox.mapboxsdk.geometry.LatLng> latLngs = currentRoute.mapboxLine.getLatLngs();
                                            latLngs.remove(0);
                                            latLngs.remove(0);
                                            latLngs.add(0, new com.mapbox.mapboxsdk.geometry.LatLng(snapLat, snapLng));
                                            latLngs.add(1, new com.mapbox.mapboxsdk.geometry.LatLng(projectedLat, projectedLng));
                                            currentRoute.mapboxLine.setLatLngs(latLngs);
                                            currentRoute.mapboxSource.update(currentRoute.mapboxLine);
                                            break;
                                        default: break;
                                    }
                                }
                            } else requestRouteToEnd();
                        }
                    }
                } else {
                    // Without a route, only ALWAYS mode snaps, to the nearest segment of the map's
                    // feature routes on the positioning floor.
                    MapController mapController = ProximiioMapHelper.this.mapController;
                    Location current = lastLocation;
                    // minDistance starts at the threshold, so only segments closer than the
                    // threshold can be chosen.
                    if (mapController.helper.isSnapToRoute() == SnapMode.ALWAYS) {
                        // Snap to the closest segment of the map's own routes
                        double lat = current.getLatitude();
                        double lng = current.getLongitude();
                        int floor = MapUtils.floorNumberOf(mapController.helper.getSelectedFloor());
                        ArrayList<ArrayList<ProximiioMapRouteNode>> featureRoutes = mapController.featureRoutes;
                        double minDistance = mapController.helper.getSnapToRouteThreshold();
                        Object[] snapping = null;
                        for (int j = 0; j < featureRoutes.size(); j++) {
                            ArrayList<ProximiioMapRouteNode> nodes = featureRoutes.get(j);
                            for (int k = 0; k < nodes.size()-1; k++) {
                                ProximiioMapRouteNode frontNode = nodes.get(k);
                                if (frontNode.getFloorNumber() != floor) continue;
                                ProximiioMapRouteNode backNode = nodes.get(k+1);

                                double[] foot = MapUtils.projectOntoSegment(lat, lng, frontNode.getLat(), frontNode.getLon(), backNode.getLat(), backNode.getLon());
                                if (foot[0] < minDistance) {
                                    minDistance = foot[0];
                                    snapping = new Object[] { foot[1], foot[2] };
                                }
                            }
                        }
                        if (snapping != null) snapped = new double[] { (double)snapping[0], (double)snapping[1] };
                    }
                }

                // The snapped point replaces the coordinates used for the camera, the trail and
                // the markers below.
                if (snapped != null) {
                    latitude = snapped[0];
                    longitude = snapped[1];
                    location.setLatitude(latitude);
                    location.setLongitude(longitude);
                }

                // The first fix after start or reset zooms to the configured level without
                // animation. Later fixes either rotate and follow with the compass bearing, or in
                // plain follow mode update the position while followReady allows it.
                if (!initialZoomPending) {
                    mapController.setCamera(latitude, longitude, initialPositioningZoomLevel, false);
                    initialZoomPending = true;
                } else {
                    // Rotate mode re-arms followReady on every fix and resets the bearing timer,
                    // so onSensorChanged does not also move the position right after.
                    if (autoRotateAndFollow) {
                        followReady = true;
                        lastBearingUpdateNanos = System.nanoTime();
                        mapController.moveCamera(latitude, longitude, getBearing(), true);
                    } else if (followPositioning && followReady) {
                        mapController.layers.updatePosition(latitude, longitude, true);
                    }
                }

                // A circle marks the previous fix, not the current one. It is skipped on the first
                // fix and when the position has not changed. Its radius is the accuracy with a
                // floor of 1.5, and it is drawn visible only if its floor is shown. Only Google
                // maps can draw trails.
                if (showTrail && ((lastLat != 0.0 || lastLng != 0.0) && (lastLat != latitude || lastLng != longitude))) {
                    String currentFloorID = selectedFloor != null ? selectedFloor.getID() : null;
                    if (mapController.mapType != MapController.MapType.GOOGLE) throw new UnsupportedOperationException("Unknown map type in addCircle!");
                    trailCircles.put(mapController.googleListener.addCircle(lastLat, lastLng, trailColor, 0, 0.0f, Math.max(accuracy, 1.5f), 2.0f, isOnFloor(currentFloorID)), currentFloorID);

                    // Keeps at most maxTrailPoints circles. With 25, the 26th circle evicts the
                    // oldest from both the map and the map structure.
                    if (trailCircles.size() > maxTrailPoints) {
                        MapOverlay toRemove = trailCircles.keySet().iterator().next();
                        trailCircles.remove(toRemove);
                        toRemove.remove();
                    }
                }

                // Stored after the trail step so the next fix draws its circle here.
                lastLat = latitude;
                lastLng = longitude;

                // The tracker gets the location; a floor arrow, if present, follows the user. With
                // no arrow and floors differing, one is created now that a fix exists.
                if (locationListener != null) locationListener.update(lastLocation);
                if (positionMarker != null) {
                    // Update position arrow
                    switch (positionMarker.mapType) {
                        case MAPBOX: positionMarker.mapboxMarker.setLatLng(new com.mapbox.mapboxsdk.geometry.LatLng(latitude, longitude)); positionMarker.mapboxSource.update(positionMarker.mapboxMarker); break;
                        case GOOGLE:
                            positionMarker.googleMarker.setPosition(new com.google.android.gms.maps.model.LatLng(latitude, longitude));
                            break;
                        default: break;
                    }
                } else {
                    if (floorDirection != 0) showFloorArrow();
                }
            }

            // Each input is remembered for later rebuilds, even when input markers are hidden.
            @Override
            public void addedInput(ProximiioInput input) {
                inputs.add(input);
                // Add to map
                if (showInputMarkers) addObjectToMap(input);
                // Add to pois
                if (inputPOI) addInputPOI(input);
            }

            // The marker is removed by input ID from the controller's map and then from the
            // layers; the input POI goes too when input POIs are on.
            @Override
            public void removedInput(ProximiioInput input) {
                inputs.remove(input);
                MapController mapController = ProximiioMapHelper.this.mapController;
                InputMarker marker = mapController.inputMarkers.remove(input.getID());
                if (marker != null) mapController.layers.removeInputMarker(marker);
                // Remove from pois
                if (inputPOI) removePOIByObject(input);
            }

            // A known marker is updated in place while the input stays visible on this floor, or
            // removed if it moved away. An unknown input is added when markers are shown. The POI
            // is replaced by removing and adding it, so the listener sees both events.
            @Override
            public void updatedInput(ProximiioInput input) {
                MapController mapController = ProximiioMapHelper.this.mapController;
                boolean show = showInputMarkers;
                InputMarker marker = mapController.inputMarkers.get(input.getID());
                if (marker != null) {
                    if (mapController.helper.isObjectOnFloor(input)) {
                        marker.position = new LatLng(input.getLat(), input.getLon());
                        marker.name = input.getName();
                        marker.floorId = mapController.helper.getObjectFloorId(input);
                        mapController.layers.updateInputMarker(marker);
                    } else {
                        InputMarker removed = mapController.inputMarkers.remove(input.getID());
                        if (removed != null) mapController.layers.removeInputMarker(removed);
                    }
                } else if (show) {
                    mapController.helper.addObjectToMap(input);
                }
                // Add to pois
                if (inputPOI) {
                    removePOIByObject(input);
                    addInputPOI(input);
                }
            }

            // Geofences are stored for later rebuilds whether or not their markers are shown.
            @Override
            public void addedGeofence(ProximiioGeofence geofence) {
                geofences.add(geofence);
                // Add to map
                if (showGeofenceMarkers) addObjectToMap(geofence);
                // Add to pois
                if (geofencePOI) addGeofencePOI(geofence);
            }

            // Only the map marker and the POI are dropped here; the geofence stays in the
            // geofences list.
            @Override
            public void removedGeofence(ProximiioGeofence geofence) {
                mapController.removeGeofence(geofence);
                // Remove from pois
                if (geofencePOI) removePOIByObject(geofence);
            }

            // MapController re-evaluates the marker using the current show flag.
            @Override
            public void updatedGeofence(ProximiioGeofence geofence) {
                mapController.updateGeofence(geofence, showGeofenceMarkers);
                // Add to pois
                if (geofencePOI) {
                    removePOIByObject(geofence);
                    addGeofencePOI(geofence);
                }
            }

            // Stored for rebuilds regardless of the show flag.
            @Override
            public void addedPrivacyZone(ProximiioArea privacyZone) {
                privacyZones.add(privacyZone);
                // Add to map
                if (showPrivacyZoneMarkers) addObjectToMap(privacyZone);
            }

            // Only the map representation is removed; privacyZones keeps the entry.
            @Override
            public void removedPrivacyZone(ProximiioArea privacyZone) {
                mapController.removePrivacyZone(privacyZone);
            }

            @Override
            public void updatedPrivacyZone(ProximiioArea privacyZone) {
                mapController.updatePrivacyZone(privacyZone, showPrivacyZoneMarkers);
            }

            // Every floor is kept for setFloorID lookups.
            @Override
            public void addedFloor(ProximiioFloor floor) {
                allFloors.add(floor);
                // Check if floor is a user-defined default floor
                if (floorID != null && currentFloor == null) {
                    // A configured default floor is shown as soon as it arrives, but only while no
                    // floor is shown yet.
                    if (floorID.equals(floor.getID())) setFloor(floor, true);
                } else if (currentFloor != null && floor.getParent() != null && floor.getParent() == currentFloor.getParent()) {
                    // A sibling of the shown floor joins the building list; sortFloors reorders it
                    // and fixes floorIndex.
                    floorsOfBuilding.add(floor);
                    sortFloors(ProximiioMapHelper.this);
                }
            }

            // Only the building list is changed; allFloors keeps the floor.
            @Override
            public void removedFloor(ProximiioFloor floor) {
                floorsOfBuilding.remove(floor);
            }

            // An update may change floor order, so the list is re-sorted when the floor belongs to
            // it.
            @Override
            public void updatedFloor(ProximiioFloor floor) {
                if (floorsOfBuilding.contains(floor)) sortFloors(ProximiioMapHelper.this);
            }

            // selectedFloor is the positioning floor and currentFloor the shown one.
            @Override
            public void changedFloor(ProximiioFloor floor) {
                ProximiioFloor previousFloor = selectedFloor;
                selectedFloor = floor;

                // Without a user-defined floor, the map follows the positioning floor
                boolean autoUpdate = floorID == null;

                // With no configured floor, the map follows positioning when nothing is shown,
                // when the shown floor was the old positioning floor, or when the new floor is in
                // another building. Example: browsing floor 2 while positioned on 1, a move to 0
                // keeps floor 2 shown and only updates the arrow.
                if (autoUpdate && (currentFloor == null || currentFloor == previousFloor || !floorsOfBuilding.contains(floor))) {
                    setFloor(floor, true);
                } else if (currentFloor != null && selectedFloor != null && (previousFloor == null || previousFloor != selectedFloor)) {
                    updateFloorDirection();
                }
            }

            // Ignores the last report of a batch and devices without an input or a distance;
            // otherwise the distance is written onto the input's marker.
            @Override
            public void foundDevice(ProximiioBLEDevice device, boolean devicesRemaining) {
                if (!devicesRemaining || device.getInput() == null || device.getDistance() == null) return;

                MapController mapController = ProximiioMapHelper.this.mapController;
                InputMarker marker = mapController.inputMarkers.get(device.getInput().getID());

                if (marker != null) {
                    marker.setDistance(device.getDistance());
                    mapController.layers.refreshInputMarker(marker);
                }
            }
        });
    }

    /**
     * Needs a shown floor with a plan and plans turned on. Google uses the transformed image
     * request and Mapbox the untransformed one; both deliver to floorPlanCallback.
     */
    public final void requestFloorPlan() {
        if (currentFloor != null && showFloorPlan && currentFloor.hasFloorPlan()) {
            MapController mapController = this.mapController;
            ProximiioFloor floor = currentFloor;
            ProximiioImageCallback floorPlanCallback = this.floorPlanCallback;
            switch (mapController.mapType) {
                case GOOGLE: floor.requestFloorPlanImage(mapController.context, floorPlanCallback); break;
                case MAPBOX: floor.requestFloorPlanImageNoTransform(mapController.context, floorPlanCallback); break;
                default: break;
            }
        }
    }

    /**
     * The object's ID must pass both lists. With includeMarkers ["a"], ID "b" fails; with
     * excludeMarkers ["b"], ID "b" fails. After that it must be on the shown floor, and with no
     * floor shown every object passes.
     */
    public boolean isObjectOnFloor(ProximiioNetworkObject object) {
        if (!matchesList(object.getID(), includeMarkers, true) || !matchesList(object.getID(), excludeMarkers, false)) return false;
        else if (currentFloor == null || currentFloor.getID().equals(getObjectFloorId(object))) return true;
        else return false;
    }

    /**
     * With no floor shown everything counts as on the floor, including a null ID.
     */
    public final boolean isOnFloor(String floorID) {
        return currentFloor == null || currentFloor.getID().equals(floorID);
    }

    /**
     * The new list is applied by rebuilding all markers from the stored objects; before the map is
     * ready it is only stored.
     */
    public void setIncludeMarkers(String[] markers) {
        includeMarkers = markers;
        if (!mapController.isReady()) return;

        mapController.clearMarkers();
        mapController.addAllMarkers(inputs, geofences, privacyZones);
    }

    /**
     * Same rebuild as setIncludeMarkers, for the exclusion list.
     */
    public void setExcludeMarkers(String[] markers) {
        excludeMarkers = markers;
        if (!mapController.isReady()) return;

        mapController.clearMarkers();
        mapController.addAllMarkers(inputs, geofences, privacyZones);
    }

    /**
     * The mode is only turned on when a compass sensor exists. The listener is registered or
     * unregistered only on a real transition, so repeated calls do not stack registrations.
     */
    public void setAutoRotateAndFollow(boolean autoRotateAndFollow) {
        boolean wasOn = this.autoRotateAndFollow;
        this.autoRotateAndFollow = autoRotateAndFollow && compassSensor != null && sensorManager != null;

        if (sensorManager == null) return;

        if (!wasOn && this.autoRotateAndFollow) {
            sensorManager.registerListener(this, compassSensor, 1000000);
        } else if (wasOn && !this.autoRotateAndFollow) {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * USE_APPLICATION clusters only once an application has been activated and reports remote
     * mode.
     */
    public boolean shouldCluster() {
        switch (clusterState) {
            case NEVER_CLUSTER: return false;
            case ALWAYS_CLUSTER: return true;
            case USE_APPLICATION: return application != null && application.isRemoteMode();
            default: return false;
        }
    }

    /**
     * Re-routes to the current route's last node without forcing, so it does nothing when
     * directions are off.
     */
    public final void requestRouteToEnd() {
        if (route == null) return;
        ProximiioMapRouteNode endPoint = route.getNodes().get(route.getNodes().size()-1);
        requestRoute(endPoint.getLat(), endPoint.getLon(), endPoint.getFloorNumber(), false);
    }

    /**
     * Forced request: works even when the directions option is off, as long as positioning has a
     * fix.
     */
    public void directionsTo(double latitude, double longitude, int floorNumber) {
        requestRoute(latitude, longitude, floorNumber, true);
    }

    /**
     * Needs directions or force, positioning and a fix. Any current route ends as NEW_ROUTE first.
     * The origin floor is the positioning floor, or 0 when none is known. Both points are sent
     * longitude first, then latitude and floor, and the response goes to routeService.callback.
     */
    public void requestRoute(double latitude, double longitude, int floorNumber, boolean force) {
        if (!(directions || force) || !positioningEnabled || lastLocation == null) return;

        if (route != null) endRoute(RouteEndReason.NEW_ROUTE);
        int currentFloorNumber = selectedFloor != null ? MapUtils.floorNumberOf(selectedFloor) : 0;

        MapController mapController = this.mapController;
        double fromLat = lastLocation.getLatitude();
        double fromLon = lastLocation.getLongitude();
        double toLat = latitude;
        double toLon = longitude;
        boolean accessibility = directionsAccessibility;
        RouteService routeService = mapController.routeService;
        routeService.client.get(routeService.tag, "https://api.routing.example/v4/geo/route/" + (fromLon + "," + fromLat + "," + currentFloorNumber + ";" + toLon + "," + toLat + "," + floorNumber) + "?accessibility=" + accessibility,null, "application/x-www-form-urlencoded; charset=utf-8", routeService.callback);
    }

    /**
     * Needs a fix. The listener sees the route before drawing. Nodes are cut into one polyline per
     * floor, the first starting at the user's position. For floors [0,0,1,1] the floor 0 line runs
     * from the user through the first two nodes, and the floor 1 line starts at the third node and
     * ends at the fourth.
     */
    public void setRoute(ProximiioMapRoute route) {
        if (lastLocation == null) return;
        if (listener != null) listener.directionsRoute(route);
        
        ArrayList<double[]> segment = new ArrayList<>(route.getNodes().size());
        segment.add(new double[]{ lastLocation.getLatitude(), lastLocation.getLongitude() });
        Integer lastFloor = null;
        for (ProximiioMapRouteNode node : route.getNodes()) {
            if (lastFloor != null && lastFloor != node.getFloorNumber()) {
                addRouteSegment(lastFloor, segment.toArray(new double[0][]));
                segment.clear();
                segment.add(new double[]{node.getLat(), node.getLon()});
            }
            lastFloor = node.getFloorNumber();
            segment.add(new double[]{node.getLat(), node.getLon()});
        }

        // The last floor's line is added only if it has at least two points.
        if (segment.size() > 1 && lastFloor != null) addRouteSegment(lastFloor, segment.toArray(new double[0][]));

        this.route = route;
        // Only the shown floor's line stays visible; setFloor switches lines on later floor
        // changes.
        showFloorRoutes(MapUtils.floorNumberOf(currentFloor));
        // Navigation starts at the first node, whose help text is spoken straight away.
        nextNode = this.route.getNodes().get(0);

        mapController.refreshRoute();
        speakHelpText();
    }

    public void removeRoute() {
        endRoute(RouteEndReason.CANCELED);
    }

    /**
     * The API is destroyed first so no callbacks arrive during teardown. Ending the route as
     * DESTROYED first means the CANCELED end inside resetNavigation finds no route and stays
     * silent.
     */
    public void onDestroy() {
        api.destroy();
        if (mapController.isReady()) mapController.clearMarkers();
        clearTrail();
        endRoute(RouteEndReason.DESTROYED);
        resetNavigation();
        clearPOIs();
        stopSpeech();
        destroyed = true;

        MapController mapController = this.mapController;
        // Detaches route responses from the controller so late replies are not handled.
        mapController.routeService.listener = null;

        // Each overlay layout is removed from the container and its reference cleared, so a second
        // call skips it.
        if (mapController.topLayout != null) {
            mapController.container.removeView(mapController.topLayout);
            mapController.topLayout = null;
        }

        if (mapController.floorChangeLayout != null) {
            mapController.container.removeView(mapController.floorChangeLayout);
            mapController.floorChangeLayout = null;
        }

        if (mapController.bottomLayout != null) {
            mapController.container.removeView(mapController.bottomLayout);
            mapController.bottomLayout = null;
        }

        if (mapController.isReady()) mapController.layers.removeLayer(mapController.featureLayer);

        // Only the Mapbox view needs explicit destruction here.
        switch (mapController.mapType) {
            case MAPBOX: mapController.mapView.destroyMap(); break;
            default: break;
        }
    }

    /**
     * The API and a Mapbox view follow the host's start; the layers start only if they exist.
     */
    public void onStart() {
        api.onStart();

        MapController mapController = this.mapController;
        switch (mapController.mapType) {
            case MAPBOX: mapController.mapView.startMap(); break;
            default: break;
        }
        if (mapController.layers != null) mapController.layers.start();
    }

    /**
     * Mirror of onStart.
     */
    public void onStop() {
        api.onStop();

        MapController mapController = this.mapController;
        switch (mapController.mapType) {
            case MAPBOX: mapController.mapView.stopMap(); break;
            default: break;
        }
        if (mapController.layers != null) mapController.layers.stop();
    }

    /**
     * The compass stays off while paused; onResume registers it again under the same conditions.
     */
    public void onPause() {
        if (autoRotateAndFollow && sensorManager != null) sensorManager.unregisterListener(this);

        MapController mapController = this.mapController;
        switch (mapController.mapType) {
            case MAPBOX: mapController.mapView.pauseMap(); break;
            default: break;
        }
    }

    public void onResume() {
        if (autoRotateAndFollow && sensorManager != null) sensorManager.registerListener(this, compassSensor, 1000000);

        MapController mapController = this.mapController;
        switch (mapController.mapType) {
            case MAPBOX: mapController.mapView.resumeMap(); break;
            default: break;
        }
    }

    /**
     * Only Mapbox needs its state saved into the bundle.
     */
    public void onSaveInstanceState(Bundle outState) {
        MapController mapController = this.mapController;
        switch (mapController.mapType) {
            case MAPBOX: mapController.mapView.saveState(outState); break;
            default: break;
        }
    }

    public void onLowMemory() {
        MapController mapController = this.mapController;
        switch (mapController.mapType) {
            case MAPBOX: mapController.mapView.handleLowMemory(); break;
            default: break;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mapController.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Silent unless the guide is on and initialised. QUEUE_ADD plays instructions in order instead
     * of cutting one off. Newer platforms get the overload with a unique utterance ID.
     */
    public final void speak(String utterance) {
        if (!directionsPlayAudioGuide || textToSpeech == null || !speechReady) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            textToSpeech.speak(utterance, TextToSpeech.QUEUE_ADD, null, "ProximiioMap:"+speechUtteranceId++);
        else textToSpeech.speak(utterance, TextToSpeech.QUEUE_ADD, null);
    }

    /**
     * Keeps one layer per floor number; a second put for the same floor replaces the stored entry.
     */
    public final void addRouteSegment(final int floorNumber, double[][] coordinates) {
        routeLayers.put(floorNumber, mapController.layers.addRouteLayer(coordinates, routeColor, routeLineWidth, 3.0f));
    }

    /**
     * The route is cleared first so nested calls return early. Layers and segments are removed,
     * then speech follows the reason. nextNode is cleared only after the FINISHED help text has
     * been spoken, because speakHelpText reads it.
     */
    public final void endRoute(RouteEndReason reason) {
        if (route == null) return;
        route = null;

        // Clear route from the map
        for (int i = 0; i < routeLayers.size(); i++) routeLayers.valueAt(i).remove();
        routeLayers.clear();

        for (int i = 0; i < routeSegments.size(); i++) {
            for (RouteSegment segment : routeSegments.valueAt(i)) segment.remove();
        }
        routeSegments.clear();

        mapController.refreshRoute();

        switch (reason) {
            case CANCELED:
                speak("Route canceled");
                break;
            case NEW_ROUTE:
                speak("New route");
                break;
            case FINISHED:
                speakHelpText();
                break;
            case DESTROYED:
            default:
                break;
        }

        nextNode = null;
        if (listener != null) listener.directionsRouteFinished(reason);
    }

    /**
     * No-op without a next node or when speech is not ready.
     */
    public final void speakHelpText() {
        if (nextNode == null) return;
        speak(nextNode.getHelpText());
    }

    /**
     * Initialisation is asynchronous. Success sets US English, marks speech ready and speaks the
     * pending help text, so a route set earlier is still announced. An error in onInit that runs
     * before the constructor returns would be overwritten by the assignment, so the flag clears
     * the field again afterwards.
     */
    public final void initSpeech() {
        final boolean[] failed = new boolean[1];
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Either failure path nulls the engine and reports why, so speak stays silent.
                switch (status) {
                    case TextToSpeech.ERROR:
                        speechReady = false;
                        textToSpeech = null;
                        failed[0] = true;
                        if (listener != null) listener.directionsAudioGuideUnavailable(AudioGuideError.UNKNOWN);
                        break;
                    case TextToSpeech.SUCCESS:
                        int result = textToSpeech.setLanguage(Locale.US);
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            speechReady = false;
                            textToSpeech = null;
                            if (listener != null) listener.directionsAudioGuideUnavailable(AudioGuideError.MISSING_LANGUAGE);
                        } else{
                            speechReady = true;
                            if (listener != null) listener.directionsAudioGuideReady(textToSpeech);
                            speakHelpText();
                        }
                        break;
                }
            }
        });
        if (failed[0]) textToSpeech = null;
    }

    /**
     * Stops and shuts the engine down only when it initialised; the fields are reset either way.
     */
    public final void stopSpeech() {
        if (textToSpeech != null && speechReady) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        speechReady = false;
        textToSpeech = null;
    }

    public void notifyInputClicked(ProximiioInput input) {
        if (listener != null) listener.inputClicked(input);
    }

    public void notifyGeofenceClicked(ProximiioGeofence geofence) {
        if (listener != null) listener.geofenceClicked(geofence);
    }

    public void notifyPrivacyZoneClicked(ProximiioArea privacyZone) {
        if (listener != null) listener.privacyZoneClicked(privacyZone);
    }

    public void notifyPoiClicked(ProximiioPOI poi) {
        if (listener != null) listener.poiClicked(poi);
    }

    /**
     * Turns the rotation vector into an azimuth in radians. It stores the value in the ring buffer
     * and averages the filled slots on the circle, then publishes the declination-corrected
     * bearing to the listener.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // A 16-element array asks for a 4x4 rotation matrix; getOrientation puts the azimuth in
        // values[0].
        float[] rotationMatrix = new float[16];
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        float[] values = new float[3];
        SensorManager.getOrientation(rotationMatrix, values);

        double heading = values[0];
        compassSamples[sensorIndex] = heading;

        if (sensorIndex == compassSamples.length-1) {
            sensorIndex = 0;
            sensorBufferFull = true;
        } else sensorIndex++;

        // Circular mean of the buffered azimuth samples
        int count = sensorBufferFull ? compassSamples.length : sensorIndex;
        // Before the buffer is full, count is the number of samples written. After the first event
        // sensorIndex is 1, so only slot 0 is used.
        double average = 0.0;
        if (count == 1) {
            average = compassSamples[0];
        } else {
            // Averaging sines and cosines avoids the wrap-around at plus or minus pi. Samples at
            // 179 and -179 degrees average to 180, not 0.
            double sumSin = 0.0, sumCos = 0.0;
            for (int i = 0; i < count; i++) {
                double sample = compassSamples[i];
                sumSin += Math.sin(sample);
                sumCos += Math.cos(sample);
            }
            average = Math.atan2(sumSin, sumCos);
        }

        long currentBearingTime = System.nanoTime();
        double bearing = Math.toDegrees(average);

        // Stored without declination; getBearing adds it.
        compassHeading = bearing;

        if (listener != null) listener.compassBearing(getBearing());

        // Update position only every 5 seconds
        if (mapController.isReady() && lastLocation != null && (currentBearingTime-lastBearingUpdateNanos) / 1000000000L > 4L) {
            // Runs when at least five whole seconds have passed since the last update (integer
            // seconds above 4). The marker and the stored location then get the current bearing
            // without waiting for a new fix.
            lastBearingUpdateNanos = currentBearingTime;
            mapController.layers.updatePosition(lastLocation.getLatitude(), lastLocation.getLongitude(), getBearing(), true);
            lastLocation.setBearing((float) getBearing());
            // locationListener is assigned only in startPositioning and is null while positioning
            // is off.
            if (locationListener != null) locationListener.update(lastLocation);
        }
    }

    /**
     * Accuracy changes are ignored; every sample is used as reported.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Heading plus declination, both in degrees and not wrapped. Heading 175 with declination 10
     * gives 185.
     */
    public final double getBearing() {
        return compassHeading + declination;
    }

    /**
     * Zero until the first fix sets it from the geomagnetic model.
     */
    public float declination;

    public int getInputMarkerColor() {
        return inputMarkerColor;
    }

    public int getGeofenceMarkerColor() {
        return geofenceMarkerColor;
    }

    public int getRouteColor() {
        return routeColor;
    }

    public float getRouteLineWidth() {
        return routeLineWidth;
    }

    public double getRouteEndDistance() {
        return routeEndDistance;
    }

    public Bitmap getInputMarker() {
        return inputMarker;
    }
    public Bitmap getGeofenceMarker() {
        return geofenceMarker;
    }
    public String getFloorID() {
        return floorID;
    }
    public String[] getIncludeMarkers() {
        return includeMarkers;
    }
    public String[] getExcludeMarkers() {
        return excludeMarkers;
    }
    public ClusterState getClusterMarkers() {
        return clusterState;
    }
    public boolean isShowGeofenceMarkers() {
        return showGeofenceMarkers;
    }
    public boolean isShowInputMarkers() {
        return showInputMarkers;
    }

    public int getInputMarkerAreaColor() {
        return inputMarkerAreaColor;
    }

    public boolean isGeofenceAreaOnly() {
        return geofenceAreaOnly;
    }

    public int getGeofenceMarkerAreaColor() {
        return geofenceMarkerAreaColor;
    }

    public Bitmap getPrivacyZoneMarker() {
        return privacyZoneMarker;
    }

    public boolean isShowPrivacyZoneMarkers() {
        return showPrivacyZoneMarkers;
    }

    public int getPrivacyZoneMarkerColor() {
        return privacyZoneMarkerColor;
    }

    public int getPrivacyZoneMarkerAreaColor() {
        return privacyZoneMarkerAreaColor;
    }

    public boolean isPrivacyZoneAreaOnly() {
        return privacyZoneAreaOnly;
    }

    public Listener getListener() {
        return listener;
    }

    public boolean isInitialPositioningZoom() {
        return initialPositioningZoom;
    }

    public float getInitialPositioningZoomLevel() {
        return initialPositioningZoomLevel;
    }

    public boolean isPositioning() {
        return positioningEnabled;
    }

    public boolean isDirections() {
        return directions;
    }

    public boolean isDirectionsHelp() {
        return directionsHelp;
    }

    public boolean isAutoRotateAndFollow() {
        return autoRotateAndFollow;
    }

    public boolean isFollowPositioning() {
        return followPositioning;
    }
    
    public boolean isShowFloorIndicator() {
        return showFloorIndicator;
    }

    /**
     * Returns the snap mode despite the boolean-style name.
     */
    public SnapMode isSnapToRoute() {
        return snapToRoute;
    }

    public double getSnapToRouteThreshold() {
        return snapToRouteThreshold;
    }

    public boolean isFloorChangeButtons() {
        return floorChangeButtons;
    }

    public int getFloorChangeButtonsColor() {
        return floorChangeButtonsColor;
    }

    public boolean isMyLocationButton() {
        return myLocationButton;
    }

    public int getMyLocationButtonColor() {
        return myLocationButtonColor;
    }

    public boolean isGeofencePOI() {
        return geofencePOI;
    }

    public boolean isInputPOI() {
        return inputPOI;
    }

    public boolean isSearchButton() {
        return searchButton;
    }

    public int getSearchButtonColor() {
        return searchButtonColor;
    }

    public boolean isShowGeoJSON() {
        return showGeoJSON;
    }

    public boolean isDirectionsPlayAudioGuide() {
        return directionsPlayAudioGuide;
    }

    public boolean isShowFeatures() {
        return showFeatures;
    }

    public boolean isShowRoutes() {
        return showRoutes;
    }

    public boolean isShowFloorPlan() {
        return showFloorPlan;
    }

    public boolean isShowFloorNumber() {
        return showFloorNumber;
    }

    public boolean isDirectionsAccessibility() {
        return directionsAccessibility;
    }

    /**
     * Exposes the controller's own map callbacks so a host can chain them when it replaces the map
     * listeners.
     */
    public GoogleMap.OnCameraIdleListener getGoogleOnCameraIdleListener() {
        return mapController.googleListener;
    }

    public GoogleMap.OnCameraMoveStartedListener getGoogleOnCameraMoveStartedListener() {
        return mapController;
    }

    public GoogleMap.OnMarkerClickListener getGoogleOnMarkerClickListener() {
        return mapController.googleListener;
    }

    public GoogleMap.OnMyLocationButtonClickListener getOnMyLocationButtonClickListener() {
        return mapController;
    }

    public MapboxMap.OnCameraMoveStartedListener getProximiioOnCameraMoveStartedListener() {
        return mapController;
    }

    public MapboxMap.OnMapClickListener getProximiioOnMapClickListener() {
        return mapController.mapboxListener;
    }

    public ProximiioFloor getCurrentFloor() {
        return currentFloor;
    }

    public ProximiioMapRouteNode getNextNode() {
        return nextNode;
    }

    public ArrayList<ProximiioPOI> getPOIs() {
        return pois;
    }

    public ProximiioFloor getSelectedFloor() {
        return selectedFloor;
    }

    /**
     * Turning positioning on starts it if the map is ready; turning it off resets navigation,
     * which stops tracking and ends any route.
     */
    public void setPositioning(boolean positioningEnabled) {
        boolean previous = this.positioningEnabled;
        this.positioningEnabled = positioningEnabled;

        if (positioningEnabled && !previous) {
            if (mapController.isReady()) startPositioning();
        } else if (!this.positioningEnabled && previous) resetNavigation();
    }

    /**
     * Any change refreshes the buttons and route UI; turning directions off cancels the route.
     */
    public void setDirections(boolean directions) {
        boolean previous = this.directions;
        this.directions = directions;

        if (directions != previous) {
            mapController.refreshButtons();
            mapController.refreshRoute();
            if (!this.directions) endRoute(RouteEndReason.CANCELED);
        }
    }

    public void setDirectionsHelp(boolean enabled) {
        boolean previous = directionsHelp;
        directionsHelp = enabled;

        if (previous != directionsHelp && mapController.isReady()) mapController.refreshRoute();
    }

    /**
     * Before the map is ready only the flag changes. Turning it on rebuilds markers from the
     * stored geofences; turning it off removes the existing ones.
     */
    public void setShowGeofenceMarkers(boolean showGeofenceMarkers) {
        boolean previous = this.showGeofenceMarkers;
        this.showGeofenceMarkers = showGeofenceMarkers;
        if (!mapController.isReady()) return;
        else if (this.showGeofenceMarkers && !previous) {
            MapController mapController = this.mapController;
            ArrayList<ProximiioGeofence> objects = geofences;
            mapController.layers.clearGeofences();
            mapController.addGeofenceMarkers(objects);
            mapController.layers.showGeofences();
        } else if (!this.showGeofenceMarkers && previous) mapController.layers.removeObjects(ProximiioNetworkObject.ObjectType.GEOFENCES, mapController.geofenceMarkers);
    }

    /**
     * Same pattern as setShowGeofenceMarkers for privacy zones.
     */
    public void setShowPrivacyZoneMarkers(boolean showPrivacyZoneMarkers) {
        boolean previous = this.showPrivacyZoneMarkers;
        this.showPrivacyZoneMarkers = showPrivacyZoneMarkers;
        if (!mapController.isReady()) return;
        else if (this.showPrivacyZoneMarkers && !previous) {
            MapController mapController = this.mapController;
            ArrayList<ProximiioArea> objects = privacyZones;
            mapController.layers.clearPrivacyZones();
            mapController.addPrivacyZoneMarkers(objects);
            mapController.layers.showPrivacyZones();
        } else if (!this.showPrivacyZoneMarkers && previous) mapController.layers.removeObjects(ProximiioNetworkObject.ObjectType.PRIVACY_ZONES, mapController.privacyZoneMarkers);
    }

    /**
     * Same pattern for inputs.
     */
    public void setShowInputMarkers(boolean showInputMarkers) {
        boolean previous = this.showInputMarkers;
        this.showInputMarkers = showInputMarkers;
        if (!mapController.isReady()) return;
        else if (this.showInputMarkers && !previous) {
            MapController mapController = this.mapController;
            ArrayList<ProximiioInput> objects = inputs;
            mapController.layers.clearInputs();
            mapController.addInputMarkers(objects);
            mapController.layers.showInputs();
        } else if (!this.showInputMarkers && previous) mapController.layers.removeObjects(ProximiioNetworkObject.ObjectType.INPUTS, mapController.inputMarkers);
    }

    /**
     * Recolors the existing markers only on a real change; new markers read the field.
     */
    public void setInputMarkerColor(int inputMarkerColor) {
        float previous = this.inputMarkerColor;
        this.inputMarkerColor = inputMarkerColor;

        if (previous != this.inputMarkerColor && mapController.isReady()) {
            mapController.layers.setInputColor(mapController.inputMarkers);
            mapController.refreshInputMarkers(true);
        }
    }

    public void setGeofenceMarkerColor(int geofenceMarkerColor) {
        float previous = this.geofenceMarkerColor;
        this.geofenceMarkerColor = geofenceMarkerColor;

        if (previous != this.geofenceMarkerColor && mapController.isReady()) {
            mapController.layers.setGeofenceColor(mapController.geofenceMarkers);
            mapController.refreshGeofenceMarkers(true);
        }
    }

    /**
     * Existing route lines are recolored in place; lines added later take the color from
     * addRouteSegment.
     */
    public void setRouteColor(int routeColor) {
        if (this.routeColor != routeColor) {
            this.routeColor = routeColor;

            for (int i = 0; i < routeLayers.size(); i++) {
                RouteLayer routeLayer = routeLayers.valueAt(i);
                switch (routeLayer.mapType) {
                    case GOOGLE: routeLayer.googleLine.setColor(this.routeColor); break;
                    case MAPBOX: routeLayer.mapboxLine.setLineColor(this.routeColor); routeLayer.mapboxSource.update(routeLayer.mapboxLine); break;
                    default: break;
                }
            }
        }
    }

    /**
     * Width counterpart of setRouteColor.
     */
    public void setRouteLineWidth(float routeLineWidth) {
        if (this.routeLineWidth != routeLineWidth) {
            this.routeLineWidth = routeLineWidth;

            for (int i = 0; i < routeLayers.size(); i++) {
                RouteLayer routeLayer = routeLayers.valueAt(i);
                switch (routeLayer.mapType) {
                    case GOOGLE: routeLayer.googleLine.setWidth(this.routeLineWidth); break;
                    case MAPBOX: routeLayer.mapboxLine.setLineWidth(this.routeLineWidth); routeLayer.mapboxSource.update(routeLayer.mapboxLine); break;
                    default: break;
                }
            }
        }
    }

    /**
     * Read on the next fix by the arrival check.
     */
    public void setRouteEndDistance(double routeEndDistance) {
        this.routeEndDistance = routeEndDistance;
    }

    /**
     * Turning plans on requests the shown floor's plan; turning them off clears the trail overlay.
     */
    public void setShowFloorPlan(boolean showFloorPlan) {
        boolean previous = this.showFloorPlan;
        this.showFloorPlan = showFloorPlan;
        if (this.showFloorPlan && !previous) requestFloorPlan();
        else if (!this.showFloorPlan && previous) clearTrail();
    }

    public void setShowFloorIndicator(boolean showFloorIndicator) {
        boolean previous = this.showFloorIndicator;
        this.showFloorIndicator = showFloorIndicator;
        if (!this.showFloorIndicator && previous) clearPositionMarker();
    }

    /**
     * Sets followReady together with the mode, so turning following on resumes it immediately.
     */
    public void setFollowPositioning(boolean followPositioning) {
        this.followPositioning = followPositioning;
        this.followReady = followPositioning;
    }

    /**
     * Pauses or resumes following without changing the mode. In rotate mode the next fix sets it
     * back to true.
     */
    public void setFollowReady(boolean followReady) {
        this.followReady = followReady;
    }

    public void setMyLocationButton(boolean myLocationButton) {
        boolean previous = this.myLocationButton;
        this.myLocationButton = myLocationButton;
        if (previous != this.myLocationButton && mapController.isReady()) mapController.setMyLocationButtonVisible(myLocationButton);
    }

    public void setMyLocationButtonColor(int myLocationButtonColor) {
        int previous = this.myLocationButtonColor;
        this.myLocationButtonColor = myLocationButtonColor;
        if (previous != this.myLocationButtonColor && mapController.isReady() && mapController.myLocationButton != null) mapController.myLocationButton.setBackgroundTintList(ColorStateList.valueOf(this.myLocationButtonColor));
    }

    /**
     * Adds or removes a POI for every stored geofence on a real change.
     */
    public void setGeofencePOI(boolean geofencePOI) {
        boolean previous = this.geofencePOI;
        this.geofencePOI = geofencePOI;

        if (previous != this.geofencePOI) {
            if (this.geofencePOI) {
                for (ProximiioGeofence geofence : geofences) addGeofencePOI(geofence);
            } else {
                for (ProximiioGeofence geofence : geofences) removePOIByObject(geofence);
            }
        }
    }

    /**
     * Same as setGeofencePOI for inputs.
     */
    public void setInputPOI(boolean inputPOI) {
        boolean previous = this.inputPOI;
        this.inputPOI = inputPOI;

        if (previous != this.inputPOI) {
            if (this.inputPOI) {
                for (ProximiioInput input : inputs) addInputPOI(input);
            } else {
                for (ProximiioInput input : inputs) removePOIByObject(input);
            }
        }
    }

    public void setSearchButton(boolean searchButton) {
        boolean previous = this.searchButton;
        this.searchButton = searchButton;
        if (this.searchButton != previous && mapController.isReady()) mapController.refreshButtons();
    }

    public void setSearchButtonColor(int searchButtonColor) {
        int previous = this.searchButtonColor;
        this.searchButtonColor = searchButtonColor;
        if (this.searchButtonColor != previous && mapController.isReady() && mapController.searchButton != null) mapController.searchButton.setBackgroundTintList(ColorStateList.valueOf(this.searchButtonColor));
    }

    /**
     * The new state reaches the layers only on a change and once the map is ready.
     */
    public void setClusterMarkers(ClusterState clusterMarkers) {
        ClusterState previous = clusterState;
        clusterState = clusterMarkers;
        if (clusterState != previous && mapController.isReady()) mapController.layers.setClusterState(clusterState);
    }

    /**
     * No readiness check here, unlike most setters.
     */
    public void setShowGeoJSON(boolean showGeoJSON) {
        if (this.showGeoJSON == showGeoJSON) return;
        this.showGeoJSON = showGeoJSON;
        MapController mapController = this.mapController;
        if (this.showGeoJSON) mapController.layers.showGeoJson();
        else mapController.layers.hideGeoJson();
    }

    /**
     * Starting or stopping speech follows the flag; initSpeech is asynchronous, so speech becomes
     * ready later.
     */
    public void setDirectionsPlayAudioGuide(boolean directionsPlayAudioGuide) {
        if (this.directionsPlayAudioGuide == directionsPlayAudioGuide) return;
        this.directionsPlayAudioGuide = directionsPlayAudioGuide;
        if (this.directionsPlayAudioGuide) initSpeech();
        else stopSpeech();
    }

    public void setInitialPositioningZoom(boolean initialPositioningZoom) {
        this.initialPositioningZoom = initialPositioningZoom;
    }

    public void setInitialPositioningZoomLevel(float initialPositioningZoomLevel) {
        this.initialPositioningZoomLevel = initialPositioningZoomLevel;
    }

    public void setInputMarker(Bitmap inputMarker) {
        this.inputMarker = inputMarker;

        if (mapController.isReady()) {
            mapController.layers.setInputIcon(mapController.inputMarkers);
            mapController.refreshInputMarkers(true);
        }
    }

    public void setGeofenceMarker(Bitmap geofenceMarker) {
        this.geofenceMarker = geofenceMarker;

        if (mapController.isReady()) {
            mapController.layers.setGeofenceIcon(mapController.geofenceMarkers);
            mapController.refreshGeofenceMarkers(true);
        }
    }

    /**
     * A change re-requests the route to its end with the new accessibility value, if a route
     * exists and directions are on.
     */
    public void setDirectionsAccessibility(boolean directionsAccessibility) {
        if (this.directionsAccessibility == directionsAccessibility) return;
        this.directionsAccessibility = directionsAccessibility;
        requestRouteToEnd();
    }

    public void setFloorChangeButtons(boolean floorChangeButtons) {
        boolean previous = this.floorChangeButtons;
        this.floorChangeButtons = floorChangeButtons;
        if (previous == this.floorChangeButtons || !mapController.isReady()) return;
        mapController.refreshFloorButtons();
    }

    public void setFloorChangeButtonsColor(int floorChangeButtonsColor) {
        int previous = this.floorChangeButtonsColor;
        this.floorChangeButtonsColor = floorChangeButtonsColor;
        if (previous == this.floorChangeButtonsColor || !mapController.isReady() || mapController.floorChangeLayout == null) return;
        mapController.floorChangeLayout.setBackgroundColor(this.floorChangeButtonsColor);
    }

    public void setSnapToRoute(SnapMode snapToRoute) {
        this.snapToRoute = snapToRoute;
    }

    public void setSnapToRouteThreshold(double snapToRouteThreshold) {
        this.snapToRouteThreshold = snapToRouteThreshold;
    }

    /**
     * Markers are rebuilt because the area-only choice decides how each geofence is drawn.
     */
    public void setGeofenceAreaOnly(boolean geofenceAreaOnly) {
        if (this.geofenceAreaOnly == geofenceAreaOnly) return;
        this.geofenceAreaOnly = geofenceAreaOnly;
        if (!mapController.isReady()) return;
        MapController mapController = this.mapController;
        ArrayList<ProximiioGeofence> objects = this.geofences;
        mapController.layers.removeObjects(ProximiioNetworkObject.ObjectType.GEOFENCES, mapController.geofenceMarkers);
        mapController.layers.clearGeofences();
        mapController.addGeofenceMarkers(objects);
        mapController.layers.showGeofences();
    }

    public void setGeofenceMarkerAreaColor(int geofenceMarkerAreaColor) {
        int previous = this.geofenceMarkerAreaColor;
        this.geofenceMarkerAreaColor = geofenceMarkerAreaColor;

        if (previous != this.geofenceMarkerAreaColor && mapController.isReady()) mapController.layers.setGeofenceAreaColor(this.geofenceMarkerAreaColor);
    }

    public void setInputMarkerAreaColor(int inputMarkerAreaColor) {
        int previous = this.inputMarkerAreaColor;
        this.inputMarkerAreaColor = inputMarkerAreaColor;

        if (previous != this.inputMarkerAreaColor && mapController.isReady()) mapController.layers.setInputAreaColor(this.inputMarkerAreaColor);
    }

    public void setPrivacyZoneMarker(Bitmap privacyZoneMarker) {
        this.privacyZoneMarker = privacyZoneMarker;

        if (mapController.isReady()) mapController.layers.setPrivacyZoneIcon(mapController.privacyZoneMarkers);
    }

    public void setPrivacyZoneMarkerColor(int privacyZoneMarkerColor) {
        float previous = this.privacyZoneMarkerColor;
        this.privacyZoneMarkerColor = privacyZoneMarkerColor;

        if (previous != this.privacyZoneMarkerColor && mapController.isReady()) mapController.layers.setPrivacyZoneColor(mapController.privacyZoneMarkers);
    }

    public void setPrivacyZoneMarkerAreaColor(int privacyZoneMarkerAreaColor) {
        int previous = this.privacyZoneMarkerAreaColor;
        this.privacyZoneMarkerAreaColor = privacyZoneMarkerAreaColor;

        if (previous != this.privacyZoneMarkerAreaColor && mapController.isReady()) mapController.layers.setPrivacyZoneAreaColor(this.privacyZoneMarkerAreaColor);
    }

    public void setPrivacyZoneAreaOnly(boolean privacyZoneAreaOnly) {
        if (this.privacyZoneAreaOnly == privacyZoneAreaOnly) return;
        this.privacyZoneAreaOnly = privacyZoneAreaOnly;
        if (!mapController.isReady()) return;
        MapController mapController = this.mapController;
        ArrayList<ProximiioArea> privacyZones = this.privacyZones;
        mapController.layers.removeObjects(ProximiioNetworkObject.ObjectType.PRIVACY_ZONES, mapController.privacyZoneMarkers);
        mapController.layers.clearPrivacyZones();
        mapController.addPrivacyZoneMarkers(privacyZones);
        mapController.layers.showPrivacyZones();
    }

    /**
     * Clearing the ID shows the positioning floor again. A new ID is looked up in allFloors; if no
     * floor matches, setFloor(null) shows no floor until one arrives.
     */
    public void setFloorID(String floorID) {
        String oldID = this.floorID;
        this.floorID = floorID;

        if (this.floorID == null && oldID != null) {
            setFloor(selectedFloor, true);
        } else if (this.floorID != null && !this.floorID.equals(oldID)) {
            ProximiioFloor setFloor = null;

            for (ProximiioFloor floor : allFloors) {
                if (!floor.getID().equals(this.floorID)) continue;
                setFloor = floor;
                break;
            }

            setFloor(setFloor, true);
        }
    }

    /**
     * Turning features on refreshes routing data; turning them off removes POI markers.
     */
    public void setShowFeatures(boolean showFeatures) {
        if (this.showFeatures == showFeatures) return;
        this.showFeatures = showFeatures;

        if (mapController.helper.isShowFeatures()) mapController.routeService.refresh();
        if (!this.showFeatures) clearPOIs();
    }

    public void setShowFloorNumber(boolean showFloorNumber) {
        if (this.showFloorNumber == showFloorNumber) return;
        this.showFloorNumber = showFloorNumber;
        mapController.refreshFloorButtons();
    }

    public void setShowRoutes(boolean showRoutes) {
        if (this.showRoutes == showRoutes) return;
        this.showRoutes = showRoutes;
        MapController mapController = this.mapController;
        if (this.showRoutes) mapController.layers.showRoutes();
        else mapController.layers.hideRoutes();
    }

    /**
     * A new listener is brought up to date: current floor, every POI and map readiness. The
     * addedPOI return values are not used here.
     */
    public void setListener(Listener listener) {
        this.listener = listener;

        if (listener != null) {
            if (currentFloor != null) listener.changedFloor(currentFloor);
            if (pois != null) for (ProximiioPOI poi : pois) listener.addedPOI(poi);
            if (mapController != null && mapController.isReady()) notifyMapReady();
        }
    }

    /**
     * Casts the layers' map to the type that matches the map kind.
     */
    public void notifyMapReady() {
        if (listener == null) return;
        MapController mapController = this.mapController;
        switch (mapController.mapType) {
            case GOOGLE:
                listener.mapReady((GoogleMap)mapController.layers.map);
                break;
            case MAPBOX:
                listener.mapReady((MapboxMap)mapController.layers.map);
                break;
            default:
                break;
        }
    }

    public boolean hasRoute() {
        return route != null;
    }

    /**
     * The second entry of getParents(2) is read as the floor, as in addInputPOI.
     */
    public String getObjectFloorId(ProximiioNetworkObject object) {
        ProximiioNetworkObject[] parents = object.getParents(2);
        return parents[1] != null ? parents[1].getID() : null;
    }

    /**
     * Called with object IDs. A null list passes everything. With matchResult true, a listed ID
     * passes; with false, a listed ID fails and any unlisted ID passes.
     */
    public final boolean matchesList(String floorID, String[] objects, boolean matchResult) {
        if (objects == null) return true;

        for (String userID : objects) {
            if (floorID.equals(userID)) return matchResult;
        }

        return !matchResult;
    }

    /**
     * Removes only the first POI with the object's ID and tells the listener; map items are not
     * touched.
     */
    public final void removePOIByObject(ProximiioNetworkObject object) {
        for (int i = 0; i < pois.size(); i++) {
            ProximiioPOI poi = pois.get(i);
            if (poi.getID().equals(object.getID())) {
                pois.remove(i);
                if (listener != null) listener.removedPOI(poi);
                break;
            }
        }
    }

    /**
     * Clears every layer item, then removes from pois each POI whose ID has a marker, telling the
     * listener each time. POIs without a marker, such as input and geofence POIs, stay.
     */
    public final void clearPOIs() {
        if (mapController.isReady()) mapController.layers.clearItems();

        for (MapItem item : poiMarkers) {
            for (int i = 0; i < pois.size(); i++) {
                ProximiioPOI poi = pois.get(i);
                if (poi.getID().equals(item.id)) {
                    pois.remove(i);
                    if (listener != null) listener.removedPOI(poi);
                    break;
                }
            }
        }

        poiMarkers.clear();
    }

    /**
     * Re-arms the initial zoom so the next start zooms again.
     */
    public final void resetNavigation() {
        initialZoomPending = !initialPositioningZoom;

        // If following, stop listening for rotation
        if (autoRotateAndFollow && sensorManager != null) sensorManager.unregisterListener(this);

        // If alive, stop listening for location changes and remove location circle
        if (locationListener != null) {
            // Tracking is stopped and the listener reference dropped, so a later startPositioning
            // can run again.
            mapController.setTracking(false);
            locationListener = null;
        }

        // Remove the trail circles
        for (MapOverlay circle : trailCircles.keySet()) circle.remove();
        // Every trail overlay is removed from the map before the map structure is cleared.
        trailCircles.clear();

        // If floor arrow present, clear it
        clearPositionMarker();

        // Cancels any route; with no route this does nothing and speaks nothing.
        endRoute(RouteEndReason.CANCELED);
    }

    public void notifyNetworkError(NetworkError networkError) {
        if (listener != null) listener.networkError(networkError);
    }

    /**
     * USE_APPLICATION defers to the activated application's remote mode.
     */
    public enum ClusterState {
        NEVER_CLUSTER, ALWAYS_CLUSTER, USE_APPLICATION
    }

    /**
     * ALWAYS also snaps to the map's feature routes when no route is active. DIRECTIONS snaps only
     * to an active route. NEVER does not snap at all.
     */
    public enum SnapMode {
        ALWAYS, DIRECTIONS, NEVER
    }

    /**
     * Chooses the speech in endRoute: CANCELED and NEW_ROUTE speak a fixed phrase, FINISHED the
     * final help text, DESTROYED nothing.
     */
    public enum RouteEndReason {
        CANCELED, FINISHED, NEW_ROUTE, DESTROYED
    }

    public enum NetworkError {
        AUTH_FAILED, CONNECTION_ERROR, SERVER_ERROR, UNKNOWN_ERROR, NO_ROUTE, PARSE_ERROR
    }

    public enum AudioGuideError {
        MISSING_LANGUAGE, UNKNOWN
    }

    /**
     * Every callback defaults to a no-op. addedPOI accepts by default; returning false vetoes a
     * POI in addPOIWithSource.
     */
    public static abstract class Listener {
        public void mapReady(GoogleMap map) {}
        public void mapReady(MapboxMap map) {}
        public void compassBearing(double bearing) {}
        public boolean addedPOI(ProximiioPOI poi) { return true; }
        public void removedPOI(ProximiioPOI poi) {}
        public void directionsRoute(ProximiioMapRoute route) {}
        public void directionsRouteFinished(RouteEndReason reason) {}
        public void changedFloor(ProximiioFloor floor) {}
        public void networkError(NetworkError networkError) {}
        public void inputClicked(ProximiioInput input) {}
        public void privacyZoneClicked(ProximiioArea privacyZone) {}
        public void geofenceClicked(ProximiioGeofence geofenceClicked) {}
        public void directionsAudioGuideUnavailable(AudioGuideError error) {}
        public void directionsAudioGuideReady(TextToSpeech textToSpeech) {}
        public void poiClicked(ProximiioPOI poi) {}
    }

    /**
     * Holds every option with defaults from the base constructor; build creates the helper and
     * asks the map view for its map.
     */
    public static class Builder {
        public ProximiioMapView mapView;
        public ProximiioGoogleMapView googleMapView;
        public String apiKey;
        public MapController mapController;
        public Context context;

        // Default camera position
        public double defaultLatitude, defaultLongitude, defaultZoom;

        // Positioning
        public boolean positioning, showFloorPlan, showInputMarkers, showGeofenceMarkers, showTrail, showFloorIndicator, directions, showPrivacyZoneMarkers;
        public boolean followPositioning, autoRotateAndFollow;
        public int maxTrailPoints;
        public float routeLineWidth;
        public double routeEndDistance;
        public ClusterState clusterState;
        public String floorID;

        // Colors
        public int routeColor, trailColor, inputMarkerColor, geofenceMarkerColor, privacyZoneMarkerColor, inputMarkerAreaColor, geofenceMarkerAreaColor, privacyZoneMarkerAreaColor;

        // Draw options
        public boolean inputPOI, searchButton, directionsHelp;
        public int searchButtonColor;
        public boolean geofencePOI;
        public SnapMode snapToRoute;
        public double snapToRouteThreshold;
        public int floorChangeButtonsColor;

        public boolean myLocationButton;
        public int myLocationButtonColor;

        public float initialPositioningZoomLevel;
        public String[] includeMarkers, excludeMarkers;
        public Listener listener;
        public Bitmap inputMarker, geofenceMarker, privacyZoneMarker;

        public boolean floorChangeButtons;
        public boolean showFeatures, showFloorNumber, showRoutes, showGeoJSON, directionsPlayAudioGuide, initialPositioningZoom, geofenceAreaOnly, privacyZoneAreaOnly, directionsAccessibility;

        /**
         * The controller gets the map before the camera and layers are set, since both use it.
         * Logo and attribution are hidden, then camera-move and click callbacks are attached.
         */
        private void applyMapbox(MapboxMap mapboxMap) {
            mapboxMap.setMaxZoomPreference(22.0);

            mapController.setMapboxMap(mapboxMap);
            mapController.setCamera(defaultLatitude, defaultLongitude, defaultZoom, false);
            mapController.initLayers();

            UiSettings uiSettings = mapboxMap.getUiSettings();
            uiSettings.setLogoEnabled(false);
            uiSettings.setAttributionEnabled(false);

            mapboxMap.addOnCameraMoveStartedListener(mapController);
            mapboxMap.addOnMapClickListener(mapController.mapboxListener);
        }

        /**
         * Same order as applyMapbox: map, camera and layers first, then the Google callbacks.
         */
        private void applyGoogleMap(GoogleMap googleMap) {
            mapController.setGoogleMap(googleMap);
            mapController.setCamera(defaultLatitude, defaultLongitude, defaultZoom, false);
            mapController.initLayers();

            googleMap.setOnMyLocationButtonClickListener(mapController);
            googleMap.setOnCameraIdleListener(mapController.googleListener);
            googleMap.setOnMarkerClickListener(mapController.googleListener);
            googleMap.setOnCameraMoveStartedListener(mapController);
        }

        /**
         * The map view must be created from the saved state before the controller attaches it. The
         * controller is built with the activity and the fallback key, while the helper keeps the
         * application context.
         */
        public Builder(String apiKey, Activity activity, ProximiioMapView mapView, String fallbackApiKey, Bundle savedInstanceState) {
            this(activity.getApplicationContext(), new MapController(activity, MapController.MapType.MAPBOX, fallbackApiKey));
            mapController.mapView = mapView;
            MapStyles.mapboxFont = "Klokantech Noto Sans Regular";

            mapView.createMap(savedInstanceState);
            mapController.attachMapView(mapView);
            this.mapView = mapView;
            this.apiKey = apiKey;
        }

        /**
         * Google variant; googleMapView is the view that build asks for the map.
         */
        public Builder(String apiKey, Activity activity, ProximiioGoogleMapView mapView, String fallbackApiKey, Bundle savedInstanceState) {
            this(activity.getApplicationContext(), new MapController(activity, MapController.MapType.GOOGLE, fallbackApiKey));
            mapController.attachGoogleMapView(mapView);
            this.googleMapView = mapView;
            this.apiKey = apiKey;
        }

        /**
         * Base constructor used by both map variants; it sets the defaults that the fluent setters
         * can override.
         */
        public Builder(Context context, MapController mapController) {
            this.context = context;
            this.mapController = mapController;

            // Positioning
            positioning = true;
            // Positioning-related flags default to on, except the trail.
            showFloorPlan = true;
            showInputMarkers = true;
            showGeofenceMarkers = true;
            showTrail = false;
            showFloorIndicator = true;
            directions = true;
            showPrivacyZoneMarkers = true;

            // Follow mode is on and rotation off; the trail holds up to 25 circles.
            followPositioning = true; // by default, follow pos
            autoRotateAndFollow = false;
            maxTrailPoints = 25;
            routeLineWidth = 5.0f;
            routeEndDistance = 5.0;
            clusterState = ClusterState.USE_APPLICATION;

            floorID = null;

            // ARGB colors; the area fills use a low alpha so they stay translucent over the map.
            routeColor = 0xFFFF0000;
            trailColor = 0x0D0000FF;
            inputMarkerColor = 0xFF0000FF;
            geofenceMarkerColor = 0xFFFF0000;
            privacyZoneMarkerColor = 0xFF000000;
            inputMarkerAreaColor = 0xFF0000FF;
            geofenceMarkerAreaColor = 0x33FF0000;
            privacyZoneMarkerAreaColor = 0x33000000;

            // Draw options
            directionsHelp = true;
            // Snapping defaults to active routes only, within 5 units of projectOntoSegment's
            // distance.
            geofencePOI = true;
            snapToRoute = SnapMode.DIRECTIONS;
            snapToRouteThreshold = 5.0;
            inputPOI = false;
            searchButton = true;
            searchButtonColor = 0x553F51B5;

            showFeatures = true;
            showFloorNumber = true;
            showRoutes = false;
            showGeoJSON = true;
            directionsPlayAudioGuide = false;
            initialPositioningZoom = true;

            floorChangeButtons = true;
            floorChangeButtonsColor = 0x553F51B5;
            myLocationButton = true;
            myLocationButtonColor = 0x553F51B5;

            // Zoom used for the first fix when the initial zoom is on.
            initialPositioningZoomLevel = 19.5f;
            privacyZoneAreaOnly = true;
            geofenceAreaOnly = false;

            includeMarkers = null;
            excludeMarkers = null;
            listener = null;
            defaultLatitude = 0.0d;
            defaultLongitude = 0.0d;
            defaultZoom = 0.0d;

            directionsAccessibility = false;
        }

        public Builder initialPositioningZoomLevel(float initialPositioningZoomLevel) {
            this.initialPositioningZoomLevel = initialPositioningZoomLevel;
            return this;
        }

        public Builder autoRotateAndFollow(boolean autoRotateAndFollow) {
            this.autoRotateAndFollow = autoRotateAndFollow;
            return this;
        }

        public Builder defaultPosition(double lat, double lon, double zoomLevel) {
            defaultLatitude = lat;
            defaultLongitude = lon;
            defaultZoom = zoomLevel;
            return this;
        }

        public Builder positioning(boolean positioning) {
            this.positioning = positioning;
            return this;
        }

        public Builder privacyZoneMarker(Bitmap privacyZoneMarker) {
            this.privacyZoneMarker = privacyZoneMarker;
            return this;
        }

        public Builder inputMarker(Bitmap inputMarker) {
            this.inputMarker = inputMarker;
            return this;
        }

        public Builder geofenceMarker(Bitmap geofenceMarker) {
            this.geofenceMarker = geofenceMarker;
            return this;
        }

        public Builder privacyZoneMarkerColor(int privacyZoneMarkerColor) {
            this.privacyZoneMarkerColor = privacyZoneMarkerColor;
            return this;
        }

        public Builder geofenceMarkerColor(int geofenceMarkerColor) {
            this.geofenceMarkerColor = geofenceMarkerColor;
            return this;
        }

        public Builder inputMarkerColor(int inputMarkerColor) {
            this.inputMarkerColor = inputMarkerColor;
            return this;
        }

        public Builder routeColor(int routeColor) {
            this.routeColor = routeColor;
            return this;
        }

        public Builder geofenceMarkerAreaColor(int geofenceMarkerAreaColor) {
            this.geofenceMarkerAreaColor = geofenceMarkerAreaColor;
            return this;
        }

        public Builder privacyZoneMarkerAreaColor(int privacyZoneMarkerAreaColor) {
            this.privacyZoneMarkerAreaColor = privacyZoneMarkerAreaColor;
            return this;
        }

        public Builder inputMarkerAreaColor(int inputMarkerAreaColor) {
            this.inputMarkerAreaColor = inputMarkerAreaColor;
            return this;
        }

        public Builder myLocationButtonColor(int myLocationButtonColor) {
            this.myLocationButtonColor = myLocationButtonColor;
            return this;
        }

        public Builder searchButtonColor(int searchButtonColor) {
            this.searchButtonColor = searchButtonColor;
            return this;
        }

        public Builder floorChangeButtonsColor(int floorChangeButtonsColor) {
            this.floorChangeButtonsColor = floorChangeButtonsColor;
            return this;
        }

        public Builder floorID(String floorID) {
            this.floorID = floorID;
            return this;
        }

        public Builder excludeMarkers(String[] excludeMarkers) {
            this.excludeMarkers = excludeMarkers;
            return this;
        }

        public Builder includeMarkers(String[] includeMarkers) {
            this.includeMarkers = includeMarkers;
            return this;
        }

        public Builder clusterMarkers(ClusterState clusterMarkers) {
            clusterState = clusterMarkers;
            return this;
        }

        public Builder showGeofenceMarkers(boolean showGeofenceMarkers) {
            this.showGeofenceMarkers = showGeofenceMarkers;
            return this;
        }

        public Builder showInputMarkers(boolean showInputMarkers) {
            this.showInputMarkers = showInputMarkers;
            return this;
        }

        public Builder showPrivacyZoneMarkers(boolean showPrivacyZoneMarkers) {
            this.showPrivacyZoneMarkers = showPrivacyZoneMarkers;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder directions(boolean directions) {
            this.directions = directions;
            return this;
        }

        public Builder directionsHelp(boolean directionsHelp) {
            this.directionsHelp = directionsHelp;
            return this;
        }

        public Builder followPositioning(boolean followPositioning) {
            this.followPositioning = followPositioning;
            return this;
        }

        public Builder geofencePOI(boolean geofencePOI) {
            this.geofencePOI = geofencePOI;
            return this;
        }

        public Builder inputPOI(boolean inputPOI) {
            this.inputPOI = inputPOI;
            return this;
        }

        public Builder showFloorIndicator(boolean showFloorIndicator) {
            this.showFloorIndicator = showFloorIndicator;
            return this;
        }

        public Builder floorChangeButtons(boolean floorChangeButtons) {
            this.floorChangeButtons = floorChangeButtons;
            return this;
        }

        public Builder geofenceAreaOnly(boolean geofenceAreaOnly) {
            this.geofenceAreaOnly = geofenceAreaOnly;
            return this;
        }

        public Builder myLocationButton(boolean myLocationButton) {
            this.myLocationButton = myLocationButton;
            return this;
        }

        public Builder searchButton(boolean searchButton) {
            this.searchButton = searchButton;
            return this;
        }

        public Builder showFloorPlan(boolean showFloorPlan) {
            this.showFloorPlan = showFloorPlan;
            return this;
        }

        public Builder showGeoJSON(boolean showGeoJSON) {
            this.showGeoJSON = showGeoJSON;
            return this;
        }

        public Builder showFeatures(boolean showFeatures) {
            this.showFeatures = showFeatures;
            return this;
        }

        public Builder showFloorNumber(boolean showFloorNumber) {
            this.showFloorNumber = showFloorNumber;
            return this;
        }

        public Builder directionsPlayAudioGuide(boolean directionsPlayAudioGuide) {
            this.directionsPlayAudioGuide = directionsPlayAudioGuide;
            return this;
        }

        public Builder privacyZoneAreaOnly(boolean privacyZoneAreaOnly) {
            this.privacyZoneAreaOnly = privacyZoneAreaOnly;
            return this;
        }

        public Builder showRoutes(boolean showRoutes) {
            this.showRoutes = showRoutes;
            return this;
        }

        public Builder initialPositioningZoom(boolean initialPositioningZoom) {
            this.initialPositioningZoom = initialPositioningZoom;
            return this;
        }

        public Builder routeLineWidth(float lineWidth) {
            routeLineWidth = lineWidth;
            return this;
        }

        public Builder routeEndDistance(double endDistance) {
            routeEndDistance = endDistance;
            return this;
        }

        public Builder snapToRoute(SnapMode snapToRoute) {
            this.snapToRoute = snapToRoute;
            return this;
        }

        public Builder snapToRouteThreshold(double snapToRouteThreshold) {
            this.snapToRouteThreshold = snapToRouteThreshold;
            return this;
        }

        public Builder directionsAccessibility(boolean directionsAccessibility) {
            this.directionsAccessibility = directionsAccessibility;
            return this;
        }

        /**
         * The helper is returned before the map exists. Until the map callback runs applyGoogleMap
         * or applyMapbox, MapController is not ready and setters only store their values. The
         * floor-plan callback argument is null because the helper builds its own.
         */
        public ProximiioMapHelper build() {
            final ProximiioMapHelper helper = new ProximiioMapHelper(context, mapController, apiKey, positioning, showFloorPlan, showInputMarkers, showGeofenceMarkers, showTrail, showFloorIndicator, directions, followPositioning, autoRotateAndFollow, maxTrailPoints, routeLineWidth, routeEndDistance, routeColor, trailColor, inputMarkerColor, geofenceMarkerColor, inputMarkerAreaColor, geofenceMarkerAreaColor, clusterState, floorID, initialPositioningZoomLevel, includeMarkers, excludeMarkers, listener, inputMarker, geofenceMarker, myLocationButton, myLocationButtonColor, geofencePOI, inputPOI, searchButton, searchButtonColor, directionsHelp, snapToRoute, snapToRouteThreshold, floorChangeButtons, floorChangeButtonsColor, showFeatures, showFloorNumber, showRoutes, showGeoJSON, directionsPlayAudioGuide, initialPositioningZoom, geofenceAreaOnly, showPrivacyZoneMarkers, privacyZoneMarkerColor, privacyZoneMarkerAreaColor, privacyZoneMarker, privacyZoneAreaOnly, directionsAccessibility, null);

            switch (mapController.mapType) {
                case GOOGLE: googleMapView.requestMap(map -> applyGoogleMap(map)); break;
                case MAPBOX: mapView.requestMap(map -> applyMapbox(map)); break;
                default: break;
            }

            return helper;
        }

    }

}
