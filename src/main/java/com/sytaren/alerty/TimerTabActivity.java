/*
 * Lets the user start a countdown timer of hours and minutes, optionally tagged with a location
 * and address, and then shows a live countdown until it runs out. Starting stores the alarm time
 * through AlertySettingsMgr, reports it to the server with AddTimerTask and schedules an exact
 * AlarmManager wake-up for AlertServicePS 30 seconds before the stored time. The stored alarm date
 * is the shared state: updateStatus reads it to switch between picker mode and countdown mode, and
 * it re-posts itself every second through the Handler while a timer is set. Cancelling, pressing
 * start on a running timer, or removeAlarm all clear the stored date, cancel the scheduled alarm
 * and send an offset of -1 to the server.
 */
package com.sytaren.alerty;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.comm.AppConstants;
import com.sytaren.alerty.services.AlertServicePS;
import com.sytaren.alerty.widgets.WheelWidget;
import com.peldevo.library.comm.HttpHelper;

import eu.alerty.enterprise.R;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class TimerTabActivity extends Activity {
	private EditText location = null;
	private EditText address = null;
	/**
	 * Stay null until one of the pickers returns a result; the address picker only gets prefilled
	 * coordinates when both are set.
	 */
	private Float longitude = null;
	private Float latitude = null;
	
	private AlertySettingsMgr settingsMgr = null;
	private Handler handler = null;
	private WheelWidget minutePicker = null;
	private WheelWidget hourPicker = null;
	private Button startButton = null;
	private Button cancelButton = null;
	private TextView counter = null;
	private View timePicker = null;
	
	/**
	 * Request codes that onActivityResult uses to tell which picker answered.
	 */
	private final int REQUEST_WLAN_PICKER = 1;
	private final int REQUEST_ADDRESS_PICKER = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timer_reforged);
		
		this.settingsMgr = AlertySettingsMgr.getInstance(getApplicationContext());
		this.handler = new Handler();
		
		// Load prefs
		this.location = (EditText)findViewById(R.id.timer_tab_location);
		// Prefill the fields with the values kept from the last saved timer.
		this.location.setText(this.settingsMgr.getTimerLocation());
		this.address = (EditText)findViewById(R.id.timer_tab_address);
		this.address.setText(this.settingsMgr.getTimerAddress());
		
		// Setup controls
		this.startButton = (Button)findViewById(R.id.timer_tab_start);
		this.startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No stored timer means this tap starts one; with a running timer the same button
				// instead raises the alert at once.
				if (TimerTabActivity.this.settingsMgr.getTimerAlarm() == null) {
					// Get values
					int hours = TimerTabActivity.this.hourPicker.getCurrentItem() - 1;
					int minutes = TimerTabActivity.this.minutePicker.getCurrentItem() - 1;
					// A timer of zero length is refused with a dialog and nothing is stored or
					// scheduled.
					if (hours == 0 && minutes == 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(TimerTabActivity.this);
						builder.setTitle(R.string.timer_tab_no_values);
						builder.setNeutralButton(R.string.group_dialog_ok, null);
						builder.show();
						return;
					}
					
					// The target time is the current time plus the chosen hours and minutes, e.g.
					// 10:00:00 with 1 h 15 min gives 11:15:00.
					Calendar time = Calendar.getInstance();
					time.add(Calendar.SECOND, 0);
					time.add(Calendar.MINUTE, minutes);
					time.add(Calendar.HOUR_OF_DAY, hours);
					
					// Set alarm time
					Date date = time.getTime();
					TimerTabActivity.this.settingsMgr.setTimerAlarm(date, TimerTabActivity.this.location.getText().toString(), TimerTabActivity.this.address.getText().toString(), TimerTabActivity.this.latitude, TimerTabActivity.this.longitude);
					// The location text is sent as the task's message argument and the address
					// text as its location argument; the server gets the seconds left until the
					// date.
					new AddTimerTask(String.valueOf(TimerTabActivity.this.settingsMgr.getUserID()), TimerTabActivity.this.location.getText().toString(), TimerTabActivity.this.address.getText().toString()).execute(date);
					
					// Setup alarm
					time.add(Calendar.SECOND, -30);
					Intent updateAlarmIntent = AlertServicePS.getStartTimerAlarmIntent(TimerTabActivity.this);
					AlarmManager alarmManager = (AlarmManager)TimerTabActivity.this.getSystemService(Context.ALARM_SERVICE);
					// Request code 0 and the same service intent are used everywhere, so a new
					// timer replaces the earlier alarm and clearAlarm and removeAlarm can match it
					// to cancel.
					PendingIntent pendingIntent = PendingIntent.getService(TimerTabActivity.this, 0, updateAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					alarmManager.setExact(AlarmManager.RTC_WAKEUP, time.getTime().getTime(), pendingIntent);
					
					// Update status
					TimerTabActivity.this.updateStatus();
				} else {
					// Clears the timer before opening Tab so the countdown does not stay active
					// after the alert has been raised manually.
					TimerTabActivity.this.settingsMgr.setTimerAlarm(null, null, null);
					TimerTabActivity.this.clearAlarm();
					
					// Open alert view
					Intent dialogIntent = new Intent(TimerTabActivity.this, Tab.class);
					// These extras ask Tab to start an alert and mark the timer as its source.
					dialogIntent.putExtra("startalert", "startalert");
					dialogIntent.putExtra("source", AppConstants.ALERT_SOURCE_TIMER_ALARM);
					startActivity(dialogIntent);
				}
			}
		});
		this.cancelButton = (Button)findViewById(R.id.timer_tab_cancel);
		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the stored timer first so that updateStatus, run inside clearAlarm,
				// switches the screen back to picker mode.
				TimerTabActivity.this.settingsMgr.setTimerAlarm(null, null, null);
				TimerTabActivity.this.clearAlarm();
			}
		});
		
		// Setup time pickers
		this.minutePicker = (WheelWidget)findViewById(R.id.timer_tab_minute);
		this.minutePicker.setCurrent(0, 60, 1);
		this.hourPicker = (WheelWidget)findViewById(R.id.timer_tab_hour);
		this.hourPicker.setCurrent(0, 24, 1);
		
		this.counter = (TextView)findViewById(R.id.timer_tab_counter);
		this.timePicker = findViewById(R.id.timer_tab_time_picker);
		ImageView hour_arrow_up = findViewById(R.id.timer_hour_arrow_up);
		ImageView hour_arrow_down = findViewById(R.id.timer_hour_arrow_down);
		ImageView minute_arrow_up = findViewById(R.id.timer_minute_arrow_up);
		ImageView minute_arrow_down = findViewById(R.id.timer_minute_arrow_down);

		hour_arrow_up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each arrow scrolls the wheel by one row and keeps currentPosition between 1 and
				// 24 for hours and between 1 and 60 for minutes.
				if(hourPicker.currentPosition<24) {
					hourPicker.getRecycleView().smoothScrollToPosition(hourPicker.currentPosition + 1);
					hourPicker.currentPosition++;
				}
			}
		});

		hour_arrow_down.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(hourPicker.currentPosition>1) {
					hourPicker.getRecycleView().smoothScrollToPosition(hourPicker.currentPosition - 1);
					hourPicker.currentPosition--;
				}
			}
		});

		minute_arrow_up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(minutePicker.currentPosition<60) {
					minutePicker.getRecycleView().smoothScrollToPosition(minutePicker.currentPosition + 1);
					minutePicker.currentPosition++;
				}
			}
		});

		minute_arrow_down.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(minutePicker.currentPosition>1) {
					minutePicker.getRecycleView().smoothScrollToPosition(minutePicker.currentPosition - 1);
					minutePicker.currentPosition--;
				}
			}
		});
		// Runs once the views are bound, so a timer still running from before opens straight into
		// countdown mode.
		this.updateStatus();
		
		View timerLocation = findViewById(R.id.timer_location);
		timerLocation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The WLAN picker result fills location, address and coordinates in
				// onActivityResult.
				Intent pickerIntent = new Intent(TimerTabActivity.this, TimerWlanPicker.class);
				TimerTabActivity.this.startActivityForResult(pickerIntent, TimerTabActivity.this.REQUEST_WLAN_PICKER);
			}
		});
		
		View timeAddress = findViewById(R.id.timer_address);
		timeAddress.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent pickerIntent = new Intent(TimerTabActivity.this, TimerLocationPicker.class);
				// Known coordinates are handed over so the address picker can start from the place
				// chosen earlier.
				if(longitude != null && latitude != null){
					pickerIntent.putExtra("latitude", latitude);
					pickerIntent.putExtra("longitude", longitude);
					pickerIntent.putExtra("address", address.getText().toString());
				}
				pickerIntent.putExtra("address", address.getText().toString());
				startActivityForResult(pickerIntent, REQUEST_ADDRESS_PICKER);
			}
		});
	}

	/**
	 * Static form of clearAlarm that needs only a Context, so it can be called without this screen
	 * open; it clears the stored timer, cancels the wake-up and tells the server.
	 */
	public static void removeAlarm(Context context) {
		AlertySettingsMgr settingsMgr = AlertySettingsMgr.getInstance(context);
		settingsMgr.setTimerAlarm(null, null, null);
		Intent updateAlarmIntent = AlertServicePS.getStartTimerAlarmIntent(context);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, updateAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		alarmManager.cancel(pendingIntent);
		new AddTimerTask(String.valueOf(settingsMgr.getUserID()), null, null).execute((Date)null);
	}
	
	/**
	 * Only cancels the scheduled wake-up and reports to the server; callers must clear the stored
	 * timer first, or updateStatus will keep showing the countdown.
	 */
	private void clearAlarm() {
		// Cancel alarm
		Intent updateAlarmIntent = AlertServicePS.getStartTimerAlarmIntent(this);
		AlarmManager alarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getService(TimerTabActivity.this, 0, updateAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		alarmManager.cancel(pendingIntent);
		
		// Update status
		this.updateStatus();
		// A null date makes the task send an offset of -1.
		new AddTimerTask(String.valueOf(this.settingsMgr.getUserID()), null, null).execute((Date)null);
	}
	
	/**
	 * Brings the screen in line with the stored alarm date and, while a timer runs, keeps itself
	 * going through the Handler once per second.
	 */
	private void updateStatus() {
		Date alarmDate = this.settingsMgr.getTimerAlarm();
		
		// Remove old alarm
		if (alarmDate != null && new Date().getTime() > alarmDate.getTime()) {
			alarmDate = null;
			this.settingsMgr.setTimerAlarm(null, null, null);
		}
		
		// Update views
		if (alarmDate == null) {
			this.startButton.setText(R.string.timer_tab_start);
			this.timePicker.setVisibility(View.VISIBLE);
			this.counter.setVisibility(View.GONE);
			this.cancelButton.setEnabled(false);
			// Stops the once-per-second refresh when no timer is active.
			this.handler.removeCallbacks(this.updateThread);
			this.location.setFocusable(true);
			this.address.setFocusable(true);
			this.location.setFocusableInTouchMode(true);
			this.address.setFocusableInTouchMode(true);
			this.location.setEnabled(true);
			this.address.setEnabled(true);
			
			TextInputLayout til_addr = findViewById(R.id.timer_tab_address_layout);
			til_addr.setHintEnabled(true);
			TextInputLayout til_loc = findViewById(R.id.timer_tab_location_layout);
			til_loc.setHintEnabled(true);
		} else {
			this.startButton.setText(R.string.timer_tab_activate);
			this.timePicker.setVisibility(View.GONE);
			this.counter.setVisibility(View.VISIBLE);
			this.cancelButton.setEnabled(true);
			this.location.setEnabled(false);
			this.address.setEnabled(false);
			this.location.setFocusable(false);
			this.address.setFocusable(false);

			TextInputLayout til_addr = findViewById(R.id.timer_tab_address_layout);
			til_addr.setHintEnabled(false);
			TextInputLayout til_loc = findViewById(R.id.timer_tab_location_layout);
			til_loc.setHintEnabled(false);

			// Remaining time is split into whole hours, minutes and seconds, e.g. 3725000 ms left
			// gives 3725 s, 62 min, so 01:02:05.
			long cur = new Date().getTime();
			long seconds = (alarmDate.getTime() - cur) / 1000;
			long minutes = seconds / 60;
			long hours = minutes / 60;
			minutes = minutes % 60;
			seconds = seconds % 60;
			this.counter.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
			// Schedules the next tick; each tick calls updateStatus, which posts again until the
			// timer is cleared or expires.
			this.handler.postDelayed(this.updateThread, 1000);
		}
	}
	
	public void onClickHead(View v){
		this.finish();
	}
	
	/**
	 * Tick used by the Handler; removed in onPause and when no timer is active.
	 */
	private final Runnable updateThread = new Runnable() {
		public void run() {
			TimerTabActivity.this.updateStatus();
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		this.updateStatus();
		// updateStatus has already posted a tick when a timer is active, and this posts one more.
		this.handler.postDelayed(this.updateThread, 1000);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the ticks while the screen is not visible, so views are not updated in the
		// background.
		this.handler.removeCallbacks(this.updateThread);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The WLAN picker sends coordinates as float extras; missing extras default to 0.
		if (requestCode == REQUEST_WLAN_PICKER && resultCode == RESULT_OK) {
			this.location.setText(data.getStringExtra("location"));
			this.address.setText(data.getStringExtra("address"));
			this.latitude = data.getFloatExtra("latitude", 0);
			this.longitude = data.getFloatExtra("longitude", 0);
		}if(requestCode == REQUEST_ADDRESS_PICKER && resultCode == RESULT_OK){
			// The address picker sends coordinates as doubles, which are narrowed to float to
			// match the fields.
			this.latitude = (float) data.getDoubleExtra("latitude", 0.0);
			this.longitude = (float) data.getDoubleExtra("longitude", 0.0);
			this.address.setText(data.getStringExtra("address"));
		}
	}
	
	/**
	 * Sends a timer update to the server in the background: the user id, the seconds until the
	 * given date, and the message and location when they are not null.
	 */
	public static class AddTimerTask extends AsyncTask<Date, Void, String> {
		private String userId = null;
		private String message = null;
		private String location = null;
		
		public AddTimerTask(String userId, String message, String location) {
			this.userId = userId;
			this.message = message;
			this.location = location;
		}
		
		@Override
		protected String doInBackground(Date... params) {
			List<BasicNameValuePair> requestParams = new LinkedList<BasicNameValuePair>();
			requestParams.add(new BasicNameValuePair("user",  this.userId));

			Date timer = params[0];
			
			// Offset is whole seconds until the timer, e.g. a date 90.5 s ahead gives 90; a null
			// date means the timer was cleared and gives -1.
			long timeout = timer == null ? -1 : (timer.getTime() - new Date().getTime()) / 1000;
			requestParams.add(new BasicNameValuePair("offset", String.valueOf(timeout)));
			if(this.message != null) requestParams.add(new BasicNameValuePair("message", this.message));
			if(this.location != null) requestParams.add(new BasicNameValuePair("location", this.location));
			// Request goes to the addtimer endpoint under VariantConstants.SERVER_URL.
			return HttpHelper.getStringFromURL(VariantConstants.SERVER_URL + "/ws/addtimer.php", false, requestParams);
		}
		
		@Override
		protected void onPostExecute(String result) {
		}
	}
}
