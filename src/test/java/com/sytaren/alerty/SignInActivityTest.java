package com.sytaren.alerty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.sytaren.alerty.comm.AlertySettingsMgr;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eu.alerty.enterprise.R;
import server.AlertyBackend;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowFirebaseMessaging.class, ShadowLocalActivityManager.class, ShadowLocalActivityManager.RealActivityGroup.class,
		ShadowLocalActivityManager.RealTabActivity.class, ShadowLocalActivityManager.RealTabHost.class, ShadowLocalActivityManager.RealTabSpec.class},
		instrumentedPackages = "com.google.firebase.messaging")
public class SignInActivityTest {
	private AlertyBackend backend;

	@Before
	public void startBackend() throws Exception {
		backend = AlertyBackend.shared();
		backend.addCompany("acme", "4321", "Acme");
		Robolectric.buildActivity(Tab.class).setup();
	}

	private SignInActivity signIn(String id, String pin) throws InterruptedException {
		SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
		((EditText) a.findViewById(R.id.sign_in_name)).setText(id);
		((EditText) a.findViewById(R.id.sign_in_pin)).setText(pin);
		a.findViewById(R.id.sign_in_business).performClick();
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
		assertTrue(AlertySettingsMgr.getInstance(a).getUserID() > 0);
	}

	// A wrong PIN keeps the screen open and stores no user.
	@Test
	public void wrongPinStoresNoUser() throws Exception {
		SignInActivity a = signIn("acme", "1111");
		assertFalse(a.isFinishing());
		assertEquals(-1, AlertySettingsMgr.getInstance(a).getUserID());
	}
}
