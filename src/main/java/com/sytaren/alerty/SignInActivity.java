package com.sytaren.alerty;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.sytaren.alerty.comm.AppConstants;
import com.sytaren.alerty.comm.DialogActivity;
import com.sytaren.alerty.comm.SynchronThread;
import com.peldevo.library.utils.DialogTools;

import eu.alerty.enterprise.R;

/**
 * Sign-in: a personal account by e-mail and PIN (LoginThread), or a business device by company id
 * and PIN (RegistrationThread). The server's "registration ok" runs the first sync, and the end of
 * that sync finishes this screen with RESULT_OK.
 */
public class SignInActivity extends DialogActivity {
	private EditText name;
	private EditText pin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);

		name = (EditText) findViewById(R.id.sign_in_name);
		pin = (EditText) findViewById(R.id.sign_in_pin);
		name.setText(settingsMgr.getLastUserName());

		findViewById(R.id.sign_in_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!readInput())
					return;
				settingsMgr.setAppType(AppConstants.APP_TYPE_PERSONAL);
				settingsMgr.setUserEmail(name.getText().toString());
				showDialog(PDG_INFO_SENT);
				runLoginThread(synchronHandler, name.getText().toString(), pin.getText().toString());
			}
		});
		findViewById(R.id.sign_in_business).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!readInput())
					return;
				showDialog(PDG_INFO_SENT);
				runRegistrationThread(synchronHandler, name.getText().toString(), AlertyApplication.getIMEI(), pin.getText().toString());
			}
		});
	}

	/**
	 * Both fields are needed and the PIN has 4 digits; the PIN is stored, the sync sends it.
	 */
	private boolean readInput() {
		if (name.getText().length() == 0) {
			DialogTools.getOkAlertDialog(this, null, getString(R.string.wizard_signup_error_no_username), null).show();
			return false;
		}
		if (pin.getText().length() != 4) {
			DialogTools.getOkAlertDialog(this, null, getString(R.string.wizard_signup_error_wrong_pin), null).show();
			return false;
		}
		settingsMgr.setLastUserName(name.getText().toString());
		settingsMgr.setUserPin(pin.getText().toString());
		return true;
	}

	public void runSynchronThread() {
		new SynchronThread(this, null, null, false, synchronHandler).start();
	}

	@Override
	public void doRegistrationError(final int errorCode) {
		removeDialog(PDG_INFO_SENT);
		settingsMgr.setUserPin("");
		DialogTools.getOkAlertDialog(this, getString(R.string.wizard_login_head),
				getString(errorCode == AppConstants.REG_ERR_UNKNOWN_ID ? R.string.register_business_unknown_id
						: errorCode == AppConstants.REG_ERR_NO_ANSWER ? R.string.register_no_answer : R.string.register_wrong_id), null).show();
	}

	/**
	 * Called by SynchronThread (on its own thread) when the first sync has ended.
	 */
	@Override
	public void doRegistrationSuccessful() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				removeDialog(PDG_INFO_SENT);
				if (settingsMgr.getUserID() > 0) {
					setResult(RESULT_OK);
					finish();
				}
			}
		});
	}

	@Override
	public Dialog getDgNameChangeSuccessful() {
		return null;
	}

	@Override
	public Dialog getDgNameChangeFailed() {
		return null;
	}
}
