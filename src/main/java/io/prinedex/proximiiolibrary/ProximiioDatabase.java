/*
 * Keeps a local SQLCipher database of applications and network objects (places, floors,
 * departments, inputs, geofences, privacy zones), plus batches, input IDs and queued operations,
 * and mirrors each stored change into the service's in-memory state. The constructor opens the
 * file with the auth key as password; if a different key was stored, it opens with the old one,
 * wipes the data and re-keys. Inserts are tried first and fall back to updates when a constraint
 * fails. Bulk loads run between beginTransaction and an endTransaction overload, which relax and
 * then restore database settings and the loading flag. checkUpdate and update compare the device
 * position with a stored centre and radius to decide when to ask the network for fresh data.
 */
package io.prinedex.proximiiolibrary;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONObject;

class ProximiioDatabase {
    /**
     * Fraction of the radius kept as a margin: with a 1000 m radius, checkUpdate refreshes once
     * the distance reaches 1000 - 1000 * 0.1 = 900 m.
     */
    private static final float DATABASE_UPDATE_RADIUS_SAFEZONE_MULTIPLIER = 0.1f;

    private static final String TAG = "ProximiioDatabase";

    /**
     * Also used as the database password, so changing it requires the re-key path in the
     * constructor.
     */
    private final String authKey;
    private final ProximiioNetwork proximiioNetwork;
    private final ProximiioService service;
    private final Context context;

    private SQLiteDatabase database;
    private ProximiioDatabaseHelper databaseHelper;

    /**
     * Centre and radius of the area the stored data covers; set through setLocation, and left at
     * zero until a location is restored or recorded.
     */
    private double lat;
    private double lon;
    private double radius;

    /**
     * True from beginTransaction or update until endTransaction; update checks it so a second
     * network load is not started while one runs.
     */
    private boolean loading;

    public ProximiioDatabase(Context context, String authKey, ProximiioService service, ProximiioNetwork proximiioNetwork) {
        this.authKey = authKey;
        this.service = service;
        this.proximiioNetwork = proximiioNetwork;
        this.context = context;
        // The native SQLCipher libraries must be loaded before any database can be opened.
        net.sqlcipher.database.SQLiteDatabase.loadLibs(context);
        databaseHelper = new ProximiioDatabaseHelper(context);
        String databaseToken = ProximiioStorage.getDatabaseToken(context);
        // A missing token or one equal to authKey means the file is, or will be, encrypted under
        // the current key.
        if (databaseToken == null || databaseToken.equals(authKey)) {
            try {
                database = databaseHelper.getWritableDatabase(authKey);
            } catch (SQLiteException e) {
                Log.e(TAG, "Failed to open database, deleting database");
                // Nulling the helper makes destroy skip close and only delete the file and stored
                // flags, so a new empty database can be created with the current key.
                databaseHelper = null;
                destroy(true);
                databaseHelper = new ProximiioDatabaseHelper(context);
                database = databaseHelper.getWritableDatabase(authKey);
            }
            // A database that existed before but whose stored init flag is not set (endTransaction
            // sets it) is treated as a partial load and wiped.
            if (!databaseHelper.isFirstInit() && !ProximiioStorage.getDatabaseInit(context)) {
                databaseHelper.clear(database);
                ProximiioStorage.clearDatabase(context);
            }
        } else {
            // The file is still encrypted under the old token, so that token is needed to open it
            // before clearing.
            database = databaseHelper.getWritableDatabase(databaseToken);
            databaseHelper.clear(database);
            // The file is re-encrypted under the new key, and the stored token is updated to match.
            database.changePassword(authKey);
            ProximiioStorage.setDatabaseToken(authKey, context);
            ProximiioStorage.clearDatabase(context);
            Log.w(TAG, "Auth key has changed, erasing data!");
        }
        // A new database gets its token recorded; otherwise the saved coverage centre and radius
        // are restored, with a null context so they are not written back.
        if (databaseHelper.isFirstInit()) {
            ProximiioStorage.setDatabaseToken(authKey, context);
        }
        else {
            double[] databaseLocation = ProximiioStorage.getDatabaseLocation(context);
            if (databaseLocation != null) {
                setLocation(
                        databaseLocation[0],
                        databaseLocation[1],
                        databaseLocation[2],
                        null);
            }
        }
    }

    /**
     * Chooses the insert or update SQL for the object's type, binds the object through the
     * matching helper method and runs it. Inserting an id that already exists throws
     * SQLiteConstraintException, which the callers catch. The cast assumes getType matches the
     * object's class; unknown types are logged and nothing is written.
     */
    private void changedNetworkObject(ProximiioNetworkObject o, boolean insert) {
        SQLiteStatement statement;
        switch (o.getType()) {
            case PLACES:
                statement = database.compileStatement(insert ? databaseHelper.getInsertPlace() : databaseHelper.getUpdatePlace());
                ProximiioDatabaseHelper.addPlace(statement, (ProximiioPlace) o);
                break;
            case FLOORS:
                statement = database.compileStatement(insert ? databaseHelper.getInsertFloor() : databaseHelper.getUpdateFloor());
                ProximiioDatabaseHelper.addFloor(statement, (ProximiioFloor) o);
                break;
            case PRIVACY_ZONES:
                statement = database.compileStatement(insert ? databaseHelper.getInsertPrivacyZone() : databaseHelper.getUpdatePrivacyZone());
                ProximiioDatabaseHelper.addArea(statement, (ProximiioArea) o);
                break;
            case DEPARTMENTS:
                statement = database.compileStatement(insert ? databaseHelper.getInsertDepartment() : databaseHelper.getUpdateDepartment());
                ProximiioDatabaseHelper.addDepartment(statement, (ProximiioDepartment) o);
                break;
            case INPUTS:
                statement = database.compileStatement(insert ? databaseHelper.getInsertInput() : databaseHelper.getUpdateInput());
                ProximiioDatabaseHelper.addInput(statement, (ProximiioInput) o);
                break;
            case GEOFENCES:
                statement = database.compileStatement(insert ? databaseHelper.getInsertGeofence() : databaseHelper.getUpdateGeofence());
                ProximiioDatabaseHelper.addGeofence(statement, (ProximiioGeofence) o);
                break;
            default:
                Log.w(TAG, "Unimplemented type!");
                return;
        }

        statement.execute();
        // Closing releases the compiled statement; a new one is compiled on every call.
        statement.close();
    }

    private void changedApplication(ProximiioApplication application, boolean insert) {
        SQLiteStatement statement = database.compileStatement(insert ? databaseHelper.getInsertApplication() : databaseHelper.getUpdateApplication());
        ProximiioDatabaseHelper.addApplication(statement, application);
        statement.execute();
        statement.close();
    }

    /**
     * True only if at least one row with that id was removed, so callers notify the service only
     * for real deletions.
     */
    private boolean generalDelete(String table, String id) {
        return database.delete(table, "id=?", new String[] { id }) != 0;
    }

    /**
     * A null context updates only the fields; a non-null one also persists them through
     * ProximiioStorage.
     */
    private void setLocation(double lat, double lon, double radius, Context context) {
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;

        if (context != null) {
            ProximiioStorage.setDatabaseLocation(lat, lon, radius, context);
        }
    }

    /**
     * Insert-first upsert: the service is told add or update to match what the database actually
     * did.
     */
    public void addApplication(ProximiioApplication application) {
        try {
            changedApplication(application, true);
            service.addApplication(application);
        } catch (SQLiteConstraintException e) {
            changedApplication(application, false);
            service.updateApplication(application);
        }
    }

    public void addNetworkObject(ProximiioNetworkObject networkObject) {
        try {
            changedNetworkObject(networkObject, true);
            service.addNetworkObject(networkObject);
        } catch (SQLiteConstraintException e) {
            changedNetworkObject(networkObject, false);
            service.updateNetworkObject(networkObject);
        }
    }

    /**
     * Create and update are handed to the network fetch and return early, skipping the event-date
     * update here; deletes and null ids do reach it.
     */
    public void applicationChanged(String id, ProximiioFirebase.Request request, Map<String, Object> event, ProximiioFirebase proximiioFirebase) {
        if (id != null) {
            boolean changed = false;
            switch (request) {
                case CREATE:
                case UPDATE:
                    proximiioNetwork.getApplication(id, request, event, proximiioFirebase);
                    return;
                case DELETE:
                    changed = generalDelete("Applications", id);
                    if (changed)
                        service.deleteApplication(id);
                    break;
            }
        }
        else {
            Log.e(TAG, "Application config change with a null ID!");
        }
        proximiioFirebase.updateLastEventDate(event);
    }

    /**
     * Turns off synchronous writes, cipher memory security and locking for speed during a bulk
     * load; every call must be paired with an endTransaction overload, which restores them.
     */
    public void beginTransaction() {
        loading = true;
        database.execSQL("PRAGMA synchronous=OFF;");
        database.execSQL("PRAGMA cipher_memory_security=OFF;");
        database.setLockingEnabled(false);
        database.beginTransaction();
    }

    public void checkUpdate(double lat, double lon) {
        // Refreshes when any object type still needs downloading or the position is inside the
        // outer 10% of the covered radius.
        if (!getDownloadNeeded().isEmpty() || getDistance(lat, lon) >= radius - radius * DATABASE_UPDATE_RADIUS_SAFEZONE_MULTIPLIER) {
            update(lat, lon);
        }
    }

    public void clearInputIDs() {
        // Removes every row from InputIDs.
        database.delete("InputIDs", null, new String[0]);
    }

    /**
     * Uses the full radius with no margin, so a point 950 m from the centre of a 1000 m area is
     * contained yet still triggers checkUpdate.
     */
    public boolean contains(double lat, double lon) {
        return getDistance(lat, lon) <= radius;
    }

    public void deleteOperation(long id) {
        database.delete("Operations", "id=?", new String[] { String.valueOf(id) });
    }

    /**
     * With delete true, stored flags are cleared and the file named "ProximiioDatabase" is removed
     * from the app's database directory.
     */
    public void destroy(boolean delete) {
        if (databaseHelper != null) databaseHelper.close();
        if (delete) {
            ProximiioStorage.clearDatabase(context);
            context.getDatabasePath("ProximiioDatabase").delete();
        }
    }

    /**
     * Ends a load that covered a new area; since updateLocation is true, the limitReached argument
     * passed here does not change the outcome.
     */
    public void endTransaction(double lat, double lon, double radius, Context context) {
        endTransaction(true, lat, lon, radius, context, true);
    }

    public boolean getApplicationsDownloadNeeded() {
        return ProximiioStorage.getDownloadApplications(context);
    }

    public String getAuthKey() {
        return authKey;
    }

    /**
     * Metres from the given point to the stored centre, written by Location.distanceBetween into
     * results[0].
     */
    private double getDistance(double lat, double lon) {
        float[] results = new float[1];
        Location.distanceBetween(lat, lon, this.lat, this.lon, results);
        return results[0];
    }

    public EnumSet<ProximiioNetworkObject.ObjectType> getDownloadNeeded() {
        return ProximiioStorage.getDownloadTypes(context);
    }

    public boolean isFirstInit() {
        return databaseHelper.isFirstInit();
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * In remote mode applications are not read; every other table is read in full and handed to
     * the service in this order.
     */
    public void load(boolean remoteMode) {
        if (!remoteMode) {
            ProximiioDatabaseHelper.loadApplications(database.query("Applications", null, null, null, null, null, null), service);
            service.applicationsLoaded();
        }
        ProximiioDatabaseHelper.loadPlaces(database.query("Places", null, null, null, null, null, null), service);
        ProximiioDatabaseHelper.loadFloors(database.query("Floors", null, null, null, null, null, null), service);
        ProximiioDatabaseHelper.loadDepartments(database.query("Departments", null, null, null, null, null, null), service);
        ProximiioDatabaseHelper.loadInputs(database.query("Inputs", null, null, null, null, null, null), service);
        ProximiioDatabaseHelper.loadGeofences(database.query("Geofences", null, null, null, null, null, null), service);
        ProximiioDatabaseHelper.loadAreas(database.query("PrivacyZones", null, null, null, null, null, null), service, ProximiioNetworkObject.ObjectType.PRIVACY_ZONES);
    }

    public JSONArray loadBatch(String batchType) {
        // Reads only the json column of rows with the given batchType; saveBatch writes those
        // rows.
        return ProximiioDatabaseHelper.loadBatch(database.query("Batches", new String[] { "json" }, "batchType=?", new String[] { batchType }, null, null, null));
    }

    public HashMap<String, JSONObject> loadInputIDs() {
        return ProximiioDatabaseHelper.loadInputIDs(database.query("InputIDs", null, null, null, null, null, null));
    }

    public ArrayList<ProximiioNetworkOperation> loadOperations(ProximiioNetworkManager proximiioNetworkManager, AsyncHttpClient asyncHttpClient, Context context) {
        // Rebuilds queued operations using the given manager, client and context, so they can be
        // resent.
        return ProximiioDatabaseHelper.loadOperations(database.query("Operations", null, null, null, null, null, null), proximiioNetworkManager, asyncHttpClient, context);
    }

    /**
     * Same flow as applicationChanged, with the request type selecting which table a delete
     * targets.
     */
    public void networkObjectChanged(String id, ProximiioFirebase.RequestType requestType, ProximiioFirebase.Request request, Map<String, Object> event, ProximiioFirebase proximiioFirebase) {
        if (id != null) {
            boolean changed = false;
            ProximiioNetworkObject updatedNetworkObject;
            switch (request) {
                case CREATE:
                case UPDATE:
                    proximiioNetwork.getSingle(id, requestType.getRequest(), request, event, proximiioFirebase);
                    return;
                case DELETE:
                    switch (requestType) {
                        case PLACE:
                            changed = generalDelete("Places", id);
                            break;
                        case FLOOR:
                            changed = generalDelete("Floors", id);
                            break;
                        case DEPARTMENT:
                            changed = generalDelete("Departments", id);
                            break;
                        case INPUT:
                            changed = generalDelete("Inputs", id);
                            break;
                        case GEOFENCE:
                            changed = generalDelete("Geofences", id);
                            break;
                        case PRIVACY_ZONE:
                            changed = generalDelete("PrivacyZones", id);
                            break;
                        default:
                            Log.w(TAG, "Unimplemented type!");
                            return;
                    }
                    if (changed) {
                        // Removes the object from memory; a null result means it was deleted from
                        // the database but not found in RAM.
                        updatedNetworkObject = service.deleteNetworkObject(id, requestType.getRequest());
                        if (updatedNetworkObject != null)
                            service.dataChanged(requestType.getRequest(), ProximiioFirebase.Request.DELETE, updatedNetworkObject);
                        else
                            Log.e(TAG, "Received ProximiioNetworkObject delete but no corresponding ID was found in RAM!");
                    }
                    break;
            }
        }
        else {
            Log.e(TAG, "Config change with a null ID!");
        }
        proximiioFirebase.updateLastEventDate(event);
    }

    public void saveBatch(String batchType, JSONArray batch) {
        ContentValues contentValues = new ContentValues(2);
        contentValues.put("batchType", batchType);
        contentValues.put("json", batch.toString());
        // replace removes any row that conflicts on a unique constraint before inserting, so a
        // repeated key overwrites rather than fails.
        database.replace("Batches", null, contentValues);
    }

    public void saveInputID(String inputID, long inputRowID) {
        // Runs the helper's update SQL with the input ID and row ID bound.
        SQLiteStatement statement = database.compileStatement(databaseHelper.getUpdateInputID());
        ProximiioDatabaseHelper.addInputID(statement, inputID, inputRowID);
        statement.execute();
        statement.close();
    }

    public long saveOperation(ProximiioNetworkOperation operation) {
        SQLiteStatement statement = database.compileStatement(databaseHelper.getInsertOperation());
        ProximiioDatabaseHelper.addOperation(statement, operation);
        // The returned row id is what deleteOperation later takes to remove the operation.
        long rowID = statement.executeInsert();
        statement.close();
        return rowID;
    }

    public void setApplicationDownloadsDone() {
        ProximiioStorage.setDownloadApplications(false, context);
    }

    public void setDownloadDone(ProximiioNetworkObject.ObjectType objectType) {
        ProximiioStorage.deleteDownloadType(objectType, context);
    }

    public void setDownloadsDone() {
        ProximiioStorage.deleteDownloadTypes(context);
    }

    public void update(double lat, double lon) {
        // Only one network load runs at a time; the flag is cleared by endTransaction.
        if (!loading) {
            loading = true;
            proximiioNetwork.load(lat, lon);
        }
    }

    public void updateApplication(ProximiioApplication application) {
        changedApplication(application, false);
        service.updateApplication(application);
    }

    public void updateAreaEntered(ProximiioArea area) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("entered", area.isEntered());
        // Only privacy zones have a stored entered column; other area types are logged and not
        // saved.
        switch (area.getType()) {
            case PRIVACY_ZONES:
                database.update("PrivacyZones", contentValues, "id=?", new String[] { area.getID() });
                break;
            default:
                Log.w(TAG, "Unimplemented area type!");
        }
    }

    public void updateGeofenceEntered(ProximiioGeofence geofence) {
        // Writes only the enter and exit fields, leaving the rest of the geofence row unchanged.
        ContentValues contentValues = new ContentValues(3);
        contentValues.put("enterID", geofence.getEnterID());
        contentValues.put("enterTime", geofence.getEnterTime());
        contentValues.put("exitID", geofence.getExitID());
        database.update("Geofences", contentValues, "id=?", new String[] { geofence.getID() });
    }

    public void updateNetworkObject(ProximiioNetworkObject networkObject) {
        changedNetworkObject(networkObject, false);
        service.updateNetworkObject(networkObject);
    }

    /**
     * Ends a load without a location; limitReached decides whether the data is marked complete.
     */
    public void endTransaction(Context context, boolean limitReached) {
        endTransaction(false, 0, 0, 0, context, limitReached);
    }

    private void endTransaction(boolean updateLocation, double lat, double lon, double radius, Context context, boolean limitReached) {
        // Commits everything done since beginTransaction, then restores the settings
        // beginTransaction relaxed. setDatabaseInit records a finished load, which the constructor
        // checks to keep data on the next start.
        database.setTransactionSuccessful();
        database.endTransaction();
        database.setLockingEnabled(true);
        database.execSQL("PRAGMA synchronous=NORMAL;");
        database.execSQL("PRAGMA cipher_memory_security=ON;");
        loading = false;
        ProximiioStorage.setDatabaseInit(context);
        // A location update records the new centre only. The completion flag is set only for
        // non-location loads where limitReached is false.
        if (updateLocation) {
            setLocation(lat, lon, radius, context);
        } else
        if (!limitReached) {
            ProximiioStorage.setDatabaseComplete(context);
        } else {
            // limitReached true means the item limit was hit, so the data is left marked incomplete.
            Log.e(TAG, "Item count limit was reached! Please switch to remote mode!");
        }
        service.itemsLoaded();
    }
}
