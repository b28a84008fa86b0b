/*
 * Shows the details of one earlier alert. onCreate builds the request URL from the user id and the
 * extra K_PREV_ALERT_ID, a background thread loads and parses the JSON into a VideoInfo, and show
 * fills the text, the map and the play button on the UI thread. The start marker waits for both
 * the map's ready callback and show, through mapReady, start and showStart. The play button stays
 * hidden unless a video URL came back.
 */
package com.sytaren.alerty.settings;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.sytaren.alerty.VideoViewActivity;
import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.comm.URIConstantsPS;
import com.sytaren.alerty.widgets.CustomMapView;
import com.peldevo.library.comm.HttpHelper;

import eu.alerty.enterprise.R;

import org.json.JSONObject;

/**
 * One previous alert (extra K_PREV_ALERT_ID): kind, times, who accepted it, its route on the map
 * and its video.
 */
public class SettingsHistoryAlertActivity extends FragmentActivity {
	private CustomMapView mapView;
	private TextView details;
	private View play;
	private Location start;
	private boolean mapReady;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_history_alert);

		details = (TextView) findViewById(R.id.history_alert_details);
		mapView = (CustomMapView) findViewById(R.id.history_alert_map);
		mapView.setListener(new CustomMapView.CustomMapViewListener() {
			@Override
			public void onMapReady(MapboxMap map) {
				mapReady = true;
				showStart();
			}
		});
		play = findViewById(R.id.history_alert_play);
		play.setVisibility(View.GONE);

		final String url = String.format(URIConstantsPS.urlPreviousAlertInfo,
				AlertySettingsMgr.getInstance(this).getUserID(), getIntent().getIntExtra("K_PREV_ALERT_ID", 0));
		// The download blocks, so it runs off the UI thread; the result is dropped when parsing
		// failed or the activity is already finishing.
		new Thread() {
			public void run() {
				final VideoInfo info = parse(HttpHelper.getStringFromURL(url));
				runOnUiThread(new Runnable() {
					public void run() {
						if (info != null && !isFinishing())
							show(info);
					}
				});
			}
		}.start();
	}

	@Override
	protected void onStart() {
		super.onStart();
		mapView.onStart();
	}

	@Override
	protected void onStop() {
		mapView.onStop();
		super.onStop();
	}

	/**
	 * Missing keys give empty strings, coordinates of 0 and a source of -1 instead of failing;
	 * anything that cannot be parsed as a JSON object, such as a null answer, returns null.
	 */
	private VideoInfo parse(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			VideoInfo info = new VideoInfo();
			info.setAlert(obj.optString("alert"));
			info.setStartDate(obj.optString("startdate"));
			info.setEndDate(obj.optString("enddate"));
			info.setAcceptTime(obj.optString("accepttime"));
			info.setAcceptedBy(obj.optString("acceptedby"));
			info.setVideoURL(obj.optString("video"));
			info.setPolyLine(obj.optString("polyline"));
			info.setLevels(obj.optString("levels"));
			info.setLatitude(obj.optDouble("lat", 0));
			info.setLongitude(obj.optDouble("lng", 0));
			info.setSource(obj.optInt("source", -1), obj.optString("sourcename"), this);
			return info;
		} catch (Exception e) {
			return null;
		}
	}

	/** The start marker needs both the map's set-up and the alert's details, which come in either order. */
	private void showStart() {
		if (mapReady && start != null)
			mapView.setMarker(start, true);
	}

	private void show(final VideoInfo info) {
		StringBuilder text = new StringBuilder(info.getSource());
		if (info.getAlert().length() > 0)
			text.append('\n').append(info.getAlert());
		// Start and end always appear, joined by " - ", even when one of them is empty.
		text.append('\n').append(info.getStartDate()).append(" - ").append(info.getEndDate());
		if (info.getAcceptedBy().length() > 0)
			text.append('\n').append(getString(R.string.history_alert_accepted, info.getAcceptedBy(), info.getAcceptTime()));
		details.setText(text.toString());

		// Coordinates of 0,0 are taken as none sent, so no start marker is made; a single non-zero
		// coordinate is enough to place one.
		if (info.getLatitude() != 0 || info.getLongitude() != 0) {
			start = new Location("history");
			start.setLatitude(info.getLatitude());
			start.setLongitude(info.getLongitude());
			showStart();
		}
		if (info.getPolyLine().length() > 0)
			mapView.showTrack(info.getPolyLine(), 10);

		// info is final so the click listener can read the URL later; without a video the button
		// stays hidden, as set in onCreate.
		if (info.getVideoURL().length() > 0) {
			play.setVisibility(View.VISIBLE);
			play.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SettingsHistoryAlertActivity.this, VideoViewActivity.class);
					intent.putExtra(VideoViewActivity.K_VIDEO_URL, info.getVideoURL());
					startActivity(intent);
				}
			});
		}
	}
}
