package com.sytaren.alerty;

import static com.sytaren.alerty.ContactsHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.test.core.app.ApplicationProvider;

import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.settings.SettingsVerifyActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import eu.alerty.enterprise.R;
import server.AlertyBackend;

@RunWith(AppHost.class)
public class CreateAccountActivityTest {

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The last activity started for a result with this action or of this class, null if none. */
	private static IntentForResult started(Activity screen, String actionOrClass) {
		// Each call drains the screen's queue of started-for-result intents, so a later call sees
		// only those started since; the last match wins.
		IntentForResult found = null;
		for (IntentForResult i; (i = shadowOf(screen).getNextStartedActivityForResult()) != null; )
			if (actionOrClass.equals(i.intent.getAction()) || (i.intent.getComponent() != null && actionOrClass.equals(i.intent.getComponent().getClassName())))
				found = i;
		return found;
	}

	/** Hands the result of an activity that ended back to the screen that started it for a result. */
	private static void returnResult(Activity screen, IntentForResult started, Activity ended) {
		// The result code and data are read from the ended activity's shadow, where its setResult
		// stored them.
		shadowOf(screen).receiveResult(started.intent, shadowOf(ended).getResultCode(), shadowOf(ended).getResultIntent());
	}

	// The start screen's "Create account" wizard: e-mail and password, name, PIN and first contact, phone number with
	// the code the backend sent; it ends with the account at the backend and the user stored in the app.
	@Test
	public void wizardCreatesTheAccountAndSignsIn() throws Exception {
		AlertyBackend backend = AppServers.start();
		Application app = ApplicationProvider.getApplicationContext();
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// These are granted beforehand, so permission checks during the wizard find them held.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
		Robolectric.buildActivity(Tab.class).setup();
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		start.findViewById(R.id.start_create_account).performClick();
		// The recorded intent is kept so the wizard's result can be returned to the start screen
		// at the end.
		IntentForResult wizardIntent = started(start, CreateAccountActivity.class.getName());
		CreateAccountActivity wizard = Robolectric.buildActivity(CreateAccountActivity.class, wizardIntent.intent).setup().get();
		ViewFlipper pages = wizard.findViewById(R.id.WizardFlipper);

		type(wizard, R.id.WizardEmail, "dana@mail.test");
		type(wizard, R.id.WizardPassword, "secret");
		type(wizard, R.id.WizardPasswordAgain, "secret");
		wizard.findViewById(R.id.Wizard_next_1).performClick();
		// The page change may come from posted work, so waitFor runs the main looper until the
		// flipper shows index 1.
		waitFor(() -> pages.getDisplayedChild() == 1);

		type(wizard, R.id.WizardUserName, "Dana");
		type(wizard, R.id.WizardPinCode, "2580");
		// The contact picker's result is resolved through the test's PhoneBook provider,
		// registered under the contacts authority, which answers with this name and number.
		Robolectric.setupContentProvider(ContactsTabTest.PhoneBook.class, ContactsContract.AUTHORITY);
		ContactsTabTest.PhoneBook.name = "Erik";
		ContactsTabTest.PhoneBook.number = "+46705555555";
		TextView contact = wizard.findViewById(R.id.Wizard_contact);
		contact.performClick();
		IntentForResult picker = started(wizard, Intent.ACTION_PICK);
		// Hands back contact id 7 appended to the picker's URI, as a contacts app does on
		// RESULT_OK.
		shadowOf(wizard).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(picker.intent.getData(), 7)));
		waitFor(() -> contact.getText().toString().equals("Erik"));
		wizard.findViewById(R.id.Wizard_next_2).performClick();
		waitFor(() -> pages.getDisplayedChild() == 2);

		type(wizard, R.id.ETWizardPhoneNumber, "+46704444444");
		wizard.findViewById(R.id.wizard_phone_number_verify).performClick();
		IntentForResult[] verifyIntent = new IntentForResult[1];
		// The one-element array lets the lambda keep the intent it finds; started() is polled
		// while the main looper runs.
		waitFor(() -> (verifyIntent[0] = started(wizard, SettingsVerifyActivity.class.getName())) != null);
		SettingsVerifyActivity verify = Robolectric.buildActivity(SettingsVerifyActivity.class, verifyIntent[0].intent).setup().get();
		type(verify, R.id.ETVerificationCode, backend.sentCode("+46704444444"));
		verify.findViewById(R.id.s_user_settings_verify_number_verify).performClick();
		// Verification ends with the screen finishing; only then is its result handed to the
		// wizard.
		waitFor(verify::isFinishing);
		returnResult(wizard, verifyIntent[0], verify);

		// After verification the wizard starts Permissions for a result, and returning that result
		// lets the wizard finish.
		IntentForResult permissionsIntent = started(wizard, Permissions.class.getName());
		returnResult(wizard, permissionsIntent, Robolectric.buildActivity(Permissions.class, permissionsIntent.intent).setup().get());
		assertTrue(wizard.isFinishing());
		// Returning the wizard's result to the start screen finishes the start screen as well.
		returnResult(start, wizardIntent, wizard);
		assertTrue(start.isFinishing());

		AlertySettingsMgr settings = AlertySettingsMgr.getInstance(app);
		int id = settings.getUserID();
		assertEquals("dana@mail.test", settings.getUserEmail());
		assertEquals("Dana", backend.accountFullName(id));
		assertEquals("+46704444444", backend.accountPhone(id));
		// The backend lists the picked contact's number with a 0: prefix.
		assertEquals(Collections.singletonList("0:+46705555555"), backend.contacts(id));
	}
}
