package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

/**
 * Motion sensor that gives move/still messages and distance estimates based on the step counter.
 */

class ProximiioAccelerometer implements SensorEventListener {
	private static final String TAG = "ProximiioAccelerometer";

	/**
	 * Threshold on the acceleration magnitude; readings at or below this count as no movement.
	 */
	private static final double MOVEMENT_MAGNITUDE = 1.25;
	/**
	 * If no reading goes above the threshold for this long, the device is reported still.
	 */
	private static final long STILL_TIME = 3000; // milliseconds
	/**
	 * After this long without movement, the next start of movement restarts the distance
	 * timestamps.
	 */
	private static final long LONG_STILL_TIME = 60000; // milliseconds

	private final SensorManager sensorManager;
	private Sensor stepCounter;
	private Handler handler;
	private Callback callback;
	private float[] gravity;
	private float[] la;
	private boolean moving;
	private boolean resetTimestamps;
	private Runnable stillRunnable;
	private Runnable longStillRunnable;
	private boolean positioningAllowed;
	private int totalSteps;
	private long lastTimestamp;
	private long lastTimestampNano;

	public static boolean hasSensor(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
	}

	/**
	 * Constructor sets the SensorListener when applicable
	 *
	 * @param context  Context for the sensor manager
	 * @param callback Callback to use for actions
	 */
	public ProximiioAccelerometer(Context context, Callback callback) {
		super();

		// Acquire the Sensor manager
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Make sure we were able to get it
		if (sensorManager != null) {
			// Linear acceleration already has gravity removed, so it is tried first and needs no
			// filtering.
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

			if (sensor == null) {
				// Try to get the accelerometer sensor instead, if there is no linear acceleration
				sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			}

			// With neither sensor present, callback, handler and the arrays stay null and no
			// listener is registered, so no movement events ever arrive.
			if (sensor != null) {
				this.callback = callback;

				handler = new Handler(Looper.getMainLooper());

				// Make the still runnable for still ticks and schedule ticks to happen
				stillRunnable = () -> {
					moving = false;

					// Uses this.callback because it is only set once a motion sensor was found.
					this.callback.still();
				};
				// The first still tick is scheduled right away, so a device that never moves
				// reports still after STILL_TIME.
				handler.postDelayed(stillRunnable, STILL_TIME);

				// Make the long still runnable for the longer idle tick that will create a new short term distance estimate process
				longStillRunnable = () -> resetTimestamps = true;
				handler.postDelayed(longStillRunnable, LONG_STILL_TIME);

				// Starts as moving so the first tick above the threshold does not send a moving
				// message.
				moving = true;

				gravity = new float[3];
				la = new float[3];

				sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}

	/**
	 * deRegisters the SensorListener
	 */
	public void destroy() {
		// Only the listener is removed; ticks already posted on the handler can still fire
		// afterwards.
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	/**
	 * Handles new sensor data: step counts give distance estimates, acceleration gives moving/still state.
	 *
	 * @param event This is the inherited parameter. Sensor data comes in through here.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// The type of this sensor
		final int type = event.sensor.getType();

		// The step counter reports the total steps since boot, so distance comes from the
		// difference between two events.
		if (type == Sensor.TYPE_STEP_COUNTER) {
			// Step counter - we're using this to give distance estimates with a fixed stride length

			if (!positioningAllowed && sensorManager != null && stepCounter != null) {
				// No positioning allowed, unregister the step counter
				sensorManager.unregisterListener(this, stepCounter);
				// Null the step counter so it can be registered again when positioning is allowed
				stepCounter = null;
			}

			// Step counts are cumulative; the value keeps growing across events.
			int steps = (int) event.values[0];

			// A zero reference means either the first event or a reset from positioningAllowed,
			// and that event gives no distance.
			if (totalSteps == 0) {
				// The first event only stores the reference step count

				totalSteps = steps;

				// Get the millisecond timestamp of the current event
				lastTimestamp = System.currentTimeMillis();
				// Get the nanosecond timestamp of the current event
				lastTimestampNano = event.timestamp;

				// lastTimestampNano comes from the event itself, so it shares a base with later
				// event timestamps.
				return;
			}

			int previousSteps = totalSteps;

			// Store the step count reference for later calculations
			totalSteps = steps;

			// Compare the milliseconds to the last event
			long timestampDelta = (event.timestamp - lastTimestampNano) / 1000000L;
			// Store last event timestamp in milliseconds
			long timestamp = lastTimestamp;
			// Add the delta to the milliseconds
			timestamp += timestampDelta;

			// Give a distance estimate based on the steps
			callback.distance(0.78f * (steps - previousSteps), lastTimestamp, timestamp);

			// Store the last timestamp for calculation later
			lastTimestamp = timestamp;
			// Both references move forward together so the next delta covers only the next
			// interval.
			lastTimestampNano = event.timestamp;

			return;
		}

		if (type != Sensor.TYPE_LINEAR_ACCELERATION && type != Sensor.TYPE_ACCELEROMETER) {
			// Not a supported sensor
			return;
		}

		// The magnitude that is significant enough to consider normal movement
		double m;

		// Alpha 0.8 keeps 80% of the old gravity estimate, so each reading moves it by only a
		// fifth.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// In accelerometer, the gravity will move us a lot and that's why we need to filter some of it away

			// Alpha is calculated as t / (t + dT)
			// with t, the low-pass filter's time-constant
			// and dT, the event delivery rate
			final float alpha = 0.8f;

			// Low-pass filter: gravity slowly follows the raw reading on each axis.
			gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
			gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
			gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

			// High-pass part: the raw reading minus the gravity estimate leaves the user's
			// acceleration.
			la[0] = event.values[0] - gravity[0];
			la[1] = event.values[1] - gravity[1];
			la[2] = event.values[2] - gravity[2];

			m = sqrt(pow(la[0], 2) + pow(la[1], 2) + pow(la[2], 2));
		} else {
			// Linear sensor, so we already have the values containing the movement information! We do not need to filter!

			m = sqrt(pow(event.values[0], 2) + pow(event.values[1], 2) + pow(event.values[2], 2));
		}

		// Each reading above the threshold pushes both still timers back, so they fire only after
		// a quiet stretch.
		if (m > MOVEMENT_MAGNITUDE) {
			// Check if we were already moving
			if (moving) {
				// Still moving: remove the pending still tick and schedule it again
				handler.removeCallbacks(stillRunnable);
			} else {
				// User has started to move
				moving = true;

				// Send a moving change message
				callback.moving();

				// resetTimestamps is never cleared, so once the long still has fired every later
				// start of movement resets the timestamps.
				if (resetTimestamps) {
					lastTimestamp = System.currentTimeMillis();
					lastTimestampNano = event.timestamp;
				}
			}

			// Schedule the still time message
			handler.postDelayed(stillRunnable, STILL_TIME);

			// Remove the previous and schedule the long still runnable as we've moved now
			handler.removeCallbacks(longStillRunnable);
			handler.postDelayed(longStillRunnable, LONG_STILL_TIME);
		}
	}

	/**
	 * onAccuracyChanged is an inherited abstract which we do not use, leave empty
	 *
	 * @param sensor   Sensor that has changed
	 * @param accuracy Accuracy
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/// Allows the positioning features to be used -> re-register the step counter
	public void positioningAllowed() {
		positioningAllowed = true;

		// The step counter sensor type needs KitKat or later; a registered counter is kept as it
		// is.
		if (sensorManager == null || stepCounter != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return;
		}

		// Fetch the step counter
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

		// Stored even when null, so on devices without a step counter every call looks the sensor
		// up again.
		stepCounter = sensor;

		if (sensor != null) {
			// Reset the step reference so the next event stores a new one
			totalSteps = 0;
			// Register with a sampling period of 10 seconds
			sensorManager.registerListener(this, sensor, 10000000);
		}
	}

	public void positioningProhibited() {
		// The step counter itself is unregistered on its next event, not here.
		positioningAllowed = false;
	}

	/// Sensor callback
	public interface Callback {
		void moving();

		void still();

		/**
		 * start and end are wall-clock milliseconds; distance is in metres.
		 */
		void distance(float distance, long start, long end);
	}
}
