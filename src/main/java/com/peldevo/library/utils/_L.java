package com.peldevo.library.utils;

/**
 * Placeholder for translation: every call returns its input unchanged and logs that the string
 * needs localizing.
 */
public class _L {
	public static final String LOG_TAG="_L (localize helper)";
	
	/**
	 * Use this whenever code needs a string to be translated (a.k.a. localized)
	 * e.g. _L.l("Hello World!")
	 * */
	public static String l(String s){
		// Logged through YWLog.log, so this is silent unless YWLog.ENABLED is true.
		YWLog.log(LOG_TAG, "string "+s+" needs localizing");
		return s;
	}
	
	/**
	 * Same as l(String); the second argument is ignored.
	 * */
	public static String l(String s, String dump){
		YWLog.log(LOG_TAG, "string "+s+" needs localizing");
		return s;
	}
}
