/*
 * Writes byte arrays to files in the app's private storage or on external storage, and deletes
 * private files. Each method catches its exceptions, logs them through the SysLog created in the
 * constructor, and reports the outcome as a boolean.
 */
package com.peldevo.library.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileMgr {
	protected Context	context		= null;

	protected SysLog	sysLog	= null;

	public FileMgr(Context context) {
		this.context = context;
		sysLog = new SysLog(context, this.toString());
	}

	public boolean writeFileToPrivate(String path, String fileName, byte[] data) {
		boolean result = false;

		try {
			// Mode 0 is Context.MODE_PRIVATE, and getDir creates the directory if it does not
			// exist.
			File dir = this.context.getDir(path, 0);
			File file = new File(dir, fileName);
			// Any existing file of that name is overwritten.
			FileOutputStream fos = new FileOutputStream(file);

			fos.write(data);
			fos.flush();
			fos.close();

			result = true;
			sysLog.log("File stored in " + file.getPath());
		} catch (Exception e) {
			sysLog.log(e);
		}

		return result;
	}

	public boolean removeFileInPrivate(String path, String fileName) {
		boolean result = false;

		try {
			File dir = this.context.getDir(path, 0);
			File file = new File(dir, fileName);

			// Returns false when the file was not there or could not be deleted.
			result = file.delete();

			sysLog.log("File stored in " + file.getPath());
		} catch (Exception e) {
			sysLog.log(e);
		}

		return result;
	}

	public boolean writeFileToSDCard(String path, String fileName, byte[] data) {
		try {
			File sd = Environment.getExternalStorageDirectory();

			// When the storage root is not writable, the method logs and falls through to return
			// false.
			if (sd.canWrite()) {
				String filePath = fileName;

				// Without a path the file goes straight into the storage root; path "pics" and
				// name "a.jpg" give root/pics/a.jpg.
				if (path != null)
					filePath = path + "/" + fileName;

				File photoFile = new File(sd, filePath);

				// No directories are created here, so a missing path folder makes this throw an
				// IOException, which is caught and logged.
				FileOutputStream fos = new FileOutputStream(photoFile);
				fos.write(data);
				fos.flush();
				fos.close();

				sysLog.log(String.format("File stored in %s/%s.", sd, filePath));
				return true;
			} else {
				sysLog.log(String.format("Can't write to dir : %s.", sd.getPath()));
			}
		} catch (IOException e) {
			sysLog.log(e);
		}

		// Returns false when the file could not be written.
		return false;
	}
}
