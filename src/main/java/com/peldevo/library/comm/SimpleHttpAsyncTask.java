/*
 * Runs one HTTP request through HttpHelper on a background thread and returns the response body as
 * a String, showing a dialog on the activity while the request runs. The request settings (url,
 * params, credentials, trusty flag, dialog id) are passed to the superclass constructors and read
 * back as inherited fields. The listener receives the result twice: first from the worker thread
 * in doInBackground, then after the dialog is removed in onPostExecute.
 */
package com.peldevo.library.comm;

import android.app.Activity;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/*
 Wrapper for HttpAsyncTask<Void, Void, String>.
 */
public class SimpleHttpAsyncTask extends HttpAsyncTask<Void, Void, String> {
	public static String LOG_TAG = "SimpleHttpAsyncTask";
	
	// ***************************************************************************************** 
	// HOLDER ATTRIBUTES
	// ***************************************************************************************** 

	private SimpleHttpAsyncTaskListener listener;

	
	// ***************************************************************************************** 
	// TASK CONSTRUCTORS
	// ***************************************************************************************** 

	public SimpleHttpAsyncTask(Activity activity, SimpleHttpAsyncTaskListener listener, int reqId, String url, int dialogId) {
		// The listener may be null; each callback checks for that and is then skipped.
		super(activity, reqId, url, dialogId);
		this.listener = listener;
	}

	public SimpleHttpAsyncTask(Activity activity, SimpleHttpAsyncTaskListener listener, int reqId, String url, int dialogId, boolean isPost, List<BasicNameValuePair> params) {
		super(activity, reqId, url, dialogId, isPost, params);
		this.listener = listener;
	}

	public SimpleHttpAsyncTask(Activity activity, SimpleHttpAsyncTaskListener listener, int reqId, String url, int dialogId, boolean isPost, List<BasicNameValuePair> params, String userLogin, String userPass) {
		super(activity, reqId, url, dialogId, isPost, params, userLogin, userPass);
		this.listener = listener;
	}

	public SimpleHttpAsyncTask(Activity activity, SimpleHttpAsyncTaskListener listener, int reqId, String url, int dialogId, boolean isPost, List<BasicNameValuePair> params, String userLogin, String userPass, boolean needsTrustyHttpClient) {
		super(activity, reqId, url, dialogId, isPost, params, userLogin, userPass, needsTrustyHttpClient);
		this.listener = listener;
	}

	public SimpleHttpAsyncTask(Activity activity, SimpleHttpAsyncTaskListener listener, int reqId, String url, int dialogId, boolean isPost, List<BasicNameValuePair> params, String userLogin, String userPass, boolean needsTrustyHttpClient, Object extraData) {
		super(activity, reqId, url, dialogId, isPost, params, userLogin, userPass, needsTrustyHttpClient, extraData);
		this.listener = listener;
	}

	// ***************************************************************************************** 
	// ASYNC TASK CALLBACKS
	// ***************************************************************************************** 

	@Override
	protected void onPreExecute() { 
		// Start showing progress dialog if needed
		if ( dialogID>=0 && activity!=null) activity.showDialog(dialogID);
	}
	
	/**
	 * No progress is published, so this stays empty.
	 */
	@Override
	protected void onProgressUpdate(Void... progress) { }
	
	/**
	 * Runs on the worker thread, so onBackgroundTaskFinished must not touch views. Failed requests
	 * reach the listener as null, because HttpHelper returns a null response on any exception.
	 */
	@Override
	protected String doInBackground(Void... params) { 
		String responseString = null;
		// Picks the HttpHelper overload: credentials are used only when both login and pass are
		// non-null, so a login with a null pass sends no Authorization header. Example: login set,
		// pass set, trusty false takes the five-argument overload with the standard client; both
		// null with trusty true takes the six-argument overload with null credentials.
		if (userLogin!=null && userPass!=null && needsTrustyHttpClient) responseString = HttpHelper.getStringFromURL(url, isPost, this.params, userLogin, userPass, needsTrustyHttpClient);
		else if (userLogin!=null && userPass!=null) responseString = HttpHelper.getStringFromURL(url, isPost, this.params, userLogin, userPass);
		else if (needsTrustyHttpClient) responseString = HttpHelper.getStringFromURL(url, isPost, this.params, null, null, needsTrustyHttpClient);
		else responseString = HttpHelper.getStringFromURL(url, isPost, this.params); 
		// Notify listener from the background thread
		if (listener!=null) listener.onBackgroundTaskFinished(reqID, responseString, this);
		return responseString;
	}
	
	/**
	 * removeDialog runs before activity is nulled because it needs the activity; clearing it after
	 * that lets the finished task stop holding the activity.
	 */
	@Override
	protected void onPostExecute(String responseString) { 
		// Task finished, dismiss progress dialog
		if (dialogID>=0 && activity!=null) activity.removeDialog(dialogID);
		// Release activity to avoid memory leak
		activity = null;
		// Notify listener to inform task finished
		if (listener!=null) listener.onSimpleHttpAsyncTaskFinished(reqID, responseString, this);
	}
		
	/**
	 * The listener is not notified here, so a cancelled task reports only through
	 * onBackgroundTaskFinished, and only if doInBackground has already reached that call.
	 */
	@Override
	protected void onCancelled() {
	   // Remove progress dialog
       if (dialogID>=0 && activity!=null) activity.removeDialog(dialogID);
       // Release activity to avoid leak
       activity = null;
	}

	// ***************************************************************************************** 
	// ASYNC TASK LISTENER INTERFACE
	// ***************************************************************************************** 

	public interface SimpleHttpAsyncTaskListener extends HttpAsyncTaskListener<String> { }		 
	
}
