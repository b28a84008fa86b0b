package com.sytaren.alerty.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;

import com.sytaren.alerty.AppHost;
import com.sytaren.alerty.AlertScreenPS;
import com.sytaren.alerty.AlertyApplication;
import com.sytaren.alerty.Tab;
import com.sytaren.alerty.comm.AlertySettingsMgr;

import eu.alerty.enterprise.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppHost.class)
public class HomeOfflineTest {
	private Context app;

	@Before
	public void contactAndPosition() {
		app = RuntimeEnvironment.getApplication();
		int me = HomeApp.signIn("Olof", "46700000050", true);
		HomeApp.backend.addContact(me, "46700000051", "Karin");
		HomeApp.at(59.8586, 17.6389);
	}

	private Tab startOffline() {
		Tab tab = HomeApp.startTab();
		// Waits for the data loaded at start, with the contact from the set-up, before the network
		// is cut.
		HomeApp.waitFor(() -> ((AlertyApplication) app).getDbManager().getAllGroupEntry(2) != null);
		// The network is cut in both contexts the app asks for connectivity.
		for (Context c : new Context[]{app, HomeApp.home(tab)})
			shadowOf(c.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		return tab;
	}

	private Intent nextSms() {
		Intent[] sms = new Intent[1];
		HomeApp.waitFor(() -> (sms[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		// Karin's number, from the set-up, is the only contact.
		assertEquals("smsto:46700000051", sms[0].getDataString());
		return sms[0];
	}

	// Without network the alert goes to the contacts by SMS with the map link of the position; the chat's send
	// button, with no room to send to, keeps the message on the phone.
	@Test
	public void withoutNetworkTheAlertOpensAnSmsWithTheMapLink() {
		AlertScreenPS home = HomeApp.home(startOffline());
		View area = home.findViewById(R.id.main_touchback);
		HomeApp.touch(area, MotionEvent.ACTION_DOWN, 10, 10);
		Intent sms = nextSms();
		HomeApp.touch(area, MotionEvent.ACTION_UP, 10, 10);
		// The map link carries six decimals: 59.8586 becomes 59.858600.
		assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains(HomeApp.backend.url() + "/map.php?lat=59.858600&lng=17.638900"));

		// There is no room, so this test passes as long as the click does not throw.
		home.findViewById(R.id.imageViewChatconversationSend).performClick();
	}

	// An alert still running after the app restarted (no position yet) and ended offline with the PIN tells the
	// contacts by SMS, with the link of the last known position.
	@Test
	public void alertEndedOfflineAfterARestartTellsTheContactsBySms() {
		AlertySettingsMgr settings = AlertySettingsMgr.getInstance(app);
		// These are the flags an alert leaves behind when it was still running, so the app
		// restarts in SOS mode behind the lock screen.
		settings.setBoolean("isInSoSMode", true);
		settings.setBoolean("locked", true);
		Tab tab = startOffline();
		HomeApp.slideToUnlock(tab);
		HomeApp.pressPin(HomeApp.home(tab), HomeApp.PIN);
		String body = nextSms().getStringExtra("sms_body");
		// The contacts are told the alert has ended, with the position set in the set-up.
		assertTrue(body, body.contains("has ended the alert.") && body.contains("/map.php?lat=59.858600&lng=17.638900"));
	}
}
