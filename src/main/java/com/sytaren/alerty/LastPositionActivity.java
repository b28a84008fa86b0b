/*
 * Shows where a contact was last seen. The caller builds the intent with instance, and onCreate
 * fills in the name, sets up the map and asks the backend for the contact's last position. The
 * map's ready callback sets mapReady and the network answer sets position, and each then calls
 * showPosition, so the marker appears once both have arrived, whichever comes first. The date
 * label shows the server's date text, or a "none" string when the call fails or returns no date.
 * onStart and onStop pass on to the map view.
 */
package com.sytaren.alerty;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.sytaren.alerty.retrofit.LastPositionResult;
import com.sytaren.alerty.settings.Contact;
import com.sytaren.alerty.widgets.CustomMapView;

import eu.alerty.enterprise.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The last known position of a contact, on the map with its date.
 */
public class LastPositionActivity extends FragmentActivity {
	private CustomMapView mapView;
	private Location position;
	private boolean mapReady;

	/**
	 * Only phone and name go into the intent; the phone is the key for the backend lookup and the
	 * name is only displayed.
	 */
	public static Intent instance(Context context, Contact contact) {
		Intent intent = new Intent(context, LastPositionActivity.class);
		intent.putExtra("phone", contact.getPhone());
		intent.putExtra("name", contact.getName());
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_last_position);

		((TextView) findViewById(R.id.last_position_name)).setText(getIntent().getStringExtra("name"));
		final TextView date = (TextView) findViewById(R.id.last_position_date);
		mapView = (CustomMapView) findViewById(R.id.last_position_map);
		mapView.setListener(new CustomMapView.CustomMapViewListener() {
			@Override
			public void onMapReady(MapboxMap map) {
				mapReady = true;
				showPosition();
			}
		});

		AlertScreenPS.getAlertyService().getLastPosition(getIntent().getStringExtra("phone")).enqueue(new Callback<LastPositionResult>() {
			@Override
			public void onResponse(Call<LastPositionResult> call, Response<LastPositionResult> response) {
				LastPositionResult result = response.body();
				// A missing body and a missing date both mean no known position, so the
				// coordinates are not read and no marker is ever set.
				if (result == null || result.positionDate == null) {
					date.setText(R.string.last_position_none);
					return;
				}
				date.setText(result.positionDate);
				position = new Location("lastposition");
				position.setLatitude(result.latitude);
				position.setLongitude(result.longitude);
				showPosition();
			}

			@Override
			public void onFailure(Call<LastPositionResult> call, Throwable t) {
				date.setText(R.string.last_position_none);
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
		((CustomMapView) findViewById(R.id.last_position_map)).onStart();
	}

	@Override
	protected void onStop() {
		((CustomMapView) findViewById(R.id.last_position_map)).onStop();
		super.onStop();
	}
}
