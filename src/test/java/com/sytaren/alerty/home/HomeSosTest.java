/*
 * Drives the home screen's alert flow for a signed-in account through the shared HomeApp helpers
 * and backend. The first test holds the alert area, then checks the phone side (vibration, hidden
 * tab bar, visible lock layout, settings flags) against the backend's record of the alert. It
 * joins the alert's video room as a second account to receive a chat message, feeds a new fix, and
 * ends the alert with the PIN after a wrong one. The second test leaves the alert start unanswered
 * and waits for the error banner instead.
 */
package com.sytaren.alerty.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.sytaren.alerty.AppHost;
import com.sytaren.alerty.AlertScreenPS;
import com.sytaren.alerty.Tab;
import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.twilio.video.ConnectOptions;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.Room;
import com.twilio.video.Video;

import eu.alerty.enterprise.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppHost.class)
public class HomeSosTest {

	// Holding the alert area starts an alert: SOS mode on the phone, the alert with position and source on the
	// backend, its room joined with video and chat, positions synced; the PIN (not a wrong one) ends it.
	@Test
	public void holdingTheAlertAreaRaisesAnAlertThatThePinEnds() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		int me = HomeApp.signIn("Anna", "46700000010", true);
		int bo = HomeApp.backend.addAccount("bo-phone", "bo@example.org", "2222", "Bo", "46700000011");
		HomeApp.backend.addContact(me, "46700000011", "Bo");
		HomeApp.at(59.3293, 18.0686);
		HomeApp.backend.addPlace("Drottninggatan", "1", "Stockholm", "Sweden", 59.3293, 18.0686);
		Tab tab = HomeApp.startTab();
		AlertScreenPS home = HomeApp.home(tab);
		AlertySettingsMgr settings = AlertySettingsMgr.getInstance(app);

		View area = home.findViewById(R.id.main_touchback);
		HomeApp.touch(area, MotionEvent.ACTION_DOWN, 10, 10);
		// The finger stays down until a token is stored, so the release reaches the app only after
		// the press has taken effect.
		HomeApp.waitFor(() -> settings.getToken() != null);
		HomeApp.touch(area, MotionEvent.ACTION_UP, 10, 10);
		// The vibrator shadow reports the length of the last vibration, here 3000 ms.
		assertEquals(3000, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
		assertEquals(View.GONE, tab.getTabWidget().getVisibility());
		assertEquals(View.VISIBLE, HomeApp.lockLayout(home).getVisibility());
		// The backend's record is looked up by the alert id the phone stored; its latitude must
		// match the fix set with HomeApp.at and its source must be 0.
		JSONObject alert = HomeApp.alertInfo(settings.getAlertId());
		assertEquals(59.3293, alert.getDouble("latitude"), 1e-6);
		assertEquals(0, alert.getJSONObject("alertinfo").getInt("source"));

		// a contact joins the alert's room: the phone is there, and its chat messages reach the contact
		HomeApp.later(1000);
		JSONObject access = new JSONObject(HomeApp.post("/wss/alerttoken.php", "alertId=" + settings.getAlertId() + "&userId=" + bo));
		// A dynamic proxy answers every listener callback with null, so the contact's room ignores
		// its events and the test reads the room's state directly.
		Room.Listener none = (Room.Listener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Room.Listener.class}, (p, m, a) -> null);
		Room contact = Video.connect(app, new ConnectOptions.Builder(access.getString("token")).roomName(access.getString("room")).build(), none);
		// The phone must be the room's first remote participant, with the signed-in account id as
		// its identity.
		RemoteParticipant phone = contact.getRemoteParticipants().get(0);
		assertEquals(String.valueOf(me), phone.getIdentity());
		List<String> received = new ArrayList<>();
		phone.getRemoteDataTracks().get(0).getRemoteDataTrack().setListener(new com.twilio.video.RemoteDataTrack.Listener() {
			public void onMessage(com.twilio.video.RemoteDataTrack track, java.nio.ByteBuffer buffer) {
			}

			public void onMessage(com.twilio.video.RemoteDataTrack track, String message) {
				received.add(message);
			}
		});
		((EditText) home.findViewById(R.id.editTextChatConversationMessage)).setText("I am at the station");
		home.findViewById(R.id.imageViewChatconversationSend).performClick();
		HomeApp.waitFor(() -> received.contains("I am at the station"));

		// a new fix goes out with the sync
		home.proximiioListener.position(59.3300, 18.0700, 5);
		HomeApp.waitFor(() -> HomeApp.alertInfo(settings.getAlertId()).getDouble("latitude") == 59.33);
		// With no indoor place the part before the first bar is empty; the address matches the
		// place added at the alert's coordinates.
		assertEquals("|Drottninggatan 1, Stockholm, Sweden|", HomeApp.backend.indoorLocation(me));   // the geocoded address

		// unlock, a wrong PIN, then the right one
		HomeApp.slideToUnlock(tab);
		HomeApp.pressPin(home, "9999");
		HomeApp.idle();
		// After the wrong PIN the phone is still in SOS mode and the backend's closed field is
		// still empty.
		assertTrue(settings.getBoolean("isInSoSMode"));
		assertEquals("", HomeApp.alertInfo(settings.getAlertId()).getJSONObject("alertinfo").getString("closed"));
		HomeApp.pressPin(home, HomeApp.PIN);
		HomeApp.waitFor(() -> HomeApp.alertInfo(settings.getAlertId()).getJSONObject("alertinfo").getString("closed").length() > 0);
		assertEquals(View.VISIBLE, tab.getTabWidget().getVisibility());
	}

	// An alert that the backend does not answer is not shown as sent: the network warning appears.
	@Test
	public void anAlertTheBackendDoesNotAnswerShowsTheWarning() {
		HomeApp.signIn("Eva", "46700000012", true);
		HomeApp.at(59.3293, 18.0686);
		Tab tab = HomeApp.startTab();
		View area = HomeApp.home(tab).findViewById(R.id.main_touchback);
		// The backend helper is reached through a static field, so the unanswered path is reset in
		// finally even when the wait times out.
		HomeApp.backend.unanswered = "/wss/startalert.php";
		try {
			HomeApp.touch(area, MotionEvent.ACTION_DOWN, 10, 10);
			HomeApp.waitFor(() -> tab.findViewById(R.id.error_banner).getVisibility() == View.VISIBLE);
			HomeApp.touch(area, MotionEvent.ACTION_UP, 10, 10);
		} finally {
			HomeApp.backend.unanswered = null;
		}
	}
}
