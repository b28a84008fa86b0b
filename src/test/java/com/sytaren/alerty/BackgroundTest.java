package com.sytaren.alerty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.peldevo.library.utils.YWLog;
import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.receivers.BootReceiver;
import com.sytaren.alerty.receivers.IncomingCallReceiverPS;
import com.sytaren.alerty.receivers.MediaButtonIntentReceiver;
import com.sytaren.alerty.services.AlertServicePS;
import com.sytaren.alerty.settings.IndoorLocationingMapActivity;

import eu.alerty.enterprise.R;

import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import server.AlertyBackend;

@RunWith(AppHost.class)
public class BackgroundTest {
	/**
	 * Shared by the class's tests; each test signs in its own account, so backend state does not
	 * cross between tests.
	 */
	private static AlertyBackend backend;
	private Context ctx;
	private AlertySettingsMgr mgr;
	private ShadowApplication app;
	private int user;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = AppServers.start();
	}

	@Before
	public void signedIn() {
		ctx = RuntimeEnvironment.getApplication();
		app = shadowOf(RuntimeEnvironment.getApplication());
		mgr = AlertySettingsMgr.getInstance(ctx);
		// nanoTime keeps account names unique, since the backend outlives the tests of one
		// sandbox.
		user = backend.addAccount("background" + System.nanoTime());
		mgr.setUserID(user);
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		// a fresh process: no alert, no dialog, no home screen open
		AlertyApplication.hasSosModeBeenStarted = false;
		AlertyApplication.showingAddNetwork = false;
		ReflectionHelpers.setStaticField(AlertScreenPSParent.class, "INSTANCE", null);
	}

	private Intent nextAlertOnTab() {
		// This takes the intent off the queue; a second call returns the next one or null.
		Intent started = app.getNextStartedActivity();
		assertEquals(Tab.class.getName(), started.getComponent().getClassName());
		assertTrue(started.hasExtra("startalert"));
		return started;
	}

	/** The service listens for the hardware SOS button while started, reports keepalive (the app in front or not) to the backend. */
	@Test
	public void serviceStartStopKeepalive() throws Exception {
		// actionStart only records a start intent; the service is built from it and given its
		// commands by hand.
		AlertServicePS.actionStart(ctx);
		org.robolectric.android.controller.ServiceController<AlertServicePS> service =
				Robolectric.buildService(AlertServicePS.class, app.getNextStartedService()).create().startCommand(0, 1);
		ctx.sendBroadcast(new Intent("android.intent.action.SOS_BUTTON"));
		shadowOf(Looper.getMainLooper()).idle();
		// The SOS button and the headset key both give source 4.
		assertEquals(4, nextAlertOnTab().getIntExtra("source", 0));

		service.withIntent(AlertServicePS.getKeepAliveIntent(ctx)).startCommand(0, 2);
		// The keepalive reaches the backend from another thread; this polls up to 100 × 50 ms = 5
		// s.
		for (int i = 0; i < 100 && backend.active(user) == null; i++) Thread.sleep(50);
		assertEquals("0", backend.active(user));
		Robolectric.buildActivity(FunctionsActivity.class).setup();   // the app in front
		service.withIntent(AlertServicePS.getKeepAliveIntent(ctx)).startCommand(0, 3);
		// The wait is for a change from "0", because the earlier report is already stored.
		for (int i = 0; i < 100 && "0".equals(backend.active(user)); i++) Thread.sleep(50);
		assertEquals("1", backend.active(user));

		AlertServicePS.actionStop(ctx);
		// The stop goes through a start intent, which the running service takes as its next
		// command.
		service.withIntent(app.getNextStartedService()).startCommand(0, 4);
		ctx.sendBroadcast(new Intent("android.intent.action.SOS_BUTTON"));
		shadowOf(Looper.getMainLooper()).idle();
		// Once stopped, the service no longer listens, so the button starts nothing.
		assertNull(app.getNextStartedActivity());
	}

	/** Each media button broadcast reaches a new receiver, as the system delivers it. */
	private void headset(int action) {
		MediaButtonIntentReceiver receiver = new MediaButtonIntentReceiver();
		// A pending result as a system delivery carries one, so the receiver can finish
		// asynchronously.
		receiver.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null, 0, true, false, null, 0, 0));
		receiver.onReceive(ctx, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, 90)));
	}

	/** The headset key held 3 s starts the alert; a press let go and pressed again starts none before it was held 3 s. */
	@Test
	public void headsetHeldThreeSeconds() throws Exception {
		headset(KeyEvent.ACTION_DOWN);
		Thread.sleep(500);
		headset(KeyEvent.ACTION_UP);
		Thread.sleep(1000);
		headset(KeyEvent.ACTION_DOWN);
		Thread.sleep(2000);
		// At 2 s into the second press, under 3 s, so the first press's 500 ms does not count
		// toward it.
		assertNull(app.getNextStartedActivity());
		Thread.sleep(2500);
		// By the release the key has been held 4.5 s.
		headset(KeyEvent.ACTION_UP);
		assertEquals(4, nextAlertOnTab().getIntExtra("source", 0));
	}

	/** After a boot a pending timer is armed again; one that ran out while the phone was off starts the alert as a timer alert. */
	@Test
	public void bootRearmsOrFiresTimer() {
		// Ten minutes ahead, so the timer is still pending at boot.
		Date due = new Date(System.currentTimeMillis() + 600000);
		mgr.setTimerAlarm(due, "Office", "Storgatan 12");
		new BootReceiver().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
		boolean armed = false;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// Armed 30 s early: due at now + 600000 ms, it triggers at now + 570000 ms.
			armed |= AlertServicePS.getStartTimerAlarmIntent(ctx).getAction().equals(shadowOf(alarm.operation).getSavedIntent().getAction())
					&& alarm.triggerAtTime == due.getTime() - 30000;
		}
		assertTrue(armed);
		assertNull(app.getNextStartedActivity());

		// A minute past, as if it ran out while the phone was off.
		mgr.setTimerAlarm(new Date(System.currentTimeMillis() - 60000), "Office", "Storgatan 12");
		new BootReceiver().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Source 2 marks a timer alert, and the fired timer is cleared.
		assertEquals(2, nextAlertOnTab().getIntExtra("source", 0));
		assertNull(mgr.getTimerAlarm());
	}

	/**
	 * The activation link and the SOS button action open Tab, which starts the alert from them (that start:
	 * home/HomeActivationTest, where Tab's tab activities run).
	 */
	@Test
	public void activationLinkAndSosActionOpenTab() {
		for (Intent intent : new Intent[]{new Intent(Intent.ACTION_VIEW, Uri.parse("getalerty://activate")).addCategory(Intent.CATEGORY_BROWSABLE),
				new Intent("android.intent.action.SOS_BUTTON")}) {
			// Resolution goes through the manifest's intent filters.
			assertEquals(Tab.class.getName(), ctx.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		}
	}

	/**
	 * A ringing call during an alert with auto-answer on reaches the phone's telephony service and calls
	 * answerRingingCall, which Android 10 and later no longer have: the receiver ends with NoSuchMethodError.
	 */
	@Test
	public void incomingCallDuringAlert() {
		// Logging must be on for the ShadowLog checks below.
		YWLog.ENABLED = true;
		mgr.setAutoAnswer(true);
		Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
		new IncomingCallReceiverPS().onReceive(ctx, ringing);
		// With no alert running, the receiver never asks for the telephony manager.
		assertFalse(logged("TelephonyManager got."));

		AlertyApplication.hasSosModeBeenStarted = true;
		IncomingCallReceiverPS receiver = new IncomingCallReceiverPS();
		receiver.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null, 0, true, false, null, 0, 0));
		try {
			receiver.onReceive(ctx, ringing);
			// Reaching this line would mean the call returned.
			fail("answered");
		} catch (NoSuchMethodError e) {
			assertTrue(e.getMessage(), e.getMessage().contains("answerRingingCall"));
		}
		assertTrue(logged("TelephonyService got."));
	}

	private static boolean logged(String text) {
		// Log items may have a null message.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) if (item.msg != null && item.msg.contains(text)) return true;
		return false;
	}

	/**
	 * On an unknown WLAN, with the app in front, the user is asked to add it; adding opens the map screen. The
	 * connectivity broadcasts (the platform's, and the one the indoor locationing settings send) reach the receiver
	 * that the started service registers: once, however often it is started, and until it is stopped.
	 */
	@Test
	public void unknownWlanAsksToAdd() {
		mgr.setAskNetwork(true);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(ctx, Tab.class);
		// Tab as the top task makes the app count as in front, which asking requires.
		shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("Office");
		shadowOf(wifi).setBSSID("00:11:22:33:44:66");
		shadowOf(wifi).setNetworkId(3);
		// This is the WifiManager of the application context, the one the app reads.
		shadowOf((WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

		AlertServicePS.actionStart(ctx);
		org.robolectric.android.controller.ServiceController<AlertServicePS> service =
				Robolectric.buildService(AlertServicePS.class, app.getNextStartedService()).create().startCommand(0, 1).startCommand(0, 2);
		assertEquals(1, app.getReceiversForIntent(new Intent("eu.alerty.enterprise.connectivity_change")).size());
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		Intent ask = app.getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), ask.getComponent().getClassName());
		assertTrue(AlertyApplication.showingAddNetwork);

		ActivityController<DialogActivity> dialog = Robolectric.buildActivity(DialogActivity.class, ask).setup();
		dialog.get().findViewById(R.id.dialog_ok).performClick();
		Intent map = shadowOf(dialog.get()).getNextStartedActivity();
		assertEquals(IndoorLocationingMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("new", map.getStringExtra("mode"));
		assertEquals("00:11:22:33:44:66", map.getStringExtra(IndoorLocationingMapActivity.K_BSSID));
		dialog.destroy(); // closed, it lets the next broadcast ask again

		ctx.sendBroadcast(new Intent("eu.alerty.enterprise.connectivity_change"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DialogActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

		app.clearStartedServices(); // WorkManager's own, started on the platform's broadcast
		AlertServicePS.actionStop(ctx);
		service.withIntent(app.getNextStartedService()).startCommand(0, 3);
		// Stopping unregisters the receiver.
		assertFalse(app.hasReceiverForIntent(new Intent("eu.alerty.enterprise.connectivity_change")));
	}
}
