package com.sytaren.alerty;

import static com.sytaren.alerty.ContactsHarness.backend;
import static com.sytaren.alerty.ContactsHarness.get;
import static com.sytaren.alerty.ContactsHarness.otherAccount;
import static com.sytaren.alerty.ContactsHarness.signIn;
import static com.sytaren.alerty.ContactsHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.messaging.RemoteMessage;
import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.incomingalert.IncomingAlertActivity;
import com.sytaren.alerty.receivers.IncomingNotificationDismissReceiver;
import com.sytaren.alerty.services.AlertServicePS;
import com.sytaren.alerty.services.AlertyFirebaseMessagingService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import eu.alerty.enterprise.R;

@RunWith(AppHost.class)
public class PushMessagesTest {
	/**
	 * The number signed in before each test; the ping test asks the backend for this number's last
	 * position, with "+" URL-encoded as %2B.
	 */
	static final String ME = "+46700000000";

	private Context app;
	private NotificationManager notifications;
	private AlertyFirebaseMessagingService service;
	private int me;

	@Before
	public void setUp() throws Exception {
		// signIn returns the signed-in user's id, which the ping command has to carry.
		me = signIn(ME);
		app = ApplicationProvider.getApplicationContext();
		notifications = app.getSystemService(NotificationManager.class);
		// Only created, never started: the tests call onMessageReceived and onNewToken on it
		// directly.
		service = Robolectric.buildService(AlertyFirebaseMessagingService.class).create().get();
	}

	/** A data message as the push service delivers it. */
	private void push(String message, String session) {
		// Only non-null fields are added, so a test can send a message without a session or a
		// session without a message.
		RemoteMessage.Builder b = new RemoteMessage.Builder("sender@fcm.googleapis.com");
		if (message != null)
			b.addData("message", message);
		if (session != null)
			b.addData("session", session);
		service.onMessageReceived(b.build());
	}

	/**
	 * The notification currently posted under the id, or null once it was cancelled or never
	 * shown.
	 */
	private Notification shown(int id) {
		return shadowOf(notifications).getNotification(id);
	}

	private static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/**
	 * The intent the PendingIntent would deliver, as the shadow saved it.
	 */
	private static Intent target(PendingIntent p) {
		return shadowOf(p).getSavedIntent();
	}

	@Test
	public void aFollowMeLinkOpensFollowMeFromItsNotification() {
		// The id and name query parameters of the link arrive on the FollowMe intent as int userId
		// 12 and string name "Anna".
		push("Anna wants you to follow her", "https://follow.test/followmap.php?id=12&name=Anna");
		Notification n = shown(AlertyFirebaseMessagingService.NOTIFICATION_ID);
		assertEquals("1234", n.getChannelId());
		Intent open = target(n.contentIntent);
		assertEquals(FollowMeActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(12, open.getIntExtra("userId", 0));
		assertEquals("Anna", open.getStringExtra("name"));
	}

	@Test
	public void anAlarmStartsTheAlertThroughTab() throws Exception {
		push("Alarm from the control room", "alarm");
		Intent open = target(shown(AlertyFirebaseMessagingService.NOTIFICATION_ID).contentIntent);
		assertEquals(Tab.class.getName(), open.getComponent().getClassName());
		assertEquals("1", open.getStringExtra("startalert"));
		assertEquals(6, open.getIntExtra("source", 0));

		// Starting Tab with the notification's intent and running the main looper must switch the
		// app into SoS mode.
		ContactsHarness.startApp(open);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AlertySettingsMgr.getInstance(app).getBoolean("isInSoSMode"));
	}

	@Test
	public void aVoipAlarmOffersTheIncomingAlertAndItsDeclineRemovesIt() throws Exception {
		push("Anna needs help", "{\"command\":\"voipalarm\",\"alert\":5,\"user\":7,\"room\":\"alert5\",\"token\":\"tok\",\"name\":\"Anna\"}");
		Notification n = shown(AlertyFirebaseMessagingService.NOTIFICATION_ID);
		assertEquals(AlertyFirebaseMessagingService.CHANNEL_INCOMING_ALARM, n.getChannelId());
		assertEquals("Anna needs help", text(n));
		assertEquals(IncomingAlertActivity.class.getName(), target(n.contentIntent).getComponent().getClassName());
		// The notification's second action declines; its intent goes to the dismiss receiver.
		Intent decline = target(n.actions[1].actionIntent);
		assertEquals(IncomingNotificationDismissReceiver.class.getName(), decline.getComponent().getClassName());

		// Sending the decline intent runs the receiver once the main looper idles, and it removes
		// the incoming-alert notification.
		n.actions[1].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shown(AlertyFirebaseMessagingService.NOTIFICATION_ID));
	}

	@Test
	public void anIncomingCallIsAnsweredIntoTheCallersRoom() throws Exception {
		// A call screen for room call9, the room the incoming push names, is opened first as the
		// other side of the call.
		Intent caller = new Intent(app, ContactsVideoCall.class).putExtra("room", "call9").putExtra("token", "anna").putExtra("name", "Me");
		Robolectric.buildActivity(ContactsVideoCall.class, caller).setup();
		// Here "user" is a string "7", while the voipalarm push sends it as a number.
		push("Anna is calling", "{\"command\":\"incoming\",\"name\":\"Anna\",\"user\":\"7\",\"room\":\"call9\",\"token\":\"me\"}");
		Notification n = shown(AlertyFirebaseMessagingService.NOTIFICATION_CALL_ID);
		assertEquals(AlertyFirebaseMessagingService.CHANNEL_CALL, n.getChannelId());

		// Answering means building the call screen from the notification's content intent; the
		// test then waits until its status shows the connected text.
		ContactsVideoCall answered = Robolectric.buildActivity(ContactsVideoCall.class, target(n.contentIntent)).setup().get();
		TextView status = answered.findViewById(R.id.video_call_status);
		waitFor(() -> app.getString(R.string.video_call_connected).equals(status.getText().toString()));

		Intent dismiss = target(n.actions[1].actionIntent);
		assertTrue(dismiss.getBooleanExtra("dismiss", false));
		// An IncomingCallDialog created with the dismiss extra finishes at once, and the call
		// notification is gone.
		assertTrue(Robolectric.buildActivity(IncomingCallDialog.class, dismiss).create().get().isFinishing());
		assertNull(shown(AlertyFirebaseMessagingService.NOTIFICATION_CALL_ID));
	}

	@Test
	public void aMissedCallReplacesTheRingingCall() {
		push("Anna is calling", "{\"command\":\"incoming\",\"name\":\"Anna\",\"user\":\"7\",\"room\":\"call9\",\"token\":\"me\"}");
		// A missed call with no message text removes the ringing call's notification and posts the
		// missed-call text under the general id.
		push(null, "{\"command\":\"missed\",\"name\":\"Anna\"}");
		assertNull(shown(AlertyFirebaseMessagingService.NOTIFICATION_CALL_ID));
		assertEquals("Missed call from Anna", text(shown(AlertyFirebaseMessagingService.NOTIFICATION_ID)));
	}

	// The app's own notifications (here the man-down alarm of the timer) stay when pushes come and go.
	@Test
	public void pushesLeaveTheServicesNotificationsAlone() {
		// Starting AlertServicePS with its timer intent posts the man-down notification that must
		// survive the pushes below.
		Robolectric.buildService(AlertServicePS.class, AlertServicePS.getStartTimerAlarmIntent(app)).create().startCommand(0, 1);
		push(null, "{\"command\":\"missed\",\"name\":\"Anna\"}");
		push("{\"title\":\"News\",\"body\":\"Read me\"}", null);
		List<String> texts = new ArrayList<>();
		for (Notification n : shadowOf(notifications).getAllNotifications())
			texts.add(text(n));
		// Two notifications: the man-down one plus one push. The missed call and the news both use
		// NOTIFICATION_ID, so the news replaces the missed call.
		assertEquals(2, texts.size());
		assertTrue(texts.contains(app.getString(R.string.man_down_notification)));
	}

	@Test
	public void aRejectedCallShowsOnTheCallingScreen() throws Exception {
		// The callee's account must exist so the backend can hold a pending call for it.
		otherAccount("+46701111111");
		Intent intent = new Intent(app, ContactsVideoCall.class).putExtra("phone", "+46701111111").putExtra("name", "Anna");
		ContactsVideoCall call = Robolectric.buildActivity(ContactsVideoCall.class, intent).setup().get();
		// The reject push is sent only after the backend holds the call, so the call screen is
		// already waiting.
		waitFor(() -> backend.pendingCall("+46701111111") != null);

		push(null, "{\"command\":\"rejectcall\"}");
		// Idling runs the status update that the push handler posts to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.video_call_rejected), ((TextView) call.findViewById(R.id.video_call_status)).getText().toString());
	}

	@Test
	public void anEndedAlertIsNotified() {
		push(null, "{\"command\":\"alertend\",\"name\":\"Anna\"}");
		assertEquals("Anna has ended the alert.", text(shown(AlertyFirebaseMessagingService.NOTIFICATION_ID)));
	}

	@Test
	public void aPlainJsonMessageIsNotifiedWithItsTitle() {
		push("{\"title\":\"News\",\"body\":\"Read me\"}", null);
		Notification n = shown(AlertyFirebaseMessagingService.NOTIFICATION_ID);
		assertEquals("News", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Read me", text(n));
		assertEquals(Tab.class.getName(), target(n.contentIntent).getComponent().getClassName());
	}

	@Test
	public void aNewTokenIsRegisteredWithTheBackend() throws Exception {
		service.onNewToken("token-1");
		// The token counts as registered once the backend maps this device's IMEI to it.
		waitFor(() -> "token-1".equals(backend.pushToken(AlertyApplication.getIMEI())));
	}

	@Test
	public void aPingSendsTheKeepaliveWithTheLastPosition() throws Exception {
		// Last-position sharing is turned on and the app's lastLocation set, so the keepalive has
		// a position to send.
		AlertySettingsMgr.getInstance(app).setLastPositionEnabled(true);
		Location here = new Location("gps");
		here.setLatitude(59.3293);
		here.setLongitude(18.0686);
		((AlertyApplication) app).lastLocation = here;

		// The command is "ping" followed by the signed-in user's id; for id 3 it reads "ping3".
		push(null, "{\"command\":\"ping" + me + "\"}");
		waitFor(() -> {
			try {
				// Polled until the stored position carries the latitude set above.
				return get("/wss/lastposition.php?phone=%2B46700000000").contains("\"latitude\":59.3293");
			} catch (java.io.FileNotFoundException e) {
				return false;   // no position yet
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}
}
