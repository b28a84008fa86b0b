/*
 * Shows and edits the user's account (name or email, PIN, phone number and full name), reading
 * from and writing back to the settingsMgr inherited from DialogActivity. Behaviour splits on app
 * type: personal users can edit the email, which is saved when they press the keyboard action,
 * while business users get a read-only name field, no verify button and a disabled phone field.
 * Verify stores the phone number, asks the server for a code with ConfirmPhoneAsyncTask and opens
 * SettingsVerifyActivity. Save stores the fields locally, shows the PDG_INFO_SENT dialog and sends
 * updateUser through the Retrofit service; either callback closes that dialog, and a confirmation
 * appears only on a successful response.
 */
package com.sytaren.alerty.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sytaren.alerty.AlertScreenPS;
import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.comm.AppConstants;
import com.sytaren.alerty.comm.DialogActivity;
import com.sytaren.alerty.comm.URIConstantsPS;
import com.peldevo.library.comm.HttpHelper;
import com.peldevo.library.utils.DialogTools;
import com.peldevo.library.utils.SysTools;
import com.peldevo.library.utils.ToastTools;
import com.peldevo.library.utils.ViewTools;

import eu.alerty.enterprise.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserSettingsActivity extends DialogActivity {
	private EditText etUserName = null;
	private EditText etPinCode = null;
	private EditText etPhoneNumber = null;
	private TextView verifyPhoneNumber = null;
	private TextView ETUserNameText;
	private EditText etFullName = null;
	private ProgressDialog progressDialog = null;
	private Handler handler = new Handler();
	/**
	 * The last number the user asked to verify, as typed.
	 */
	private String phoneNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_useraccount);

		ETUserNameText = (TextView) findViewById(R.id.ETUserNameText);

		etUserName = (EditText) findViewById(R.id.ETUserName);
		etPinCode = (EditText) findViewById(R.id.ETPinCode);
		etPhoneNumber = (EditText) findViewById(R.id.ETPhoneNumber);

		verifyPhoneNumber = (TextView) findViewById(R.id.s_user_settings_verify_phone_number_button);
		verifyPhoneNumber.setOnClickListener(click_listener);

		
		etFullName = (EditText) findViewById(R.id.ETFullName);

		// Personal accounts get their own label; every other type gets the business label and a
		// name field that cannot be focused or edited.
		if (settingsMgr.getAppType() == AppConstants.APP_TYPE_PERSONAL) {
		ETUserNameText.setText(getString(R.string.settings_useraccount_name_info_personal));
		} else {
			ETUserNameText.setText(getString(R.string.settings_useraccount_name_info_business));
			etUserName.setFocusable(false);
			etUserName.setEnabled(false);
			etUserName.clearFocus();
		}
		// Only personal users can change the email here: the editor action saves it at once and
		// reloads the form from settings.
		if (settingsMgr.getAppType() == AppConstants.APP_TYPE_PERSONAL) {
			etUserName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					String vId = v.getText().toString();
					ViewTools.doRemoveSoftInputFromView(UserSettingsActivity.this,
							v);
					// The email is stored before doReloadSettings, because the reload fills the
					// name field from getUserEmail for personal accounts.
					settingsMgr.setUserEmail(vId);
					doReloadSettings();
					// Returning true marks the editor action as handled.
					return true;
				}
				
			});
		}
		if (settingsMgr.getAppType() == AppConstants.APP_TYPE_BUSINESS) {
			verifyPhoneNumber.setVisibility(View.GONE);
			etPhoneNumber.setEnabled(false);
		}

		// Enable button when there is an input to be verified
		etPhoneNumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// The verify button is enabled only while the phone field holds at least one
				// character.
				boolean enable = (etPhoneNumber.getText().length() > 0);
				verifyPhoneNumber.setEnabled(enable);
			}
		});

		// doReloadSettings sets the phone text, which fires the watcher and can enable the button.
		doReloadSettings();
		// Runs after the reload so the verify button always starts disabled; it turns on only
		// after the user edits the phone field.
		verifyPhoneNumber.setEnabled(false);
	}
	
	private View.OnClickListener click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.s_user_settings_verify_phone_number_button) {
				phoneNumber = etPhoneNumber.getText().toString();
				
				// An empty number shows an error toast and starts neither the request nor the
				// verify screen.
				if(phoneNumber.length() == 0) {
					ToastTools.showShortToast(UserSettingsActivity.this, R.string.s_user_settings_verify_number_error);
				} else {
					// Stored before anything else, because SettingsVerifyActivity's tasks read the
					// phone number from AlertySettingsMgr rather than from this screen.
					AlertySettingsMgr.getInstance(UserSettingsActivity.this).setUserPhoneNumber(phoneNumber);
					// The code request runs in the background while the verify screen opens
					// straight away, without waiting for the server's reply.
					new ConfirmPhoneAsyncTask().execute(phoneNumber);
					startActivity(new Intent(UserSettingsActivity.this, SettingsVerifyActivity.class));
				}
			}

			
		
		}
	};
	
	private class ConfirmPhoneAsyncTask extends AsyncTask<String, Void, String> {
		/**
		 * Read when the task is constructed on the UI thread, not inside doInBackground.
		 */
		int userId = settingsMgr.getUserID();

		String language = SysTools.getCurrentLanguageCode();
		@Override
		protected String doInBackground(String... params) {

			String httpQuery = URIConstantsPS.ALERTY_URL + "/wss/confirmphone.php?id=" + userId
					+ "&lang=" + language + "&p=";

			// Encode phone number
			if (params.length > 0) {
				try {
					httpQuery += URLEncoder.encode(params[0], "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
			}

			Log.e("HTTP GET kuldes", httpQuery);

			return HttpHelper.getStringFromURL(httpQuery);
		}

		@Override
		protected void onPostExecute(String result) {
			
		}
	}

	public void onClickHead(View v) {
		finish();
	}

	public void onClickBtnSave(View v) {
		// The PIN is checked and saved only when PIN use is enabled; otherwise the PIN field is
		// ignored.
		if (settingsMgr.getIsPinEnabled()) {
			// PIN must have four characters
			if (etPinCode.getText().toString().length() != 4) {
				// Show error
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
				// Exactly four characters are required, so "123" or "12345" brings up this error.
				builder.setMessage(R.string.settings_useraccount_error)
						.setNeutralButton(android.R.string.ok, null).show();
				// Returning here saves nothing at all, including the phone number and full name.
				return;
			} else {
				settingsMgr.setUserPin(etPinCode.getText().toString());
			}
		}
		// Values are written locally before the server call, so they stay in settings even if the
		// request later fails.
		settingsMgr.setUserPhoneNumber(etPhoneNumber.getText().toString());
		settingsMgr.setString("usersettings_full_name", etFullName.getText().toString());
		// Setting Name change
		if (settingsMgr.getAppType() != AppConstants.APP_TYPE_BUSINESS) {
			settingsMgr.setUserEmail(etUserName.getText().toString());
			// Both branches show the progress dialog; only non-business users also store the email
			// and reload the form.
			showDialog(PDG_INFO_SENT);
			doReloadSettings();
		}
		else if (settingsMgr.getAppType() == AppConstants.APP_TYPE_BUSINESS) {
			showDialog(PDG_INFO_SENT);
		}
		
		// PIN and phone number are read back from settingsMgr, so the request carries the values
		// just stored, while the full name comes straight from the field.
		AlertScreenPS
		    .getAlertyService()
		    .updateUser(settingsMgr.getUserID(), etFullName.getText().toString(), settingsMgr.getUserPin(), settingsMgr.getUserPhoneNumber())
		    .enqueue(new Callback<Void>() {
			    @Override
			    public void onResponse(Call<Void> call, Response<Void> response) {
				    // The dialog is closed on every outcome; a non-successful HTTP status closes
				    // it without any message.
				    dismissDialog(PDG_INFO_SENT);
				    if (!response.isSuccessful()) {
					    return;
				    }
				    new AlertDialog.Builder(UserSettingsActivity.this)
				        .setTitle(UserSettingsActivity.this.getString(R.string.main_my_profile))
				        .setMessage(UserSettingsActivity.this.getString(R.string.settings_useraccount_saved))
				        .setPositiveButton(R.string.group_dialog_ok, null)
				        .show();
			    }

			    @Override
			    public void onFailure(Call<Void> call, Throwable t) {
				    dismissDialog(PDG_INFO_SENT);
			    }
		    });
	}

	/**
	 * Refills every field from settings; the PIN field and the no-PIN notice row are toggled on
	 * getIsPinEnabled so that exactly one of them is visible.
	 */
	private void doReloadSettings() {
		String userName = settingsMgr.getUserName();
		String userPhoneNumber = settingsMgr.getUserPhoneNumber();

		if (settingsMgr.getAppType() == AppConstants.APP_TYPE_PERSONAL) {
			etUserName.setText(settingsMgr.getUserEmail());
		} else {
			// A null user name is shown as an empty field.
			etUserName.setText((userName == null ? "" : userName));
		}
		etPinCode.setText(settingsMgr.getUserPin());
		findViewById(R.id.settings_table_row_no_pin).setVisibility(settingsMgr.getIsPinEnabled() ? View.GONE : View.VISIBLE);
		findViewById(R.id.ETPinCode).setVisibility(settingsMgr.getIsPinEnabled() ? View.VISIBLE : View.GONE);
		etPinCode.setEnabled(settingsMgr.getIsPinEnabled());
		etPhoneNumber.setText(userPhoneNumber);
		etFullName.setText(settingsMgr.getString("usersettings_full_name"));
	}

	@Override
	public Dialog getDgNameChangeFailed() {
		removeDialog(PDG_INFO_SENT);
		return DialogTools.getOkAlertDialog(this, null, getString(R.string.register_wrong_id), null);
	}

	@Override
	public Dialog getDgNameChangeSuccessful() {

		removeDialog(PDG_INFO_SENT);
		// Produces two lines, such as "ID: <user name>" followed by "<PIN label>: <PIN>".
		String message = String.format("%s: %s\n%s: %s", "ID", settingsMgr.getUserName(),
				getString(R.string.settings_useraccount_pin) , settingsMgr.getUserPin());

		AlertDialog lgeDialog = new AlertDialog.Builder(UserSettingsActivity.this).create();
		lgeDialog.setTitle(getText(R.string.register_successful_in_user_settings));
		lgeDialog.setMessage(message);

		// The Continue button has no action of its own; pressing it only closes the dialog.
		lgeDialog.setButton(this.getText(R.string.d_continue), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// Not cancelable, so the back key cannot dismiss it; only Continue closes it.
		lgeDialog.setCancelable(false);
		return lgeDialog;
	}
}
