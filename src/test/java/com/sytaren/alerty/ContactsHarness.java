package com.sytaren.alerty;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.comm.AlertySysEventMgr;
import com.sytaren.alerty.comm.AppConstants;
import com.sytaren.alerty.database.DatabaseManager;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import server.AlertyBackend;

/**
 * What the contacts and push tests share: the backend stand-in, a user signed in the way the app stores one, and
 * waiting for the app's threads while the main looper runs.
 */
class ContactsHarness {
	static final String PIN = "1234";
	/**
	 * start() runs once per class loader, so this is the same backend AppHost started.
	 */
	static final AlertyBackend backend = AppServers.start();

	/**
	 * The app keeps its settings, preferences, database and screens in static fields; a new test starts with none, as
	 * a newly started app does.
	 */
	static void freshApp() throws Exception {
		// The fields are found by name at run time; renaming one in the app makes this throw
		// NoSuchFieldException.
		for (Object[] f : new Object[][] { { AlertySettingsMgr.class, "instance" }, { PrefManager.class, "instance" },
				{ DatabaseManager.class, "mDb" }, { DatabaseManager.class, "mDbHelper" }, { AlertScreenPSParent.class, "INSTANCE" } }) {
			Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
			field.setAccessible(true);
			// An open database is closed before its field is cleared, so no connection from the
			// previous test stays open.
			if (field.get(null) instanceof SQLiteDatabase)
				((SQLiteDatabase) field.get(null)).close();
			field.set(null, null);
		}
		ContactsVideoCall.instance = null;
		IncomingCallDialog.instance = null;
		AlertySysEventMgr.getInstance().delAllListeners();
		// the new database at once: a screen of the previous test may still have a refresh queued on the main looper
		((AlertyApplication) ApplicationProvider.getApplicationContext()).getDbManager();
	}

	/** A personal user with this phone, signed up at the backend from this device and stored as after sign-in; its id. */
	static int signIn(String phone) throws Exception {
		freshApp();
		Context app = ApplicationProvider.getApplicationContext();
		// the phone's battery state, which the system keeps as a sticky broadcast
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		((AlertyApplication) app).updateIMEI();
		String email = "user" + phone.substring(1) + "@mail.test";
		int id = backend.addAccount(AlertyApplication.getIMEI(), email, PIN, "", phone);
		AlertySettingsMgr settings = AlertySettingsMgr.getInstance(app);
		settings.setAppType(AppConstants.APP_TYPE_PERSONAL);
		settings.setUserID(id);
		settings.setUserEmail(email);
		settings.setUserName(email);
		settings.setUserPhoneNumber(phone);
		settings.setUserPin(PIN);
		settings.setTutorialOpened(true);
		return id;
	}

	/** Starts the app as the launcher does (with this intent, or none): Tab with its Home tab. */
	static Tab startApp(Intent intent) {
		return Robolectric.buildActivity(Tab.class, intent).setup().get();
	}

	/** Another person's account on another device; its id. */
	static int otherAccount(String phone) {
		// Same email scheme as signIn, with a device named after the phone and no PIN.
		return backend.addAccount("device" + phone, "user" + phone.substring(1) + "@mail.test", "", "", phone);
	}

	/** A request to the backend as another device sends it; the answer. */
	static String get(String pathAndQuery) throws IOException {
		// An error status makes openStream throw, for example FileNotFoundException for a missing
		// resource, which a test relies on.
		try (InputStream in = new URL(backend.url() + pathAndQuery).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Runs the main looper until the condition holds (the app's threads and HTTP calls answer meanwhile). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At least 3000 × 20 ms = 60 s before failing. Each round idles the main looper, so work
		// that the app's threads post there runs.
		for (int i = 0; i < 3000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	static DatabaseManager db() {
		return ((AlertyApplication) ApplicationProvider.getApplicationContext()).getDbManager();
	}
}
