package com.sytaren.alerty.home;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.sytaren.alerty.AppHost;
import com.sytaren.alerty.AlertScreenPS;
import com.sytaren.alerty.Tab;
import com.sytaren.alerty.comm.AlertySettingsMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppHost.class)
public class HomeActivationTest {

	// The activation link opening Tab starts the alert (source 5); once it has ended, the SOS button action reaching the
	// running Tab (single task: a new intent) starts the next one (the action gives no source: 0).
	@Test
	public void activationLinkAndSosButtonStartTheAlert() throws Exception {
		HomeApp.signIn("Vera", "46700000050", true);
		HomeApp.at(57.7089, 11.9746);
		ActivityController<Tab> launched = HomeApp.startTab(new Intent(Intent.ACTION_VIEW, Uri.parse("getalerty://activate")));
		Tab tab = launched.get();
		AlertScreenPS home = HomeApp.home(tab);
		AlertySettingsMgr settings = AlertySettingsMgr.getInstance(RuntimeEnvironment.getApplication());
		HomeApp.waitFor(() -> settings.getAlertId() != null);
		String first = settings.getAlertId();
		assertEquals(5, HomeApp.alertInfo(first).getJSONObject("alertinfo").getInt("source"));
		assertEquals(View.GONE, tab.getTabWidget().getVisibility());

		HomeApp.slideToUnlock(tab);
		HomeApp.pressPin(home, HomeApp.PIN);
		HomeApp.waitFor(() -> HomeApp.alertInfo(first).getJSONObject("alertinfo").getString("closed").length() > 0);

		launched.newIntent(new Intent("android.intent.action.SOS_BUTTON"));
		HomeApp.waitFor(() -> settings.getAlertId() != null && !settings.getAlertId().equals(first));
		assertEquals(0, HomeApp.alertInfo(settings.getAlertId()).getJSONObject("alertinfo").getInt("source"));
		assertEquals(View.GONE, tab.getTabWidget().getVisibility());
	}
}
