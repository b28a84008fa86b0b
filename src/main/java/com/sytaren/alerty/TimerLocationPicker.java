/*
 * Lets the user pick a location on a Mapbox map for a timer and returns it to the caller. The map
 * starts at the latitude and longitude extras when both are given, otherwise at the first GPS fix.
 * Typing an address and confirming it, or pressing refresh, runs ReverseGeocode in the background
 * and animates the camera to the first match. Save returns the map centre and the typed address as
 * RESULT_OK. Location updates run only between onResume and onPause, and the map view's start and
 * stop are forwarded from the activity.
 */
package com.sytaren.alerty;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.sytaren.alerty.widgets.CustomMapView;
import com.sytaren.alerty.comm.URIConstantsPS;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.peldevo.library.comm.HttpHelper;
import com.peldevo.library.utils.LocationingMgr;

import eu.alerty.enterprise.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimerLocationPicker extends FragmentActivity implements LocationingMgr.SimpleLocationListener {
	private LocationingMgr locationManager;
	private MapboxMap map;
	/**
	 * Starts null and is filled either from the intent extras or by the first GPS fix; the
	 * my-position button does nothing while it is null.
	 */
	private Location location;
	private EditText address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timer_location_picker);

		CustomMapView mapView = (CustomMapView) findViewById(R.id.timer_location_map);
		mapView.setListener(new CustomMapView.CustomMapViewListener() {
			@Override
			public void onMapReady(MapboxMap newMap) {
				map = newMap;
				map.getUiSettings().setAttributionEnabled(true);
				map.getUiSettings().setLogoEnabled(true);

				// Both extras must be present; they are read as floats and the camera jumps to
				// them at zoom level 16.
				if(getIntent().hasExtra("latitude") && getIntent().hasExtra("longitude")){
					location = new Location("GPS");
					location.setLatitude(getIntent().getFloatExtra("latitude", 0));
					location.setLongitude(getIntent().getFloatExtra("longitude", 0));
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16));
				}
				if(getIntent().hasExtra("address")){
					address.setText(getIntent().getStringExtra("address"));
				}
			}
		});

		address = (EditText) findViewById(R.id.timer_location_address);
		// A missing "address" extra yields null, which an EditText shows as empty.
		address.setText(getIntent().getStringExtra("address"));
		address.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false lets the keyboard's default action still run after the lookup
				// has been started.
				new ReverseGeocode().execute();
				return false;
			}
		});

		findViewById(R.id.timer_location_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves the map centre, not the device fix, together with whatever address text is
				// currently typed. Does nothing if the map is not yet initialised.
				if (map == null) return;
				LatLng position = map.getCameraPosition().target;
				Intent data = new Intent();
				data.putExtra("latitude", position.getLatitude());
				data.putExtra("longitude", position.getLongitude());
				data.putExtra("address", address.getText().toString());
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});

		findViewById(R.id.timer_location_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ReverseGeocode().execute();
			}
		});

		findViewById(R.id.wifiap_myposition).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (location == null || map == null) return;
				map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
			}
		});

		// Updates do not start here; onResume starts them and onPause stops them.
		locationManager = new LocationingMgr(this, this);
	}

	/**
	 * Map view lifecycle is forwarded: onStart after the activity's super call, onStop before it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		((CustomMapView) findViewById(R.id.timer_location_map)).onStart();
	}

	@Override
	protected void onStop() {
		((CustomMapView) findViewById(R.id.timer_location_map)).onStop();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		locationManager.startLocationing();
	}

	@Override
	protected void onPause() {
		super.onPause();
		locationManager.stopLocationing();
	}

	@Override
	public void onNewLocationReceived(Location location) {
		// Only the first fix recenters the map; later fixes just update the stored location for
		// the my-position button. Fixes arriving before the map is initialised are ignored.
		if (this.location == null){//first location received
			if (map == null) return;
			map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
		}
		this.location = location;
	}

	@Override
	public void onFailedToReceiveLocation() {
	}


	/**
	 * Finishes without setResult, so the caller receives RESULT_CANCELED and no location.
	 */
	public void onClickHead(View v) {
		finish();
	}

	/**
	 * Looks up coordinates for the typed address: the request runs off the main thread, and the
	 * camera moves on the main thread in onPostExecute.
	 */
	class ReverseGeocode extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... voids) {
			// UTF-8 is always supported on the platform, so this unencoded fallback is only the
			// initial value and the encoded URL below replaces it.
			String url = URIConstantsPS.GEOCODER_URL + "/maps/api/geocode/json?key=YOUR_API_KEY&address=";
			try {
				url = URIConstantsPS.GEOCODER_URL + "/maps/api/geocode/json?key=YOUR_API_KEY&address=" + URLEncoder.encode(address.getText().toString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			return HttpHelper.getStringFromURL(url);
		}

		protected void onPostExecute(String result) {
			try {
				// A null response, invalid JSON, a missing "results" array or a missing field all
				// end in the empty catch, leaving the camera where it was.
				final JSONObject jObject = new JSONObject(result);
				JSONArray arr = jObject.optJSONArray("results");
				if (arr.length() < 1) return;
				// Only the first result is used; the camera pans to its geometry location and
				// keeps its current zoom.
				JSONObject addr = arr.getJSONObject(0);
				JSONObject location = addr.getJSONObject("geometry").getJSONObject("location");
				double lat = location.getDouble("lat");
				double lng = location.getDouble("lng");
				map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
			} catch (Exception e) {}
		}
	}
}
