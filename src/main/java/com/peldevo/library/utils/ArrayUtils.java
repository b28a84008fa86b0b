/*
 * Filters a string array down to the entries that start or end with any of the given patterns,
 * optionally ignoring case. Both methods walk every entry against every pattern in the order
 * given, so an entry matching two patterns appears twice. They return null instead of an empty
 * array when nothing matches or when the pattern array is null.
 */
package com.peldevo.library.utils;

import java.util.ArrayList;
import java.util.List;

public class ArrayUtils {
	/**
	 * The list must not be null. For example, list {"abc","xbd"} with prefixes {"a","ab"} gives
	 * {"abc","abc"}.
	 */
	public static String[] getAllStringsWithPrefixes(String[] list, String[] prefixes, boolean isCaseSensitive) {
		if (prefixes == null)
			return null;

		String[] result = null;
		List<String> tempList = new ArrayList<String>();

		for (String entry : list) {
			for (String prefix : prefixes) {
				if (!isCaseSensitive) {
					if (entry.toLowerCase().startsWith(prefix.toLowerCase()))
						tempList.add(entry);
				} else {
					if (entry.startsWith(prefix))
						tempList.add(entry);
				}
			}
		}

		// No match yields null rather than a zero-length array, so callers must check for null.
		if (tempList.size() != 0)
			result = tempList.toArray(new String[0]);

		return result;
	}

	/**
	 * Matches endings the same way; for example list {"a.PNG","b.txt"} with suffixes {".png"} and
	 * isCaseSensitive false gives {"a.PNG"}.
	 */
	public static String[] getAllStringsWithSuffixes(String[] list, String[] suffixes, boolean isCaseSensitive) {
		if (suffixes == null)
			return null;

		String[] result = null;
		List<String> tempList = new ArrayList<String>();

		for (String entry : list) {
			for (String suffix : suffixes) {
				if (!isCaseSensitive) {
					if (entry.toLowerCase().endsWith(suffix.toLowerCase()))
						tempList.add(entry);
				} else {
					if (entry.endsWith(suffix))
						tempList.add(entry);
				}
			}
		}

		if (tempList.size() != 0)
			result = tempList.toArray(new String[0]);

		return result;
	}
}
