/*
 * Runs a three-page sign-up wizard held in a ViewFlipper. Page 0 takes an email and password and
 * registers them with the portal on a worker thread; a SynchronThread then reports back through
 * syncHandler, which moves the wizard to page 1. Page 1 takes a user name, a four-digit PIN and an
 * alert contact, picked from the phone's contacts and invited through a web service; page 2
 * verifies the user's own phone number. Registration first needs READ_PHONE_STATE, so the
 * credentials are parked in pendingEmail and pendingPassword while the permission is requested.
 * Every successful path ends by starting the Permissions activity, and its result finishes this
 * activity with RESULT_OK.
 */
package com.sytaren.alerty;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.comm.AppConstants;
import com.sytaren.alerty.comm.DialogActivity;
import com.sytaren.alerty.comm.SynchronThread;
import com.sytaren.alerty.comm.URIConstantsPS;
import com.sytaren.alerty.database.DatabaseManager;
import com.sytaren.alerty.settings.Contact;
import com.sytaren.alerty.settings.SettingsVerifyActivity;
import com.peldevo.library.comm.HttpHelper;
import com.peldevo.library.contactaccessors.ContactAccessor;
import com.peldevo.library.utils.DialogTools;
import com.peldevo.library.utils.SysTools;
import com.peldevo.library.utils.ToastTools;

import eu.alerty.enterprise.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;

import org.apache.http.message.BasicNameValuePair;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateAccountActivity extends DialogActivity   {

	/**
	 * Request codes that tell results apart in onActivityResult and onRequestPermissionsResult, so
	 * each value must stay unique.
	 */
	protected static final int ACTION_PICKPHONE = 1;
	protected static final int ACTION_VERIFYNUMBER = 2;
	protected static final int REQUEST_PERMISSIONS = 3;
	private static final int REQUEST_PERMISSION_PHONE_STATE = 4;

	private AlertySettingsMgr settingsMgr	= null;
	private Handler			  mainHandler	= null;
	
	private ProgressDialog progressDialog 		= null;

	private DatabaseManager dbManager		= null;
	/**
	 * Cached portal user id, which is refreshed after sync and sent in the invitation URL; -1
	 * means no account yet.
	 */
	private int 			userId		= -1;
	/**
	 * Credentials held only while the phone-state permission dialog is open, so registration can
	 * resume in onRequestPermissionsResult.
	 */
	private String			pendingEmail	= null;
	private String			pendingPassword	= null;
	
	private ViewFlipper wizard_flipper;
    private EditText wizard_email;
    private EditText wizard_password;
    private EditText wizard_password_again;
    private View wizard_next_1;
    private EditText wizard_username;
    private EditText wizard_pincode;
    private View wizard_next_2;
    private TextView wizard_contact;
    private EditText wizard_phoneNumber;
    private TextView wizard_phoneNumber_verify;
    
    /**
     * Supplies the contact picker intent and the cursor column names that doEvalPhone reads.
     */
    private ContactAccessor mContactAccessor = ContactAccessor.getInstance();

    /**
     * A single listener serves the two next buttons, the contact label and the verify button, and
     * branches on the view id.
     */
    private View.OnClickListener click_listener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            if (v.getId() == R.id.Wizard_next_1) {
            	
            	String email = wizard_email.getText().toString();
            	String error = null;
            	// The checks run in order and each one overwrites error, so only the last failing
            	// check is shown; a bad email together with mismatched passwords reports the
            	// mismatch.
            	if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
            		error = getString(R.string.wizard_signup_error_email);
            	
            	String pass = wizard_password.getText().toString();
            	String pass2 = wizard_password_again.getText().toString();
            	
            	if(pass.length() == 0 || pass2.length() == 0) {
            		error = getString(R.string.wizard_signup_error_no_password);
            	}
            	
            	if(pass.contentEquals(pass2) == false) {
            		error = getString(R.string.wizard_signup_error_password);
            	}
            	
            	if(error != null) {
            		AlertDialog diag = DialogTools.getOkAlertDialog(CreateAccountActivity.this,null,error,null);
            		diag.show();
            		return;
            	}
            	// The app type is stored before the request is sent, so it remains set even if
            	// registration fails.
            	settingsMgr.setAppType(AppConstants.APP_TYPE_PERSONAL);
            	
            	// creates the user account on the portal
            	startUserRegistration(email, pass);
            	
            } else if (v.getId() == R.id.Wizard_next_2) {
            	
            	String username = wizard_username.getText().toString();
            	String pin = wizard_pincode.getText().toString();
            	
            	if(username.length() == 0) {
            		AlertDialog diag = DialogTools.getOkAlertDialog(CreateAccountActivity.this,null,getString(R.string.wizard_signup_error_no_username),null);
            		diag.show();
            		return;
            	}
            	// The PIN must be exactly four characters and all digits; "123" and "12a4" are
            	// both rejected.
            	if(pin.length()!=4 || pin.matches("\\d+") == false) {
            		AlertDialog diag = DialogTools.getOkAlertDialog(CreateAccountActivity.this,null,getString(R.string.wizard_signup_error_wrong_pin),null);
            		diag.show();
            		return;
            	}
            	// While the label still shows the placeholder text, no contact has been invited
            	// yet; doStoreHandleResponseFromWS or syncHandler replace it.
            	if(wizard_contact.getText().equals(getString(R.string.create_account_add_contact))) {
            		AlertDialog diag = DialogTools.getOkAlertDialog(CreateAccountActivity.this,null,getString(R.string.wizard_signup_error_no_contact),null);
            		diag.show();
            		return;
            	}

				settingsMgr.setUserName(username);
            	settingsMgr.setUserPin(pin);

				// The callbacks are empty, so the wizard moves on whether or not the portal
				// accepted the update.
				AlertScreenPS.getAlertyService().updateUser(settingsMgr.getUserID(),
                        settingsMgr.getUserName(),settingsMgr.getUserPin(),
                        settingsMgr.getUserPhoneNumber()).enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {

                    }
                }); // pushes the user details to the portal

				// When a phone number is already stored, page 2 is skipped and the Permissions
				// activity runs next; its result finishes this activity.
				if(settingsMgr.getUserPhoneNumber() != null && settingsMgr.getUserPhoneNumber().length()>0) {

					Intent intent = new Intent(CreateAccountActivity.this, Permissions.class);
					CreateAccountActivity.this.startActivityForResult(intent, REQUEST_PERMISSIONS);

				} else {
					wizard_flipper.showNext();
					updateHeader();
				}

            } else if (v.getId() == R.id.Wizard_contact) {
            
				// The name is saved before the picker opens because doSendInvitationNotice puts it
				// in the invitation URL.
				String username = wizard_username.getText().toString();
				if (username.length() > 0)
					settingsMgr.setUserName(username);
            	// The picker opens only while the placeholder is shown; once a contact is set,
            	// tapping the label again does nothing.
            	if(wizard_contact.getText().equals(getString(R.string.create_account_add_contact))) {
            		CreateAccountActivity.this.startActivityForResult(mContactAccessor.getPhonePickerIntent(),ACTION_PICKPHONE);
            	}
            } else
            if (v.getId() == R.id.wizard_phone_number_verify) {
            	String input = wizard_phoneNumber.getText().toString();
            	// The input is stored before it is checked, so even an empty or rejected value
            	// overwrites the saved number.
            	settingsMgr.setUserPhoneNumber(input);
            	if (input.length() == 0) {
            		ToastTools.showShortToast(CreateAccountActivity.this,
            				          R.string.s_user_settings_verify_number_error);
            	}
            	else {
            		// and start with verifying the phone number now
            		boolean phoneOK = false;
            		// Only the international prefixes are checked: "0044…" and "+44…" pass, while
            		// "0711…" brings up the invalid-number alert.
            		if (input.startsWith("00")) 
            			phoneOK = true;            		
            		if (input.startsWith("+")) 
            			phoneOK = true;
            		
            		if (phoneOK == false) 
            			doAlertInvalidPhoneNum();
            		else {
            			
            			// The second argument is the force flag; the task resends with "1" if the
            			// server reports the number as already in use.
            			new VerifyPhoneNumberAsyncTask().execute(input,"0");
            			
            		}
            	}
            		
            }
        }
    };

	//----------------------------------------------------------------------------
	/* Process after user registration 
	 */
	private Handler syncHandler = new Handler() {
		// The handler is created during field initialisation on the main thread, so this runs
		// there; only what == -1 counts as success, and any other value is ignored.
		public void handleMessage(Message message) {
			
			if (message.what == -1) {
				// Success: move to next page
				removeDialog(PDG_INFO_SENT);
				// The first stored contact, if any, fills the label so page 1 does not ask for a
				// new pick.
				Contact[] c = dbManager.getAllContacts();
				if ((c != null) && (c.length > 0))
					wizard_contact.setText(c[0].getName());
				
				// Sync may have set the id, so it is re-read here for use in the invitation URL.
				userId = settingsMgr.getUserID();
				
				 wizard_flipper.showNext();
	            	updateHeader();
			}
			}
    };
    
    //----------------------------------------------------------------------------
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);
        settingsMgr     = AlertySettingsMgr.getInstance(this);
		dbManager   = ((AlertyApplication)this.getApplicationContext()).getDbManager();
		userId          = settingsMgr.getUserID();
		mainHandler     = new Handler();

        wizard_flipper      = (ViewFlipper)findViewById(R.id.WizardFlipper);
        wizard_email        = (EditText)   findViewById(R.id.WizardEmail);
        wizard_password     = (EditText)   findViewById(R.id.WizardPassword);
        wizard_password_again = (EditText) findViewById(R.id.WizardPasswordAgain);
        wizard_next_1       =              findViewById(R.id.Wizard_next_1);
        wizard_username     = (EditText)   findViewById(R.id.WizardUserName);
        wizard_pincode      = (EditText)   findViewById(R.id.WizardPinCode);
        wizard_next_2       =              findViewById(R.id.Wizard_next_2);
        wizard_contact      = (TextView)   findViewById(R.id.Wizard_contact);
        wizard_phoneNumber       = (EditText)   findViewById(R.id.ETWizardPhoneNumber);
        wizard_phoneNumber_verify       = (TextView)   findViewById(R.id.wizard_phone_number_verify);
        
        wizard_next_1.setOnClickListener(click_listener);
        wizard_next_2.setOnClickListener(click_listener);
        wizard_contact.setOnClickListener(click_listener);
        wizard_phoneNumber_verify.setOnClickListener(click_listener);
                
        // When the launching intent carries username and password extras, registration starts at
        // once with them, and the name extra pre-fills page 1.
        Intent data = getIntent();
        String username   = data.getStringExtra("username");
        String password   = data.getStringExtra("password");
        String name       = data.getStringExtra("name");
        if (username != null && password != null) {

            settingsMgr.setAppType(AppConstants.APP_TYPE_PERSONAL);
            startUserRegistration(username, password);
            wizard_username.setText(name);
        }
            
        // The note is HTML whose links setTextViewHTML makes tappable.
        setTextViewHTML((TextView)findViewById(R.id.create_account_note), getString(R.string.create_account_note));
        
        updateHeader();
    }

    // --------------------------------------------------------------------------------
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        // Puts a ClickableSpan over the same range with the same flags, and removes the URLSpan,
        // so a tap opens the URL through ACTION_VIEW.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                // open the link in a viewer
            	Intent intent = new Intent(Intent.ACTION_VIEW);
            	intent.setData(Uri.parse(span.getURL()));
            	startActivity(intent);
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    // --------------------------------------------------------------------------------
    protected void setTextViewHTML(TextView text, String html)
    {
        // Every URLSpan in the parsed text is rewritten; LinkMovementMethod is needed for taps to
        // reach the spans at all.
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    // --------------------------------------------------------------------------------
	private void startUserRegistration(final String email, final String password) {

		// Without the permission this only parks the credentials and asks for it;
		// onRequestPermissionsResult calls this method again afterwards.
		if (ContextCompat.checkSelfPermission(CreateAccountActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			pendingEmail = email;
			pendingPassword = password;
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSION_PHONE_STATE);
		} else {
			// The progress dialog is shown on the calling UI thread before the worker starts, and
			// the worker removes it when done.
			showDialog(PDG_INFO_SENT);
			new Thread() {
				public void run() {

					// Create user account; the password goes in the POST body, out of the URL
					String createAccount = String.format(
							URIConstantsPS.ALERTY_URL + "/ws/createaccount.php?imei=%s&email=%s",
							AlertyApplication.getIMEI(),
							HttpHelper.getUtf8Encoded(email));
					// The password goes as a POST pair while email and IMEI are in the query, with
					// the email UTF-8 encoded.
					String user = HttpHelper.getStringFromURL(createAccount, true,
							Collections.singletonList(new BasicNameValuePair("pass", password)));

					Log.v("startUserRegistration", "Result string: " + user);

					// a missing or non-numeric response counts as failure
					int result = 1;
					if (user != null) {
						try {
							// The response is trimmed, so "0\n" parses as 0; 0 and -1 mean
							// success, and null or text such as "abc" stays at the failure value
							// 1.
							result = Integer.parseInt(user.trim());
						} catch (NumberFormatException e) {
							result = 1;
						}
					}
					if ((result == 0) || (result == -1)) {
						// SUCCESSFUL, immediately sign in with this account
						settingsMgr.setUserEmail(email);
						settingsMgr.setUserPassword(password);
						settingsMgr.setHasValidSubscription(true);

						runSynchronThread();
					} else
						runOnUiThread(new Runnable() {
							public void run() {
								// Failed to create account
								String mess = getString(R.string.wizard_signup_error_signup);
								AlertDialog diag = DialogTools.getOkAlertDialog(
										CreateAccountActivity.this, null, mess, null);
								diag.show();
							}
						});
					// Reached after both outcomes, so the dialog is removed either way.
					removeDialog(PDG_INFO_SENT);
				}
			}.start();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode == REQUEST_PERMISSION_PHONE_STATE) {
			// The IMEI is refreshed once the dialog closes, then registration retries with the
			// parked credentials or, if none were parked, with the page 0 fields.
			if(getApplicationContext() instanceof AlertyApplication)
				((AlertyApplication)getApplicationContext()).updateIMEI();
			startUserRegistration(pendingEmail != null ? pendingEmail : wizard_email.getText().toString(),
					pendingPassword != null ? pendingPassword : wizard_password.getText().toString());
		}
	}

	//----------------------------------------------------------------------------------
	protected void runSynchronThread() {
		// Passing syncHandler lets sync completion drive the move to page 1.
		new SynchronThread(CreateAccountActivity.this,
                           null,null,
                           false, // do not force synchronisation here
                           syncHandler).start();		
	}
	
	//--------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri contactData;
		switch (requestCode) {
		case ACTION_PICKPHONE:
			if (resultCode == Activity.RESULT_OK) {
				// Evaluate the phone number, and name
				contactData = data.getData();
				// Only the first row of the picked contact is read, and doEvalPhone takes the
				// number and name from it.
				Cursor c = managedQuery(contactData, null, null, null, null);
				if (c.moveToFirst()) {
					doEvalPhone(c);
				}
			}
			break;
		// A successful verification leads on to the Permissions activity.
		case ACTION_VERIFYNUMBER:
			if (resultCode == Activity.RESULT_OK) 
			{
				startActivityForResult(new Intent(this, Permissions.class), REQUEST_PERMISSIONS);
			}
			break;

		// Any result from Permissions, even a cancel, finishes the wizard with RESULT_OK.
		case REQUEST_PERMISSIONS:
			setResult(Activity.RESULT_OK);
			finish();
			break;
		}
	}

	
	//----------------------------------------------------------------------------
	public void doEvalPhone(Cursor c) {
		// Spaces are stripped before the prefix check and the duplicate test, so "+44 20 79" is
		// handled as "+442079".
		String number = c.getString(c.getColumnIndex(mContactAccessor.getPhoneNumberString()));
		String name   = c.getString(c.getColumnIndex(mContactAccessor.getContactDisplayNameString()));
		if (number != null) {
			 // take the value of the phone numer
			number = number.replace(" ", "");
			if ((!number.startsWith("00")) && (!number.startsWith("+"))) {
				doAlertInvalidPhoneNum();
			}
			else {
				// Is there already another entry in the contact system with that number?
				if (isContactAlreadyOnList(number) == true) {
					// A number already stored is not invited again.
					doAlertContactAlreadyOnList();
				}
				else {			
					// store the name and number on the webservice as an alert contact
					doSendInvitationNotice(number, name);					   
				}
			}
		}
		else {
			// A picked contact without a number gets a plain OK dialog and nothing is stored.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Your contact has no phone number set")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
           		    public void onClick(DialogInterface dialog, int id) {
           		          // do nothing just close the message 
           		          dialog.cancel();
           		    }
			});
			AlertDialog alert = builder.create();
			alert.show(); 
        }
	}

	//---------------------------------------------------------------------------------
	public boolean isContactAlreadyOnList(String p) {
		// query the list of db entries for that number
		Contact[] c = dbManager.getAllContacts();
		// The match is an exact string comparison with stored phones, so the same number written
		// in another format is not found; with no contacts the result is false.
		if (c != null) {
			for (Contact cn : c) {
				if (p.equals(cn.getPhone()))
					return true;
			}
		}
		return false;
	}
    
	//---------------------------------------------------------------
	public void doSendInvitationNotice(final String contactPhone, final String contactName) {
		// Any earlier progress dialog is dismissed so that only one is ever shown.
		if (progressDialog != null && progressDialog.isShowing()) {
        	progressDialog.dismiss();
        }

		progressDialog = ProgressDialog.show(CreateAccountActivity.this, "", getString(R.string.s_set_please_wait_while), true);
        // network methods must be performed off the main thread
        new Thread() {
        	public void run() {
        		String _contactPhone  = HttpHelper.getUtf8Encoded(contactPhone);
        		String _contactName   = HttpHelper.getUtf8Encoded(contactName);
        		String _userName      = HttpHelper.getUtf8Encoded(settingsMgr.getUserName());
        		Contact[] c = dbManager.getAllContacts();
            	// c carries the current contact count, so the first invitation sends c=0; all text
            	// values are UTF-8 encoded.
            	String url = String.format(URIConstantsPS.ALERTY_URL + "/ws/sendinvitation.php?c=%d&p=%s&userid=%d&u=%s&n=%s&lang=%s",
            			         (c == null ? 0 : c.length),    // the count of contacts in there
            			         _contactPhone,
                                 userId,
	            	 		     _userName,
	            	 		     _contactName,
	            	 		     SysTools.getCurrentLanguageCode());
            	
            	
        		// A null response is passed on as "", which the handler reports as an invalid
        		// number.
        		String responseStr = HttpHelper.getStringFromURL(url);
        		if (responseStr != null) {
        			doStoreHandleResponseFromWS(responseStr, contactName, contactPhone);
	        	} else {
        			doStoreHandleResponseFromWS("", contactName, contactPhone);
	        	}
        	}
        }.start();
		
	}
	
	//----------------------------------------------------------------------------------------------
	private void doStoreHandleResponseFromWS(final String _responseStr,
			                                 final String _contactName,
			                                 final String _contactPhone) {
		// parse up the first char
		final String _firstChar = _responseStr.length() > 0 ? _responseStr.substring(0, 1) : "";
		
		// The processing continues in the handler queue, the execution in the main thread
		mainHandler.post(new Runnable() {
			public void run() {
				// This is posted to mainHandler because it is called from the worker thread and
				// touches views and the dialog. Only the first character decides the result: a
				// response starting with "0" stores the contact, and anything else, including
				// empty, raises the alert.
				progressDialog.cancel();
				if (!TextUtils.isEmpty(_responseStr)) {
					if (_firstChar.equals("0")) {
						// 0 means that a valid entry has been sent out
						// store locally
						Contact c = new Contact();
						c.setName(_contactName);
						c.setPhone(_contactPhone);
						c.setType(0);
						dbManager.addContact(c);
						// Besides the contact row, the number is also added as a group entry, and
						// the label then shows the invited name.
						dbManager.addGroupEntry("2", "" + _contactPhone, "0");

						wizard_contact.setText(_contactName);						
					}
					else
						doAlertInvalidPhoneNum();
				} 
				else {
					doAlertInvalidPhoneNum();
				}
			}
		});		
	}
	
	//----------------------------------------------------------------------------
	private void doAlertContactAlreadyOnList() {
		AlertDialog diag = DialogTools.getOkAlertDialog(CreateAccountActivity.this,null,getString(R.string.s_settings_contact_exists),null);
		diag.show();
	}

	//----------------------------------------------------------------------------
	private void doAlertInvalidPhoneNum() {
		AlertDialog diag = DialogTools.getOkAlertDialog(CreateAccountActivity.this,null,getString(R.string.s_settings_contact_invalid),null);
		diag.show();
	}

	//==========================================================================
	public void onClickHead(View caller) {
    	// On page 2 this steps back to page 1; on pages 0 and 1 it clears the PIN, resets the user
    	// id to -1 and closes the wizard.
    	if(wizard_flipper.getDisplayedChild() == 2) {
    		wizard_flipper.showPrevious();
    		updateHeader();
    	} else{
    	 settingsMgr.setUserPin("");
         settingsMgr.setUserID(-1);
    	finish();}
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back follows the same rules as the header tap and consumes the event; other keys return
		// false and are left unhandled here.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			    if(wizard_flipper.getDisplayedChild() == 2) {
		    		wizard_flipper.showPrevious();
		    		updateHeader();
		    	}
		    	else{
		    	 settingsMgr.setUserPin("");
		         settingsMgr.setUserID(-1);
		    	finish();}
			return true;
		}
		return false;
	}
    
    /**
     * Sets the title for the current page index, so it must be called after every flip.
     */
    private void updateHeader() {
    	TextView text = (TextView)findViewById(R.id.WizardHeader);
    	switch(wizard_flipper.getDisplayedChild()) {
    	case 0:
    		text.setText(getString(R.string.register_signup));
    		break;
    	case 1:
    		text.setText(getString(R.string.settings));
    		break;
    	case 2:
    		text.setText(getString(R.string.settings_useraccount_verify_phone_number));
    		break;
    	}
    }

	@Override
	public Dialog getDgNameChangeFailed() {
		// No dialog is supplied for this case in the wizard.
		return null;
	}

	@Override
	public Dialog getDgNameChangeSuccessful() {
		return null;
	}

    //===========================================================================
	private class VerifyPhoneNumberAsyncTask extends AsyncTask<String, Void, String> {

		/**
		 * The user id and language are read when the task is created on the UI thread, not when it
		 * runs.
		 */
		int userId = settingsMgr.getUserID();
		String lang = SysTools.getCurrentLanguageCode();
		
		protected String doInBackground(String... phoneKey) {

			// For input "+4412" with force "0", the tail of the URL becomes p=%2B4412&force=0.
			String url = URIConstantsPS.ALERTY_URL + "/wss/confirmphone.php?id=" + userId +"&lang=" + lang + "&p=";
			// encode the passed phonekey in utf8
			String r = "";
			if (phoneKey.length > 0) {
				try {
					r = URLEncoder.encode(phoneKey[0], "UTF-8");
					r += "&force=";
					r += URLEncoder.encode(phoneKey[1], "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// do nothing
				}
			}

			url += r;			
			Log.e("HTTP GET kuldes", url);
			return HttpHelper.getStringFromURL(url);
			

		}
		
		protected void onPostExecute(String result) {
			// A reply of "1" means the number is already in use, and proceeding resends it with
			// force "1"; any other reply, null included, opens the verification screen.
			if( result!=null && result.trim().contentEquals("1"))
			{
				new AlertDialog.Builder(CreateAccountActivity.this)
			    .setTitle("Attention")
			    .setMessage(getString(R.string.register_phone_already_used))
			    .setPositiveButton(getString(R.string.register_proceed), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			        	new VerifyPhoneNumberAsyncTask().execute(wizard_phoneNumber.getText().toString(),"1");
			        }
			     })
			    .setNegativeButton(getString(R.string.cancel), null).show();
			}
			else
			{
				//start verification activity
				Intent intent = new Intent(CreateAccountActivity.this, SettingsVerifyActivity.class);
				// Its RESULT_OK leads to Permissions through the ACTION_VERIFYNUMBER case.
				CreateAccountActivity.this.startActivityForResult(intent, CreateAccountActivity.ACTION_VERIFYNUMBER);
			}
		}
		}
}
