/*
 * Shows the paired Flic buttons in a list and lets the user add, forget and test them. Tapping the
 * last row checks Bluetooth or location permissions and opens FlicDialog. A long press on any
 * other row forgets that button and restarts AlertServicePS. The test flow shows a dialog, sets
 * the static AlertyApplication.testingAccessory flag and accessoriesActivity reference, and posts
 * a 30-second timeout on the handler. A timeout or a success removes that timeout and shows a
 * result, a cancel removes it and shows a toast, and onDestroy resets the static state if this
 * instance still owns it.
 */
package com.sytaren.alerty.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sytaren.alerty.AlertyApplication;
import com.sytaren.alerty.services.AlertServicePS;
import com.peldevo.library.utils.DialogTools;
import com.peldevo.library.utils.ToastTools;

import eu.alerty.enterprise.R;

import io.flic.flic2libandroid.Flic2Button;
import io.flic.flic2libandroid.Flic2Manager;
import io.flic.poiclib.FlicButton;
import io.flic.poiclib.FlicManager;

public class AccessoriesActivity extends Activity {
	private AccessoriesAdapter adapter;
	/**
	 * Request code for both permission requests in checkPermissions: the Bluetooth pair on Android
	 * 12 and later, and fine location below that. onRequestPermissionsResult matches on it.
	 */
	private final int PERMISSIONS_REQUEST_LOCATION= 1;
	private ListView listView= null;
	private AlertDialog testingDialog= null;
	private Handler handler= null;
	private final long testingTimeLimit= 30000;	// 30 seconds
	/**
	 * Posted by the test dialog's show listener. When it fires it dismisses the dialog and reports
	 * failure, and doShowTestFailed then returns the app to normal mode.
	 */
	private final Runnable taskTestingTimedOut= new Runnable() {		
		public void run() {
			if (testingDialog != null) {
				testingDialog.dismiss();
				handler.removeCallbacks(taskTestingTimedOut);
				doShowTestFailed();
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_accessories);

		// Created on the UI thread in onCreate, so the timeout runnable runs there and can work
		// with dialogs directly.
		handler= new Handler();
		
		findViewById(R.id.accessories_test).setClickable(true);
		
		adapter= new AccessoriesAdapter(this);
		listView= (ListView)findViewById(R.id.accessories_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
				// The adapter's last row is the add-button row, whose getItem is null, so only
				// that row starts the permission check and pairing.
				if (position == listView.getCount()-1) {
					checkPermissions(true);
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The add row cannot be forgotten, and returning false leaves that long press
				// unhandled.
				if (position == adapter.getCount()-1)
					return false;

				AlertDialog.Builder builder= new AlertDialog.Builder(AccessoriesActivity.this);
				builder.setMessage(R.string.settings_accessories_flic_forget);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The adapter can hold a classic FlicButton or a Flic2Button at this
						// position, and each type is forgotten through its own manager.
						Object obj= adapter.getItem(position);
						if (obj instanceof FlicButton)
							FlicManager.getManager().forgetButton((FlicButton)obj);
						else if (obj instanceof Flic2Button)
							Flic2Manager.getInstance().forgetButton((Flic2Button)obj);

						// The adapter's override re-reads both managers' lists, so the forgotten
						// button drops out of the list.
						adapter.notifyDataSetChanged();

						// restart alert service
						AlertServicePS.actionStop(getApplicationContext());
						// Stopping and then starting AlertServicePS makes it run again after the
						// button set has changed.
						AlertServicePS.actionStart(getApplicationContext());
					}
				});
				builder.setNegativeButton(android.R.string.cancel, null);
				builder.show();
				
				return true;
			}
		});
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		
		// Re-reads the button lists, so buttons paired in FlicDialog show up when the user
		// returns.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		// Removes a pending timeout so it cannot fire and show dialogs after the activity is gone.
		handler.removeCallbacks(taskTestingTimedOut);
		// Resets the static test state only if this instance still owns it. doShowTestSuccessful
		// clears the reference early and leaves the flag to its OK button.
		if (AlertyApplication.accessoriesActivity == this)
			doSetNormalMode();
		super.onDestroy();
	}



	private void checkPermissions(boolean showRequest) {
		// From API 31, scanning and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT. Older
		// versions need fine location for Bluetooth scanning.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			String permission= android.Manifest.permission.BLUETOOTH_SCAN;
			int checkResult= ContextCompat.checkSelfPermission(this, permission);

			// BLUETOOTH_CONNECT is checked only once BLUETOOTH_SCAN is granted, so checkResult
			// ends up granted only when both are.
			if (checkResult == PackageManager.PERMISSION_GRANTED) {
				permission= android.Manifest.permission.BLUETOOTH_CONNECT;
				checkResult= ContextCompat.checkSelfPermission(this, permission);
			}

			if (checkResult == PackageManager.PERMISSION_GRANTED){
				startActivity(new Intent(this, FlicDialog.class));
			}
			else if (showRequest) {
				String []permissions= new String[] {
						android.Manifest.permission.BLUETOOTH_SCAN,
						android.Manifest.permission.BLUETOOTH_CONNECT };

				ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_LOCATION);
			}
		}
		else {
			String permission= android.Manifest.permission.ACCESS_FINE_LOCATION;
			int checkResult= ContextCompat.checkSelfPermission(this, permission);

			if (checkResult == PackageManager.PERMISSION_GRANTED){
				startActivity(new Intent(this, FlicDialog.class));
			}
			else if (showRequest) {
				String []permissions= new String[]{permission};

				ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_LOCATION);
			}
		}
	}


	public void onClickHead(View v) {
		finish();
	}
	
	public void onClickTest(View v) {
		doShowTestModeAlert();
	}
	
	
	/**
	 * The dialog is built once and then reused. Its show listener runs on every show, so each test
	 * sets solo mode again and posts a fresh 30-second timeout.
	 */
	public void doShowTestModeAlert() {		
		if (testingDialog == null) {
			// Create a cancel listener
            DialogInterface.OnClickListener cancelListener= new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The cancel button and the back-key cancel listener do the same work: remove
					// the timeout and show the canceled toast. Neither of them calls
					// doSetNormalMode.
					dialog.dismiss();
					// Cancel accessory test
					handler.removeCallbacks(taskTestingTimedOut);
					doShowTestCanceled();
				}
            };
			testingDialog= DialogTools.getConfirmationDialog(this, 
	                getString(R.string.settings_accessories_test_title), 
	                getString(R.string.settings_accessories_test_message), 
	                cancelListener,
	                getString(android.R.string.cancel));
			
			testingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					// Cancel accessory test
					handler.removeCallbacks(taskTestingTimedOut);
					doShowTestCanceled();
				}
			});
			testingDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				public void onShow(DialogInterface dialog) {
					// Run now directly
					doSetSoloMode();	// set solo mode

					// Run after the time limit
					handler.postDelayed(taskTestingTimedOut, testingTimeLimit);
				}
				
			});

		}
		testingDialog.show();
	}
	
	/**
	 * Publishes this activity in the static AlertyApplication.accessoriesActivity along with the
	 * testing flag. onDestroy compares against this reference before resetting.
	 */
	public void doSetSoloMode() {
		AlertyApplication.testingAccessory= true;
		AlertyApplication.accessoriesActivity= this;
	}
	
	
	public void doSetNormalMode() {
		AlertyApplication.testingAccessory= false;
		AlertyApplication.accessoriesActivity= null;
	}

	
	public void doShowTestCanceled() {
        ToastTools.showLongToast(this, getString(R.string.settings_accessories_canceled));
	}
	

	/**
	 * Expects the test dialog to exist, because it dismisses testingDialog directly. The activity
	 * reference is cleared at once, but testingAccessory stays true until OK is pressed in the
	 * success dialog.
	 */
	public void doShowTestSuccessful() {
		testingDialog.dismiss();
		handler.removeCallbacks(taskTestingTimedOut);
		AlertyApplication.accessoriesActivity= null;
		
        DialogInterface.OnClickListener okListener= new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doSetNormalMode();				
			}
        };
        
		DialogTools.getOkAlertDialog(this, 
                null, 
                getString(R.string.settings_accessories_successful),
                okListener).show();
	}
	
	
	/**
	 * Reached from the timeout after the test dialog is dismissed. Normal mode is restored as soon
	 * as the dialog is shown, not when OK is pressed.
	 */
	public void doShowTestFailed() {
		AlertDialog.Builder builder= new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.settings_accessories_unsuccessful));
	    builder.setMessage(getString(R.string.settings_accessories_failed));
	    
	    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            dialog.dismiss();
	        }
	    });
	    builder.show();
	    doSetNormalMode();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String []permissions, int []grantResults) {
		// Checks again with showRequest false. If the user granted the permissions, pairing opens;
		// if not, nothing more is requested, so a denial cannot lead into another prompt.
		if (requestCode == PERMISSIONS_REQUEST_LOCATION)
			checkPermissions(false);
	}
}
