/*
 * Robolectric UI test, run under AppHost, of the settings screens. Each test signs a user in
 * through SettingsApp, builds an activity, drives its switches and buttons, and answers the
 * dialogs they open with SettingsApp.press. It then checks the values read back from settings().
 * The first test also checks that a rebuilt SettingsActivity shows the stored state and that the
 * link-out handlers start the expected intents; the second follows the personal info dialog into
 * InfoActivity.
 */
package com.sytaren.alerty.settings;

import static com.sytaren.alerty.settings.SettingsApp.dialog;
import static com.sytaren.alerty.settings.SettingsApp.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.sytaren.alerty.AppHost;
import com.sytaren.alerty.InfoActivity;
import com.sytaren.alerty.TOSActivity;

import eu.alerty.enterprise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppHost.class)
public class SettingsSwitchesTest {

	@Test
	public void switchesStoreTheirSettingsAndLinksOpen() {
		SettingsApp.signIn("switches@example.org", "+3611111111");
		// Storage permissions and notification-policy access are granted on the shadows before
		// setup, so the activity is built with them already held; the DND switch is asserted
		// checked further down without the test touching it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
				.setNotificationPolicyAccessGranted(true);
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity activity = controller.get();

		// Each click that opens a dialog is followed at once by a press, because press answers the
		// dialog that is open; a click and its press must stay paired. Tracking and discrete mode
		// accept with the neutral button.
		activity.findViewById(R.id.BtnTrackingState).performClick();
		SettingsApp.press(DialogInterface.BUTTON_NEUTRAL);
		activity.findViewById(R.id.BtnDiscreteState).performClick();
		SettingsApp.press(DialogInterface.BUTTON_NEUTRAL);
		activity.findViewById(R.id.BtnCameraState).performClick();
		SettingsApp.press(DialogInterface.BUTTON_NEGATIVE);   // front camera cancelled
		((Switch) activity.findViewById(R.id.BtnLastKnownPosition)).setChecked(true);
		SettingsApp.press(DialogInterface.BUTTON_NEUTRAL);
		activity.findViewById(R.id.settings_more_screenshot).performClick();
		activity.findViewById(R.id.settings_more_speakerphone).performClick();
		activity.findViewById(R.id.settings_more_log).performClick();
		assertTrue(settings().getIsTracking());
		assertTrue(settings().getIsDiscreteMode());
		assertFalse(settings().getUseFrontCamera());
		// The cancelled camera dialog is checked on both sides: the stored flag and the switch's
		// own checked state.
		assertFalse(((Switch) activity.findViewById(R.id.BtnCameraState)).isChecked());
		assertTrue(settings().getLastPositionEnabled());
		assertTrue(settings().getUploadScreenshot());
		assertFalse(settings().getSpeakerphone());
		assertTrue(settings().getSaveLog());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_more_send_log).getVisibility());
		assertTrue(((Switch) activity.findViewById(R.id.settings_more_dnd)).isChecked());

		// PIN off, then on again: a short PIN is refused, four digits are taken
		Switch pin = activity.findViewById(R.id.settings_more_enable_pin);
		// The first click disables the PIN with no dialog; each later click opens the PIN dialog
		// that enterPin fills. The refused "12" leaves the PIN disabled, so the third click starts
		// the entry over and "4321" becomes the stored user PIN.
		pin.performClick();
		assertFalse(settings().getIsPinEnabled());
		pin.performClick();
		enterPin("12");
		assertFalse(settings().getIsPinEnabled());
		pin.performClick();
		enterPin("4321");
		assertTrue(settings().getIsPinEnabled());
		assertEquals("4321", settings().getUserPin());
		assertTrue(pin.isChecked());

		// a new start shows what is stored
		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(((Switch) again.findViewById(R.id.BtnTrackingState)).isChecked());
		assertTrue(((Switch) again.findViewById(R.id.settings_more_log)).isChecked());

		// DND access, FAQ, feedback mail and terms
		activity.onClickDND(null);
		assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		activity.onClickInfo(null);
		assertEquals("https://www.vendor.example/faq/", shadowOf(activity).getNextStartedActivity().getDataString());
		activity.onClickFeedback(null);
		// The feedback intent carries the mail intent in EXTRA_INTENT, as a chooser does, and only
		// that inner intent's mailto data is compared.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:" + activity.getString(R.string.support_email), mail.getDataString());
		activity.onClickTermsOfService(null);
		Intent terms = shadowOf(activity).getNextStartedActivity();
		// The captured terms intent builds a real TOSActivity, whose title view and WebView's last
		// loaded URL must match the terms strings.
		TOSActivity tos = Robolectric.buildActivity(TOSActivity.class, terms).setup().get();
		assertEquals(activity.getString(R.string.settings_more_terms_of_service), ((TextView) tos.findViewById(R.id.tos_title)).getText().toString());
		assertEquals(activity.getString(R.string.terms_url), shadowOf((WebView) tos.findViewById(R.id.tos_web)).getLastLoadedUrl());
	}

	@Test
	public void infoButtonOfTheInfoDialogOpensInfoActivity() {
		SettingsApp.signIn("info@example.org", "+3611111112");
		UserSettingsActivity activity = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
		// The negative button of the personal info dialog must start InfoActivity; building that
		// activity from the captured intent checks only that it sets up without throwing.
		activity.doShowPersonalInfoDialog();
		SettingsApp.press(DialogInterface.BUTTON_NEGATIVE);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildActivity(InfoActivity.class, intent).setup();
	}

	/**
	 * Fills the EditText found in the open dialog's view tree and confirms with the positive
	 * button; it serves both the refused and the accepted PIN.
	 */
	private static void enterPin(String text) {
		EditText field = SettingsApp.find(dialog().getWindow().getDecorView(), EditText.class);
		field.setText(text);
		SettingsApp.press(DialogInterface.BUTTON_POSITIVE);
		SettingsApp.waitFor(() -> true);
	}
}
