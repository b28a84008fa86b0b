package com.sytaren.alerty;

import android.app.Activity;
import android.os.Bundle;

import eu.alerty.enterprise.R;

/**
 * More about the app and its account types, from the personal info dialog's "Info" button.
 */
public class InfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout only; no extras are read.
		setContentView(R.layout.activity_info);
	}
}
