/*
 * Drives a frame-by-frame progress value on the main thread, reporting to a listener how far a
 * fixed duration has elapsed. startNow records a start timestamp and posts animationRunnable,
 * which reposts itself every updateInterval milliseconds until the elapsed fraction reaches 1.0 or
 * cancel clears the flag and removes pending posts. Each tick passes the linear fraction and the
 * interpolator's output to the listener, and the last tick always reports 1.0 for both.
 * isAllowedToRun, startTimeTS and repeatCounter are shared between the public calls and the
 * runnable, so settings should be changed before startNow.
 */
package com.peldevo.library.timers;

import android.os.Handler;
import android.os.Looper;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public class AnimationTimer {
	public static final String			LOG_TAG						= "AnimationTimer";

	private static final int			DEFAULT_DURATION			= 1500;
	private static final int			DEFAULT_REPEAT				= 0;
	private static final int			DEFAULT_UPDATE_INTERVAL		= 10;

	private int							duration					= 0;
	private int							repeatCount					= 0;
	private int							updateInterval				= 0;
	private int							fps							= 0;
	private Interpolator				interpolator				= null;
	private AnimationTimerListener		listener					= null;
	private long						startTimeTS					= 0;

	/**
	 * Set by startNow and cleared by cancel or by the final tick; shouldRun checks it before any
	 * work, so a runnable already queued does nothing once it is false.
	 */
	private boolean						isAllowedToRun				= false;

	/**
	 * Counts in-progress updates delivered to the listener since startNow. With a nonzero
	 * repeatCount, the chain ends once this reaches it, and no final 1.0 update is sent.
	 */
	private int							repeatCounter				= 0;

	private Handler						handler						= null;

	public interface AnimationTimerListener {
		public void onNewTimerUpdate(float linearTime, float interpolatedTime);
	}

	public AnimationTimer(AnimationTimerListener listener) {
		initInternals();
		this.listener = listener;
	}

	private void initInternals() {
		duration = DEFAULT_DURATION;
		repeatCount = DEFAULT_REPEAT;
		updateInterval = DEFAULT_UPDATE_INTERVAL;
		interpolator = new LinearInterpolator();
		// Bound to the main looper, so every listener callback runs on the UI thread whichever
		// thread calls startNow.
		handler = new Handler(Looper.getMainLooper());
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	public int getUpdateInterval() {
		return updateInterval;
	}

	public void setUpdateInterval(int updateInterval) {
		this.updateInterval = updateInterval;
	}

	public int getFps() {
		return fps;
	}

	public void setFps(int fps) {
		this.fps = fps;
		// Converts frames per second to a delay in milliseconds, truncated; for example 60 fps
		// gives 1000.0 / 60 = 16.67, stored as 16.
		updateInterval = (int) (1000.0 / fps);
	}

	/**
	 * A repeatCount of 0 means no cap, so the runnable keeps going until the elapsed time passes
	 * the duration.
	 */
	private boolean shouldRun() {
		if (isAllowedToRun) {
			if (repeatCount == 0)
				return true;
			else if (repeatCounter < repeatCount)
				return true;
		}

		return false;
	}

	public void startNow() {
		repeatCounter = 0;
		isAllowedToRun = true;
		startTimeTS = System.currentTimeMillis();

		handler.post(animationRunnable);
	}

	/**
	 * Removing the callbacks stops the next scheduled tick, and clearing the flag makes any tick
	 * already in flight return without calling the listener.
	 */
	public void cancel() {
		handler.removeCallbacks(animationRunnable);
		isAllowedToRun = false;
	}

	private Runnable	animationRunnable	= new Runnable() {
												@Override
												public void run() {
													if (shouldRun()) {
														// Fraction of the duration that has passed since
														// startNow; for example 750 ms into a 1500 ms
														// duration gives 0.5, and it exceeds 1.0 when a tick
														// arrives late.
														float elapsedTime = (float) ((System.currentTimeMillis() - startTimeTS) / (double) duration);
														// Linear unless setInterpolator gave another.
														float interpolatedTime = interpolator.getInterpolation(elapsedTime);

														if (elapsedTime < 1.0) {
															if (listener != null) {
																listener.onNewTimerUpdate(elapsedTime, interpolatedTime);
																// Only incremented when a listener is set, so
																// without a listener the repeat cap never advances.
																repeatCounter++;
															}

															// Rescheduling only happens while the fraction is
															// below 1.0, which makes the animation end by itself
															// once the duration has passed.
															handler.postDelayed(this, updateInterval);
														} else {
															// The value is clamped to exactly 1.0 here instead
															// of the overshooting elapsed fraction, so listeners
															// can rely on ending at the final state.
															if (listener != null) {
																listener.onNewTimerUpdate(1.0f, 1.0f);
															}

															isAllowedToRun = false;
														}
													}
												}
											};
}
