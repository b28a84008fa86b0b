package com.peldevo.library.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.peldevo.library.utils.YWLog;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * Wraps a SQLite database whose tables are described by a DBDefines.
 */
public class DBFuncts
{
	public static final String LOG_TAG = "DBFuncts";
	
	/**
	 * These flags are static, so they affect every instance; close() checks LOG_TRACE before
	 * writing its trace line.
	 */
	public static boolean LOG_TRACE = false;
	public static boolean LOG_DEBUG = false;
	
	/**
	 * Optional hooks: onCreate runs after the defined tables are created, and onUpdate runs after
	 * an upgrade has dropped and rebuilt them.
	 */
	protected interface DBExtraCalls 
	{				
		public void onUpdate(SQLiteDatabase db, int oldVersion, int newVersion);
		public void onCreate(SQLiteDatabase db);
	}
		
	protected final Context context;
	private DBExtraCalls dbExtraCalls = null;
	private DBDefines dbDefines;
	private String dbName;	
	protected int dbVersion;	
	/**
	 * Applied by open() through setSynchronousity; the default 0 sets synchronous=OFF, so SQLite
	 * does not wait for writes to reach disk.
	 */
	protected int pragmaSyncLevel = 0;
			
	/**
	 * Database Objects
	 */	
	protected SQLiteDatabase db = null;	
	private DatabaseHelper dbHelper = null;		
	
	private class DatabaseHelper extends SQLiteOpenHelper
	{
		
		DatabaseHelper(Context context)
		{
			// Reads dbName and dbVersion from the outer instance, so both must be assigned before
			// the helper is constructed.
			super(context, dbName, null, dbVersion);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db)
		{							
			// Statements run in array order, so indexes or triggers must come after the tables
			// they refer to.
			if(dbDefines != null && dbDefines.getCreates() != null)
			{
				for(String create : dbDefines.getCreates())
					db.execSQL(create);
			}
			
			if(dbExtraCalls != null)
				dbExtraCalls.onCreate(db);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			Log.w(toString(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data.");
			// Rows are not carried over. Calling onCreate here also fires the extra onCreate hook,
			// so during an upgrade the hooks run onCreate first and then onUpdate.
			dropAllTables(db);
			onCreate(db);
			
			if(dbExtraCalls != null)
				dbExtraCalls.onUpdate(db, oldVersion, newVersion);
		}
		
		public void dropAllTables(SQLiteDatabase db)
		{
			if(dbDefines != null && dbDefines.getNames() != null)
			{
				// IF EXISTS keeps the drop from failing when a name in getNames has no table yet.
				for(String tableName : dbDefines.getNames())
					db.execSQL("DROP TABLE IF EXISTS " + tableName + ";");
			}
		}
		
	}
	
	protected DBFuncts(Context context, DBDefines dbDefines, String name, int version)
	{
		this.context = context;

		this.dbDefines = dbDefines;
		
		this.dbVersion = version;
		
		this.dbName = name;
		
		// Only builds the helper; no file is opened until open() or openWithAssets() runs.
		dbHelper = new DatabaseHelper(context);
	}
		
	protected DBFuncts(Context context, DBDefines dbDefines, String name, int version, DBExtraCalls dbExtraCalls)
	{
		this.context = context;
		
		this.dbDefines = dbDefines;
		
		this.dbVersion = version;
		
		this.dbName = name;
		
		this.dbExtraCalls = dbExtraCalls;
		
		dbHelper = new DatabaseHelper(context);
	}
	
	/**
	 * Method to open up the writeable database.
	 * @return
	 * @throws SQLException
	 */
	public DBFuncts open() throws SQLException 
	{
		db = dbHelper.getWritableDatabase();
		setSynchronousity(pragmaSyncLevel);
		return this;
	}
	
	public DBFuncts openWithAssets(String assetPath) throws SQLException 
	{
		// Opening first lets the helper create the file and report its path; the handle is then
		// closed so the asset copy can replace the file.
		db = dbHelper.getWritableDatabase();
		
		String internalDBPath = db.getPath();
		
		db.close();
		
		boolean copied = copyDatabase(assetPath,internalDBPath);
		
		// Reopening makes the helper check the copied file's stored version: if it differs from
		// dbVersion, the create or upgrade path runs on the copied data. Returns null when the
		// copy fails.
		return copied ? open() : null;
	}

	/**
	 * Closes the database.
	 */
	public void close() 
	{
		if(LOG_TRACE) YWLog.log(LOG_TAG,"close()");
		// The db field keeps the closed handle, so open() must run again before any further use.
		dbHelper.close();
	}
	
	public void resetDB()
	{
		// Drops every table named by DBDefines without recreating them; needs a prior open()
		// because it uses the db field.
		dbHelper.dropAllTables(db);
	}
	
	public synchronized void beginTransaction()
	{
		db.beginTransaction();
	}
	
	public synchronized void commitTransaction()
	{	
		// Marks the transaction opened by beginTransaction as successful and then ends it, so its
		// changes are committed.
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	public synchronized void setSynchronousity(int syncLevel)
	{		
		// Accepts 0, 1 or 2 for OFF, NORMAL or FULL; any other value leaves the current setting
		// unchanged. Needs an open db.
		switch(syncLevel)
		{
			case 0:
				db.execSQL("PRAGMA synchronous=OFF");
				break;
			case 1:
				db.execSQL("PRAGMA synchronous=NORMAL");
				break;
			case 2:
				db.execSQL("PRAGMA synchronous=FULL");
				break;
		}		
	}
	
	/* Sqlite uses sunday = 0, calendar is sunday = 1 */
	public static int getCalendarDayFromSqlDay(int sqlDay)
	{
		// Inputs outside 0 to 6 match no case and return -1; for example, sqlDay 3 gives
		// Calendar.WEDNESDAY, which is 4.
		int finalDay = -1;
		
		switch(sqlDay)
		{
			case 0:
				finalDay = Calendar.SUNDAY;
				break;
			case 1:
				finalDay = Calendar.MONDAY;
				break;
			case 2:
				finalDay = Calendar.TUESDAY;
				break;
			case 3:
				finalDay = Calendar.WEDNESDAY;
				break;
			case 4:
				finalDay = Calendar.THURSDAY;
				break;
			case 5:
				finalDay = Calendar.FRIDAY;
				break;
			case 6:
				finalDay = Calendar.SATURDAY;
				break;
		}
		
		return finalDay;
	}
	
	/* Sqlite uses sunday = 0, calendar is sunday = 1 */
	public static int getSqlDayFromCalendarDay(int calDay)
	{
		// Any value that is not a Calendar weekday constant returns -1; for example,
		// Calendar.SATURDAY (7) gives 6.
		int finalDay = -1;
		
		switch(calDay)
		{
			case Calendar.SUNDAY:
				finalDay = 0;
				break;
			case Calendar.MONDAY:
				finalDay = 1;
				break;
			case Calendar.TUESDAY:
				finalDay = 2;
				break;
			case Calendar.WEDNESDAY:
				finalDay = 3;
				break;
			case Calendar.THURSDAY:
				finalDay = 4;
				break;
			case Calendar.FRIDAY:
				finalDay = 5;
				break;
			case Calendar.SATURDAY:
				finalDay = 6;
				break;
		}
		
		return finalDay;
	}
	
	/**
	 * Copies an asset byte for byte over the database file; returns true only when the copy and
	 * both closes succeed, and false after any logged exception.
	 */
	private boolean copyDatabase(String fromPath, String toPath)
	{
		boolean copied = false;
		OutputStream myOutput = null;
		InputStream myInput = null;
        try
        {
            myInput = context.getAssets().open(fromPath);
            
            //transfer bytes from the inputfile to the outputfile
            myOutput = new FileOutputStream(toPath);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the stream, which ends the loop; each pass writes only
            // the bytes actually read, so the last partial buffer is not padded.
            while ((length = myInput.read(buffer))>0)
            	myOutput.write(buffer, 0, length);          
            
            //Close the streams
            myOutput.flush();
            myOutput.close();            
            myInput.close();
            
            copied = true;
        }
        catch(Exception e)
        {
            YWLog.log(LOG_TAG, e);
        }
        finally
        {
        	// Closes the streams again in case an exception skipped the closes above; under the
        	// Closeable contract, closing an already closed stream has no effect.
        	try 
	        {
	        	if(myInput != null)
	        		myInput.close();
	        	
	        	if(myOutput != null)
	        		myOutput.close();
	        } 
	        catch (Exception ex) 
	        { 
	        	YWLog.log(LOG_TAG, ex);
	        }
        }
        
        return copied;   
		
	}
}
