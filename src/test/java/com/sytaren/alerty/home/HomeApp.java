package com.sytaren.alerty.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sytaren.alerty.AppServers;
import com.sytaren.alerty.AlertScreenPS;
import com.sytaren.alerty.AlertScreenPSParent;
import com.sytaren.alerty.PrefManager;
import com.sytaren.alerty.AlertyApplication;
import com.sytaren.alerty.Tab;
import com.sytaren.alerty.MainLooper;
import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.comm.AlertySysEventMgr;
import com.sytaren.alerty.comm.AppConstants;
import com.sytaren.alerty.comm.DialogActivity;
import com.sytaren.alerty.database.DatabaseManager;
import com.sytaren.alerty.lock.LockLayout;
import com.sytaren.alerty.lock.LockSlider;

import eu.alerty.enterprise.R;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;


import server.AlertyBackend;

/**
 * Set-up shared by the home screen tests: the backend and map data stand-ins on this machine, a user signed in the way the app
 * stores one, the app started from its launcher Tab, and waiting for the app's threads.
 */
public final class HomeApp {
	/**
	 * pressPin clicks one BtnPin<digit> button for each character, so the PIN may hold only digits
	 * that have such a button.
	 */
	static final String PIN = "1234";
	/**
	 * The backend starts once, when the class loads. newProcess never resets it, so accounts from
	 * earlier tests of the sandbox stay on it.
	 */
	static final AlertyBackend backend = AppServers.start();

	private HomeApp() {
	}

	/**
	 * The app's singletons, static flags and database as a new installation has them (the tests of one sandbox
	 * share the app's classes and files, while each test gets a new application).
	 */
	static void newProcess() {
		// Without these resets, the next getInstance would return the previous test's objects,
		// along with its user, alert id and flags.
		ReflectionHelpers.setStaticField(AlertySettingsMgr.class, "instance", null);
		ReflectionHelpers.setStaticField(PrefManager.class, "instance", null);
		ReflectionHelpers.setStaticField(AlertySysEventMgr.class, "instance", null);
		ReflectionHelpers.setStaticField(AlertScreenPSParent.class, "INSTANCE", null);
		ReflectionHelpers.setStaticField(DialogActivity.class, "isAlerted", false);
		AlertyApplication.hasSosModeBeenStarted = false;
		// The handles are cleared together with the files, so that the next use opens a new
		// database instead of one that was deleted.
		ReflectionHelpers.setStaticField(DatabaseManager.class, "mDbHelper", null);
		ReflectionHelpers.setStaticField(DatabaseManager.class, "mDb", null);
		for (String db : RuntimeEnvironment.getApplication().databaseList())
			RuntimeEnvironment.getApplication().deleteDatabase(db);
		((AlertyApplication) RuntimeEnvironment.getApplication()).updateIMEI();
	}

	/** Signs a user in (account on the backend with this device, settings as after sign-in); returns the user id. */
	static int signIn(String name, String phone, boolean tutorialSeen) {
		// The reset runs first, so the settings object fetched next is a new one.
		newProcess();
		AlertySettingsMgr settings = AlertySettingsMgr.getInstance(RuntimeEnvironment.getApplication());
		int id = backend.addAccount(AlertyApplication.getIMEI(), name.toLowerCase() + phone + "@example.org", PIN, name, phone);
		settings.setUserID(id);
		settings.setAppType(AppConstants.APP_TYPE_PERSONAL);
		settings.setUserPin(PIN);
		settings.setUserName(name);
		settings.setUserPhoneNumber(phone);
		settings.setTutorialOpened(tutorialSeen);
		return id;
	}

	/** The device's last known position. */
	static void at(double latitude, double longitude) {
		Location here = new Location("gps");
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		((AlertyApplication) RuntimeEnvironment.getApplication()).lastLocation = here;
	}

	/** Starts the launcher activity as a user does, on a device whose battery is at 80 %. */
	static Tab startTab() {
		// Starts from an empty intent and returns only the activity. Tests that need to send later
		// intents use the overload that returns the controller.
		return startTab(new Intent()).get();
	}

	/** As startTab, with the intent Android opens it with (a link, an action); its controller delivers later ones. */
	static ActivityController<Tab> startTab(Intent intent) {
		// The broadcast is sticky and sent before setup, so a receiver the app registers later
		// still gets it: level 80 on scale 100 is 80 %.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// setClass makes the intent explicit but keeps its action and data, such as the link.
		// setup takes the activity through create, start and resume.
		return Robolectric.buildActivity(Tab.class, intent.setClass(RuntimeEnvironment.getApplication(), Tab.class)).setup();
	}

	static AlertScreenPS home(Tab tab) {
		// The home screen is the activity the Tab's local activity manager holds under the id
		// "AlertScreenPS".
		return (AlertScreenPS) tab.getLocalActivityManager().getActivity("AlertScreenPS");
	}

	/** Runs the main looper (its clock in step) and waits for the app's threads and timers until the condition holds. */
	static void waitFor(Callable<Boolean> condition) {
		// By default, each round advances the app's clock by 20 ms.
		waitFor(condition, 20);
	}

	/** As waitFor, the app's clock advancing by the step each round. */
	static void waitFor(Callable<Boolean> condition, long step) {
		MainLooper.waitFor(condition, step);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Advances the app's clock (handlers posted with a delay). */
	static void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The down time and the event time are the same, so each call is a gesture of its own.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A quick swipe over the view, from x1 to x2 at height y. */
	static void swipe(View v, float x1, float x2, float y) {
		long t = SystemClock.uptimeMillis();
		// Five events 10 ms apart: a down at x1, three moves and an up at x2. From 300 to 20 the x
		// values are 300, 230, 160, 90 and 20.
		for (int i = 0; i <= 4; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + i * 10, action, x1 + (x2 - x1) * i / 4, y, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** The lock screen of the home screen (shown over it when locked). */
	static LockLayout lockLayout(AlertScreenPS home) {
		return find(home.findViewById(R.id.FLRootLayout), LockLayout.class);
	}

	static <T extends View> T find(View v, Class<T> type) {
		// The search is depth-first and returns the first match in child order, or null when there
		// is none.
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Drags the lock screen's slider to its end, once the screen has been drawn (the slider measures its track then). */
	static void slideToUnlock(Activity window) {
		View decor = window.getWindow().getDecorView();
		// Drawing is what lays out the slider's track. Bitmap.createBitmap throws if the decor's
		// width or height is still 0.
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		LockSlider slider = find(decor, LockSlider.class);
		long t = SystemClock.uptimeMillis();
		// 21 events, 20 ms apart, at mid-height, with x going from 0 to the full width. A 400 px
		// slider gets 0, 20, and so on up to 400.
		for (int i = 0; i <= 20; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 20 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, slider.getWidth() * i / 20f, slider.getHeight() / 2f, 0);
			slider.dispatchTouchEvent(e);
			e.recycle();
		}
		// Runs what the slider posted once the drag ended.
		idle();
	}

	/** POSTs a form to the backend, as another device or the web portal does; returns the answer. */
	static String post(String path, String form) throws IOException {
		// No timeouts are set, so a backend that does not answer blocks the test.
		HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The request goes out with this write and getInputStream. getInputStream throws
		// IOException on an error status.
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The backend's information on an alert (alertinfo.php). */
	static JSONObject alertInfo(String alertId) throws Exception {
		return new JSONObject(post("/ws/alertinfo.php", "id=" + alertId));
	}

	public static void pressPin(Activity activity, String pin) {
		for (char c : pin.toCharArray()) {
			// The button is looked up by name, so "1234" clicks BtnPin1 to BtnPin4. A character
			// without a button gives a null view and fails.
			int id = activity.getResources().getIdentifier("BtnPin" + c, "id", activity.getPackageName());
			activity.findViewById(id).performClick();
		}
	}
}
