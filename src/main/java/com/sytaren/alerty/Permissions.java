/*
 * Requests whichever of the alert's runtime permissions are not yet granted, then finishes.
 * Notifications are added to the list only on API 33 and above. The result is always RESULT_OK,
 * both when nothing was missing and after the user answers the system dialog, so a caller cannot
 * tell granted from denied by it.
 */
package com.sytaren.alerty;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Asks for the runtime permissions an alert needs (camera and microphone for the video, location,
 * contacts, phone state, notifications) and ends whatever the user answers.
 */
public class Permissions extends Activity {
	private static final int REQUEST_PERMISSIONS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ArrayList<String> wanted = new ArrayList<>();
		wanted.add(Manifest.permission.ACCESS_FINE_LOCATION);
		wanted.add(Manifest.permission.CAMERA);
		wanted.add(Manifest.permission.RECORD_AUDIO);
		wanted.add(Manifest.permission.READ_CONTACTS);
		wanted.add(Manifest.permission.READ_PHONE_STATE);
		if (Build.VERSION.SDK_INT >= 33)
			wanted.add(Manifest.permission.POST_NOTIFICATIONS);

		// Only ungranted permissions are requested; when none are missing there is nothing to ask,
		// so the activity ends at once without showing the system dialog.
		ArrayList<String> missing = new ArrayList<>();
		for (String p : wanted) {
			if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED)
				missing.add(p);
		}
		if (missing.isEmpty()) {
			setResult(RESULT_OK);
			finish();
		} else {
			ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		setResult(RESULT_OK);
		finish();
	}
}
