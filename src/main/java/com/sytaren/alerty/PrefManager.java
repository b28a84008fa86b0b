package com.sytaren.alerty;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide preferences singleton; the first getInstance call (from Tab) must pass a context,
 * later calls may pass null.
 */
public class PrefManager {
	private static PrefManager instance;
	private final SharedPreferences prefs;

	private PrefManager(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences("alerty_prefs", Context.MODE_PRIVATE);
	}

	public static synchronized PrefManager getInstance(Context context) {
		if (instance == null)
			instance = new PrefManager(context != null ? context : AlertyApplication.getAppContext());
		return instance;
	}

	public int getInt(String key) {
		// Missing keys read as 0.
		return prefs.getInt(key, 0);
	}

	public void setInt(String key, int value) {
		// apply() writes in the background.
		prefs.edit().putInt(key, value).apply();
	}
}
