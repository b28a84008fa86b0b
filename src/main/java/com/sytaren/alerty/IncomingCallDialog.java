/*
 * Shows an incoming video call, with answer and dismiss buttons. The call notification is cleared
 * first on every path. With the dismiss extra the call is declined and the screen closes without
 * showing anything. Otherwise the static instance is set, so showMissedCall can be called on the
 * shown dialog from outside, and onDestroy clears it only if it still points at this dialog.
 */
package com.sytaren.alerty;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.services.AlertyFirebaseMessagingService;

import eu.alerty.enterprise.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * An incoming video call from a contact (extras "message", "room", "token", "user", "name"):
 * answer opens the call, dismiss declines it. With extra "dismiss" (the notification's action) it
 * declines at once.
 */
public class IncomingCallDialog extends Activity {
	/**
	 * Null when no dialog is up; never set on the dismiss path.
	 */
	public static IncomingCallDialog instance;

	private TextView message;
	private View answer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(AlertyFirebaseMessagingService.NOTIFICATION_CALL_ID);
		if (getIntent().getBooleanExtra("dismiss", false)) {
			decline();
			// Returns before the layout and instance are set, so showMissedCall can never reach
			// this dialog.
			return;
		}
		setContentView(R.layout.activity_incoming_call);
		instance = this;

		message = (TextView) findViewById(R.id.incoming_call_message);
		String text = getIntent().getStringExtra("message");
		// Falls back to the caller's name when no message extra came.
		message.setText(text != null ? text : getIntent().getStringExtra("name"));

		answer = findViewById(R.id.incoming_call_answer);
		answer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent call = new Intent(IncomingCallDialog.this, ContactsVideoCall.class);
				call.putExtra("room", getIntent().getStringExtra("room"));
				call.putExtra("token", getIntent().getStringExtra("token"));
				call.putExtra("name", getIntent().getStringExtra("name"));
				startActivity(call);
				// Finishes after starting the call so the dialog does not stay behind it.
				finish();
			}
		});
		findViewById(R.id.incoming_call_dismiss).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				decline();
			}
		});
	}

	/**
	 * The caller hung up before we answered.
	 */
	public void showMissedCall() {
		// Posted to the UI thread because it changes views and may be called from another thread.
		runOnUiThread(new Runnable() {
			public void run() {
				// Keeps the dialog open as a missed-call notice but removes the answer button.
				message.setText(String.format(getString(R.string.incoming_call_missed), getIntent().getStringExtra("name")));
				answer.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Tells the server this user declines the call (the same call-off the caller's side uses).
	 */
	private void decline() {
		AlertySettingsMgr settingsMgr = AlertySettingsMgr.getInstance(this);
		// The result is ignored either way, and finish() does not wait for the request.
		AlertScreenPS.getAlertyService().cancelCall(settingsMgr.getUserName(), settingsMgr.getUserPhoneNumber()).enqueue(new Callback<Void>() {
			@Override
			public void onResponse(Call<Void> call, Response<Void> response) {
			}

			@Override
			public void onFailure(Call<Void> call, Throwable t) {
			}
		});
		finish();
	}

	@Override
	protected void onDestroy() {
		// Only the current dialog clears it, so a newer dialog's reference survives an older one's
		// onDestroy.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}
}
