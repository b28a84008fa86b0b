/*
 * Full-screen countdown shown for a man-down event or, when started with the "timerAlarm" extra,
 * for an expired timer alarm. onCreate wakes the screen and posts notification 9999. It also stops
 * MandownService, starts a 30-second MyCounter and, unless discreet mode is on, loops a beep on
 * the alarm stream. If the countdown ends, it schedules Tab to raise an alert one second later and
 * finishes. Tapping cancel pauses the countdown and opens PinEntryPopup: onPinCodeEntered
 * dismisses the alarm, and onPinLockCanceled resumes counting from the seconds left. Timer alarms
 * also offer three snooze buttons that reschedule the timer. onDestroy restarts MandownService
 * only for man-down alarms.
 */
package com.sytaren.alerty.mandown;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.sytaren.alerty.AlertyApplication;
import com.sytaren.alerty.Tab;
import com.sytaren.alerty.TimerTabActivity;
import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.comm.AppConstants;
import com.sytaren.alerty.lock.PinEntryPopup;
import com.sytaren.alerty.services.AlertServicePS;

import eu.alerty.enterprise.R;

import java.util.Calendar;

public class MandownActivity extends Activity implements PinEntryPopup.PinEntryListener{

	private AlertySettingsMgr settingsMgr = null;
	private MyCounter counter;
	/**
	 * Seconds remaining. It drops by one per tick and sizes any counter started again after a
	 * cancelled PIN entry.
	 */
	private int countback = 30; // THIS IS THE COUNTDOWN TIME
	private TextView mandown_time;
	private View mandown_cancel;
	private ViewGroup mandown_root_layout;
	/**
	 * Rebuilt on every cancel tap. onPinLockCanceled uses the most recent one.
	 */
	private PinEntryPopup pinEntryPopup;
	/**
	 * Full wake lock that also turns the screen on. It is released on countdown end, on PIN entry
	 * and in onDestroy, each time only after an isHeld check.
	 */
	private PowerManager.WakeLock mandownWakeLock;
	private SoundPool pool;
	private SparseIntArray soundsMap;
	private Handler handler = new Handler();
	/**
	 * Stream of the looping beep, set in playSound. Cancel and snooze use it to pause the beep;
	 * countdown end and PIN entry use it to stop it.
	 */
	private int streamID;
	/**
	 * Taken from the intent. It picks the title, snooze buttons, unlock title and alert source,
	 * and whether MandownService restarts in onDestroy.
	 */
	private boolean isTimerAlarm;
	/**
	 * Timer location details, read from settings only for timer alarms. The snooze handler passes
	 * them back when it reschedules.
	 */
	private String alarmLocation;
	private String alarmAddress;
	private Float alarmLatitude;
	private Float alarmLongitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawableResource(R.drawable.empty);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_mandown);

        //ADD WAKELOCK SO WE WAKE UP THE PHONE
        mandownWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "alerty:mandownWakeLock");
        mandownWakeLock.acquire();

		settingsMgr = AlertySettingsMgr.getInstance(this);
		int defaults;
		// Discreet mode keeps only the notification lights. The same flag also suppresses the beep
		// and the per-tick vibration.
		if (settingsMgr.getIsDiscreteMode()) {
			defaults = Notification.DEFAULT_LIGHTS;
		} else {
			defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		}

		NotificationManager mNotificationManager =
				(NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		final String NOTIFICATION_CHANNEL_ID = "channel_alarm";
		// Notification channels exist from Android O on; older versions post without creating one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Flic channel", NotificationManager.IMPORTANCE_HIGH);
			mNotificationManager.createNotificationChannel(notificationChannel);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) ? R.drawable.ic_mandown : R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setDefaults(defaults)
				.setAutoCancel(true)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.man_down_notification)))
				.setContentText(getString(R.string.man_down_notification));
		// Tapping the notification reopens this activity. CLEAR_TOP with SINGLE_TOP reuses a
		// running instance instead of stacking a new one.
		Intent businessIntent = new Intent(this, MandownActivity.class);
		businessIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent pendingIntent = PendingIntent.getActivity(
				this,
				0,
				businessIntent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
		);

		builder.setContentIntent(pendingIntent);
		// ID 9999 is cancelled again on countdown end, PIN entry and snooze.
		mNotificationManager.notify(9999, builder.build());

		isTimerAlarm = getIntent().getBooleanExtra("timerAlarm", false);
		// Timer alarms switch the title and reveal the 5, 15 and 60 minute snooze buttons, which
		// all share onSnoozeClickListener.
		if (isTimerAlarm) {
			alarmLocation = settingsMgr.getTimerLocation();
			alarmAddress = settingsMgr.getTimerAddress();
			alarmLatitude = settingsMgr.getTimerLatitude();
			alarmLongitude = settingsMgr.getTimerLongitude();
			((TextView)findViewById(R.id.mandown_title)).setText(R.string.timer_tab_mandown_title);
			View snooze_5_btn = findViewById(R.id.mandown_5);
			snooze_5_btn.setVisibility(View.VISIBLE);
			snooze_5_btn.setOnClickListener(onSnoozeClickListener);
			View snooze_15_btn = findViewById(R.id.mandown_15);
			snooze_15_btn.setVisibility(View.VISIBLE);
			snooze_15_btn.setOnClickListener(onSnoozeClickListener);
			View snooze_60_btn = findViewById(R.id.mandown_60);
			snooze_60_btn.setVisibility(View.VISIBLE);
			snooze_60_btn.setOnClickListener(onSnoozeClickListener);
		}

		mandown_root_layout = (ViewGroup) findViewById(R.id.mandown_root_layout);
		mandown_time = (TextView) findViewById(R.id.mandown_time);
		
		mandown_cancel = findViewById(R.id.mandown_cancel);
		mandown_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new popup is built on every tap with the stored PIN. When PIN protection is
				// off, doUnlock is called instead of adding the lock.
				pinEntryPopup = new PinEntryPopup(MandownActivity.this, mandown_root_layout,settingsMgr.getUserPin(), MandownActivity.this, getString(isTimerAlarm ? R.string.unlock_timer_title : R.string.unlock_mandown_title));
				if(settingsMgr.getIsPinEnabled()) pinEntryPopup.doAddPinLock();
				else pinEntryPopup.doUnlock();
	        	
	        	// Counting and beeping pause while the popup is open. onPinLockCanceled starts a
	        	// fresh counter from countback; PIN entry ends the screen instead.
	        	counter.cancel();
				if (pool != null) pool.pause(streamID);
			}
		});
		// MandownService stays stopped while this screen runs. onDestroy starts it again for
		// man-down alarms only.
		MandownService.actionStop(this);
		
		// countback 30 times 1000 gives 30000 ms, ticking every 1000 ms.
		counter = new MyCounter(countback * 1000,1000, isTimerAlarm); // COUNTDOWN TIME AND INTERVAL
		counter.start(); 
		if(!settingsMgr.getIsDiscreteMode()){
			// A sample cannot play before it finishes loading, so playback starts from
			// onLoadComplete. Key 1 in soundsMap holds the beeping sample's ID.
			pool = new SoundPool(2, AudioManager.STREAM_ALARM, 100);
			
			soundsMap = new SparseIntArray();
	        soundsMap.put(1, pool.load(this, R.raw.beeping, 1));
	        pool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					playSound();
				}
			});
		}
	}
	
	/**
	 * Inner countdown that drives the display and vibration and raises the alert on expiry. It
	 * reads the activity's fields and keeps its own copy of isTimerAlarm.
	 */
	public class MyCounter extends CountDownTimer{
		private boolean isTimerAlarm;
		public MyCounter(long millisInFuture, long countDownInterval, boolean isTimerAlarm) {
			super(millisInFuture, countDownInterval);
			this.isTimerAlarm = isTimerAlarm;
		}

		@Override
    	public void onFinish() {
			
			if(pool != null) pool.stop(streamID);

			mandown_time.setText("0");
    		if (mandownWakeLock.isHeld()){
    			mandownWakeLock.release();
    		}
			NotificationManager notificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(9999);
			// The alert screen is started through AlarmManager one second from now with
			// "startalert" and the alarm source. NEW_TASK is needed because the intent is built
			// from the application context.
			Intent i = new Intent(AlertyApplication.getAppContext(), Tab.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("startalert","1");
			i.putExtra("source", isTimerAlarm ? AppConstants.ALERT_SOURCE_TIMER_ALARM : AppConstants.ALERT_SOURCE_MANDOWN);
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			PendingIntent alarmIntent = PendingIntent.getActivity(AlertyApplication.getAppContext(), 1234, i,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			// RTC_WAKEUP fires even while the device sleeps. The time is the current wall-clock
			// time in milliseconds plus 1000.
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTime().getTime() + 1000, alarmIntent);

			// Also called on PIN entry, but not on snooze, which sets a new timer instead.
			TimerTabActivity.removeAlarm(MandownActivity.this);

    		MandownActivity.this.finish();
        }

        @Override
        public void onTick(long millisUntilFinished) {
			// Each tick subtracts one without reading millisUntilFinished, so the display shows 30
			// minus the number of ticks seen.
			countback = countback - 1; //change count
        	mandown_time.setText("" + countback); //change text which shows in screen
        	if (!settingsMgr.getIsDiscreteMode()) VibeManager.getInstance().vibrate(1500);
        }
	}
	
	@Override
	protected void onDestroy() {
		if (counter != null && isChangingConfigurations()) counter.cancel();
		if(pool != null) pool.release();
		// Pairs with actionStop in onCreate. Timer alarms leave the service stopped.
		if (!isTimerAlarm) {
			MandownService.actionStart(this);
		}

		if (mandownWakeLock.isHeld()){
			mandownWakeLock.release();
		}
		super.onDestroy();
	}
	
	public void playSound(){
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		 
		// The alarm sound plays on STREAM_ALARM and is scaled by the alarm stream level; for
		// example, 5 of 15 gives volume 0.33.
		float actualVolume = (float)audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
		float maxVolume = (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		float volume = actualVolume / maxVolume;

		int priority = 1;
		int loop = -1;    // loop forever
		float normal_playback_rate = 1f;
		// Loop -1 repeats the beep until it is paused or stopped through streamID. Both channels
		// use the same volume ratio.
		streamID = pool.play(soundsMap.get(1), volume, volume, priority, loop, normal_playback_rate);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// disable touch events
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
          
          // Back returns without reaching super.onKeyDown; every other key gets the default
          // handling.
          case KeyEvent.KEYCODE_BACK:
              return false;
          default:
              break;
        }
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * PIN accepted: the counter was already cancelled when the popup opened, so no alert is
	 * scheduled. This cleans up and closes the screen.
	 */
	@Override
	public void onPinCodeEntered() {
    	if(mandownWakeLock.isHeld()){
    		mandownWakeLock.release();
    	}
		TimerTabActivity.removeAlarm(this);
    	if(pool != null) pool.stop(streamID);
    	NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(9999);
		finish();
	}

	/**
	 * Resumes with the seconds left. For example, cancelling at 18 starts a new 18000 ms counter
	 * that keeps counting down from 18.
	 */
	@Override
	public void onPinLockCanceled() {
    	pinEntryPopup.doRemovePinLock();
    	counter = new MyCounter(countback * 1000,1000, isTimerAlarm); // COUNTDOWN TIME AND INTERVAL
		counter.start();
	}

	private OnClickListener onSnoozeClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			Calendar cal = Calendar.getInstance();
			// Only the three snooze buttons use this listener, so cal moves ahead by 5, 15 or 60
			// minutes.
			switch (view.getId()) {
				case R.id.mandown_5:
					cal.add(Calendar.MINUTE, 5);
					break;
				case R.id.mandown_15:
					cal.add(Calendar.MINUTE, 15);
					break;
				case R.id.mandown_60:
					cal.add(Calendar.MINUTE, 60);
					break;
			}
			// The new timer time is saved locally and also sent through AddTimerTask with the user
			// ID and the same location details.
			settingsMgr.setTimerAlarm(cal.getTime(), alarmLocation, alarmAddress, alarmLatitude, alarmLongitude);
			new TimerTabActivity.AddTimerTask(String.valueOf(settingsMgr.getUserID()),
					alarmLocation,
					alarmAddress)
					.execute(cal.getTime());

			// The service alarm fires 30 seconds before the new timer time. A 15-minute snooze at
			// 10:00:00 stores 10:15:00 and fires at 10:14:30.
			cal.add(Calendar.SECOND , -30);

			Intent startAlertServiceIntent = AlertServicePS.getStartTimerAlarmIntent(MandownActivity.this);
			AlarmManager mAlarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

			// CANCEL_CURRENT replaces a pending service alarm with the same request code and
			// intent, so repeated snoozes leave only the latest one.
			PendingIntent alarmIntent = PendingIntent.getService(MandownActivity.this, 0, startAlertServiceIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			mAlarmMgr.setExact(AlarmManager.RTC_WAKEUP, cal.getTime().getTime(), alarmIntent);

			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(9999);
			// Cancelling before finish keeps onFinish from scheduling an alert after a snooze.
			counter.cancel();
			if (pool != null) pool.pause(streamID);
			MandownActivity.this.finish();
		}
	};

}
