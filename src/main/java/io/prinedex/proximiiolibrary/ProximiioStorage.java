/*
 * Keeps account, login and local-database settings in a key-value preference store and caches each
 * value in a static field shared by every caller in the process. The store is opened lazily by
 * setPreferences, which methods run before touching preferences. Getters read a key only while
 * their cache field is null and then reuse it, setters write with apply and update the cache at
 * once, and the clear methods remove a group of keys and null the matching fields so the next get
 * reads the store again. Coordinates are saved as raw long bits and download types as a set of
 * numeric strings.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.securepreferences.SecurePreferences;

import io.prinedex.proximiiolibrary.ProximiioNetworkObject.ObjectType;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

class ProximiioStorage {
    private static final String TAG = "ProximiioStorage";
    /**
     * Opened once by setPreferences with the Context of the first call that needs it, then reused
     * for every later call.
     */
    private static SharedPreferences preferences = null;

    /**
     * Cached copies of stored values, where null means not read yet, which is why they are boxed
     * types rather than primitives.
     */
    private static Boolean databaseInit;
    private static String databaseEventTimestamp;
    private static Boolean databaseComplete;
    private static Double databaseLat;
    private static Double databaseLon;
    private static Double databaseRadius;
    private static Integer databaseCipherVersion;
    private static String databaseToken;
    private static EnumSet<ObjectType> downloadTypes;
    private static Boolean downloadApplications;
    private static String email;
    private static String password;
    private static String token;
    private static String tokenApplication;
    private static String id;
    private static String app;
    private static Float totalDistance;

    public ProximiioStorage() {
    }

    /**
     * Loading the set first makes sure downloadTypes is not null before addAll, and the whole
     * merged set is then written back.
     */
    public static void addDownloadTypes(EnumSet<ObjectType> downloadTypes, Context context) {
        ProximiioStorage.setPreferences(context);
        ProximiioStorage.getDownloadTypes(context);

        ProximiioStorage.downloadTypes.addAll(downloadTypes);
        ProximiioStorage.saveDownloadTypes();
    }

    /**
     * getTotalDistance fills the cache so the += has a value to unbox; for example, a stored 2.5
     * plus a distance of 1.0 saves 3.5.
     */
    public static void addTotalDistance(float distance, Context context) {
        ProximiioStorage.setPreferences(context);
        ProximiioStorage.getTotalDistance(context);

        ProximiioStorage.totalDistance += distance;
        preferences.edit().putFloat("totalDistance", totalDistance).apply();
    }

    public static void clearAccount(Context context) {
        ProximiioStorage.setPreferences(context);

        preferences.edit()
                .remove("ID")
                .remove("app")
                .remove("distanceTime")
                .remove("totalDistance")
                .apply();

        // The matching cache fields are reset as well. The
        // distanceTime key is removed from the store but is never cached here.
        id = null;
        app = null;
        totalDistance = null;
    }

    public static void clearDatabase(Context context) {
        ProximiioStorage.setPreferences(context);

        preferences.edit()
                .remove("databaseEventTimestamp")
                .remove("databaseComplete")
                .remove("databaseLat")
                .remove("databaseLon")
                .remove("databaseRadius")
                .remove("databaseInit")
                .remove("databaseCipherVersion")
                .remove("downloadTypes")
                .remove("downloadApplications")
                .apply();

        // The removed keys also have their cached values reset.
        // databaseToken is neither removed nor reset.
        databaseEventTimestamp = null;
        databaseComplete = null;
        databaseLat = null;
        databaseLon = null;
        databaseRadius = null;
        databaseInit = null;
        databaseCipherVersion = null;
        downloadTypes = null;
        downloadApplications = null;
    }

    public static void clearLogin(Context context) {
        ProximiioStorage.setPreferences(context);

        preferences.edit()
                .remove("token")
                .remove("email")
                .remove("password")
                .remove("tokenApplication")
                .apply();

        token = null;
        email = null;
        password = null;
        tokenApplication = null;
    }

    /**
     * The store is rewritten only when remove reports that the type was actually in the set.
     */
    public static void deleteDownloadType(ObjectType downloadType, Context context) {
        ProximiioStorage.setPreferences(context);
        ProximiioStorage.getDownloadTypes(context);

        if (ProximiioStorage.downloadTypes.remove(downloadType)) {
            ProximiioStorage.saveDownloadTypes();
        }
    }

    /**
     * An already empty set causes no write.
     */
    public static void deleteDownloadTypes(Context context) {
        ProximiioStorage.setPreferences(context);
        ProximiioStorage.getDownloadTypes(context);

        if (!ProximiioStorage.downloadTypes.isEmpty()) {
            ProximiioStorage.downloadTypes.clear();
            ProximiioStorage.saveDownloadTypes();
        }
    }

    public static String getApp(Context context) {
        if (app == null) {
            ProximiioStorage.setPreferences(context);
            app = preferences.getString("app", null);
        }

        return app;
    }

    /**
     * Falls back to 0 when the key is absent, and that default is cached, so later calls do not
     * read the store again.
     */
    public static int getDatabaseCipherVersion(Context context) {
        if (databaseCipherVersion == null) {
            ProximiioStorage.setPreferences(context);
            databaseCipherVersion = preferences.getInt("databaseCipherVersion", 0);
        }

        return databaseCipherVersion;
    }

    public static boolean getDatabaseComplete(Context context) {
        if (databaseComplete == null) {
            ProximiioStorage.setPreferences(context);
            databaseComplete = preferences.getBoolean("databaseComplete", false);
        }

        return databaseComplete;
    }

    /**
     * A missing key leaves the cache null, so each call keeps querying the store until a timestamp
     * is saved.
     */
    public static String getDatabaseEventTimestamp(Context context) {
        if (databaseEventTimestamp == null) {
            ProximiioStorage.setPreferences(context);
            databaseEventTimestamp = preferences.getString("databaseEventTimestamp", null);
        }

        return databaseEventTimestamp;
    }

    public static boolean getDatabaseInit(Context context) {
        if (databaseInit == null) {
            ProximiioStorage.setPreferences(context);
            databaseInit = preferences.getBoolean("databaseInit", false);
        }

        return databaseInit;
    }

    /**
     * Returns a new array of latitude, longitude and radius, or null if any of the three keys is
     * missing.
     */
    public static double[] getDatabaseLocation(Context context) {
        if (databaseLat == null || databaseLon == null || databaseRadius == null) {
            ProximiioStorage.setPreferences(context);

            try {
                // SharedPreferences has no double type, so each value is stored as its raw long
                // bits and turned back with longBitsToDouble, and the contains check keeps an
                // absent key as null instead of turning the default 0 into 0.0.
                databaseLat = preferences.contains("databaseLat") ? Double.longBitsToDouble(preferences.getLong("databaseLat", 0)) : null;
                databaseLon = preferences.contains("databaseLon") ? Double.longBitsToDouble(preferences.getLong("databaseLon", 0)) : null;
                databaseRadius = preferences.contains("databaseRadius") ? Double.longBitsToDouble(preferences.getLong("databaseRadius", 0)) : null;
            } catch (ClassCastException e) {
                preferences.edit()
                        .remove("databaseLat")
                        .remove("databaseLon")
                        .remove("databaseRadius")
                        .apply();

                return null;
            }

            // Reached when at least one key was absent, and the values that were found stay
            // cached.
            if (databaseLat == null || databaseLon == null || databaseRadius == null) {
                return null;
            }
        }

        return new double[] {databaseLat, databaseLon, databaseRadius};
    }

    public static String getDatabaseToken(Context context) {
        if (databaseToken == null) {
            ProximiioStorage.setPreferences(context);
            databaseToken = preferences.getString("databaseToken", null);
        }

        return databaseToken;
    }

    public static boolean getDownloadApplications(Context context) {
        if (downloadApplications == null) {
            ProximiioStorage.setPreferences(context);
            downloadApplications = preferences.getBoolean("downloadApplications", false);
        }

        return downloadApplications;
    }

    /**
     * The returned EnumSet is the cached object itself, so changes a caller makes to it show up in
     * later reads but are not saved until a method here calls saveDownloadTypes.
     */
    public static EnumSet<ObjectType> getDownloadTypes(Context context) {
        if (downloadTypes == null) {
            ProximiioStorage.setPreferences(context);

            Set<String> data = preferences.getStringSet("downloadTypes", null);

            // A missing key yields an empty set that is cached, so the store is not read again.
            downloadTypes = EnumSet.noneOf(ObjectType.class);

            if (data != null) {
                for (String type : data) {
                    // Each entry is the decimal form of ObjectType.toInt as written by
                    // saveDownloadTypes; for example, "2" becomes ObjectType.fromInt(2).
                    ProximiioStorage.downloadTypes.add(ObjectType.fromInt(Integer.parseInt(type)));
                }
            }
        }

        return downloadTypes;
    }

    /**
     * Both values must be present: if either is missing, null is returned and whichever one was
     * found stays cached.
     */
    public static String[] getEmailPassword(Context context) {
        if (email == null || password == null) {
            ProximiioStorage.setPreferences(context);

            email = preferences.getString("email", null);
            password = preferences.getString("password", null);

            if (email == null || password == null) {
                return null;
            }
        }

        return new String[] {email, password};
    }

    /**
     * created must have at least one element, and created[0] is set to true only when a new random
     * UUID is made and saved; it is left as it is when the ID comes from the cache or the store.
     */
    public static String getID(Context context, boolean[] created) {
        if (id == null) {
            ProximiioStorage.setPreferences(context);
            id = preferences.getString("ID", null);

            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString("ID", id).apply();
                created[0] = true;
            }
        }

        return id;
    }

    public static String getToken(Context context) {
        if (token == null) {
            ProximiioStorage.setPreferences(context);
            token = preferences.getString("token", null);
        }

        return token;
    }

    public static String getTokenApplication(Context context) {
        if (tokenApplication == null) {
            ProximiioStorage.setPreferences(context);
            tokenApplication = preferences.getString("tokenApplication", null);
        }

        return tokenApplication;
    }

    public static float getTotalDistance(Context context) {
        if (totalDistance == null) {
            ProximiioStorage.setPreferences(context);
            totalDistance = preferences.getFloat("totalDistance", 0.f);
        }

        return totalDistance;
    }

    /**
     * Loads the saved options, merges the given ones into them, saves the result and returns the
     * merged object.
     */
    public static ProximiioOptions options(Context context, ProximiioOptions options) {
        ProximiioStorage.setPreferences(context);

        try {
            ProximiioOptions combined = ProximiioOptions.load(preferences);
            combined.mergeAndSave(options, preferences);

            return combined;
        } catch (ClassCastException ignored) {
            Log.e(TAG, "Corrupt data found, clearing all data. If this occurs frequently, please reinstall app.");
            ProximiioStorage.clearDatabase(context);
            ProximiioStorage.clearLogin(context);
            ProximiioStorage.clearAccount(context);
            ProximiioOptions.clear(preferences);

            // Try again after clear
            return ProximiioStorage.options(context, options);
        }
    }

    /**
     * Expects preferences to be open and downloadTypes to be loaded, so callers run setPreferences
     * and getDownloadTypes first, and the stored set is replaced as a whole.
     */
    private static void saveDownloadTypes() {
        Set<String> data = new HashSet<>();

        for (ObjectType type:  downloadTypes) {
            data.add(String.valueOf(type.toInt()));
        }

        preferences.edit().putStringSet("downloadTypes", data).apply();
    }

    /**
     * apply writes in the background, but the cache field is set right away, so getters return the
     * new value at once.
     */
    public static void setApp(final String app, Context context) {
        ProximiioStorage.setPreferences(context);

        preferences.edit().putString("app", app).apply();
        ProximiioStorage.app = app;
    }

    public static void setDatabaseCipherVersion(Context context, int version) {
        ProximiioStorage.setPreferences(context);

        preferences.edit().putInt("databaseCipherVersion", version).apply();
        databaseCipherVersion = version;
    }

    /**
     * Only ever stores true, and the flag goes back to false only when clearDatabase removes the
     * key.
     */
    public static void setDatabaseComplete(Context context) {
        ProximiioStorage.setPreferences(context);

        preferences.edit().putBoolean("databaseComplete", true).apply();
        databaseComplete = true;
    }

    public static void setDatabaseEventTimestamp(final String databaseEventTimestamp, Context context) {
        ProximiioStorage.setPreferences(context);

        preferences.edit().putString("databaseEventTimestamp", databaseEventTimestamp).apply();
        ProximiioStorage.databaseEventTimestamp = databaseEventTimestamp;
    }

    public static void setDatabaseInit(Context context) {
        ProximiioStorage.setPreferences(context);

        preferences.edit().putBoolean("databaseInit", true).apply();
        databaseInit = true;
    }

    /**
     * doubleToRawLongBits keeps the exact bit pattern so getDatabaseLocation restores the same
     * doubles.
     */
    public static void setDatabaseLocation(double lat, double lon, double radius, Context context) {
        ProximiioStorage.setPreferences(context);

        preferences
                .edit()
                .putLong("databaseLat", Double.doubleToRawLongBits(lat))
                .putLong("databaseLon", Double.doubleToRawLongBits(lon))
                .putLong("databaseRadius", Double.doubleToRawLongBits(radius))
                .apply();

        databaseLat = lat;
        databaseLon = lon;
        databaseRadius = radius;
    }

    public static void setDatabaseToken(final String databaseToken, Context context) {
        ProximiioStorage.setPreferences(context);

        preferences.edit().putString("databaseToken", databaseToken).apply();
        ProximiioStorage.databaseToken = databaseToken;
    }

    public static void setDownloadApplications(boolean downloadApplications, Context context) {
        ProximiioStorage.setPreferences(context);

        preferences.edit().putBoolean("downloadApplications", downloadApplications).apply();
        ProximiioStorage.downloadApplications = downloadApplications;
    }

    /**
     * Both values go in one edit, so they are applied together.
     */
    public static void setEmailPassword(final String email, final String password, Context context) {
        ProximiioStorage.setPreferences(context);

        preferences.edit().putString("email", email).putString("password", password).apply();
        ProximiioStorage.email = email;
        ProximiioStorage.password = password;
    }

    /**
     * Tries SecurePreferences first, and if that constructor throws IllegalStateException it falls
     * back to the plain private preferences file named ProximiioStorage; it does nothing once a
     * store is open.
     */
    private static void setPreferences(Context context) {
        if (preferences == null) {
            try {
                preferences = new SecurePreferences(context);
            } catch (IllegalStateException e) {
                preferences = context.getSharedPreferences("ProximiioStorage", Context.MODE_PRIVATE);
            }
        }
    }

    public static void setToken(final String token, Context context) {
        ProximiioStorage.setPreferences(context);

        preferences.edit().putString("token", token).apply();
        ProximiioStorage.token = token;
    }

    public static void setTokenApplication(final String tokenApplication, Context context) {
        ProximiioStorage.setPreferences(context);

        preferences.edit().putString("tokenApplication", tokenApplication).apply();
        ProximiioStorage.tokenApplication = tokenApplication;
    }
}
