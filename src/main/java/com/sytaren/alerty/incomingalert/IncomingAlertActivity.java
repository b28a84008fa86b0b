/*
 * Displays an alert raised by another user and lets this user accept it or watch its video.
 * onCreate reads the alert id, room and token from the intent built by instance, then fetches the
 * alert's details for the current user; the answer fills the info text, shows or hides the accept
 * button and, if the coordinates parse, sets position. mapReady and position are each set by their
 * own callback, and showPosition draws the marker once both exist. accept and joinRoom each make
 * their own network call and update the screen from its result.
 */
package com.sytaren.alerty.incomingalert;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.sytaren.alerty.AlertScreenPS;
import com.sytaren.alerty.ContactsVideoCall;
import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.comm.URIConstantsPS;
import com.sytaren.alerty.widgets.CustomMapView;

import com.peldevo.library.comm.HttpHelper;

import eu.alerty.enterprise.R;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * An alert sent by another user: who, what kind, where (text and map); "view" joins the alert's
 * video room (the token is fetched when the caller has none).
 */
public class IncomingAlertActivity extends FragmentActivity {
	private static final String K_ALERT_ID = "alertId";
	private static final String K_ALERT_USER_ID = "alertUserId";
	private static final String K_USER_NAME = "userName";
	private static final String K_ROOM_NAME = "roomName";
	private static final String K_TOKEN = "token";

	private int alertId;
	private String roomName;
	private String token;
	private TextView info;
	private CustomMapView mapView;
	private Location position;
	private boolean mapReady;

	/**
	 * The token may be null or empty; joinRoom then fetches one from the backend.
	 */
	public static Intent instance(Context context, int alertId, int alertUserId, String userName, String roomName, String token) {
		Intent intent = new Intent(context, IncomingAlertActivity.class);
		intent.putExtra(K_ALERT_ID, alertId);
		intent.putExtra(K_ALERT_USER_ID, alertUserId);
		intent.putExtra(K_USER_NAME, userName);
		intent.putExtra(K_ROOM_NAME, roomName);
		intent.putExtra(K_TOKEN, token);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_incoming_alert);

		alertId = getIntent().getIntExtra(K_ALERT_ID, 0);
		roomName = getIntent().getStringExtra(K_ROOM_NAME);
		token = getIntent().getStringExtra(K_TOKEN);
		((TextView) findViewById(R.id.incoming_alert_name)).setText(getIntent().getStringExtra(K_USER_NAME));
		info = (TextView) findViewById(R.id.incoming_alert_info);
		mapView = (CustomMapView) findViewById(R.id.incoming_alert_map);
		mapView.setListener(new CustomMapView.CustomMapViewListener() {
			@Override
			public void onMapReady(MapboxMap map) {
				mapReady = true;
				showPosition();
			}
		});
		findViewById(R.id.incoming_alert_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				joinRoom();
			}
		});
		findViewById(R.id.incoming_alert_accept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accept();
			}
		});

		int userId = AlertySettingsMgr.getInstance(this).getUserID();
		AlertScreenPS.getAlertyService().getAlertInfoWithUserId(alertId, userId).enqueue(new Callback<IncomingAlertInfo>() {
			@Override
			public void onResponse(Call<IncomingAlertInfo> call, Response<IncomingAlertInfo> response) {
				IncomingAlertInfo alert = response.body();
				// Without a body or its alertInfo part nothing is shown, and the accept button and
				// map keep their starting state.
				if (alert == null || alert.alertInfo == null)
					return;
				// Lines are built in a fixed order, each on its own line: source, optional alarm
				// information, optional address, Wi-Fi if non-empty, then the time the alert was
				// sent.
				StringBuilder text = new StringBuilder(alert.getSource(IncomingAlertActivity.this));
				if (alert.getAlarmInformation() != null)
					text.append('\n').append(alert.getAlarmInformation());
				if (alert.alertInfo.getAddress() != null)
					text.append('\n').append(alert.alertInfo.getAddress());
				if (alert.alertInfo.getWifi().length() > 0)
					text.append('\n').append(alert.alertInfo.getWifi());
				text.append('\n').append(alert.alertInfo.getAlertSent());
				info.setText(text.toString());
				findViewById(R.id.incoming_alert_accept).setVisibility(alert.getAcceptable() ? View.VISIBLE : View.GONE);
				// Parsing throws when latitude or longitude is null or not a number, so the whole
				// position is dropped and no marker is set; accuracy is optional and set only when
				// given.
				try {
					Location location = new Location("alert");
					location.setLatitude(Double.parseDouble(alert.getLatitude()));
					location.setLongitude(Double.parseDouble(alert.getLongitude()));
					if (alert.getAccuracy() != null)
						location.setAccuracy(Float.parseFloat(alert.getAccuracy()));
					position = location;
					showPosition();
				} catch (Exception e) {
					// no position sent with the alert
				}
			}

			@Override
			public void onFailure(Call<IncomingAlertInfo> call, Throwable t) {
			}
		});
	}

	/** The marker needs both the map's set-up and the position, which come in either order. */
	private void showPosition() {
		if (mapReady && position != null)
			mapView.setMarker(position, true);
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
	 * Tells the backend that this user takes the alert on (accept.php); the alerting user hears of it
	 * on the next sync.
	 */
	private void accept() {
		// The button is hidden at once so a second tap cannot send a second request; it comes back
		// only if the answer is not exactly 1.
		findViewById(R.id.incoming_alert_accept).setVisibility(View.GONE);
		// Locale.US keeps the %d digits ASCII whatever the device language; for example, alert 42
		// and user 7 give urlAccept followed by ?id=42&userid=7.
		final String url = String.format(Locale.US, "%s?id=%d&userid=%d", URIConstantsPS.urlAccept, alertId,
				AlertySettingsMgr.getInstance(this).getUserID());
		new Thread() {
			@Override
			public void run() {
				// The request blocks, so it runs on its own thread and its result is applied on
				// the UI thread.
				final String result = HttpHelper.getStringFromURL(url);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (result != null && result.trim().equals("1"))
							info.append("\n" + getString(R.string.incoming_alert_accepted));
						else
							findViewById(R.id.incoming_alert_accept).setVisibility(View.VISIBLE);
					}
				});
			}
		}.start();
	}

	private void joinRoom() {
		// A token from the intent or from an earlier fetch goes straight to the video call,
		// together with the room and the alert sender's name.
		if (token != null && token.length() > 0) {
			Intent intent = new Intent(this, ContactsVideoCall.class);
			intent.putExtra("room", roomName);
			intent.putExtra("token", token);
			intent.putExtra("name", getIntent().getStringExtra(K_USER_NAME));
			startActivity(intent);
			return;
		}
		// With no token, one is fetched for this alert and user. On success the token, and the
		// room if sent, replace the stored ones and joinRoom runs again, now taking the first
		// branch. A failure or a body without a token leaves the screen as it is.
		AlertScreenPS.getAlertyService().getAlertToken(alertId, AlertySettingsMgr.getInstance(this).getUserID()).enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				JsonObject body = response.body();
				if (body != null && body.has("token")) {
					token = body.get("token").getAsString();
					if (body.has("room"))
						roomName = body.get("room").getAsString();
					joinRoom();
				}
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
			}
		});
	}
}
