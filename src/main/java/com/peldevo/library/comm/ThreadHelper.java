package com.peldevo.library.comm;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

import com.peldevo.library.utils.DialogTools;

/*
 Thread helper methods.
 */
public class ThreadHelper {
	
    /*
     Execute threadTask code on separate thread, and notify via callback when finished.
     */
	public static Thread performInBackground(Context context, String message, AnimationDrawable anim, ThreadTask _threadTask, Handler _handler){
		// create ProgressDialog, show it
		final ProgressDialog _progressDialog = DialogTools.getProgressDialog(context, message, anim);
		// The dialog is shown on the calling thread, so this method must be called from the UI
		// thread.
		_progressDialog.show();
		// spawns a separate thread to perform the full operation (without blocking the UI)
		Thread t = new Thread(){
			public void run() {
				if (_threadTask!=null) {
					_threadTask.performTask();
					// execute the following block of code on the UI thread (otherwise exception)
					_handler.post(new Runnable() {
						public void run() {
							_threadTask.didFinishTask();
							_progressDialog.dismiss();
						}
					}); 
				} // _threadTask!=null
				else { 
					// With no task, the dialog is dismissed from the worker thread itself.
					_progressDialog.dismiss(); 
				} // _threadTask==null ...
			} // run()
		}; // new Thread
		
		t.start(); // run Thread
		return t;
	}

}
