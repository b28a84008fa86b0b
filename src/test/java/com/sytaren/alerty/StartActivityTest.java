package com.sytaren.alerty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import eu.alerty.enterprise.R;
import server.AlertyBackend;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowFirebaseMessaging.class, ShadowLocalActivityManager.class, ShadowLocalActivityManager.RealActivityGroup.class,
		ShadowLocalActivityManager.RealTabActivity.class, ShadowLocalActivityManager.RealTabHost.class, ShadowLocalActivityManager.RealTabSpec.class},
		instrumentedPackages = "com.google.firebase.messaging")
public class StartActivityTest {

	@Before
	public void startBackend() throws Exception {
		AlertyBackend.shared();
	}

	// With no user stored the main screen asks for a login, and the start screen leads to the sign-in.
	@Test
	public void withNoUserTheStartScreenLeadsToSignIn() {
		Tab tab = Robolectric.buildActivity(Tab.class).setup().get();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());

		StartActivity startActivity = Robolectric.buildActivity(StartActivity.class, start).setup().get();
		startActivity.findViewById(R.id.start_sign_in).performClick();
		assertEquals(SignInActivity.class.getName(), shadowOf(startActivity).getNextStartedActivity().getComponent().getClassName());
	}
}
