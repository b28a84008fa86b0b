/*
 * Stores a launch counter in the app's default SharedPreferences under "startCount". One reader
 * and one editor, both created in the constructor, are shared by every getter and setter.
 */
package com.peldevo.library.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.peldevo.library.utils.YWLog;

public class SettingsMgr {

	public static final String LOG_TAG = "SettingsMgr";

	protected Context 					context;
	protected SharedPreferences.Editor 	cfgWriter;
	protected SharedPreferences 		cfgReader;

	
	/**
	 * Protected, so instances come only through subclasses.
	 */
	protected SettingsMgr(Context context) {
		// Init all members.
		this.context = context;

		// Init the settings reader & writer.
		cfgReader 	= PreferenceManager.getDefaultSharedPreferences(context);
		cfgWriter 	= cfgReader.edit();
	}

	
	public void setDefaults() {
		setStartCount(0);
	}

	
	public void dumpAllSettings() {
		YWLog.log(LOG_TAG, "getStartCount() : " + getStartCount());

	}

	// --- Start count-related settings.
	public boolean incStartCount() {
		int count = getStartCount();
		count++;
		// Read, add one, write back: a stored 4 becomes 5. Returns the commit result.
		return setStartCount(count);
	}

	public boolean setStartCount(int count) {
		cfgWriter.putInt("startCount", count);
		// commit writes synchronously and returns false if the write fails.
		return cfgWriter.commit();
	}

	public int getStartCount() {
		// A missing key reads as 0, so the first incStartCount stores 1.
		int tr = cfgReader.getInt("startCount", 0);
		return tr;
	}

}
