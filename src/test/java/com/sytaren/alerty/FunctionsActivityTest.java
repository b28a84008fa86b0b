/*
 * Runs FunctionsActivity for a new account with both switch settings off. Each entry's effect is
 * then checked through the settings and the services and activities Robolectric records.
 */
package com.sytaren.alerty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;

import androidx.test.core.app.ApplicationProvider;

import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.mandown.MandownService;

import eu.alerty.enterprise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;


@RunWith(AppHost.class)
public class FunctionsActivityTest {

	// The Functions tab opens the timer screen, its switches store "man_down"/"motion" and run the
	// man-down service, and follow-me hands a short link of the follow map to the SMS app.
	@Test
	public void entriesOpenAndSave() throws Exception {
		AlertySettingsMgr mgr = AlertySettingsMgr.getInstance(ApplicationProvider.getApplicationContext());
		mgr.setUserID(AppServers.start().addAccount("functions"));
		// Both switches start off, so checking them is a change that fires their listeners.
		mgr.setBoolean("man_down", false);
		mgr.setBoolean("motion", false);
		FunctionsActivity activity = Robolectric.buildActivity(FunctionsActivity.class).setup().get();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

		activity.findViewById(R.id.functions_timer).performClick();
		assertEquals(TimerTabActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		((Switch) activity.findViewById(R.id.functions_mandown)).setChecked(true);
		assertTrue(mgr.getBoolean("man_down"));
		assertEquals(MandownService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		((Switch) activity.findViewById(R.id.functions_motion)).setChecked(true);
		((Switch) activity.findViewById(R.id.functions_mandown)).setChecked(false);
		assertTrue(mgr.getBoolean("motion"));
		((Switch) activity.findViewById(R.id.functions_motion)).setChecked(false);
		// The stop is checked only after both switches are off.
		assertEquals(MandownService.class.getName(), app.getNextStoppedService().getComponent().getClassName());

		activity.findViewById(R.id.functions_follow_me).performClick();
		Intent sms = null;
		// The short link arrives from background work, so the main looper is run every 100 ms, up
		// to 5 s in all, until the SMS intent appears.
		for (int i = 0; i < 50 && sms == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			sms = shadowOf(activity).getNextStartedActivity();
		}
		// No recipient is set in the smsto: URI; the link goes in the sms_body extra.
		assertEquals("smsto:", sms.getDataString());
		String link = sms.getStringExtra("sms_body");
		// The link must start with the server URL from the alerty.server property, followed by
		// /s/.
		assertTrue(link, link.contains(System.getProperty("alerty.server") + "/s/"));
	}
}
