/*
 * Static helpers that read device and app state from Android system services, resources and the
 * package manager, plus a few window and system-setting writes. Each method takes the Context,
 * Activity or Window it needs and returns a plain value; several of them use -1 or null to mean
 * "not available". The only shared state is the static DEBUG flag: setDebugEnabledFromManifest
 * sets it from the package's debuggable bit, and getBatteryLevel reads it before logging. Some
 * methods build on others, such as the threshold form of isBatteryConnected, which combines the
 * two battery queries, and getWIFIMacAddress, which goes through getCurrentWifiInfo.
 */
package com.peldevo.library.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.Properties;

public class SysTools {

	public static final String LOG_TAG = "SysTools";
	/**
	 * Stays false until setDebugEnabledFromManifest is called; in this class only getBatteryLevel
	 * reads it.
	 */
	public static boolean DEBUG;
	
	/**
	 * Result of currentConnectionType; kConnectivity3G is returned for any connected network of
	 * type TYPE_MOBILE, whatever its generation.
	 */
	public enum ConnectivityType{
		
		kConnectivityNone,
		kConnectivity3G,
		kConnectivityWIFI,
		
	}
	
	public static ConnectivityType currentConnectionType(Context context){
		
		ConnectivityType connectivityType = ConnectivityType.kConnectivityNone;
		
		// Check Internet Conenctivity
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		// Wi-Fi is tested first, so when both Wi-Fi and mobile are connected the result is
		// kConnectivityWIFI; if both infos are null or disconnected the default kConnectivityNone
		// is kept.
		if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
			connectivityType = ConnectivityType.kConnectivityWIFI; 
		} else if(mobileNetworkInfo!= null && mobileNetworkInfo.isConnected()){
			connectivityType = ConnectivityType.kConnectivity3G;
		}
		
		return connectivityType;
		
	}

	/**
	 * Call early, before any code that depends on DEBUG; otherwise the flag keeps its default of
	 * false.
	 */
	public static void setDebugEnabledFromManifest(Context context) {
		
		DEBUG = getDebugFlag(context);
		
	}
	
	public static String getMCC(Context mContext) {
		TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String MCC = null;
        String networkOperator = manager.getNetworkOperator();

        // The operator string is the MCC followed by the MNC, and the length check ensures both
        // parts are present; for "12345" this returns "123", and a null or shorter string gives
        // null.
        if (networkOperator != null && networkOperator.length()>4 ) {
            // get mcc from SIM information // the first 3 characters
           MCC = networkOperator.substring(0, 3);
        }
        return MCC;
	}
	
	public static String getMNC(Context mContext) {
		TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String MNC = null;
        String networkOperator = manager.getNetworkOperator();

        // Same length rule as getMCC; for "12345" everything after the first three characters is
        // returned, giving "45".
        if (networkOperator != null && networkOperator.length()>4 ) {
        	// get mnc from SIM information // all except the first 3 characters
            MNC = networkOperator.substring(3);
        }
        return MNC;
	}
	
	public static int getCellID(Context mContext) {
		int cellID = -1;
		TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Returns -1 when the telephony manager reports no cell location.
		GsmCellLocation location = (GsmCellLocation) manager.getCellLocation();
		if (location != null) {
			cellID = location.getCid();
		}
		return cellID;
	}

	public static int getLac(Context mContext) {
		int lac = -1;
		TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Same lookup as getCellID, reading the location area code instead, with -1 when there is
		// no location.
		GsmCellLocation location = (GsmCellLocation) manager.getCellLocation();
		if (location != null) {
			lac = location.getLac();
		}
		return lac;
	}
	
	/**
	 * 
	 * @param context
	 * @return -1 " if it's not possible to get the battery level" or 
	 * 			value from 0 to 100
	 */
	public static int getBatteryLevel(Context context){
		
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver only returns the last sticky ACTION_BATTERY_CHANGED intent
		// and leaves no registration behind.
		Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter);
		
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		
		int result = -1;
		// Both extras default to -1, and the scale check also prevents division by zero; with
		// level 2 and scale 3, integer division gives 66, which is truncated rather than rounded.
		if(level >= 0 && scale > 0){
			result = level * 100 / scale;
			if(DEBUG) YWLog.log(LOG_TAG, "getBatteryLevel() : " + result);
		}
		
		return result;
	}
	
	public static boolean isBatteryConnected(Context context){
		
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Same sticky-intent read as getBatteryLevel, but made through the context passed in
		// rather than the application context.
		Intent batteryStatus = context.registerReceiver(null, ifilter);
		
		int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		// Only AC and USB count as charging; any other plug value, including the -1 default, gives
		// false.
		boolean isCharging = plugged == BatteryManager.BATTERY_PLUGGED_AC 
							 || plugged == BatteryManager.BATTERY_PLUGGED_USB;
		
		return isCharging;
		
	}
	
	/**
	 * 
	 * @param context
	 * @param minValueForNoCharging the battery percent to take into account that it is not necessary to connect the battery to the charger 
	 * @return
	 */
	public static boolean isBatteryConnected(Context context, float minValueForNoCharging){
		
		// getBatteryLevel is only called when the device is not plugged in; with a threshold of 80
		// and an unplugged level of 85 the result is true, and an unknown level of -1 passes only
		// for a threshold of -1 or below.
		return isBatteryConnected(context) || getBatteryLevel(context) >= minValueForNoCharging;
		
	}
	
	public static String getPhoneNumber(Context ctx) {
        String phoneNumber = null;
        // Any exception, including a SecurityException when the phone-state permission is missing,
        // is swallowed, so the caller just gets null.
        try {
            TelephonyManager tManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tManager != null) {
                String fone = tManager.getLine1Number();
                // An empty line number is treated the same as a missing one and leaves the result
                // null.
                if (!TextUtils.isEmpty(fone))
                    phoneNumber = fone;
            }
        } catch (Exception e) {
        }

        return phoneNumber;
    }
	
	/**
	 * Re-opens and parses the raw resource as a java.util.Properties file on every call; the
	 * result is null when the key is absent or loading fails.
	 */
	public static String getPropertyFromRes(Context context, int rawResourceID, String propertyLabel){
		
		String result = null;
		
		Resources res = context.getResources();
		InputStream propInput;
		Properties props;
		
		try {
			propInput = res.openRawResource(rawResourceID);
			props  = new Properties();
			props.load(propInput);
			result = props.getProperty(propertyLabel);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
		
	}
	
	public static String getBuildNumber(Context context, int rawResourceID){
		
		String buildNumberRaw = getPropertyFromRes(context, rawResourceID, "build.number");
		// A missing "build.number" entry, or a failed load, is reported as "0" instead of null.
		String buildNumber = (buildNumberRaw == null) ? "0" : buildNumberRaw;
		
		return buildNumber;
		
	}
	
	public static String getVersionName(Context context){
		
		String versionName = null;
		
		PackageInfo pInfo;
		try {
			// Looks up the app's own package; the versionName field can be null, and a lookup
			// failure also leaves the result null.
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return versionName;
		
	}
	
	public static boolean getDebugFlag(Context context){
		
		boolean isDebuggable = false;
		try {
			// Masks the application's flags with FLAG_DEBUGGABLE; a nonzero result means the
			// package is debuggable, and a failed lookup leaves false.
			isDebuggable = ( 0 != ( context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
		} catch (PackageManager.NameNotFoundException e) {
		}

		return isDebuggable;
		
	}

	public static String getCurrentLanguageCode(){
		
		// Reads the JVM default locale, not per-activity configuration; for example "en".
		return Locale.getDefault().getLanguage();
		
	}
	
	public static String getCurrentCountryCode(){
		
		// Locale.getCountry returns an empty string when the default locale has no country.
		return Locale.getDefault().getCountry();
		
	}

	public static void printMemoryUse(Context context){
		
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(memoryInfo);
		
		// Logs unconditionally, without checking DEBUG.
		YWLog.log(LOG_TAG, "memoryInfo.availMem " + memoryInfo.availMem + "\n" );
		YWLog.log(LOG_TAG, "memoryInfo.lowMemory " + memoryInfo.lowMemory + "\n" );
		YWLog.log(LOG_TAG, "memoryInfo.threshold " + memoryInfo.threshold + "\n" );

	}
	
	public static boolean hasNetAccess(Context context){
		
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		// Same Wi-Fi-or-mobile test as currentConnectionType; this is true exactly when that
		// method would not return kConnectivityNone.
		return ((wifiNetworkInfo != null && wifiNetworkInfo.isConnected())
				|| (mobileNetworkInfo != null && mobileNetworkInfo.isConnected()));
		
	}
	
	public static int[] getDisplaySize(Context context){
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
		// Returns { width, height } of the default display in pixels, as reported by
		// DisplayMetrics.
		int size[] = { displaymetrics.widthPixels, displaymetrics.heightPixels };

		return size;
		
	}
	
	
	public static int getStatusBarHeight(Activity activity) {
		
		Rect rect= new Rect();
		Window window= activity.getWindow();
		
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		
		// The visible display frame starts below the status bar, so its top edge is taken as the
		// bar's height.
		return rect.top;
		
	}
	
	public static WifiInfo getCurrentWifiInfo(Context context){
		
		WifiInfo result = null;
		
		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		
		if(wifi != null){
			
			// The result stays null when there is no Wi-Fi service, no connection info, or an SSID
			// of "0x".
			final WifiInfo wifiInfo = wifi.getConnectionInfo();
			
			if(wifiInfo != null){
				
				// An SSID of "0x" means there is no real WIFI connection
				if(wifiInfo.getSSID() == null || !wifiInfo.getSSID().contentEquals("0x")){
					result = wifiInfo;
				}
				
			}
			
		}
		
		return result;
		
	}
	
	public static String getWIFIMacAddress(Context context){
		
		String result = null;
		
		// Null whenever getCurrentWifiInfo finds no usable connection.
		WifiInfo wifiInfo = getCurrentWifiInfo(context);
		
		if(wifiInfo != null){
			
			result = wifiInfo.getMacAddress();
			
		}
		
		return result;
		
	}
	
	/**
	 * WARNING this function blocks the current thread for about 360 ms due to the use of Thread.sleep
	 * @return will return the percentage of use of the CPU, value from 0 to 1, -1.0 in case of error;
	 */
	public static float getCPUUsage(){
		
		float cpuUsage = -1.0f;
		
		RandomAccessFile reader = null;
		String[] toks = null;
		long total = 0;
		
		try {
			reader = new RandomAccessFile("/proc/stat", "r");

			// /proc/stat - data in 1st line, misc 
			toks = reader.readLine().split(" ");
	
			// toks[5] is idle time; user, nice and system (2–4) plus iowait, irq and softirq (6–8)
			// are summed as busy time.
			long idle1 = Long.parseLong(toks[5]);
			long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4]) + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
	
			try {
				// The sleep is the sampling window between the two reads; an interruption is
				// ignored and the second sample is taken early.
				Thread.sleep(360);
			} catch (Exception e) {}
	
			// Seeking back to the start re-reads /proc/stat so the second sample holds fresh
			// counters.
			reader.seek(0);
			
			String readLine = reader.readLine();
			
			reader.close();
			
			toks = readLine.split(" ");
	
			long idle2 = Long.parseLong(toks[5]);
			long cpu2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4]) + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

			total = (cpu2 + idle2 ) - (cpu1 + idle1);
			
			// Busy ticks over all ticks in the window; for example, busy 1000→1100 and idle
			// 3000→3300 give total 400 and usage 100/400 = 0.25.
			cpuUsage = (float)(cpu2 - cpu1) / total;
	
		}
		catch (Exception ex) {
			// Any read or parse failure is logged and the -1.0 default is returned.
			YWLog.log(LOG_TAG,ex);
		} 

		return cpuUsage;
		
	}

	public static void setAndroidIntSetting(Context context, String settingName, int value){
		  // Writes to Settings.System, which needs the WRITE_SETTINGS permission.
		  Settings.System.putInt(context.getContentResolver(), settingName, value);
	}

	public static void setDeviceScreenTimeout(Context context, int screenTimeout){

		int timeout = -1;
		// Maps index 0–5 to 15 s, 30 s, 1 min, 2 min, 10 min and 30 min in milliseconds; for
		// example, 3 writes 120000, and any other index writes -1.
		switch (screenTimeout)
		{
			case 0: timeout = 15000; break;
			case 1: timeout = 30000; break;
			case 2: timeout = 60000; break;
			case 3: timeout = 120000; break;
			case 4: timeout = 600000; break;
			case 5: timeout = 1800000; break;
			default: timeout = -1; break;
		}

		setAndroidIntSetting(context, Settings.System.SCREEN_OFF_TIMEOUT, timeout);

	}

	/*
	 * Flags to show the window over the lock screen, dismiss the keyguard,
	 * turn the screen on and keep it on
	 */
	public static void setWindowFullyVisible(Window window) {
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public static void setWindowBrightness(Window window , float brightness){
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		// Range is 0 to 1, and a negative value means the user's preferred brightness is used;
		// setAttributes is what applies the changed params to the window.
		layoutParams.screenBrightness = brightness;
		window.setAttributes(layoutParams);
	}

}
