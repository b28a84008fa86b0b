/*
 * Shows one informational dialog and dismisses it after ten seconds unless the user taps Ok first;
 * alert is null whenever no dialog is open.
 */
package com.sytaren.alerty.lock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import eu.alerty.enterprise.R;

public class AlertyInfoTextPopup {
	private AlertDialog alert;
	private Context context;

	private Handler mainHandler = null;
	
	public AlertyInfoTextPopup(Context context) {
		this.context = context;
		
		mainHandler = new Handler();
	}

    public void doAddInfoView() {
    	// A call while the dialog is open keeps that dialog and only restarts the 10000 ms timer.
    	if (alert == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.lock_info_title);
			builder.setMessage(R.string.lock_info_text);
			builder.setNeutralButton("Ok!", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					alert = null;
				}
			});
			alert = builder.show();
		}
		mainHandler.removeCallbacks(taskDismissAlert);
		mainHandler.postDelayed(taskDismissAlert, 10000);

    }


    public void doRemoveAlertyActivated() {
    	if (alert != null) {
    		alert.dismiss();
    		alert = null;
    	}
		// Cancels any pending timed dismissal, so it cannot close a dialog shown after this.
		mainHandler.removeCallbacks(taskDismissAlert);
    }
    
    private Runnable taskDismissAlert = new Runnable() {
		
		public void run() {
			if (alert != null) {
				alert.dismiss();
				alert = null;
			}
		}
	};
}
