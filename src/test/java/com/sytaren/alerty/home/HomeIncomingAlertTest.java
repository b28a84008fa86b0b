/*
 * A Robolectric test of an alert that another user sends to this phone: the home screen shows a
 * banner, which opens the incoming-alert screen with the backend's text and map marker. Accepting
 * is recorded at the backend, and closing the alert there makes the home screen drop the banner.
 * The backend is driven with HomeApp.post, as another device would.
 */
package com.sytaren.alerty.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mapbox.mapboxsdk.maps.MapboxMap;

import com.sytaren.alerty.AppHost;
import com.sytaren.alerty.MapMarker;
import com.sytaren.alerty.Tab;
import com.sytaren.alerty.incomingalert.IncomingAlertActivity;
import com.sytaren.alerty.widgets.CustomMapView;

import eu.alerty.enterprise.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(AppHost.class)
public class HomeIncomingAlertTest {

	// An alert another user sends to this phone shows a banner after the sync; the banner opens the alert with the
	// backend's information, accepting tells the backend, and the alert-info poll drops the banner once it ends.
	@Test
	public void alertOfAnotherUserShowsABannerThatOpensItToAccept() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		int me = HomeApp.signIn("Maja", "46700000030", true);
		int erik = HomeApp.backend.addAccount("erik-phone", "erik@example.org", "1111", "Erik", "46700000031");
		// The p1 and n1 fields make this phone's user a recipient; the form-encoded message holds
		// the <URL> placeholder, and the answer's alert field is the id used below.
		String alertId = new JSONObject(HomeApp.post("/wss/startalert.php", "userid=" + erik
				+ "&lang=en&latitude=57.7089&longitude=11.9746&p1=46700000030&n1=Maja&message=Help+me%21+Position%3A+%3CURL%3E&name=Erik&type=personal&source=4"))
				.getString("alert");

		// Started after the alert exists, so the home screen's sync finds it.
		Tab tab = HomeApp.startTab();
		RecyclerView banners = HomeApp.home(tab).findViewById(R.id.main_banner);
		HomeApp.waitFor(() -> banners.getChildCount() == 1);
		assertEquals("Erik has started an alert. Tap to view.", ((TextView) banners.getChildAt(0).findViewById(R.id.banner_text)).getText().toString());
		banners.getChildAt(0).performClick();

		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		IncomingAlertActivity alert = Robolectric.buildActivity(IncomingAlertActivity.class, open).setup().get();
		AtomicReference<MapboxMap> map = new AtomicReference<>();
		((CustomMapView) alert.findViewById(R.id.incoming_alert_map)).getMapAsync(map::set);
		TextView info = alert.findViewById(R.id.incoming_alert_info);
		HomeApp.waitFor(() -> info.getText().length() > 0);   // the message with the backend's map link in place of <URL>
		// The link carries the coordinates with six decimals and the lang value en.
		assertTrue(info.getText().toString(), info.getText().toString().contains("Help me! Position: " + HomeApp.backend.url() + "/map.php?lat=57.708900&lng=11.974600&l=en"));
		HomeApp.waitFor(() -> MapMarker.at(map.get()) != null, 500);   // the map's style and the view's 3 s set-up, then the marker
		// MapMarker.at gives the marker's position as latitude and longitude separated by a space.
		assertEquals("57.7089 11.9746", MapMarker.at(map.get()));
		assertEquals("Erik", ((TextView) alert.findViewById(R.id.incoming_alert_name)).getText().toString());
		alert.findViewById(R.id.incoming_alert_accept).performClick();
		// The backend records the accepting user by name, here the signed-in Maja.
		HomeApp.waitFor(() -> HomeApp.alertInfo(alertId).getJSONObject("alertinfo").getString("acceptedby").equals("Maja"));

		// Closing Erik's alert at the backend ends it; the app's alert-info poll then empties the
		// banner list.
		HomeApp.post("/wss/closesos2.php", "user=" + erik + "&name=Erik&lang=en");
		HomeApp.waitFor(() -> banners.getAdapter().getItemCount() == 0);
	}
}
