/*
 * Hosts the app's four tabs and acts as the entry point for alerts, login and push registration.
 * onCreate builds the tabs in a fixed order so that index 0 is AlertScreenPS. When launched or
 * re-launched by the activate link, a "startalert" extra or the SOS_BUTTON action, it switches to
 * that tab and starts SOS mode there. It also sends the Firebase token to the backend, and opens
 * StartActivity when no user id is stored, closing itself if login does not return RESULT_OK. A
 * connectivity receiver and a self-reposting Runnable share textValue and the handler to show an
 * offline banner whose text rotates every three seconds.
 */
package com.sytaren.alerty;

import android.app.Activity;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.comm.AppConstants;
import com.sytaren.alerty.mandown.VibeManager;
import com.sytaren.alerty.settings.SettingsActivity;

import eu.alerty.enterprise.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The base activity of the application which contains the TabHost containing the various activities used for the human interface
 */
public class Tab extends TabActivity {
	/**
	 * Request code that onActivityResult matches to recognise the result coming back from
	 * StartActivity.
	 */
	private static final int REQUEST_LOGIN = 1;

	private TabHost mTabHost;
	private RelativeLayout error_banner;
	private TextSwitcher error_banner_text;
	private Handler handler;
	private ConnectivityManager connectivityManager;

	private ConnectionBroadcastReceiver broadcastReceiver;

	/**
	 * Called when the tab is first created; an activation link or SOS intent starts an alert right away
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab);
		// Both singletons get the application context, which outlives this activity, rather than
		// the activity itself.
		PrefManager.getInstance(getApplicationContext());
		VibeManager.getInstance().setContext(getApplicationContext());
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() must run before addTab when the TabHost is looked up with findViewById rather
		// than provided by the activity.
		mTabHost.setup();

		// Tab order matters: index 0 is AlertScreenPS, and every SOS path below casts
		// getCurrentActivity() to that class after selecting tab 0.
		setupTab(R.string.tab_home, "AlertScreenPS", new Intent(this, AlertScreenPS.class),
				R.drawable.tab_1_selector);

		setupTab(R.string.tab_contacts, "ContactsTab", new Intent(this, ContactsTab.class),
				R.drawable.tab_2_selector);

		setupTab(R.string.tab_functions, "FunctionsActivity", new Intent(this, FunctionsActivity.class),
				R.drawable.tab_3_selector);

		setupTab(R.string.tab_settings, "SettingsActivity", new Intent(this, SettingsActivity.class),
				R.drawable.tab_4_selector);


		error_banner = (RelativeLayout) findViewById(R.id.error_banner);
		error_banner_text = (TextSwitcher) findViewById(R.id.error_banner_text);
		error_banner_text.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
		error_banner_text.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));

		error_banner.setClickable(true);

		handler = new Handler();

		// Clears any children from the layout before setFactory, which then creates the two
		// TextViews the switcher alternates between, each white, 18 sp and centred.
		if(error_banner_text.getChildCount() < 3) {
			error_banner_text.removeAllViews();
			error_banner_text.setFactory(new ViewSwitcher.ViewFactory() {
				public View makeView() {
					TextView tv = new TextView(Tab.this);
					tv.setTextColor(Color.parseColor("#ffffff"));
					tv.setTextSize(18);
					tv.setGravity(Gravity.CENTER);
					return tv;
				}
			});
		}

		// The whole URI must equal the activate link exactly; any extra path or query string does
		// not start an alert.
		Uri data = getIntent().getData();
		if(data != null && data.toString().contentEquals("getalerty://activate")){
			getTabHost().setCurrentTab(0);
			((AlertScreenPS)getCurrentActivity()).doSetSoSMode(true,false, AppConstants.ALERT_SOURCE_WEB);
		} else {
			// Only the presence of "startalert" is checked, not its value; a missing "source"
			// extra is passed on as 0.
			if(getIntent().hasExtra("startalert") || (getIntent().getAction() != null && getIntent().getAction().contentEquals("android.intent.action.SOS_BUTTON"))){
				Log.e("Alerty", "Tab onCreate");
				getTabHost().setCurrentTab(0);
				Activity act = getCurrentActivity();
				int source = getIntent().getIntExtra("source", 0);
				((AlertScreenPS)act).doSetSoSMode(true, false, source);
			}
		}

		registerInBackground();

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		broadcastReceiver = new ConnectionBroadcastReceiver();
		// onReceive runs on the main thread after onCreate returns, so connectivityManager,
		// assigned on the next line, is set before the receiver reads it.
		registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		refreshFollowMe();

		// A user id of -1 means nobody is logged in, so the login flow is started over the tabs.
		if(AlertySettingsMgr.getInstance(this).getUserID() == -1){
			startActivityForResult(new Intent(this, StartActivity.class), REQUEST_LOGIN);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, including the user backing out of login, closes the tab
		// host.
		if(requestCode == REQUEST_LOGIN){
			if(resultCode != Activity.RESULT_OK){
				finish();
			}
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(broadcastReceiver);
		// Stops the banner cycle so the Runnable does not keep reposting and touching views after
		// the activity is destroyed.
		handler.removeCallbacks(bannerRun);
		super.onDestroy();
	}

	class ConnectionBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null active network counts as offline and shows the banner; any active network
			// hides it.
			NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
			setErrorBanner(activeInfo == null);
		}
	}

	public boolean isConnectionAvailable() {
		NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
		return activeInfo != null;
	}

	/**
	 * -1 means the banner cycle is stopped; 1, 2 and 3 are the message step bannerRun last showed.
	 */
	private int textValue = -1;

	public void setErrorBanner(boolean set) {
		error_banner.setVisibility(set ? View.VISIBLE : View.GONE);
		if(set){
			// Guard so that repeated offline broadcasts do not reset the text or post a second
			// copy of bannerRun.
			if(textValue == -1) {
				//show
				textValue = 1;

				if(!isConnectionAvailable()){
					error_banner_text.setText(getString(R.string.error_banner_text1));
				}else{
					error_banner_text.setText(getString(R.string.error_banner_text3));
				}

				// The first text change comes 3000 ms after the banner appears; bannerRun then
				// reposts itself every 3000 ms.
				handler.postDelayed(bannerRun, 3000);
			}
		} else {
			// Acts only while a cycle is running; resetting to -1 makes the next offline event
			// start again at the first message.
			if(textValue != -1) {
				//dismiss
				textValue = -1;

				error_banner_text.setText(getString(R.string.error_banner_text1));

				textValue = -1;
				handler.removeCallbacks(bannerRun);
			}
		}
	}
	/**
	 * Cycles the banner text every 3 seconds through state 1 (first message), state 2 (follow-up
	 * message) and state 3 (SMS hint), then back to 1. It reposts itself every time, so only
	 * removeCallbacks in setErrorBanner or onDestroy stops it.
	 */
	private Runnable bannerRun = new Runnable() {
		@Override
		public void run() {
			if(textValue == 1) {
				textValue = 2;

				if(!isConnectionAvailable()) {
					error_banner_text.setText(getString(R.string.error_banner_text2));
				} else {
					error_banner_text.setText(getString(R.string.error_banner_text4));
				}
			}
			else if(textValue == 2) {
				textValue = 3;

				error_banner_text.setText(getString(R.string.error_banner_sms));
			}
			else {
				textValue = 1;

				if(!isConnectionAvailable())
					error_banner_text.setText(getString(R.string.error_banner_text1));
				else{
					error_banner_text.setText(getString(R.string.error_banner_text3));
				}
			}
			handler.postDelayed(this, 3000);
		}
	};

	@Override
	protected void onNewIntent(Intent intent) {
		Uri data = intent.getData();

		// The login check is repeated here because this activity instance is reused when a new
		// intent arrives.
		if(AlertySettingsMgr.getInstance(this).getUserID() == -1){
			startActivityForResult(new Intent(this, StartActivity.class), REQUEST_LOGIN);
		}

		if(data != null && data.toString().contentEquals("getalerty://activate")){
			getTabHost().setCurrentTab(0);
			((AlertScreenPS)getCurrentActivity()).doSetSoSMode(true,false, AppConstants.ALERT_SOURCE_WEB);
		} else{
			if(intent.hasExtra("startalert") || (intent.getAction() != null && intent.getAction().contentEquals("android.intent.action.SOS_BUTTON"))){
				Log.e("Alerty", "Tab new intent");
				// Unlike onCreate, a second SOS trigger is ignored while SOS mode is already
				// running, so an active alert is not restarted.
				if(!AlertyApplication.hasSosModeBeenStarted){
					getTabHost().setCurrentTab(0);
					Activity act = getCurrentActivity();
					int source = intent.getIntExtra("source", 0);
					((AlertScreenPS)act).doSetSoSMode(true, false, source);
				} else {
					Log.e("Alerty", "Alert is already active");
				}
			}
		}
		// setIntent is not called here, so later getIntent() calls still return the intent that
		// first created the activity.
		super.onNewIntent(intent);
	}

	private void setupTab(final int labelId, final String tag, final Intent content, final int icon) {
		View tabview = createTabView(mTabHost.getContext(), icon, labelId);

		// The factory content is replaced on the next line by setContent(content); the last
		// setContent call decides what the tab shows.
		TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				return new TextView(Tab.this);
			}
		});
		setContent.setContent(content);
		mTabHost.addTab(setContent);

	}

	/**
	 * Inflates with a null parent, so the root layout parameters in tabs_bg are not applied; an
	 * icon of 0 leaves the layout's default image.
	 */
	private static View createTabView(final Context context, int icon, int title) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);

		ImageView tab_img = (ImageView) view.findViewById(R.id.tab_image);
		if(icon != 0)
			tab_img.setImageResource(icon);
		TextView tab_title = (TextView) view.findViewById(R.id.tab_title);
		tab_title.setText(title);
		return view;
	}

	public void registerInBackground() {
		// getToken runs asynchronously; a failed task returns without retrying, so no token is
		// sent until the next onCreate.
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(@NonNull Task<String> task) {
						if (!task.isSuccessful()) {
							return;
						}

						// Get new FCM registration token
						String mCodedRegistrationId = task.getResult(); // token

						String imeiKey = AlertyApplication.getIMEI();

						int appType = AlertySettingsMgr.getInstance(
								getBaseContext()).getAppType();

						// An app type of 0 is sent as "business"; any other value is sent as
						// "personal".
						String sAppType = null;
						if (appType == 0)
							sAppType = "business";
						else
							sAppType = "personal";

						Call<Void> call = AlertScreenPS.getAlertyService().storeToken(
								mCodedRegistrationId, imeiKey, sAppType);
						// Both callbacks are empty, so the outcome of the upload is neither
						// checked nor retried.
						call.enqueue(new Callback<Void>() {
							@Override
							public void onResponse(Call<Void> call,
									Response<Void> response) {
							}

							@Override
							public void onFailure(Call<Void> call,
									Throwable t) {
							}
						});
					}
				});
	}

	/**
	 * Grabs the drawing cache of the window's root view and writes it to uiautomator-screenshots
	 * on external storage, named by the current time in milliseconds.
	 */
	public static void takeScreenshot(Activity activity) {
		String pathName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/uiautomator-screenshots/" + System.currentTimeMillis() + ".png";
		View v = activity.getWindow().getDecorView().getRootView();
		v.setDrawingCacheEnabled(true);
		Bitmap bmp = Bitmap.createBitmap(v.getDrawingCache());
		v.setDrawingCacheEnabled(false);

		File file = new File(pathName);
		File file2 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/uiautomator-screenshots/");
		OutputStream outStream = null;

		try {
			// Creates the target directory before the stream is opened, since FileOutputStream
			// does not create missing parent folders.
			file2.mkdirs();
			outStream = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
			outStream.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally{
			// The stream is closed in finally even when writing failed, and errors from close are
			// swallowed.
			if(outStream != null)
				try{outStream.close();}
				catch(Exception e){}
		}

	}

    /**
     * Has an empty body, so the call in onCreate has no effect.
     */
    public void refreshFollowMe(){

    }
}
