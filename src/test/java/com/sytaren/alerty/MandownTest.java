/*
 * Drives the man-down feature end to end under Robolectric. Setup signs user 7 in with man-down on
 * and registers a shadow accelerometer. Each test starts MandownService from the intent its
 * actionStart records, pushes fake accelerometer readings to the sensor listeners, and checks
 * whether a MandownActivity countdown was started. The countdown tests build that activity from
 * the captured intent and advance the main looper's clock to drive its timers. They then search
 * AlarmManager's scheduled alarms for one aimed at Tab to tell whether the alert was raised. Setup
 * resets the user, man-down, SoS and tilt settings before each test because the settings manager
 * is fetched through getInstance; the PIN settings are not reset there.
 */
package com.sytaren.alerty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.mandown.MandownActivity;
import com.sytaren.alerty.mandown.MandownService;

import eu.alerty.enterprise.R;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(AppHost.class)
public class MandownTest {
	private Context ctx;
	private AlertySettingsMgr mgr;
	private ShadowApplication app;
	/**
	 * The shadow of the real sensor manager and the accelerometer added to it; feed sends every
	 * reading through both.
	 */
	private ShadowSensorManager sensors;
	private Sensor accelerometer;

	@Before
	public void manDownOn() {
		ctx = RuntimeEnvironment.getApplication();
		app = shadowOf(RuntimeEnvironment.getApplication());
		mgr = AlertySettingsMgr.getInstance(ctx);
		// Any stored user ID counts as signed in here; disabledStateOpensNothing replaces it with
		// -1 before starting the service.
		mgr.setUserID(7);
		mgr.setBoolean("man_down", true);
		mgr.setBoolean("isInSoSMode", false);
		// Tilt starts off so only falls count; fallAndStillnessOpenCountdown turns it on midway.
		mgr.setTiltEnabled(false);
		// Reports exact alarms as allowed, so any canScheduleExactAlarms check the app makes
		// passes in the shadow AlarmManager.
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		sensors = shadowOf((SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE));
		// The accelerometer is added before any service starts, so the sensor manager already has
		// one when the service asks for it.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
	}

	/**
	 * actionStart only records a start request in the shadow application; Robolectric does not run
	 * it. The recorded intent is taken off the queue and the service is created and given that
	 * start command by hand.
	 */
	private void startService() {
		MandownService.actionStart(ctx);
		Robolectric.buildService(MandownService.class, app.getNextStartedService()).create().startCommand(0, 1);
	}

	private void feed(float x, float y, float z) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{x, y, z}).build());
	}

	/**
	 * Takes one intent off the application's started-activity queue and returns it only if it
	 * targets MandownActivity, otherwise null. Each call consumes an entry, so a second call sees
	 * the next start, not the same one.
	 */
	private Intent startedCountdown() {
		Intent started = app.getNextStartedActivity();
		return started != null && started.getComponent().getClassName().equals(MandownActivity.class.getName()) ? started : null;
	}

	/** The service watches the accelerometer: a fall, and lying still tilted for over 10 s, each open the countdown. */
	@Test
	public void fallAndStillnessOpenCountdown() throws Exception {
		startService();
		// 30 m/s² on one axis, about three times gravity, is the fall reading used throughout.
		feed(0, 30, 0);
		assertTrue(startedCountdown() != null);

		mgr.setTiltEnabled(true);
		// Gravity alone on the z axis: the device lies still, so the tilt timer starts but no
		// countdown opens yet.
		feed(0, 0, 9.81f);
		assertNull(startedCountdown());
		Thread.sleep(10100); // the handler times the tilt with the wall clock
		// The same reading again after 10.1 s of wall time passes the 10 s stillness limit.
		feed(0, 0, 9.81f);
		assertTrue(startedCountdown() != null);
	}

	/** With the app state disabled (nobody signed in) a fall opens nothing. */
	@Test
	public void disabledStateOpensNothing() {
		mgr.setUserID(-1);
		startService();
		feed(0, 30, 0);
		assertNull(startedCountdown());
	}

	/**
	 * Starts the service, triggers a fall and fully sets up the countdown activity from the
	 * captured intent.
	 */
	private MandownActivity countdown() {
		startService();
		feed(0, 30, 0);
		return Robolectric.buildActivity(MandownActivity.class, startedCountdown()).setup().get();
	}

	/** The countdown beeps and vibrates; the PIN cancels it and detection goes on. */
	@Test
	public void countdownBeepsAndPinCancels() throws Exception {
		mgr.setUserPin("2468");
		mgr.setIsPinEnabled(true);
		MandownActivity countdown = countdown();
		// The SoundPool is a private field, so reflection reaches it. Its shadow reports a load
		// only when told, so notifyResourceLoaded stands in for the beep finishing loading.
		Field pool = MandownActivity.class.getDeclaredField("pool");
		pool.setAccessible(true);
		shadowOf((SoundPool) pool.get(countdown)).notifyResourceLoaded(R.raw.beeping, true);
		// Two seconds of looper time run the countdown's posted ticks, beeps and vibration.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(shadowOf((SoundPool) pool.get(countdown)).wasResourcePlayed(R.raw.beeping));
		assertEquals(1500, shadowOf((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// The remaining-seconds view reads 27 after those two idle seconds.
		assertEquals("27", ((TextView) countdown.findViewById(R.id.mandown_time)).getText().toString());

		cancelWithPin(countdown);
		assertTrue(countdown.isFinishing());
		// 40 s is well past the countdown's end, yet no alarm for Tab may be scheduled after the
		// PIN cancel.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		assertNull(tabAlarm());
	}

	/** A countdown screen recreated while it runs (the phone turned) is cancelled by the PIN on its new screen. */
	@Test
	public void thePinCancelsARecreatedCountdown() {
		mgr.setUserPin("2468");
		mgr.setIsPinEnabled(true);
		startService();
		feed(0, 30, 0);
		// recreate() destroys and rebuilds the activity as a rotation would; the PIN typed on the
		// new instance must still cancel.
		MandownActivity countdown = Robolectric.buildActivity(MandownActivity.class, startedCountdown()).setup().recreate().get();
		cancelWithPin(countdown);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		assertNull(tabAlarm());
	}

	/** A countdown that runs out starts the alert on Tab as man-down. */
	@Test
	public void runOutStartsManDownAlert() {
		MandownActivity countdown = countdown();
		// 31 s of looper time runs the countdown out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertTrue(countdown.isFinishing());
		Intent alert = tabAlarm();
		assertTrue(alert.hasExtra("startalert"));
		assertEquals(1, alert.getIntExtra("source", 0));
	}

	/** Taps cancel and types the PIN 2468. */
	private static void cancelWithPin(MandownActivity countdown) {
		// Clicks cancel, then the four digit buttons in order; they match the PIN 2468 the tests
		// store.
		countdown.findViewById(R.id.mandown_cancel).performClick();
		for (int id : new int[]{R.id.BtnPin2, R.id.BtnPin4, R.id.BtnPin6, R.id.BtnPin8}) countdown.findViewById(id).performClick();
	}

	/**
	 * Reads the saved intent of each scheduled alarm's PendingIntent and returns the first that
	 * targets Tab, or null if none does.
	 */
	private Intent tabAlarm() {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getComponent().getClassName().equals(Tab.class.getName())) return intent;
		}
		return null;
	}
}
