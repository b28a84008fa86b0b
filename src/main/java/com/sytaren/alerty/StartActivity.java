/*
 * Offers sign-in or account creation, each started for a result, and finishes with RESULT_OK once
 * one of them returns OK and a user id is stored.
 */
package com.sytaren.alerty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sytaren.alerty.comm.AlertySettingsMgr;

import eu.alerty.enterprise.R;

/**
 * First screen while nobody is signed in: sign in to an existing account or create one. Ends with
 * RESULT_OK once a user is stored.
 */
public class StartActivity extends Activity {
	private static final int REQUEST_SIGN_IN = 1;
	private static final int REQUEST_CREATE_ACCOUNT = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		findViewById(R.id.start_sign_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(StartActivity.this, SignInActivity.class), REQUEST_SIGN_IN);
			}
		});
		findViewById(R.id.start_create_account).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(StartActivity.this, CreateAccountActivity.class), REQUEST_CREATE_ACCOUNT);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both checks must pass: an OK from the sub-screen is not enough, a stored user id other
		// than -1 must exist too; otherwise this screen stays open for another try.
		if (resultCode == RESULT_OK && AlertySettingsMgr.getInstance(this).getUserID() != -1) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
