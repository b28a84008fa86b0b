package com.sytaren.alerty.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.sytaren.alerty.AppServers;
import com.sytaren.alerty.AlertyApplication;
import com.sytaren.alerty.MainLooper;
import com.sytaren.alerty.PrefManager;
import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.comm.AlertySysEventMgr;
import com.sytaren.alerty.comm.AppConstants;


import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;


import server.AlertyBackend;

/** Set-up shared by the settings tests: the backend stand-in, a signed-in personal user, waiting for the app's threads. */
final class SettingsApp {
	static final String PIN = "1234";
	/**
	 * Static, so one backend serves every settings test in the JVM. It is started when this class
	 * is first used.
	 */
	static final AlertyBackend backend = AppServers.start();

	private SettingsApp() {
	}

	/** A user signed in the way the app stores one (settings manager), with an account on the backend; returns the id. */
	static int signIn(String email, String phone) {
		// Clearing the singletons makes the next getInstance build them afresh for this test's
		// application, so no settings carry over from an earlier test.
		ReflectionHelpers.setStaticField(AlertySettingsMgr.class, "instance", null);
		ReflectionHelpers.setStaticField(PrefManager.class, "instance", null);
		ReflectionHelpers.setStaticField(AlertySysEventMgr.class, "instance", null);
		// These statics outlive a test. They are reset so that each test starts from the same app
		// state.
		AlertyApplication.testingAccessory = false;
		AlertyApplication.accessoriesActivity = null;
		AlertyApplication.hasSosModeBeenStarted = false;
		AlertySettingsMgr settings = settings();
		// The account is keyed on the IMEI as the app reports it, so the app and the backend agree
		// on the device.
		int id = backend.addPersonalAccount(AlertyApplication.getIMEI(), email, PIN, phone);
		settings.setUserID(id);
		settings.setAppType(AppConstants.APP_TYPE_PERSONAL);
		settings.setUserEmail(email);
		settings.setUserPin(PIN);
		settings.setUserPhoneNumber(phone);
		return id;
	}

	static AlertySettingsMgr settings() {
		return AlertySettingsMgr.getInstance(RuntimeEnvironment.getApplication());
	}

	/** The dialog on top, as the user sees it. */
	static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// A dismissed dialog counts as none. Callers can therefore wait on dialog() != null for
		// the next one after dismissing the last.
		return d != null && d.isShowing() ? (AlertDialog) d : null;
	}

	/** Presses a button of the dialog on top; the dialog hands the press to its listener through the main looper. */
	static void press(int which) {
		dialog().getButton(which).performClick();
		// Without idling, the listener would not yet have run when the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first view of this class under root. */
	static <T extends View> T find(View root, Class<T> type) {
		// Depth-first, with the root checked before its children and children in order.
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Runs the main looper (its clock in step) and waits for the app's threads until the condition holds. */
	static void waitFor(Callable<Boolean> condition) {
		waitFor(condition, 20);
	}

	/** As waitFor, the main looper's clock advancing by the step (ms) each round; with 0 it stands still. */
	static void waitFor(Callable<Boolean> condition, long step) {
		MainLooper.waitFor(condition, step);
	}
}
