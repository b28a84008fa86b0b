/*
 * Serves as a base activity that turns numeric dialog ids into built dialogs through showDialog
 * and onCreateDialog, and that starts the login and registration worker threads, giving each one
 * this activity and a caller's Handler. The static flags isAlerted and isRegistering are shared by
 * every instance. doShowRegistrationErrorDialog uses isAlerted so that only one registration error
 * dialog is shown until its OK button clears the flag. onCreate must run before the
 * DG_ALERTY_ACTIVE dialog is built or a registration is started, because both read settingsMgr.
 * Subclasses supply the two name-change dialogs.
 */
package com.sytaren.alerty.comm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.sytaren.alerty.InfoActivity;
import com.peldevo.library.utils.DialogTools;
import com.peldevo.library.utils.YWLog;

import eu.alerty.enterprise.R;

abstract public class DialogActivity extends AppCompatActivity
{
	
	public static final int DG_NO_PROV_ENABLED = 0;
	public static final int DG_REG_ERROR = 1;
	public static final int DG_REG_SHOW = 3;
	public static final int DG_ALERTY_ACTIVE = 5;	
	public static final int PDG_INFO_SENT = 6;
	public static final int DG_NAME_CHANGE_SUCCESSFUL = 7;
	public static final int DG_NAME_CHANGE_FAILED = 8;
	public static final int DG_SETTINGS_SAVED = 9;
	public static final int DG_PERSONAL_INFO = 10;	
	
	/**
	 * These are static, so every DialogActivity in the process sees the same values;
	 * doShowRegistrationErrorDialog sets isAlerted and clears isRegistering.
	 */
	protected static boolean isAlerted = false;
	protected static boolean isRegistering = false;
	
	private AlertDialog loginAlertDialog;
	
	private boolean login = false;
	
	protected AlertySettingsMgr settingsMgr = null;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that runs onCreate.
	 */
	protected Handler synchronHandler = null;
	
	/**
	 * At most one thread of each kind is referenced at a time; starting a new one first interrupts
	 * the old one if it is still alive.
	 */
	private Thread loginThread = null;	
	private Thread registrationThread = null;
	
	
	/**
	 * Method : OnCreate
	 */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		synchronHandler = new Handler();
				
		// The DG_ALERTY_ACTIVE dialog and runRegistrationThread both read settingsMgr, so they
		// need onCreate to have run first.
		settingsMgr = AlertySettingsMgr.getInstance(getApplicationContext());		
	}
	
	/**
	 * The platform calls this only the first time an id is shown and reuses the dialog afterwards,
	 * so the DG_ALERTY_ACTIVE text is fixed by the app type at first display.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		switch (id)
		{
		case DG_NO_PROV_ENABLED:
			return getDGProviderEnabled();
		case DG_REG_ERROR:
			return getDGRegistrationError();
		case DG_NAME_CHANGE_SUCCESSFUL:
			return getDgNameChangeSuccessful();
		case DG_NAME_CHANGE_FAILED:
			return getDgNameChangeFailed();
		case DG_SETTINGS_SAVED:
			return DialogTools.getOkAlertDialog(this, null, getString(R.string.s_usersettings_settings_saved), null);
		case DG_PERSONAL_INFO:
			return getPersonalInfoDialog();
				
		case PDG_INFO_SENT:
			return DialogTools.getProgressDialog(this, getString(R.string.wizard_signup_please_wait), null);
			
		case DG_ALERTY_ACTIVE:
			return DialogTools.getOkAlertDialog(this, null, 
					getString(settingsMgr.getAppType() == AppConstants.APP_TYPE_PERSONAL ? R.string.s_alert_emergency_msg_sent : R.string.s_alert_emergency_msg_sent_biz), null);
			
		default:
			break;
		}
		
		// Ids without a case fall through to the platform default, which returns null.
		return super.onCreateDialog(id);
	}
	
	/**
	 * Subclasses build the dialogs for DG_NAME_CHANGE_SUCCESSFUL and DG_NAME_CHANGE_FAILED.
	 */
	public abstract Dialog getDgNameChangeSuccessful();
	
	public abstract Dialog getDgNameChangeFailed();
	
	
	/**
	 * Get GetDGProviderEnabled
	 */
	
	public Dialog getDGProviderEnabled()
	{
		AlertDialog.Builder gpsDialog = new AlertDialog.Builder(this);
        
		gpsDialog.setTitle(R.string.no_gps_title);
        gpsDialog.setMessage(R.string.no_gps_text);
       
        
        // AlertDialog buttons dismiss the dialog on their own, so the empty listener only closes
        // it.
        gpsDialog.setNeutralButton("Ok!", new DialogInterface.OnClickListener() 
        {
        	
			public void onClick(DialogInterface dialog, int which) 
			{
			}
		});
        return gpsDialog.create();		
	}
	
	/**
	 * Get DGRegistrationError
	 */
	
	public Dialog getDGRegistrationError()
	{
      Dialog dialog = null;
		
		AlertDialog.Builder brokenImgDialog = new AlertDialog.Builder(this);
		brokenImgDialog.setTitle(getText(R.string.wizard_login_head));
		brokenImgDialog.setMessage(getText(R.string.register_business_unknown_id));
		brokenImgDialog.setPositiveButton("OK", 
			new DialogInterface.OnClickListener() 
			{
		    	// Clearing isAlerted lets the next doShowRegistrationErrorDialog call through
		    	// again.
		    	public void onClick(DialogInterface dialog, int whichButton) 
		    	{
		    		DialogActivity.isAlerted = false;
		    		showDialog(DG_REG_ERROR);
		    	}
		    });
	          
		// The dialog cannot be cancelled, so back or an outside tap does not close it; only the OK
		// button does.
		brokenImgDialog.setCancelable(false);
		dialog = brokenImgDialog.create();
		
		return dialog;
	}
	

	
	/**
	 * These are empty hooks. SynchronThread calls doRegistrationSuccessful when its owner is a
	 * SignInActivity.
	 */
	public void doRegistrationError(int error_codes)
	{
		// Do nothing
	}
	public void doRegistrationSuccessful()
	{

    }
	
	public void doShowRegistrationErrorDialog(int resId)
	{
		// The guard collapses repeated failures: two failures in a row show one dialog until OK is
		// pressed.
		if(isAlerted)
    		return;
    	
    	isAlerted = true;
    	isRegistering = false;

    	
		showDialog(DG_REG_ERROR);
	}
	
	public void doShowNameChangeFailedDialog(int resId)
	{
		showDialog(DG_NAME_CHANGE_FAILED);		
	}
	
	public void doShowNameChangeSuccessfulDialog()
	{
		showDialog(DG_NAME_CHANGE_SUCCESSFUL);
	}
	
	public void doShowPersonalInfoDialog()
	{
		showDialog(DG_PERSONAL_INFO);
	}

	
	/**
	 * Get AlertWasAcceptedDialog
	 */
	
	public Dialog getAlertWasAcceptedDialog(final String username)
	{
		AlertDialog alertWasAcceptedDialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = builder.create();	
		
		alert.setTitle(R.string.alert_accepted_title);
		// The username is put into the resource string's format placeholder.
		alert.setMessage(String.format(getString(R.string.alert_accepted_message), username));
		
		// A null listener still lets the button dismiss the dialog.
		alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener)null);
		
		alertWasAcceptedDialog = alert;
		
		return alertWasAcceptedDialog;
	}
	
	
	/**
	 * Get PersonalInfoDialog
	 */
	
	public Dialog getPersonalInfoDialog()
	{
		Dialog dialog = null;
		
		AlertDialog infoDialog = new AlertDialog.Builder(this).create();
		infoDialog.setTitle("Alerty");
		infoDialog.setMessage(getText(R.string.register_dialog_info_more));	
		
		infoDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() 
		{
			
			public void onClick(DialogInterface dialog, int which) 
			{
			}
		});
		
		// The Info button starts InfoActivity; the dialog cannot be cancelled, so one of its two
		// buttons must be pressed.
		infoDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Info",  new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				Intent intent = new Intent(getApplicationContext(), InfoActivity.class);
				startActivity(intent);
			}
		});
		
		infoDialog.setCancelable(false);
		dialog = infoDialog;		
		
		return dialog;
	}	
	
	protected void runRegistrationThread(Handler handler, String deviceType, String imei, String pin) 
	{
		// interrupt() only requests a stop; the reference is dropped, so the old thread is no
		// longer tracked.
		if(registrationThread != null && registrationThread.isAlive()) {
			YWLog.d(DialogActivity.this.toString(), "Interrupting RegistrationThread.." );
			registrationThread.interrupt();
			registrationThread = null;
		}
		YWLog.d(DialogActivity.this.toString(), "RegistrationThread is run..");		 						
		// The app type is set to business before the thread starts, so later syncs send
		// type=business.
		settingsMgr.setAppType(AppConstants.APP_TYPE_BUSINESS);
		// deviceType is passed as the thread's id and is sent as the id query parameter.
		registrationThread = new RegistrationThread(this, handler, deviceType, imei, pin); 
		registrationThread.start();			
	}
	
	protected void runLoginThread(Handler handler, String username, String pin) 
	{
		if(loginThread != null && loginThread.isAlive()) {
			YWLog.d(DialogActivity.this.toString(), "Interrupting LoginThread.." );
			loginThread.interrupt();
			loginThread = null;
		}

		YWLog.d(DialogActivity.this.toString(), "LoginThread is run..");		 						
				
		loginThread = new LoginThread(this, handler, username, pin);
		loginThread.start();
	}
	
	public Context getContext()
	{
		return this;
	}
}
