/*
 * Static logging facade for Android. Each public entry point checks ENABLED, then routes a message
 * either to stdout or to android.util.Log at a chosen level, and can also append it to a text file
 * in the public Downloads directory. Configuration lives in shared static fields, normally set
 * once through setDebugEnabledFromManifest; ENABLED defaults to false, so calls do nothing until
 * it is set. The log overloads go out at debug level, exceptions at error level, and logg wraps a
 * message in banner lines. Helpers format the sizes of rects, canvases and bitmaps, and dump the
 * current thread's stack.
 */
package com.peldevo.library.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class YWLog {
	/**
	 * YWLog enabled ?
	 * */
	public static boolean ENABLED;

	/**
	 * Package specific log tag
	 * */
	public static String PACKAGE_LOG_TAG = "";

	/**
	 * Class specific log tag
	 * */
	public static String LOG_TAG = "YWLog";

	/**
	 * When true, the level methods put LOG_TAG in front of each tag; with LOG_TAG "app::", tag
	 * "Map" becomes "app::Map".
	 */
	public static boolean LOG_LONG;
	
	/**
	 * Set this to true in order to enable logging to a common file
	 * */
	public static boolean LOG_TO_FILE;
	
	/**
	 * Set this to true in order to enable logging to stdout
	 * */
	public static boolean USE_STDOUT;

	/**
	 * A default tag to be used for (mostly) static methods
	 * */
	public static String DEFAULT_LOG_TAG = "YWLog";

	/**
	 * Reads the debug flag through SysTools.getDebugFlag and derives both tags from the package
	 * name; the "::" suffix lets LOG_TAG serve as a tag prefix.
	 */
	public static void setDebugEnabledFromManifest(Context context, boolean logToFile, boolean useStdout, boolean logLong) {
		YWLog.ENABLED = SysTools.getDebugFlag(context);
		YWLog.PACKAGE_LOG_TAG = context.getPackageName();
		YWLog.LOG_TAG = YWLog.PACKAGE_LOG_TAG + "::";
		YWLog.LOG_TO_FILE = logToFile;
		YWLog.USE_STDOUT = useStdout;
	}

	public static void log(String format) {
		log(LOG_TAG, format);
	}

	public static void log(String tag, String format) {
		if (YWLog.ENABLED) {
			d(tag, format);
		}
	}

	/**
	 * String.format runs only while enabled, so disabled logging does no formatting; a format that
	 * does not match its arguments throws at this point.
	 */
	public static void log(String tag, String format, Object... args) {
		if (YWLog.ENABLED) {
			d(tag, String.format(format, args));
		}
	}

	public static void log(Exception ex) {
		log(LOG_TAG, ex);
	}

	/**
	 * Exceptions are logged at error level with their message followed by the full stack trace.
	 */
	public static void log(String tag, Exception ex) {
		if (YWLog.ENABLED) {
			e(tag, getMessage(ex));
		}
	}

	public static void logg(Exception ex) {
		log(LOG_TAG, ex);
	}

	/**
	 * Passes the text to logg(String), which uses LOG_TAG rather than the given tag.
	 */
	public static void logg(String tag, Exception ex) {
		if (YWLog.ENABLED) {
			logg(getMessage(ex));
		}
	}

	public static void logg(String format) {
		logg(LOG_TAG, format);
	}

	/**
	 * Three banner lines before and after make the message stand out; each line goes through log,
	 * so nothing appears while disabled.
	 */
	public static void logg(String tag, String format) {
		log(tag, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
		log(tag, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
		log(tag, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
		log(tag, format);
		log(tag, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
		log(tag, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
		log(tag, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
	}

	/**
	 * Writes "tag : message" to System.out without checking ENABLED; the level methods check it
	 * before calling.
	 */
	public static void logDStdout(String tag, String format) {
		System.out.println(String.format("%s : %s", tag, format));
	}
	
	/**
	 * Every level method follows the same order: optional LOG_LONG prefix, then stdout or logcat,
	 * then the file when LOG_TO_FILE is set; the file receives the prefixed tag.
	 */
	public static void d(String tag, String format) {
		if (YWLog.ENABLED) {
			if (YWLog.LOG_LONG)
				tag = LOG_TAG + tag;
			if(YWLog.USE_STDOUT)
				logDStdout(tag, format);
			else
				Log.d(tag, format);
			
			if (YWLog.LOG_TO_FILE)
				logToFile(tag, format);
		}
	}

	public static void e(String tag, String format) {
		if (YWLog.ENABLED) {
			if (YWLog.LOG_LONG)
				tag = LOG_TAG + tag;
			if(YWLog.USE_STDOUT)
				logDStdout(tag, format);
			else
				Log.e(tag, format);
			if (YWLog.LOG_TO_FILE)
				logToFile(tag, format);
		}
	}

	public static void e(String tag, Exception ex) {
		if (YWLog.ENABLED) {
			if (YWLog.LOG_LONG)
				tag = LOG_TAG + tag;
			if(YWLog.USE_STDOUT)
				logDStdout(tag, getMessage(ex));
			else
				Log.e(tag, getMessage(ex));
			if (YWLog.LOG_TO_FILE)
				logToFile(tag, getMessage(ex));
		}
	}

	public static void i(String tag, String format) {
		if (YWLog.ENABLED) {
			if (YWLog.LOG_LONG)
				tag = LOG_TAG + tag;
			if(YWLog.USE_STDOUT)
				logDStdout(tag, format);
			else
				Log.i(tag, format);
			if (YWLog.LOG_TO_FILE)
				logToFile(tag, format);
		}
	}

	public static void w(String tag, String format) {
		if (YWLog.ENABLED) {
			if (YWLog.LOG_LONG)
				tag = LOG_TAG + tag;
			if(YWLog.USE_STDOUT)
				logDStdout(tag, format);
			else
				Log.w(tag, format);
			if (YWLog.LOG_TO_FILE)
				logToFile(tag, format);
		}
	}

	/**
	 * ex must be non-null; a null exception message appears as the text "null".
	 */
	private static String getMessage(Exception ex) {
		return ex.getMessage() + " " + Log.getStackTraceString(ex);
	}

	/**
	 * Takes Object so that either Rect or RectF is accepted; any other type logs nothing.
	 */
	public static void logRect(String tag, Object drawMetrics) {
		if (YWLog.ENABLED) {
			if (drawMetrics instanceof Rect) {
				Rect rect = (Rect) drawMetrics;
				YWLog.log(tag, String.format("x:%d y:%d width:%d height:%d", rect.left, rect.top, rect.width(), rect.height()));
			} else if (drawMetrics instanceof RectF) {
				RectF rectF = (RectF) drawMetrics;
				YWLog.log(tag, String.format("x:%f y:%f width:%f height:%f", rectF.left, rectF.top, rectF.width(), rectF.height()));
			}
		}
	}

	public static void logCanvas(String tag, Canvas c) {
		if (YWLog.ENABLED) {
			YWLog.log(tag, String.format("width:%d height:%d", c.getWidth(), c.getHeight()));
		}
	}

	public static void logBitmap(String tag, Bitmap bitmap) {
		if (YWLog.ENABLED) {
			YWLog.log(tag, String.format("Bitmap width:%d height:%d", bitmap.getWidth(), bitmap.getHeight()));
		}
	}

	/**
	 * The first frames printed belong to the stack-capturing calls and to this method, not to its
	 * caller.
	 */
	public static void logStackTrace(String tag) {
		log(tag, "Dumping stacktrace..");
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		for (StackTraceElement ste : trace) {
			log(tag, ste + "\n");
		}
		log(tag, "// Dumping stacktrace..");
	}
	
	/**
	 * Opens the file, appends one line and closes it on every call, so no handle is held between
	 * calls. The file is "<package>_log.txt" in Downloads, and nothing is written if that
	 * directory cannot be written to. Each line has the date, the tag, "() : " and the text.
	 * ENABLED is not checked here.
	 */
	public static void logToFile(String tag, String text) {
		try {
			File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			if (sdCard.canWrite()) {
				File logfile = new File(sdCard, PACKAGE_LOG_TAG + "_log.txt");
				FileWriter logwriter = new FileWriter(logfile, true);
				BufferedWriter out = new BufferedWriter(logwriter);
				out.write(new Date().toString() + " " + tag + "() : " + text + "\n");
				out.close();
				logwriter.close();
			}
		} catch (IOException ex) {
			// Reports the failure straight to logcat, without writing to the file again.
			Log.e(DEFAULT_LOG_TAG, getMessage(ex));
		}
	}
}
