/*
 * Copies a library file from the app's assets into the app's private data directory and returns
 * the resulting path, for loading native code from a file path.
 */
package com.peldevo.library.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class JNIHelpers {
	public static final String LOG_TAG = JNIHelpers.class.getSimpleName();

	public static boolean	LOG_DEBUG;
	public static boolean	LOG_TRACE;

	public static String copyLibToPrivate(Context context, String assetsLibPath) {
		// The asset path must contain a slash; for example "libs/libfoo.so" is copied to dataDir +
		// "/libfoo.so", while "libfoo.so" returns null.
		if (assetsLibPath != null && assetsLibPath.lastIndexOf('/') >= 0) {
			try {
				String libFileName = assetsLibPath.substring(assetsLibPath.lastIndexOf('/') + 1);
				String privateAppDir = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).dataDir;
				String libFilePath = privateAppDir + "/" + libFileName;

				YWIOUtils.copyAssetFile(context, assetsLibPath, libFilePath);

				return libFilePath;
			} catch (PackageManager.NameNotFoundException e) {
				YWLog.log(LOG_TAG, e);
			}
		}

		return null;
	}
}
