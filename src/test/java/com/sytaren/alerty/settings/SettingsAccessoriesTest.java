/*
 * Drives the accessories screen through the life of two Flic buttons, brought into range with the
 * Flic managers' putInRange: a Flic 1 and then a Flic 2 are paired through the pairing dialog,
 * their rows are checked, test mode reports a click, a normal click and a 3 s hold raise the find
 * dialog and the alert, and a long press forgets one. The helpers open the pairing dialog from the
 * list's last row, reach that dialog's pager and click either kind of button.
 */
package com.sytaren.alerty.settings;

import static com.sytaren.alerty.settings.SettingsApp.backend;
import static com.sytaren.alerty.settings.SettingsApp.dialog;
import static com.sytaren.alerty.settings.SettingsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.sytaren.alerty.AppHost;
import com.sytaren.alerty.AlertyApplication;
import com.sytaren.alerty.DialogActivity;
import com.sytaren.alerty.Tab;

import eu.alerty.enterprise.R;

import io.flic.flic2libandroid.Flic2Button;
import io.flic.flic2libandroid.Flic2Manager;
import io.flic.poiclib.FlicButton;
import io.flic.poiclib.FlicManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(AppHost.class)
public class SettingsAccessoriesTest {

	@Test
	public void flicButtonsArePairedTestedUsedAndForgotten() throws InterruptedException {
		int id = SettingsApp.signIn("flic@example.org", "+3614444444");
		AlertyApplication app = (AlertyApplication) RuntimeEnvironment.getApplication();
		// Scan and connect permissions and an enabled adapter are in place before the activity is
		// built.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ActivityController<AccessoriesActivity> controller = Robolectric.buildActivity(AccessoriesActivity.class).setup();
		AccessoriesActivity accessories = controller.get();
		ListView list = accessories.findViewById(R.id.accessories_list);
		// The row count before pairing; later checks expect before + 2 after both pairings and
		// before + 1 after one button is forgotten.
		int before = list.getCount();

		// pair a Flic 1 (public mode) and then a Flic 2 through the pairing dialog
		FlicDialog flic1Dialog = openPairingDialog(accessories, list);
		FlicManager.getManager().putInRange("80:e4:da:70:00:01", "F1", false);
		// Page index 3 of the dialog's pager is taken as the end of pairing, so the test waits on
		// it rather than on the button lists.
		waitFor(() -> pager(flic1Dialog).getCurrentItem() == 3);
		FlicDialog flic2Dialog = openPairingDialog(accessories, list);
		Flic2Manager.getInstance().putInRange("80:e4:da:80:00:02", 2.9f);
		waitFor(() -> pager(flic2Dialog).getCurrentItem() == 3);
		FlicButton flic1 = FlicManager.getManager().getKnownButtons().get(0);
		Flic2Button flic2 = Flic2Manager.getInstance().getButtons().get(0);

		// The row count is read only after a pause and resume cycle of the activity.
		controller.pause().resume();
		assertEquals(before + 2, list.getCount());
		// The position equals the number of known Flic 1 buttons; with one Flic 1 paired it is 1,
		// the row of the Flic 2 paired above.
		View row = list.getAdapter().getView(FlicManager.getManager().getKnownButtons().size(), null, list);   // Flic 2 rows follow
		assertEquals(accessories.getString(R.string.settings_accessories_flic_battery_ok), ((TextView) row.findViewById(R.id.accessory_subtitle)).getText().toString());
		assertEquals(accessories.getString(R.string.settings_accessories_connected), ((TextView) row.findViewById(R.id.accessory_status)).getText().toString());

		// test mode: a click is reported, nothing else happens
		accessories.onClickTest(null);
		// onClickTest sets the static test flag through the app's threads, so the test waits for
		// it before clicking.
		waitFor(() -> AlertyApplication.testingAccessory);
		click(flic2);
		waitFor(() -> dialog() != null && accessories.getString(R.string.settings_accessories_successful).equals(
				((TextView) dialog().findViewById(android.R.id.message)).getText().toString()));
		SettingsApp.press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(AlertyApplication.testingAccessory);
		// A count of 0 shows that the click made in test mode was not reported to the backend.
		assertEquals(0, backend.flicTests(id));

		// a click finds the phone and is reported to the backend; holding 3 s starts the alert
		while (shadowOf(app).getNextStartedActivity() != null) ;
		click(flic1);
		Intent find = shadowOf(app).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), find.getComponent().getClassName());
		assertTrue(find.getBooleanExtra("flicfind", false));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(1112));
		waitFor(() -> backend.flicTests(id) == 1);
		flic1.pressDown();
		// The hold is covered on both clocks: the main looper moves 3.1 s ahead for posted
		// callbacks and the test thread sleeps 3 s of real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		Thread.sleep(3000);
		flic1.release();
		// Idling runs what the release posted before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(Tab.class.getName(), alert.getComponent().getClassName());
		assertEquals("1", alert.getStringExtra("startalert"));
		// getIntExtra falls back to 0, so reading 4 shows the source extra was really set.
		assertEquals(4, alert.getIntExtra("source", 0));

		// a long press forgets a button
		int flic1Row = FlicManager.getManager().getKnownButtons().indexOf(flic1);
		// Flic 1 rows come first, so flic1's index in the known Flic 1 list is also its row; -1 is
		// passed as the row id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, flic1Row, -1);
		SettingsApp.press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(FlicManager.getManager().getKnownButtons().contains(flic1));
		assertEquals(before + 1, list.getCount());
	}

	private static FlicDialog openPairingDialog(AccessoriesActivity accessories, ListView list) {
		// The last row opens the pairing dialog; the intent it starts is recorded, not run, so it
		// is built into a FlicDialog by hand.
		shadowOf(list).performItemClick(list.getCount() - 1);
		Intent intent = shadowOf(accessories).getNextStartedActivity();
		return Robolectric.buildActivity(FlicDialog.class, intent).setup().get();
	}

	private static ViewPager pager(FlicDialog dialog) {
		// The pager is the first child of the dialog's content view.
		return (ViewPager) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Takes Object because FlicButton and Flic2Button share no type used here; either way it is a
	 * press followed by a release.
	 */
	private static void click(Object button) {
		if (button instanceof FlicButton) {
			((FlicButton) button).pressDown();
			((FlicButton) button).release();
		} else {
			((Flic2Button) button).pressDown();
			((Flic2Button) button).release();
		}
		// An always-true condition still runs one round of the main looper and the app's threads,
		// so the click's effects are handled before returning.
		waitFor(() -> true);
	}
}
