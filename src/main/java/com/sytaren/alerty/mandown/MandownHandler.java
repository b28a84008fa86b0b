/*
 * Turns accelerometer readings into man-down and motion callbacks on a single OnMandownListener.
 * start reads the threshold and registers for accelerometer events, and stop unregisters. Each
 * event runs two checks. getAccelerometer compares the squared acceleration, in units of g,
 * against the threshold and debounces hits by 400 ms. When tilt is enabled, getBendAngleMeter
 * times how long the y reading stays below a configured limit, vibrating meanwhile and reporting
 * man-down once that lasts over 10 seconds. lastUpdate and time1/time2 carry state between events,
 * and resetTimes clears the tilt timer.
 */
package com.sytaren.alerty.mandown;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.sytaren.alerty.comm.AlertySettingsMgr;

import java.util.concurrent.TimeUnit;

public class MandownHandler implements SensorEventListener {

	private SensorManager mSensorMgr;
	private Context mContext;
	/**
	 * Only one listener is kept; addOnShakeListener replaces any earlier one.
	 */
	private OnMandownListener mShakeListener;

	// accelerometer acceleration threshold
	private float level;

	/**
	 * Time of the last reported threshold crossing. Crossings within 400 ms of it are dropped.
	 */
	private long lastUpdate;
	private boolean tiltMode;
	// time instances for measuring time difference
	private long time1 = 0;
	/**
	 * time2 is when the device was last seen untilted, or when the timer restarted. time1 is the
	 * latest tilted reading, so time1 - time2 is the tilt duration.
	 */
	private long time2 = 0;
	private VibeManager vibeManager = VibeManager.getInstance();
	private boolean isAlarmActive = false;
	private AlertySettingsMgr settingsMgr;

	public MandownHandler(Context context) {
		mContext = context;
		settingsMgr = AlertySettingsMgr.getInstance(context);
	}

	/**
	 * Registers a listener for shake notifications
	 * 
	 * @param listener
	 *            shake listener
	 */
	public void addOnShakeListener(OnMandownListener listener) {
		mShakeListener = listener;
	}

	/**
	 * Removes the listener for shake notifications
	 */
	public void removeOnShakeListener() {
		mShakeListener = null;
	}

	/**
	 * The threshold is read only here, so a changed setting takes effect on the next start.
	 */
	public void start() {
		// get force threshold from preferences
		level = settingsMgr.getMotionlevel();

		// get sensor service
		mSensorMgr = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

		// if acceleration sensor is present
		if (mSensorMgr != null) {
			// register sensor listener for listening
			mSensorMgr.registerListener(this, mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			throw new UnsupportedOperationException("Sensors not supported");
		}
	}

	public void stop() {
		if (mSensorMgr != null) {
			mSensorMgr.unregisterListener(this);
			mSensorMgr = null;
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// ignore
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			getAccelerometer(event);
			getBendAngleMeter(event);
		}
	}
	
	private void getBendAngleMeter(SensorEvent event){
		if (settingsMgr.getTiltEnabled()) {
			boolean rd1_75, rd2_75, rd3_75;
			// A lower limit needs y to drop further before a reading counts as tilted. Level 0
			// uses 3.75, 100 uses 6.93 and 200 uses 9.06; any other level keeps the previous
			// tiltMode.
			rd1_75 = event.values[1] < 9.06f;
			rd2_75 = event.values[1] < 6.93f;
			rd3_75 = event.values[1] < 3.75f;
			switch (settingsMgr.getTiltLevel()) {
				case 0:
					tiltMode = rd3_75;
					break;
				case 100:
					tiltMode = rd2_75;
					break;
				case 200:
					tiltMode = rd1_75;
					break;
				default:
					// do nothing
			}
			if (tiltMode) {
				// check if time difference is in the correct range
				long currentTime = System.currentTimeMillis();
				time1 = currentTime;
				// A gap over 1,000,000 ms, such as after resetTimes sets time2 to 0, restarts the
				// timer at now instead of firing at once. While "isInSoSMode" is set, the timer is
				// held at zero.
				if (time1 - time2 > 1000000 || settingsMgr.getBoolean("isInSoSMode", false)) {
					time1 = currentTime;
					time2 = currentTime;
				}
				// For example, with tilt held from t=0, every tilted event after t=10000 ms calls
				// onMandown until an untilted reading moves time2.
				if ((time1 - time2) > 10000 && !settingsMgr.getBoolean("isInSoSMode", false)){
					mShakeListener.onMandown();
				}
				// vibrate while the device stays tilted
				if ((time1 - time2) > 0 && !settingsMgr.getBoolean("isInSoSMode", false)) {
					vibeManager.vibrateShort();
				}
			} else {
				time2 = System.currentTimeMillis();
			}
		}

	}
	
	private void getAccelerometer(SensorEvent event) {
		float[] values = event.values;
		// Movement
		float x = values[0];
		float y = values[1];
		float z = values[2];

		// Dividing by g squared puts the value in squared g. A device at rest reads about 1, and a
		// 2 g jolt reads 4.
		float accelerationSquared = (x * x + y * y + z * z) / (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);
		long actualTime = System.currentTimeMillis();
		// The "motion" setting chooses whether a crossing reports onMotion or onMandown. Both
		// branches use the same threshold and 400 ms debounce.
		if (settingsMgr.getBoolean("motion")) {
			if (accelerationSquared >= level)
			{
				if (actualTime - lastUpdate < 400) {
					return;
				}
				lastUpdate = actualTime;
				if (mShakeListener != null) {
					mShakeListener.onMotion();
				}
			}
		} else {
			if (accelerationSquared >= level)
			{
				if (actualTime - lastUpdate < 400) {
					return;
				}
				lastUpdate = actualTime;
				if (mShakeListener != null) {
					mShakeListener.onMandown();
				}
			}
		}
	}

	/**
	 * With time2 at 0, the next tilted reading takes the over-1,000,000 ms branch and starts
	 * timing afresh.
	 */
	public void resetTimes() {
		time1 = 0;
		time2 = 0;
	}
	
	/**
	 * Small stopwatch: time() gives milliseconds since creation or the last reset, and time(unit)
	 * converts that value.
	 */
	private static class TimeWatch {
	    long starts;

	    public static TimeWatch start() {
	        return new TimeWatch();
	    }

	    private TimeWatch() {
	        reset();
	    }

	    public TimeWatch reset() {
	        starts = System.currentTimeMillis();
	        return this;
	    }

	    public long time() {
	        long ends = System.currentTimeMillis();
	        return ends - starts;
	    }

	    public long time(TimeUnit unit) {
	        return unit.convert(time(), TimeUnit.MILLISECONDS);
	    }
	}
}
