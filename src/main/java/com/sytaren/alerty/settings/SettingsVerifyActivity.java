/*
 * Lets the user type the verification code sent to their stored phone number and check it with the
 * server's confirmphone endpoint, or ask the server to resend the code. Both buttons share one
 * click listener that dispatches on view id. Verify hides the keyboard, copies the typed code into
 * mParams and starts VerifyPhoneAsyncTask, which finishes the activity with RESULT_OK when the
 * reply starts with "1". Resend starts ConfirmPhoneAsyncTask, which sends the same query without
 * code and PIN and only logs once it completes.
 */
package com.sytaren.alerty.settings;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.comm.URIConstantsPS;
import com.peldevo.library.comm.HttpHelper;
import com.peldevo.library.utils.SysTools;
import com.peldevo.library.utils.ToastTools;
import com.peldevo.library.utils.ViewTools;

import eu.alerty.enterprise.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The caller can tell a verified number by RESULT_OK; leaving through the header or back button
 * keeps the activity's default result.
 */
public class SettingsVerifyActivity extends Activity  {

	private EditText mETVerificationCode = null;
	private String mVerificationCode;
	private TextView mResendButton = null;
	private TextView mVerifyButton = null;

	/**
	 * Set by Verify to the typed code and also handed to the resend task.
	 */
	private String mParams;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_verify);
		
		mETVerificationCode = (EditText) findViewById(R.id.ETVerificationCode);
		
		mResendButton = (TextView) findViewById(R.id.s_user_settings_verify_number_resend);
		mResendButton.setOnClickListener(click_listener);
		
		mVerifyButton = (TextView) findViewById(R.id.s_user_settings_verify_number_verify);
		mVerifyButton.setOnClickListener(click_listener);
		
	}


	/**
	 * Dispatches on view id, so both buttons share this one listener.
	 */
	private View.OnClickListener click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.s_user_settings_verify_number_resend) {
				// The toast appears as soon as the task is started, before any reply, so it only
				// says a request went out.
				new ConfirmPhoneAsyncTask().execute(mParams);				
				 ToastTools.showShortToast(SettingsVerifyActivity.this, R.string.settings_verify_number_resend_toast);
				
				
			} else if(v.getId() == R.id.s_user_settings_verify_number_verify) {
				ViewTools.doRemoveSoftInputFromView(SettingsVerifyActivity.this, mETVerificationCode);
				// The code is read after the keyboard is dismissed, and whatever text is there is
				// sent, including an empty string.
				mVerificationCode = mETVerificationCode.getText().toString();
				mParams =  mVerificationCode;
				new VerifyPhoneAsyncTask().execute(mParams);
			}

		}
	};
	
	public void onClickHead(View v) {
		finish();
	}
	
	private class VerifyPhoneAsyncTask extends AsyncTask<String, Void, String> {
		/**
		 * These field initializers run when the task is constructed on the UI thread, so user ID,
		 * language and phone number are read at click time, not inside doInBackground.
		 */
		int userId = AlertySettingsMgr.getInstance(SettingsVerifyActivity.this).getUserID();

		String language = SysTools.getCurrentLanguageCode();
		String phoneNumber = AlertySettingsMgr.getInstance(SettingsVerifyActivity.this).getUserPhoneNumber();
		@Override
		protected String doInBackground(String... params) {

			// Builds a query of the form ALERTY_URL +
			// "/wss/confirmphone.php?id=42&lang=en&p=<phone>&code=<code>&pin=<PIN>", with each
			// user value URL-encoded.
			String httpQuery = URIConstantsPS.ALERTY_URL + "/wss/confirmphone.php?id=" + userId
					+ "&lang=" + language + "&p=";

			// Encode phone number
			try {
				// URLEncoder turns "+" into "%2B" and spaces into "+"; UTF-8 is a charset every
				// Java platform must support, so the empty catch blocks are not expected to run.
				httpQuery += URLEncoder.encode(phoneNumber, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			
			// Generate code query
			// Encode code
			httpQuery += "&code=";
			try {
				httpQuery += URLEncoder.encode(params[0], "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			
			// Encode PIN
			httpQuery += "&pin=";
			try {
				httpQuery += URLEncoder.encode(AlertySettingsMgr.getInstance(SettingsVerifyActivity.this).getUserPin(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			// Keep the PIN out of the log
			Log.e("HTTP GET kuldes", httpQuery.replaceAll("&pin=[^&]*", "&pin=***"));

			return HttpHelper.getStringFromURL(httpQuery);
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty reply counts as a failure; otherwise only a first character of "1" is
			// accepted, so "1" or "1ok" passes and "0" or "error" fails.
			if (result.length() >= 1) {
				if (result.substring(0, 1).contentEquals("1")) {
					Log.e("valasz", result);
					ToastTools.showShortToast(SettingsVerifyActivity.this,
							R.string.settings_verify_number_verify_toast_accepted);
					
					// The result has to be set before finish() so the calling activity receives
					// RESULT_OK.
					SettingsVerifyActivity.this.setResult(RESULT_OK);
					
					SettingsVerifyActivity.this.finish();

				} else {
					ToastTools.showShortToast(SettingsVerifyActivity.this,
							R.string.settings_verify_number_verify_toast_failed);
				}
			} else {
				ToastTools.showShortToast(SettingsVerifyActivity.this,
						R.string.settings_verify_number_verify_toast_failed);
			}
		}
	}

	private class ConfirmPhoneAsyncTask extends AsyncTask<String, Void, String> {
		int userId = AlertySettingsMgr.getInstance(SettingsVerifyActivity.this).getUserID();

		String language = SysTools.getCurrentLanguageCode();
		String phoneNumber = AlertySettingsMgr.getInstance(SettingsVerifyActivity.this).getUserPhoneNumber();
		@Override
		protected String doInBackground(String... params) {

			// Same query as the verify task, but it stops after the encoded phone number, so the
			// server gets no code and no PIN.
			String httpQuery = URIConstantsPS.ALERTY_URL + "/wss/confirmphone.php?id=" + userId
					+ "&lang=" + language + "&p=";

			// Encode phone number
			try {
				httpQuery += URLEncoder.encode(phoneNumber, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}


			Log.e("HTTP GET kuldes", httpQuery);

			return HttpHelper.getStringFromURL(httpQuery);
		}

		@Override
		protected void onPostExecute(String result) {

			// Logged whatever the reply holds; the result string is not inspected.
			Log.e("HTTP GET kuldes", "Siker!");
		}
	}
}
