/*
 * Robolectric tests of the timer alarm: a timer set on the timer tab with a picked place is stored
 * in the settings, sent to the backend and scheduled as an exact alarm, and cancelling undoes all
 * three. A fired timer opens the countdown, where snoozing re-arms the timer and running out
 * starts an alert. The backend is started once for the class, while each test signs in a fresh
 * account, runs AsyncTasks inline and reads the shadow alarm manager. The alarmFor and timerAlarm
 * helpers find scheduled alarms, and fireTimer drives a stored timer through the service to the
 * countdown screen.
 */
package com.sytaren.alerty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.mandown.MandownActivity;
import com.sytaren.alerty.services.AlertServicePS;
import com.sytaren.alerty.settings.WifiAp;

import eu.alerty.enterprise.R;



import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.AlertyBackend;

@RunWith(AppHost.class)
public class TimerAlarmTest {
	/**
	 * Shared by all tests of the class; the per-test account keeps one test's timer from showing
	 * up in another's backend.timer lookup.
	 */
	private static AlertyBackend backend;
	private Context ctx;
	private AlertySettingsMgr mgr;
	private ShadowAlarmManager alarms;
	/**
	 * The same id is given to the settings, so backend.timer(user) reads what the app sent for
	 * this test.
	 */
	private int user;
	@BeforeClass
	public static void startBackend() throws Exception {
		backend = AppServers.start();
		// The place the map search in setWithMapAddress finds; its latitude 55.7047 is asserted on
		// the picker's result and in the settings.
		backend.addPlace("Storgatan", "12", "Lund", "Sweden", 55.7047, 13.1910);
	}

	@Before
	public void signedIn() {
		ctx = RuntimeEnvironment.getApplication();
		mgr = AlertySettingsMgr.getInstance(ctx);
		// The nanoTime suffix gives each test a distinct account name.
		user = backend.addAccount("timer" + System.nanoTime());
		mgr.setUserID(user);
		// Makes the app's exact-alarm permission check pass, so it schedules the exact alarm the
		// tests read.
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		// AsyncTask background work runs on the calling thread, so after a click the backend call
		// is done and only what was posted to the main looper waits for settle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
	}

	/** The scheduled alarm that starts the given component (the keepalive alarm is there too). */
	private ShadowAlarmManager.ScheduledAlarm alarmFor(String className, String action) {
		// Returns the first alarm whose saved intent targets the class and, for a non-null action,
		// has that action; null when none matches.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getComponent().getClassName().equals(className) && (action == null || action.equals(intent.getAction()))) return alarm;
		}
		return null;
	}

	private ShadowAlarmManager.ScheduledAlarm timerAlarm() {
		// Matching on the timer intent's action keeps another alarm of the same service with a
		// different action from being taken for it.
		return alarmFor(AlertServicePS.class.getName(), AlertServicePS.getStartTimerAlarmIntent(ctx).getAction());
	}

	/** Runs what the app posted to the main looper (its AsyncTasks run at once, see signedIn). */
	static void settle() {
		// idle runs only tasks due now; delayed ones need idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hours and minutes on the wheels, the address found on the map: the timer reaches the backend and an exact alarm 30 s early. */
	@Test
	public void setWithMapAddress() throws Exception {
		TimerTabActivity timer = Robolectric.buildActivity(TimerTabActivity.class).setup().get();
		// One hour-up press and two minute-up presses give 1 h 2 min, the 62 * 60 seconds asserted
		// below.
		timer.findViewById(R.id.timer_hour_arrow_up).performClick();
		timer.findViewById(R.id.timer_minute_arrow_up).performClick();
		timer.findViewById(R.id.timer_minute_arrow_up).performClick();

		timer.findViewById(R.id.timer_address).performClick();
		// The picker is built from the intent the tab started, and its result is handed back with
		// receiveResult, as Android would.
		Intent pick = shadowOf(timer).getNextStartedActivityForResult().intent;
		TimerLocationPicker picker = Robolectric.buildActivity(TimerLocationPicker.class, pick).setup().get();
		// The picker's map field is set only once its map is ready, so the search waits for it.
		Field ready = TimerLocationPicker.class.getDeclaredField("map");
		ready.setAccessible(true);
		// At most 200 rounds of a 20 ms real sleep plus 500 ms of looper time, stopping as soon as
		// the map is there.
		for (int i = 0; i < 200 && ready.get(picker) == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		EditText address = picker.findViewById(R.id.timer_location_address);
		address.setText("Storgatan 12 Lund");
		// The keyboard's search action starts the lookup; settle runs its posted result before
		// Save is pressed.
		address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
		picker.findViewById(R.id.timer_location_save).performClick();
		Intent picked = shadowOf(picker).getResultIntent();
		assertEquals(55.7047, picked.getDoubleExtra("latitude", 0), 1e-6);
		shadowOf(timer).receiveResult(pick, Activity.RESULT_OK, picked);

		timer.findViewById(R.id.timer_tab_start).performClick();
		settle();
		Date due = mgr.getTimerAlarm();
		// Seconds from now until the stored due time, with 2 s of slack for the test's own running
		// time.
		assertEquals(62 * 60, (due.getTime() - System.currentTimeMillis()) / 1000, 2);
		assertEquals(55.7047f, mgr.getTimerLatitude(), 1e-4);
		AlertyBackend.TimerAlarm sent = backend.timer(user);
		assertEquals("Storgatan 12 Lund", sent.address);
		assertEquals(62 * 60, sent.offset, 2);
		// The alarm is due 30 s before the timer: triggerAtTime = due − 30000, within 1 s.
		assertEquals(due.getTime() - 30000, timerAlarm().triggerAtTime, 1000);
		assertEquals(timer.getString(R.string.timer_tab_activate), ((TextView) timer.findViewById(R.id.timer_tab_start)).getText().toString());

		timer.findViewById(R.id.timer_tab_cancel).performClick();
		settle();
		// Cancelling clears the stored timer, the backend's timer and the scheduled alarm alike.
		assertNull(mgr.getTimerAlarm());
		assertNull(backend.timer(user));
		assertNull(timerAlarm());
	}

	/** A stored WLAN picked as the timer's location fills location and address. */
	@Test
	public void pickStoredWlan() {
		// Stored in the app's database before the tab opens, so it is the picker's first list
		// item.
		WifiAp ap = new WifiAp();
		ap.setName("Office 3rd floor");
		ap.setInfo("Storgatan 12");
		ap.setBssid("00:11:22:33:44:55");
		ap.setLocationLat(55.7);
		ap.setLocationLon(13.19);
		((AlertyApplication) ctx).getDbManager().addWifiAp(ap);
		TimerTabActivity timer = Robolectric.buildActivity(TimerTabActivity.class).setup().get();
		timer.findViewById(R.id.timer_location).performClick();
		Intent pick = shadowOf(timer).getNextStartedActivityForResult().intent;
		TimerWlanPicker picker = Robolectric.buildActivity(TimerWlanPicker.class, pick).setup().get();
		ListView list = picker.findViewById(R.id.timer_wlan_picker_list);
		// Makes the list create its child views, so getChildAt(0) exists.
		shadowOf(list).populateItems();
		list.getChildAt(0).performClick();
		shadowOf(timer).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("Office 3rd floor", ((EditText) timer.findViewById(R.id.timer_tab_location)).getText().toString());
		assertEquals("Storgatan 12", ((EditText) timer.findViewById(R.id.timer_tab_address)).getText().toString());
	}

	/**
	 * Stores a timer due in inMs, sends it with the tab's AddTimerTask, then starts the service
	 * with the timer alarm intent as the alarm manager would and opens the countdown from the
	 * content intent of the notification with id 2.
	 */
	private MandownActivity fireTimer(long inMs) throws Exception {
		Date due = new Date(System.currentTimeMillis() + inMs);
		mgr.setTimerAlarm(due, "Office", "Storgatan 12", 55.7f, 13.19f);
		new TimerTabActivity.AddTimerTask(String.valueOf(user), "Office", "Storgatan 12").execute(due);
		settle();
		assertNotNull(backend.timer(user));
		Intent fired = AlertServicePS.getStartTimerAlarmIntent(ctx);
		Robolectric.buildService(AlertServicePS.class, fired).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent open = shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent();
		return Robolectric.buildActivity(MandownActivity.class, open).setup().get();
	}

	/** The fired alarm opens the countdown as a timer alarm; snooze 15 re-arms it at the backend and in the alarm manager. */
	@Test
	public void firedTimerSnoozes() throws Exception {
		MandownActivity countdown = fireTimer(30000);
		assertEquals(ctx.getString(R.string.timer_tab_mandown_title), ((TextView) countdown.findViewById(R.id.mandown_title)).getText().toString());
		assertEquals(View.VISIBLE, countdown.findViewById(R.id.mandown_5).getVisibility());
		// Snoozing 15 sets the due time 15 min ahead, sends that offset with the same location to
		// the backend and reschedules the alarm 30 s earlier.
		countdown.findViewById(R.id.mandown_15).performClick();
		settle();
		assertTrue(countdown.isFinishing());
		long due = mgr.getTimerAlarm().getTime();
		assertEquals(15 * 60, (due - System.currentTimeMillis()) / 1000, 2);
		assertEquals(15 * 60, backend.timer(user).offset, 2);
		assertEquals("Office", backend.timer(user).location);
		assertEquals(due - 30000, timerAlarm().triggerAtTime);
	}

	/** A countdown that runs out removes the timer and starts the alert on Tab with the timer source. */
	@Test
	public void runOutStartsTimerAlert() throws Exception {
		MandownActivity countdown = fireTimer(30000);
		settle();
		// 31 s of looper time is enough for this countdown to run out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		settle();
		assertTrue(countdown.isFinishing());
		assertNull(mgr.getTimerAlarm());
		assertNull(backend.timer(user));
		// The alert is scheduled as an alarm that opens Tab; the null action matches any action.
		Intent alert = shadowOf(alarmFor(Tab.class.getName(), null).operation).getSavedIntent();
		assertTrue(alert.hasExtra("startalert"));
		assertEquals(2, alert.getIntExtra("source", 0));
	}
}
