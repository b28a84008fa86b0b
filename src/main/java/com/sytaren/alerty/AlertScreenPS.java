/*
 * Runs the main SOS screen. Holding a touch area fills a red bar, and once it is full the screen
 * enters SOS mode: it takes a wake lock, locks the UI behind a slider and a PIN popup, starts GPS
 * and reports the alert to the server, or, with no network, opens an SMS to the contacts.
 * Follow-me mode goes through the same doSetSoSMode with a followMe flag. The settings flags
 * "isInSoSMode", "isFollowMeStarted" and "locked" persist the mode, and onResume reads them to
 * rebuild the lock screen. Background threads change the UI only through timeHandler or
 * runOnUiThread.
 */
package com.sytaren.alerty;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.JsonObject;
import com.sytaren.alerty.comm.AlertInfo;
import com.sytaren.alerty.comm.AlertManager;
import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.comm.AlertySysEventMgr;
import com.sytaren.alerty.comm.AppConstants;
import com.sytaren.alerty.comm.FollowMeThread;
import com.sytaren.alerty.comm.URIConstantsPS;
import com.sytaren.alerty.database.DatabaseManager;
import com.sytaren.alerty.incomingalert.IncomingAlertActivity;
import com.sytaren.alerty.location.MapEntry;
import com.sytaren.alerty.lock.AlertyActiveTextPopup;
import com.sytaren.alerty.lock.AlertyInfoTextPopup;
import com.sytaren.alerty.lock.LockLayout;
import com.sytaren.alerty.lock.LockSlider;
import com.sytaren.alerty.lock.OnSwipeTouchListener;
import com.sytaren.alerty.lock.PinEntryPopup;
import com.sytaren.alerty.mandown.MandownService;
import com.sytaren.alerty.retrofit.AlertyService;
import com.sytaren.alerty.services.AlertServicePS;
import com.sytaren.alerty.settings.Contact;
import com.peldevo.library.comm.HttpHelper;
import com.peldevo.library.syseventmsg.SysEventMgr;
import com.peldevo.library.utils.PhoneTools;
import com.peldevo.library.utils.SysLog;
import com.peldevo.library.utils.SysTools;

import eu.alerty.enterprise.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AlertScreenPS extends AlertScreenPSParent implements SysEventMgr.OnEventListener
{
	/**
	 * Request code checked in onActivityResult: any result other than RESULT_OK clears the stored
	 * user phone number.
	 */
	private static final int ACTION_VERIFYNUMBER = 1;
	/**
	 * Request code handed to the Play Services error dialog shown by checkPlayServices.
	 */
	private static final int ACTION_PLAY_SERVICES_RESOLUTION = 5;

    private final String TAG = "AlertScreenPS";

	/**
	 * Its LinearLayout weight is set to pushCounter on every timer tick, so it grows while the
	 * touch area is held and shrinks after release.
	 */
	private View redBackground;
	private RecyclerView bannerList;
	private BannerAdapter adapter;

	/**
	 * Created in the constructor so it exists before onCreate, which points its delegate at the
	 * banner adapter; alerts added through setCurrentAlert then reach the banner list.
	 */
	private AlertManager alertManager;

	/**
	 * Set in onPause and cleared in onResume, so the sync and map refresh in onResume run only
	 * when the screen comes back from a pause, not on its first resume.
	 */
	private boolean onPaused = false;

	/**
	 * Polls the followed user's position; null means no poll is running, which keeps repeated
	 * FOLLOW_ME_RECEIVED events from starting a second timer.
	 */
	private Timer followMeReceivedTimer;

	/**
	 * Hold progress. Each 10 ms tick adds 0.005 while held and subtracts 0.005 after release, so
	 * it passes 1 after 201 ticks, about 2 seconds of holding, and drains at the same rate.
	 */
	private float pushCounter;
	/**
	 * One Timer, created in onCreate, runs every press task.
	 */
	private Timer timer;
	/**
	 * Non-null while a press animation runs; ACTION_DOWN schedules a new task only when this is
	 * null.
	 */
	private TimerTask timerTask;
	/**
	 * Written by the touch listener on the UI thread and read by the task on the Timer thread.
	 */
	private boolean pushPressed;

	private int followMeReceivedId;
	private String followMeReceivedName;
	/**
	 * Held while SOS mode is active; replaced on each SOS start and released when SOS ends.
	 */
	private PowerManager.WakeLock alertWakeLock;
	/**
	 * Assigned at the end of onCreate; getAlertyService hands it out while an instance is
	 * registered.
	 */
	private AlertyService alertyService;

	public AlertScreenPS()
	{
		alertManager = new AlertManager();
	}

	/**
	 * Returns the registered activity's client, or, when no instance is registered, builds a fresh
	 * Retrofit client against the same base URL with 60-second read and connect timeouts. Timer
	 * callbacks can therefore reach the server after onDestroy has cleared INSTANCE.
	 */
	public static AlertyService getAlertyService() {
		if (AlertScreenPS.getInstance() == null) {
			OkHttpClient.Builder builder = new OkHttpClient.Builder();
			builder.readTimeout(60, TimeUnit.SECONDS);
			builder.connectTimeout(60, TimeUnit.SECONDS);
			OkHttpClient client = builder.build();
			return new Retrofit.Builder()
					.baseUrl(URIConstantsPS.URL_ALERTY)
					.addConverterFactory(GsonConverterFactory.create())
					.client(client)
					.build()
					.create(AlertyService.class);
		} else {
			return ((AlertScreenPS)AlertScreenPS.getInstance()).alertyService;
		}
	}

	/**
	 * Finds the newest image in external storage, sorted by DATE_TAKEN descending, and uploads it
	 * with the alert id only if it was taken within the last hour; the server response is ignored.
	 */
	private void uploadScreenshot(String id) {
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_TAKEN };
		String path = null;
		String bucket = null;
		long date = 0;
		Cursor cursor = getApplicationContext().getContentResolver().query(uri, projection, null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
		int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		int bucketIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		int dateIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN);

		// Only the first row is read; with no images nothing is uploaded.
		if(cursor.moveToNext()){
			path = cursor.getString(columnIndex);
			bucket = cursor.getString(bucketIndex);
			int type = cursor.getType(dateIndex);
			date = cursor.getLong(dateIndex);
			// Example: an image taken at 10:00 gives 11:00 here, so it is uploaded only if the
			// current time is still before 11:00.
			Date after = new Date(date + 3600*1000);
			if (after.after(new Date())) {
				File file = new File(path);
				// The file goes in a part named "image"; the alert id travels as a separate
				// form-data body.
				MultipartBody.Part body = MultipartBody.Part.createFormData("image", file.getName(), RequestBody.create(MediaType.parse("image/*"), file));
				RequestBody e = RequestBody.create(MediaType.parse("multipart/form-data"), id);
				alertyService.screenshot(body, e).enqueue(new Callback<JsonObject>() {
					@Override
					public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

					}

					@Override
					public void onFailure(Call<JsonObject> call, Throwable t) {
					}
				});
			}
		}
	}

	/**
	 * Incoming chat text goes to the SOS active popup, and is dropped when that popup has not been
	 * created.
	 */
	@Override
	public void messageReceived(String from, String message) {
		if (alertyActiveTextPopup != null)
			alertyActiveTextPopup.messageReceived(from, message);
	}

	/**
	 * Order matters here: INSTANCE and the managers are set before the layout, and the banner
	 * adapter exists before doStartAlertService and doSetSoSMode add banners. alertyService is
	 * only assigned at the very end, so nothing earlier in this method may use it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		INSTANCE = this;
		settingsMgr = AlertySettingsMgr.getInstance(this);
		sysLog = new SysLog(AlertScreenPS.this.toString());
		sysEventMgr = AlertySysEventMgr.getInstance();
		setContentView(R.layout.activity_main);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    // Channels exist only from Android O; on older versions notifications are posted without
	    // one.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        // Same channel id that addRemoveNoti uses; re-creating an existing channel does not
	        // change its importance or vibration, so the settings made here stay in effect for
	        // that id.
	        final String NOTIFICATION_CHANNEL_ID = "channel_default6";
	        final String channelDescription = "Default channel";
	        final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelDescription, NotificationManager.IMPORTANCE_HIGH);
	        channel.enableVibration(true);
	        // Pattern: no initial delay, 1000 ms vibration, 500 ms pause, 1000 ms vibration.
	        channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
	        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
	        channel.setShowBadge(true);
	        // Bubbles can only be allowed from API 29.
	        if (Build.VERSION.SDK_INT >= 29)
	            channel.setAllowBubbles(true);
	        notificationManager.createNotificationChannel(channel);

			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.build();
			// Custom sound for the incoming-alarm channel, addressed by package name and numeric
			// resource id.
			Uri soundUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131755009");
			// A second high-importance channel with lights, vibration and that sound; a channel's
			// sound can only be set before it is first created.
			final NotificationChannel channel2 = new NotificationChannel(
					"channel_incoming_alarm",
					getString(R.string.app_name),
					NotificationManager.IMPORTANCE_HIGH
			);
			channel2.enableLights(true);
			channel2.enableVibration(true);
			channel2.setSound(soundUri, audioAttributes);
			notificationManager.createNotificationChannel(channel2);
	    }

		flRootLayout = (RelativeLayout)this.findViewById(R.id.FLRootLayout);
		llVideoView = (LinearLayout)this.findViewById(R.id.videoView);
		redBackground = this.findViewById(R.id.main_redbackground);
		bannerList = (RecyclerView)this.findViewById(R.id.main_banner);
		bannerList.setLayoutManager(new LinearLayoutManager(this));
		adapter = new BannerAdapter(this);
		bannerList.setAdapter(adapter);
		// Alert list changes in AlertManager are delivered straight to the banner adapter.
		alertManager.delegate = adapter;
	
		// When the slider is unlocked, both text popups are removed, the slider is hidden, and
		// then either the PIN popup is shown or, with PIN disabled, doUnlock runs at once. This
		// relies on pinEntryPopup having been created by whichever path showed the slider.
		lockLayout = new LockLayout(this, new LockSlider.LockSliderListener() {

			@Override
			public void LockSliderUnlocked() {
				if (alertyActiveTextPopup!=null)
					alertyActiveTextPopup.doRemoveAlertyActivated();
				if (alertyInfoTextPopup!=null)
					alertyInfoTextPopup.doRemoveAlertyActivated();
				lockLayout.hideLockSlider();

				if (settingsMgr.getIsPinEnabled())
					pinEntryPopup.doAddPinLock();
				else
					pinEntryPopup.doUnlock();
			}
		});
		// Hidden until a lock path shows it; added after the other children of the RelativeLayout
		// root, so it draws above them.
		lockLayout.setVisibility(View.GONE);
		flRootLayout.addView(lockLayout);

		timer = new Timer();
		
		// Press-and-hold trigger: ACTION_DOWN starts a 10 ms fixed-rate task if none is running,
		// while ACTION_UP and ACTION_CANCEL only clear pushPressed, so the running task drains the
		// bar.
		this.findViewById(R.id.main_touchback).setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					pushPressed = true;
					// A press while the bar is still draining reuses the running task, so progress
					// continues from its current value instead of restarting at 0.
					if (timerTask == null)
					{
						pushCounter = 0;
						
						timerTask = new TimerTask()
						{

							@Override
							public void run()
							{
								// While SOS (not follow-me) is active the bar no longer moves: the
								// task only waits for release, then cancels itself and resets
								// progress.
								if (AlertyApplication.hasSosModeBeenStarted && !settingsMgr.getBoolean("isFollowMeStarted"))
								{
									if (!pushPressed)
									{
										timerTask.cancel();
										timerTask = null;
										pushCounter = 0;
									}
								}
								else if (pushPressed)
								{
									pushCounter += 0.005f;
									
									// doSetSoSMode sets hasSosModeBeenStarted synchronously on
									// this Timer thread, so the next tick already takes the first
									// branch and SOS is triggered only once per hold.
									if (pushCounter > 1)
									{
										doSetSoSMode(true, false, AppConstants.ALERT_SOURCE_APP_BUTTON);
									}
								}
								else
								{
									pushCounter -= 0.005f;
									
									// Below zero means fully drained: the value is clamped and the
									// task is cancelled, so the next press starts a fresh task
									// from 0.
									if (pushCounter < 0)
									{
										pushCounter = 0;
										if (timerTask != null)
										{
											timerTask.cancel();
											timerTask = null;
										}
									}
								}

								// Layout params may only be changed on the UI thread, so the
								// weight update is posted; the runnable reads pushCounter when it
								// runs, not when it was posted.
								timeHandler.post(new Runnable()
								{

									@Override
									public void run()
									{
										LinearLayout.LayoutParams LLParams = (LinearLayout.LayoutParams)redBackground.getLayoutParams();
										LLParams.weight = pushCounter;
										redBackground.setLayoutParams(LLParams);
									}
									
								});
							}
						};
						
						// First run immediately, then every 10 ms.
						timer.scheduleAtFixedRate(timerTask, 0, 10);
					}
					
					// Consuming ACTION_DOWN keeps the following UP or CANCEL events coming to this
					// listener.
					return true;
				}
				else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					pushPressed = false;
					
					return true;
				}
				
				return false;
			}
		});

		if (getApplicationContext() instanceof AlertyApplication)
			((AlertyApplication) getApplicationContext()).updateIMEI();

		dbManager = ((AlertyApplication) getApplicationContext()).getDbManager();
    	
    	// Sync
    	if (AlertySettingsMgr.getInstance(this).getUserID() != -1)
    		runSynchronThread(this, positions, null, newRoute, synchronHandler);

    	doStartAlertService();

		// Restores follow-me after a restart: the persisted "isFollowMeStarted" flag re-enters the
		// mode with followMe true and source 0.
		if (settingsMgr.getBoolean("isFollowMeStarted"))
			doSetSoSMode(true, true, 0);

		// Swiping left anywhere on the root layout locks the screen.
		flRootLayout.setOnTouchListener(new OnSwipeTouchListener(AlertScreenPS.this) {

			public void onSwipeLeft() {
				showLockSlider();
			}
		});

		// Same timeouts and base URL as the fallback client built in getAlertyService.
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.readTimeout(60, TimeUnit.SECONDS);
		builder.connectTimeout(60, TimeUnit.SECONDS);
		OkHttpClient client = builder.build();
		alertyService = new Retrofit.Builder()
				.baseUrl(URIConstantsPS.URL_ALERTY)
				.addConverterFactory(GsonConverterFactory.create())
				.client(client)
				.build()
				.create(AlertyService.class);
	}
			
	@Override
	protected void onNewIntent(Intent intent)
	{
		// Keeps INSTANCE pointing at the activity that receives the intent.
		INSTANCE = this;
		
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// The listener is registered only between onStart and onStop, so onEvent is called only
		// while the screen is started.
		sysEventMgr.addListener(this);
	}
	
	@Override
	protected void onStop()
	{
		sysEventMgr.delListener(this);
    	super.onStop();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		sysLog.logg("onPause()");

		// A hidden tab bar marks the locked state; an open PIN popup is removed on pause, and
		// onResume shows the slider again from the "locked" flag.
		if (((Tab)AlertScreenPS.this.getParent()).getTabHost().getTabWidget().getVisibility() == View.GONE)
		{
			if (pinEntryPopup != null)
				pinEntryPopup.doRemovePinLock();
		}
		
		onPaused = true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Rebuilds the lock screen from the persisted flag. The slider argument is true only in
		// non-discreet SOS. An existing PIN popup is reused with whatever listener it already has;
		// a new one gets alertPinListener in SOS and pinListener otherwise.
		if (settingsMgr.getBoolean("locked", false))
		{
			((Tab)AlertScreenPS.this.getParent()).getTabHost().getTabWidget().setVisibility(View.GONE);
			boolean inSos = settingsMgr.getBoolean("isInSoSMode", false);
			lockLayout.showLockSliderImmediatelly(inSos && !settingsMgr.getIsDiscreteMode());
			if (pinEntryPopup != null) {
				pinEntryPopup.doRemovePinLock();
			} else {
				pinEntryPopup = new PinEntryPopup(
						AlertScreenPS.this,
						flRootLayout,
						settingsMgr.getUserPin(),
						inSos?alertPinListener:pinListener,
						null
				);
				pinEntryPopup.pinCode = settingsMgr.getUserPin();
			}
			if (alertyInfoTextPopup == null)
				alertyInfoTextPopup = new AlertyInfoTextPopup(AlertScreenPS.this);

			// In SOS the active popup is restored, and outside discreet mode the ongoing
			// notification too; otherwise the info view is shown.
			if (inSos) {
				if (alertyActiveTextPopup == null)
					alertyActiveTextPopup = new AlertyActiveTextPopup(AlertScreenPS.this, lockLayout.getLockFillerContainer());
				alertyActiveTextPopup.doAddAlertyActivated(settingsMgr.getIsDiscreteMode());
				if (!settingsMgr.getIsDiscreteMode())
					addRemoveNoti(true);
			}
			else
				alertyInfoTextPopup.doAddInfoView();
		}

    	// Sync and map refresh after a pause are skipped while SOS is active.
    	if (onPaused)
    	{
    		onPaused = false;

    		if (!settingsMgr.getBoolean("isInSoSMode"))
			{
				runSynchronThread(this, positions, null, newRoute, synchronHandler);
				(new GetMapsThread()).start();
			}
    	}

		// The tutorial opens once for a registered user; the flag is saved before starting it, so
		// the next resume does not open it again.
		if (settingsMgr.getUserID() > 0)
		{
			if (!settingsMgr.getTutorialOpened())
			{
				settingsMgr.setTutorialOpened(true);
				startActivity(new Intent(this, TutorialActivity.class));
			}
		}

		// Discreet-mode indicator follows the current setting on every resume.
		findViewById(R.id.main_discrete).setVisibility(settingsMgr.getIsDiscreteMode()?View.VISIBLE:View.GONE);
    }

	/**
	 * Opens the incoming-alert screen for the given alert, passing an empty string as the last
	 * argument.
	 */
	@Override
	public void showAlert(AlertInfo alertInfo) {
		Intent intent = IncomingAlertActivity.instance(
				this,
				alertInfo.alertId,
				alertInfo.alertUserId,
				alertInfo.userName,
				alertInfo.roomName,
				""
		);
		this.startActivity(intent);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		 super.onWindowFocusChanged(hasFocus); 
	}
	
	/**
	 * Everything here runs on the UI thread, so the runOnUiThread calls inside stopAllSosActions
	 * run at once, before the views below are released.
	 */
	@Override
	protected void onDestroy()
	{
		sysLog.logg("onDestroy()");

		stopAllSosActions();

		if (synchronThread!=null) {
			synchronThread.interrupt();
		}

		// References are dropped so the destroyed activity's data and views are not kept alive.
		positions = null;
		synchronThread = null;
		syncReceived = null;

		this.lockLayout.stop();
		this.flRootLayout.removeAllViews();
		this.lockLayout.removeAllViews();
		this.lockLayout.releaseLockSliderResources();
		this.flRootLayout = null;
		this.lockLayout = null;
		if (pinEntryPopup != null)
			this.pinEntryPopup.getLlPinEntryLayout().removeAllViews();
		this.pinEntryPopup = null;
		if (this.alertyActiveTextPopup != null)
			this.alertyActiveTextPopup.getLlAlertyActiveTextContainter().removeAllViews();
		this.alertyActiveTextPopup = null;
		this.alertyInfoTextPopup = null;	
		
		sysEventMgr.delListener(this);
		
		System.gc();
		super.onDestroy();

		// INSTANCE is cleared only while it still points here, so a newer instance that registered
		// itself in its own onCreate is kept.
		if (INSTANCE == this)
			INSTANCE = null;
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	  // Back during SOS or follow-me sends the user to the home screen instead of finishing,
    	  // so the activity and its mode stay alive.
    	  if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
    	  {
    		  if (settingsMgr.getBoolean("isInSoSMode", false) ||
				  settingsMgr.getBoolean("isFollowMeStarted", false))
    		  {
			      Intent i = new Intent(Intent.ACTION_MAIN);
			      i.addCategory(Intent.CATEGORY_HOME);
			      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			      startActivity(i);
			      
			      return true;
    		  }
    	  }
    	  
          return super.onKeyDown(keyCode, event);
    }

	/**
	 * Banner changes are made through runOnUiThread, so they run on the UI thread whichever thread
	 * delivers the event; FOLLOW_ME_START replaces the pending follow-me banner with the accepted
	 * one.
	 */
	@Override
	public void onEvent(int eventId, Object data) {
		if (eventId == AlertySysEventMgr.FOLLOW_ME_START) {
			this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					adapter.removeBanner(BannerAdapter.BannerType.BANNER_TYPE_FOLLOWME);
					adapter.addBanner(BannerAdapter.BannerType.BANNER_TYPE_FOLLOWME_ACCEPTED, null);
				}
			});
		} else if (eventId == AlertySysEventMgr.FOLLOW_ME_RECEIVED) {
			this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The event data must be a Pair of the followed user's id and name;
					// startFollowMeReceived later passes both to FollowMeActivity.
					Pair<Integer, String> pair = (Pair<Integer, String>)data;
					AlertScreenPS.this.followMeReceivedId = pair.first;
					AlertScreenPS.this.followMeReceivedName = pair.second;
					adapter.addBanner(BannerAdapter.BannerType.BANNER_TYPE_FOLLOWME_RECEIVED, pair.second);

					// Polling starts 5 seconds after the first event and repeats every 5 seconds;
					// success is ignored, while a failed call stops the poll, removes the banner
					// and clears the followed id and name.
					if (followMeReceivedTimer == null) {
						followMeReceivedTimer = new Timer();
						followMeReceivedTimer.scheduleAtFixedRate(new TimerTask() {
							@Override
							public void run() {
								// Goes through getAlertyService so the poll still has a client if
								// this activity is no longer registered.
								AlertScreenPS.getAlertyService().getFollowMePosition(followMeReceivedId).enqueue(new Callback<JsonObject>() {
									@Override
									public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
									}

									@Override
									public void onFailure(Call<JsonObject> call, Throwable t) {
										if (followMeReceivedTimer != null)
											followMeReceivedTimer.cancel();
										followMeReceivedTimer = null;
										adapter.removeBanner(BannerAdapter.BannerType.BANNER_TYPE_FOLLOWME_RECEIVED);
										followMeReceivedId = 0;
										followMeReceivedName = null;
									}
								});
							}
						}, 5000, 5000);
					}
				}
			});
		}
	}

	/**
	 * Starts or stops the mode with the lock screen and notification shown normally.
	 */
	@Override
	public void doSetSoSMode(boolean sosMode, final boolean followMe, final int source) {
		doSetSoSMode(sosMode, followMe, source, false);
	}

	/**
	 * The wake lock and hasSosModeBeenStarted are handled synchronously on the calling thread,
	 * which may be the press Timer thread; all UI work is posted to timeHandler. Discreet mode
	 * takes only a partial (CPU) wake lock, otherwise a full lock that also turns the screen on.
	 */
	@Override
	public void doSetSoSMode(final boolean toSosMode, final boolean followMe, final int source, final boolean silently) {
		if (toSosMode) {
			PowerManager powerManager = (PowerManager)AlertScreenPS.this.getSystemService(Context.POWER_SERVICE);
			final int wakeLockLevel = settingsMgr.getIsDiscreteMode() ?
					PowerManager.PARTIAL_WAKE_LOCK :
					PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
			// A lock from an earlier start is released before being replaced, so at most one is
			// held.
			if (alertWakeLock != null && alertWakeLock.isHeld())
				alertWakeLock.release();
			alertWakeLock = powerManager.newWakeLock(wakeLockLevel, "alerty:alertWakeLock");
			alertWakeLock.acquire();
			AlertyApplication.hasSosModeBeenStarted = true;
		} else {
			if (alertWakeLock!=null && alertWakeLock.isHeld())
				alertWakeLock.release();
		}

		if (toSosMode)
		{
			// Starting a real SOS while follow-me runs ends follow-me first: flags are cleared and
			// sync restarts. This also resets hasSosModeBeenStarted, set a few lines above, and
			// the posted block sets it again.
			if (!followMe && settingsMgr.getBoolean("isFollowMeStarted", false))
			{
				stopAllSosActions();
				settingsMgr.setBoolean("isInSoSMode", false);
				settingsMgr.setBoolean("isFollowMeStarted", false);
				AlertyApplication.hasSosModeBeenStarted = false;

				 runSynchronThread(AlertScreenPS.this, positions, null, newRoute, synchronHandler);
			}
		}
		
		timeHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// SoS mode
				if (toSosMode)
				{
					if (!settingsMgr.getIsDiscreteMode())
						PhoneTools.doVibratePhone(AlertScreenPS.this, 3000);

					AlertyApplication.hasSosModeBeenStarted = true;
					// A new SOS starts with no route sent yet.
					hasSentNewRoute = false;

					// For FollowMe no sos tab should be blocked
					if (!followMe)
					{
						TabHost tabHost = ((Tab)AlertScreenPS.this.getParent()).getTabHost();
						tabHost.getTabWidget().setVisibility(View.GONE);
						tabHost.setCurrentTab(0);

						lockLayout.showLockSliderImmediatelly(!silently && !settingsMgr.getIsDiscreteMode());
						settingsMgr.setBoolean("locked", true);

						// Any earlier popup, possibly bound to pinListener or followMePinListener,
						// is dropped so the check below builds one bound to alertPinListener.
						pinEntryPopup = null;
						
						settingsMgr.setBoolean("isInSoSMode", true);
						settingsMgr.setBoolean("isFollowMeStarted", false);
						adapter.removeBanner(BannerAdapter.BannerType.BANNER_TYPE_FOLLOWME);
						adapter.removeBanner(BannerAdapter.BannerType.BANNER_TYPE_FOLLOWME_ACCEPTED);
					}
					else
					{
						settingsMgr.setBoolean("isInSoSMode", false);
						settingsMgr.setBoolean("isFollowMeStarted", true);
						adapter.addBanner(BannerAdapter.BannerType.BANNER_TYPE_FOLLOWME, followMeName);
					}

					// GPS starts before the alert is sent, so doSendStartSos and its retries can
					// pick up a location; startGPSTask follows 5 seconds later.
					doSetupGPS();

					if (!followMe)
					{
						doSendStartSos(source);
					}

					timeHandler.postDelayed(startGPSTask, 5000);
					
					if (!followMe)
					{
						if (pinEntryPopup == null)
							pinEntryPopup = new PinEntryPopup(
									AlertScreenPS.this,
									flRootLayout,
									settingsMgr.getUserPin(),
									alertPinListener,
									null
							);

						if (alertyActiveTextPopup == null)
							alertyActiveTextPopup = new AlertyActiveTextPopup(AlertScreenPS.this, lockLayout.getLockFillerContainer());

						pinEntryPopup.pinCode = settingsMgr.getUserPin();
						// A silent or discreet start shows the popup in its discreet form and
						// posts no notification.
						alertyActiveTextPopup.doAddAlertyActivated(silently || settingsMgr.getIsDiscreteMode());
						if (!silently && !settingsMgr.getIsDiscreteMode())
							addRemoveNoti(true);
					}
				}
				else
				{
					// Leaving the mode: actions are stopped, both flags and banners cleared and
					// sync restarted; the PIN lock is removed only when not leaving follow-me.
					stopAllSosActions();

					settingsMgr.setBoolean("isInSoSMode", false);
					settingsMgr.setBoolean("isFollowMeStarted", false);
					adapter.removeBanner(BannerAdapter.BannerType.BANNER_TYPE_FOLLOWME);
					adapter.removeBanner(BannerAdapter.BannerType.BANNER_TYPE_FOLLOWME_ACCEPTED);
					AlertyApplication.hasSosModeBeenStarted = false;
				
					if (!followMe)
					{
						if (pinEntryPopup != null)
							pinEntryPopup.doRemovePinLock();
					}

					runSynchronThread(AlertScreenPS.this, positions, null, newRoute, synchronHandler);
				}
			}
		});
	}

	/**
	 * Builds a new PIN popup titled for follow-me and bound to followMePinListener; with PIN
	 * disabled, doUnlock is called at once instead of asking.
	 */
	public void addFollowmePin() {
		pinEntryPopup = new PinEntryPopup(
				AlertScreenPS.this,
				flRootLayout,
				settingsMgr.getUserPin(),
				followMePinListener,
				getString(R.string.unlock_followme_title)
		);
		pinEntryPopup.pinCode = settingsMgr.getUserPin();
		if (settingsMgr.getIsPinEnabled())
			pinEntryPopup.doAddPinLock();
		else
			pinEntryPopup.doUnlock();
	}

	public void removeFollowmePin() {
		if (pinEntryPopup !=null)
			pinEntryPopup.doRemovePinLock();
	}
	
	/**
	 * A correct PIN ends SOS locally, tells the server or contacts that SOS is closed (on a
	 * background thread) and clears "locked"; cancelling restores the active popup and the slider.
	 */
	private PinEntryPopup.PinEntryListener alertPinListener = new PinEntryPopup.PinEntryListener()
	{
		@Override
		public void onPinCodeEntered()
		{
			doSetSoSMode(false, false, 0);

			doSendStopSos();
			settingsMgr.setBoolean("locked", false);
		}

		@Override
		public void onPinLockCanceled()
		{
			// Show LockSlider again and remove PinEntry
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					pinEntryPopup.doRemovePinLock();
					
					if (alertyActiveTextPopup != null)
						alertyActiveTextPopup.doAddAlertyActivated(settingsMgr.getIsDiscreteMode());
					lockLayout.showLockSliderImmediatelly(!settingsMgr.getIsDiscreteMode());
				}
			});
		}
	};

	/**
	 * Location retry loop: each run decrements positionRetries and, while no location is known,
	 * reschedules itself every second. With the 15 set by doSendStartSos, the alert is sent at the
	 * latest on the 15th run, about 15 seconds later, with or without a location.
	 */
	private Runnable checkPosition = new Runnable()
	{
		public void run()
		{
			if (currentLocation == null) {
				positionRetries--;
				if (positionRetries > 0) {
					timeHandler.postDelayed(checkPosition, 1000);
					return;
				}
			}

			new SendStartSosThread(alertSource).start();
		}
	};
	/**
	 * Retries left for checkPosition; set together with alertSource before the first run.
	 */
	private int positionRetries;
	private int alertSource;
	
	/**
	 * Unlocks the manual lock screen: the tab bar comes back, the slider and popup are removed,
	 * "locked" is cleared and the screen may turn off again, undoing showLockSlider.
	 */
	private PinEntryPopup.PinEntryListener pinListener = new PinEntryPopup.PinEntryListener()
	{
		@Override
		public void onPinCodeEntered()
		{
			TabHost tabHost = ((Tab)AlertScreenPS.this.getParent()).getTabHost();
			tabHost.getTabWidget().setVisibility(View.VISIBLE);
			tabHost.setCurrentTab(0);

			lockLayout.hideLockSlider();
			pinEntryPopup.doRemovePinLock();
			settingsMgr.setBoolean("locked", false);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			flRootLayout.setKeepScreenOn(false);
		}

		@Override
		public void onPinLockCanceled()
		{
			// Show LockSlider again and remove PinEntry
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					lockLayout.showLockSliderImmediatelly();
					pinEntryPopup.doRemovePinLock();
				}
			});
		}
	};

	/**
	 * A correct PIN ends follow-me locally and tells the server on a FollowMeThread, with the user
	 * id and language in the query; cancelling only removes the popup.
	 */
	private PinEntryPopup.PinEntryListener followMePinListener = new PinEntryPopup.PinEntryListener()
	{

		@Override
		public void onPinCodeEntered()
		{
			doSetSoSMode(false, false, 0);

			String requestUrl = String.format(URIConstantsPS.ALERTY_URL + "/ws/stopfollowme.php?userid=%s&lang=%s", AlertySettingsMgr.getInstance(getApplicationContext()).getUserID()+"", getString(R.string.active_language));

			(new FollowMeThread(requestUrl)).start();
		}

		@Override
		public void onPinLockCanceled()
		{
			// Remove PinEntry
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					removeFollowmePin();
				}
			});
		}
	};
	
	/**
	 * Opens FollowMeActivity for the user and name saved from the last FOLLOW_ME_RECEIVED event.
	 */
	public void startFollowMeReceived() {
		Intent intent = new Intent(this, FollowMeActivity.class);
		intent.putExtra("userId", followMeReceivedId);
		intent.putExtra("name", followMeReceivedName);
		this.startActivity(intent);
	}
	
	/**
	 * Posts or cancels the SOS notification; the fixed id 1111 is used for both, so a new post
	 * replaces the old one. Tapping it brings the existing Tab screen forward through CLEAR_TOP
	 * and SINGLE_TOP.
	 */
	public void addRemoveNoti(boolean add)
	{
		if (add)
		{
			final NotificationCompat.Builder notiBuilder;
			final NotificationManager mNotificationManager;

			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	
			// If onCreate already made this channel, its high importance and vibration stay;
			// creating it here covers the case where it does not exist yet.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				final String NOTIFICATION_CHANNEL_ID = "channel_default6";
				final String channelDescription = "Flic channel";
				final NotificationChannel channel = new NotificationChannel(
						NOTIFICATION_CHANNEL_ID, channelDescription, NotificationManager.IMPORTANCE_DEFAULT);
				mNotificationManager.createNotificationChannel(channel);
			}
			
			notiBuilder =
					new NotificationCompat.Builder(this, "channel_default6")
						.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP?R.drawable.ic_mandown:R.drawable.ic_launcher)
						.setContentTitle(getString(R.string.app_name))
						.setDefaults(NotificationCompat.DEFAULT_VIBRATE|NotificationCompat.DEFAULT_LIGHTS)
						.setAutoCancel(true)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.notification_text)))
					.setContentText(getString(R.string.notification_text));
			
			// Intent for the tab screen
			Intent detailsIntent = new Intent(AlertScreenPS.this, Tab.class);
			detailsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// Pending intent to open the tab screen
			PendingIntent pDetailsIntent = PendingIntent.getActivity(AlertScreenPS.this, 0, detailsIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

			notiBuilder.setContentIntent(pDetailsIntent);
			mNotificationManager.notify(1111, notiBuilder.build());
		}
		else
		{
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1111);
		}
	}

	/**
	 * Starts the alert service and, when "motion" or "man_down" is set, the man-down service; only
	 * "man_down" adds its banner, and with "motion" set the banner is left as it is.
	 */
	public void doStartAlertService()
	{
		AlertServicePS.actionStart(getApplicationContext());

		if (settingsMgr.getBoolean("motion"))
		{
			MandownService.actionStart(this);
		}
		else if (settingsMgr.getBoolean("man_down"))
		{
			MandownService.actionStart(this);
			adapter.addBanner(BannerAdapter.BannerType.BANNER_TYPE_MANDOWN, null);
		}
		else adapter.removeBanner(BannerAdapter.BannerType.BANNER_TYPE_MANDOWN);

		// An expired timer alarm is cleared. Example: an alarm stored for 09:00 and checked at
		// 09:05 is wiped and its banner removed; one for 10:00 keeps the banner.
		Date date = settingsMgr.getTimerAlarm();
		if (date!=null) {
			Date now = new Date();
			if (now.getTime() > date.getTime()) {
				settingsMgr.setTimerAlarm(null, null, null);
				date = null;
			}
		}
		if (date==null) adapter.removeBanner(BannerAdapter.BannerType.BANNER_TYPE_TIMER);
		else adapter.addBanner(BannerAdapter.BannerType.BANNER_TYPE_TIMER, null);
	}

	public void doStopAlertService() { AlertServicePS.actionStop(getApplicationContext()); }
	
    /**
     * Starts GPS in the application, attaches the location listener when getProximiioAPI returns a
     * value, then sets the starting position.
     */
    public void doSetupGPS()
    {
		((AlertyApplication)getApplicationContext()).startGPS();
		if (((AlertyApplication)getApplicationContext()).getProximiioAPI() != null)
			((AlertyApplication)getApplicationContext()).getProximiioAPI().setListener(proximiioListener);

		setStartingPosition();
    }

	/**
	 * The stored alert is cleared first so no old alert stays behind; without a current or last
	 * known location, sending waits in checkPosition instead.
	 */
	private void doSendStartSos(int source)
	{
		settingsMgr.setAlert(null, null, null, null, null);

		Log.e("location", "getting location");
		if (currentLocation==null) {
			currentLocation = ((AlertyApplication) getApplicationContext()).lastLocation;
			if (currentLocation == null) {
				Log.e("location", "location null");
				positionRetries = 15;
				alertSource = source;
				timeHandler.postDelayed(checkPosition, 1000);
				return;
			}
		}
		new SendStartSosThread(source).start();
	}

	/**
	 * Sends the start of an alert on its own thread, since it does blocking network and database
	 * work.
	 */
	private class SendStartSosThread extends Thread
	{
		private int source;

		public SendStartSosThread(int source)
		{
			this.source = source;
		}

		@Override
		public void run()
		{
			// As a last resort an empty GPS Location is used, so latitude and longitude are sent
			// as 0.0.
			if (currentLocation==null) {
				currentLocation = ((AlertyApplication) getApplicationContext()).lastLocation;
				if (currentLocation == null)
					currentLocation = new Location(LocationManager.GPS_PROVIDER);
			}

			// Contacts come from the active group; business accounts append group 1's entries
			// after them, e.g. 2 active plus 3 group-1 contacts give a 5-element array.
			int groupId = PrefManager.getInstance(null).getInt("active_group_id");
			Contact[] contacts = AlertScreenPS.this.dbManager.getAllGroupEntry(groupId);

			String name = AlertScreenPS.this.settingsMgr.getUserName();
			String phoneNumber;

			if (settingsMgr.getAppType() == AppConstants.APP_TYPE_BUSINESS)
			{
				DatabaseManager dbManager = ((AlertyApplication)getApplicationContext()).getDbManager();

				if (dbManager != null)
					name = dbManager.getSettingsUserName();
					
				Contact[] contacts1 = AlertScreenPS.this.dbManager.getAllGroupEntry(1);
				
				if ((contacts1 != null) && (contacts1.length > 0))
				{
					Contact[] contactsF = new Contact[(contacts==null?0:contacts.length)+contacts1.length];
					
					if (contacts!=null)
						System.arraycopy(contacts, 0, contactsF, 0, contacts.length);
					System.arraycopy(contacts1, 0, contactsF, contacts==null?0:contacts.length, contacts1.length); 
					contacts = contactsF;
				}
			}
			
			// With no custom message, the default text is used with _NAME_ replaced by the user
			// name.
			String message = settingsMgr.getEmergencyMessage();
			if (message==null)
				message = getString(R.string.s_user_settings_alertmsg_default_hint).replace("_NAME_", name);

			ConnectivityManager cm = (ConnectivityManager)AlertScreenPS.this.getSystemService(Context.CONNECTIVITY_SERVICE);
					
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

			if ((activeNetwork != null) && (activeNetwork.isConnectedOrConnecting()))
			{
				// Locale.US keeps a dot as the decimal separator in the coordinates.
				String requestUrl = String.format(
						Locale.US,
						URIConstantsPS.ALERTY_URL + "/wss/startalert.php?userid=%d&lang=%s&latitude=%f&longitude=%f",
						settingsMgr.getUserID(),
						SysTools.getCurrentLanguageCode(),
						currentLocation.getLatitude(),
						currentLocation.getLongitude());

				// Contacts are numbered p1/n1, p2/n2 and so on, counting only the ones actually
				// added, so skipped or null entries leave no gaps.
				if (contacts!=null) {
					String myNumber = settingsMgr.getUserPhoneNumber();
					if (myNumber == null) myNumber = "";
					int number = 0;
					for (Contact contact:contacts) {
						if (contact != null && contact.getPhone() != null) {
							String phone = HttpHelper.getUtf8Encoded(contact.getPhone().replace(" ", "").replace("+", ""));

							// Skip contacts whose number ends like the user's own number
							int cutChars = Math.min(myNumber.length(), phone.length());
							String ownTail = myNumber.substring(myNumber.length() - cutChars);
							String contactTail = phone.substring(phone.length() - cutChars);
							if (myNumber.length() > 0 && ownTail.contentEquals(contactTail))
								continue;
							number++;

							String nm = HttpHelper.getUtf8Encoded(contact.getName());
							requestUrl = requestUrl + String.format("&p%d=%s&n%d=%s", number, phone, number, nm);
						}
					}
				}

				// The coordinates, with 14 decimals, are appended to the message text itself
				// before encoding.
				requestUrl += String.format("&message=%s&name=%s", HttpHelper.getUtf8Encoded(message + String.format(Locale.US, " %.14f %.14f", currentLocation.getLatitude(), currentLocation.getLongitude())),HttpHelper.getUtf8Encoded(name));
				if (settingsMgr.getAppType() == AppConstants.APP_TYPE_PERSONAL)
					requestUrl += "&type=personal";
				else
					requestUrl += "&type=business";

				requestUrl += String.format("&source=%d", source);

				String result = HttpHelper.getStringFromURL(requestUrl);
				sysLog.logg("Result string from " + requestUrl + " : " + result);

				try
				{
					// A missing response goes through the same path as unparseable JSON, ending in
					// the network warning.
					if (result == null)
						throw new JSONException("No response");
					JSONObject alertObject = new JSONObject(result);

					// "alert", "room" and "token" are required and throw if absent; "voice" and
					// "voicePhone" fall back to empty strings.
					String alertId = alertObject.getString("alert");
					String roomName = alertObject.getString("room");
					String token = alertObject.getString("token");
					String voice = alertObject.optString("voice");
					String voicePhone = alertObject.optString("voicePhone");
					settingsMgr.setAlert(alertId, roomName, token, voice, voicePhone);

					// Back on the UI thread the active popup is refreshed, and, if enabled, the
					// latest screenshot is uploaded under the new alert id.
					timeHandler.post(new Runnable()
					{

						@Override
						public void run()
						{
							alertyActiveTextPopup.doAddAlertyActivated(settingsMgr.getIsDiscreteMode());

							if (settingsMgr.getUploadScreenshot())
								uploadScreenshot(alertId);
						}
					});
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					// no alert was opened: the network warning tells the user, as a failing sync in SOS mode does
					timeHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							doShowNetworkErrorWarning();
						}
					});
				}
			}
			else
			{
				// No network connection
				// Message and URL
				message = message.replace("<URL>", String.format(Locale.US, "%s/map.php?lat=%.6f&lng=%.6f&l=%s", URIConstantsPS.ALERTY_URL, currentLocation.getLatitude(), currentLocation.getLongitude(), SysTools.getCurrentLanguageCode()))+String.format(Locale.US, " %.6f %.6f",currentLocation.getLatitude(), currentLocation.getLongitude());

				// "-1" is stored as the alert id when the alert went out by SMS and not through
				// the server.
				settingsMgr.setAlert("-1", null, null, null, null);

				phoneNumber = "";
				
				if (contacts != null)
				{
					// Every contact's number is joined with ";" into one smsto address; unlike the
					// online path, the user's own number is not filtered out.
					for (Contact contact : contacts)
					{
						if (phoneNumber.length() > 0)
							phoneNumber += ";";
						phoneNumber += contact.getPhone();
					}

					AlertScreenPS.this.sendIntentSMS(phoneNumber, message);
				}
			}
		}
	}

	/**
	 * Closes SOS on a background thread: online it calls the close endpoint and only logs the
	 * reply; offline it opens an SMS with the close message. Both paths then restart the man-down
	 * service if enabled, remove the timer alarm and its banner.
	 */
	private void doSendStopSos()
	{
		new Thread()
		{
			@Override
			public void run()
			{
		    	String name = AlertScreenPS.this.settingsMgr.getUserName();
		    	
		    	if (settingsMgr.getAppType() == AppConstants.APP_TYPE_BUSINESS)
				{
					DatabaseManager dbManager = ((AlertyApplication)AlertScreenPS.this.getApplicationContext()).getDbManager();
					
					if (dbManager != null)
						name = dbManager.getSettingsUserName();
				}
				
				ConnectivityManager cm = (ConnectivityManager)AlertScreenPS.this.getSystemService(Context.CONNECTIVITY_SERVICE);
						
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

				if ((activeNetwork != null) && (activeNetwork.isConnectedOrConnecting()))
				{
						try
						{
							// UTF-8 is always supported, so the catch is only there because the
							// checked exception must be handled.
							name = URLEncoder.encode(name, "UTF-8");
						}
						catch (UnsupportedEncodingException e1)
						{
							e1.printStackTrace();
						}
						String requestUrl =  String.format(URIConstantsPS.ALERTY_URL + "/wss/closesos2.php?user=%d&name=%s&lang=%s", settingsMgr.getUserID(), name, SysTools.getCurrentLanguageCode());
		    			String result = HttpHelper.getStringFromURL(requestUrl);

		    			sysLog.logg("_responseStr from URL " + requestUrl + " : "+ result);
				}
				else
				{
					if (currentLocation == null)
						currentLocation = ((AlertyApplication) getApplicationContext()).lastLocation;
					// Same location fallback as for starting an alert: last known location, else
					// an empty GPS Location at 0.0, 0.0.
					if (currentLocation == null)
						currentLocation = new Location(LocationManager.GPS_PROVIDER);
					String message = AlertScreenPS.this.getString(R.string.s_user_settings_alertmsg_close).replace("_NAME_", name).replace("<URL>", String.format(Locale.US, "%s/map.php?lat=%.6f&lng=%.6f&l=%s", URIConstantsPS.ALERTY_URL, currentLocation.getLatitude(), currentLocation.getLongitude(), SysTools.getCurrentLanguageCode()))+String.format(Locale.US, " %.6f %.6f",currentLocation.getLatitude(), currentLocation.getLongitude());

					int groupId = PrefManager.getInstance(null).getInt("active_group_id");
					Contact[] contacts = AlertScreenPS.this.dbManager.getAllGroupEntry(groupId);
					
					if (contacts != null)
					{
						String phones = "";
						for (Contact contact : contacts)
						{
							if (phones.length() > 0)
								phones += ";";
							phones += contact.getPhone();
						}

						sendIntentSMS(phones, message);
					}
					
					// As when starting offline, "-1" marks the alert as handled without the
					// server.
					settingsMgr.setAlert("-1", null, null, null, null);
				}


		    	if (settingsMgr.getBoolean("motion"))
				{
					MandownService.actionStart(AlertScreenPS.this);
				}
				else if (settingsMgr.getBoolean("man_down"))
				{
					MandownService.actionStart(AlertScreenPS.this);
				}

		    	TimerTabActivity.removeAlarm(AlertScreenPS.this);

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						adapter.removeBanner(BannerAdapter.BannerType.BANNER_TYPE_TIMER);
					}
				});
			}
		}.start();
	}
	
	/**
	 * Replaces the stored map entries with the server's list. Old entries are deleted before
	 * parsing, so an unparseable reply leaves none, while a single bad entry is skipped and the
	 * rest are still stored.
	 */
	private class GetMapsThread extends Thread
	{
		@Override
		public void run()
		{
			String requestUrl = String.format(Locale.US, URIConstantsPS.ALERTY_URL + "/wss/maps.php?id=%d&pin=%s", settingsMgr.getUserID(), settingsMgr.getUserPin());
			String result = HttpHelper.getStringFromURL(requestUrl);

			if (result != null)
			{
				try
				{
					dbManager.delMapEntries();
					JSONArray mapEntries = new JSONArray(result);
	
					for (int i = 0; i < mapEntries.length(); i++)
					{
						JSONObject mapObject = mapEntries.getJSONObject(i);
						MapEntry mapEntry;
						
						try
						{
							mapEntry = new MapEntry(mapObject);
							dbManager.addMapEntry(mapEntry);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	public void doHideNetworkErrorWarning()
	{
		L.l("Alerty", "doHideNetworkErrorWarning");
		
		// Tolerates having no parent Tab, in which case nothing is shown.
		Tab parentTab = (Tab)this.getParent();
		
		if (parentTab != null)
		{
			parentTab.setErrorBanner(false);
		}
	}
	
	public void doShowNetworkErrorWarning()
	{
		L.l("Alerty", "doShowNetworkErrorWarning");

		Tab parentTab = (Tab)this.getParent();
		parentTab.setErrorBanner(true);
	}

	/**
	 * Manual lock: hides the tabs, shows the info view and the slider, builds a PIN popup bound to
	 * pinListener, persists "locked" and keeps the screen on until pinListener unlocks. Locking
	 * also ends a running follow-me.
	 */
	@Override
	public void showLockSlider()
	{
		TabHost tabHost = ((Tab)AlertScreenPS.this.getParent()).getTabHost();
		tabHost.getTabWidget().setVisibility(View.GONE);
		tabHost.setCurrentTab(0);

		if (alertyInfoTextPopup == null)
			alertyInfoTextPopup = new AlertyInfoTextPopup(AlertScreenPS.this);

		alertyInfoTextPopup.doAddInfoView();

		lockLayout.showLockSliderImmediatelly(false);

		pinEntryPopup = new PinEntryPopup(
				AlertScreenPS.this,
				flRootLayout,
				settingsMgr.getUserPin(),
				pinListener,
				getString(R.string.unlock_lock_screen)
		);
		pinEntryPopup.pinCode = settingsMgr.getUserPin();

		settingsMgr.setBoolean("locked", true);
		flRootLayout.setKeepScreenOn(true);

		if (settingsMgr.getBoolean("isFollowMeStarted")) {
			settingsMgr.setBoolean("isFollowMeStarted", false);
			doSetSoSMode(false, false, 0);
		}
	}
	
	/**
	 * Runs on the UI thread: cancels the pending update and GPS-start tasks, removes the follow-me
	 * banners and the notification, restarts tracking when enabled, shows the tab bar and detaches
	 * the location listener.
	 */
	public void stopAllSosActions()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				timeHandler.removeCallbacks(mUpdateTimeTask);
				timeHandler.removeCallbacks(startGPSTask);

				stopFollowMe();

				addRemoveNoti(false);

				if (settingsMgr.getIsTracking())
					((AlertyApplication)AlertScreenPS.this.getApplication()).startTracking();
		    	
				((Tab)AlertScreenPS.this.getParent()).getTabHost().getTabWidget().setVisibility(View.VISIBLE);

				if ((AlertScreenPS.this.getApplicationContext()!=null) && (((AlertyApplication)AlertScreenPS.this.getApplicationContext()).getProximiioAPI() != null))
				{
					((AlertyApplication)AlertScreenPS.this.getApplicationContext()).getProximiioAPI().setListener(null);
					((AlertyApplication)AlertScreenPS.this.getApplicationContext()).startTracking();
				}
			}
		});
	}
	
	public void stopFollowMe()
	{
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				adapter.removeBanner(BannerAdapter.BannerType.BANNER_TYPE_FOLLOWME);
				adapter.removeBanner(BannerAdapter.BannerType.BANNER_TYPE_FOLLOWME_ACCEPTED);
			}
		});
	}

	@Override
	public void setCurrentAlert(int alertId, int alertUserId, String message, String roomName, String token, String userName) {
		// Arguments are passed in addAlert's order, with userName placed before message.
		alertManager.addAlert(alertId, alertUserId, userName, message, roomName, token);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == ACTION_VERIFYNUMBER)
		{
			if (resultCode != RESULT_OK)
				AlertySettingsMgr.getInstance(this).setUserPhoneNumber("");
		}
	}

	private void sendIntentSMS(String phoneNumber, String body)
	{
		// Opens the messaging app with recipients and text filled in; several numbers are given in
		// one ";"-separated string.
		Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:"+phoneNumber));
		smsIntent.putExtra("sms_body", body);
		startActivity(smsIntent);
	}

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        ACTION_PLAY_SERVICES_RESOLUTION).show();
            } else {
                Log.i("Google Play Services", "This device is not supported.");
                // Without a user-recoverable error, the screen is closed.
                finish();
            }
            return false;
        }
        return true;
    }

}
