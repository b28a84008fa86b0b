/*
 * Runs one HTTP request on a background thread and hands the raw response bytes to a listener
 * twice: first from the worker thread as soon as they arrive, then on the UI thread once the task
 * ends. While the request runs, the activity shows the dialog with the given id, but only when the
 * id is zero or more and an activity was given. That dialog is removed on finish or on cancel, and
 * the activity reference is then dropped.
 */
package com.peldevo.library.comm;

import android.app.Activity;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/*
 Wrapper for HttpAsyncTask<Void, Void, byte[]>: the response comes as raw bytes.
 */
public class BinaryHttpAsyncTask extends HttpAsyncTask<Void, Void, byte[]> {

	private BinaryHttpAsyncTaskListener listener;

	public BinaryHttpAsyncTask(Activity activity, BinaryHttpAsyncTaskListener listener, int reqId, String url, int dialogId, boolean isPost, List<BasicNameValuePair> params, String userLogin, String userPass, boolean needsTrustyHttpClient) {
		super(activity, reqId, url, dialogId, isPost, params, userLogin, userPass, needsTrustyHttpClient);
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		if (dialogID>=0 && activity!=null) activity.showDialog(dialogID);
	}

	@Override
	protected byte[] doInBackground(Void... params) {
		byte[] response = null;
		// Picks the HttpHelper overload from the credentials and the trusty flag. Credentials
		// count only when both login and pass are non-null, so a login with a null pass falls to
		// the third or fourth branch. this.params is the field, because the varargs parameter
		// hides it.
		if (userLogin!=null && userPass!=null && needsTrustyHttpClient) response = HttpHelper.getBytesFromURL(url, isPost, this.params, userLogin, userPass, needsTrustyHttpClient);
		else if (userLogin!=null && userPass!=null) response = HttpHelper.getBytesFromURL(url, isPost, this.params, userLogin, userPass);
		else if (needsTrustyHttpClient) response = HttpHelper.getBytesFromURL(url, isPost, this.params, null, null, needsTrustyHttpClient);
		else response = HttpHelper.getBytesFromURL(url, isPost, this.params);
		// The listener gets the bytes here, on the worker thread and before onPostExecute;
		// whatever HttpHelper returned, null included, is passed on unchanged.
		if (listener!=null) listener.onBackgroundTaskFinished(reqID, response, this);
		return response;
	}

	@Override
	protected void onPostExecute(byte[] response) {
		if (dialogID>=0 && activity!=null) activity.removeDialog(dialogID);
		// Dropped so the finished task no longer holds the activity.
		activity = null;
		if (listener!=null) listener.onSimpleHttpAsyncTaskFinished(reqID, response, this);
	}

	@Override
	protected void onCancelled() {
		// A cancelled task runs this instead of onPostExecute, so the listener's UI-thread
		// callback never fires for it.
		if (dialogID>=0 && activity!=null) activity.removeDialog(dialogID);
		activity = null;
	}

	public interface BinaryHttpAsyncTaskListener extends HttpAsyncTaskListener<byte[]> { }
}
