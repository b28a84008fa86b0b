package com.sytaren.alerty.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import com.sytaren.alerty.AppHost;
import com.sytaren.alerty.AlertScreenPS;
import com.sytaren.alerty.FollowMeActivity;
import com.sytaren.alerty.Tab;
import com.sytaren.alerty.widgets.CustomMapView;

import eu.alerty.enterprise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(AppHost.class)
public class HomeFollowMeTest {

	// Follow-me (Functions tab) sends the shortened map link by SMS, switches to the home screen and shows its banner
	// (no contact's name) there while the positions are shared; the banner and the PIN stop it.
	@Test
	public void followMeSendsTheLinkShowsTheBannerAndStops() throws Exception {
		int me = HomeApp.signIn("Nils", "46700000040", true);
		Tab tab = HomeApp.startTab();
		AlertScreenPS home = HomeApp.home(tab);
		tab.getTabHost().setCurrentTab(2);
		Activity functions = tab.getCurrentActivity();
		functions.findViewById(R.id.functions_follow_me).performClick();

		Intent[] sms = new Intent[1];
		HomeApp.waitFor(() -> (sms[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		String link = sms[0].getStringExtra("sms_body").replaceAll(".* ", "");
		HttpURLConnection shortLink = (HttpURLConnection) new URL(link).openConnection();
		shortLink.setInstanceFollowRedirects(false);
		assertTrue(shortLink.getHeaderField("Location"), shortLink.getHeaderField("Location").endsWith("/followmap.php?id=" + me + "&lang=en"));

		RecyclerView banners = home.findViewById(R.id.main_banner);
		HomeApp.waitFor(() -> banners.getChildCount() == 1);
		assertEquals(0, tab.getTabHost().getCurrentTab());
		assertEquals("Follow me is on. Tap to stop.", ((TextView) banners.getChildAt(0).findViewById(R.id.banner_text)).getText().toString());
		home.proximiioListener.position(55.6050, 13.0038, 5);
		HomeApp.waitFor(() -> HomeApp.post("/getposition.php", "id=" + me).contains("55.605"));

		banners.getChildAt(0).performClick();
		HomeApp.pressPin(home, HomeApp.PIN);
		HomeApp.waitFor(() -> banners.getAdapter().getItemCount() == 0 && HomeApp.post("/getposition.php", "id=" + me).isEmpty());
	}

	// Another user who shares the position with this phone shows in a banner after the sync, here the one of the user's
	// return to the home screen (the home screen listens from its start on; the answer to the sync of its creation can
	// come before); the banner opens the following screen, which polls the backend for the shared position, shows it on
	// the map and tells when the sharing has ended.
	@Test
	public void followMeActivityFollowsUntilTheSharingEnds() throws Exception {
		int erik = HomeApp.backend.addAccount("erik-phone", "erik@example.org", "1111", "Erik", "46700000041");
		HomeApp.post("/ws/keepalive.php", "id=" + erik + "&battery=50&latitude=55.6050&longitude=13.0038");
		HomeApp.signIn("Nils", "46700000040", true);
		ActivityController<Tab> tab = HomeApp.startTab(new Intent());
		HomeApp.post("/ws/followme.php", "userid=" + erik + "&lang=en&p=%2B46700000040");
		tab.pause().resume();

		RecyclerView banners = HomeApp.home(tab.get()).findViewById(R.id.main_banner);
		HomeApp.waitFor(() -> banners.getChildCount() == 1);
		banners.getChildAt(0).performClick();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FollowMeActivity.class.getName(), open.getComponent().getClassName());
		FollowMeActivity follow = Robolectric.buildActivity(FollowMeActivity.class, open).setup().get();
		assertEquals("Erik", ((TextView) follow.findViewById(R.id.follow_me_name)).getText().toString());
		TextView status = follow.findViewById(R.id.follow_me_status);
		AtomicReference<Style> map = new AtomicReference<>();
		((CustomMapView) follow.findViewById(R.id.follow_me_map)).getMapAsync(m -> m.getStyle(map::set));
		HomeApp.waitFor(() -> map.get() != null && map.get().getSource("source") != null, 500);
		Point erikOnMap = (Point) ((GeoJsonSource) map.get().getSource("source")).querySourceFeatures(null).get(0).geometry();
		assertEquals(55.6050, erikOnMap.latitude(), 1e-6);
		assertEquals(13.0038, erikOnMap.longitude(), 1e-6);
		HomeApp.later(10000);
		assertEquals("", status.getText().toString());
		HomeApp.post("/ws/stopfollowme.php", "userid=" + erik + "&lang=en");
		HomeApp.waitFor(() -> status.getText().toString().equals(follow.getString(R.string.follow_me_ended)), 500);
	}
}
