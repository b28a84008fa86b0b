/*
 * Checks the previous-alerts screen against a past alert added on the backend: its list row, the
 * detail screen's text, the track drawn as a line on the map with a start marker, and playing and
 * pausing the alert's video. styleOf reads the map's current style for the waits, which advance
 * the main looper's clock by different steps to match the map's own timings.
 */
package com.sytaren.alerty.settings;

import static com.sytaren.alerty.settings.SettingsApp.backend;
import static com.sytaren.alerty.settings.SettingsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.mapbox.geojson.LineString;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.sytaren.alerty.AppHost;
import com.sytaren.alerty.MapMarker;
import com.sytaren.alerty.VideoViewActivity;
import com.sytaren.alerty.widgets.CustomMapView;
import com.sytaren.alerty.widgets.VideoControllerView;

import eu.alerty.enterprise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

import java.util.concurrent.atomic.AtomicReference;

import server.AlertyBackend;

@RunWith(AppHost.class)
public class SettingsHistoryTest {

	@Test
	public void previousAlertShowsDetailsTrackAndVideo() throws InterruptedException {
		int id = SettingsApp.signIn("history@example.org", "+3613333333");
		// addPastAlert returns an object whose fields are filled in afterwards; the screens are
		// built only after all of them are set.
		AlertyBackend.PastAlert past = backend.addPastAlert(id, 1);
		past.message = "Fell on the stairs";
		past.start = "2026-03-03 14:05:09";
		past.end = "2026-03-03 14:20:00";
		past.acceptedBy = "Bob";
		past.acceptTime = "14:06";
		past.video = backend.url() + "/video/alert2.mp4";
		// Three points as latitude, longitude pairs; the map's line must hold all three in this
		// order.
		past.track.add(new double[]{47.4979, 19.0402});
		past.track.add(new double[]{47.4981, 19.0403});
		past.track.add(new double[]{47.4984, 19.0405});
		SettingsHistoryActivity history = Robolectric.buildActivity(SettingsHistoryActivity.class).setup().get();
		ListView list = history.findViewById(R.id.LVPreviousAlerts);
		waitFor(() -> list.getAdapter().getCount() == 1);
		// Measuring and laying out the list gives it a size before a row view is fetched from the
		// adapter.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Fell on the stairs", ((TextView) row.findViewById(R.id.TVVideoName)).getText().toString());
		// The row shows the start time as day, month name, year and hours:minutes, with the
		// seconds dropped.
		assertEquals("03 March 2026 - 14:05", ((TextView) row.findViewById(R.id.TVVideoDate)).getText().toString());
		// The text shown for an empty list is hidden once the list holds an alert.
		assertEquals(View.INVISIBLE, history.findViewById(R.id.LVPreviousAlertsText).getVisibility());

		row.performClick();
		Intent intent = shadowOf(history).getNextStartedActivity();
		SettingsHistoryAlertActivity alert = Robolectric.buildActivity(SettingsHistoryAlertActivity.class, intent).setup().get();
		AtomicReference<MapboxMap> map = new AtomicReference<>();
		((CustomMapView) alert.findViewById(R.id.history_alert_map)).getMapAsync(map::set);
		waitFor(() -> styleOf(map.get()) != null, 0);   // the map library's style, loaded while the app's clock stands still
		TextView details = alert.findViewById(R.id.history_alert_details);
		waitFor(() -> details.getText().length() > 0);
		// The details begin with the text for alert type 1, then the message, then start and end
		// joined by " - ".
		assertTrue(details.getText().toString(), details.getText().toString().startsWith(alert.getString(R.string.alert_type_1) + "\nFell on the stairs\n2026-03-03 14:05:09 - 2026-03-03 14:20:00"));
		assertTrue(details.getText().toString().contains("Bob"));

		waitFor(() -> styleOf(map.get()) != null && styleOf(map.get()).getSource("line-source") != null, 500);   // the map view's 3 s set-up, then the track's retry
		LineString track = (LineString) ((GeoJsonSource) styleOf(map.get()).getSource("line-source")).querySourceFeatures(null).get(0).geometry();
		assertEquals(3, track.coordinates().size());
		// Index 2 is the last point added, longitude 19.0405, so the line keeps the track's order.
		assertEquals(19.0405, track.coordinates().get(2).longitude(), 1e-5);
		waitFor(() -> MapMarker.at(map.get()) != null, 500);   // the start marker, once both the map and the details are there
		// The marker sits on the first track point, where the alert began.
		assertEquals("47.4979 19.0402", MapMarker.at(map.get()));

		alert.findViewById(R.id.history_alert_play).performClick();
		Intent play = shadowOf(alert).getNextStartedActivity();
		VideoViewActivity video = Robolectric.buildActivity(VideoViewActivity.class, play).setup().get();
		VideoView view = video.findViewById(R.id.videoViewActivity);
		// The video URL set on the past alert reaches the player through the detail screen's
		// intent.
		assertEquals(backend.url() + "/video/alert2.mp4", shadowOf(view).getVideoURIString());
		VideoControllerView controls = SettingsApp.find(video.findViewById(R.id.linearLayoutVideoViewContainer), VideoControllerView.class);
		// The first ImageButton in the controller toggles playback: one click starts, the next
		// pauses.
		SettingsApp.find(controls, ImageButton.class).performClick();   // play
		assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
		SettingsApp.find(controls, ImageButton.class).performClick();   // pause
		assertEquals(ShadowVideoView.PAUSE, shadowOf(view).getCurrentVideoState());
	}

	/** The map's style as it is now (the map library sets it again as its data syncs), or null while it loads. */
	private static Style styleOf(MapboxMap map) {
		// When getStyle has not run its callback by the time it returns, the reference stays null,
		// which the waits read as still loading.
		AtomicReference<Style> style = new AtomicReference<>();
		if (map != null) map.getStyle(style::set);
		return style.get();
	}
}
