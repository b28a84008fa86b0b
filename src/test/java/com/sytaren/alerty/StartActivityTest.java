/*
 * Checks the path for a device with no stored user: setting up Tab starts StartActivity, and
 * clicking its sign-in button starts SignInActivity.
 */
package com.sytaren.alerty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import eu.alerty.enterprise.R;

@RunWith(AppHost.class)
public class StartActivityTest {

	// With no user stored the main screen asks for a login, and the start screen leads to the sign-in.
	@Test
	public void withNoUserTheStartScreenLeadsToSignIn() {
		Tab tab = Robolectric.buildActivity(Tab.class).setup().get();
		// Tab's start request is read from the application's queue, while the sign-in start below
		// comes from StartActivity's own shadow.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());

		StartActivity startActivity = Robolectric.buildActivity(StartActivity.class, start).setup().get();
		startActivity.findViewById(R.id.start_sign_in).performClick();
		assertEquals(SignInActivity.class.getName(), shadowOf(startActivity).getNextStartedActivity().getComponent().getClassName());
	}
}
