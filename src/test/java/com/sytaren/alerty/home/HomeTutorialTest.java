/*
 * Checks that the first start of the tab screen after sign-in launches the tutorial activity, and
 * that building the tab screen a second time, once the tutorial has been set up, launches no
 * activity at all.
 */
package com.sytaren.alerty.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sytaren.alerty.AppHost;
import com.sytaren.alerty.Tab;
import com.sytaren.alerty.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppHost.class)
public class HomeTutorialTest {

	// The first start of the home screen after sign-in shows the tutorial, later starts don't.
	@Test
	public void tutorialShowsOnce() {
		HomeApp.signIn("Tove", "46700000001", false);
		HomeApp.startTab();
		// Robolectric records started intents in order and this pops the oldest one, so it is the
		// first activity the tab screen launched.
		Intent tutorial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
		// The tutorial is run through its set-up with the very intent that launched it, before the
		// tab screen is built again.
		Robolectric.buildActivity(TutorialActivity.class, tutorial).setup();

		Robolectric.buildActivity(Tab.class).setup();
		// Null means the second tab screen started no activity of any kind, not only no tutorial.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
