/*
 * Drives the Functions tab. The timer button opens the timer screen. Two switches store the
 * man-down and motion settings and start or stop MandownService after each change. Follow-me
 * shortens a link to the user's follow-me map, opens the SMS app with it, and tells the server and
 * the home screen that follow-me has started.
 */
package com.sytaren.alerty;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.comm.FollowMeThread;
import com.sytaren.alerty.comm.URIConstantsPS;
import com.sytaren.alerty.comm.UrlShortenerThread;
import com.sytaren.alerty.mandown.MandownService;

import eu.alerty.enterprise.R;

import java.util.Locale;

/**
 * The Functions tab: timer alarm, man-down and motion detection (settings "man_down" and "motion",
 * read by AlertScreenPS, MandownHandler and BootReceiver) and follow-me by SMS link.
 */
public class FunctionsActivity extends Activity {
	private AlertySettingsMgr settingsMgr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_functions);
		settingsMgr = AlertySettingsMgr.getInstance(getApplicationContext());

		findViewById(R.id.functions_timer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(FunctionsActivity.this, TimerTabActivity.class));
			}
		});

		// Only hides the container; the man-down switch is still set up and keeps its setting.
		findViewById(R.id.functions_mandown_container).setVisibility(getResources().getBoolean(R.bool.showManDown) ? View.VISIBLE : View.GONE);
		setupSwitch(R.id.functions_mandown, "man_down");
		setupSwitch(R.id.functions_motion, "motion");

		findViewById(R.id.functions_follow_me).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFollowMe();
			}
		});
	}

	private void setupSwitch(int id, final String key) {
		Switch sw = (Switch) findViewById(id);
		// Checked before the listener is attached, so showing the stored value does not fire it.
		sw.setChecked(settingsMgr.getBoolean(key));
		sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settingsMgr.setBoolean(key, isChecked);
				// The service runs while at least one of the two is on. Turning motion off with
				// man_down on calls actionStart again rather than stopping.
				if (settingsMgr.getBoolean("man_down") || settingsMgr.getBoolean("motion"))
					MandownService.actionStart(FunctionsActivity.this);
				else
					MandownService.actionStop(FunctionsActivity.this);
			}
		});
	}

	/**
	 * Sends the follow-me map link by SMS and starts follow-me; while it runs, the home tab
	 * (where its banner stops it) is shown instead.
	 */
	private void startFollowMe() {
		// Already running: only switch to the home tab, where the banner stops it.
		if (settingsMgr.getBoolean("isFollowMeStarted")) {
			showHomeTab();
			return;
		}
		final String lang = getString(R.string.active_language);
		// Locale.ENGLISH keeps the formatted user id in ASCII digits whatever the device language.
		String url = String.format(Locale.ENGLISH, URIConstantsPS.urlFollowMe, settingsMgr.getUserID(), lang);
		// The callback gets the shortened link and opens the SMS app with the message and link;
		// the user still has to send it.
		new UrlShortenerThread(s -> {
			Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:"));
			sendIntent.putExtra("sms_body", getString(R.string.follow_me_message) + " " + s);
			startActivity(sendIntent);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The start request goes out once the SMS screen has opened, whether or not
					// the SMS is sent.
					new FollowMeThread(String.format(URIConstantsPS.urlFollowMeStart, "" + settingsMgr.getUserID(), lang)).start();
					if (AlertScreenPS.getInstance() != null) {
						AlertScreenPS.getInstance().followMeName = null;   // follow-me for no contact: its banner names none
						// Without a live home screen, only the server request is made here.
						AlertScreenPS.getInstance().doSetSoSMode(true, true, 0);
					}
					showHomeTab();
				}
			});
		}, url).start();
	}

	private void showHomeTab() {
		// Outside a Tab host nothing is switched.
		if (getParent() instanceof Tab)
			((Tab) getParent()).getTabHost().setCurrentTab(0);
	}
}
