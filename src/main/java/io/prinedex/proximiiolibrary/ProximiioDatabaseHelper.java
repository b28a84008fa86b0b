/*
 * Keeps an encrypted SQLCipher cache of downloaded objects (applications, places, floors,
 * departments, inputs, geofences, privacy zones), JSON batches, queued network operations and
 * input id timestamps. The constructor builds INSERT and INSERT OR REPLACE strings from the
 * ALL_*_COLUMNS arrays. A caller compiles one of these strings into an SQLiteStatement, fills it
 * with the matching static add* method and runs it. Reading works the other way: a cursor over the
 * same columns goes to a load* method, which rebuilds the objects, passes them to ProximiioService
 * or returns them, and closes the cursor. The column array order, the bind indices and the cursor
 * indices must stay aligned. onCreate and onUpgrade maintain the schema and flag re-downloads
 * through ProximiioStorage.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ProximiioDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "ProximiioDatabaseHelper";

    public static final String DATABASE_NAME = "ProximiioDatabase";
    public static final String TABLE_APPLICATIONS = "Applications";
    public static final String TABLE_PLACES = "Places";
    public static final String TABLE_FLOORS = "Floors";
    public static final String TABLE_DEPARTMENTS = "Departments";
    public static final String TABLE_INPUTS = "Inputs";
    public static final String TABLE_GEOFENCES = "Geofences";
    public static final String TABLE_BATCHES = "Batches";
    public static final String TABLE_OPERATIONS = "Operations";
    public static final String TABLE_PRIVACY_ZONES = "PrivacyZones";
    public static final String TABLE_INPUT_IDS = "InputIDs";
    /**
     * Cipher format level compared in postKey against the level that ProximiioStorage has
     * recorded. onCreate records it directly, so a newly created file never runs the cipher
     * migration.
     */
    private static final int CIPHER_VERSION = 4;

    /**
     * Schema version given to SQLiteOpenHelper. When a stored database has a lower version,
     * onUpgrade runs with that old value. Raising this needs a matching branch in onUpgrade as
     * well as the changed CREATE statement, so that new and upgraded installs end with the same
     * columns.
     */
    private static final int VERSION = 24;

    public static final String COLUMN_ID = "id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_PARENT_ID = "parentID";
    public static final String COLUMN_BATCH_TYPE = "batchType";
    private static final String COLUMN_OPERATION = "operation";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_DATA = "data";
    private static final String COLUMN_CONTENT_TYPE = "contentType";
    private static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_JSON = "json";
    private static final String COLUMN_EDDYSTONES = "eddyStones";
    private static final String COLUMN_IBEACONS = "iBeacons";
    private static final String COLUMN_ALRIREX = "alriRex";
    private static final String COLUMN_ALRIREX_API_KEY = "alriRexApiKey";
    private static final String COLUMN_ALRIREX_API_KEY_SECRET = "alriRexApiKeySecret";
    private static final String COLUMN_NATIVE_POSITIONING = "nativePositioning";
    private static final String COLUMN_NATIVE_ACCURACY = "nativeAccuracy";
    private static final String COLUMN_NATIVE_ACTIVATION_TIME = "nativeActivationTime";
    private static final String COLUMN_BLUETOOTH_TRILATERATION = "bluetoothTrilateration";
    private static final String COLUMN_MODIFY_POSITIONING = "modifyPositioning";
    private static final String COLUMN_EXCLUSIVE_TRILATERATION = "exclusiveTrilateration";
    private static final String COLUMN_REMOTE_MODE = "remoteMode";
    private static final String COLUMN_IS_NETWORK_INTERVAL = "isNetworkInterval";
    private static final String COLUMN_NETWORK_INTERVAL = "networkInterval";
    private static final String COLUMN_GEOFENCE_POSITIONING = "geofencePositioning";
    private static final String COLUMN_ACCELEROMETER = "accelerometer";
    private static final String COLUMN_INPUT_POSITION_CHECK = "inputPositionCheck";
    private static final String COLUMN_INPUT_POSITION_MARGIN = "inputPositionMargin";
    private static final String COLUMN_EXTRA_BLE_INPUT_ID = "extraBLEInputID";
    private static final String COLUMN_EXTRA_BLE_UNREGISTERED = "extraBLEUnregistered";
    private static final String COLUMN_UNREGISTERED_UUIDS = "unregisteredUUIDs";
    private static final String COLUMN_UNREGISTERED_NAMESPACES = "unregisteredNamespaces";
    private static final String COLUMN_EXTRA_BLE_INPUT_POSITION_CHECK = "extraBLEInputPositionCheck";
    private static final String COLUMN_EXTRA_BLE_NETWORK_INTERVAL = "extraBLENetworkInterval";
    private static final String COLUMN_MAX_BEACON_DISTANCE = "maxBeaconDistance";
    private static final String COLUMN_ADDRESS = "address";
    private static final String COLUMN_FLOOR_PLAN_URL = "floorPlanURL";
    private static final String COLUMN_ANCHORS = "anchors";
    private static final String COLUMN_FLOOR_NUMBER = "floorNumber";
    private static final String COLUMN_FLOOR_PLAN_FLIPPED = "floorPlanFlipped";
    private static final String COLUMN_FLOOR_PLAN_WIDTH = "floorPlanWidth";
    private static final String COLUMN_FLOOR_PLAN_HEIGHT = "floorPlanHeight";
    private static final String COLUMN_FLOOR_PLAN_HEADING = "floorPlanHeading";
    private static final String COLUMN_FLOOR_PLAN_SIDE_WIDTH = "floorPlanSideWidth";
    private static final String COLUMN_FLOOR_PLAN_SIDE_HEIGHT = "floorPlanSideHeight";
    private static final String COLUMN_POLYGON = "polygon";
    private static final String COLUMN_FLOOR_PLAN_PIVOT_LAT = "floorPlanPivotLat";
    private static final String COLUMN_FLOOR_PLAN_PIVOT_LON = "floorPlanPivotLon";
    private static final String COLUMN_ALRIREX_VENUE_ID = "alriRexVenueID";
    private static final String COLUMN_ALRIREX_FLOOR_PLAN_ID = "alriRexFloorPlanID";
    private static final String COLUMN_TAGS = "tags";
    private static final String COLUMN_LAT = "lat";
    private static final String COLUMN_LON = "lon";
    private static final String COLUMN_RADIUS = "radius";
    private static final String COLUMN_INPUT_FIX_POSITION = "fixPosition";
    private static final String COLUMN_INPUT_FIX_POSITION_THRESHOLD = "fixPositionThreshold";
    private static final String COLUMN_INPUT_FIX_LEVEL = "fixLevel";
    private static final String COLUMN_INPUT_FIX_LEVEL_THRESHOLD = "fixLevelThreshold";
    private static final String COLUMN_INPUT_IS_LEVEL_CHANGER = "isLevelChanger";
    private static final String COLUMN_INPUT_LEVEL_CHANGER_RANGE = "levelChangerRange";
    private static final String COLUMN_INPUT_TYPE = "inputType";
    private static final String COLUMN_BEACON_FILTER = "beaconFilter";
    private static final String COLUMN_HEIGHT = "height";
    private static final String COLUMN_TRILATERATION_MAX_DISTANCE = "trilaterationMaxInputDistance";
    private static final String COLUMN_METADATA = "metadata";
    public static final String COLUMN_ENTER_ID = "enterID";
    public static final String COLUMN_ENTER_TIME = "enterTime";
    private static final String COLUMN_OFFLINE_OUTPUT = "offlineOutput";
    public static final String COLUMN_EXIT_ID = "exitID";
    public static final String COLUMN_ENTERED = "entered";
    private static final String COLUMN_TIMESTAMP = "timestamp";
    private static final String COLUMN_INPUT_TRANSITIONAL = "transitional";
    private static final String COLUMN_INPUT_TRANSITIONAL_THRESHOLD = "transitionalThreshold";
    /**
     * Type fragments added after column names when building the CREATE strings. Fragments ending
     * in "_END" close the statement with ");" and the others end with ", ". Only the last column
     * of each CREATE may use an _END fragment, or the SQL is malformed.
     */
    private static final String DATA_TEXT_PRIMARY_KEY = " TEXT PRIMARY KEY NOT NULL, ";
    private static final String DATA_TEXT_NULLABLE = " TEXT, ";
    private static final String DATA_TEXT = " TEXT NOT NULL, ";
    private static final String DATA_TEXT_END = " TEXT NOT NULL);";
    private static final String DATA_TEXT_NULLABLE_END = " TEXT);";
    private static final String DATA_INTEGER_PRIMARY_KEY = " INTEGER PRIMARY KEY, ";
    private static final String DATA_INTEGER = " INTEGER NOT NULL, ";
    private static final String DATA_INTEGER_NULLABLE = " INTEGER, ";
    private static final String DATA_INTEGER_END = " INTEGER NOT NULL);";
    private static final String DATA_DOUBLE = " REAL NOT NULL, ";
    private static final String DATA_DOUBLE_NULLABLE = " REAL, ";
    private static final String DATA_DOUBLE_NULLABLE_END = " REAL);";
    private static final String DATA_DOUBLE_END = " REAL NOT NULL);";
    /**
     * Column order here matches ALL_APPLICATION_COLUMNS, and loadApplications reads by position in
     * that order. The upgrade path in onUpgrade also adds columns in this same sequence, so new
     * and upgraded tables line up. The id column spells out the same text as
     * DATA_TEXT_PRIMARY_KEY.
     */
    private static final String CREATE_APPLICATIONS_TABLE =
            "CREATE TABLE " + TABLE_APPLICATIONS + "( " +
                    COLUMN_ID + " TEXT PRIMARY KEY NOT NULL, " +
                    COLUMN_NAME + DATA_TEXT +
                    COLUMN_EDDYSTONES + DATA_INTEGER +
                    COLUMN_IBEACONS + DATA_INTEGER +
                    COLUMN_ALRIREX + DATA_INTEGER +
                    COLUMN_ALRIREX_API_KEY + DATA_TEXT_NULLABLE +
                    COLUMN_ALRIREX_API_KEY_SECRET + DATA_TEXT_NULLABLE +
                    COLUMN_NATIVE_POSITIONING + DATA_INTEGER +
                    COLUMN_NATIVE_ACCURACY + DATA_INTEGER +
                    COLUMN_BLUETOOTH_TRILATERATION + DATA_INTEGER +
                    COLUMN_REMOTE_MODE + DATA_INTEGER +
                    COLUMN_IS_NETWORK_INTERVAL + DATA_INTEGER +
                    COLUMN_NETWORK_INTERVAL + DATA_INTEGER +
                    COLUMN_GEOFENCE_POSITIONING + DATA_INTEGER +
                    COLUMN_NATIVE_ACTIVATION_TIME + DATA_INTEGER +
                    COLUMN_ACCELEROMETER + DATA_INTEGER +
                    COLUMN_INPUT_POSITION_CHECK + DATA_INTEGER +
                    COLUMN_INPUT_POSITION_MARGIN + DATA_INTEGER +
                    COLUMN_EXTRA_BLE_INPUT_ID + DATA_INTEGER +
                    COLUMN_EXTRA_BLE_UNREGISTERED + DATA_INTEGER +
                    COLUMN_UNREGISTERED_UUIDS + DATA_TEXT +
                    COLUMN_UNREGISTERED_NAMESPACES + DATA_TEXT +
                    COLUMN_EXTRA_BLE_INPUT_POSITION_CHECK + DATA_INTEGER +
                    COLUMN_EXTRA_BLE_NETWORK_INTERVAL + DATA_INTEGER +
                    COLUMN_MAX_BEACON_DISTANCE + DATA_INTEGER_END;
    /**
     * Tags are stored as JSON array text and metadata as JSON object text. Both are nullable:
     * addPlace writes NULL for empty tags or absent metadata.
     */
    private static final String CREATE_PLACES_TABLE =
            "CREATE TABLE " + TABLE_PLACES + "( " +
                    COLUMN_ID + DATA_TEXT_PRIMARY_KEY +
                    COLUMN_NAME + DATA_TEXT +
                    COLUMN_LAT + DATA_DOUBLE +
                    COLUMN_LON + DATA_DOUBLE +
                    COLUMN_TAGS + DATA_TEXT_NULLABLE +
                    COLUMN_ADDRESS + DATA_TEXT_NULLABLE +
                    COLUMN_ALRIREX_VENUE_ID + DATA_TEXT_NULLABLE +
                    COLUMN_METADATA + DATA_TEXT_NULLABLE_END;
    /**
     * Every column except id and name is nullable, so a floor without a plan can store NULL in all
     * plan fields (positions 8 to 15 in addFloor). Anchors hold a JSON coordinate array.
     */
    private static final String CREATE_FLOORS_TABLE =
            "CREATE TABLE " + TABLE_FLOORS + "( " +
                    COLUMN_ID + DATA_TEXT_PRIMARY_KEY +
                    COLUMN_NAME + DATA_TEXT +
                    COLUMN_PARENT_ID + DATA_TEXT_NULLABLE +
                    COLUMN_ALRIREX_FLOOR_PLAN_ID + DATA_TEXT_NULLABLE +
                    COLUMN_FLOOR_PLAN_URL + DATA_TEXT_NULLABLE +
                    COLUMN_ANCHORS + DATA_TEXT_NULLABLE +
                    COLUMN_FLOOR_NUMBER + DATA_INTEGER_NULLABLE +
                    COLUMN_FLOOR_PLAN_FLIPPED + DATA_INTEGER_NULLABLE +
                    COLUMN_FLOOR_PLAN_WIDTH + DATA_DOUBLE_NULLABLE +
                    COLUMN_FLOOR_PLAN_HEIGHT + DATA_DOUBLE_NULLABLE +
                    COLUMN_FLOOR_PLAN_HEADING + DATA_DOUBLE_NULLABLE +
                    COLUMN_FLOOR_PLAN_SIDE_WIDTH + DATA_DOUBLE_NULLABLE +
                    COLUMN_FLOOR_PLAN_SIDE_HEIGHT + DATA_DOUBLE_NULLABLE +
                    COLUMN_FLOOR_PLAN_PIVOT_LAT + DATA_DOUBLE_NULLABLE +
                    COLUMN_FLOOR_PLAN_PIVOT_LON + DATA_DOUBLE_NULLABLE +
                    COLUMN_METADATA + DATA_TEXT_NULLABLE_END;
    /**
     * The flag columns are NOT NULL integers holding 0 or 1. trilaterationMaxInputDistance is
     * nullable so that "no limit" survives a round trip as a null Double.
     */
    private static final String CREATE_DEPARTMENTS_TABLE =
            "CREATE TABLE " + TABLE_DEPARTMENTS + "( " +
                    COLUMN_ID + DATA_TEXT_PRIMARY_KEY +
                    COLUMN_NAME + DATA_TEXT +
                    COLUMN_PARENT_ID + DATA_TEXT_NULLABLE +
                    COLUMN_TAGS + DATA_TEXT_NULLABLE +
                    COLUMN_EXCLUSIVE_TRILATERATION + DATA_INTEGER +
                    COLUMN_MODIFY_POSITIONING + DATA_INTEGER +
                    COLUMN_EDDYSTONES + DATA_INTEGER +
                    COLUMN_IBEACONS + DATA_INTEGER +
                    COLUMN_ALRIREX + DATA_INTEGER +
                    COLUMN_NATIVE_POSITIONING + DATA_INTEGER +
                    COLUMN_TRILATERATION_MAX_DISTANCE + DATA_DOUBLE_NULLABLE +
                    COLUMN_METADATA + DATA_TEXT_NULLABLE_END;
    /**
     * beaconFilter holds the JSON form of the input's device filter. The fix and transitional
     * flags are 0/1 integers with REAL thresholds beside them.
     */
    private static final String CREATE_INPUTS_TABLE =
            "CREATE TABLE " + TABLE_INPUTS + "( " +
                    COLUMN_ID + DATA_TEXT_PRIMARY_KEY +
                    COLUMN_NAME + DATA_TEXT +
                    COLUMN_PARENT_ID + DATA_TEXT_NULLABLE +
                    COLUMN_INPUT_TYPE + DATA_INTEGER +
                    COLUMN_LAT + DATA_DOUBLE +
                    COLUMN_LON + DATA_DOUBLE +
                    COLUMN_BEACON_FILTER + DATA_TEXT_NULLABLE +
                    COLUMN_HEIGHT + DATA_DOUBLE +
                    COLUMN_INPUT_FIX_POSITION + DATA_INTEGER +
                    COLUMN_INPUT_FIX_POSITION_THRESHOLD + DATA_DOUBLE +
                    COLUMN_INPUT_FIX_LEVEL + DATA_INTEGER +
                    COLUMN_INPUT_FIX_LEVEL_THRESHOLD + DATA_DOUBLE +
                    COLUMN_METADATA + DATA_TEXT_NULLABLE +
                    COLUMN_INPUT_TRANSITIONAL + DATA_INTEGER +
                    COLUMN_INPUT_TRANSITIONAL_THRESHOLD + DATA_DOUBLE_END;
    /**
     * Polygon holds JSON coordinate text and offlineOutput holds JSON object text. enterID,
     * enterTime and exitID stay NULL until they are set.
     */
    private static final String CREATE_GEOFENCES_TABLE =
            "CREATE TABLE " + TABLE_GEOFENCES + "( " +
                    COLUMN_ID + DATA_TEXT_PRIMARY_KEY +
                    COLUMN_NAME + DATA_TEXT +
                    COLUMN_PARENT_ID + DATA_TEXT_NULLABLE +
                    COLUMN_LAT + DATA_DOUBLE +
                    COLUMN_LON + DATA_DOUBLE +
                    COLUMN_RADIUS + DATA_DOUBLE +
                    COLUMN_ADDRESS + DATA_TEXT_NULLABLE +
                    COLUMN_ENTER_ID + DATA_TEXT_NULLABLE +
                    COLUMN_ENTER_TIME + DATA_INTEGER_NULLABLE +
                    COLUMN_POLYGON + DATA_TEXT_NULLABLE +
                    COLUMN_OFFLINE_OUTPUT + DATA_TEXT_NULLABLE +
                    COLUMN_EXIT_ID + DATA_TEXT_NULLABLE_END;
    /**
     * batchType is the primary key, so the table holds at most one JSON row per batch type.
     */
    private static final String CREATE_BATCHES_TABLE =
            "CREATE TABLE " + TABLE_BATCHES + "( " +
                    COLUMN_BATCH_TYPE + DATA_TEXT_PRIMARY_KEY +
                    COLUMN_JSON + DATA_TEXT_END;
    /**
     * An INTEGER PRIMARY KEY aliases the SQLite rowid. That lets insertOperation leave id out and
     * have SQLite assign it, and loadOperations reads the id back at position 0.
     */
    private static final String CREATE_OPERATIONS_TABLE =
            "CREATE TABLE " + TABLE_OPERATIONS + "( " +
                    COLUMN_ID + DATA_INTEGER_PRIMARY_KEY +
                    COLUMN_OPERATION + DATA_INTEGER +
                    COLUMN_URL + DATA_TEXT +
                    COLUMN_DATA + DATA_TEXT_NULLABLE +
                    COLUMN_CONTENT_TYPE + DATA_TEXT_NULLABLE +
                    COLUMN_DESCRIPTION + DATA_TEXT_END;
    /**
     * Same layout as the geofence location columns, plus an entered flag stored as 0/1. addArea
     * and loadAreas use this layout.
     */
    private static final String CREATE_PRIVACY_ZONES_TABLE =
            "CREATE TABLE " + TABLE_PRIVACY_ZONES + "( " +
                    COLUMN_ID + DATA_TEXT_PRIMARY_KEY +
                    COLUMN_NAME + DATA_TEXT +
                    COLUMN_PARENT_ID + DATA_TEXT_NULLABLE +
                    COLUMN_LAT + DATA_DOUBLE +
                    COLUMN_LON + DATA_DOUBLE +
                    COLUMN_RADIUS + DATA_DOUBLE +
                    COLUMN_POLYGON + DATA_TEXT_NULLABLE +
                    COLUMN_ENTERED + DATA_INTEGER +
                    COLUMN_METADATA + DATA_TEXT_NULLABLE_END;
    /**
     * Maps an input id to one timestamp. Because id is the primary key, updateInputID replaces the
     * old timestamp instead of adding a second row.
     */
    private static final String CREATE_INPUT_IDS_TABLE =
            "CREATE TABLE " + TABLE_INPUT_IDS + "( " +
                    COLUMN_ID + DATA_TEXT_PRIMARY_KEY +
                    COLUMN_TIMESTAMP + DATA_INTEGER_END;

    /**
     * Plain INSERT fails when the primary key already exists. INSERT OR REPLACE removes the
     * conflicting row and writes the new one, which is how the update* strings act as upserts.
     */
    private static final String INSERT = "INSERT INTO ";
    private static final String INSERT_OR_REPLACE = "INSERT OR REPLACE INTO ";

    /**
     * Used by onCreate and onUpgrade to record state in ProximiioStorage. The cipher hook in the
     * constructor uses the constructor parameter directly because it is created before this field
     * is assigned.
     */
    private final Context context;

    /**
     * Prepared SQL texts with one "?" per column, built once in the constructor. Insert variants
     * fail on an existing id.
     */
    private final String insertApplication;
    private final String insertPlace;
    private final String insertFloor;
    private final String insertDepartment;
    private final String insertInput;
    private final String insertGeofence;
    private final String insertOperation;
    private final String insertPrivacyZone;
    /**
     * Upsert variants of the statements above. They have the same column lists and placeholders,
     * so the same add* method binds either one.
     */
    private final String updateApplication;
    private final String updatePlace;
    private final String updateFloor;
    private final String updateDepartment;
    private final String updateInput;
    private final String updateGeofence;
    private final String updatePrivacyZone;
    /**
     * Input ids have only an upsert form. No plain insert is built for that table.
     */
    private final String updateInputID;
    /**
     * Set to true only inside onCreate, which clear also reaches, and never reset in this class.
     * It stays false until the helper first creates the schema.
     */
    private boolean firstInit;

    /**
     * The order of this array sets the bind indices 1 to 25 in addApplication and the read
     * positions 0 to 24 in loadApplications. Moving an entry here means changing both methods.
     */
    private static final String[] ALL_APPLICATION_COLUMNS = {
            COLUMN_ID,
            COLUMN_NAME,
            COLUMN_EDDYSTONES,
            COLUMN_IBEACONS,
            COLUMN_ALRIREX,
            COLUMN_ALRIREX_API_KEY,
            COLUMN_ALRIREX_API_KEY_SECRET,
            COLUMN_NATIVE_POSITIONING,
            COLUMN_NATIVE_ACCURACY,
            COLUMN_BLUETOOTH_TRILATERATION,
            COLUMN_REMOTE_MODE,
            COLUMN_IS_NETWORK_INTERVAL,
            COLUMN_NETWORK_INTERVAL,
            COLUMN_GEOFENCE_POSITIONING,
            COLUMN_NATIVE_ACTIVATION_TIME,
            COLUMN_ACCELEROMETER,
            COLUMN_INPUT_POSITION_CHECK,
            COLUMN_INPUT_POSITION_MARGIN,
            COLUMN_EXTRA_BLE_INPUT_ID,
            COLUMN_EXTRA_BLE_UNREGISTERED,
            COLUMN_UNREGISTERED_UUIDS,
            COLUMN_UNREGISTERED_NAMESPACES,
            COLUMN_EXTRA_BLE_INPUT_POSITION_CHECK,
            COLUMN_EXTRA_BLE_NETWORK_INTERVAL,
            COLUMN_MAX_BEACON_DISTANCE
    };
    /**
     * Drives bind indices 1 to 8 in addPlace and positions 0 to 6 in loadPlaces. Metadata is found
     * by name when reading.
     */
    private static final String[] ALL_PLACE_COLUMNS = {
            COLUMN_ID,
            COLUMN_NAME,
            COLUMN_LAT,
            COLUMN_LON,
            COLUMN_TAGS,
            COLUMN_ADDRESS,
            COLUMN_ALRIREX_VENUE_ID,
            COLUMN_METADATA
    };
    /**
     * Drives bind indices 1 to 16 in addFloor and positions 0 to 14 in loadFloors. Metadata is
     * looked up by name.
     */
    private static final String[] ALL_FLOOR_COLUMNS = {
            COLUMN_ID,
            COLUMN_NAME,
            COLUMN_PARENT_ID,
            COLUMN_ALRIREX_FLOOR_PLAN_ID,
            COLUMN_FLOOR_PLAN_URL,
            COLUMN_ANCHORS,
            COLUMN_FLOOR_NUMBER,
            COLUMN_FLOOR_PLAN_FLIPPED,
            COLUMN_FLOOR_PLAN_WIDTH,
            COLUMN_FLOOR_PLAN_HEIGHT,
            COLUMN_FLOOR_PLAN_HEADING,
            COLUMN_FLOOR_PLAN_SIDE_WIDTH,
            COLUMN_FLOOR_PLAN_SIDE_HEIGHT,
            COLUMN_FLOOR_PLAN_PIVOT_LAT,
            COLUMN_FLOOR_PLAN_PIVOT_LON,
            COLUMN_METADATA
    };
    /**
     * Drives bind indices 1 to 12 in addDepartment and positions 0 to 10 in loadDepartments.
     */
    private static final String[] ALL_DEPARTMENT_COLUMNS = {
            COLUMN_ID,
            COLUMN_NAME,
            COLUMN_PARENT_ID,
            COLUMN_TAGS,
            COLUMN_EXCLUSIVE_TRILATERATION,
            COLUMN_MODIFY_POSITIONING,
            COLUMN_EDDYSTONES,
            COLUMN_IBEACONS,
            COLUMN_ALRIREX,
            COLUMN_NATIVE_POSITIONING,
            COLUMN_TRILATERATION_MAX_DISTANCE,
            COLUMN_METADATA
    };
    /**
     * Drives bind indices 1 to 15 in addInput. loadInputs reads the first twelve by position and
     * looks up metadata and the two transitional columns by name.
     */
    private static final String[] ALL_INPUT_COLUMNS = {
            COLUMN_ID,
            COLUMN_NAME,
            COLUMN_PARENT_ID,
            COLUMN_INPUT_TYPE,
            COLUMN_LAT,
            COLUMN_LON,
            COLUMN_BEACON_FILTER,
            COLUMN_HEIGHT,
            COLUMN_INPUT_FIX_POSITION,
            COLUMN_INPUT_FIX_POSITION_THRESHOLD,
            COLUMN_INPUT_FIX_LEVEL,
            COLUMN_INPUT_FIX_LEVEL_THRESHOLD,
            COLUMN_METADATA,
            COLUMN_INPUT_TRANSITIONAL,
            COLUMN_INPUT_TRANSITIONAL_THRESHOLD
    };
    /**
     * Drives bind indices 1 to 12 in addGeofence and positions 0 to 11 in loadGeofences.
     */
    private static final String[] ALL_GEOFENCE_COLUMNS = {
            COLUMN_ID,
            COLUMN_NAME,
            COLUMN_PARENT_ID,
            COLUMN_LAT,
            COLUMN_LON,
            COLUMN_RADIUS,
            COLUMN_ADDRESS,
            COLUMN_ENTER_ID,
            COLUMN_ENTER_TIME,
            COLUMN_POLYGON,
            COLUMN_OFFLINE_OUTPUT,
            COLUMN_EXIT_ID
    };
    /**
     * id is left out so SQLite assigns it, which shifts addOperation's indices to 1 to 5.
     * loadOperations expects id at position 0 followed by these five columns, so its cursor must
     * select id first.
     */
    private static final String[] ALL_OPERATION_COLUMNS = {
            COLUMN_OPERATION,
            COLUMN_URL,
            COLUMN_DATA,
            COLUMN_CONTENT_TYPE,
            COLUMN_DESCRIPTION
    };
    /**
     * Layout bound by addArea and read by loadAreas. Metadata is last and is read by name.
     */
    private static final String[] ALL_PRIVACY_ZONE_COLUMNS = {
            COLUMN_ID,
            COLUMN_NAME,
            COLUMN_PARENT_ID,
            COLUMN_LAT,
            COLUMN_LON,
            COLUMN_RADIUS,
            COLUMN_POLYGON,
            COLUMN_ENTERED,
            COLUMN_METADATA
    };
    /**
     * Built only as an INSERT OR REPLACE string, so writing an id that already exists overwrites
     * its timestamp.
     */
    private static final String[] ALL_INPUT_ID_COLUMNS = {
            COLUMN_ID,
            COLUMN_TIMESTAMP
    };

    /**
     * No cursor factory is passed. The hook runs around keying the encrypted database, and the
     * fields below are filled only after super returns.
     */
    public ProximiioDatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, VERSION, new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase database) {

            }

            @Override
            public void postKey(SQLiteDatabase database) {
                if (ProximiioStorage.getDatabaseCipherVersion(context) < CIPHER_VERSION) {
                    // Do migrations
                    Cursor cursor = database.rawQuery("PRAGMA cipher_migrate;", new String[0]);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        // SQLCipher's cipher_migrate returns 0 when the migration succeeds. Only
                        // then is the new level stored, so a failed migration is attempted again
                        // the next time this hook runs.
                        if (cursor.getInt(0) == 0) {
                            ProximiioStorage.setDatabaseCipherVersion(context, CIPHER_VERSION);
                        }
                        // Closed only on the non-null path. The first row is assumed to exist
                        // after moveToFirst.
                        cursor.close();
                    }
                }
            }
        });
        this.context = context;
        // The strings are built once here, not per write. For example,
        // buildRequest(ALL_INPUT_ID_COLUMNS, TABLE_INPUT_IDS, INSERT_OR_REPLACE) gives "INSERT OR
        // REPLACE INTO InputIDs (id, timestamp) VALUES (?, ?);".
        insertApplication = buildRequest(ALL_APPLICATION_COLUMNS, TABLE_APPLICATIONS, INSERT);
        insertPlace = buildRequest(ALL_PLACE_COLUMNS, TABLE_PLACES, INSERT);
        insertFloor = buildRequest(ALL_FLOOR_COLUMNS, TABLE_FLOORS, INSERT);
        insertDepartment = buildRequest(ALL_DEPARTMENT_COLUMNS, TABLE_DEPARTMENTS, INSERT);
        insertInput = buildRequest(ALL_INPUT_COLUMNS, TABLE_INPUTS, INSERT);
        insertGeofence = buildRequest(ALL_GEOFENCE_COLUMNS, TABLE_GEOFENCES, INSERT);
        // Built from ALL_OPERATION_COLUMNS, which has no id, so the five placeholders match
        // addOperation's indices 1 to 5.
        insertOperation = buildRequest(ALL_OPERATION_COLUMNS, TABLE_OPERATIONS, INSERT);
        insertPrivacyZone = buildRequest(ALL_PRIVACY_ZONE_COLUMNS, TABLE_PRIVACY_ZONES, INSERT);
        updateApplication = buildRequest(ALL_APPLICATION_COLUMNS, TABLE_APPLICATIONS, INSERT_OR_REPLACE);
        updatePlace = buildRequest(ALL_PLACE_COLUMNS, TABLE_PLACES, INSERT_OR_REPLACE);
        updateFloor = buildRequest(ALL_FLOOR_COLUMNS, TABLE_FLOORS, INSERT_OR_REPLACE);
        updateDepartment = buildRequest(ALL_DEPARTMENT_COLUMNS, TABLE_DEPARTMENTS, INSERT_OR_REPLACE);
        updateInput = buildRequest(ALL_INPUT_COLUMNS, TABLE_INPUTS, INSERT_OR_REPLACE);
        updateGeofence = buildRequest(ALL_GEOFENCE_COLUMNS, TABLE_GEOFENCES, INSERT_OR_REPLACE);
        updatePrivacyZone = buildRequest(ALL_PRIVACY_ZONE_COLUMNS, TABLE_PRIVACY_ZONES, INSERT_OR_REPLACE);
        updateInputID = buildRequest(ALL_INPUT_ID_COLUMNS, TABLE_INPUT_IDS, INSERT_OR_REPLACE);
    }

    /**
     * Removes every cached object, batch, queued operation and input id, then rebuilds empty
     * tables. IF EXISTS lets it run against a partial schema. Through onCreate it also sets
     * firstInit and records the cipher level.
     */
    public void clear(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_APPLICATIONS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_PLACES);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_FLOORS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_DEPARTMENTS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_INPUTS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_GEOFENCES);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_BATCHES);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_OPERATIONS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_PRIVACY_ZONES);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_INPUT_IDS);
        onCreate(database);
    }

    /**
     * Only binds values. The caller compiles getInsertApplication or getUpdateApplication and
     * executes the statement. Indices are 1-based as SQLite requires. Booleans become 0/1, and the
     * two enums are stored through toInt and read back with fromInt in loadApplications.
     */
    public static void addApplication(SQLiteStatement insertStatement, ProximiioApplication application) {
        insertStatement.bindString(1, application.getID());
        insertStatement.bindString(2, application.getName());
        insertStatement.bindLong(3, (application.isEddystones() ? 1 : 0));
        insertStatement.bindLong(4, (application.isIBeacons() ? 1 : 0));
        insertStatement.bindLong(5, (application.isAlriRex() ? 1 : 0));
        // The AlriRex key and secret are the only nullable text values here. The other text
        // columns are NOT NULL.
        if (application.getAlriRexApiKey() != null) {
            insertStatement.bindString(6, application.getAlriRexApiKey());
        } else {
            insertStatement.bindNull(6);
        }
        if (application.getAlriRexApiKeySecret() != null) {
            insertStatement.bindString(7, application.getAlriRexApiKeySecret());
        } else {
            insertStatement.bindNull(7);
        }
        insertStatement.bindLong(8, (application.isNativePositioning() ? 1 : 0));
        insertStatement.bindLong(9, application.getNativeAccuracy().toInt());
        insertStatement.bindLong(10, (application.isBluetoothTrilateration() ? 1 : 0));
        insertStatement.bindLong(11, (application.isRemoteMode() ? 1 : 0));
        insertStatement.bindLong(12, (application.isNetworkInterval() ? 1 : 0));
        insertStatement.bindLong(13, application.getNetworkInterval());
        insertStatement.bindLong(14, (application.isGeofencePositioning() ? 1 : 0));
        insertStatement.bindLong(15, application.getNativeActivationTime());
        insertStatement.bindLong(16, application.getAccelerometer().toInt());
        insertStatement.bindLong(17, (application.isInputPositionCheck() ? 1 : 0));
        insertStatement.bindLong(18, application.getInputPositionMargin());
        insertStatement.bindLong(19, (application.isExtraBLEInputID() ? 1 : 0));
        insertStatement.bindLong(20, (application.isExtraBLEUnregistered() ? 1 : 0));
        // Both ID lists are stored as JSON array text in NOT NULL columns. loadApplications parses
        // them back with jsonToStringArray.
        insertStatement.bindString(21, ProximiioJSONHelper.stringArrayToJSON(application.getUnregisteredUUIDs()).toString());
        insertStatement.bindString(22, ProximiioJSONHelper.stringArrayToJSON(application.getUnregisteredNamespaces()).toString());
        insertStatement.bindLong(23, (application.isExtraBLEInputPositionCheck() ? 1 : 0));
        insertStatement.bindLong(24, application.getExtraBLENetworkInterval());
        insertStatement.bindLong(25, application.getMaxBeaconDistance());
    }

    /**
     * An empty tags array, an empty address or an empty venue id is stored as NULL, not as empty
     * text. On load, getTags turns NULL tags into an empty array, and the address and venue id
     * come back as null.
     */
    public static void addPlace(SQLiteStatement insertStatement, ProximiioPlace place) {
        insertStatement.bindString(1, place.getID());
        insertStatement.bindString(2, place.getName());
        insertStatement.bindDouble(3, place.getLat());
        insertStatement.bindDouble(4, place.getLon());
        if (place.getTags() != null && place.getTags().length != 0) {
            insertStatement.bindString(5, ProximiioJSONHelper.stringArrayToJSON(place.getTags()).toString());
        } else {
            insertStatement.bindNull(5);
        }
        if (place.getAddress() != null && !place.getAddress().isEmpty()) {
            insertStatement.bindString(6, place.getAddress());
        } else {
            insertStatement.bindNull(6);
        }
        if (place.getAlriRexVenueID() != null && !place.getAlriRexVenueID().isEmpty()) {
            insertStatement.bindString(7, place.getAlriRexVenueID());
        } else {
            insertStatement.bindNull(7);
        }
        bindMetadata(insertStatement, 8, place.getMetadata());
    }

    /**
     * Nullable strings are bound as NULL when absent. An empty floor plan URL also becomes NULL,
     * which loadFloors treats as "no plan".
     */
    public static void addFloor(SQLiteStatement insertStatement, ProximiioFloor floor) {
        insertStatement.bindString(1, floor.getID());
        insertStatement.bindString(2, floor.getName());
        if (floor.getParentID() != null) {
            insertStatement.bindString(3, floor.getParentID());
        } else {
            insertStatement.bindNull(3);
        }
        if (floor.getAlriRexFloorPlanID() != null) {
            insertStatement.bindString(4, floor.getAlriRexFloorPlanID());
        } else {
            insertStatement.bindNull(4);
        }
        if (floor.getFloorPlanURL() != null && !floor.getFloorPlanURL().isEmpty()) {
            insertStatement.bindString(5, floor.getFloorPlanURL());
        } else {
            insertStatement.bindNull(5);
        }
        // Either an empty anchor array or a failed coordinate conversion stores NULL. loadFloors
        // then gets null anchors and builds the floor without plan fields.
        if (floor.getAnchors() != null && floor.getAnchors().length != 0) {
            JSONArray json = ProximiioJSONHelper.getCoordinateArrayJSON(floor.getAnchors());
            if (json != null) {
                insertStatement.bindString(6, json.toString());
            } else {
                insertStatement.bindNull(6);
            }
        } else {
            insertStatement.bindNull(6);
        }
        // floorNumber is an Integer, so a missing number stays NULL and is read back as null, not
        // 0.
        if (floor.getFloorNumber() != null) {
            insertStatement.bindLong(7, floor.getFloorNumber());
        } else {
            insertStatement.bindNull(7);
        }
        // Plan dimensions are written only when the floor reports a plan. Otherwise the loop below
        // clears indices 8 to 15 so no value is left bound from an earlier use of the statement.
        if (floor.hasFloorPlan()) {
            insertStatement.bindLong(8, (floor.getFloorPlanFlipped() ? 1 : 0));
            insertStatement.bindDouble(9, floor.getFloorPlanWidth());
            insertStatement.bindDouble(10, floor.getFloorPlanHeight());
            insertStatement.bindDouble(11, floor.getFloorPlanHeading());
            insertStatement.bindDouble(12, floor.getFloorPlanSideWidth());
            insertStatement.bindDouble(13, floor.getFloorPlanSideHeight());
            // The pivot is stored as two columns in the order [lat, lon]. loadFloors rebuilds the
            // same two-element array from positions 13 and 14.
            double[] pivot = floor.getFloorPlanPivot();
            if (pivot != null) {
                insertStatement.bindDouble(14, pivot[0]);
                insertStatement.bindDouble(15, pivot[1]);
            } else {
                insertStatement.bindNull(14);
                insertStatement.bindNull(15);
            }
        } else {
            // Covers eight indices, 8 through 15: the flipped flag, the five size and heading
            // values, and the two pivot coordinates.
            for (int i = 8; i < 16; i++) {
                insertStatement.bindNull(i);
            }
        }
        // Metadata is always at index 16, whichever branch ran above.
        bindMetadata(insertStatement, 16, floor.getMetadata());
    }

    /**
     * Same pattern as the other add* methods: optional text becomes NULL, and empty tags become
     * NULL as well, so getTags yields an empty array on load.
     */
    public static void addDepartment(SQLiteStatement insertStatement, ProximiioDepartment department) {
        insertStatement.bindString(1, department.getID());
        insertStatement.bindString(2, department.getName());
        if (department.getParentID() != null) {
            insertStatement.bindString(3, department.getParentID());
        } else {
            insertStatement.bindNull(3);
        }
        if (department.getTags() != null && department.getTags().length != 0) {
            insertStatement.bindString(4, ProximiioJSONHelper.stringArrayToJSON(department.getTags()).toString());
        } else {
            insertStatement.bindNull(4);
        }
        insertStatement.bindLong(5, (department.isExclusiveTrilateration() ? 1 : 0));
        insertStatement.bindLong(6, (department.isModifyPositioning() ? 1 : 0));
        insertStatement.bindLong(7, (department.isEddystones() ? 1 : 0));
        insertStatement.bindLong(8, (department.isIBeacons() ? 1 : 0));
        insertStatement.bindLong(9, (department.isAlriRex() ? 1 : 0));
        insertStatement.bindLong(10, (department.isNativePositioning() ? 1 : 0));
        // A null distance stays NULL so that loadDepartments can return a null Double instead of
        // 0.0.
        if (department.getTrilaterationMaxInputDistance() == null) {
            insertStatement.bindNull(11);
        } else {
            insertStatement.bindDouble(11, department.getTrilaterationMaxInputDistance());
        }
        bindMetadata(insertStatement, 12, department.getMetadata());
    }

    /**
     * The input type is stored through toInt, and loadInputs turns it back with InputType.fromInt
     * before it parses the filter.
     */
    public static void addInput(SQLiteStatement insertStatement, ProximiioInput input) {
        insertStatement.bindString(1, input.getID());
        insertStatement.bindString(2, input.getName());
        if (input.getParentID() != null) {
            insertStatement.bindString(3, input.getParentID());
        } else {
            insertStatement.bindNull(3);
        }
        insertStatement.bindLong(4, input.getInputType().toInt());
        insertStatement.bindDouble(5, input.getLat());
        insertStatement.bindDouble(6, input.getLon());
        // The filter is only checked for presence. The JSON itself is built from the whole input,
        // and a null result from that conversion also stores NULL.
        if (input.getDeviceFilter() != null) {
            JSONObject json = ProximiioJSONHelper.getDeviceFilterJSON(input);
            if (json != null) {
                insertStatement.bindString(7, json.toString());
            } else {
                insertStatement.bindNull(7);
            }
        } else {
            insertStatement.bindNull(7);
        }
        insertStatement.bindDouble(8, input.getHeight());
        insertStatement.bindLong(9, (input.isFixPosition() ? 1 : 0));
        insertStatement.bindDouble(10, input.getFixPositionThreshold());
        insertStatement.bindLong(11, (input.isFixLevel() ? 1 : 0));
        insertStatement.bindDouble(12, input.getFixLevelThreshold());
        bindMetadata(insertStatement, 13, input.getMetadata());
        // The transitional values sit at the end, at 14 and 15, after metadata at 13, matching the
        // order of ALL_INPUT_COLUMNS.
        insertStatement.bindLong(14, input.isTransitional() ? 1 : 0);
        insertStatement.bindDouble(15, input.getTransitionalThreshold());
    }

    /**
     * Geofence rows keep runtime state (enterID, enterTime, exitID) beside the downloaded fields.
     * Each nullable value is bound as NULL when absent.
     */
    public static void addGeofence(SQLiteStatement insertStatement, ProximiioGeofence geofence) {
        insertStatement.bindString(1, geofence.getID());
        insertStatement.bindString(2, geofence.getName());
        if (geofence.getParentID() != null) {
            insertStatement.bindString(3, geofence.getParentID());
        } else {
            insertStatement.bindNull(3);
        }
        insertStatement.bindDouble(4, geofence.getLat());
        insertStatement.bindDouble(5, geofence.getLon());
        insertStatement.bindDouble(6, geofence.getRadius());
        if (geofence.getAddress() != null && !geofence.getAddress().isEmpty()) {
            insertStatement.bindString(7, geofence.getAddress());
        } else {
            insertStatement.bindNull(7);
        }
        if (geofence.getEnterID() != null) {
            insertStatement.bindString(8, geofence.getEnterID());
        } else {
            insertStatement.bindNull(8);
        }
        // enterTime is a Long, so NULL means no entry was recorded. loadGeofences maps NULL back
        // to null.
        if (geofence.getEnterTime() != null) {
            insertStatement.bindLong(9, geofence.getEnterTime());
        } else {
            insertStatement.bindNull(9);
        }
        // Stored as JSON coordinate text. A null polygon, or a conversion that returns null,
        // stores NULL, and loadGeofences then passes a null polygon.
        if (geofence.getPolygon() != null) {
            JSONArray polygonJSON = ProximiioJSONHelper.getCoordinateArrayJSON(geofence.getPolygon());
            if (polygonJSON != null) {
                insertStatement.bindString(10, polygonJSON.toString());
            } else {
                insertStatement.bindNull(10);
            }
        } else {
            insertStatement.bindNull(10);
        }
        // Index 11 is the offlineOutput column in ALL_GEOFENCE_COLUMNS. The geofence's metadata
        // object fills it, and loadGeofences later parses that column at position 10 as
        // offlineOutput.
        bindMetadata(insertStatement, 11, geofence.getMetadata());
        if (geofence.getExitID() != null) {
            insertStatement.bindString(12, geofence.getExitID());
        } else {
            insertStatement.bindNull(12);
        }
    }

    /**
     * Binds the five non-id columns. The row id comes from SQLite when the statement runs, and the
     * caller's statement must come from getInsertOperation to match.
     */
    public static void addOperation(SQLiteStatement insertStatement, ProximiioNetworkOperation operation) {
        insertStatement.bindLong(1, operation.getOperation().toInt());
        insertStatement.bindString(2, operation.getURL());
        if (operation.getSaveData() != null) {
            insertStatement.bindString(3, operation.getSaveData());
        } else {
            insertStatement.bindNull(3);
        }
        if (operation.getContentType() != null) {
            insertStatement.bindString(4, operation.getContentType());
        } else {
            insertStatement.bindNull(4);
        }
        // Description is NOT NULL in the table, so it is bound without a null branch.
        insertStatement.bindString(5, operation.getDescription());
    }

    /**
     * Fills the privacy zone layout from a ProximiioArea. Lat, lon and radius are always bound,
     * and the polygon falls back to NULL like the geofence one does.
     */
    public static void addArea(SQLiteStatement insertStatement, ProximiioArea area) {
        insertStatement.bindString(1, area.getID());
        insertStatement.bindString(2, area.getName());
        if (area.getParentID() != null) {
            insertStatement.bindString(3, area.getParentID());
        } else {
            insertStatement.bindNull(3);
        }
        insertStatement.bindDouble(4, area.getLat());
        insertStatement.bindDouble(5, area.getLon());
        insertStatement.bindDouble(6, area.getRadius());
        if (area.getPolygon() != null) {
            JSONArray polygonJSON = ProximiioJSONHelper.getCoordinateArrayJSON(area.getPolygon());
            if (polygonJSON != null) {
                insertStatement.bindString(7, polygonJSON.toString());
            } else {
                insertStatement.bindNull(7);
            }
        } else {
            insertStatement.bindNull(7);
        }
        // Stored as 0/1. loadAreas reads it with getLong and compares it with zero.
        insertStatement.bindLong(8, (area.isEntered() ? 1 : 0));
        bindMetadata(insertStatement, 9, area.getMetadata());
    }

    /**
     * Binds id and timestamp for getUpdateInputID. Running it again with the same id replaces the
     * earlier timestamp.
     */
    public static void addInputID(SQLiteStatement insertStatement, String inputID, long timestamp) {
        insertStatement.bindString(1, inputID);
        insertStatement.bindLong(2, timestamp);
    }

    /**
     * Writes JSONObject text or NULL at the given index. Each loader reverses this with new
     * JSONObject when the column is not NULL.
     */
    private static void bindMetadata(SQLiteStatement insertStatement, int bindIndex, JSONObject metadata) {
        if (metadata != null) {
            insertStatement.bindString(bindIndex, metadata.toString());
        } else {
            insertStatement.bindNull(bindIndex);
        }
    }

    /**
     * Accessors for the prepared SQL texts. Each insert text pairs with the add* method of the
     * same object type, and each update text pairs with the same add* method.
     */
    public String getInsertApplication() {
        return insertApplication;
    }

    public String getInsertPlace() {
        return insertPlace;
    }

    public String getInsertFloor() {
        return insertFloor;
    }

    public String getInsertDepartment() {
        return insertDepartment;
    }

    public String getInsertInput() {
        return insertInput;
    }

    public String getInsertGeofence() {
        return insertGeofence;
    }

    public String getInsertOperation() {
        return insertOperation;
    }

    public String getInsertPrivacyZone() {
        return insertPrivacyZone;
    }

    public String getUpdateApplication() {
        return updateApplication;
    }

    public String getUpdatePlace() {
        return updatePlace;
    }

    public String getUpdateFloor() {
        return updateFloor;
    }

    public String getUpdateDepartment() {
        return updateDepartment;
    }

    public String getUpdateInput() {
        return updateInput;
    }

    public String getUpdateGeofence() {
        return updateGeofence;
    }

    public String getUpdatePrivacyZone() {
        return updatePrivacyZone;
    }

    public String getUpdateInputID() {
        return updateInputID;
    }

    /**
     * Joins the names, then adds one placeholder per name. For {"id","timestamp"} on InputIDs with
     * INSERT, the result is "INSERT INTO InputIDs (id, timestamp) VALUES (?, ?);". Every array
     * passed here is non-empty. With zero columns, neither loop would append the ") VALUES (" or
     * closing text.
     */
    private String buildRequest(String[] columns, String table, String start) {
        StringBuilder request = new StringBuilder(start)
                .append(table)
                .append(" (");
        for (int i = 0; i < columns.length; i++) {
            request.append(columns[i]);
            if (i != columns.length - 1) {
                request.append(", ");
            } else {
                request.append(") VALUES (");
            }
        }
        for (int i = 0; i < columns.length; i++) {
            if (i != columns.length - 1) {
                request.append("?, ");
            } else {
                request.append("?);");
            }
        }
        return request.toString();
    }

    /**
     * SQLiteOpenHelper calls this when the file has no schema yet, and clear calls it after
     * dropping tables. It creates all ten tables from their current definitions.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_APPLICATIONS_TABLE);
        database.execSQL(CREATE_PLACES_TABLE);
        database.execSQL(CREATE_FLOORS_TABLE);
        database.execSQL(CREATE_DEPARTMENTS_TABLE);
        database.execSQL(CREATE_INPUTS_TABLE);
        database.execSQL(CREATE_GEOFENCES_TABLE);
        database.execSQL(CREATE_BATCHES_TABLE);
        database.execSQL(CREATE_OPERATIONS_TABLE);
        database.execSQL(CREATE_PRIVACY_ZONES_TABLE);
        database.execSQL(CREATE_INPUT_IDS_TABLE);
        firstInit = true;
        // Recording the current cipher level here stops postKey from migrating a file that was
        // just created in the current format.
        ProximiioStorage.setDatabaseCipherVersion(context, CIPHER_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion >= 2) {
            // settingsChanged requests a fresh download of applications. downloadTypes collects
            // object types whose new columns need server values. An EnumSet keeps each type once
            // even when several steps add it.
            boolean settingsChanged = false;
            EnumSet<ProximiioNetworkObject.ObjectType> downloadTypes = EnumSet.noneOf(ProximiioNetworkObject.ObjectType.class);
            // Only exactly version 2 gets these two columns. Existing rows take the defaults 0 and
            // 300000 until the applications are downloaded again.
            if (oldVersion == 2) {
                database.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " ADD COLUMN " + COLUMN_IS_NETWORK_INTERVAL + " INTEGER NOT NULL DEFAULT 0");
                database.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " ADD COLUMN " + COLUMN_NETWORK_INTERVAL + " INTEGER NOT NULL DEFAULT 300000");
                settingsChanged = true;
            }
            if (oldVersion <= 3) {
                // The new geofence columns are nullable without defaults, so existing rows read
                // NULL there. Geofences are queued for download again.
                database.execSQL("ALTER TABLE " + TABLE_GEOFENCES + " ADD COLUMN " + COLUMN_ENTER_ID + " TEXT");
                database.execSQL("ALTER TABLE " + TABLE_GEOFENCES + " ADD COLUMN " + COLUMN_ENTER_TIME + " INTEGER");
                downloadTypes.add(ProximiioNetworkObject.ObjectType.GEOFENCES);
            }
            if (oldVersion <= 4) {
                database.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " ADD COLUMN " + COLUMN_GEOFENCE_POSITIONING + " INTEGER NOT NULL DEFAULT 0");
                settingsChanged = true;
            }
            if (oldVersion <= 5) {
                database.execSQL("ALTER TABLE " + TABLE_GEOFENCES + " ADD COLUMN " + COLUMN_POLYGON + " TEXT");
                downloadTypes.add(ProximiioNetworkObject.ObjectType.GEOFENCES);
            }
            // SQLite at this point could not drop columns, so the table is rebuilt. Renaming,
            // copying the listed columns and dropping the old table all happen in one transaction
            // so a failure leaves the original table. The new table keeps the primary key on id,
            // but NOT NULL constraints are not carried over.
            if (oldVersion <= 6) {
                database.beginTransaction();
                try {
                    database.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " RENAME TO " + TABLE_APPLICATIONS + "_old");
                    // The new table lists only the fourteen columns copied below. Columns added by
                    // later steps (activation time, accelerometer, the extra-BLE group and max
                    // beacon distance) are appended afterwards in the same order as
                    // CREATE_APPLICATIONS_TABLE.
                    database.execSQL("CREATE TABLE " + TABLE_APPLICATIONS + "( " + COLUMN_ID + DATA_TEXT_PRIMARY_KEY + COLUMN_NAME + DATA_TEXT_NULLABLE + COLUMN_EDDYSTONES + DATA_INTEGER_NULLABLE + COLUMN_IBEACONS + DATA_INTEGER_NULLABLE + COLUMN_ALRIREX + DATA_INTEGER_NULLABLE + COLUMN_ALRIREX_API_KEY + DATA_TEXT_NULLABLE + COLUMN_ALRIREX_API_KEY_SECRET + DATA_TEXT_NULLABLE + COLUMN_NATIVE_POSITIONING + DATA_INTEGER_NULLABLE + COLUMN_NATIVE_ACCURACY + DATA_INTEGER_NULLABLE + COLUMN_BLUETOOTH_TRILATERATION + DATA_INTEGER_NULLABLE + COLUMN_REMOTE_MODE + DATA_INTEGER_NULLABLE + COLUMN_IS_NETWORK_INTERVAL + DATA_INTEGER_NULLABLE + COLUMN_NETWORK_INTERVAL + DATA_INTEGER_NULLABLE + COLUMN_GEOFENCE_POSITIONING + " INTEGER);");
                    // The copy is positional: the SELECT order must match the column order of the
                    // new table, not the layout of the old one.
                    database.execSQL("INSERT INTO " + TABLE_APPLICATIONS + " SELECT " + COLUMN_ID + ", " + COLUMN_NAME + ", " + COLUMN_EDDYSTONES + ", " + COLUMN_IBEACONS + ", " + COLUMN_ALRIREX + ", " + COLUMN_ALRIREX_API_KEY + ", " + COLUMN_ALRIREX_API_KEY_SECRET + ", " + COLUMN_NATIVE_POSITIONING + ", " + COLUMN_NATIVE_ACCURACY + ", " + COLUMN_BLUETOOTH_TRILATERATION + ", " + COLUMN_REMOTE_MODE + ", " + COLUMN_IS_NETWORK_INTERVAL + ", " + COLUMN_NETWORK_INTERVAL + ", " + COLUMN_GEOFENCE_POSITIONING + " FROM " + TABLE_APPLICATIONS + "_old");
                    database.execSQL("DROP TABLE " + TABLE_APPLICATIONS + "_old");
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
            // Existing rows get 30000 as their activation time until the applications are fetched
            // again.
            if (oldVersion <= 7) {
                database.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " ADD COLUMN " + COLUMN_NATIVE_ACTIVATION_TIME + " INTEGER NOT NULL DEFAULT 30000");
                settingsChanged = true;
            }
            if (oldVersion <= 8) {
                database.beginTransaction();
                try {
                    database.execSQL("ALTER TABLE " + TABLE_FLOORS + " RENAME TO " + TABLE_FLOORS + "_old");
                    // Rebuilt with the fifteen floor columns in ALL_FLOOR_COLUMNS order. Metadata
                    // is added later by the <23 step as the sixteenth column.
                    database.execSQL("CREATE TABLE " + TABLE_FLOORS + "( " + COLUMN_ID + DATA_TEXT_PRIMARY_KEY + COLUMN_NAME + DATA_TEXT_NULLABLE + COLUMN_PARENT_ID + DATA_TEXT_NULLABLE + COLUMN_ALRIREX_FLOOR_PLAN_ID + DATA_TEXT_NULLABLE + COLUMN_FLOOR_PLAN_URL + DATA_TEXT_NULLABLE + COLUMN_ANCHORS + DATA_TEXT_NULLABLE + COLUMN_FLOOR_NUMBER + DATA_INTEGER_NULLABLE + COLUMN_FLOOR_PLAN_FLIPPED + DATA_INTEGER_NULLABLE + COLUMN_FLOOR_PLAN_WIDTH + DATA_DOUBLE_NULLABLE + COLUMN_FLOOR_PLAN_HEIGHT + DATA_DOUBLE_NULLABLE + COLUMN_FLOOR_PLAN_HEADING + DATA_DOUBLE_NULLABLE + COLUMN_FLOOR_PLAN_SIDE_WIDTH + DATA_DOUBLE_NULLABLE + COLUMN_FLOOR_PLAN_SIDE_HEIGHT + DATA_DOUBLE_NULLABLE + COLUMN_FLOOR_PLAN_PIVOT_LAT + DATA_DOUBLE_NULLABLE + COLUMN_FLOOR_PLAN_PIVOT_LON + DATA_DOUBLE_NULLABLE_END);
                    database.execSQL("INSERT INTO " + TABLE_FLOORS + " SELECT " + COLUMN_ID + ", " + COLUMN_NAME + ", " + COLUMN_PARENT_ID + ", " + COLUMN_ALRIREX_FLOOR_PLAN_ID + ", " + COLUMN_FLOOR_PLAN_URL + ", " + COLUMN_ANCHORS + ", " + COLUMN_FLOOR_NUMBER + ", " + COLUMN_FLOOR_PLAN_FLIPPED + ", " + COLUMN_FLOOR_PLAN_WIDTH + ", " + COLUMN_FLOOR_PLAN_HEIGHT + ", " + COLUMN_FLOOR_PLAN_HEADING + ", " + COLUMN_FLOOR_PLAN_SIDE_WIDTH + ", " + COLUMN_FLOOR_PLAN_SIDE_HEIGHT + ", " + COLUMN_FLOOR_PLAN_PIVOT_LAT + ", " + COLUMN_FLOOR_PLAN_PIVOT_LON + " FROM " + TABLE_FLOORS + "_old");
                    database.execSQL("DROP TABLE " + TABLE_FLOORS + "_old");
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
            if (oldVersion <= 9) {
                database.execSQL("ALTER TABLE " + TABLE_GEOFENCES + " ADD COLUMN " + COLUMN_OFFLINE_OUTPUT + " TEXT");
                downloadTypes.add(ProximiioNetworkObject.ObjectType.GEOFENCES);
            }
            // Batches and operations did not exist before this version, so both tables are created
            // from their current definitions.
            if (oldVersion <= 10) {
                database.execSQL(CREATE_BATCHES_TABLE);
                database.execSQL(CREATE_OPERATIONS_TABLE);
            }
            if (oldVersion <= 11) {
                // Existing departments get the defaults 0 for modifyPositioning and 1 for the four
                // source flags. DEPARTMENTS is queued so that real values replace these defaults.
                database.execSQL("ALTER TABLE " + TABLE_DEPARTMENTS + " ADD COLUMN " + COLUMN_MODIFY_POSITIONING + " INTEGER NOT NULL DEFAULT 0");
                database.execSQL("ALTER TABLE " + TABLE_DEPARTMENTS + " ADD COLUMN " + COLUMN_EDDYSTONES + " INTEGER NOT NULL DEFAULT 1");
                database.execSQL("ALTER TABLE " + TABLE_DEPARTMENTS + " ADD COLUMN " + COLUMN_IBEACONS + " INTEGER NOT NULL DEFAULT 1");
                database.execSQL("ALTER TABLE " + TABLE_DEPARTMENTS + " ADD COLUMN " + COLUMN_ALRIREX + " INTEGER NOT NULL DEFAULT 1");
                database.execSQL("ALTER TABLE " + TABLE_DEPARTMENTS + " ADD COLUMN " + COLUMN_NATIVE_POSITIONING + " INTEGER NOT NULL DEFAULT 1");
                downloadTypes.add(ProximiioNetworkObject.ObjectType.DEPARTMENTS);
            }
            if (oldVersion <= 12) {
                database.beginTransaction();
                try {
                    database.execSQL("ALTER TABLE " + TABLE_PLACES + " RENAME TO " + TABLE_PLACES + "_old");
                    // Rebuilt with seven place columns. Metadata becomes the eighth through the
                    // <23 step, matching CREATE_PLACES_TABLE.
                    database.execSQL("CREATE TABLE " + TABLE_PLACES + "( " + COLUMN_ID + DATA_TEXT_PRIMARY_KEY + COLUMN_NAME + DATA_TEXT_NULLABLE + COLUMN_LAT + DATA_DOUBLE_NULLABLE + COLUMN_LON + DATA_DOUBLE_NULLABLE + COLUMN_TAGS + DATA_TEXT_NULLABLE + COLUMN_ADDRESS + DATA_TEXT_NULLABLE + COLUMN_ALRIREX_VENUE_ID + DATA_TEXT_NULLABLE_END);
                    database.execSQL("INSERT INTO " + TABLE_PLACES + " SELECT " + COLUMN_ID + ", " + COLUMN_NAME + ", " + COLUMN_LAT + ", " + COLUMN_LON + ", " + COLUMN_TAGS + ", " + COLUMN_ADDRESS + ", " + COLUMN_ALRIREX_VENUE_ID + " FROM " + TABLE_PLACES + "_old");
                    database.execSQL("DROP TABLE " + TABLE_PLACES + "_old");
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
            if (oldVersion <= 13) {
                // Existing inputs get a height of 2.0 until inputs are downloaded again.
                database.execSQL("ALTER TABLE " + TABLE_INPUTS + " ADD COLUMN " + COLUMN_HEIGHT + " REAL NOT NULL DEFAULT 2.0");
                downloadTypes.add(ProximiioNetworkObject.ObjectType.INPUTS);
            }
            if (oldVersion <= 14) {
                database.execSQL("ALTER TABLE " + TABLE_GEOFENCES + " ADD COLUMN " + COLUMN_EXIT_ID + " TEXT");
                downloadTypes.add(ProximiioNetworkObject.ObjectType.GEOFENCES);
            }
            if (oldVersion <= 15) {
                // The default comes from ProximiioApplication.DEFAULT_ACCELEROMETER.toInt(), the
                // same encoding that addApplication writes and AccelerometerMode.fromInt reads.
                database.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " ADD COLUMN " + COLUMN_ACCELEROMETER + " INTEGER NOT NULL DEFAULT " + ProximiioApplication.DEFAULT_ACCELEROMETER.toInt());
                settingsChanged = true;
            }
            if (oldVersion <= 16) {
                // Creates the privacy zone table and queues PRIVACY_ZONES so the new table gets
                // filled from the server.
                database.execSQL(CREATE_PRIVACY_ZONES_TABLE);
                downloadTypes.add(ProximiioNetworkObject.ObjectType.PRIVACY_ZONES);
            }
            if (oldVersion <= 17) {
                database.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " ADD COLUMN " + COLUMN_INPUT_POSITION_CHECK + " INTEGER NOT NULL DEFAULT 0");
                database.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " ADD COLUMN " + COLUMN_INPUT_POSITION_MARGIN + " INTEGER NOT NULL DEFAULT 25");
                database.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " ADD COLUMN " + COLUMN_EXTRA_BLE_INPUT_ID + " INTEGER NOT NULL DEFAULT 1");
                database.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " ADD COLUMN " + COLUMN_EXTRA_BLE_UNREGISTERED + " INTEGER NOT NULL DEFAULT 1");
                // The default text is built from an empty JSONArray, in the same JSON array form
                // that addApplication writes for these columns.
                database.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " ADD COLUMN " + COLUMN_UNREGISTERED_UUIDS + " TEXT NOT NULL DEFAULT " + new JSONArray());
                database.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " ADD COLUMN " + COLUMN_UNREGISTERED_NAMESPACES + " TEXT NOT NULL DEFAULT " + new JSONArray());
                database.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " ADD COLUMN " + COLUMN_EXTRA_BLE_INPUT_POSITION_CHECK + " INTEGER NOT NULL DEFAULT 1");
                // Existing rows get 3600000 as the extra-BLE network interval. Applications are
                // flagged for download so that server values replace all defaults added in this
                // step.
                database.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " ADD COLUMN " + COLUMN_EXTRA_BLE_NETWORK_INTERVAL + " INTEGER NOT NULL DEFAULT 3600000");
                settingsChanged = true;
            }
            if (oldVersion <= 18) {
                // The input id table is new at this step. It needs no download, because its rows
                // are written as input ids are recorded.
                database.execSQL(CREATE_INPUT_IDS_TABLE);
            }
            if (oldVersion <= 19) {
                // The column is added only if it is missing, so running this step against a table
                // that already has it does not fail on a duplicate ADD COLUMN.
                if (!testColumnExists(database, TABLE_APPLICATIONS, COLUMN_MAX_BEACON_DISTANCE)) {
                    database.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " ADD COLUMN " + COLUMN_MAX_BEACON_DISTANCE + " INTEGER NOT NULL DEFAULT 50");
                }
            }
            if (oldVersion < 20) {
                // Errors from these changes are ignored.
                try {
                    database.execSQL("ALTER TABLE " + TABLE_INPUTS + " ADD COLUMN " + COLUMN_INPUT_IS_LEVEL_CHANGER + " INTEGER NOT NULL DEFAULT false");
                    database.execSQL("ALTER TABLE " + TABLE_INPUTS + " ADD COLUMN " + COLUMN_INPUT_LEVEL_CHANGER_RANGE + " REAL NOT NULL DEFAULT 1.0");
                } catch (SQLiteException ignore) {
                }
            }
            if (oldVersion < 21) {
                // Errors from these changes are ignored.
                try {
                    database.execSQL("ALTER TABLE " + TABLE_INPUTS + " DROP COLUMN " + COLUMN_INPUT_IS_LEVEL_CHANGER);
                    database.execSQL("ALTER TABLE " + TABLE_INPUTS + " DROP COLUMN " + COLUMN_INPUT_LEVEL_CHANGER_RANGE);
                } catch (SQLiteException ignore) {
                }
                // These four columns are added outside any try block, so a failure here propagates
                // out of onUpgrade. The defaults come from ProximiioInput constants, with booleans
                // written as 1 or 0.
                database.execSQL("ALTER TABLE " + TABLE_INPUTS + " ADD COLUMN " + COLUMN_INPUT_FIX_POSITION + " INTEGER NOT NULL DEFAULT " + (ProximiioInput.DEFAULT_FIX_POSITION ? 1 : 0));
                database.execSQL("ALTER TABLE " + TABLE_INPUTS + " ADD COLUMN " + COLUMN_INPUT_FIX_POSITION_THRESHOLD + " REAL NOT NULL DEFAULT " + ProximiioInput.DEFAULT_FIX_POSITION_THRESHOLD);
                database.execSQL("ALTER TABLE " + TABLE_INPUTS + " ADD COLUMN " + COLUMN_INPUT_FIX_LEVEL + " INTEGER NOT NULL DEFAULT " + (ProximiioInput.DEFAULT_FIX_LEVEL ? 1 : 0));
                database.execSQL("ALTER TABLE " + TABLE_INPUTS + " ADD COLUMN " + COLUMN_INPUT_FIX_LEVEL_THRESHOLD + " REAL NOT NULL DEFAULT " + ProximiioInput.DEFAULT_FIX_LEVEL_THRESHOLD);
            }
            if (oldVersion < 22) {
                // DEFAULT NULL leaves existing departments with a null distance, which
                // loadDepartments returns as a null Double. Departments are queued for download.
                database.execSQL("ALTER TABLE " + TABLE_DEPARTMENTS + " ADD COLUMN " + COLUMN_TRILATERATION_MAX_DISTANCE + " REAL DEFAULT NULL");
                downloadTypes.add(ProximiioNetworkObject.ObjectType.DEPARTMENTS);
            }
            if (oldVersion < 23) {
                // Metadata is added to five tables with a NULL default, and the matching types are
                // queued so the server can supply the values. Geofences are not included here.
                database.execSQL("ALTER TABLE " + TABLE_DEPARTMENTS + " ADD COLUMN " + COLUMN_METADATA + " TEXT DEFAULT NULL");
                database.execSQL("ALTER TABLE " + TABLE_FLOORS + " ADD COLUMN " + COLUMN_METADATA + " TEXT DEFAULT NULL");
                database.execSQL("ALTER TABLE " + TABLE_PLACES + " ADD COLUMN " + COLUMN_METADATA + " TEXT DEFAULT NULL");
                database.execSQL("ALTER TABLE " + TABLE_INPUTS + " ADD COLUMN " + COLUMN_METADATA + " TEXT DEFAULT NULL");
                database.execSQL("ALTER TABLE " + TABLE_PRIVACY_ZONES + " ADD COLUMN " + COLUMN_METADATA + " TEXT DEFAULT NULL");
                downloadTypes.add(ProximiioNetworkObject.ObjectType.DEPARTMENTS);
                downloadTypes.add(ProximiioNetworkObject.ObjectType.FLOORS);
                downloadTypes.add(ProximiioNetworkObject.ObjectType.PLACES);
                downloadTypes.add(ProximiioNetworkObject.ObjectType.INPUTS);
                downloadTypes.add(ProximiioNetworkObject.ObjectType.PRIVACY_ZONES);
            }
            if (oldVersion < 24) {
                // The defaults again come from ProximiioInput constants. This step queues no
                // download type.
                database.execSQL("ALTER TABLE " + TABLE_INPUTS + " ADD COLUMN " + COLUMN_INPUT_TRANSITIONAL + " INTEGER NOT NULL DEFAULT " + (ProximiioInput.DEFAULT_TRANSITIONAL ? 1 : 0));
                database.execSQL("ALTER TABLE " + TABLE_INPUTS + " ADD COLUMN " + COLUMN_INPUT_TRANSITIONAL_THRESHOLD + " REAL NOT NULL DEFAULT " + ProximiioInput.DEFAULT_TRANSITIONAL_THRESHOLD);
            }
            // Storage is called only when a step queued something, so upgrades that only add
            // tables make no download request.
            if (!downloadTypes.isEmpty()) {
                ProximiioStorage.addDownloadTypes(downloadTypes, context);
            }
            if (settingsChanged) {
                ProximiioStorage.setDownloadApplications(true, context);
            }
        } else {
            // Versions below 2 are not migrated. Every table is dropped and recreated empty, and
            // no download flags are set on this path.
            clear(database);
        }
    }

    /**
     * Expects columns in ALL_APPLICATION_COLUMNS order and reads them by position, turning each
     * row into a ProximiioApplication for service.addApplication. The finally block closes the
     * cursor even when a constructor or the service throws, so the caller must not reuse it.
     */
    public static void loadApplications(net.sqlcipher.Cursor cursor, ProximiioService service) {
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String name = cursor.getString(1);
                boolean eddystone = cursor.getInt(2) != 0;
                boolean ibeacon = cursor.getInt(3) != 0;
                boolean alriRex = cursor.getInt(4) != 0;
                String alriRexApiKey = cursor.getString(5);
                String alriRexApiKeySecret = cursor.getString(6);
                boolean nativePositioning = cursor.getInt(7) != 0;
                // Integer codes are turned back into enums with fromInt, reversing the toInt calls
                // in addApplication.
                ProximiioApplication.NativeAccuracy nativeAccuracy = ProximiioApplication.NativeAccuracy.fromInt(cursor.getInt(8));
                boolean bluetoothTrilateration = cursor.getInt(9) != 0;
                boolean remoteMode = cursor.getInt(10) != 0;
                boolean isNetworkInterval = cursor.getInt(11) != 0;
                int networkInterval = cursor.getInt(12);
                boolean geofencePositioning = cursor.getInt(13) != 0;
                int nativeActivationTime = cursor.getInt(14);
                ProximiioApplication.AccelerometerMode accelerometerMode = ProximiioApplication.AccelerometerMode.fromInt(cursor.getInt(15));
                boolean inputPositionCheck = cursor.getInt(16) != 0;
                int inputPositionMargin = cursor.getInt(17);
                boolean extraBLEInputID = cursor.getInt(18) != 0;
                boolean extraBLEUnregistered = cursor.getInt(19) != 0;
                String[] unregisteredUUIDs = null;
                String[] unregisteredNamespaces = null;
                // The UUIDs are parsed into a temporary first, so both arrays are assigned only
                // when both parse. A bad JSON value in either column leaves both as null.
                try {
                    String[] uuids = ProximiioJSONHelper.jsonToStringArray(new JSONArray(cursor.getString(20)));
                    unregisteredNamespaces = ProximiioJSONHelper.jsonToStringArray(new JSONArray(cursor.getString(21)));
                    unregisteredUUIDs = uuids;
                } catch (JSONException e) {
                    Log.e(TAG, "Error reading unregistered IDs!", e);
                }
                boolean extraBLEInputPositionCheck = cursor.getInt(22) != 0;
                int extraBLENetworkInterval = cursor.getInt(23);
                int maxBeaconDistance = cursor.getInt(24);
                service.addApplication(new ProximiioApplication(id, name, eddystone, ibeacon, alriRex, alriRexApiKey, alriRexApiKeySecret, nativePositioning, nativeAccuracy, bluetoothTrilateration, remoteMode, isNetworkInterval, networkInterval, geofencePositioning, nativeActivationTime, accelerometerMode, inputPositionCheck, inputPositionMargin, extraBLEInputID, extraBLEUnregistered, unregisteredUUIDs, unregisteredNamespaces, extraBLEInputPositionCheck, extraBLENetworkInterval, maxBeaconDistance));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads positions 0 to 6 in ALL_PLACE_COLUMNS order. Metadata is found by name, so its
     * position in the result set does not matter.
     */
    public static void loadPlaces(net.sqlcipher.Cursor cursor, ProximiioService service) {
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String name = cursor.getString(1);
                double lat = cursor.getDouble(2);
                double lon = cursor.getDouble(3);
                // getTags never returns null. NULL or unreadable tag text gives an empty array.
                String[] tags = getTags(cursor.getString(4));
                String address = cursor.getString(5);
                String alriRexVenueID = cursor.getString(6);
                int metadataIndex = cursor.getColumnIndex(COLUMN_METADATA);
                JSONObject metadata = null;
                // Metadata that cannot be parsed is logged and left null, and the place is still
                // added.
                if (!cursor.isNull(metadataIndex)) {
                    try {
                        metadata = new JSONObject(cursor.getString(metadataIndex));
                    } catch (JSONException e) {
                        Log.e(TAG, "Invalid JSON in database in offline output! WTF! (" + cursor.getString(12) + ")", e);
                    }
                }
                // This constructor takes name first and id fourth, which differs from the column
                // order. The arguments are named variables, so only this call has to match the
                // constructor.
                service.addNetworkObject(new ProximiioPlace(name, lat, lon, id, address, alriRexVenueID, tags, metadata));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads positions 0 to 6 first, then decides whether to read the plan columns.
     */
    public static void loadFloors(net.sqlcipher.Cursor cursor, ProximiioService service) {
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String name = cursor.getString(1);
                String parentID = cursor.getString(2);
                String alriRexFloorPlanID = cursor.getString(3);
                String floorPlanURL = cursor.getString(4);
                String jsonString = cursor.getString(5);
                double[][] anchors = null;
                if (jsonString != null) {
                    try {
                        // Anchor text that cannot be parsed is logged and leaves anchors null,
                        // which sends the row down the no-plan branch below.
                        anchors = ProximiioJSONHelper.jsonToCoordinates(new JSONArray(jsonString), true);
                    } catch (JSONException e) {
                        Log.e(TAG, "Invalid JSON in database in floor anchors! WTF! (" + jsonString + ")", e);
                    }
                }
                Integer floorNumber = null;
                // isNull is checked before getInt, so a missing floor number becomes null instead
                // of 0.
                if (!cursor.isNull(6)) {
                    floorNumber = cursor.getInt(6);
                }
                int metadataIndex = cursor.getColumnIndex(COLUMN_METADATA);
                JSONObject metadata = null;
                if (!cursor.isNull(metadataIndex)) {
                    try {
                        metadata = new JSONObject(cursor.getString(metadataIndex));
                    } catch (JSONException e) {
                        Log.e(TAG, "Invalid JSON in database in offline output! WTF! (" + cursor.getString(12) + ")", e);
                    }
                }
                // The plan columns are used only when the URL is non-empty and the anchors parsed.
                // Otherwise any stored plan values are ignored, and the floor is built with its
                // flipped flag false. The two ProximiioFloor constructors take id, name and
                // parentID in different orders.
                if (floorPlanURL == null || floorPlanURL.isEmpty() || anchors == null) {
                    service.addNetworkObject(new ProximiioFloor(name, alriRexFloorPlanID, floorPlanURL, parentID, id, anchors, floorNumber, false, metadata));
                } else {
                    boolean floorPlanFlipped = cursor.getInt(7) != 0;
                    // The dimensions are stored as REAL but read with getFloat, so they are
                    // narrowed to float here.
                    float floorPlanWidth = cursor.getFloat(8);
                    float floorPlanHeight = cursor.getFloat(9);
                    float floorPlanHeading = cursor.getFloat(10);
                    float floorPlanSideWidth = cursor.getFloat(11);
                    float floorPlanSideHeight = cursor.getFloat(12);
                    // If the pivot was stored as NULL, the floor gets a null pivot.
                    double floorPlanPivotLat = cursor.getDouble(13);
                    double floorPlanPivotLon = cursor.getDouble(14);
                    // The pivot needs both coordinates. If either column is NULL, the pivot is
                    // null.
                    double[] floorPlanPivot = (cursor.isNull(13) || cursor.isNull(14)) ? null : new double[]{floorPlanPivotLat, floorPlanPivotLon};
                    service.addNetworkObject(new ProximiioFloor(id, parentID, name, alriRexFloorPlanID, floorPlanURL, anchors, floorNumber, floorPlanFlipped, floorPlanWidth, floorPlanHeight, floorPlanHeading, floorPlanSideWidth, floorPlanSideHeight, floorPlanPivot, metadata));
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads positions 0 to 10 in ALL_DEPARTMENT_COLUMNS order. Metadata is found by name.
     */
    public static void loadDepartments(net.sqlcipher.Cursor cursor, ProximiioService service) {
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String name = cursor.getString(1);
                String parentID = cursor.getString(2);
                String[] tags = getTags(cursor.getString(3));
                boolean exclusiveTrilateration = cursor.getInt(4) != 0;
                boolean modifyPositioning = cursor.getInt(5) != 0;
                boolean eddystones = cursor.getInt(6) != 0;
                boolean iBeacons = cursor.getInt(7) != 0;
                boolean alriRex = cursor.getInt(8) != 0;
                boolean nativePositioning = cursor.getInt(9) != 0;
                // The NULL check keeps "no distance" as a null Double instead of 0.0.
                Double trilaterationMaxInputDistance = cursor.isNull(10) ? null : cursor.getDouble(10);
                int metadataIndex = cursor.getColumnIndex(COLUMN_METADATA);
                JSONObject metadata = null;
                if (!cursor.isNull(metadataIndex)) {
                    try {
                        metadata = new JSONObject(cursor.getString(metadataIndex));
                    } catch (JSONException e) {
                        Log.e(TAG, "Invalid JSON in database in offline output! WTF! (" + cursor.getString(12) + ")", e);
                    }
                }
                service.addNetworkObject(new ProximiioDepartment(name, id, parentID, tags, exclusiveTrilateration, modifyPositioning, eddystones, iBeacons, alriRex, nativePositioning,
                        trilaterationMaxInputDistance, metadata));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads positions 0 to 11 in order. Metadata and both transitional columns are found by name,
     * so these three can sit anywhere in the cursor.
     */
    public static void loadInputs(net.sqlcipher.Cursor cursor, ProximiioService service) {
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String name = cursor.getString(1);
                String parentID = cursor.getString(2);
                ProximiioInput.InputType inputType = ProximiioInput.InputType.fromInt(cursor.getInt(3));
                double lat = cursor.getDouble(4);
                double lon = cursor.getDouble(5);
                String beaconJSONString = cursor.getString(6);
                ProximiioBLEDeviceFilter deviceFilter = null;
                if (beaconJSONString != null) {
                    try {
                        // The input type from position 3 must already be parsed, because the
                        // filter is decoded according to it. Filter JSON that cannot be parsed is
                        // logged and leaves the filter null.
                        deviceFilter = ProximiioJSONHelper.jsonToDeviceFilter(new JSONObject(beaconJSONString), inputType);
                    } catch (JSONException e) {
                        Log.e(TAG, "Invalid JSON in database in input beacon filter! WTF! (" + beaconJSONString + ")", e);
                    }
                }
                double height = cursor.getDouble(7);
                // The flags are read with getLong and compared with zero, matching the 0/1 values
                // that addInput binds.
                boolean fixPosition = cursor.getLong(8) != 0;
                double fixPositionThreshold = cursor.getDouble(9);
                boolean fixLevel = cursor.getLong(10) != 0;
                double fixLevelThreshold = cursor.getDouble(11);
                int metadataIndex = cursor.getColumnIndex(COLUMN_METADATA);
                int transitionalIndex = cursor.getColumnIndex(COLUMN_INPUT_TRANSITIONAL);
                int transitionalThresholdIndex = cursor.getColumnIndex(COLUMN_INPUT_TRANSITIONAL_THRESHOLD);
                boolean transitional = cursor.getLong(transitionalIndex) != 0;
                double transitionalThreshold = cursor.getDouble(transitionalThresholdIndex);
                JSONObject metadata = null;
                if (!cursor.isNull(metadataIndex)) {
                    try {
                        metadata = new JSONObject(cursor.getString(metadataIndex));
                    } catch (JSONException e) {
                        Log.e(TAG, "Invalid JSON in database in offline output! WTF! (" + cursor.getString(12) + ")", e);
                    }
                }
                service.addNetworkObject(new ProximiioInput(name, parentID, id, inputType, lat, lon, deviceFilter, height, fixPosition, fixPositionThreshold,
                        fixLevel, fixLevelThreshold, transitional, transitionalThreshold, metadata));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads positions 0 to 11 in ALL_GEOFENCE_COLUMNS order and adds one ProximiioGeofence per
     * row.
     */
    public static void loadGeofences(net.sqlcipher.Cursor cursor, ProximiioService service) {
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String name = cursor.getString(1);
                String parentID = cursor.getString(2);
                double lat = cursor.getDouble(3);
                double lon = cursor.getDouble(4);
                double radius = cursor.getDouble(5);
                String address = cursor.getString(6);
                String enterID = cursor.getString(7);
                // NULL becomes a null Long, so "not entered" is kept instead of turning into time
                // 0.
                Long enterTime = cursor.isNull(8) ? null : cursor.getLong(8);
                double[][] polygon = null;
                if (!cursor.isNull(9)) {
                    String jsonString = cursor.getString(9);
                    if (jsonString != null) {
                        try {
                            polygon = ProximiioJSONHelper.jsonToCoordinates(new JSONArray(jsonString), true);
                        } catch (JSONException e) {
                            Log.e(TAG, "Invalid JSON in database in floor coordinates! WTF! (" + jsonString + ")", e);
                        }
                    }
                }
                JSONObject offlineOutput = null;
                if (!cursor.isNull(10)) {
                    try {
                        // Position 10 holds what addGeofence bound at index 11, the geofence's
                        // metadata JSON, which is passed on here as offlineOutput.
                        offlineOutput = new JSONObject(cursor.getString(10));
                    } catch (JSONException e) {
                        Log.e(TAG, "Invalid JSON in database in offline output! WTF! (" + cursor.getString(10) + ")", e);
                    }
                }
                String exitID = cursor.getString(11);
                service.addNetworkObject(new ProximiioGeofence(name, id, parentID, lat, lon, radius, polygon, address, enterID, enterTime, offlineOutput, exitID));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Rebuilds queued network operations in cursor order and returns them in a list instead of
     * passing them to the service. An empty cursor gives an empty list. The cursor must select id
     * first and then ALL_OPERATION_COLUMNS, because the reads below are shifted by one from
     * addOperation's indices.
     */
    public static ArrayList<ProximiioNetworkOperation> loadOperations(net.sqlcipher.Cursor cursor, ProximiioNetworkManager manager, AsyncHttpClient client, Context context) {
        ArrayList<ProximiioNetworkOperation> operations = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                ProximiioNetworkManager.Operation operation = ProximiioNetworkManager.Operation.fromInt(cursor.getInt(1));
                String url = cursor.getString(2);
                String data = null;
                StringEntity stringEntity = null;
                if (!cursor.isNull(3)) {
                    data = cursor.getString(3);
                    // The stored body text is turned back into a StringEntity for the request, and
                    // the raw text is also kept in data for the operation object.
                    stringEntity = ProximiioNetwork.getStringEntityFromJSON(data);
                }
                String contentType = null;
                if (!cursor.isNull(4)) {
                    contentType = cursor.getString(4);
                }
                String description = cursor.getString(5);
                // The row id read at position 0 goes to the constructor as its last argument,
                // which ties each rebuilt operation to its database row.
                operations.add(new ProximiioNetworkOperation(manager, client, context, url, description, null, operation, stringEntity, contentType, false, data, id));
            }
        } finally {
            cursor.close();
        }
        return operations;
    }

    /**
     * Reads the privacy zone layout. The caller-supplied type sets which object type each
     * ProximiioArea gets, so the same reader can serve any table with this layout.
     */
    public static void loadAreas(net.sqlcipher.Cursor cursor, ProximiioService service, ProximiioNetworkObject.ObjectType type) {
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String name = cursor.getString(1);
                String parentID = cursor.getString(2);
                double lat = cursor.getDouble(3);
                double lon = cursor.getDouble(4);
                double radius = cursor.getDouble(5);
                double[][] polygon = null;
                if (!cursor.isNull(6)) {
                    String jsonString = cursor.getString(6);
                    if (jsonString != null) {
                        try {
                            polygon = ProximiioJSONHelper.jsonToCoordinates(new JSONArray(jsonString), true);
                        } catch (JSONException e) {
                            Log.e(TAG, "Invalid JSON in database in floor coordinates! WTF! (" + jsonString + ")", e);
                        }
                    }
                }
                // entered is read from position 7 as 0/1, matching addArea's index 8.
                boolean entered = cursor.getLong(7) != 0;
                int metadataIndex = cursor.getColumnIndex(COLUMN_METADATA);
                JSONObject metadata = null;
                if (!cursor.isNull(metadataIndex)) {
                    try {
                        metadata = new JSONObject(cursor.getString(metadataIndex));
                    } catch (JSONException e) {
                        Log.e(TAG, "Invalid JSON in database in offline output! WTF! (" + cursor.getString(12) + ")", e);
                    }
                }
                service.addNetworkObject(new ProximiioArea(id, parentID, type, name, metadata, lat, lon, radius, polygon, entered));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds a map from input id to the JSON that getInputIDJSON makes from the id and its
     * timestamp, sized from the row count. Rows for which that helper returns null are skipped.
     * The id primary key means no key appears twice.
     */
    public static HashMap<String, JSONObject> loadInputIDs(net.sqlcipher.Cursor cursor) {
        HashMap<String, JSONObject> inputIDs = new HashMap<>(cursor.getCount());
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                JSONObject object = ProximiioJSONHelper.getInputIDJSON(id, cursor.getLong(1));
                if (object != null) {
                    inputIDs.put(id, object);
                }
            }
        } finally {
            cursor.close();
        }
        return inputIDs;
    }

    /**
     * Reports whether onCreate has run on this helper instance, either on first creation or
     * through clear.
     */
    public boolean isFirstInit() {
        return firstInit;
    }

    /**
     * Returns the first row whose text parses as a JSONArray. Rows that fail are logged and
     * skipped. It returns null when no row parses or the cursor is empty. The finally block still
     * closes the cursor on the early return.
     */
    public static JSONArray loadBatch(net.sqlcipher.Cursor cursor) {
        try {
            while (cursor.moveToNext()) {
                String jsonString = cursor.getString(0);
                try {
                    return new JSONArray(jsonString);
                } catch (JSONException e) {
                    Log.e(TAG, "Saved JSONArray couldn't be parsed to JSONArray!", e);
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Never returns null: NULL input, unreadable JSON or a null conversion all give an empty
     * array. For example, the text ["a","b"] gives {"a","b"}, and a NULL column gives a
     * zero-length array.
     */
    private static String[] getTags(String jsonString) {
        String[] tags = new String[0];
        if (jsonString != null) {
            try {
                tags = ProximiioJSONHelper.jsonToStringArray(new JSONArray(jsonString));
                if (tags == null) {
                    tags = new String[0];
                }
            } catch (JSONException e) {
                Log.e(TAG, "Invalid JSON in database in place tags! WTF! (" + jsonString + ")", e);
            }
        }
        return tags;
    }

    public boolean testColumnExists(SQLiteDatabase db, String table, String column) {
        // Quotes are doubled so the names stay inside their SQL string literals.
        String escapedTable = String.valueOf(table).replace("'", "''");
        String escapedColumn = String.valueOf(column).replace("'", "''");
        Cursor cursor = db.rawQuery("select count(*) from pragma_table_info('" + escapedTable + "') where name='" + escapedColumn + "';", null);
        boolean exists = false;
        if (cursor != null) {
            // A count query always returns exactly one row, so the first row is read without
            // checking moveToFirst.
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            if (count > 0) {
                exists = true;
            }
            cursor.close();
        }
        return exists;
    }
}
