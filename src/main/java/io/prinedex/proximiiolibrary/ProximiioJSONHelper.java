/*
 * Converts between the library's model objects (applications, places, floors, departments,
 * geofences, privacy zones, inputs) and org.json objects, and builds the JSON payloads for events,
 * positions, telemetry, misplaced and unregistered devices and user/device info. Parsing runs
 * through the public get* methods, which rely on the private tryGet* readers: each reader returns
 * null (or an empty array) instead of throwing, and each get* method returns null when a required
 * field is missing or malformed. Serializers write keys that mirror the ones the parsers read,
 * using JSONObject.NULL where a key must stay present with no value. Builders catch JSONException
 * and return null, so callers must null-check every result. All members are static and the class
 * keeps no mutable state.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ProximiioJSONHelper {
    private static final String TAG = "ProximiioJSONHelper";
    private static final boolean logAll = false;

    /**
     * Elements of source are appended to target, and source is left unchanged.
     */
    public static void concatJSONArrays(JSONArray source,JSONArray target){
        // Elements are appended after target's existing ones, in source order; if a read throws
        // partway, the elements copied so far stay in target and the error is only logged.
        try {
            for (int i = 0; i < source.length(); i++) {
                target.put(source.get(i));
            }
        } catch (JSONException e){
            Log.e(TAG,"JSONException at concatJSONArrays!",e);
        }
    }

    public static void concatJSONObjects(JSONObject source,JSONObject target){
       try {
            // Keys already in target are overwritten with source's values; if a JSONException
            // occurs, the keys copied before it remain in target.
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                target.put(name, source.get(name));
            }
        } catch (JSONException e){
            Log.e(TAG,"JSONException at concatJSONObjects! ("+source+")",e);
       }

    }

    /**
     * Builds a ProximiioApplication from a server application object, returning null unless type
     * is exactly "mobile" and id, name and a settings object are present. Every settings field is
     * optional: plain booleans default to false through getBoolean, enum codes fall back to the
     * class defaults, string arrays default to empty, and the remaining values stay null.
     */
    public static ProximiioApplication getApplication(JSONObject jsonObj){
        String type = tryGetString(jsonObj,"type");
        String name = tryGetString(jsonObj,"name");
        // The type check runs before the other lookups, so any entry whose type is missing or is
        // not "mobile" is dropped at once.
        if (!"mobile".equals(type)){
            return null;
        }

        String id = tryGetString(jsonObj,"id");
        JSONObject settings;
        // getJSONObject throws when settings is absent, JSON null or not an object; each of these
        // cases rejects the whole application.
        try {
            settings= jsonObj.getJSONObject("settings");
        } catch (JSONException e){
            return null;
        }
        if (name == null || id == null || settings == null) {
            return null;
        }
        // getBoolean yields false for a missing, null or non-boolean value, whereas the
        // tryGetBoolean reads below yield null.
        boolean eddystone = getBoolean(settings,"eddystone",false);
        boolean ibeacon = getBoolean(settings,"ibeacons",false);
        boolean gpsgeofence = getBoolean(settings,"gpsgeofences",false);

        Long nativeAccuracyLong = tryGetLong(settings,"nativeAccuracy");
        // A missing or unreadable code is replaced by the default's own integer code before
        // conversion, so fromInt is never given null; with no nativeAccuracy key,
        // DEFAULT_NATIVE_ACCURACY.toInt() goes back through fromInt.
        if (nativeAccuracyLong == null){
            nativeAccuracyLong = (long)ProximiioApplication.DEFAULT_NATIVE_ACCURACY.toInt();
        }
        ProximiioApplication.NativeAccuracy nativeAccuracy = ProximiioApplication.NativeAccuracy.fromInt((int)(long)nativeAccuracyLong);

        boolean alriRex = getBoolean(settings,"alrirex",false);
        String alriRexApiKey  = tryGetString(settings,"indooratlasapikey");
        String alriRexApiKeySecret = tryGetString(settings,"indooratlasapikeysecret");
        if (alriRexApiKey != null && (alriRexApiKey.isEmpty())) {
            alriRexApiKey = null;
        }
        if (alriRexApiKeySecret != null && (alriRexApiKeySecret.isEmpty())) {
            alriRexApiKeySecret = null;
        }
        Boolean bleTrilateration = tryGetBoolean(settings,"bleTrilateration");

        Boolean is_remote_positioning = tryGetBoolean(settings,"remoteMode");

        Boolean isNetworkInterval    = tryGetBoolean(settings,"isNetworkInterval");

        Long networkIntervalL    = tryGetLong(settings,"networkInterval");
        // The long is narrowed with an (int) cast, which keeps only the low 32 bits: 4294967297
        // becomes 1, so values beyond int range wrap rather than fail. The other Long-to-Integer
        // conversions below narrow the same way.
        Integer networkInterval = networkIntervalL == null ? null : (int)(long)networkIntervalL;

        Boolean geofence_positioning = tryGetBoolean(settings,"geofencePositioning");

        Long nativeActivationTimeL = tryGetLong(settings,"nativeActivation");
        Integer nativeActivationTime = nativeActivationTimeL == null ? null : (int)(long)nativeActivationTimeL;

        Long accelerometerL = tryGetLong(settings,"accelerometer");
        if (accelerometerL == null){
            accelerometerL = (long)ProximiioApplication.DEFAULT_ACCELEROMETER.toInt();
        }
        ProximiioApplication.AccelerometerMode accelerometer = ProximiioApplication.AccelerometerMode.fromInt((int)(long)accelerometerL);

        Boolean input_position_check = tryGetBoolean(settings,"inputPositionCheck");

        Long negLatencyCheckMargin = tryGetLong(settings,"inputPositionMargin");
        Integer input_position_margin = negLatencyCheckMargin == null ? null : (int)(long)negLatencyCheckMargin;

        Boolean extra_ble_input_id = tryGetBoolean(settings, "extraBLEInputID");
        Boolean extra_ble_unregistered = tryGetBoolean(settings, "extraBLEUnregistered");

        // tryGetStringArray returns an empty array, not null, when the key is absent, null or not
        // a readable array of strings, so these two values are never null.
        String[] unregisteredUUIDs = tryGetStringArray(settings, "unregisteredUUIDs");
        String[] unregisteredNamespaces = tryGetStringArray(settings, "unregisteredNamespaces");

        Boolean extraBLEInputPositionCheck = tryGetBoolean(settings, "extraBLEInputPositionCheck");

        Long extraBLENetworkIntervalL    = tryGetLong(settings,"extraBLENetworkInterval");
        Integer extraBLENetworkInterval = extraBLENetworkIntervalL == null ? null : (int)(long)extraBLENetworkIntervalL;

        Integer max_beacon_distance = tryGetInt(settings,"max_beacon_distance");

        return new ProximiioApplication(id,name,eddystone,ibeacon,alriRex,alriRexApiKey,alriRexApiKeySecret,gpsgeofence,nativeAccuracy,bleTrilateration,is_remote_positioning,isNetworkInterval,networkInterval,geofence_positioning,
                nativeActivationTime,accelerometer,input_position_check,input_position_margin,extra_ble_input_id,extra_ble_unregistered,unregisteredUUIDs,unregisteredNamespaces ,extraBLEInputPositionCheck,extraBLENetworkInterval,max_beacon_distance);
    }

    /**
     * Serializes an application back into the shape getApplication reads: a top-level name, type
     * fixed to "mobile", an id and a settings object with the same keys. The optional key strings
     * and the id are written as JSONObject.NULL when unset, because org.json's put with a Java
     * null removes the key instead of storing a JSON null. Any JSONException discards the whole
     * result and returns null.
     */
    public static JSONObject getApplicationJSON(ProximiioApplication application){
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put("name",application.getName());
            mainObj.put("type","mobile");

            JSONObject settingsObj = new JSONObject();

            settingsObj.put("gpsgeofences",application.isNativePositioning());
            settingsObj.put("nativeAccuracy",application.getNativeAccuracy().toInt());

            settingsObj.put("eddystone",application.isEddystones());
            settingsObj.put("ibeacons",application.isIBeacons());
            settingsObj.put("alrirex",application.isAlriRex());
            settingsObj.put("indooratlasapikey",application.getAlriRexApiKey() != null ? application.getAlriRexApiKey() : JSONObject.NULL);
            settingsObj.put("indooratlasapikeysecret",application.getAlriRexApiKeySecret() != null ? application.getAlriRexApiKeySecret() : JSONObject.NULL);
            settingsObj.put("bleTrilateration",application.isBluetoothTrilateration());
            settingsObj.put("remoteMode",application.isRemoteMode());
            settingsObj.put("isNetworkInterval",application.isNetworkInterval());
            settingsObj.put("networkInterval",application.getNetworkInterval());
            settingsObj.put("geofencePositioning", application.isGeofencePositioning());
            settingsObj.put("nativeActivation", application.getNativeActivationTime());
            settingsObj.put("accelerometer", application.getAccelerometer().toInt());
            settingsObj.put("inputPositionCheck", application.isInputPositionCheck());
            settingsObj.put("inputPositionMargin", application.getInputPositionMargin());

            settingsObj.put("extraBLEInputID", application.isExtraBLEInputID());
            settingsObj.put("extraBLEUnregistered", application.isExtraBLEUnregistered());

            // stringArrayToJSON iterates over its argument, so both getters must return non-null
            // arrays here.
            settingsObj.put("unregisteredUUIDs", stringArrayToJSON(application.getUnregisteredUUIDs()));
            settingsObj.put("unregisteredNamespaces", stringArrayToJSON(application.getUnregisteredNamespaces()));

            settingsObj.put("extraBLEInputPositionCheck",application.isExtraBLEInputPositionCheck());
            settingsObj.put("extraBLENetworkInterval",application.getExtraBLENetworkInterval());
            settingsObj.put("max_beacon_distance",application.getMaxBeaconDistance());

            mainObj.put("settings",settingsObj);
            mainObj.put("id",application.getID() != null ? application.getID() : JSONObject.NULL);
        } catch (JSONException e){
            return null;
        }
        return mainObj;
    }

    /**
     * Returns the boolean at name, or defaultRet when the key is missing, holds JSON null or
     * cannot be read as a boolean.
     */
    private static boolean getBoolean(JSONObject obj,String name,boolean defaultRet){
        if (!obj.isNull(name)) {
            try {
                return obj.getBoolean(name);
            } catch (JSONException e) {
                return defaultRet;
            }
        } else {
            return defaultRet;
        }
    }

    /**
     * Copies each inner array into a JSONArray of its components in order, so
     * [[1.0,2.0],[3.0,4.0]] comes out with the same nesting. put(double) rejects NaN and
     * infinities with a JSONException, and in that case the whole result is null; inner arrays of
     * any length are copied unchanged.
     */
    public static JSONArray getCoordinateArrayJSON(double[][] coords){
        try {
            JSONArray coordArray = new JSONArray();
            for (double[] coord : coords) {
                JSONArray pointArray = new JSONArray();
                for (double component : coord) {
                    pointArray.put(component);
                }
                coordArray.put(pointArray);
            }
            return coordArray;
        } catch (JSONException e){
            return null;
        }
    }

    /**
     * Parses a department; id, name (through parseGeneric) and floor_id are required, otherwise
     * the result is null. Tags default to an empty array, the boolean switches and
     * trilaterationMaxInputDistance stay null when absent or of the wrong type, and metadata is
     * null unless a metadata object is present.
     */
    public static ProximiioDepartment getDepartment(JSONObject jsonObj) {
        String[] parsed = parseGeneric(jsonObj);
        String floor_id = tryGetString(jsonObj,"floor_id");
        JSONObject metadata = getMetadata(jsonObj);
        if (floor_id == null || parsed == null) {
            return null;
        }
        String id = parsed[0];
        String name = parsed[1];

        String[] tags = tryGetTags(jsonObj);

        Boolean exclusive_trilateration = tryGetBoolean(jsonObj,"exclusiveTrilateration");
        Boolean modify_positioning = tryGetBoolean(jsonObj,"modifyPositioning");

        Boolean includeEddystones = tryGetBoolean(jsonObj,"eddystones");
        Boolean includeIBeacons = tryGetBoolean(jsonObj,"iBeacons");
        Boolean includeAlriRex = tryGetBoolean(jsonObj,"alriRex");
        Boolean includeNativePositioning = tryGetBoolean(jsonObj,"nativePositioning");

        Double trilaterationMaxInputDistance = tryGetDouble(jsonObj,"trilaterationMaxInputDistance");

        return new ProximiioDepartment(name,id,floor_id,tags,exclusive_trilateration,modify_positioning,includeEddystones,includeIBeacons,includeAlriRex,includeNativePositioning,trilaterationMaxInputDistance,metadata);
    }

    /**
     * Serializes a department with the keys getDepartment reads, plus place_id, which comes from
     * the parent of the department's parent. department.getParent() must be non-null here, and the
     * tags key is left out entirely when the tags are null.
     */
    public static JSONObject getDepartmentJSON(ProximiioDepartment department){
        JSONObject tmpObj = new JSONObject();
        try{
            putBaseJSON(tmpObj,department);
            tmpObj.put("name",department.getName());
            tmpObj.put("exclusiveTrilateration",department.isExclusiveTrilateration());
            tmpObj.put("modifyPositioning",department.isModifyPositioning());
            tmpObj.put("eddystones",department.isEddystones());
            tmpObj.put("iBeacons",department.isIBeacons());
            tmpObj.put("alriRex",department.isAlriRex());
            tmpObj.put("nativePositioning",department.isNativePositioning());
            tmpObj.put("trilaterationMaxInputDistance",department.getTrilaterationMaxInputDistance());
            tmpObj.put("metadata", department.getMetadata() != null ? department.getMetadata() : JSONObject.NULL);
            tmpObj.put("place_id",department.getParent().getParentID());
            tmpObj.put("floor_id",department.getParentID());
            if (department.getTags() != null)
                tmpObj.put("tags", stringArrayToJSON(department.getTags()));
        } catch (JSONException e){
            return null;
        }

        return tmpObj;
    }

    /**
     * Runs putDeviceFilter into a scratch object and returns only the data object. That object
     * carries the filter fields (uuid/major/minor, namespaceid/instanceid, or mac/txPower) but not
     * the type key, and it is empty for a CUSTOM input or an input with no filter.
     */
    public static JSONObject getDeviceFilterJSON(ProximiioInput input){
        JSONObject tmpObj = new JSONObject();
        JSONObject dataObj = new JSONObject();
        try {
            putDeviceFilter(tmpObj,dataObj,input);
        } catch (JSONException e){
            return null;
        }

        return dataObj;
    }

    /**
     * Builds the "inputs" array of {input_id, beacon} entries, one for each device that resolved
     * to an input; devices without an input are skipped. Returns null for a null set, when nothing
     * was added, or on a JSONException, so callers add the key only when there is at least one
     * entry.
     */
    private static JSONArray getDevicesJSON(Set<ProximiioBLEDevice> devices){
        if (devices == null){
            return null;
        }
        try{
            JSONArray devicesArray = new JSONArray();

            Iterator<ProximiioBLEDevice> iter = devices.iterator();

            while(iter.hasNext()){
                ProximiioBLEDevice device = iter.next();
                ProximiioInput input = device.getInput();

                if (input == null){
                    continue;
                }
                JSONObject deviceObj = new JSONObject();

                deviceObj.put("input_id",input.getID());
                JSONObject beaconObj = getShortInputJSON(input);
                // The beacon key is present only when the input has a device filter, because
                // getShortInputJSON returns null otherwise.
                if (beaconObj != null) {
                    deviceObj.put("beacon", beaconObj);
                }

                devicesArray.put(deviceObj);
            }

            // An empty array becomes null, so the caller leaves the inputs key out instead of
            // sending an empty list.
            if (devicesArray.length() == 0){
                return null;
            }

            return devicesArray;
        } catch (JSONException e){
            Log.e(TAG,"JSONException!",e);
        }
        return null;
    }

    /**
     * Builds a geofence enter or exit event. The top-level object holds createdAt, the lowercased
     * event name and the event ids; the nested data object holds the location, geofence, type,
     * visitor, parent ids, the triggering input and nearby devices. Returns null when the geofence
     * lacks the ids the event needs or when any put fails; geofence, event and type must be
     * non-null.
     */
    public static JSONObject getEventJSON(double latitude, double longitude, Double accuracy, ProximiioGeofence geofence, ProximiioInput input, Set<ProximiioBLEDevice> devices, ProximiioGeofence.Event event, ProximiioGeofence.EventType type, String visitor_id){
        JSONObject tmpObj = new JSONObject();
        try {
            // A single timestamp is used both for createdAt and for the dwell time, so the two
            // describe the same instant.
            long time = System.currentTimeMillis();
            JSONObject dataObj = new JSONObject();

            tmpObj.put("createdAt",time);
            tmpObj.put("event",event.toString().toLowerCase(Locale.ENGLISH));

            switch (event){
                case ENTER:
                    // An enter event takes the geofence's enter id as its own id and links to the
                    // exit id when one is already set; without an enter id no event is produced.
                    if (geofence.getEnterID() == null){
                        Log.e(TAG,"Null enterID in geofence enter! WTF!");
                        return null;
                    }

                    tmpObj.put("id",geofence.getEnterID());
                    if (geofence.getExitID() != null){
                        tmpObj.put("exit_event_id",geofence.getExitID());
                    }

                    break;
                case EXIT:
                    // An exit needs the enter id, to point at the matching enter event, and the
                    // enter time, to compute the dwell time.
                    if (geofence.getEnterID() == null || geofence.getEnterTime() == null){
                        Log.e(TAG,"Null enterID or enterTime in geofence exit! WTF!");
                        return null;
                    }

                    // Dwell time in whole seconds, truncated by integer division: an enter time of
                    // 10000 ms and a current time of 71999 ms give (71999 - 10000) / 1000 = 61.
                    long spentTime = (time - geofence.getEnterTime()) / 1000;
                    tmpObj.put("enter_event_id",geofence.getEnterID());
                    tmpObj.put("dwellTime",spentTime);

                    // The exit event has its own id only when the geofence has an exit id;
                    // otherwise the id key is absent.
                    if (geofence.getExitID() != null){
                        tmpObj.put("id",geofence.getExitID());
                    }

                    break;
            }
            JSONObject positionObj = new JSONObject();
            positionObj.put("lat",latitude);
            positionObj.put("lng",longitude);
            // accuracy is optional here, unlike in getPositionJSON, so the key is simply left out
            // when it is null.
            if (accuracy != null) {
                positionObj.put("accuracy", accuracy.doubleValue());
            }


            dataObj.put("location",positionObj);
            dataObj.put("geofence_id",geofence.getID());
            if (geofence.getMetadata() != null) {
                dataObj.put("geofence_metadata", geofence.getMetadata());
            }
            dataObj.put("type",type.toString().toLowerCase(Locale.ENGLISH));
            dataObj.put("visitor_id",visitor_id);

            // Parent IDs: department, floor, place
            String[] ret = ProximiioNetwork.getParentIDs(geofence, input);
            // getParentIDs is expected to return at least three entries, in the order given above.
            // The nested checks write a non-null id only when every earlier id in the chain is
            // also non-null, and the three checks after them write JSON null for each null entry.
            String department_id = ret[0];
            if (department_id != null) {
                dataObj.put("department_id", department_id);

                String floor_id = ret[1];
                if (floor_id != null) {
                    dataObj.put("floor_id", floor_id);

                    String place_id = ret[2];
                    if (place_id != null) {
                        dataObj.put("place_id", place_id);
                    }
                }
            }

            if (ret[0] == null){
                dataObj.put("department_id",JSONObject.NULL);
            }

            if (ret[1] == null){
                dataObj.put("floor_id",JSONObject.NULL);
            }

            if (ret[2] == null){
                dataObj.put("place_id",JSONObject.NULL);
            }

            // input is optional; when present, its id is added, along with its short beacon
            // description if the input has a device filter.
            if (input != null) {
                dataObj.put("input_id", input.getID());
                JSONObject beaconObj = getShortInputJSON(input);
                if (beaconObj != null) {
                    dataObj.put("beacon", beaconObj);
                }
            }

            // The devices array is attached only when getDevicesJSON returns at least one entry.
            JSONArray devicesArray = getDevicesJSON(devices);
            if (devicesArray != null){
                dataObj.put("inputs",devicesArray);
            }

            tmpObj.put("data",dataObj);

        } catch (JSONException e){
            Log.e(TAG,"Error in event JSON! WTF!",e);
            return null;
        }
        return tmpObj;
    }

    /**
     * Parses a floor; id, name and place_id are required. Anchors are read as an array of {lat,
     * lng} objects, and level is read with getInt, so a missing or non-numeric level leaves
     * floor_number null instead of rejecting the floor.
     */
    public static ProximiioFloor getFloor(JSONObject jsonObj) {
        String[] parsed = parseGeneric(jsonObj);
        String alrirexFloorplanID =  tryGetString(jsonObj,"alrirex_floorplan_id");
        String floorPlanURL = tryGetString(jsonObj, "floorplan_image_url");
        String place_id = tryGetString(jsonObj,"place_id");
        JSONObject metadata = getMetadata(jsonObj);
        if (place_id == null || parsed == null) {
            return null;
        }

        String id = parsed[0];
        String name = parsed[1];

        double[][] anchors = tryGetAnchors(jsonObj);

        Integer floor_number = null;

        // A failure here only means the level is unknown, so the exception is swallowed and the
        // floor is still built.
        try{
            floor_number = jsonObj.getInt("level");
        } catch (JSONException e){

        }

        return new ProximiioFloor(name,alrirexFloorplanID,floorPlanURL,place_id,id,anchors,floor_number,true,metadata);

    }

    /**
     * Writes the keys getFloor reads, using JSONObject.NULL for each unset optional field so the
     * key is still sent.
     */
    public static JSONObject getFloorJSON(ProximiioFloor floor){
        JSONObject tmpObj = new JSONObject();
        try{
            putBaseJSON(tmpObj,floor);
            tmpObj.put("place_id",floor.getParentID());
            tmpObj.put("alrirex_floorplan_id",floor.getAlriRexFloorPlanID() != null ? floor.getAlriRexFloorPlanID() : JSONObject.NULL);
            tmpObj.put("floorplan_image_url", floor.getFloorPlanURL() != null ? floor.getFloorPlanURL() : JSONObject.NULL);
            tmpObj.put("level",floor.getFloorNumber() != null ? floor.getFloorNumber() : JSONObject.NULL);
            tmpObj.put("metadata", floor.getMetadata() != null ? floor.getMetadata() : JSONObject.NULL);
        } catch (JSONException e){
            return null;
        }

        return tmpObj;
    }

    /**
     * Parses a circular geofence, which may also carry a polygon. id, name, a positive radius and
     * an area {lat, lng} are required: a radius of 0, a negative radius or NaN (since !(NaN > 0.0)
     * is true) all return null.
     */
    public static ProximiioGeofence getGeofence(JSONObject jsonObj) {
        String[] parsed = parseGeneric(jsonObj);
        Double radius = tryGetDouble(jsonObj,"radius");

        double[] location = tryGetLocation(jsonObj,ProximiioNetworkObject.ObjectType.GEOFENCES);

        if (parsed == null || radius == null || !(radius > 0.0) || location == null) {
            return null;
        }
        String id = parsed[0];
        String name = parsed[1];

        String address = null;

        // The address prefers location.name; if location is missing, is not an object or has no
        // name, it falls back to the trimmed top-level address string.
        try{
            address = jsonObj.getJSONObject("location").getString("name");
        } catch (JSONException e){
            address = tryGetString(jsonObj, "address");
        }

        String department_id = tryGetString(jsonObj,"department_id");

        // Metadata takes precedence over offlineOutput
        JSONObject offlineOutput = null;
        // isNull is true both for an absent key and for an explicit JSON null, so a metadata key
        // set to null does not hide offlineOutput. When both exist, metadata wins:
        // {metadata:{a:1}, offlineOutput:{b:2}} yields {a:1}. If the chosen key does not hold an
        // object, offlineOutput stays null even when the other key holds one.
        boolean metadataExists = !jsonObj.isNull("metadata");
        boolean offlineOutputExists = !jsonObj.isNull("offlineOutput");
        if (metadataExists || offlineOutputExists) {
            try {
                offlineOutput = jsonObj.getJSONObject(!metadataExists ? "offlineOutput" : "metadata");
            } catch (JSONException e){

            }
        }

        // The polygon is optional and read as an array of two-number arrays; a malformed polygon
        // is ignored and leaves null.
        double[][] polygon = tryGetPolygon(jsonObj,parsed);


        return new ProximiioGeofence(name,id,department_id,location[0],location[1],radius,polygon,address,null,null,offlineOutput,null);



    }

    /**
     * Returns the metadata object, or null when the key is absent. has() is true for an explicit
     * JSON null, so that case, like any non-object value, goes through the catch and also ends as
     * null.
     */
    private static JSONObject getMetadata(JSONObject jsonObj) {
        if (!jsonObj.has("metadata")){
            return null;
        }
        JSONObject metadata = null;
        try {
            metadata = jsonObj.getJSONObject("metadata");
        } catch (JSONException e){
            e.printStackTrace();
        }

        return metadata;
    }

    /**
     * Serializes a geofence in the shape getGeofence reads. Area and radius are written when there
     * is no polygon or when any of lat, lon or radius is nonzero, so a polygon geofence whose lat,
     * lon and radius are all 0.0 is sent without them. place_id and department_id come from
     * entries 2 and 0 of getParents(3) and become JSON null when those parents are null.
     */
    public static JSONObject getGeofenceJSON(ProximiioGeofence geofence){
        JSONObject tmpObj = new JSONObject();
        try {
            putBaseJSON(tmpObj,geofence);

            if (geofence.getPolygon() == null || (geofence.getLat() != 0.0 || geofence.getLon() != 0.0 || geofence.getRadius() != 0.0)) {
                JSONObject areaObj = new JSONObject();
                areaObj.put("lat", geofence.getLat());
                areaObj.put("lng", geofence.getLon());

                tmpObj.put("area", areaObj);
                tmpObj.put("radius", geofence.getRadius());
            }

            tmpObj.put("polygon", geofence.getPolygon() != null ? getCoordinateArrayJSON(geofence.getPolygon()) : JSONObject.NULL);
            tmpObj.put("address", geofence.getAddress() != null && !geofence.getAddress().isEmpty() ? geofence.getAddress() : JSONObject.NULL);

            ProximiioNetworkObject[] parents = geofence.getParents(3);

            ProximiioNetworkObject place = parents[2];

            tmpObj.put("place_id", place != null ? place.getID() : JSONObject.NULL);

            ProximiioNetworkObject department = parents[0];

            tmpObj.put("department_id", department != null ? department.getID() : JSONObject.NULL);
            tmpObj.put("metadata", geofence.getMetadata() != null ? geofence.getMetadata() : JSONObject.NULL);

        } catch (JSONException e){
            return null;
        }

        return tmpObj;
    }

    /**
     * Parses a beacon or custom input. It needs a data object with the coordinates under
     * data.marker, plus an id, a name and a type; otherwise it returns null. An input that is not
     * CUSTOM is also rejected when its data lacks the fields for the matching device filter.
     */
    public static ProximiioInput getInput(JSONObject jsonObj) {
        String[] parsed = parseGeneric(jsonObj);
        String typeS = tryGetString(jsonObj,"type");
        JSONObject dataObj= null;
        try {
            dataObj = jsonObj.getJSONObject("data");
        } catch (JSONException e) {
            return null;
        }
        double[] coordinates = tryGetLocation(dataObj,ProximiioNetworkObject.ObjectType.INPUTS);

        JSONObject metadata = getMetadata(jsonObj);
        if (typeS == null || parsed == null || coordinates == null) {
            return null;
        }
        String id = parsed[0];
        String name = parsed[1];

        String department_id = tryGetString(jsonObj,"department_id");
        ProximiioInput.InputType type;
        try {
            // "Eddystone Beacon" is the only type string mapped by hand; every other string must
            // match an enum constant once uppercased with Locale.ENGLISH, so "iBeacon" becomes
            // IBEACON and "Generic_BLE" becomes GENERIC_BLE, matching what putDeviceFilter writes.
            // An unknown type throws IllegalArgumentException and the input is dropped.
            if (typeS.equals("Eddystone Beacon")){
                type = ProximiioInput.InputType.EDDYSTONE;
            } else {
                type = ProximiioInput.InputType.valueOf(typeS.toUpperCase(Locale.ENGLISH));
            }
        } catch (IllegalArgumentException e){
            return null;
        }

        // The filter fields are read from the data object, not from the top level.
        ProximiioBLEDeviceFilter deviceFilter = jsonToDeviceFilter(dataObj,type);

        // These height, fix and transitional settings are all optional and stay null when they are
        // absent or of the wrong type.
        Double height = tryGetDouble(dataObj,"height");

        Boolean fixedPositionBool = tryGetBoolean(dataObj,"fixPosition");

        Double fixedPositionThreshold = tryGetDouble(dataObj,"fixPositionThreshold");

        Boolean fixedLevelBool = tryGetBoolean(dataObj,"fixLevel");

        Double fixedLevelThreshold = tryGetDouble(dataObj,"fixLevelThreshold");

        Boolean inputTransitional = tryGetBoolean(dataObj,"transitional");

        Double transitionalThreshold = tryGetDouble(dataObj,"transitionalThreshold");

        // Only CUSTOM inputs may lack a device filter: an IBEACON input without a minor yields no
        // filter and therefore no input.
        if (deviceFilter != null || type == ProximiioInput.InputType.CUSTOM) {
            return new ProximiioInput(name, department_id, id, type, coordinates[0], coordinates[1], deviceFilter, height, fixedPositionBool,fixedPositionThreshold,fixedLevelBool,fixedLevelThreshold,inputTransitional,transitionalThreshold,metadata);

        } else {
            return null;
        }
    }

    /**
     * Pairs an input id with a timestamp supplied by the caller; a null id drops the id key,
     * because put with a null value removes the key.
     */
    public static JSONObject getInputIDJSON(String id,long timestamp){
        JSONObject tmpObj = new JSONObject();
        try {
            tmpObj.put("id",id);
            tmpObj.put("timestamp",timestamp);

        } catch (JSONException e){
            Log.e(TAG,"Invalid input in input ID JSON! WTF!",e);

            return null;
        }

        return tmpObj;
    }

    /**
     * Serializes an input in the shape getInput reads: the base id and name, department_id and
     * metadata (JSON null when unset), and a data object holding the marker, height and
     * fix/transitional settings. putDeviceFilter then writes the type string, adds the filter
     * fields to that same data object and attaches it as "data".
     */
    public static JSONObject getInputJSON(ProximiioInput input){
        JSONObject tmpObj = new JSONObject();
        try {
            putBaseJSON(tmpObj,input);
            tmpObj.put("department_id",input.getParentID() != null ? input.getParentID() : JSONObject.NULL);
            tmpObj.put("metadata",input.getMetadata() != null ? input.getMetadata() : JSONObject.NULL);
            JSONObject dataObj = new JSONObject();
            JSONObject positionObj = new JSONObject();
            positionObj.put("lat",input.getLat());
            positionObj.put("lng",input.getLon());
            dataObj.put("marker",positionObj);
            dataObj.put("height",input.getHeight());

            dataObj.put("fixPosition",input.isFixPosition());
            dataObj.put("fixPositionThreshold",input.getFixPositionThreshold());
            dataObj.put("fixLevel",input.isFixLevel());
            dataObj.put("fixLevelThreshold",input.getFixLevelThreshold());
            dataObj.put("transitional",input.isTransitional());
            dataObj.put("transitionalThreshold",input.getTransitionalThreshold());

            putDeviceFilter(tmpObj,dataObj,input);
        } catch (JSONException e){
            return null;
        }

        return tmpObj;
    }

    /**
     * Builds a report for an input at a given position: the input id, the visitor, the position
     * and, under "error", the caller's time value, with timestamp set to the current time.
     */
    public static JSONObject getMisplacedJSON(ProximiioInput input,double latitude,double longitude,long time, String visitor_id){
        JSONObject tmpObj = new JSONObject();

        try {
            tmpObj.put("timestamp",System.currentTimeMillis());
            tmpObj.put("visitor_id", visitor_id);
            tmpObj.put("input_id",input.getID());
            tmpObj.put("error",time);

            JSONObject positionObj = new JSONObject();
            positionObj.put("lat",latitude);
            positionObj.put("lng",longitude);

            tmpObj.put("position",positionObj);
        } catch (JSONException e){
            Log.e(TAG,"Invalid device in unregistered JSON! WTF!",e);
            return null;
        }

        return tmpObj;
    }

    /**
     * Parses a place; id, name and a location {lat, lng} are required. The address and venue id
     * are optional trimmed strings, tags default to an empty array and metadata to null.
     */
    public static ProximiioPlace getPlace(JSONObject jsonObj) {
        String[] parsed = parseGeneric(jsonObj);
        double[] location = tryGetLocation(jsonObj,ProximiioNetworkObject.ObjectType.PLACES);

        JSONObject metadata = getMetadata(jsonObj);
        if (location == null || parsed == null) {
            return null;
        }
        String id = parsed[0];
        String name = parsed[1];

        String address = tryGetString(jsonObj,"address");

        String venueID = tryGetString(jsonObj,"indooratlasvenueid");

        return new ProximiioPlace(name,location[0],location[1],id,address,venueID,tryGetTags(jsonObj),metadata);
    }

    /**
     * Writes the keys getPlace reads; an empty address or venue id is sent as JSON null, just like
     * an unset one, and tags are left out when they are null.
     */
    public static JSONObject getPlaceJSON(ProximiioPlace place){
        JSONObject tmpObj = new JSONObject();
        try{
            putBaseJSON(tmpObj,place);
            tmpObj.put("address",place.getAddress() != null && !place.getAddress().isEmpty() ? place.getAddress() : JSONObject.NULL);
            JSONObject locationObj = new JSONObject();
            locationObj.put("lat", place.getLat());
            locationObj.put("lng", place.getLon());
            tmpObj.put("location", locationObj);
            tmpObj.put("metadata",place.getMetadata() != null ? place.getMetadata() : JSONObject.NULL);
            tmpObj.put("indooratlasvenueid",place.getAlriRexVenueID() != null && !place.getAlriRexVenueID().isEmpty() ? place.getAlriRexVenueID() : JSONObject.NULL);
            if (place.getTags() != null)
                tmpObj.put("tags", stringArrayToJSON(place.getTags()));
        } catch (JSONException e){
            return null;
        }

        return tmpObj;
    }

    /**
     * Builds a position update. Latitude, longitude and accuracy are primitives and are always
     * written; a NaN or infinite value makes put throw, and then the whole result is null. The
     * distance block is added only when all four distance values are non-null, so if any one is
     * missing none of them is sent.
     */
    public static JSONObject getPositionJSON(double latitude, double longitude, double accuracy, ProximiioGeofence.EventType type,
                                                    ProximiioFloor floor, ProximiioDepartment department, Set<ProximiioBLEDevice> inputIDs, String externalId,
                                                    Float newDistance, Float previousDistance, Long previousFrom, Long previousTo,String visitor_id){

        JSONObject tmpObj = new JSONObject();
        try {
            JSONObject positionObj = new JSONObject();
            positionObj.put("lat",latitude);
            positionObj.put("lng",longitude);
            positionObj.put("accuracy",accuracy);

            tmpObj.put("location",positionObj);
            tmpObj.put("type",type.toString().toLowerCase(Locale.ENGLISH));
            if (floor != null) {
                tmpObj.put("floor_id",floor.getID());
                // place_id is the floor's parent id, so a position with a floor but no department
                // still carries both the place and the floor.
                tmpObj.put("place_id",floor.getParentID());
            }

            if (department != null){
                tmpObj.put("department_id",department.getID());
            }

            tmpObj.put("visitor_id", visitor_id);

            tmpObj.put("createdAt", System.currentTimeMillis());


            // inputs and external_id are added only when present, so consumers must treat both
            // keys as optional.
            JSONArray devicesArray = getDevicesJSON(inputIDs);

            if (devicesArray != null){
                tmpObj.put("inputs",devicesArray);
            }

            if (externalId != null) {
                tmpObj.put("external_id", externalId);
            }

            if (newDistance != null && previousDistance != null && previousFrom != null && previousTo != null) {
                JSONObject distanceObj = new JSONObject();
                distanceObj.put("distance",newDistance);
                distanceObj.put("distance_total",previousDistance);
                distanceObj.put("from",previousFrom);
                distanceObj.put("till",previousTo);
                tmpObj.put("distance",distanceObj);
            }
        } catch (JSONException e){
            Log.e(TAG,"Invalid JSON in position update! WTF!",e);
            return null;
        }
        return tmpObj;
    }

    /**
     * Parses a privacy zone with the same rules as getGeofence: id, name, a positive radius and an
     * area {lat, lng} are required, and the polygon is optional. Unlike a geofence, it has no
     * address and reads metadata directly.
     */
    public static ProximiioArea getPrivacyZone(JSONObject jsonObj) {
        String[] parsed = parseGeneric(jsonObj);
        Double radius = tryGetDouble(jsonObj,"radius");

        ProximiioNetworkObject.ObjectType type = ProximiioNetworkObject.ObjectType.PRIVACY_ZONES;
        double[] location = tryGetLocation(jsonObj,type);

        JSONObject metadata = getMetadata(jsonObj);
        if (parsed == null || radius == null || !(radius > 0.0) || location == null) {
            return null;
        }
        String id = parsed[0];
        String name = parsed[1];

        String department_id = tryGetString(jsonObj,"department_id");

        double[][] polygon = tryGetPolygon(jsonObj,parsed);


        return new ProximiioArea(id,department_id,type,name,metadata,location[0],location[1],radius,polygon,false);

    }

    /**
     * Follows getGeofenceJSON without the address: area and radius are omitted only for a polygon
     * zone whose lat, lon and radius are all 0.0, and place_id and department_id come from entries
     * 2 and 0 of getParents(3).
     */
    public static JSONObject getPrivacyZoneJSON(ProximiioArea privacyZone){
        JSONObject tmpObj = new JSONObject();
        try {
            putBaseJSON(tmpObj,privacyZone);

            if (privacyZone.getPolygon() == null || (privacyZone.getLat() != 0.0 || privacyZone.getLon() != 0.0 || privacyZone.getRadius() != 0.0)) {
                JSONObject areaObj = new JSONObject();
                areaObj.put("lat", privacyZone.getLat());
                areaObj.put("lng", privacyZone.getLon());

                tmpObj.put("area", areaObj);
                tmpObj.put("radius", privacyZone.getRadius());
            }

            tmpObj.put("polygon", privacyZone.getPolygon() != null ? getCoordinateArrayJSON(privacyZone.getPolygon()) : JSONObject.NULL);
            tmpObj.put("metadata",privacyZone.getMetadata() != null ? privacyZone.getMetadata() : JSONObject.NULL);

            ProximiioNetworkObject[] parents = privacyZone.getParents(3);

            ProximiioNetworkObject place = parents[2];

            tmpObj.put("place_id", place != null ? place.getID() : JSONObject.NULL);

            ProximiioNetworkObject department = parents[0];

            tmpObj.put("department_id", department != null ? department.getID() : JSONObject.NULL);

        } catch (JSONException e){
            return null;
        }

        return tmpObj;
    }

    /**
     * Short description of an input's beacon: the lowercased filter type plus the identifying
     * fields for IBEACON, EDDYSTONE or GENERIC_BLE, while any other type yields only the type key.
     * Returns null when the input has no device filter or a put fails. The key names here
     * (namespace, instance_id) differ from the ones putDeviceFilter writes (namespaceid,
     * instanceid).
     */
    private static JSONObject getShortInputJSON(ProximiioInput input){
        try {
            ProximiioBLEDeviceFilter deviceFilter = input.getDeviceFilter();
            if (deviceFilter == null){
                return null;
            }

            JSONObject tmpObj = new JSONObject();

            tmpObj.put("type",deviceFilter.getInputType().toString().toLowerCase(Locale.ENGLISH));

            switch (deviceFilter.getInputType()){
                case IBEACON:
                    tmpObj.put("uuid",deviceFilter.getUUID());
                    tmpObj.put("major",deviceFilter.getMajor());
                    tmpObj.put("minor",deviceFilter.getMinor());
                    break;
                case EDDYSTONE:
                    tmpObj.put("namespace",deviceFilter.getNamespace());
                    tmpObj.put("instance_id",deviceFilter.getInstanceID());
                    break;
                case GENERIC_BLE:
                    tmpObj.put("mac",deviceFilter.getAddress());
                    tmpObj.put("txPower",deviceFilter.getTxPower());
                    break;
            }

            return tmpObj;
        } catch (JSONException e){
            Log.e(TAG,"JSONException!",e);
        }
        return null;
    }

    /**
     * Wraps one telemetry reading for the given input: the input id and visitor at the top level,
     * and under data the beacon identity, battery voltage, temperature, uptime, the advertisement
     * count as "pdu" and the current time.
     */
    public static JSONObject getTelemetryJSON(ProximiioEddystone eddystone, ProximiioInput input,String visitor_id){
        JSONObject tmpObj = new JSONObject();
        try {
            tmpObj.put("input_id",input.getID());
            tmpObj.put("visitor_id",visitor_id);

            JSONObject telemetryData = new JSONObject();
            telemetryData.put("namespace",eddystone.getNamespace());
            telemetryData.put("instance_id",eddystone.getInstanceID());
            telemetryData.put("batteryvoltage",eddystone.getBatteryVoltage());
            telemetryData.put("temperature",eddystone.getTemperature());
            telemetryData.put("uptime",eddystone.getUptime());
            telemetryData.put("pdu",eddystone.getAdCount());

            telemetryData.put("createdAt",System.currentTimeMillis());

            tmpObj.put("data",telemetryData);

        } catch (JSONException e){
            Log.e(TAG,"Invalid input in telemetry JSON! WTF!",e);

            return null;
        }

        return tmpObj;
    }

    /**
     * Describes a scanned device that has no registered input. Only IBEACON and EDDYSTONE devices
     * are reported, and every other type returns null before any field is written; the cast in
     * each case relies on getType matching the concrete class.
     */
    public static JSONObject getUnregisteredJSON(ProximiioBLEDevice bleDevice,double latitude,double longitude,String visitor_id){
        JSONObject tmpObj = new JSONObject();
        try {
            switch (bleDevice.getType()){
                case IBEACON:
                    ProximiioIBeacon iBeacon = (ProximiioIBeacon)bleDevice;
                    tmpObj.put("uuid",iBeacon.getUUID());
                    tmpObj.put("major",iBeacon.getMajor());
                    tmpObj.put("minor",iBeacon.getMinor());
                    break;
                case EDDYSTONE:
                    ProximiioEddystone eddystone = (ProximiioEddystone)bleDevice;
                    tmpObj.put("namespace",eddystone.getNamespace());
                    tmpObj.put("instance_id",eddystone.getInstanceID());
                    break;
                default:
                    return null;
            }

            tmpObj.put("timestamp",System.currentTimeMillis());
            tmpObj.put("visitor_id",visitor_id);

            JSONObject positionObj = new JSONObject();
            positionObj.put("lat",latitude);
            positionObj.put("lng",longitude);
            tmpObj.put("position",positionObj);
        } catch (JSONException e){
            Log.e(TAG,"Invalid device in unregistered JSON! WTF!",e);

            return null;
        }

        return tmpObj;
    }

    /**
     * Collects the visitor id, the default locale, the platform name and a data object of build
     * and configuration fields. SDK_INT checks choose the fields available on the running
     * platform: densityDpi is added only from API 17, localeData comes from getLocales() from API
     * 24 and from the older locale field before that, and the ABI list uses SUPPORTED_ABIS from
     * API 21 and the single CPU_ABI before that.
     */
    public static JSONObject getUserJSON(String uuid,Context context){
        JSONObject tmpObj = new JSONObject();
        try {
            tmpObj.put("id",uuid);
            // locale is the process default, which can differ from the configuration locale
            // written as localeData below.
            Locale clientLocale = Locale.getDefault();

            tmpObj.put("locale",clientLocale.toString());

            tmpObj.put("platform", "android");

            Configuration configuration = context.getResources().getConfiguration();

            JSONObject extraObj = new JSONObject();
            extraObj.put("version", Build.VERSION.RELEASE);
            extraObj.put("board", Build.BOARD);
            extraObj.put("bootloader", Build.BOOTLOADER);
            extraObj.put("brand", Build.BRAND);

            if (Build.VERSION.SDK_INT >= 17) {
                extraObj.put("densityDPI", configuration.densityDpi);
            }

            extraObj.put("device", Build.DEVICE);
            extraObj.put("display", Build.DISPLAY);
            extraObj.put("fingerprint", Build.FINGERPRINT);
            extraObj.put("fontScale", configuration.fontScale);
            extraObj.put("hardKeyboardHidden", configuration.hardKeyboardHidden);
            extraObj.put("hardware", Build.HARDWARE);
            extraObj.put("host", Build.HOST);
            extraObj.put("id", Build.ID);
            extraObj.put("keyboard", configuration.keyboard);
            extraObj.put("keyboardHidden", configuration.keyboardHidden);

            if (Build.VERSION.SDK_INT >= 24) {
                extraObj.put("localeData", configuration.getLocales().get(0).toString());
            } else {
                extraObj.put("localeData", configuration.locale.toString());
            }

            extraObj.put("manufacturer", Build.MANUFACTURER);
            extraObj.put("mcc", configuration.mcc);
            extraObj.put("mnc", configuration.mnc);
            extraObj.put("model", Build.MODEL);
            extraObj.put("navigation", configuration.navigation);
            extraObj.put("navigationHidden", configuration.navigationHidden);
            extraObj.put("orientation", configuration.orientation);
            extraObj.put("product", Build.PRODUCT);
            extraObj.put("radio", Build.getRadioVersion());
            extraObj.put("screenHeightDP", configuration.screenHeightDp);
            extraObj.put("screenWidthDP", configuration.screenWidthDp);
            extraObj.put("smallestScreenWidthDP", configuration.smallestScreenWidthDp);
            extraObj.put("screenLayout", configuration.screenLayout);
            JSONArray abis = new JSONArray();
            if (Build.VERSION.SDK_INT < 21) {
                abis.put(Build.CPU_ABI);
            } else {
                for (String abi : Build.SUPPORTED_ABIS) {
                    abis.put(abi);
                }
            }
            extraObj.put("supportedABIs", abis);
            extraObj.put("tags", Build.TAGS);
            extraObj.put("time", Build.TIME);
            extraObj.put("touchscreen", configuration.touchscreen);
            extraObj.put("type", Build.TYPE);
            extraObj.put("uiMode", configuration.uiMode);
            extraObj.put("user", Build.USER);
            extraObj.put("app", context.getPackageName());
            extraObj.put("SDK", "5.1.11");

            tmpObj.put("data", extraObj);

        } catch (JSONException e){
            return null;
        }

        return tmpObj;
    }

    /**
     * Converts a JSON list of points into a double[n][2]. With isArray, each point is an array
     * whose first two numbers are copied in order; otherwise each point is an object whose lat
     * goes to index 0 and lng to index 1. Extra elements are ignored, a missing or non-numeric
     * component throws to the caller, and an empty list gives a zero-length array.
     */
    public static double[][] jsonToCoordinates(JSONArray jsonCoords,boolean isArray) throws JSONException{
        double[][] coords = new double[jsonCoords.length()][];
        for (int i = 0; i < coords.length; i++){
            coords[i] = new double[2];

            if (isArray){
                JSONArray positionObj = jsonCoords.getJSONArray(i);
                coords[i][0] = positionObj.getDouble(0);
                coords[i][1] = positionObj.getDouble(1);
            } else {
                JSONObject positionObj = jsonCoords.getJSONObject(i);
                coords[i][0] = positionObj.getDouble("lat");
                coords[i][1] = positionObj.getDouble("lng");
            }
        }
        return coords;
    }

    /**
     * Builds the filter an input type needs from the input's data object: IBEACON needs uuid,
     * major and minor, EDDYSTONE needs namespaceid and instanceid, and GENERIC_BLE needs mac and
     * txPower. Missing or blank strings and non-numeric numbers give null, as do CUSTOM and any
     * other type.
     */
    public static ProximiioBLEDeviceFilter jsonToDeviceFilter(JSONObject jsonObj,ProximiioInput.InputType inputType){
        switch (inputType){
            case IBEACON:
                String uuid = tryGetString(jsonObj,"uuid");
                Long major = tryGetLong(jsonObj,"major");
                Long minor = tryGetLong(jsonObj,"minor");


                if (uuid == null || major == null || minor == null) {
                    return null;
                }

                // major and minor are narrowed from long to int with the same low-32-bit cast used
                // in getApplication.
                return new ProximiioBLEDeviceFilter(uuid,(int)(long)major,(int)(long)minor);
            case EDDYSTONE:
                String namespace = tryGetString(jsonObj,"namespaceid");
                String instance_id = tryGetString(jsonObj,"instanceid");
                if (namespace == null || instance_id == null) {
                    return null;
                }

                return new ProximiioBLEDeviceFilter(namespace,instance_id);
            case GENERIC_BLE:
                String mac = tryGetString(jsonObj,"mac");
                Long txPower = tryGetLong(jsonObj,"txPower");
                if (mac == null || txPower == null) {
                    return null;
                }

                return new ProximiioBLEDeviceFilter(mac,(int)(long)txPower);
        }

        return null;
    }

    /**
     * Each element goes through getString; an element it rejects throws, and tryGetStringArray
     * then discards the whole array.
     */
    public static String[] jsonToStringArray(JSONArray array) throws JSONException {
        String[] stringArr = new String[array.length()];
        for (int i = 0; i < array.length(); i++){
            stringArr[i] = array.getString(i);
        }
        return stringArr;
    }

    /**
     * Writes the id and name that every network object shares; the id is stored as JSON null when
     * unset so the key stays present, while a null name is dropped by put.
     */
    private static void putBaseJSON(JSONObject tmpObj,ProximiioNetworkObject networkObject) throws JSONException{
        if (networkObject.getID() != null) {
            tmpObj.put("id", networkObject.getID());
        } else {
            tmpObj.put("id", JSONObject.NULL);
        }
        tmpObj.put("name",networkObject.getName());
    }

    /**
     * Sets the type string the server uses, which getInput maps back to the enum, and copies the
     * filter fields into dataObj when the input has a filter, then attaches dataObj as "data" on
     * tmpObj. CUSTOM inputs get only the type, and a type outside these four cases leaves the type
     * key unset.
     */
    private static void putDeviceFilter(JSONObject tmpObj,JSONObject dataObj,ProximiioInput input) throws JSONException {

        switch (input.getInputType()){
            case IBEACON:
                tmpObj.put("type","iBeacon");
                ProximiioBLEDeviceFilter deviceFilter = input.getDeviceFilter();
                if (deviceFilter != null) {
                    dataObj.put("uuid", deviceFilter.getUUID());
                    dataObj.put("major", deviceFilter.getMajor());
                    dataObj.put("minor", deviceFilter.getMinor());
                }
                break;
            case EDDYSTONE:
                tmpObj.put("type","Eddystone Beacon");
                deviceFilter = input.getDeviceFilter();
                if (deviceFilter != null) {
                    dataObj.put("namespaceid", deviceFilter.getNamespace());
                    dataObj.put("instanceid", deviceFilter.getInstanceID());
                }
                break;
            case GENERIC_BLE:
                tmpObj.put("type","Generic_BLE");
                deviceFilter = input.getDeviceFilter();
                if (deviceFilter != null) {
                    dataObj.put("mac", deviceFilter.getAddress());
                    dataObj.put("txPower", deviceFilter.getTxPower());
                }
                break;
            case CUSTOM:
                tmpObj.put("type","Custom");
                break;
        }

        tmpObj.put("data",dataObj);
    }

    /**
     * array must be non-null, since the loop iterates over it directly; an empty array gives an
     * empty JSONArray.
     */
    public static JSONArray stringArrayToJSON(String[] array){
        JSONArray jsonArr = new JSONArray();
        for (String str : array){
            jsonArr.put(str);
        }
        return jsonArr;
    }

    /**
     * Anchors are optional; any malformed entry discards the whole list and leaves null.
     */
    private static double[][] tryGetAnchors(JSONObject jsonObj) {
        double[][] anchors = null;

        if (!jsonObj.isNull("anchors")) {
            try {
                JSONArray jsonAnchors = jsonObj.getJSONArray("anchors");
                anchors = jsonToCoordinates(jsonAnchors, false);
            } catch (JSONException e){

            }
        }
        return anchors;
    }

    /**
     * Returns null rather than a default when the key is absent, JSON null or not a boolean, so
     * callers can tell an unset value apart from false.
     */
    private static Boolean tryGetBoolean(JSONObject jsonObj, String key){
        Boolean ret = null;
        if (!jsonObj.isNull(key)) {
            try {
                ret = jsonObj.getBoolean(key);
            } catch (JSONException e){

            }
        }
        return ret;
    }

    /**
     * Same null-on-failure rule as tryGetBoolean, applied to floating-point numbers.
     */
    private static Double tryGetDouble(JSONObject jsonObj, String key){
        Double ret= null;
        if (!jsonObj.isNull(key)) {
            try {
                ret = jsonObj.getDouble(key);
            } catch (JSONException e){

            }
        }
        return ret;
    }

    /**
     * Same null-on-failure rule, for values that getInt can read as an int.
     */
    private static Integer tryGetInt(JSONObject jsonObj, String key){
        Integer ret= null;
        if (!jsonObj.isNull(key)) {
            try {
                ret = jsonObj.getInt(key);
            } catch (JSONException e){

            }
        }
        return ret;
    }

    /**
     * Finds the nested {lat, lng} object, whose key depends on the object type: location for
     * places, marker for inputs, and area for geofences and privacy zones. Any other type, a
     * missing or null key, or a missing coordinate returns null; otherwise the result is {lat,
     * lng} in that order.
     */
    private static double[] tryGetLocation(JSONObject jsonObj,ProximiioNetworkObject.ObjectType type){


        double latitude;
        double longitude;

        try {
            String propName;

            switch (type){
                case PLACES:
                    propName = "location";
                    break;
                case INPUTS:
                    propName = "marker";
                    break;
                case GEOFENCES:
                    propName = "area";
                    break;
                case PRIVACY_ZONES:
                    propName = "area";
                    break;
                default:
                    return null;
            }

            if (!jsonObj.isNull(propName)) {
                JSONObject locationObj = jsonObj.getJSONObject(propName);

                latitude = locationObj.getDouble("lat");
                longitude = locationObj.getDouble("lng");
            } else {
                return null;
            }
        }  catch (JSONException e){
            return null;
        }

        double[] location = new double[2];
        location[0] = latitude;
        location[1] = longitude;

        return location;
    }

    /**
     * Used for integer codes and intervals; callers narrow the result to int themselves.
     */
    private static Long tryGetLong(JSONObject jsonObj, String key){
        Long ret= null;
        if (!jsonObj.isNull(key)) {
            try {
                ret = jsonObj.getLong(key);
            } catch (JSONException e){

            }
        }
        return ret;
    }

    /**
     * Unlike anchors, polygon points are two-number arrays rather than objects; a malformed
     * polygon is dropped to null.
     */
    private static double[][] tryGetPolygon(JSONObject jsonObj,String[] parsed) {
        double[][] polygon = null;

        if (!jsonObj.isNull("polygon")) {
            try {
                JSONArray jsonPolygon = jsonObj.getJSONArray("polygon");
                if (jsonPolygon != null) {
                    polygon = jsonToCoordinates(jsonPolygon, true);
                }
            } catch (JSONException e) {

            }
        }
        return polygon;
    }

    /**
     * Returns a trimmed, non-empty string or null. The literal text "null" counts as unset, and so
     * does a whitespace-only value: "  lobby " gives "lobby", while "   " and "null" both give
     * null.
     */
    private static String tryGetString(JSONObject jsonObj, String key){
        String ret = null;
        if (!jsonObj.isNull(key)) {
            try {
                String tmpRet = jsonObj.getString(key);
                if (!tmpRet.equals("null")) {
                    tmpRet = tmpRet.trim();
                    if (!tmpRet.isEmpty()) {
                        ret = tmpRet;
                    }
                }
            } catch (JSONException e){

            }
        }
        return ret;
    }

    /**
     * Defaults to an empty array, so callers never receive null; a missing key, a non-array value
     * or any unreadable element all produce that empty array.
     */
    private static String[] tryGetStringArray(JSONObject jsonObj, String key){
        String[] ret = new String[0];
        if (!jsonObj.isNull(key)) {
            try {
                JSONArray tmpRetJSON = jsonObj.getJSONArray(key);
                if (tmpRetJSON != null) {
                    ret = jsonToStringArray(tmpRetJSON);
                }
            } catch (JSONException e){

            }
        }
        return ret;
    }

    /**
     * Tags are optional and, through tryGetStringArray, come back as an empty array when absent.
     */
    private static String[] tryGetTags(JSONObject jsonObj){
        return tryGetStringArray(jsonObj, "tags");
    }

    /**
     * Reads the id and name that every parsed object needs: parsed[0] is the id and parsed[1] the
     * name, both trimmed, and the whole result is null when either one is missing or blank.
     */
    private static String[] parseGeneric(JSONObject jsonObj){
        String[] parsed = new String[2];
        parsed[0] = tryGetString(jsonObj,"id");
        parsed[1] = tryGetString(jsonObj,"name");
        for (String s : parsed) {
            if (s == null) {
                return null;
            }
        }
        return parsed;
    }
}
