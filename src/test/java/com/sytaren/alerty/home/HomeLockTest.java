package com.sytaren.alerty.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.sytaren.alerty.AlertyApplication;
import com.sytaren.alerty.AppHost;
import com.sytaren.alerty.AlertScreenPS;
import com.sytaren.alerty.Tab;
import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.lock.LockLayout;
import com.sytaren.alerty.lock.LockSlider;

import eu.alerty.enterprise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppHost.class)
public class HomeLockTest {

	// A swipe to the left locks the home screen, a swipe to the right on the lock screen and the PIN unlock it, and
	// holding the lock screen for 3 s raises an alert silently (no unlock slider, no notification); a cancelled touch
	// raises none.
	@Test
	public void swipeLocksSwipeAndPinUnlockHoldingRaisesASilentAlert() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		HomeApp.signIn("Lena", "46700000020", true);
		HomeApp.at(57.7089, 11.9746);
		Tab tab = HomeApp.startTab();
		AlertScreenPS home = HomeApp.home(tab);
		View root = home.findViewById(R.id.FLRootLayout);
		LockLayout lock = HomeApp.lockLayout(home);

		// A swipe from right to left (300 to 20) on the root locks the screen.
		HomeApp.swipe(root, 300, 20, 10);
		HomeApp.idle();
		assertEquals(View.VISIBLE, lock.getVisibility());
		assertEquals(View.GONE, tab.getTabWidget().getVisibility());
		// Unlocking needs both the swipe to the right on the lock screen and the PIN.
		HomeApp.swipe(lock, 20, 300, 50);
		HomeApp.pressPin(home, HomeApp.PIN);
		HomeApp.idle();
		assertEquals(View.GONE, lock.getVisibility());
		assertEquals(View.VISIBLE, tab.getTabWidget().getVisibility());

		HomeApp.swipe(root, 300, 20, 10);
		HomeApp.idle();
		// a touch that the system cancels (no finger left on the screen) raises nothing
		HomeApp.touch(lock, MotionEvent.ACTION_DOWN, 100, 50);
		HomeApp.touch(lock, MotionEvent.ACTION_CANCEL, 100, 50);
		// 3.5 s is longer than the 3 s hold, so a running hold timer would have fired by now.
		HomeApp.later(3500);
		assertFalse(AlertyApplication.hasSosModeBeenStarted);
		HomeApp.touch(lock, MotionEvent.ACTION_DOWN, 100, 50);
		// Exactly the 3 s hold time.
		HomeApp.later(3000);
		AlertySettingsMgr settings = AlertySettingsMgr.getInstance(app);
		HomeApp.waitFor(() -> settings.getAlertId() != null);
		// The finger lifts only after the alert has started. Lifting it must not close the alert.
		HomeApp.touch(lock, MotionEvent.ACTION_UP, 100, 50);
		assertEquals("", HomeApp.alertInfo(settings.getAlertId()).getJSONObject("alertinfo").getString("closed"));
		// A silent alert hides the slider's container, so the alert cannot be ended by sliding.
		assertEquals(View.INVISIBLE, ((View) HomeApp.find(lock, LockSlider.class).getParent()).getVisibility());
		// Notification 1111 must not be shown.
		assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1111));
	}
}
