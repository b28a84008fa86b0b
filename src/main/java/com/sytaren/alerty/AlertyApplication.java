package com.sytaren.alerty;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.peldevo.library.maps.MapHelpers;
import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.comm.AppConstants;
import com.sytaren.alerty.comm.URIConstantsPS;
import com.sytaren.alerty.database.DatabaseManager;
import com.sytaren.alerty.mandown.VibeManager;
import com.sytaren.alerty.receivers.Flic2Receiver;
import com.sytaren.alerty.receivers.FlicReceiver;
import com.sytaren.alerty.receivers.MediaButtonIntentReceiver;
import com.sytaren.alerty.services.AlertServicePS;
import com.sytaren.alerty.settings.AccessoriesActivity;

import eu.alerty.enterprise.R;

import io.flic.flic2libandroid.Flic2Button;
import io.flic.flic2libandroid.Flic2Manager;
import io.flic.poiclib.FlicButton;
import io.flic.poiclib.FlicManager;
import io.prinedex.mapbox.library.ProximiioMapbox;
import io.prinedex.proximiiolibrary.ProximiioAPI;
import io.prinedex.proximiiolibrary.ProximiioOptions;

import java.util.UUID;

/**
 * The application: shared state of the app (SOS flag, last location, database), the device id,
 * the positioning SDK for GPS and background tracking, and the Flic button listeners.
 */
public class AlertyApplication extends Application {
	public static boolean hasSosModeBeenStarted = false;
	public static boolean showingAddNetwork = false;
	public static boolean testingAccessory = false;
	public static AccessoriesActivity accessoriesActivity = null;
	public static MediaButtonIntentReceiver.MediaButtonIntentReceiverListener mediaButtonIntentReceiverListener = null;

	/** The positioning SDK's auth token (the map views give the map library the same one). */
	public static final String PROXIMIIO_TOKEN = "YOUR_PROXIMIIO_AUTH_TOKEN";

	private static AlertyApplication instance;
	private static String imei;

	public Location lastLocation;

	private DatabaseManager dbManager;
	private ProximiioAPI proximiioAPI;

	@Override
	public void onCreate() {
		super.onCreate();
		// This is set first, so that getAppContext works for everything started below.
		instance = this;
		// imei stays null until this has run.
		updateIMEI();
		VibeManager.getInstance().setContext(this);
		// Both service addresses are set before any map or geocoder call can use the defaults.
		ProximiioMapbox.BASE_URL = URIConstantsPS.MAPS_URL;
		MapHelpers.GEOCODER_URL = URIConstantsPS.GEOCODER_URL + "/maps/api/geocode/json?key=YOUR_API_KEY";

		// Buttons that were already paired get their listeners again on every process start.
		for (FlicButton button : FlicManager.getManager().getKnownButtons())
			addFlicButtonListener(button);
		for (Flic2Button button : Flic2Manager.getInstance().getButtons())
			addFlic2ButtonListener(button);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each start replaces
		// the alarm instead of adding another. Android 12 and later require a mutability flag.
		PendingIntent keepAlive = PendingIntent.getService(this, 0, AlertServicePS.getKeepAliveIntent(this),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, keepAlive);

		// Tracking resumes after a process restart while the setting is on.
		if (AlertySettingsMgr.getInstance(this).getIsTracking())
			startTracking();
	}

	public static Context getAppContext() {
		return instance;
	}

	public static String getIMEI() {
		return imei;
	}

	/**
	 * The device id sent to the server: the stored one, else the phone's IMEI (needs
	 * READ_PHONE_STATE, refused to apps on newer Android), else the Android id, else a random id.
	 */
	public void updateIMEI() {
		// A stored id is returned unchanged, so the server keeps seeing the same device.
		AlertySettingsMgr mgr = AlertySettingsMgr.getInstance(this);
		String id = mgr.getString("imei");
		if (id == null || id.length() == 0) {
			try {
				// Without the permission this can throw; catching it lets the fallbacks run.
				id = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			} catch (Exception e) {
				id = null;
			}
			if (id == null || id.length() == 0)
				id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			if (id == null || id.length() == 0)
				id = UUID.randomUUID().toString();
			mgr.setString("imei", id);
		}
		imei = id;
	}

	/**
	 * Built lazily. The method is synchronized so that concurrent callers share one instance.
	 */
	public synchronized DatabaseManager getDbManager() {
		if (dbManager == null)
			dbManager = new DatabaseManager(this);
		return dbManager;
	}

	/**
	 * The positioning SDK, created on first use with the app's token and server.
	 */
	public synchronized ProximiioAPI getProximiioAPI() {
		// One instance is kept until stopTracking drops it; the next call then builds a fresh one.
		if (proximiioAPI == null) {
			ProximiioOptions options = new ProximiioOptions()
					.setNotificationMode(ProximiioOptions.NotificationMode.ENABLED)
					.setNotificationTitle(getString(R.string.app_name))
					.setNotificationText(getString(R.string.settings_tracking))
					.setNotificationIcon(R.drawable.ic_mandown);
			proximiioAPI = new ProximiioAPI(getPackageName(), this, options);
			proximiioAPI.setBaseUrl(URIConstantsPS.POSITIONING_URL);
			proximiioAPI.setAuth(PROXIMIIO_TOKEN, true);
		}
		return proximiioAPI;
	}

	/**
	 * Positions in the foreground for an alert; the fixes come back through PositionReceiver and
	 * the listener AlertScreenPS sets.
	 */
	public void startGPS() {
		ProximiioAPI api = getProximiioAPI();
		if (api != null)
			api.onStart();
	}

	/**
	 * Background tracking: the SDK's service keeps broadcasting positions, PositionReceiver stores them.
	 */
	public void startTracking() {
		// This only creates the SDK; unlike startGPS, it never calls onStart.
		getProximiioAPI();
	}

	/**
	 * Stops the SDK's service unless an alert still needs the positions.
	 */
	public synchronized void stopTracking() {
		// While an SOS runs the SDK is kept, so hasSosModeBeenStarted must be cleared before
		// tracking can stop.
		if (proximiioAPI != null && !hasSosModeBeenStarted) {
			proximiioAPI.destroyService(false);
			// Dropped so that getProximiioAPI builds a new one next time.
			proximiioAPI = null;
		}
	}

	/**
	 * APP_STATE_DISABLED while nobody is signed in, APP_STATE_WARNING for a personal account
	 * without a valid subscription, else APP_STATE_FULL.
	 */
	public int getAlertyState() {
		AlertySettingsMgr mgr = AlertySettingsMgr.getInstance(this);
		// A user id of zero or below means nobody is signed in.
		if (mgr.getUserID() <= 0)
			return AppConstants.APP_STATE_DISABLED;
		if (mgr.getAppType() == AppConstants.APP_TYPE_PERSONAL && !mgr.getHasValidSubscription())
			return AppConstants.APP_STATE_WARNING;
		return AppConstants.APP_STATE_FULL;
	}

	public void addFlicButtonListener(FlicButton button) {
		button.addEventListener(new FlicReceiver(this));
	}

	public void addFlic2ButtonListener(Flic2Button button) {
		button.addListener(new Flic2Receiver(this));
	}
}
