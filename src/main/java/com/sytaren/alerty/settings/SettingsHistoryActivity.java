/*
 * Lists the user's previous alerts fetched from a server. onCreate sets up the list adapter and
 * builds the request URL from the stored user ID. Each onResume starts a SimpleHttpAsyncTask for
 * that URL, and its finish callback parses the JSON array into Video items and passes them to the
 * adapter on the UI thread. Tapping an item opens the detail screen for that alert ID, and a text
 * is shown instead when the list is empty or the fetch gives nothing.
 */
package com.sytaren.alerty.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.comm.URIConstantsPS;
import com.peldevo.library.comm.HttpAsyncTask;
import com.peldevo.library.comm.SimpleHttpAsyncTask;
import com.peldevo.library.lists.ItemListAdapter;
import com.peldevo.library.utils.DialogTools;
import com.peldevo.library.utils.SysLog;

import eu.alerty.enterprise.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsHistoryActivity extends Activity implements SimpleHttpAsyncTask.SimpleHttpAsyncTaskListener {

	/**
	 * The ID handled by onCreateDialog for the progress dialog; any other ID falls through to the
	 * superclass.
	 */
	private static final int DG_GETTING_PREVIOUS_ALERTS		= (0);

	private PreviousAlertsListAdapter prevAlertsListAdapter = null;
	private ListView lvPreviousAlerts = null;
	private TextView LVPreviousAlertsText;

	private int _uid ;
	private SysLog sysLog = null ;
	private String _url ;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings_history);

		lvPreviousAlerts = (ListView) findViewById(R.id.LVPreviousAlerts);
		LVPreviousAlertsText = (TextView) findViewById(R.id.LVPreviousAlertsText);

		sysLog = new SysLog(this.toString());

		doSetupPreviousAlertsListAdapter();

		_uid = AlertySettingsMgr.getInstance(getApplicationContext()).getUserID();
		// The user ID is appended as the userid parameter, so ID 42 ends the URL with "userid=42".
		// It is read once here.
		_url = String.format(URIConstantsPS.ALERTY_URL + "/ws/getpreviousalertsjson.php?userid=%d", _uid);
	}

	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case DG_GETTING_PREVIOUS_ALERTS:	dialog = DialogTools.getProgressDialog(this, getString(R.string.s_prev_alert_fetching_list), null); break;
		}
		if(dialog == null) { return(super.onCreateDialog(id)); } else { return(dialog); }
	}

	private void doSetupPreviousAlertsListAdapter() {
		ItemListAdapter.ItemDisplayDelegate delegate = new ItemListAdapter.ItemDisplayDelegate() {
			@Override public void displayItem(View v, Object item) {
				// The adapter's items must be Video objects, because each tapped item is cast to
				// Video.
				startDisplayPrevAlertActivity((Video)item);
			}
		};

		prevAlertsListAdapter = new PreviousAlertsListAdapter(this, delegate);
		lvPreviousAlerts.setAdapter(prevAlertsListAdapter);
	}

	public void doRefreshPreviousAlerts(final List<Video> _videos) {
		// The callback may arrive off the UI thread, so the adapter update is posted to it. A null
		// list also shows the empty-state text.
		runOnUiThread(new Runnable() {
			public void run() {
				prevAlertsListAdapter.setItemList(_videos);
				prevAlertsListAdapter.notifyDataSetChanged();

				if (_videos != null && _videos.size() > 0) { LVPreviousAlertsText.setVisibility(View.INVISIBLE); }
				else { LVPreviousAlertsText.setVisibility(View.VISIBLE); }
			}
		});
	}

	private List<Video> getVideosFromJson(String jsonData) {
		List<Video> videosList = new ArrayList<>();
		try {
			JSONArray jarray =  new JSONArray(jsonData);
			SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat sdfOutput = new SimpleDateFormat("dd MMMM yyyy - HH:mm");
			for (int i = 0; i < jarray.length(); i ++) {
				JSONObject obj = jarray.getJSONObject(i);
				if (obj != null) {
					Video v = new Video();
					v.setId(obj.getInt("id"));
					v.setVideoTitle(obj.isNull("videotitle") ? "" : obj.getString("videotitle"));
					// Server timestamps in "yyyy-MM-dd HH:mm:ss" are shown as day, full month
					// name, year, then hours and minutes.
					v.setVideoDate(sdfOutput.format(sdfInput.parse(obj.getString("date"))));
					videosList.add(v);
				}
			}
		} catch(Exception e) { sysLog.log(e); }
		return videosList;
	}

	private void startDisplayPrevAlertActivity(Video _video) {
		Intent intent = new Intent(this, SettingsHistoryAlertActivity.class);
		intent.putExtra("K_PREV_ALERT_ID", _video.getId());
		startActivity(intent);
	}

	@Override
	public void onBackgroundTaskFinished(int _what, String _result, HttpAsyncTask<?, ?, ?> _httpAsyncTask) {

	}

	@Override
	public void onSimpleHttpAsyncTaskFinished(int _what, String _result, HttpAsyncTask<?, ?, ?> _httpAsyncTask) {
		// A null result skips parsing and passes null, which shows the empty-state text.
		doRefreshPreviousAlerts(_result == null ? null : getVideosFromJson(_result));
	}

	@Override protected void onResume() {
		// The fetch runs on every resume, so returning from an alert's detail screen reloads the
		// list.
		SimpleHttpAsyncTask simpleHttpAsyncTask = new SimpleHttpAsyncTask(SettingsHistoryActivity.this, this, (0), _url, (0));
		simpleHttpAsyncTask.execute();
		super.onResume() ;
	}

	public void onClickHead(View v) { finish(); } 
    
}
