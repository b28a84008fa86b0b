/*
 * Reads an optional string value from a JSONObject and returns a default when the key is missing
 * or holds JSON null.
 */
package com.peldevo.library.utils;

import org.json.JSONObject;

public class JSONHelpers {
	public static final String LOG_TAG = JSONHelpers.class.getSimpleName();

	public static String jsonGetOptString(JSONObject json, String key) {
		return jsonGetOptString(json, key, null);
	}
	
	/**
	 * For {"a":5}, key "a" gives "5", because getString converts the value, and key "b" gives
	 * defaultReturn. Any exception, including a null json, returns null rather than the default.
	 */
	public static String jsonGetOptString(JSONObject json, String key, String defaultReturn) {
		String result    = defaultReturn;

		try {
			if (!json.isNull(key)) 
				result = json.getString(key);
		} catch(Exception e) {
			YWLog.e(LOG_TAG, e);
			result    = null;
		}

		return result;
	}
}
