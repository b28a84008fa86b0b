/*
 * A single end-to-end test: an alert started from the activation link and one started by the SOS
 * button action, each stopped with the slider and PIN, and both then read back from the alert
 * history and its detail screen. It relies on HomeApp for sign-in, start-up, waiting and
 * unlocking.
 */
package com.sytaren.alerty.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sytaren.alerty.AppHost;
import com.sytaren.alerty.AlertScreenPS;
import com.sytaren.alerty.Tab;
import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.settings.SettingsHistoryActivity;
import com.sytaren.alerty.settings.SettingsHistoryAlertActivity;
import com.sytaren.alerty.settings.Video;

import eu.alerty.enterprise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppHost.class)
public class HomeActivationTest {

	// The activation link opening Tab starts the alert (source 5); once it has ended, the SOS button action reaching the
	// running Tab (single task: a new intent) starts the next one (the action gives no source: 0).
	@Test
	public void activationLinkAndSosButtonStartTheAlert() throws Exception {
		// signIn resets the app's singletons and database first, so no state is left from earlier
		// tests.
		HomeApp.signIn("Vera", "46700000050", true);
		HomeApp.at(57.7089, 11.9746);
		// The controller is kept so a later intent can reach the same running Tab through
		// newIntent.
		ActivityController<Tab> launched = HomeApp.startTab(new Intent(Intent.ACTION_VIEW, Uri.parse("getalerty://activate")));
		Tab tab = launched.get();
		AlertScreenPS home = HomeApp.home(tab);
		AlertySettingsMgr settings = AlertySettingsMgr.getInstance(RuntimeEnvironment.getApplication());
		// Runs the looper until the alert id is stored; its value is the backend's alert id.
		HomeApp.waitFor(() -> settings.getAlertId() != null);
		String first = settings.getAlertId();
		assertEquals(5, HomeApp.alertInfo(first).getJSONObject("alertinfo").getInt("source"));
		assertEquals(View.GONE, tab.getTabWidget().getVisibility());

		HomeApp.slideToUnlock(tab);
		HomeApp.pressPin(home, HomeApp.PIN);
		// The backend's closed field turns non-empty once the PIN has stopped the alert.
		HomeApp.waitFor(() -> HomeApp.alertInfo(first).getJSONObject("alertinfo").getString("closed").length() > 0);

		launched.newIntent(new Intent("android.intent.action.SOS_BUTTON"));
		// Waits for a new id, not merely a non-null one, since the first alert's id could still be
		// stored.
		HomeApp.waitFor(() -> settings.getAlertId() != null && !settings.getAlertId().equals(first));
		String second = settings.getAlertId();
		assertEquals(0, HomeApp.alertInfo(second).getJSONObject("alertinfo").getInt("source"));
		assertEquals(View.GONE, tab.getTabWidget().getVisibility());

		// both, stopped with the PIN, are in the history, newest first, with their message and times
		HomeApp.slideToUnlock(tab);
		HomeApp.pressPin(home, HomeApp.PIN);
		HomeApp.waitFor(() -> HomeApp.alertInfo(second).getJSONObject("alertinfo").getString("closed").length() > 0);
		SettingsHistoryActivity history = Robolectric.buildActivity(SettingsHistoryActivity.class).setup().get();
		ListView list = history.findViewById(R.id.LVPreviousAlerts);
		// The history loads asynchronously, so the test waits until both alerts are listed.
		HomeApp.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(second, String.valueOf(((Video) list.getAdapter().getItem(0)).getId()));
		assertEquals(first, String.valueOf(((Video) list.getAdapter().getItem(1)).getId()));
		assertTrue(((Video) list.getAdapter().getItem(1)).getVideoTitle().startsWith("Vera needs help!"));
		// The row view comes from the adapter and its click starts the details activity, which is
		// only created, not fully set up.
		list.getAdapter().getView(1, null, list).performClick();
		SettingsHistoryAlertActivity alert = Robolectric.buildActivity(SettingsHistoryAlertActivity.class,
				shadowOf(history).getNextStartedActivity()).create().get();   // its details (the map is another test's)
		TextView details = alert.findViewById(R.id.history_alert_details);
		HomeApp.waitFor(() -> details.getText().length() > 0);
		// Expects the type-5 label, the message, then start and end times; the actual text is the
		// failure message.
		assertTrue(details.getText().toString(), details.getText().toString().matches(
				alert.getString(R.string.alert_type_5) + "\nVera needs help!.*\n\\d{4}-.* - \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}
}
