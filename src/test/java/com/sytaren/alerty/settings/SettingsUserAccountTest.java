/*
 * Robolectric test of the user account screen against SettingsApp's backend. It signs in, edits
 * the e-mail, PIN and full name, and saves. It then changes the phone number and completes
 * verification with the code the backend issued, checking the backend account and the local
 * settings after each step.
 */
package com.sytaren.alerty.settings;

import static com.sytaren.alerty.settings.SettingsApp.backend;
import static com.sytaren.alerty.settings.SettingsApp.dialog;
import static com.sytaren.alerty.settings.SettingsApp.settings;
import static com.sytaren.alerty.settings.SettingsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.sytaren.alerty.AppHost;

import eu.alerty.enterprise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppHost.class)
public class SettingsUserAccountTest {

	@Test
	public void profileIsSavedAndThePhoneVerifiedWithTheIssuedCode() {
		int id = SettingsApp.signIn("old@example.org", "+3612345678");
		UserSettingsActivity activity = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
		EditText name = activity.findViewById(R.id.ETUserName);
		EditText pin = activity.findViewById(R.id.ETPinCode);
		// The e-mail field starts out filled with the signed-in account's address.
		assertEquals("old@example.org", name.getText().toString());

		// the e-mail confirmed from the keyboard is stored under its own key
		name.setText("new@example.org");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("new@example.org", settings().getUserEmail());

		// an empty or short PIN is refused
		pin.setText("");
		// Saving with an empty or two-digit PIN must open a dialog and keep the PIN given at
		// sign-in (SettingsApp.PIN). Each refusal's dialog is dismissed before the next attempt,
		// so only one dialog is open when the next save runs.
		activity.onClickBtnSave(null);
		assertNotNull(dialog());
		assertEquals(SettingsApp.PIN, settings().getUserPin());
		dialog().dismiss();
		pin.setText("98");
		activity.onClickBtnSave(null);
		assertEquals(SettingsApp.PIN, settings().getUserPin());
		dialog().dismiss();

		((EditText) activity.findViewById(R.id.ETFullName)).setText("Ada Lovelace");
		pin.setText("9876");
		activity.onClickBtnSave(null);
		String saved = activity.getString(R.string.settings_useraccount_saved);
		waitFor(() -> dialog() != null && saved.equals(String.valueOf(shadowOf(dialog()).getMessage())));   // the backend's answer, on the main thread
		// The full name is checked in two places: the backend account found by the id that signIn
		// returned, and the local key "usersettings_full_name".
		assertEquals("Ada Lovelace", backend.accountFullName(id));
		assertEquals("9876", settings().getUserPin());
		assertEquals("Ada Lovelace", settings().getString("usersettings_full_name"));

		// a new number: the backend sends a code, the verify screen opens; resend, then verify with the new code
		((EditText) activity.findViewById(R.id.ETPhoneNumber)).setText("+3698765432");
		activity.findViewById(R.id.s_user_settings_verify_phone_number_button).performClick();
		// The verify screen is only captured as an intent here; the code is sent asynchronously,
		// so the test polls the backend until a code for the new number exists.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsVerifyActivity.class.getName(), intent.getComponent().getClassName());
		waitFor(() -> backend.sentCode("+3698765432") != null);
		String first = backend.sentCode("+3698765432");
		// The first code is kept so the resend can be told apart from it. The wait passes once the
		// backend holds a different code or none, and the current code is then typed in.
		ActivityController<SettingsVerifyActivity> verify = Robolectric.buildActivity(SettingsVerifyActivity.class, intent).setup();
		verify.get().findViewById(R.id.s_user_settings_verify_number_resend).performClick();
		waitFor(() -> !first.equals(backend.sentCode("+3698765432")) || backend.sentCode("+3698765432") == null);
		((EditText) verify.get().findViewById(R.id.ETVerificationCode)).setText(backend.sentCode("+3698765432"));
		verify.get().findViewById(R.id.s_user_settings_verify_number_verify).performClick();
		// Verifying finishes the screen with RESULT_OK, and afterwards the backend and the
		// settings must both hold the new number.
		waitFor(() -> verify.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(verify.get()).getResultCode());
		assertEquals("+3698765432", backend.accountPhone(id));
		assertEquals("+3698765432", settings().getUserPhoneNumber());
	}
}
