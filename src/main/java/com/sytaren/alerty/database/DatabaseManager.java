/*
 * Stores the app's data in one local SQLite database and converts between its rows and the app's
 * objects: map entries, track positions, contacts, groups, emergency contacts, Wi-Fi access
 * points, alert points and regions, friends and a single settings row. The first constructor call
 * opens a writable connection through the inner SQLiteOpenHelper, which builds the schema for a
 * new file and rebuilds it on a version change. That helper and connection are static, so every
 * instance works on the same database until close() clears them. Most read methods copy rows into
 * new objects and close their cursor, while people(), alertPoints(), alertRegions(), alertUsers(),
 * regionUsers(), alertRegionPoints() and getFriend() hand back an open Cursor the caller must
 * close. Settings getters read columns by position, so they depend on the column order in the
 * LocalSettings create statement.
 */
package com.sytaren.alerty.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sytaren.alerty.location.MapEntry;
import com.sytaren.alerty.location.Position;
import com.sytaren.alerty.settings.Contact;
import com.sytaren.alerty.settings.Group;
import com.sytaren.alerty.settings.WifiAp;
import com.peldevo.library.utils.YWLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Methods marked synchronized lock only the instance they are called on, while mDb is shared by
 * all instances; the unmarked alert, friend, settings and SOS methods take no lock at all.
 */
public class DatabaseManager {

	/**
	 * When the version recorded in the device's database file is lower than this value,
	 * SQLiteOpenHelper calls onUpgrade, which drops and recreates most tables, so raising it
	 * discards their rows.
	 */
	private static final int DATABASE_VERSION = 10;
	private static final String DATABASE_NAME = "AlertyDB";

	/**
	 * Set by the first constructor call and cleared by close(); while it is non-null, later
	 * constructors reuse it and their Context is not used.
	 */
	private static DatabaseHelper mDbHelper;
	/**
	 * Data methods dereference this without a check, so calls made after close() and before
	 * another constructor call throw NullPointerException.
	 */
	private static SQLiteDatabase mDb;

	/**
	 * Settings live in one row inserted by createTablesIfDoesntExist; each getter reads the first
	 * row by column index and each updater writes with no WHERE clause, so every row changes if
	 * more than one exists.
	 */
	private static final String table_LocalSettings = "LocalSettings";

	private static final String table_LocalSettings_ID = "Id";
	private static final String table_LocalSettings_MapType = "MapType";
	private static final String table_LocalSettings_Visibility = "Visibility";
	private static final String table_LocalSettings_Unit = "Unit";
	private static final String table_LocalSettings_PremiumUser = "PremiumUser";
	private static final String table_LocalSettings_Refresh = "Refresh";
	private static final String table_LocalSettings_SpeedUnit = "SpeedUnit";
	private static final String table_LocalSettings_Alert = "Alert";
	private static final String table_LocalSettings_Notification = "Notification";
	private static final String table_LocalSettings_BackgUpd = "BackgUpd";
	private static final String table_LocalSettings_UserID = "UserId";
	private static final String table_LocalSettings_Username = "UserName";

	private static final String table_alert = "Alert";

	private static final String table_alert_id = "Id";
	private static final String table_alert_latitude = "Latitude";
	private static final String table_alert_longitude = "Longitude";
	private static final String table_alert_distance = "Distance";
	private static final String table_alert_onenter = "OnEnter";
	private static final String table_alert_enabled = "Enabled";
	private static final String table_alert_name = "Name";
	private static final String table_alert_unit = "Unit";

	private static final String table_region = "Region";

	private static final String table_region_ID = "Id";
	private static final String table_region_name = "Name";
	private static final String table_region_inside = "Inside";
	private static final String table_region_enabled = "Enabled";

	/**
	 * Points of a region; the Id column holds a point's position within its region rather than a
	 * unique key, and RegionId links the point back to Region.
	 */
	private static final String table_region_point = "RegionPoint";

	private static final String table_region_point_ID = "Id";
	private static final String table_region_point_regionID = "RegionId";
	private static final String table_region_point_latitude = "Latitude";
	private static final String table_region_point_longitude = "Longitude";

	private static final String table_speedCam = "SpeedCam";

	private static final String table_speedCam_Id = "Id";
	private static final String table_speedCam_Latitude = "Latitude";
	private static final String table_speedCam_Longitude = "Longitude";
	private static final String table_speedCam_Limitation = "Limitation";

	private static final String table_people = "People";

	private static final String table_people_id = "Id";
	private static final String table_people_latitude = "Latitude";
	private static final String table_people_longitude = "Longitude";
	private static final String table_people_name = "Name";
	private static final String table_people_active = "Active";
	private static final String table_people_course = "Course";
	private static final String table_people_speed = "Speed";
	private static final String table_people_altitude = "Altitude";
	private static final String table_people_sos = "SOS";
	private static final String table_people_accuracy = "Accuracy";
	private static final String table_people_ago = "Ago";
	private static final String table_people_address = "Address";
	private static final String table_people_city = "City";
	private static final String table_people_country = "Country";

	/**
	 * Link table pairing alert point ids with user ids; neither column is unique, so inserting the
	 * same pair twice stores it twice.
	 */
	private static final String table_AlertPointsUsers = "AlertPointsUsers";

	private static final String table_AlertPointsUsers_ID = "AlertPointID";
	private static final String table_AlertPointsUsers_UserID = "UserID";

	private static final String table_AlertRegionsUsers = "AlertRegionsUsers";

	private static final String table_AlertRegionsUsers_id = "AlertRegionID";
	private static final String table_AlertRegionsUsers_userID = "UserID";

	/**
	 * Maps an id to one contact name; addUserDetailMap keeps a single row per id by deleting
	 * before it inserts.
	 */
	private static final String table_userContactMap = "UserContactMap";

	private static final String table_userContactMapSRId = "Id";
	private static final String table_userContactMapContactName = "ContactName";

	private static final String table_contacts = "Contacts";

	private static final String table_contacts_Id = "Id";
	private static final String table_contacts_name = "Name";
	private static final String table_contacts_phone = "Phone";
	private static final String table_contacts_status = "Status";
	private static final String table_contacts_position = "Position";
	private static final String table_contacts_type = "Type";
	private static final String table_contacts_online = "Online";
	private static final String table_contacts_last_position = "LastPosition";

	private static final String table_wifiaps = "WifiAps";

	private static final String table_wifiaps_id = "Id";
	private static final String table_wifiaps_bssid = "Bssid";
	private static final String table_wifiaps_name = "Name";
	private static final String table_wifiaps_info = "Info";
	private static final String table_wifiaps_type = "Type";
	private static final String table_wifiaps_location_lat = "LocationLat";
	private static final String table_wifiaps_location_lon = "LocationLon";
	private static final String table_wifiaps_map = "Map";

	private static final String table_icecontacts = "ICEContacts";

	private static final String table_icecontacts_Id = "Id";
	private static final String table_icecontacts_name = "Name";
	private static final String table_icecontacts_phone = "Phone";
	private static final String table_icecontacts_relation = "Relation";

	/**
	 * The Groups id constant has the same text as table_groupentry_id, so getGroup and delGroup,
	 * which build their filters from the entry constant, still filter on the Groups table's own id
	 * column.
	 */
	private static final String table_group_id = "id";
	private static final String table_group_name = "Name";
	private static final String table_group_type = "Type";

	private static final String table_groupentry_id = "id";
	private static final String table_groupentry_group_id = "groupid";
	private static final String table_groupentry_phone = "phone";
	private static final String table_groupentry_group_type = "grouptype";

	/**
	 * The track table has no key column and the map table's id is not unique, so identical rows in
	 * them cannot be told apart.
	 */
	private static final String table_Groups = "TableGroups";
	private static final String table_GroupsEntries = "TableGroupsEntries";
	private static final String table_TrackEntries = "TabletrackEntries";
	private static final String table_MapEntries = "TableMapEntries";

	/**
	 * Every track column is created as TEXT; addTrackEntry writes values through string
	 * concatenation and getAllTrackEntry parses them back, so each stored text must parse as the
	 * numeric type that getter expects.
	 */
	private static final String table_track_latitude = "latitude";
	private static final String table_track_longitude = "longitude";
	private static final String table_track_speed = "speed";
	private static final String table_track_altitude = "altitude";
	private static final String table_track_course = "course";
	private static final String table_track_accuracy = "accuracy";
	private static final String table_track_distance = "distance";
	private static final String table_track_timestamp = "timestamp";
	private static final String table_track_sos = "sos";
	private static final String table_track_duration = "duration";

	/**
	 * Map bounds and rotation are declared FLOAT while addMapEntry writes them as text; SQLite's
	 * column affinity stores numeric text such as "12.5" as a real value, and getAllMapEntries
	 * reads it back as a string to parse.
	 */
	private static final String table_map_id = "id";
	private static final String table_map_url = "url";
	private static final String table_map_left = "left";
	private static final String table_map_right = "right";
	private static final String table_map_top = "top";
	private static final String table_map_bottom = "bottom";
	private static final String table_map_floor = "floor";
	private static final String table_map_rotation = "rotation";

	/**
	 * Column order fixes the indexes used by the settings getters: Id 0, MapType 1, Visibility 2,
	 * Unit 3, SpeedUnit 4, Alert 5, UserId 6, UserName 7, PremiumUser 8, Refresh 9, BackgUpd 10,
	 * Notification 11. Inserting a column in the middle shifts every later index. Defaults give a
	 * fresh row Visibility, Alert, BackgUpd and Notification of 1 and UserId of -1.
	 */
	private static final String create_table_LocalSettings = "create table if not exists LocalSettings( "
			+ "Id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE , "
			+ "MapType INTEGER NOT NULL DEFAULT '0', Visibility INTEGER NOT NULL DEFAULT '1', Unit INTEGER NOT NULL DEFAULT '0', "
			+ "SpeedUnit INTEGER NOT NULL DEFAULT '0' , Alert INTEGER NOT NULL DEFAULT '1' ,UserId INTEGER NOT NULL DEFAULT '-1' , "
			+ "UserName VARCHAR default '', PremiumUser INTEGER NOT NULL DEFAULT '0', Refresh INTEGER NOT NULL DEFAULT '0', BackgUpd INTEGER NOT NULL DEFAULT '1', "
			+ "Notification INTEGER NOT NULL DEFAULT '1');";

	/**
	 * Column order Id 0 through Unit 7 puts Name at index 6, which getAlertName reads; Id is
	 * declared autoincrement but insertAlertPoint supplies it explicitly.
	 */
	private static final String create_table_alert = "create table if not exists " + table_alert + "("
			+ table_alert_id + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
			+ table_alert_latitude + " FLOAT," + table_alert_longitude + " FLOAT, "
			+ table_alert_distance + " INTEGER, " + table_alert_onenter + " INTEGER,"
			+ table_alert_enabled + " INTEGER, " + table_alert_name + " VARCHAR, "
			+ table_alert_unit + " TINYINT );";

	private static final String create_table_AlertPointsUsers = "create table if not exists " + table_AlertPointsUsers + "( "
			+ table_AlertPointsUsers_ID + " INTEGER NOT NULL, " + table_AlertPointsUsers_UserID + " INTEGER NOT NULL);";

	private static final String create_table_AlertRegionsUsers = "create table if not exists " + table_AlertRegionsUsers + "("
			+ table_AlertRegionsUsers_id + " INTEGER NOT NULL, " + table_AlertRegionsUsers_userID + " INTEGER NOT NULL);";

	private static final String create_table_people = "create table if not exists " + table_people + " ( " 
			+ table_people_id + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "
			+ table_people_latitude + " FLOAT , "
			+ table_people_longitude + " FLOAT , "
			+ table_people_name + " VARCHAR , "
			+ table_people_active + " INTEGER , "
			+ table_people_course + " INTEGER , "
			+ table_people_speed + " INTEGER , "
			+ table_people_altitude + " INTEGER ,"
			+ table_people_sos + " INTEGER, "
			+ table_people_accuracy + " INTEGER, "
			+ table_people_ago + " INTEGER, "
			+ table_people_address + " VARCHAR(20), "
			+ table_people_city + " VARCHAR(20), "
			+ table_people_country + " VARCHAR(20) );";

	/**
	 * Name is column 1, which getAlertName reads when given a negative id.
	 */
	private static final String create_table_region = "create table if not exists " + table_region + "( " 
			+ table_region_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "
			+ table_region_name + " VARCHAR  , "
			+ table_region_inside + " INTEGER , "
			+ table_region_enabled + " INTEGER);";

	/**
	 * No primary key, so the same point index may repeat across regions; only the pair of Id and
	 * RegionId picks one point.
	 */
	private static final String create_table_region_point = "create table if not exists " + table_region_point + "( "
			+ table_region_point_ID + " INTEGER NOT NULL, "
			+ table_region_point_regionID + " INTEGER NOT NULL, "
			+ table_region_point_latitude + " FLOAT , "
			+ table_region_point_longitude + " FLOAT);";

	private static final String create_table_speedCam = "create table if not exists " + table_speedCam + "( "
			+ table_speedCam_Id + " COUNTER PRIMARY KEY NOT NULL , "
			+ table_speedCam_Latitude + " FLOAT , "
			+ table_speedCam_Longitude + " FLOAT , "
			+ table_speedCam_Limitation + " INTEGER);";

	/**
	 * Id is a plain primary key without autoincrement, so inserting an existing id would collide;
	 * addUserDetailMap deletes first for that reason.
	 */
	private static final String create_table_userContactMap = "CREATE TABLE IF NOT EXISTS " + table_userContactMap + "( "
			+ table_userContactMapSRId + " INTEGER PRIMARY KEY NOT NULL, " 
			+ table_userContactMapContactName + " VARCHAR(255) NOT NULL );";

	private static final String create_table_contacts = "create table if not exists " + table_contacts + "("
			+ table_contacts_Id + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
			+ table_contacts_name + " TEXT, "
			+ table_contacts_phone  + " TEXT, "
			+ table_contacts_status + " INTEGER, " 
			+ table_contacts_position + " INTEGER, "
			+ table_contacts_type + " INTEGER, " 
			+ table_contacts_online + " INTEGER, " 
			+ table_contacts_last_position + " INTEGER );";

	private static final String create_table_wifiaps = "create table if not exists " + table_wifiaps + "("
			+ table_wifiaps_id + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
			+ table_wifiaps_bssid + " TEXT, "
			+ table_wifiaps_name  + " TEXT, " 
			+ table_wifiaps_info + " TEXT, " 
			+ table_wifiaps_type + " INTEGER, "
			+ table_wifiaps_location_lat + " FLOAT, "
			+ table_wifiaps_location_lon + " FLOAT, " 
			+ table_wifiaps_map + " INTEGER );";

	private static final String create_table_icecontacts = "create table if not exists " + table_icecontacts + "("
			+ table_icecontacts_Id + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
			+ table_icecontacts_name + " TEXT, "
			+ table_icecontacts_phone  + " TEXT, "
			+ table_icecontacts_relation + " TEXT );";

	/**
	 * An INTEGER PRIMARY KEY column aliases SQLite's rowid, so addGroup can omit it and insert()
	 * returns the id SQLite assigns.
	 */
	private static final String create_table_groups = "CREATE TABLE IF NOT EXISTS " + table_Groups + "( "
			+ table_group_id + " INTEGER PRIMARY KEY NOT NULL, " 
			+ table_group_name + " TEXT ,"
			+ table_group_type + " TEXT);";

	/**
	 * groupid is TEXT, so group ids are compared as text; getAllGroupEntry(int) quotes the number
	 * to match, for example group 3 becomes '3'.
	 */
	private static final String create_table_groups_entries = "CREATE TABLE IF NOT EXISTS " + table_GroupsEntries +"( "
			+ table_groupentry_id + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," 
			+ table_groupentry_group_id + " TEXT ," 
			+ table_groupentry_group_type + " TEXT ," 
			+ table_groupentry_phone + " TEXT );";

	private static final String create_table_track_entries = "CREATE TABLE IF NOT EXISTS " + table_TrackEntries+"( "
			+ table_track_latitude + " TEXT ," 
			+ table_track_longitude + " TEXT ,"
			+ table_track_speed + " TEXT ," 
			+ table_track_altitude + " TEXT ,"
			+ table_track_course + " TEXT ,"
			+ table_track_accuracy + " TEXT ," 
			+ table_track_distance + " TEXT ," 
			+ table_track_timestamp + " TEXT ," 
			+ table_track_sos + " TEXT ," 
			+ table_track_duration + " TEXT );";

	private static final String create_table_map_entries = "CREATE TABLE IF NOT EXISTS " + table_MapEntries + "( "
			+ table_map_id + " INTEGER NOT NULL, " 
			+ table_map_url + " TEXT, "
			+ table_map_left + " FLOAT, " 
			+ table_map_right + " FLOAT, "
			+ table_map_top + " FLOAT, "
			+ table_map_bottom + " FLOAT, "
			+ table_map_floor + " TEXT ,"
			+ table_map_rotation + " FLOAT);";

	/**
	 * Seven index statements joined into one string, passed as a single argument to execSQL in
	 * createTablesIfDoesntExist.
	 */
	private static final String create_index = "CREATE INDEX IF NOT EXISTS AlertPointID ON AlertPointsUsers (AlertPointID, UserID);"
			+ "CREATE INDEX IF NOT EXISTS AlertRegionID ON AlertRegionsUsers (AlertRegionID, UserID);"
			+ "CREATE INDEX IF NOT EXISTS Enabled ON Alert (Enabled);"
			+ "CREATE UNIQUE INDEX IF NOT EXISTS Id ON Region (Id);"
			+ "CREATE INDEX IF NOT EXISTS ON Alert (Latitude);"
			+ "CREATE INDEX IF NOT EXISTS Longitude ON Alert (Longitude);"
			+ "CREATE INDEX IF NOT EXISTS RegionId ON RegionPoint (Id, RegionId);";

	/**
	 * Every field is turned into text by concatenation, so a null url is stored as the word
	 * "null". Failures are not reported to the caller: SQLiteDatabase.insert returns -1 rather
	 * than throwing on SQL errors, the result is discarded, and other exceptions are caught and
	 * passed to YWLog.d.
	 */
	public synchronized void addMapEntry(final MapEntry entry) {
		final ContentValues initialValues = new ContentValues();
		try {
			initialValues.put(table_map_id, entry.id + "");
			initialValues.put(table_map_url, entry.url + "");
			initialValues.put(table_map_left, entry.left + "");
			initialValues.put(table_map_right, entry.right + "");
			initialValues.put(table_map_top, entry.top + "");
			initialValues.put(table_map_bottom, entry.bottom + "");
			initialValues.put(table_map_floor, entry.floor + "");
			initialValues.put(table_map_rotation, entry.rotation + "");

			mDb.insert(table_MapEntries, null, initialValues);
		} catch (Exception e) {
			YWLog.d(this.toString(), e.toString());
		}
	}

	/**
	 * Removes every row of the map table; the count returned by delete is discarded.
	 */
	public synchronized void delMapEntries() {
		mDb.delete(table_MapEntries, null, null);
	}

	/**
	 * Reads every row with SELECT DISTINCT, so fully identical rows come back once. Each numeric
	 * column is read as text and parsed, so a NULL or non-numeric value makes the parse throw, and
	 * nothing here catches it.
	 */
	public synchronized ArrayList<MapEntry> getAllMapEntries() {
		ArrayList<MapEntry> list = new ArrayList<MapEntry>();
		final Cursor cursor = mDb.query(true, table_MapEntries,
				null, null, null, null, null, null,
				null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				int length = cursor.getCount();
				cursor.moveToFirst();
				for (int i = 0; i < length; i++) {
					final MapEntry item = new MapEntry();
					// An id stored as 4 comes back from getString as "4" and parses to 4; the
					// floats parse the same way, e.g. "12.5" to 12.5f.
					item.id = Integer.valueOf(cursor.getString(cursor.getColumnIndex(table_map_id)));
					item.url = cursor.getString(cursor.getColumnIndex(table_map_url));
					item.floor = cursor.getString(cursor.getColumnIndex(table_map_floor));
					item.left = Float.valueOf(cursor.getString(cursor.getColumnIndex(table_map_left)));
					item.right = Float.valueOf(cursor.getString(cursor.getColumnIndex(table_map_right)));
					item.bottom = Float.valueOf(cursor.getString(cursor.getColumnIndex(table_map_bottom)));
					item.top = Float.valueOf(cursor.getString(cursor.getColumnIndex(table_map_top)));
					item.rotation = Float.valueOf(cursor.getString(cursor.getColumnIndex(table_map_rotation)));
					list.add(item);
					cursor.moveToNext();
				}
			}
		}
		if(cursor != null) 
			cursor.close();

		return list;
	}

	/**
	 * Returns the new row id from insert, or -1 when insert fails or an exception is caught;
	 * numeric fields are saved as their decimal text, e.g. latitude 48.2 becomes "48.2".
	 */
	public synchronized long addTrackEntry(final Position position) {
		long ret = -1;
		final ContentValues initialValues = new ContentValues();
		try {
			initialValues.put(table_track_latitude, position.latitude + "");
			initialValues.put(table_track_longitude, position.longitude + "");
			initialValues.put(table_track_speed, position.speed + "");
			initialValues.put(table_track_altitude, position.altitude + "");
			initialValues.put(table_track_course, position.course + "");
			initialValues.put(table_track_accuracy, position.accuracy + "");
			initialValues.put(table_track_distance, position.distance + "");
			initialValues.put(table_track_timestamp, position.timestamp + "");
			initialValues.put(table_track_sos, position.sos + "");
			initialValues.put(table_track_duration, position.duration + "");

			ret = mDb.insert(table_TrackEntries, null, initialValues);
		} catch (Exception e) {
			YWLog.d(this.toString(), e.toString());
		}
		return ret;
	}

	public synchronized void delTrackEntrys() {
		mDb.delete(table_TrackEntries, null, null);
	}

	/**
	 * Rows come back in the order SQLite returns them, since no ORDER BY is given, and the
	 * DISTINCT flag merges identical points recorded twice into one.
	 */
	public synchronized ArrayList<Position> getAllTrackEntry() {
		ArrayList<Position> list = new ArrayList<Position>();
		final Cursor cursor = mDb.query(true, table_TrackEntries,
				null, null, null, null, null, null,
				null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				int length = cursor.getCount();
				cursor.moveToFirst();
				for (int i = 0; i < length; i++) {
					final Position item = new Position();
					// Latitude and longitude parse as Double, timestamp as Long, and speed,
					// altitude, course, accuracy and distance as Integer, so stored text such as
					// "12.0" in those integer columns would throw NumberFormatException.
					item.latitude = Double.valueOf(cursor.getString(cursor.getColumnIndex(table_track_latitude)));
					item.longitude = Double.valueOf(cursor.getString(cursor.getColumnIndex(table_track_longitude)));
					item.speed = Integer.valueOf(cursor.getString(cursor.getColumnIndex(table_track_speed)));
					item.altitude = Integer.valueOf(cursor.getString(cursor.getColumnIndex(table_track_altitude)));
					item.course = Integer.valueOf(cursor.getString(cursor.getColumnIndex(table_track_course)));
					item.accuracy = Integer.valueOf(cursor.getString(cursor.getColumnIndex(table_track_accuracy)));
					item.distance = Integer.valueOf(cursor.getString(cursor.getColumnIndex(table_track_distance)));
					item.timestamp = Long.valueOf(cursor.getString(cursor.getColumnIndex(table_track_timestamp)));
					item.sos = false;
					item.duration = 0;
					list.add(item);
					cursor.moveToNext();
				}
			}
		}
		if(cursor != null) 
			cursor.close();

		return list;
	}

	/**
	 * All three values are stored as text, with a null becoming "null"; duplicate triples are
	 * allowed because only the autoincrement id is constrained. Returns the row id or -1.
	 */
	public synchronized long addGroupEntry(String group_id, String phone, String group_type) {
		long ret = -1;
		final ContentValues initialValues = new ContentValues();
		try {
			initialValues.put(table_groupentry_group_id, group_id + "");
			initialValues.put(table_groupentry_phone, phone + "");
			initialValues.put(table_groupentry_group_type, group_type + "");
			ret = mDb.insert(table_GroupsEntries, null, initialValues);
		} catch (Exception e) {
			YWLog.d(this.toString(), e.toString());
		}
		return ret;
	}

	/**
	 * Deletes every row matching all three values and returns the count; String.valueOf on a null
	 * String argument yields "null", which matches rows addGroupEntry stored from a null.
	 */
	public synchronized int delGroupEntry(String group_id, String phone, String group_type) {
		return mDb.delete(table_GroupsEntries, 
				table_groupentry_group_id + " = ? " +
				"AND " + table_groupentry_phone + " = ? " +
				"AND " + table_groupentry_group_type + " = ?",
				new String[] { String.valueOf(group_id), String.valueOf(phone), String.valueOf(group_type) });
	}

	/**
	 * Returns how many rows were removed; a null WHERE clause removes every row.
	 */
	public synchronized int delAllGroupEntry() {
		return mDb.delete(table_GroupsEntries, null, null);
	}

	/**
	 * True when at least one entry with this phone and type exists in any group.
	 */
	public synchronized boolean hasGroupEntry(String phone, String group_type) {
		final Cursor cursor = mDb.query(true, table_GroupsEntries, null,
				table_groupentry_phone + " = ? " + 
						"AND " + table_groupentry_group_type + " = ?",
						new String[] { String.valueOf(phone), String.valueOf(group_type) }, null, null, null,
						null);
		boolean ret = cursor != null && cursor.getCount() > 0;
		if(cursor != null) 
			cursor.close();
		return ret;
	}

	/**
	 * Like hasGroupEntry but limited to one group, and the type is not compared.
	 */
	public synchronized boolean hasGroupEntryInGroup(String group_id, String phone) {
		final Cursor cursor = mDb.query(true, table_GroupsEntries, null,
				table_groupentry_group_id + " = ? " + 
						"AND " + table_groupentry_phone + " = ?",
						new String[] { String.valueOf(group_id), String.valueOf(phone) }, null, null, null,
						null);
		boolean ret = cursor != null && cursor.getCount() > 0;
		if(cursor != null) 
			cursor.close();
		return ret;
	}

	/**
	 * For each entry of the group, looks up the contact by phone and type through getContact,
	 * which re-enters the lock this instance already holds; entries without a matching contact are
	 * skipped. Returns null when the group has no entries, but an empty array when it has entries
	 * and none matched.
	 */
	public synchronized Contact[] getAllGroupEntry(int group_id) {
		Contact[] result = null;
		final Cursor cursor = mDb.query(true, table_GroupsEntries,
				null, table_groupentry_group_id + " = '" + group_id + "'", null, null, null, null,
				null);
		ArrayList<Contact> list = null;
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			list = new ArrayList<Contact>();
			for (int i = 0; i < cursor.getCount(); i++) {            	
				// For example, group 3 with entries for phones A and B of type 0, where only A
				// exists in Contacts, yields an array of one Contact.
				Contact c = getContact(cursor.getString(cursor.getColumnIndex(table_groupentry_phone)), 
						cursor.getString(cursor.getColumnIndex(table_groupentry_group_type)));
				if(c!=null) {
					list.add(c);
				}

				cursor.moveToNext();
			}

		}

		if(cursor != null) 
			cursor.close();
		return list!=null?list.toArray(new Contact[list.size()]):result;
	}

	/**
	 * Unlike the per-group overload, a missing contact is added as a null element, so the list has
	 * one element per entry row and callers must handle nulls.
	 */
	public synchronized ArrayList<Contact> getAllGroupEntry() {
		ArrayList<Contact> list = new ArrayList<Contact>();
		final Cursor cursor = mDb.query(true, table_GroupsEntries,
				null, null, null, null, null, null,
				null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				int length = cursor.getCount();
				cursor.moveToFirst();
				for (int i = 0; i < length; i++) {            	
					Contact c = getContact(cursor.getString(cursor.getColumnIndex(table_groupentry_phone)),
							cursor.getString(cursor.getColumnIndex(table_groupentry_group_type)));
					list.add(c);
					cursor.moveToNext();
				}
			}
		}
		if(cursor != null) 
			cursor.close();

		return list;
	}

	/**
	 * Returns the id SQLite assigns, or -1 on failure; the type is stored as text.
	 */
	public synchronized long addGroup(String groupname, String group_type) {
		long ret = -1;
		final ContentValues initialValues = new ContentValues();
		try {
			initialValues.put(table_group_name, groupname + "");
			initialValues.put(table_group_type, group_type + "");
			ret = mDb.insert(table_Groups, null, initialValues);
		} catch (Exception e) {
			YWLog.d(this.toString(), e.toString());
		}
		return ret;
	}

	/**
	 * Changes only the name and returns the number of rows updated, 0 when no group has this id;
	 * String.format turns id 12 into the filter "id = 12".
	 */
	public synchronized long modGroup(int id, String groupname) {
		long ret = -1;
		final ContentValues initialValues = new ContentValues();
		try {
			initialValues.put(table_group_name, groupname + "");
			ret = mDb.update(table_Groups, initialValues, String.format("id = %d",id), null);
		} catch (Exception e) {
			YWLog.d(this.toString(), e.toString());
		}
		return ret;
	}

	/**
	 * Returns a Group object even when no row has this id; in that case its fields are left as the
	 * Group constructor set them, so callers detect a missing group through those values rather
	 * than a null.
	 */
	public synchronized Group getGroup(int id) {
		Group g = new Group();
		final Cursor cursor = mDb.query(true, table_Groups,
				null, table_groupentry_id + " = '" + id + "'", null, null, null, null,
				null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				g.setId(cursor.getInt(cursor.getColumnIndex(table_group_id)));
				g.setName(cursor.getString(cursor.getColumnIndex(table_group_name)));
				g.setType(cursor.getString(cursor.getColumnIndex(table_group_type)));
			}
			cursor.close();
		}
		return g;
	}

	/**
	 * Sizes the array from the row count, so an empty table yields a zero-length array because
	 * moveToFirst fails and the loop runs zero times; null is returned only when query gives no
	 * cursor.
	 */
	public synchronized Group[] getAllGroup() {
		Group[] list = null;
		final Cursor cursor = mDb.query(true, table_Groups,
				null, null, null, null, null, null,
				null);
		if (cursor != null) {
			list = new Group[cursor.getCount()];
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {            	
				list[i] = new Group();
				list[i].setId(cursor.getInt(cursor.getColumnIndex(table_group_id)));
				list[i].setName(cursor.getString(cursor.getColumnIndex(table_group_name)));
				list[i].setType(cursor.getString(cursor.getColumnIndex(table_group_type)));
				cursor.moveToNext();
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * Removes only the Groups row; rows in the group entries table that carry this group id are
	 * not touched.
	 */
	public synchronized int delGroup(int id) {
		return mDb.delete(table_Groups, 
				table_groupentry_id + " = '" + id + "'", null);
	}

	/**
	 * COUNT(*) yields one row, read through its alias "count"; 0 is returned if no row is
	 * available.
	 */
	public synchronized int getGroupCount() {
		int cnt = 0;
		Cursor c = mDb.rawQuery("SELECT COUNT(*) AS count FROM " + table_Groups,
				null);
		if (c != null && c.moveToFirst()) {
			cnt = c.getInt(c.getColumnIndex("count"));
		}
		if (c != null) {
			c.close();
		}
		return cnt;
	}

	/**
	 * Status, position and type are written as text into INTEGER columns, where SQLite's affinity
	 * stores digit strings such as "2" as the integer 2; LastPosition is stored as 1 or 0 from
	 * hasLastPosition(). Returns the new row id or -1.
	 */
	public synchronized long addContact(Contact contact) {
		long ret = -1;
		final ContentValues initialValues = new ContentValues();
		try {
			initialValues.put(table_contacts_name, contact.getName() + "");
			initialValues.put(table_contacts_phone, contact.getPhone() + "");
			initialValues.put(table_contacts_status, contact.getStatus() + "");
			initialValues.put(table_contacts_position, contact.getPosition() + "");
			initialValues.put(table_contacts_type, contact.getType() + "");
			initialValues.put(table_contacts_online, contact.isOnline());
			initialValues.put(table_contacts_last_position, contact.hasLastPosition()?1:0);
			ret = mDb.insert(table_contacts, null, initialValues);
		} catch (Exception e) {
			YWLog.d(this.toString(), e.toString());
		}
		return ret;
	}

	/**
	 * Writes every column, including Id, to the row whose id equals contact.getId(), and returns
	 * the number of rows changed, 0 when none matches; the lowercase "id" in the filter matches
	 * the Id column because SQLite column names are case-insensitive.
	 */
	public synchronized long modContact(Contact contact) {
		long ret = -1;
		final ContentValues initialValues = new ContentValues();
		try {
			initialValues.put(table_contacts_Id, contact.getId()+"");
			initialValues.put(table_contacts_name, contact.getName() + "");
			initialValues.put(table_contacts_phone, contact.getPhone() + "");
			initialValues.put(table_contacts_status, contact.getStatus() + "");
			initialValues.put(table_contacts_position, contact.getPosition() + "");
			initialValues.put(table_contacts_type, contact.getType() + "");
			initialValues.put(table_contacts_online, contact.isOnline());
			initialValues.put(table_contacts_last_position, contact.hasLastPosition()?1:0);
			ret = mDb.update(table_contacts, initialValues, String.format("id = %d",contact.getId()), null);
		} catch (Exception e) {
			YWLog.d(this.toString(), e.toString());
		}
		return ret;
	}

	/**
	 * Returns null when no row has this id; otherwise fills a new Contact from the first row.
	 */
	public synchronized Contact getContact(int id) {
		Contact contact = null;
		final Cursor cursor = mDb.query(true, table_contacts,
				null, table_contacts_Id + " = '" + id + "'", null, null, null, null,
				null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				contact = new Contact();
				contact.setId(cursor.getInt(cursor.getColumnIndex(table_contacts_Id)));
				contact.setName(cursor.getString(cursor.getColumnIndex(table_contacts_name)));
				contact.setPhone(cursor.getString(cursor.getColumnIndex(table_contacts_phone)));
				contact.setStatus(cursor.getInt(cursor.getColumnIndex(table_contacts_status)));
				contact.setPosition(cursor.getInt(cursor.getColumnIndex(table_contacts_position)));
				contact.setType(cursor.getInt(cursor.getColumnIndex(table_contacts_type)));
				contact.setOnline(cursor.getInt(cursor.getColumnIndex(table_contacts_online)));
				contact.setLastPosition(cursor.getInt(cursor.getColumnIndex(table_contacts_last_position)));
			}
		}
		if(cursor != null) 
			cursor.close();
		return contact;
	}

	public synchronized Contact getContact(String phone, String group_type) {
		Contact contact = null;
		// The phone is quoted and escaped into the WHERE text by sqlEscapeString while the type is
		// bound as an argument; only the first matching row is returned, or null if none.
		final Cursor cursor = mDb.query(true, table_contacts,
				null, table_contacts_phone + " = " + DatabaseUtils.sqlEscapeString(phone) + " AND " +table_contacts_type + " = ?",
				new String[] { String.valueOf(group_type) }, null, null, null,
				null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				contact = new Contact();
				contact.setId(cursor.getInt(cursor.getColumnIndex(table_contacts_Id)));
				contact.setName(cursor.getString(cursor.getColumnIndex(table_contacts_name)));
				contact.setPhone(cursor.getString(cursor.getColumnIndex(table_contacts_phone)));
				contact.setStatus(cursor.getInt(cursor.getColumnIndex(table_contacts_status)));
				contact.setPosition(cursor.getInt(cursor.getColumnIndex(table_contacts_position)));
				contact.setType(cursor.getInt(cursor.getColumnIndex(table_contacts_type)));
				contact.setOnline(cursor.getInt(cursor.getColumnIndex(table_contacts_online)));
				contact.setLastPosition(cursor.getInt(cursor.getColumnIndex(table_contacts_last_position)));
			}
		}
		if(cursor != null) 
			cursor.close();
		return contact;
	}

	/**
	 * Matches on phone alone, across every type.
	 */
	public synchronized boolean hasContact(String phone) {
		final Cursor cursor = mDb.query(true, table_contacts, null,
				"Phone = ?", new String[] { String.valueOf(phone) }, null, null, null,
				null);
		boolean ret = cursor != null && cursor.getCount() > 0;
		if(cursor != null) 
			cursor.close();
		return ret;
	}

	/**
	 * Returns null, not an empty array, when the table is empty.
	 */
	public synchronized Contact[] getAllContacts() {
		Contact[] contacts = null;
		final Cursor cursor = mDb.query(true, table_contacts,
				null, null, null, null, null, null,
				null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				int length = cursor.getCount();
				contacts = new Contact[length];
				cursor.moveToFirst();
				for (int i = 0; i < length; i++) {            	
					contacts[i] = new Contact();
					contacts[i].setId(cursor.getInt(cursor.getColumnIndex(table_contacts_Id)));
					contacts[i].setName(cursor.getString(cursor.getColumnIndex(table_contacts_name)));
					contacts[i].setPhone(cursor.getString(cursor.getColumnIndex(table_contacts_phone)));
					contacts[i].setStatus(cursor.getInt(cursor.getColumnIndex(table_contacts_status)));
					contacts[i].setPosition(cursor.getInt(cursor.getColumnIndex(table_contacts_position)));
					contacts[i].setType(cursor.getInt(cursor.getColumnIndex(table_contacts_type)));
					contacts[i].setOnline(cursor.getInt(cursor.getColumnIndex(table_contacts_online)));
					contacts[i].setLastPosition(cursor.getInt(cursor.getColumnIndex(table_contacts_last_position)));
					cursor.moveToNext();
				}
			}
		}
		if(cursor != null) 
			cursor.close();
		return contacts;
	}

	/**
	 * Counts every contact regardless of type or status.
	 */
	public synchronized int getContactCount(){
		int cnt = 0;
		Cursor c = mDb.rawQuery("SELECT COUNT(*) AS count FROM " + table_contacts, null);
		if(c != null && c.moveToFirst()){
			cnt = c.getInt(c.getColumnIndex("count"));
		}
		if(c != null) {
			c.close();
		}
		return cnt;
	}

	/**
	 * Counts rows whose Type is 0; the format call builds "SELECT COUNT(*) AS count FROM Contacts
	 * WHERE Type = 0".
	 */
	public synchronized int getNonCompanyContactCount(){
		int cnt = 0;
		String qstr = String.format("SELECT COUNT(*) AS count FROM %s WHERE %s = %d", table_contacts, table_contacts_type, 0 );
		Cursor c = mDb.rawQuery(qstr, null);
		if(c != null && c.moveToFirst()){
			cnt = c.getInt(c.getColumnIndex("count"));
		}
		if(c != null) {
			c.close();
		}
		return cnt;
	}

	/**
	 * Counts rows whose Status equals 1.
	 */
	public synchronized int getActiveContactCount(){
		int cnt = 0;
		String qstr = String.format("SELECT COUNT(*) AS count FROM %s WHERE %s = '1'", table_contacts, table_contacts_status);
		Cursor c = mDb.rawQuery(qstr, null);
		if(c != null && c.moveToFirst()){
			cnt = c.getInt(c.getColumnIndex("count"));
		}
		if(c != null) {
			c.close();
		}
		return cnt;
	}

	/**
	 * Returns the number of rows removed: 1 for an existing id, 0 otherwise.
	 */
	public synchronized int delContact(int id) {
		return mDb.delete(table_contacts, table_contacts_Id + " = '" + id + "'", null);
	}

	/**
	 * The parameter is matched against Phone.
	 */
	public synchronized int delContact(String phone) {
		// The count can exceed 1, since phone numbers are not unique in this table.
		return mDb.delete(table_contacts, table_contacts_phone + " = ?", new String[] { String.valueOf(phone) });
	}

	public synchronized int delAllContacts() {
		return mDb.delete(table_contacts, null, null);
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * @param ctx the Context within which to work
	 */
	public DatabaseManager(Context ctx) {
		YWLog.e("DatabaseAdapter", "Constructor");
		// Only the first instance creates the helper and opens the database; getWritableDatabase
		// is where onCreate or onUpgrade runs, so any schema work happens inside this constructor
		// call.
		if(mDbHelper == null) {
			mDbHelper = new DatabaseHelper(ctx);
			mDb = mDbHelper.getWritableDatabase();
		}
	}

	/**
	 * Called from onCreate and again after the drop in onUpgrade; every statement uses IF NOT
	 * EXISTS, so tables that were not dropped keep their rows. It ends by inserting the settings
	 * row that every settings getter reads; during an upgrade that row lands in a freshly
	 * recreated, empty LocalSettings table.
	 */
	private void createTablesIfDoesntExist(final SQLiteDatabase db) {
		db.execSQL(create_table_alert);
		db.execSQL(create_table_AlertPointsUsers);
		db.execSQL(create_table_AlertRegionsUsers);
		db.execSQL(create_table_LocalSettings);
		db.execSQL(create_table_people);
		db.execSQL(create_table_region);
		db.execSQL(create_table_region_point);
		db.execSQL(create_table_speedCam);
		db.execSQL(create_table_userContactMap);
		db.execSQL(create_table_contacts);
		db.execSQL(create_table_wifiaps);
		db.execSQL(create_table_icecontacts);
		db.execSQL(create_table_groups);
		db.execSQL(create_table_groups_entries);
		db.execSQL(create_table_track_entries);
		db.execSQL(create_table_map_entries);

		// SOS rows hold Id at column 0 and Name at column 1, which getSOS reads by position.
		db.execSQL("CREATE TABLE IF NOT EXISTS SOS (Id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Name VARCHAR)");
		
		db.execSQL(create_index);
		
		YWLog.e("DataBase", "DataBase Tables Create has been successfully done! ");
		// Only MapType is given; the other settings columns take their declared defaults.
		final ContentValues initialValues = new ContentValues();
		initialValues.put(table_LocalSettings_MapType, 0);
		db.insert(table_LocalSettings, "", initialValues);
	}

	/**
	 * Drops the alert, alert-point link, settings, people, region, region point, speed camera,
	 * contact map, contacts, Wi-Fi, emergency contact and map tables; groups, group entries, track
	 * entries, the region link table and SOS are not dropped here, so their rows survive an
	 * upgrade.
	 */
	private void dropTablesAndIndex(final SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS "+table_alert);
		db.execSQL("DROP TABLE IF EXISTS "+table_AlertPointsUsers);
		db.execSQL("DROP TABLE IF EXISTS "+table_LocalSettings);
		db.execSQL("DROP TABLE IF EXISTS "+table_people);
		db.execSQL("DROP TABLE IF EXISTS "+table_region);
		db.execSQL("DROP TABLE IF EXISTS "+table_region_point);
		db.execSQL("DROP TABLE IF EXISTS "+table_speedCam);
		db.execSQL("DROP TABLE IF EXISTS "+table_userContactMap);
		db.execSQL("DROP TABLE IF EXISTS "+table_contacts);
		db.execSQL("DROP TABLE IF EXISTS "+table_wifiaps);
		db.execSQL("DROP TABLE IF EXISTS "+table_icecontacts);
		db.execSQL("DROP TABLE IF EXISTS "+table_MapEntries);

		db.execSQL("DROP INDEX IF EXISTS "+table_AlertRegionsUsers);
		db.execSQL("DROP INDEX IF EXISTS "+table_alert);
		db.execSQL("DROP INDEX IF EXISTS Id");
		db.execSQL("DROP INDEX IF EXISTS Regi");
		YWLog.e("DataBase", "All Table/Index had been deleted!");
	}

	/**
	 * Adds the Online and LastPosition columns to Contacts; an SQLException, such as for a column
	 * that already exists, is caught and printed, so the second statement is skipped if the first
	 * fails while the upgrade carries on.
	 */
	private void alterTableContacts(final SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE " + table_contacts + " ADD COLUMN " + table_contacts_online + " INTEGER;"); // execute the query
			db.execSQL("ALTER TABLE " + table_contacts + " ADD COLUMN " + table_contacts_last_position + " INTEGER;");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Non-static inner class so its callbacks can reach the outer instance's schema methods;
	 * SQLiteOpenHelper calls onCreate for a new database file and onUpgrade when the stored
	 * version is lower than DATABASE_VERSION.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper{

		public DatabaseHelper(final Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			createTablesIfDoesntExist(db);
		}

		/**
		 * Rebuilds rather than migrates: dropped tables lose their data, then the create step
		 * restores the full schema and inserts a fresh settings row.
		 */
		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			dropTablesAndIndex(db);
			createTablesIfDoesntExist(db);

			// SQLiteOpenHelper calls onUpgrade only when the versions differ, so this branch runs
			// on every upgrade.
			if(oldVersion != newVersion) {
				alterTableContacts(db);
			}

			YWLog.e("DatabaseHelper", "onUpgrade function");
		}
	}

	//close the DataBase
	public void close(){
		// Closes the shared connection and helper and nulls both, which lets the next constructor
		// call open the database again; until then no instance can use it.
		mDb.close();
		mDb = null;
		mDbHelper.close();
		mDbHelper = null;
	}

	/*
	 *    AlertPoints Table Access Methods
	 */
	//Remove all Alert Points saved in the DataBase
	public void removeAlertPoints() {
		// Deletes every alert point; their user links stay until removeAlertPointUsers is called.
		final String deleteString = "DELETE FROM " + table_alert;
		mDb.execSQL(deleteString);
	}

	//Insert a new Alert Point 
	public void insertAlertPoint(final int id, final double latitude, final double longitude, final int distance, final boolean onEnter, final boolean enabled, final String name, final boolean unit) {
		// The caller's id becomes the primary key, so inserting an id already present makes insert
		// return -1 without throwing, and that result is discarded here; the booleans are stored
		// as 1 or 0.
		final ContentValues initialValues = new ContentValues();
		initialValues.put(table_alert_id, id);
		initialValues.put(table_alert_latitude, latitude);
		initialValues.put(table_alert_longitude, longitude);
		initialValues.put(table_alert_distance, distance);
		initialValues.put(table_alert_onenter, onEnter);
		initialValues.put(table_alert_enabled, enabled);
		initialValues.put(table_alert_name, name);
		initialValues.put(table_alert_unit, unit);
		mDb.insert(table_alert, "", initialValues);
	}

	/*
	 *    AlertRegions Table Access Methods
	 */
	//Remove all AlertRegions and their points saved in the DataBase
	public void removeAlertRegions() {
		// Region points are removed together with the regions; the region-user links are cleared
		// separately by removeAlertRegionUsers.
		mDb.execSQL("DELETE FROM " + table_region);
		mDb.execSQL("DELETE FROM " + table_region_point);
	}

	//Insert a new Alert Region
	public void insertAlertRegion(final int id, final String name, final boolean inside, final boolean enabled, final List<Double> lats, final List<Double> longs) {
		// The region row uses the caller's id; longs must hold at least as many items as lats, or
		// longs.get throws after the region row and earlier points are already stored.
		final ContentValues initialValues = new ContentValues();
		initialValues.put(table_region_ID, id);
		initialValues.put(table_region_name, name);
		initialValues.put(table_region_inside, inside);
		initialValues.put(table_region_enabled, enabled);

		mDb.insert(table_region, "", initialValues);

		// Points are numbered from 0 in list order, so lats [1.0, 2.0] and longs [3.0, 4.0] store
		// points (0, id, 1.0, 3.0) and (1, id, 2.0, 4.0), which alertRegionPoints returns in that
		// order.
		for( int i=0; i < lats.size(); i++) {
			final ContentValues initValues = new ContentValues();
			initValues.put(table_region_point_ID, i);
			initValues.put(table_region_point_regionID, id);
			initValues.put(table_region_point_latitude, lats.get(i));
			initValues.put(table_region_point_longitude, longs.get(i));

			mDb.insert(table_region_point, null, initValues);
		}
	}

	/*
	 *    Friends Table Access Methods
	 */
	//Remove all Friends saved in the DataBase
	public void removePeople() {
		// Clears every friend row.
		final String deleteString = "DELETE FROM " + table_people;
		mDb.execSQL(deleteString);
	}

	/**
	 * The caller's ID is the primary key; active and sos are stored as 1 or 0.
	 */
	public void insertFriend(final int ID, final double latitude, final double longitude, final String name, final boolean active, final int course, final int speed, final int altitude, final boolean sos, final int acc, final int ago, final String addr, final String city, final String country) {
		final ContentValues initialValues = new ContentValues();
		initialValues.put(table_people_id, ID);
		initialValues.put(table_people_latitude, latitude);
		initialValues.put(table_people_longitude, longitude);
		initialValues.put(table_people_name, name);
		initialValues.put(table_people_active, active);
		initialValues.put(table_people_course, course);
		initialValues.put(table_people_speed, speed);
		initialValues.put(table_people_altitude, altitude);
		initialValues.put(table_people_sos, sos);
		initialValues.put(table_people_accuracy, acc);
		initialValues.put(table_people_ago, ago);
		initialValues.put(table_people_address, addr);
		initialValues.put(table_people_city, city);
		initialValues.put(table_people_country, country);
		mDb.insert(table_people, "", initialValues);
	}


	/*
	 *    Friends to Alert Associare Table Access Methods
	 */
	//Remove all Alert point to friends association save in DataBase 
	public void removeAlertPointUsers() {
		mDb.execSQL("DELETE FROM " + table_AlertPointsUsers);
	}

	/**
	 * A repeated pair is stored again, since the table has no unique constraint.
	 */
	public void insertAlertPointUser(final int alertId, final int userId) {
		final ContentValues initalValues = new ContentValues();
		initalValues.put(table_AlertPointsUsers_ID, alertId);
		initalValues.put(table_AlertPointsUsers_UserID, userId);
		mDb.insert(table_AlertPointsUsers, "", initalValues);
	}

	/*
	 *    Friends to AlertRegion Associare Table Access Methods
	 */
	//Remove all AlertRegion to friends association save in DataBase 
	public void removeAlertRegionUsers() {
		mDb.execSQL("DELETE FROM " +table_AlertRegionsUsers);
	}

	public void insertAlertRegionUser(final int alertId, final int userId) {
		final ContentValues initalValues = new ContentValues();
		initalValues.put(table_AlertRegionsUsers_id, alertId);
		initalValues.put(table_AlertRegionsUsers_userID, userId);
		mDb.insert(table_AlertRegionsUsers, "", initalValues);
	}

	/**
	 * Starts the list with the local user's id from the settings row, then appends each stored
	 * friend id, e.g. UserId 42 with friends 3 and 9 yields [42, 3, 9]; with no settings row
	 * getSettingsUserID throws.
	 */
	public List<Integer> getFriends() {
		final List<Integer> IDs = new LinkedList<Integer>();
		IDs.add(getSettingsUserID());        

		final Cursor cursor = mDb.rawQuery("SELECT " + table_people_id + " FROM " + table_people, null);
		//Only run if there are elements to work with
		if(cursor.moveToFirst()){
			do{
				IDs.add(cursor.getInt(0));
			}while(cursor.moveToNext());
		}
		cursor.close();
		return IDs;
	}

	/**
	 * Returns an open cursor already positioned on the matching row, or null when the id is not
	 * found; the caller must close a non-null cursor.
	 */
	public Cursor getFriend(final int ID) {
		final Cursor cursor = mDb.rawQuery("SELECT * FROM " + table_people + " WHERE " + table_people_id + " = " + ID, null);
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		} else {
			return cursor;
		}
	}

	/**
	 * Returns alert point ids as stored and region ids negated, so one list holds both kinds;
	 * region 5 appears as -5, and getAlertName uses the sign to choose the table.
	 */
	public List<Integer> getAlerts() {
		final List<Integer> IDs = new LinkedList<Integer>();
		final Cursor cursor = mDb.rawQuery("SELECT " + table_alert_id + " FROM " + table_alert, null);
		//Only run if there are elements to work with
		if(cursor.moveToFirst()){
			do{
				IDs.add(cursor.getInt(0));
			}while(cursor.moveToNext());
		}
		cursor.close();

		final Cursor cursor2 = mDb.rawQuery("SELECT " + table_region_ID + " FROM " + table_region, null);
		//Only run if there are elements to work with
		if(cursor2.moveToFirst()){
			do{
				IDs.add(-cursor2.getInt(0));
			}while(cursor2.moveToNext());
		}
		cursor2.close();
		return IDs;
	}

	public String getAlertName(final int ID){
		String str = null;
		Cursor cursor;
		// A negative ID names a region: -5 queries Region for Id 5 and reads Name at column 1;
		// otherwise Name is read from column 6 of the Alert row. Returns null when no row matches.
		if(ID < 0) {
			cursor = mDb.rawQuery("SELECT * FROM " + table_region + " WHERE " + table_alert_id + " = " + -ID, null);
			if(cursor.moveToFirst()){
				str = cursor.getString(1);
			}
		} else {
			cursor = mDb.rawQuery("SELECT * FROM " + table_alert + " WHERE " + table_alert_id + " = " + ID, null);
			if(cursor.moveToFirst()){
				str = cursor.getString(6);
			}
		}
		cursor.close();
		return str;
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor people() {
		return mDb.rawQuery("SELECT * FROM " + table_people + " ORDER BY 'Name'", null);
	}

	public Cursor alertPoints() {
		return mDb.rawQuery("SELECT * FROM " + table_alert + " ORDER BY 'Name'", null);
	}

	/**
	 * Returns a cursor over the user ids linked to alert point ID; the id is concatenated into the
	 * SQL as a number.
	 */
	public Cursor alertUsers(final int ID) {
		final String sql = "SELECT " + table_AlertPointsUsers_UserID + " FROM " + table_AlertPointsUsers + " WHERE " + table_AlertPointsUsers_ID + " = " + ID;
		YWLog.i("SQL", "SELECT " + table_AlertPointsUsers_UserID + " FROM " + table_AlertPointsUsers + " WHERE " + table_AlertPointsUsers_ID + "=" + ID);
		return mDb.rawQuery(sql, null);
	}

	public Cursor alertRegions() {
		return mDb.rawQuery("SELECT * FROM " + table_region + " ORDER BY 'Name'", null);
	}

	/**
	 * Same as alertUsers, for region links.
	 */
	public Cursor regionUsers(final int ID) {
		final String sql = "SELECT " + table_AlertRegionsUsers_userID + " FROM " + table_AlertRegionsUsers + " WHERE " + table_AlertRegionsUsers_id + "=" + ID;
		YWLog.i("SQL", sql);
		return mDb.rawQuery(sql, null);
	}

	/**
	 * Points are ordered by their per-region Id, the list index given at insert, so the region's
	 * points come back in their original order.
	 */
	public Cursor alertRegionPoints(final int ID) {
		return mDb.rawQuery("SELECT * FROM " + table_region_point + " WHERE " + table_region_point_regionID + " = " + ID + " ORDER BY " + table_region_point_ID, null);
	}

	/**
	 * Reads Unit at column 3 of the first settings row. If anything throws, such as getInt on an
	 * empty table, it prints the trace, writes MapType 0 to every settings row and returns 0.
	 */
	public int getSettingsUnit() {
		try {
			final Cursor cursor = mDb.query(table_LocalSettings,null, null, null, null, null, null);
			cursor.moveToFirst();
			final int iUnit = cursor.getInt(3);
			cursor.close();
			return iUnit;
		}  catch (Exception e) {
			e.printStackTrace();
			updateSettingsMapType(0);
			return 0;
		}
	}  

	/**
	 * Writes only when at least one settings row exists; the check's cursor is closed afterwards
	 * either way.
	 */
	public void updateSettingsUnit (final int iSettingsUnit){
		final Cursor cursor = mDb.query(table_LocalSettings, null, null, null, null, null, null);
		if(cursor.getCount() > 0){
			final ContentValues initalValues = new ContentValues();
			initalValues.put(table_LocalSettings_Unit, iSettingsUnit);
			mDb.update(table_LocalSettings, initalValues, null, null);
		}
		cursor.close();
	}

	/**
	 * There is no WHERE clause, so every settings row changes; with no row nothing changes.
	 */
	public void updateSettingsMapType(final int iMapType){
		final ContentValues initalValues = new ContentValues();
		initalValues.put(table_LocalSettings_MapType, iMapType);
		mDb.update(table_LocalSettings, initalValues, null, null);
	}

	/**
	 * Column 1 is MapType; unlike getSettingsUnit and getSettingsUserName, this and the other
	 * settings getters let the exception from an empty table propagate.
	 */
	public int getSettingsMapType(){
		final Cursor cursor = mDb.query(table_LocalSettings,null, null, null, null, null, null);
		cursor.moveToFirst();
		final int iType = cursor.getInt(1);
		cursor.close();
		return iType;
	}


	/**
	 * The boolean is stored as 1 or 0, which getSettingsVisibility turns back with a non-zero
	 * test.
	 */
	public void updateSettingsVisibility(final boolean visibility){
		final ContentValues initalValues = new ContentValues();
		initalValues.put(table_LocalSettings_Visibility, visibility);
		mDb.update(table_LocalSettings, initalValues, null, null);
	}

	/**
	 * Column 2 is Visibility; any non-zero value reads as true.
	 */
	public boolean getSettingsVisibility() {
		final Cursor cursor = mDb.query(table_LocalSettings,null, null, null, null, null, null);
		cursor.moveToFirst();
		final boolean bVisibility = cursor.getInt(2)==0?false:true;
		cursor.close();
		return bVisibility;
	}

	public void updateSettingsAlert(final boolean alert){
		final ContentValues initalValues = new ContentValues();
		initalValues.put(table_LocalSettings_Alert, alert);
		mDb.update(table_LocalSettings, initalValues, null, null);
	}

	/**
	 * Column 5 is Alert; any non-zero value reads as true.
	 */
	public boolean getSettingsAlert() {
		final Cursor cursor = mDb.query(table_LocalSettings,null, null, null, null, null, null);
		cursor.moveToFirst();
		final boolean bAlert = cursor.getInt(5)==0?false:true;
		cursor.close();
		return bAlert;
	}

	public void updateSettingsBackgroundUpdate(final boolean update){
		final ContentValues initalValues = new ContentValues();
		initalValues.put(table_LocalSettings_BackgUpd, update);
		mDb.update(table_LocalSettings, initalValues, null, null);
	}

	/**
	 * Column 10 is BackgUpd; any non-zero value reads as true.
	 */
	public boolean getSettingsBackgroundUpdate() {
		final Cursor cursor = mDb.query(table_LocalSettings,null, null, null, null, null, null);
		cursor.moveToFirst();
		final boolean bUpdate = cursor.getInt(10)==0?false:true;
		cursor.close();
		return bUpdate;
	}

	public void updateSettingsNotification(final int value){
		final ContentValues initalValues = new ContentValues();
		initalValues.put(table_LocalSettings_Notification, value);
		mDb.update(table_LocalSettings, initalValues, null, null);
	}

	/**
	 * Column 11 is Notification, returned as its raw integer.
	 */
	public int getSettingsNotification() {
		final Cursor cursor = mDb.query(table_LocalSettings,null, null, null, null, null, null);
		cursor.moveToFirst();
		final int value = cursor.getInt(11);
		cursor.close();
		return value;
	}

	public void updateSettingsRefresh(final int iRefresh){
		final ContentValues initalValues = new ContentValues();
		initalValues.put(table_LocalSettings_Refresh, iRefresh);
		mDb.update(table_LocalSettings, initalValues, null, null);
	}

	/**
	 * Column 9 is Refresh.
	 */
	public int getSettingsRefresh() {
		final Cursor cursor = mDb.query(table_LocalSettings,null, null, null, null, null, null);
		cursor.moveToFirst();
		final int rtnValue = cursor.getInt(9);
		cursor.close();
		return rtnValue;
	}

	public void updateSettingsUserID(final int iUserID){
		final ContentValues initalValues = new ContentValues();
		initalValues.put(table_LocalSettings_UserID,iUserID);
		mDb.update(table_LocalSettings, initalValues, null, null);
	}

	/**
	 * Column 6 is UserId, which is -1 in a fresh settings row until updateSettingsUserID sets it.
	 */
	public int getSettingsUserID(){
		final Cursor cursor = mDb.query(table_LocalSettings,null, null, null, null, null, null);
		cursor.moveToFirst();
		final int userId = cursor.getInt(6);
		cursor.close();
		return userId;
	}

	public void updateSettingsUserName(final String userName){
		final ContentValues initalValues = new ContentValues();
		initalValues.put(table_LocalSettings_Username, userName);
		mDb.update(table_LocalSettings, initalValues, null, null);
	}

	/**
	 * Column 7 is UserName; returns "" when there is no settings row, and null if the column was
	 * set to NULL.
	 */
	public String getSettingsUserName(){
		final Cursor cursor = mDb.query(table_LocalSettings,null, null, null, null, null, null);
		String rtnStr = "";
		if(cursor.moveToFirst()){
			rtnStr = cursor.getString(7);
		}
		cursor.close();
		return rtnStr;
	}

	public void updateSettingsPremium(final boolean value){
		final ContentValues initalValues = new ContentValues();
		initalValues.put(table_LocalSettings_PremiumUser, value);
		mDb.update(table_LocalSettings, initalValues, null, null);
	}

	/**
	 * Column 8 is PremiumUser; any non-zero value reads as true.
	 */
	public boolean getSettingsPremium(){
		final Cursor cursor = mDb.query(table_LocalSettings,null, null, null, null, null, null);
		cursor.moveToFirst();
		final boolean bPremium = cursor.getInt(8)==0?false:true;
		cursor.close();
		return bPremium;
	}

	/**
	 * Each name gets an autoincrement Id; duplicate names are allowed.
	 */
	public void addSOS(final String name) {
		final ContentValues initalValues = new ContentValues();
		initalValues.put("Name", name);
		mDb.insert("SOS", "", initalValues);
	}


	/**
	 * Replaces any existing mapping: the delete clears the row with this id so the insert does not
	 * collide with the primary key.
	 */
	public void addUserDetailMap(final int id, final String name) {
		final ContentValues initialValues = new ContentValues();
		initialValues.put(table_userContactMapSRId, id);
		initialValues.put(table_userContactMapContactName, name);
		mDb.delete(table_userContactMap, table_userContactMapSRId + "=" + id, null);
		mDb.insert(table_userContactMap, "", initialValues);
	}

	/**
	 * Returns the name stored for id, or null when none is mapped.
	 */
	public String getUserDetailMap(final int id, final String name) {
		final String sql = "SELECT " + table_userContactMapContactName + " FROM " + table_userContactMap + " WHERE " + table_userContactMapSRId + " = " + id;
		final Cursor cursor = mDb.rawQuery(sql, null);
		final String rtnStr = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return rtnStr;
	}

	/**
	 * Ids come back ordered by Name, so callers can fetch the names in alphabetical order through
	 * getSOS.
	 */
	public List<Integer> getSOSNumbers() {
		final List<Integer> IDs = new LinkedList<Integer>();
		final Cursor cursor = mDb.rawQuery("SELECT Id FROM SOS ORDER BY Name", null);

		//Only run if there are elements to work with
		if(cursor.moveToFirst()){
			do{
				IDs.add(cursor.getInt(0));
			}while(cursor.moveToNext());
		}
		cursor.close();
		return IDs;
	}

	/**
	 * Column 1 is Name; null when the id is absent.
	 */
	public String getSOS(final int id){
		String str = null;
		final Cursor cursor = mDb.rawQuery("SELECT * FROM SOS WHERE Id = " + id, null);
		if(cursor.moveToFirst()) {
			str = cursor.getString(1);
		}
		cursor.close();
		return str;
	}

	/**
	 * ICEContact methods
	 */
	public synchronized long addICEContact(Contact contact) {
		// Name, phone and relation are stored as text, with null becoming "null"; returns the new
		// row id or -1.
		long ret = -1;
		final ContentValues initialValues = new ContentValues();
		try {
			initialValues.put(table_icecontacts_name, contact.getName() + "");
			initialValues.put(table_icecontacts_phone, contact.getPhone() + "");
			initialValues.put(table_icecontacts_relation, contact.getRelation() + "");
			ret = mDb.insert(table_icecontacts, null, initialValues);
		} catch (Exception e) {
			YWLog.d(this.toString(), e.toString());
		}
		return ret;
	}

	/**
	 * An emergency contact is identified by its name and phone pair; the Id is not consulted.
	 */
	public synchronized boolean hasICEContact(Contact contact) {
		final Cursor cursor = mDb.query(true, table_icecontacts, null,
				"Name = ? AND Phone = ?", new String[] { String.valueOf(contact.getName()), String.valueOf(contact.getPhone()) }, null, null, null,
				null);
		boolean ret = cursor != null && cursor.getCount() > 0;
		if(cursor != null) 
			cursor.close();
		return ret;
	}

	/**
	 * Removes every row with this name and phone pair and returns the count.
	 */
	public synchronized int deleteICEContact(Contact contact) {
		return mDb.delete(table_icecontacts, "Name = ? AND Phone = ?", new String[] { String.valueOf(contact.getName()), String.valueOf(contact.getPhone()) });
	}
	/**
	 * Only Id, name, phone and relation are filled; returns null when the table is empty.
	 */
	public synchronized Contact[] getAllICEContacts() {
		Contact[] contacts = null;
		final Cursor cursor = mDb.query(true, table_icecontacts, null, null, null, null, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				int length = cursor.getCount();
				contacts = new Contact[length];
				cursor.moveToFirst();
				for (int i = 0; i < length; i++) {            	
					contacts[i] = new Contact();
					contacts[i].setId(cursor.getInt(cursor.getColumnIndex(table_icecontacts_Id)));
					contacts[i].setName(cursor.getString(cursor.getColumnIndex(table_icecontacts_name)));
					contacts[i].setPhone(cursor.getString(cursor.getColumnIndex(table_icecontacts_phone)));
					contacts[i].setRelation(cursor.getString(cursor.getColumnIndex(table_icecontacts_relation)));
					cursor.moveToNext();
				}
			}
		}
		if(cursor!=null) 
			cursor.close();
		return contacts;
	}

	/**
	 * WifiAp Methods
	 */

	public synchronized long addWifiAp(WifiAp wifiap) {
		// Bssid, name, info and type go in as text, while latitude, longitude and map are put with
		// their own types. Returns the row id or -1; exceptions are passed to YWLog.log.
		long ret = -1;
		final ContentValues initialValues = new ContentValues();
		try {
			initialValues.put(table_wifiaps_bssid, wifiap.getBssid() + "");
			initialValues.put(table_wifiaps_name, wifiap.getName() + "");
			initialValues.put(table_wifiaps_info, wifiap.getInfo() + "");
			initialValues.put(table_wifiaps_type, wifiap.getType() + "");
			initialValues.put(table_wifiaps_location_lat, wifiap.getLocationLat());
			initialValues.put(table_wifiaps_location_lon, wifiap.getLocationLon());
			initialValues.put(table_wifiaps_map, wifiap.getMap());
			ret = mDb.insert(table_wifiaps, null, initialValues);
		} catch (Exception e) {
			YWLog.log(e);
		}
		return ret;
	}

	/**
	 * Overwrites every column except Id on the row picked by the id parameter and returns rows
	 * changed, 0 if absent; the WifiAp's own id is not used.
	 */
	public synchronized long modWifiAp(int id, WifiAp wifiap) {
		long ret = -1;
		final ContentValues initialValues = new ContentValues();
		try {
			initialValues.put(table_wifiaps_bssid, wifiap.getBssid() + "");
			initialValues.put(table_wifiaps_name, wifiap.getName() + "");
			initialValues.put(table_wifiaps_info, wifiap.getInfo() + "");
			initialValues.put(table_wifiaps_type, wifiap.getType() + "");
			initialValues.put(table_wifiaps_location_lat, wifiap.getLocationLat());
			initialValues.put(table_wifiaps_location_lon, wifiap.getLocationLon());
			initialValues.put(table_wifiaps_map, wifiap.getMap());
			ret = mDb.update(table_wifiaps, initialValues, "Id = '" + id + "'", null);
		} catch (Exception e) {
			YWLog.log(e);
		}
		return ret;
	}

	/**
	 * Returns null when no row has this id.
	 */
	public synchronized WifiAp getWifiAp(int id) {
		WifiAp wifiap = null;
		final Cursor cursor = mDb.query(true, table_wifiaps,
				null, "Id = '" + id + "'", null, null, null, null,
				null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				wifiap = new WifiAp();
				wifiap.setId(cursor.getInt(cursor.getColumnIndex(table_wifiaps_id)));
				wifiap.setBssid(cursor.getString(cursor.getColumnIndex(table_wifiaps_bssid)));
				wifiap.setName(cursor.getString(cursor.getColumnIndex(table_wifiaps_name)));
				wifiap.setInfo(cursor.getString(cursor.getColumnIndex(table_wifiaps_info)));
				wifiap.setType(cursor.getInt(cursor.getColumnIndex(table_wifiaps_type)));
				wifiap.setLocationLat(cursor.getDouble(cursor.getColumnIndex(table_wifiaps_location_lat)));
				wifiap.setLocationLon(cursor.getDouble(cursor.getColumnIndex(table_wifiaps_location_lon)));
				wifiap.setMap(cursor.getInt(cursor.getColumnIndex(table_wifiaps_map)));
			}
		}
		if(cursor != null) 
			cursor.close();
		return wifiap;
	}

	/**
	 * Exact name comparison; true if any row has it.
	 */
	public synchronized boolean hasWifiAp(String name) {
		final Cursor cursor = mDb.query(true, table_wifiaps, null,
				"Name = ?", new String[] { String.valueOf(name) }, null, null, null,
				null);
		boolean ret = cursor != null && cursor.getCount() > 0;
		if(cursor != null) 
			cursor.close();
		return ret;
	}

	/**
	 * Returns the first row with this name, or null.
	 */
	public synchronized WifiAp getWifiApByName(String name) {
		WifiAp wifiap = null;
		final Cursor cursor = mDb.query(true, table_wifiaps,
				null, "Name = ?", new String[] { String.valueOf(name) }, null, null, null,
				null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				wifiap = new WifiAp();
				wifiap.setId(cursor.getInt(cursor.getColumnIndex(table_wifiaps_id)));
				wifiap.setBssid(cursor.getString(cursor.getColumnIndex(table_wifiaps_bssid)));
				wifiap.setName(cursor.getString(cursor.getColumnIndex(table_wifiaps_name)));
				wifiap.setInfo(cursor.getString(cursor.getColumnIndex(table_wifiaps_info)));
				wifiap.setType(cursor.getInt(cursor.getColumnIndex(table_wifiaps_type)));
				wifiap.setLocationLat(cursor.getDouble(cursor.getColumnIndex(table_wifiaps_location_lat)));
				wifiap.setLocationLon(cursor.getDouble(cursor.getColumnIndex(table_wifiaps_location_lon)));
				wifiap.setMap(cursor.getInt(cursor.getColumnIndex(table_wifiaps_map)));
			}
		}
		if(cursor != null) 
			cursor.close();
		return wifiap;
	}

	/**
	 * Plain text comparison with no wildcard handling, so a stored pattern ending in "x" matches
	 * only that same literal text here, unlike getWifiApByBSSID.
	 */
	public synchronized boolean hasWifiApByBSSID(String bssid) {
		final Cursor cursor = mDb.query(true, table_wifiaps, 
				null, table_wifiaps_bssid + " = ?", new String[] { String.valueOf(bssid) }, null, null, null, null);
		boolean ret = cursor != null && cursor.getCount() > 0;
		if(cursor != null) cursor.close();
		return ret;
	}

	// Stored BSSIDs may use 'x'/'X' as a wildcard for a single hex digit
	public synchronized WifiAp getWifiApByBSSID(String bssid) {
		// Turns each stored BSSID into a regular expression and returns the first AP, in
		// getAllWifiAps order, whose pattern matches the whole given BSSID. For example a stored
		// "00:11:22:33:44:5x" becomes "^00:11:22:33:44:5[0-9a-f]", which matches
		// "00:11:22:33:44:5c" but not "00:11:22:33:44:5C", since the class holds only lowercase
		// digits. A null input or an empty table returns null.
		if (bssid == null) return null;
		// getAllWifiAps is synchronized on this same instance, so the call re-enters the lock
		// already held.
		final WifiAp[] all = getAllWifiAps();
		if (all != null) {
			for (WifiAp one : all) {
				if (bssid.matches("^" + one.getBssid().replaceAll("x", "[0-9a-f]").replaceAll("X", "[0-9a-f]")))
					return one;
			}
		}
		return null;
	}


	/**
	 * Returns null, not an empty array, when no AP is stored.
	 */
	public synchronized WifiAp[] getAllWifiAps() {
		WifiAp[] wifiaps = null;
		final Cursor cursor = mDb.query(true, table_wifiaps,
				null, null, null, null, null, null,
				null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				int length = cursor.getCount();
				wifiaps = new WifiAp[length];
				cursor.moveToFirst();
				for (int i = 0; i < length; i++) {            	
					wifiaps[i] = new WifiAp();
					wifiaps[i].setId(cursor.getInt(cursor.getColumnIndex(table_wifiaps_id)));
					wifiaps[i].setBssid(cursor.getString(cursor.getColumnIndex(table_wifiaps_bssid)));
					wifiaps[i].setName(cursor.getString(cursor.getColumnIndex(table_wifiaps_name)));
					wifiaps[i].setInfo(cursor.getString(cursor.getColumnIndex(table_wifiaps_info)));
					wifiaps[i].setType(cursor.getInt(cursor.getColumnIndex(table_wifiaps_type)));
					wifiaps[i].setLocationLat(cursor.getDouble(cursor.getColumnIndex(table_wifiaps_location_lat)));
					wifiaps[i].setLocationLon(cursor.getDouble(cursor.getColumnIndex(table_wifiaps_location_lon)));
					wifiaps[i].setMap(cursor.getInt(cursor.getColumnIndex(table_wifiaps_map)));
					cursor.moveToNext();
				}
			}
		}
		if(cursor != null) 
			cursor.close();
		return wifiaps;
	}

	/**
	 * Returns 1 when the id existed, else 0.
	 */
	public synchronized int delWifiAp(int id) {
		return mDb.delete(table_wifiaps, table_wifiaps_id + " = '" + id + "'", null);
	}

	/**
	 * Exact BSSID comparison, so a wildcard entry is removed only by passing its literal stored
	 * text.
	 */
	public synchronized int delWifiApByBSSID(String bssid) {
		return mDb.delete(table_wifiaps, table_wifiaps_bssid + " = ?", new String[] { String.valueOf(bssid) });
	}

	/**
	 * Two deletes, one for Type 1 and one for Type 3; the sum is the total removed, e.g. two rows
	 * of type 1 and one of type 3 return 3.
	 */
	public synchronized int delAllCompanyWifiAps() {
		return  mDb.delete(table_wifiaps, table_wifiaps_type + " = 1", null) + 
				mDb.delete(table_wifiaps, table_wifiaps_type + " = 3", null);
	}
}
