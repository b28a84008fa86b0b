/*
 * Signs in through SignInActivity against a backend that is started fresh for each test and holds
 * one company with id acme and PIN 4321. The signIn helpers fill both fields, press the business
 * or the personal button, and then alternate real sleeps with idling the main looper, because the
 * server's answer and the first sync arrive from background threads. Tests then check whether the
 * screen finished with RESULT_OK, and what the settings and the database hold.
 */
package com.sytaren.alerty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.EditText;

import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.comm.AppConstants;
import com.sytaren.alerty.database.DatabaseManager;
import com.sytaren.alerty.settings.Contact;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import eu.alerty.enterprise.R;
import server.AlertyBackend;

@RunWith(AppHost.class)
public class SignInActivityTest {
	private AlertyBackend backend;

	@Before
	public void startBackend() throws Exception {
		// Each test gets a fresh backend and a reset app before the company is added.
		backend = AppServers.start();
		ContactsHarness.freshApp();
		backend.addCompany("acme", "4321", "Acme");
		// the phone's battery state, a sticky broadcast that the sync reads
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		Robolectric.buildActivity(Tab.class).setup();
	}

	private SignInActivity signIn(String id, String pin) throws InterruptedException {
		// Without a button argument, the business registration is used.
		return signIn(id, pin, R.id.sign_in_business);
	}

	private SignInActivity signIn(String id, String pin, int button) throws InterruptedException {
		SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
		((EditText) a.findViewById(R.id.sign_in_name)).setText(id);
		((EditText) a.findViewById(R.id.sign_in_pin)).setText(pin);
		a.findViewById(button).performClick();
		// At most 40 rounds of 100 ms, about 4 s, ending early once the screen finishes; a screen
		// still open after that counts as not signed in.
		for (int i = 0; i < 40 && !a.isFinishing(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return a;
	}

	// Company id and PIN register the device; the first sync ends the screen with a user stored.
	@Test
	public void businessRegistrationStoresTheUser() throws Exception {
		SignInActivity a = signIn("acme", "4321");
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// A positive user id shows that the first sync stored the account.
		assertTrue(AlertySettingsMgr.getInstance(a).getUserID() > 0);
	}

	// A wrong PIN keeps the screen open and stores no user.
	@Test
	public void wrongPinStoresNoUser() throws Exception {
		SignInActivity a = signIn("acme", "1111");
		assertFalse(a.isFinishing());
		// -1 is the user id when none has been stored.
		assertEquals(-1, AlertySettingsMgr.getInstance(a).getUserID());
	}

	// A sign-in or registration that the server does not answer ends the wait with a message; the screen stays open.
	@Test
	public void aSignInWithoutAnswerIsTold() throws Exception {
		// Both buttons are tried while this path goes unanswered, and each must end with the
		// no-answer message while the screen stays open.
		backend.unanswered = "/ws/register.php";
		try {
			for (int button : new int[]{R.id.sign_in_login, R.id.sign_in_business}) {
				SignInActivity a = signIn("acme", "4321", button);
				assertFalse(a.isFinishing());
				AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
				assertEquals(a.getString(R.string.register_no_answer), shadowOf(shown).getMessage().toString());
			}
		} finally {
			// Reset in finally, so the backend answers again even when an assertion fails.
			backend.unanswered = null;
		}
	}

	// A personal account (made on another phone) signs in by e-mail and PIN: the device is now that account's.
	@Test
	public void personalSignInByEmailAndPin() throws Exception {
		// The account belongs to another device; signing in by e-mail and PIN moves it to this
		// one.
		int id = backend.addAccount("another-phone", "anna@mail.test", "2468", "Anna", "+46701111111");
		SignInActivity a = signIn("anna@mail.test", "2468", R.id.sign_in_login);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		AlertySettingsMgr settings = AlertySettingsMgr.getInstance(a);
		assertEquals(id, settings.getUserID());
		// The personal button stores the app type and the e-mail before the login is sent.
		assertEquals(AppConstants.APP_TYPE_PERSONAL, settings.getAppType());
		assertEquals("anna@mail.test", settings.getUserEmail());
	}

	// The sync after sign-in stores the account's profile in the settings and its contacts, in the default group.
	@Test
	public void syncAfterSignInStoresSettingsAndContacts() throws Exception {
		int id = backend.addAccount("another-phone", "bo@mail.test", "1357", "Bo Berg", "+46702222222");
		// The profile values 1 and 42 come back below as Male and as the age 42.
		backend.setProfile(id, 1, 42, "Diabetic");
		backend.addContact(id, "+46703333333", "Cecilia");
		SignInActivity a = signIn("bo@mail.test", "1357", R.id.sign_in_login);
		AlertySettingsMgr settings = AlertySettingsMgr.getInstance(a);
		assertEquals("Bo Berg", settings.getString("usersettings_full_name"));
		assertEquals("Male", settings.getString("usersettings_sex"));
		assertEquals("42", settings.getString("usersettings_age"));
		assertEquals("Diabetic", settings.getString("usersettings_general_info"));
		assertEquals("+46702222222", settings.getUserPhoneNumber());

		DatabaseManager db = ((AlertyApplication) a.getApplicationContext()).getDbManager();
		assertEquals(id, db.getSettingsUserID());
		// Synced contacts land in the group whose id the preferences keep as active_group_id.
		Contact[] inGroup = db.getAllGroupEntry(PrefManager.getInstance(null).getInt("active_group_id"));
		assertEquals(1, inGroup.length);
		assertEquals("Cecilia", inGroup[0].getName());
		assertEquals("+46703333333", inGroup[0].getPhone());
		// Status 1: the contact held by the backend arrives as accepted.
		assertEquals(1, inGroup[0].getStatus());
	}
}
