package com.peldevo.library.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

/**
 * TODO при чтении и записи - использовать UTF-8 -- привести в порядок кодировки
 * входная и выходная - не одно и то же... разобраться
 */
public class YWIOUtils {

	public static boolean LOG_DEBUG = false;
	public static boolean LOG_TRACE = false;
	public static final String LOG_TAG = YWIOUtils.class.getSimpleName();
	
	/**
	 * Sets the debugging flag for the class (from the parameters from the manifest).
	 * <br />NOTE: you don't have to do that, just call methods
	 * 
	 * @param context
	 */
	public static void setDebugEnabledFromManifest(Context context) {
		
		LOG_DEBUG = SysTools.getDebugFlag(context);
	}
	
	/**
	 * Reads a file from the assets as a string.
	 * 
	 * @param context
	 * @param fileName path inside the assets
	 * @return the content, or null on error
	 */
	public static String getFileContentFromAssets(Context context, String fileName) {
		// With asBytes false the result is a String or null, so this cast cannot fail.
		return (String)getFileContentFromAssets(context, fileName, false);
	}
	
	public static Object getFileContentFromAssets(Context context, String fileName, boolean asBytes) {
		
		InputStream is = null;
		Object result = null;
		
		try {
			is = context.getAssets().open(fileName);
			result = (asBytes) 
					? getFileContentFromInputStreamAsBytes(is)
					: getFileContentFromInputStream(is);
		} catch (IOException e) {
			YWLog.log(LOG_TAG, e);
		}
		
		return result;
	}
	
	/**
	 * 
	 * @param context
	 * @param resource_id like "R.raw.any_file"
	 * @return
	 */
	public static String getFileContentFromResource(Context context, int resource_id) {
		
		InputStream is = null;
		String result = null;
		
		try {
			is = context.getResources().openRawResource(resource_id);
			result = getFileContentFromInputStream(is);
		} catch (Resources.NotFoundException e) {
			YWLog.log(LOG_TAG, e);
		}
		
		return result;
	}
	
	public static String getFileContentFromFile(Context context, String filePath) {
		
		FileInputStream is = null;
		String result = null;
		
		try {
			is = context.openFileInput(filePath);
			result = getFileContentFromInputStream(is);
		} catch (FileNotFoundException e) {
			YWLog.log(LOG_TAG, e);
		}
		
		return result;
	}
	
	public static Object getFileContentFromExternalStorage(Context context, String filePath, boolean asBytes) {
		
		FileInputStream is = null;
		Object result = null;
		
		try {
			is = new FileInputStream(new File(filePath));
			result = (asBytes) 
					? getFileContentFromInputStreamAsBytes(is)
					: getFileContentFromInputStream(is);
		} catch (Exception e) {
			YWLog.log(LOG_TAG, e);
		}
		
		return result;
	}
	
	/**
	 * Read from the input stream
	 * TODO не смог найти как вычитать весь файл одним вызовом InputStream
	 * @param is the stream to read; it is closed afterwards
	 * @return the content, or null on error
	 */
	public static String getFileContentFromInputStream(InputStream is) {
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		String result = null;
		
		try {
			// Reads one byte per call. On success the stream is closed. On an IOException it is
			// left open and null is returned.
			for (int value = is.read(); value != -1; value = is.read()) {
				bos.write(value);
			}
			is.close();
		} catch (IOException e) {
			YWLog.log(LOG_TAG, e);
			return null;
		}
		
		// Decodes with the platform default charset, not a fixed one.
		result = bos.toString();
		
		return result;
	}
	
	public static byte[] getFileContentFromInputStreamAsBytes(InputStream is) {
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] result = null;
		
		try {
			for (int value = is.read(); value != -1; value = is.read()) {
				bos.write(value);
			}
			is.close();
		} catch (IOException e) {
			YWLog.log(LOG_TAG, e);
			return null;
		}
		
		result = bos.toByteArray();
		
		return result;
	}
	
	/**
	 * @param context
	 * @param dirName name of the private application directory
	 * @param fileName
	 * @param value
	 * @return true for success
	 */
	public static boolean persistObjectToPrivate(Context context, String dirName, String fileName, Object value) {
		
		File pathToFile = null;
		FileOutputStream os = null; 
		ObjectOutputStream oos = null;
		boolean result = false;
		
		try {
			// getDir creates the private directory when it does not exist yet.
			pathToFile = context.getDir(dirName, Context.MODE_PRIVATE);
			File fileToPersist = new File(pathToFile, fileName);
			
			os = new FileOutputStream(fileToPersist);
			oos = new ObjectOutputStream(os);
			
			// The value must be serializable. Otherwise the exception is logged and false is
			// returned.
			oos.writeObject(value);
			oos.flush();
			// Set only after writeObject and flush both succeed.
			result = true;
			
		} catch (Exception e) {
			YWLog.log(LOG_TAG, e);
		} finally {
			try {
				if (oos != null) oos.close();
				if (os != null) os.close();
			} catch (Exception e) {
				YWLog.log(LOG_TAG, e);
			}
		}
		
		return result;
	}
	
	/**
	 * @param context
	 * @param dirName name of the private application directory
	 * @param fileName
	 * @return the loaded object, or null on error
	 */
	public static Object loadObjectFromPrivate(Context context, String dirName, String fileName) {
		
		File pathToFile = null;
		FileInputStream is = null;
		ObjectInputStream ois = null;
		Object result = null;
		
		try { 
			pathToFile = context.getDir(dirName, Context.MODE_PRIVATE);
			File fileToLoad = new File(pathToFile, fileName);
			
			is = new FileInputStream(fileToLoad);
			ois = new ObjectInputStream(is);
			
			// Any failure, including a class mismatch or a missing file, yields null, the same
			// result as a stored null.
			result = ois.readObject();
			
		} catch (Exception e) {
			YWLog.log(LOG_TAG, e);
		} finally {
			try {
				if (is != null) is.close();
				if (ois != null) ois.close();
			} catch (Exception e) {
				YWLog.log(LOG_TAG, e);
			}
		}
		
		return result;
	}
	
	public static String[] getFileListFromAssets(Context context, String directoryInAssets, String[] extensions, boolean stringsAreSuffixesInsteadOfWholeExtensions, boolean reverse) {
		
		String[] files = null;
		
		try {
			// A null directory lists the asset root "". If the listing throws, null is returned
			// and no filtering happens.
			files = context.getAssets().list((directoryInAssets == null) ? "" : directoryInAssets);
			
			if (extensions != null) {
				// A true flag filters by prefix through getAllStringsWithPrefixes, and a false
				// flag filters by suffix.
				files = (stringsAreSuffixesInsteadOfWholeExtensions) 
						? ArrayUtils.getAllStringsWithPrefixes(files, extensions, reverse) 
						: ArrayUtils.getAllStringsWithSuffixes(files, extensions, reverse);
			}
		} catch (IOException e) {
			YWLog.log(LOG_TAG, e);
		}
		
		return files;
		
	}
	
	public static String[] getFileListFromAssets(Context context, String directoryInAssets) {
		return getFileListFromAssets(context, directoryInAssets, null, false, false);
	}
	
	public static String[] getFileListFromAssets(Context context) {
		return getFileListFromAssets(context, null, null, false, false);
	}
	
	public static String[] getFileListFromExternal(Context context, String directoryInAssets, String[] extensions, boolean stringsAreSuffixesInsteadOfWholeExtensions, boolean reverse) {
		
		String[] files = null;
		
		try {
			// Despite the parameter name, this is a filesystem path handed to listDir, and
			// directories are included in the result.
			files = listDir((directoryInAssets == null) ? "" : directoryInAssets, true);
			
			if (extensions != null) {
				files = (stringsAreSuffixesInsteadOfWholeExtensions) 
						? ArrayUtils.getAllStringsWithPrefixes(files, extensions, reverse) 
						: ArrayUtils.getAllStringsWithSuffixes(files, extensions, reverse);
			}
		} catch (Exception e) {
			YWLog.log(LOG_TAG, e);
		}
		
		return files;
		
	}
	
	public static String[] getFileListFromExternal(Context context, String directoryInAssets) {
		return getFileListFromExternal(context, directoryInAssets, null, false, false);
	}
	
	public static String[] getFileListFromExternal(Context context) {
		return getFileListFromExternal(context, null, null, false, false);
	}
	
	
	public static void copyAssetFile(Context context, String pathInAssets, String pathLocal) {
		
		InputStream in = null;
		OutputStream out = null;
				  
		try {
			in = context.getAssets().open(pathInAssets);
			// Opening the output creates or truncates the destination before any byte is copied. A
			// failure leaves the file partial, and it is only logged.
			out = new FileOutputStream(pathLocal);
		
			copyFile(in, out);
			
			if (LOG_DEBUG) {
				YWLog.log(LOG_TAG, String.format("%s copied to %s", pathInAssets, pathLocal));
			}
			
		} catch(Exception e) {
			YWLog.e(LOG_TAG, e);
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception e) {
				YWLog.e(LOG_TAG, e);
			}
		}
	}
	
	public static void copyFile(Context context, String pathLocalSrc, String pathLocalDst) {
		
		InputStream in = null;
		OutputStream out = null;
		
		try {
			in = new FileInputStream(pathLocalSrc);
			out = new FileOutputStream(pathLocalDst);
			
			copyFile(in, out);
			
			if (LOG_DEBUG) {
				YWLog.log(LOG_TAG, String.format("%s copied to %s", pathLocalSrc, pathLocalDst));
			}
			
		} catch(Exception e) {
			YWLog.e(LOG_TAG, e);
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception e) {
				YWLog.e(LOG_TAG, e);
			}
		}
	  
	}
	
	/**
	 * Neither stream is flushed or closed here; the callers close both. IOExceptions propagate to
	 * the caller.
	 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
		  out.write(buffer, 0, read);
		}
	}
	
	public static boolean createDir(String dir, boolean createIntermediate) {
		
		File file = new File(dir);
		
		// Both calls return false when the directory already exists.
		return (createIntermediate) ? file.mkdirs() : file.mkdir();
	}
	
	public static boolean dirExists(String dir) {
		
		boolean result = false;
		
		try {
			// Also true for a regular file, not only a directory.
			result = new File(dir).exists();
		} catch (Exception e) {
			YWLog.log(LOG_TAG, e);
		}
		
		return result;
	}
	
	
	public static String[] listDir(String dir, boolean includeDirs) {
		
		// Directories are kept only when includeDirs is set. Only names are returned, not full
		// paths.
		File[] filesObj = new File(dir).listFiles();
		
		List<String> files = new ArrayList<String>();
		
		// directories are included only when the flag is set
		for (File fileObj : filesObj) {
			if (!fileObj.isDirectory()) {
				files.add(fileObj.getName());
			} else if (includeDirs) {
				files.add(fileObj.getName());
			}
		}
		
		return files.toArray(new String[]{});
	}
	
	/**
	 * Returns a full path to a particular file of a particular directory
	 * Checks if a string terminates with slash
	 * 
	 * @param path a path to a directory
	 * @param file the fileName to add ti the path
	 * @return full path
	 */
	public static String getFullPathForFile(String path, String file) {
		
		// Strips every trailing slash so exactly one separator joins the parts. For example,
		// ("a/b//", "c") gives "a/b/c".
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		
		return String.format("%s/%s", path, file);
	}
	
	public static void copyAssetDirStructToExternal(Context context, String assetDir, String externalDir) {
		
		String[] paths = getFileListFromAssets(context, assetDir);

		List<String> pathsInAssets = new ArrayList<String>();
		List<String> assetFilesPaths = new ArrayList<String>();
		List<String> assetDirsPaths = new ArrayList<String>();

		//converting an array as got from getFileListForAssets into
		//an array with full paths
		for (String string : paths) {
			pathsInAssets.add(getFullPathForFile(assetDir, string));
		}
	
		
		// The root asset directory is created under externalDir too, because every destination
		// path keeps the asset-relative prefix. For example, assetDir "data" and externalDir
		// "/sdcard/x" give "/sdcard/x/data/...".
		assetDirsPaths.add(assetDir);
	
		//until there are no files left
		while (pathsInAssets.size() > 0) {
			
			String pathInAssets = pathsInAssets.get(0);

			
			// An empty directory or a failed listing counts as a file here, so it ends up in
			// assetFilesPaths and goes through copyAssetFile.
			if (isAssetFileADirectory(context, pathInAssets)) {
				assetDirsPaths.add(pathInAssets);
				//expanding the directory, adding all subdir paths to the list
				String[] subDirPaths = getFileListFromAssets(context, pathInAssets);
				for (String string : subDirPaths) {
					// pathsInAssets.get(0) is still the directory being expanded, because
					// remove(0) runs only after this loop. Moving the removal earlier would attach
					// children to the wrong parent.
					pathsInAssets.add(getFullPathForFile(pathsInAssets.get(0), string));
				}
			} else {
				assetFilesPaths.add(pathInAssets);
			}
			
			pathsInAssets.remove(0);
		}
		
		//TODO remove all paths with ".idea in them
	

		//creating all directories which (eventually) contain files to copy over
		for (String dirInAssets : assetDirsPaths) {
		
			String dirPathLocal = getFullPathForFile(externalDir, dirInAssets);
			if (LOG_DEBUG) {
				YWLog.log(LOG_TAG, "directory is being created : " + dirPathLocal);
			}
			createDir(dirPathLocal, true);

		}
		
		//copying the files with the actual destination paths
		for (String filePathInAssets : assetFilesPaths) {
		
			String filePathLocal = getFullPathForFile(externalDir, filePathInAssets);
			if (LOG_DEBUG) {
				YWLog.log(LOG_TAG, String.format("file is being copied : %s -> %s", filePathInAssets, filePathLocal));
			}
			copyAssetFile(context, filePathInAssets, filePathLocal);
		}
	}
	
	public static boolean isAssetFileADirectory(Context context, String fileInAssets) {
		String[] files = null;
		try {
			files = context.getAssets().list(fileInAssets);
		} catch (Exception e) {
			
		}
		
		// The asset manager gives no directory flag, so a non-empty listing is the only test.
		// Exceptions are ignored and read as "not a directory".
		return (files != null) && (files.length > 0);
		
	}
	
	/**
	 * 
	 * @param bitmap
	 * @param fileName full name to the file
	 * @return true for success
	 */
	public static boolean writeBitmapFileToPath(Bitmap bitmap, String fileName) {
		
		return writeBitmapFileToPath(bitmap, fileName, null, -1);
	}
	
	public static boolean writeBitmapFileToPath(Bitmap bitmap, String fileName, Bitmap.CompressFormat format, int compressionCoefficient) {
		
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		if (format == null) {
			format = YWGUtils.DEFAULT_BITMAP_COMPRESS_FMT;
		}
		
		// A coefficient of zero or less falls back to the default quality. A null format falls
		// back to the default format.
		if (compressionCoefficient <= 0) {
			compressionCoefficient = YWGUtils.DEFAULT_BITMAP_QUALITY;
		}
		
		// The whole compressed image is buffered in memory before it is written to the file.
		bitmap.compress(format, compressionCoefficient, bo);
		
		
		return writeBytesToFilePath(bo.toByteArray(), fileName);
	}
	
	public static boolean writeTextToFilePath(String text, String fileName) {
		return writeTextToFilePath(text, fileName, null);
	}
	
	public static boolean writeTextToFilePath(String text, String fileName, String encoding) {
		
		byte[] data = null;
		boolean result = false;

		try {
			// A null encoding uses the platform default charset. An unsupported name leaves data
			// null, so nothing is written and false is returned.
			data = (encoding == null) ? text.getBytes()
					: text.getBytes(encoding);
		} catch (Exception e) {
			YWLog.log(LOG_TAG, e);
		}

		if (data != null) {
			result = writeBytesToFilePath(data, fileName);
		}

		return result;
	}
	
	/**
	 * 
	 * @param data
	 * @param fileName full name to the file
	 * @return true for success
	 */
	public static boolean writeBytesToFilePath(byte[] data, String fileName) {
		
		// Starts as true and turns false only on an IOException. Any existing file at fileName is
		// overwritten.
		boolean result = true;
		
		try {
			File f = new File(fileName);
			FileOutputStream fos = new FileOutputStream(f);
			
			fos.write(data);
            
            fos.flush();
            fos.close();
		} catch (IOException e) {
			result = false;
			YWLog.log(LOG_TAG, e);
		}
		
		return result;
	}
	
	public static String readStringFromFilePath(String fileName) {
		return readStringFromFilePath(fileName, null);
	}
	
	public static String readStringFromFilePath(String fileName, String encoding) {
		
		
		String encodingToUse = (encoding == null) ? "UTF-8" : encoding;
		byte[] data = readBytesFromFilePath(fileName);
		if (data == null) return null;
		
		// A null encoding means UTF-8 when reading. Charset.forName throws an unchecked exception
		// for an unknown name, and that exception is not caught here.
		return new String(data, Charset.forName(encodingToUse));
		
	}
	
	private static void closeStream(InputStream is) {
		
		try {
			if (is != null) is.close();
		} catch (Exception e) {
			YWLog.e(LOG_TAG, e);
		}
	}
	
	/**
	 * The stream is not closed here; readBytesFromFilePath closes it in its finally block. A null
	 * stream or a read error gives null.
	 */
	public static byte[] readBytesFromInputStream(FileInputStream fis) {
		
		if (fis == null) return null;
		
		byte[] result = null;
		int bufLen = 8192; //1024*8
		
		int read = 0;
		
		try {
			byte[] buffer = new byte[bufLen];
			ByteArrayBuffer bufferBA = new ByteArrayBuffer(bufLen);
			
			while ((read = fis.read(buffer, 0, bufLen)) != -1) {
				bufferBA.append(buffer, 0, read);
			}
		
			result = bufferBA.toByteArray();
		} catch (Exception e) {
			
			YWLog.log(LOG_TAG, e);
		}
		
		return result;
		
	}
	
	public static byte[] readBytesFromFilePath(String fileName) {
		
		byte[] result = null;
		FileInputStream fis = null;
		
		try {
			File f = new File(fileName);
		    fis = new FileInputStream(f);
		    
		    result = readBytesFromInputStream(fis);
		    
		    
		} catch (Exception e) {
			YWLog.log(LOG_TAG, e);
		} finally {
			
			closeStream(fis);
		}
		
		return result;
		
	}
	
	
	/**
	 * Where files are read from / written to.
	 */
	public static enum FileSource {
		FS_RESOURCE,
		/**
		 * External storage (not application-specific data)
		 */
		FS_EXTERNAL,
		/**
		 * The assets directory in the APK of the application
		 * (Could be used to initialize some resources in the alternative storage)
		 */
		FS_ASSETS,
		
		FS_PRIVATE
		;
	}
	
	
}
