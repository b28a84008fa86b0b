/*
 * ProximiioMapbox is a process-wide singleton that ties together a Repository of synced map data,
 * a Navigation engine, a RouteSimulationPlayer and, once a map style has loaded, a MapboxManager
 * and location engine. The constructor registers permanent observers on the repository's LiveData:
 * amenities, floors and map features go to the MapboxManager when one exists, while features,
 * campuses and guidance translations go to Navigation. Location and level updates pass through the
 * simulation player, then navigation, then the location engine. Callers obtain it through
 * getInstance, then call onMapReady and onStart/onStop around visibility and onDestroy at
 * teardown; logout tears everything down and drops the singleton. Searching filters the
 * repository's feature list and stores a debounced search log in the local database.
 */
package io.prinedex.mapbox.library;

import android.content.Context;
import android.location.Location;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import io.prinedex.mapbox.data.database.ProximiioDatabase;
import io.prinedex.mapbox.data.database.SearchLog;
import io.prinedex.mapbox.data.model.Amenity;
import io.prinedex.mapbox.data.model.AmenityCategory;
import io.prinedex.mapbox.data.model.Campus;
import io.prinedex.mapbox.data.model.Floor;
import io.prinedex.mapbox.data.model.GuidanceTranslation;
import io.prinedex.mapbox.data.repository.Repository;
import io.prinedex.mapbox.navigation.Navigation;
import io.prinedex.mapbox.util.RouteSimulationCallback;
import io.prinedex.mapbox.util.RouteSimulationPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

@Keep
public final class ProximiioMapbox implements NavigationInterface {
    /**
     * Delay in milliseconds, as Timer.schedule reads it. Each search cancels the pending log and
     * schedules a new one, so searches fired less than 600 ms apart, such as while typing, leave
     * only the last one stored.
     */
    private static final int SEARCH_LOG_DEBOUNCE_TIME = 600;
    /**
     * Created lazily by createInstance and set back to null by logout, so the next getInstance
     * builds a fresh object.
     */
    private static ProximiioMapbox instance;

    private final Context context;

    /**
     * Shared by every logSearch call; its tasks run on the Timer's own background thread, so
     * database inserts happen off the caller's thread.
     */
    private final Timer searchTimer = new Timer();
    /**
     * The log write still waiting to run, kept so the next search can cancel it.
     */
    private TimerTask searchLogTask;

    /**
     * Obtained from the activator once a style has loaded and cleared in onDestroy; until then
     * updateUserLocation stores locations without forwarding them.
     */
    @Nullable
    private ProximiioMapboxLocationEngine locationEngine;

    /**
     * Exists only after a style has loaded. Data observers skip it while null, and StyleObserver
     * pushes the current repository values into each new manager, so data that arrives earlier
     * still reaches the map.
     */
    @Nullable
    private MapboxManager mapboxManager;

    /**
     * Held so onDestroy can detach it from the style LiveData.
     */
    @Nullable
    private StyleObserver styleObserver;

    /**
     * Cached so it can be reapplied to a new MapboxManager and again in onStart.
     */
    private boolean floorPlanVisibility = true;
    /**
     * Last location returned by navigation; used as the default route start and replayed into a
     * freshly activated location engine.
     */
    @Nullable
    private Location userLocation;

    @NonNull
    private final Repository repository;

    @NonNull
    private Navigation navigation;

    /**
     * Public and static, so setBaseUrl changes it for the whole process rather than for one
     * instance.
     */
    public static String BASE_URL = "https://api.mapservice.example";

    private ProximiioMapbox(@NonNull Context context, @NonNull String authKey, @Nullable String customOSRMHost) {
        this.context = context;
        this.routeSimulationPlayer = new RouteSimulationPlayer(this);
        // Navigation reports route starts and navigation updates back through these callbacks, and
        // both are forwarded to the simulation player so it can follow the active route.
        this.navigation = new Navigation(
                context,
                (route) -> {
                    routeSimulationPlayer.onRouteStarted(route);
                },
                (type) -> {
                    routeSimulationPlayer.onNavigationUpdate(type);
                },
                authKey,
                customOSRMHost
        );

        this.repository = new Repository(context);

        this.repository.updateAuthToken(authKey);
        // observeForever keeps each observer active without a lifecycle owner; if a LiveData
        // already holds a value, it is delivered to the new observer straight away.
        this.repository.getAmenityList().observeForever(amenityObserver);
        this.repository.getCampusList().observeForever(campusListObserver);
        this.repository.getFeatureList().observeForever(featureListObserver);
        this.repository.getFloorList().observeForever(floorObserver);
        this.repository.getMapboxFeatureList().observeForever(mapboxFeatureListObserver);
        this.repository.getTranslation().observeForever(translationObserver);
    }

    /**
     * Only the first call uses context and customOSRMPath; later calls just refresh the auth
     * token. Every call runs onCreate, so the repository's data observers are started again on
     * each call.
     */
    public static ProximiioMapbox getInstance(@NonNull Context context, @NonNull String authKey, @Nullable String customOSRMPath) {
        if (instance == null) {
            createInstance(context, authKey, customOSRMPath);
        } else {
            instance.repository.updateAuthToken(authKey);
        }
        instance.onCreate();
        return instance;
    }

    /**
     * The second null check inside the lock stops two threads that both passed the unsynchronized
     * check in getInstance from building two instances.
     */
    private synchronized static void createInstance(Context context, @NonNull String authKey, @Nullable String customOSRMPath) {
        if (instance == null) {
            instance = new ProximiioMapbox(context, authKey, customOSRMPath);
        }
    }

    /**
     * True between onStart and onStop; updateDisplayLevel pushes to the map only while it is true
     * and otherwise leaves the value for onStart to apply.
     */
    private boolean resumed = false;

    /**
     * Reapplies the cached display level and floor plan visibility, since these may have changed
     * while stopped.
     */
    public void onStart() {
        this.navigation.onStart();
        this.resumed = true;

        if (mapboxManager != null) {
            mapboxManager.updateDisplayLevel(displayLevel);
            mapboxManager.setFloorPlanVisibility(floorPlanVisibility);
        }

        this.repository.startSync();
    }


    /**
     * forces data sync immediately
     */
    public void startSyncNow() {
        this.repository.startSyncNow();
    }

    /**
     * Uses a default location component activator built from the stored context.
     */
    public void onMapReady(MapboxMap mapboxMap) {
        onMapReady(mapboxMap, new MapboxLocationComponentActivator(context));
    }

    private void onCreate() {
        this.repository.startDataObservers();
    }

    /**
     * If the style LiveData already has a value, registering the observer triggers a style load
     * immediately; otherwise loading waits for the repository to publish one.
     */
    public void onMapReady(MapboxMap mapboxMap, MapboxLocationComponentActivator activator) {
        styleObserver = new StyleObserver(mapboxMap, activator);
        this.repository.getStyle().observeForever(styleObserver);
    }

    public void onStop() {
        this.navigation.onStop();
        this.repository.stopSync();
        this.resumed = false;
    }

    /**
     * Drops the map manager and location engine, so later data updates and locations are not
     * pushed to the map until another style loads.
     */
    public void onDestroy() {
        this.repository.stopDataObservers();
        if (styleObserver != null) {
            this.repository.getStyle().removeObserver(styleObserver);
        }
        this.mapboxManager = null;
        this.navigation.onMapDestroy();
        this.locationEngine = null;
    }

    /**
     * Runs onStop and onDestroy before erasing stored data and clearing the singleton, so the next
     * getInstance uses a new context and key.
     */
    public void logout() {
        onStop();
        onDestroy();
        this.repository.eraseData();
        instance = null;
    }

    public List<io.prinedex.mapbox.data.model.Feature> search(@NonNull String inputValue) {
        ProximiioSearchFilter filter = new DefaultSearchFilter();
        return search(filter, inputValue);
    }

    /**
     * Scans the repository's current feature list; requireNonNull throws NullPointerException if
     * the list has no value yet. With three features of which one passes the filter, the result
     * holds that one feature and the log records a result size of 1.
     */
    public List<io.prinedex.mapbox.data.model.Feature> search(@NonNull ProximiioSearchFilter filter, String... inputValueList) {
        List<io.prinedex.mapbox.data.model.Feature> matchingFeatureList = new ArrayList<>();

        for (io.prinedex.mapbox.data.model.Feature feature : Objects.requireNonNull(repository.getFeatureList().getValue())) {
            if (filter.filterItem(feature, inputValueList)) {
                matchingFeatureList.add(feature);
            }
        }

        logSearch(filter, inputValueList, matchingFeatureList);

        return matchingFeatureList;
    }

    /**
     * Writes immediately rather than through the debounce timer, prefixes the tag with "custom:",
     * and rejects an empty input map with IllegalStateException.
     */
    private void searchLog(@NonNull String filterTag, @NonNull HashMap<String, String> inputs, @NonNull Integer resultSize) {
        if (inputs.size() == 0) {
            throw new IllegalStateException("Provide at least one input!");
        }

        SearchLog log = new SearchLog("custom:" + filterTag, inputs, resultSize);
        ProximiioDatabase.getInstance(context.getApplicationContext()).searchLogDao().insert(log);
        ProximiioDatabase.softClose();
    }

    /**
     * Synchronized because searchLogTask is read, cancelled and replaced here. Searches whose
     * inputs are all null or empty are not logged.
     */
    private synchronized void logSearch(ProximiioSearchFilter filter, String[] inputValueList, List<io.prinedex.mapbox.data.model.Feature> matches) {
        boolean hasInput = false;
        for (String input : inputValueList) {
            if (input != null && !input.isEmpty()) {
                hasInput = true;
                break;
            }
        }
        if (!hasInput) {
            return;
        }

        String[] keys = filter.inputNames();
        HashMap<String, String> map = new HashMap<>();
        // Names and values are paired by position up to the shorter array: names
        // ["name","category"] with values ["cafe"] give {name=cafe}.
        for (int i = 0; i < Math.min(inputValueList.length, keys.length); i++) {
            map.put(keys[i], inputValueList[i]);
        }

        // The log is built now from this search's results, so a cancelled task discards exactly
        // this search's record.
        SearchLog log = new SearchLog(filter.getFilterTag(), map, matches.size());

        // Cancelling a task that has already run has no effect, so only a still-pending write is
        // dropped.
        if (searchLogTask != null) searchLogTask.cancel();
        searchLogTask = new TimerTask() {
            @Override
            public void run() {
                Log.d("SearchLog", "inserting log");
                ProximiioDatabase.getInstance(context.getApplicationContext()).searchLogDao().insert(log);
                ProximiioDatabase.softClose();
            }
        };

        try {
            // schedule throws IllegalStateException if the timer has been cancelled or the task is
            // already scheduled; it is caught so the search still returns its results.
            searchTimer.schedule(searchLogTask, SEARCH_LOG_DEBOUNCE_TIME);
        } catch (IllegalStateException e) {
            Log.e("ProximiioMapbox", "" + e.getMessage());
            e.printStackTrace();
        }
    }

    private void onError(Throwable t) {
        Log.e("ProximiioMapbox", "Error occured!", t);
    }

    /**
     * Observers are stored in final fields so the same instances are registered in the
     * constructor.
     */
    private final Observer<List<com.mapbox.geojson.Feature>> mapboxFeatureListObserver = this::onMapboxFeaturesReady;

    private final Observer<List<Amenity>> amenityObserver = this::onAmenitiesReady;

    private void onAmenitiesReady(List<Amenity> amenities) {
        if (mapboxManager != null) {
            mapboxManager.updateAmenities(amenities);
        }
    }

    private void onMapboxFeaturesReady(List<com.mapbox.geojson.Feature> featureList) {
        if (mapboxManager != null) {
            mapboxManager.updateFeatures(featureList);
        }
    }

    private final Observer<List<Floor>> floorObserver = this::onFloorsReady;

    private final Observer<List<io.prinedex.mapbox.data.model.Feature>> featureListObserver = this::onFeaturesReady;

    private void onFeaturesReady(List<io.prinedex.mapbox.data.model.Feature> featureList) {
        this.navigation.updateFeatureList(featureList);
    }

    private final Observer<List<Campus>> campusListObserver = this::onCampusesReady;

    private void onCampusesReady(List<Campus> campusList) {
        this.navigation.updateCampusList(campusList);
    }

    private void onFloorsReady(List<Floor> floors) {
        if (mapboxManager != null) {
            mapboxManager.updateFloors(floors);
        }
    }

    private @NonNull
    final Observer<GuidanceTranslation> translationObserver = (translation) -> {
        this.navigation.onTranslationUpdated(translation);
    };

    /**
     * controls whether floor plans are rendered on map
     *
     * @param visible render floor plan on map
     */
    public void setFloorPlanVisibility(boolean visible) {
        // Stored even without a map so that the setting survives until a MapboxManager is created
        // or onStart runs.
        this.floorPlanVisibility = visible;
        if (this.mapboxManager != null) {
            this.mapboxManager.setFloorPlanVisibility(visible);
        }
    }

    @NonNull
    public LiveData<List<Amenity>> getAmenities() {
        return this.repository.getAmenityList();
    }

    @NonNull
    public LiveData<List<AmenityCategory>> getAmenityCategories() {
        return this.repository.getAmenityCategoryList();
    }

    @NonNull
    public LiveData<List<io.prinedex.mapbox.data.model.Feature>> getFeatures() {
        return this.repository.getFeatureList();
    }

    @NonNull
    public LiveData<String> getStyle() {
        return this.repository.getStyle();
    }

    @NonNull
    public LiveData<SyncStatus> getSyncStatus() {
        return this.repository.getSyncStatus();
    }

    @NonNull
    public Location updateUserLocation(double lat, double lng, double accuracy) {
        // Built with an empty provider name. For example, lat 60.17, lng 24.94 and accuracy 5.0
        // give a Location whose accuracy is the float 5.0.
        Location loc = new Location("");
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setAccuracy((float) accuracy);

        return this.updateUserLocation(loc);
    }

    @Override
    @NonNull
    public Location updateUserLocation(@NonNull Location location) {
        // The simulation player may replace the real location with a simulated one before
        // navigation sees it; navigation's result, possibly snapped or null, becomes the stored
        // user location.
        Location loc = this.routeSimulationPlayer.updateUserLocation(location);
        this.userLocation = this.navigation.updateUserLocation(loc);
        // navigation returns null once a route has finished; there is then no location to hand on
        if (this.locationEngine != null && this.userLocation != null) {
            this.locationEngine.newLocation(this.userLocation);
        }
        return this.userLocation;
    }

    /**
     * gets current user location
     *
     * @return current user location
     */
    public @Nullable
    Location getUserLocation() {
        return this.userLocation;
    }

    /**
     * Level assigned to the injected start point when a route request has no start.
     */
    private int userLevel = 0;

    @Override
    public void updateUserLevel(int level) {
        // The simulation player decides the effective level, and navigation receives that value
        // rather than the raw argument.
        this.userLevel = this.routeSimulationPlayer.updateUserLevel(level);
        this.navigation.updateUserLevel(this.userLevel);
    }

    public int getUserLevel() {
        return userLevel;
    }

    private int displayLevel = 0;

    /**
     * The value is cached regardless, so onStart and a newly loaded style can apply it later.
     */
    public void updateDisplayLevel(final int level) {
        displayLevel = this.routeSimulationPlayer.updateDisplayLevel(level);
        if (this.mapboxManager != null && this.resumed) {
            this.mapboxManager.updateDisplayLevel(displayLevel);
        }
    }

    public int getDisplayLevel() {
        return displayLevel;
    }

    @Override
    public void setStepImmediateThreshold(double distanceInMeters) {
        this.navigation.setStepImmediateThreshold(distanceInMeters);
    }

    @Override
    public void setStepPreparationThreshold(double distanceInMeters) {
        this.navigation.setStepPreparationThreshold(distanceInMeters);
    }

    @Override
    public void setRouteFinishThreshold(double distanceInMeters) {
        this.navigation.setRouteFinishThreshold(distanceInMeters);
    }

    public void setRerouteEnabled(Boolean isEnabled) {
        this.navigation.setRerouteEnabled(isEnabled);
    }

    public void setRerouteThreshold(double distanceInMeters) {
        this.navigation.setRerouteThreshold(distanceInMeters);
    }

    @Override
    public void setUserLocationToRouteSnappingEnabled(boolean isEnabled) {
        this.navigation.setUserLocationToRouteSnappingEnabled(isEnabled);
    }

    @Override
    public void setUserLocationToRouteSnappingThreshold(double distanceInMeters) {
        this.navigation.setUserLocationToRouteSnappingThreshold(distanceInMeters);
    }

    public void setRoutePathFixDistance(Double distanceInMeters) {
        this.navigation.setRoutePathFixDistance(distanceInMeters);
    }

    @Override
    public void setUnitConversion(@NonNull UnitConversion unitConversion) {
        this.navigation.setUnitConversion(unitConversion);
    }

    @Override
    public void landmarksCallback(@Nullable LandmarkCallback landmarkCallback) {
        this.navigation.landmarksCallback(landmarkCallback);
    }

    @Override
    public void hazardCallback(@Nullable HazardCallback hazardCallback) {
        this.navigation.hazardCallback(hazardCallback);
    }

    @Override
    public void segmentCallback(@Nullable SegmentCallback segmentCallback) {
        this.navigation.segmentCallback(segmentCallback);
    }

    @Override
    public void decisionCallback(@Nullable DecisionCallback decisionCallback) {
        this.navigation.decisionCallback(decisionCallback);
    }

    public void ttsHazardAlert(boolean enabled) {
        ttsHazardAlert(enabled, new ArrayList<>());
    }

    @Override
    public void ttsHazardAlert(boolean enabled, @NonNull List<Integer> metadataKeys) {
        this.navigation.ttsHazardAlert(enabled, metadataKeys);
    }

    public void ttsSegmentAlert(boolean segmentEnter, boolean segmentExit) {
        ttsSegmentAlert(segmentEnter, segmentExit, new ArrayList<>());
    }

    @Override
    public void ttsSegmentAlert(boolean segmentEnter, boolean segmentExit, @NonNull List<Integer> metadataKeys) {
        this.navigation.ttsSegmentAlert(segmentEnter, segmentExit, metadataKeys);
    }

    public void ttsDecisionAlert(boolean decisionPoint) {
        ttsDecisionAlert(decisionPoint, new ArrayList<>());
    }

    @Override
    public void ttsDecisionAlert(boolean decisionPoint, @NonNull List<Integer> metadataKeys) {
        this.navigation.ttsDecisionAlert(decisionPoint, metadataKeys);
    }

    @Override
    public void ttsLevelChangerMetadataKeys(@NonNull List<Integer> metadataKeys) {
        this.navigation.ttsLevelChangerMetadataKeys(metadataKeys);
    }

    public void ttsLandmarkAlert(boolean landmarkDetection) {
        ttsLandmarkAlert(landmarkDetection, new ArrayList<>());
    }

    @Override
    public void ttsLandmarkAlert(boolean landmarkDetection, @NonNull List<Integer> metadataKeys) {
        this.navigation.ttsLandmarkAlert(landmarkDetection, metadataKeys);
    }

    public void ttsDestinationMetadataKeys(@NonNull List<Integer> metadataKeys) {
        this.navigation.ttsDestinationMetadataKeys(metadataKeys);
    }

    public void levelOverrideMap(Map<Integer, Integer> map) {
        this.navigation.levelOverrideMap(map);
    }

    @Override
    public void ttsEnable(@NonNull TextToSpeech tts) {
        this.navigation.ttsEnable(tts);
    }

    @Override
    public void ttsDisable() {
        this.navigation.ttsDisable();
    }

    @Override
    public void ttsHeadingCorrectionEnabled(boolean isEnabled) {
        this.navigation.ttsHeadingCorrectionEnabled(isEnabled);
    }

    @Override
    public void ttsHeadingCorrectionThresholds(double distanceInMeters, double angleInDegrees) {
        this.navigation.ttsHeadingCorrectionThresholds(distanceInMeters, angleInDegrees);
    }

    @Override
    public void ttsRepeatLastInstruction() {
        this.navigation.ttsRepeatLastInstruction();
    }

    @Override
    public void ttsReassuranceInstructionEnabled(boolean isEnabled) {
        this.navigation.ttsReassuranceInstructionEnabled(isEnabled);
    }

    @Override
    public void ttsReassuranceInstructionDistance(double distanceInMeters) {
        this.navigation.ttsReassuranceInstructionDistance(distanceInMeters);
    }

    /**
     * Unlike the routeFind variants, this passes the request directly to navigation's
     * routeCalculate, though it still fills in the user's location as the start.
     */
    public void routeCalculate(@NonNull RouteConfiguration routeConfiguration, @NonNull RouteCallback routeCallback) {
        this.navigation.routeCalculate(injectUserLocationAsStartIfNeeded(routeConfiguration), routeCallback);
    }

    public void routeFind(@NonNull RouteConfiguration routeConfiguration, @NonNull RouteCallback routeCallback) {
        this.navigate(routeConfiguration, false, false, routeCallback);
    }

    public void routeFindAndPreview(@NonNull RouteConfiguration routeConfiguration, @NonNull RouteCallback routeCallback) {
        this.navigate(routeConfiguration, true, false, routeCallback);
    }

    public void routeFindAndStart(@NonNull RouteConfiguration routeConfiguration, @NonNull RouteCallback routeCallback) {
        this.navigate(routeConfiguration, false, true, routeCallback);
    }

    /**
     * The preview and start flags pick the variant: routeFind passes neither, routeFindAndPreview
     * passes preview and routeFindAndStart passes start.
     */
    private void navigate(@NonNull RouteConfiguration routeConfiguration, boolean preview, boolean start, @NonNull RouteCallback routeCallback) {
        // inject current user location if no start point given
        routeConfiguration = injectUserLocationAsStartIfNeeded(routeConfiguration);

        this.navigation.routeFind(routeConfiguration, preview, start, routeCallback, false);
    }

    /**
     * Leaves the configuration unchanged when a start is present or no location is known.
     * Otherwise, a user at lng 24.94, lat 60.17 on level 2 gives a Point feature with property
     * level=2, handed to getUpdatedConfig with 0.
     */
    private RouteConfiguration injectUserLocationAsStartIfNeeded(@NonNull RouteConfiguration routeConfiguration) {
        if (routeConfiguration.getStart() == null && userLocation != null) {
            com.mapbox.geojson.Feature startPointFeature = com.mapbox.geojson.Feature.fromGeometry(Point.fromLngLat(userLocation.getLongitude(), userLocation.getLatitude()));
            startPointFeature.addNumberProperty("level", userLevel);
            routeConfiguration = routeConfiguration.getUpdatedConfig(startPointFeature, 0);
        }

        return routeConfiguration;
    }

    @Override
    public void routeCancel() {
        this.navigation.routeCancel();
    }

    @Override
    public boolean routePreview() {
        return this.navigation.routePreview();
    }

    @Override
    public boolean routeStart() {
        return this.navigation.routeStart();
    }

    /**
     * Starts navigation on a route the caller already holds, reporting through the given callback.
     */
    public boolean experimentalRouteStart(@NonNull Route route, @NonNull RouteCallback routeCallback) {
        return this.navigation.routeStart(route, routeCallback);
    }

    /**
     * Replaced in the constructor before anything reads it.
     */
    private @NonNull
    RouteSimulationPlayer routeSimulationPlayer = null;

    public void setRouteSimulationEnabled(boolean enabled, @NonNull RouteSimulationCallback callback) {
        this.routeSimulationPlayer.setEnabled(enabled, callback);
    }

    /**
     * Each new style string reloads the map style and rebuilds the map-side objects from the
     * repository's current data.
     */
    private class StyleObserver implements Observer<String> {
        private final MapboxMap mapboxMap;
        private final MapboxLocationComponentActivator activator;

        public StyleObserver(MapboxMap mapboxMap, MapboxLocationComponentActivator activator) {
            this.mapboxMap = mapboxMap;
            this.activator = activator;
        }

        @Override
        public void onChanged(String styleString) {
            // A null style, such as one not yet synced, is ignored until a real value arrives.
            if (styleString == null) return;

            // Style loading finishes asynchronously; inside the callback a new MapboxManager
            // replaces any previous one, receives the cached level and visibility, and is filled
            // with current data, where requireNonNull throws if any of the three lists has no
            // value yet.
            mapboxMap.setStyle(new Style.Builder().fromJson(styleString), style -> {
                mapboxManager = new MapboxManager(style);
                mapboxManager.updateDisplayLevel(displayLevel);
                mapboxManager.setFloorPlanVisibility(floorPlanVisibility);
                mapboxManager.updateAmenities(Objects.requireNonNull(repository.getAmenityList().getValue()));
                mapboxManager.updateFeatures(Objects.requireNonNull(repository.getMapboxFeatureList().getValue()));
                mapboxManager.updateFloors(Objects.requireNonNull(repository.getFloorList().getValue()));

                // The location engine is taken before the component is activated, and the last
                // known location is replayed afterwards so the map shows the user without waiting
                // for the next update.
                locationEngine = activator.getLocationEngine();
                this.activator.activateLocationComponent(mapboxMap, style);
                navigation.setMapboxMap(mapboxMap);

                if (userLocation != null) {
                    locationEngine.newLocation(userLocation);
                }
            });
        }
    }

    /**
     * Linear scan of the current Mapbox feature list comparing ids; returns null when none matches
     * and throws NullPointerException if the list has no value.
     */
    private @Nullable
    Feature getFeatureById(@NonNull String featureId) {
        for (Feature feature : Objects.requireNonNull(repository.getMapboxFeatureList().getValue())) {
            if (featureId.equals(feature.id())) {
                return feature;
            }
        }
        return null;
    }

    /**
     * Builds the same kind of point feature with a level property as
     * injectUserLocationAsStartIfNeeded, returning null for a null location.
     */
    private @Nullable
    Feature getPointFeatureFromLocation(@Nullable Location location, int level) {
        if (location == null) {
            return null;
        }

        Feature pointFeature = Feature.fromGeometry(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
        pointFeature.addNumberProperty("level", level);

        return pointFeature;
    }

    /**
     * Override the default base url of the API server
     *
     * @param url a base url for the API server
     */
    public void setBaseUrl(String url) {
        // Writes the static field, so the change applies to every instance in the process.
        BASE_URL = url;
    }
}
