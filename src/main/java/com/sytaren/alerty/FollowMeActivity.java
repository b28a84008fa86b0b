/*
 * Shows where the followed user is by polling the server while the screen is resumed. Each poll
 * enqueues one Retrofit call. A response with coordinates moves the map marker, and the next poll
 * is then scheduled 5 seconds later, but only when that call is still the current one. onPause
 * removes the queued poll and clears the current call, so a late response does not start polling
 * again. A failed call shows the ended status and schedules nothing more.
 */
package com.sytaren.alerty;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.sytaren.alerty.widgets.CustomMapView;

import eu.alerty.enterprise.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Follows the user who shares the position with us (extras "userId", "name"): the position is
 * fetched every 5 seconds and shown on the map, until the server stops answering.
 */
public class FollowMeActivity extends FragmentActivity {
	/**
	 * Milliseconds from one response to the next request, since the delay starts only after a
	 * response.
	 */
	private static final int INTERVAL = 5000;

	private int userId;
	private CustomMapView mapView;
	private TextView status;
	/**
	 * Created on the main thread, so the polls and their scheduling run there.
	 */
	private final Handler handler = new Handler();
	private Call<JsonObject> pending;

	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			pending = AlertScreenPS.getAlertyService().getFollowMePosition(userId);
			pending.enqueue(new Callback<JsonObject>() {
				@Override
				public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
					JsonObject body = response.body();
					// A body without both coordinates leaves the marker as it was, but polling
					// goes on.
					if (body != null && body.has("latitude") && body.has("longitude")) {
						Location location = new Location("followme");
						location.setLatitude(body.get("latitude").getAsDouble());
						location.setLongitude(body.get("longitude").getAsDouble());
						if (body.has("accuracy"))
							location.setAccuracy(body.get("accuracy").getAsFloat());
						mapView.setMarker(location, true);
					}
					// Identity check: after onPause sets pending to null, an in-flight response no
					// longer reschedules.
					if (call == pending)
						handler.postDelayed(poll, INTERVAL);
				}

				@Override
				public void onFailure(Call<JsonObject> call, Throwable t) {
					// Polling stops here, since nothing is rescheduled.
					status.setText(R.string.follow_me_ended);
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_follow_me);

		// 0 when the extra is missing.
		userId = getIntent().getIntExtra("userId", 0);
		((TextView) findViewById(R.id.follow_me_name)).setText(getIntent().getStringExtra("name"));
		status = (TextView) findViewById(R.id.follow_me_status);
		mapView = (CustomMapView) findViewById(R.id.follow_me_map);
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

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume starts a new chain at once; onPause ends it, so two chains never run
		// together.
		handler.post(poll);
	}

	@Override
	protected void onPause() {
		handler.removeCallbacks(poll);
		// The in-flight call is not cancelled: it may still move the marker, but it won't schedule
		// another poll.
		pending = null;
		super.onPause();
	}
}
