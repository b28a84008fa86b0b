/*
 * Base for AsyncTasks that each carry out one HTTP request. It holds the request (url, GET or POST
 * with name-value params, optional login and password, the trusty-client flag) and the activity
 * that shows its progress dialog. The shorter constructors chain down to the fullest one, and each
 * fills the parts it lacks with false or null. Subclasses read the protected fields in their
 * AsyncTask callbacks and report through the listener, first on the worker thread and then on the
 * UI thread.
 */
package com.peldevo.library.comm;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/*
 Base AsyncTask for one HTTP request: holds the request and the activity showing its progress dialog.
 */
public abstract class HttpAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	// ***************************************************************************************** 
	// REQUEST ATTRIBUTES
	// ***************************************************************************************** 

	protected Activity activity;
	/**
	 * Handed back to the listener as its first argument, so one listener can tell its requests
	 * apart.
	 */
	protected int reqID;
	protected String url;
	/**
	 * In the shown subclass a negative id means no progress dialog.
	 */
	protected int dialogID;
	protected boolean isPost;
	/**
	 * Null when a constructor without params was used.
	 */
	protected List<BasicNameValuePair> params;
	protected String userLogin;
	protected String userPass;
	protected boolean needsTrustyHttpClient;
	/**
	 * Caller data carried with the task; only the fullest constructor sets it, otherwise it is
	 * null.
	 */
	protected Object extraData;

	// ***************************************************************************************** 
	// TASK CONSTRUCTORS
	// ***************************************************************************************** 

	public HttpAsyncTask(Activity activity, int reqId, String url, int dialogId) {
		// Defaults to GET with no params, no credentials and the ordinary client.
		this(activity, reqId, url, dialogId, false, null);
	}

	public HttpAsyncTask(Activity activity, int reqId, String url, int dialogId, boolean isPost, List<BasicNameValuePair> params) {
		this(activity, reqId, url, dialogId, isPost, params, null, null);
	}

	public HttpAsyncTask(Activity activity, int reqId, String url, int dialogId, boolean isPost, List<BasicNameValuePair> params, String userLogin, String userPass) {
		this(activity, reqId, url, dialogId, isPost, params, userLogin, userPass, false);
	}

	public HttpAsyncTask(Activity activity, int reqId, String url, int dialogId, boolean isPost, List<BasicNameValuePair> params, String userLogin, String userPass, boolean needsTrustyHttpClient) {
		this(activity, reqId, url, dialogId, isPost, params, userLogin, userPass, needsTrustyHttpClient, null);
	}

	public HttpAsyncTask(Activity activity, int reqId, String url, int dialogId, boolean isPost, List<BasicNameValuePair> params, String userLogin, String userPass, boolean needsTrustyHttpClient, Object extraData) {
		this.activity = activity;
		this.reqID = reqId;
		this.url = url;
		this.dialogID = dialogId;
		this.isPost = isPost;
		this.params = params;
		this.userLogin = userLogin;
		this.userPass = userPass;
		this.needsTrustyHttpClient = needsTrustyHttpClient;
		this.extraData = extraData;
	}

	// ***************************************************************************************** 
	// ASYNC TASK LISTENER INTERFACE
	// ***************************************************************************************** 

	public interface HttpAsyncTaskListener<T> {
		// Called on the background thread as soon as the response is in.
		void onBackgroundTaskFinished(int reqResultCode, T data, HttpAsyncTask<?, ?, ?> task);
		// Called on the UI thread once the task is done.
		void onSimpleHttpAsyncTaskFinished(int reqResultCode, T data, HttpAsyncTask<?, ?, ?> task);
	}
}
