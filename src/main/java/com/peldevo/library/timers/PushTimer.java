/*
 * Reports, once, that a set number of milliseconds has passed since startTimer was called. A
 * java.util.Timer checks the elapsed time once a second on its own background thread, starting
 * immediately. It stops itself and calls the listener from that thread, not the UI thread. Calling
 * startTimer again restarts the count, and stopTimer abandons it.
 */
package com.peldevo.library.timers;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class PushTimer {
	public interface PushTimerListener {
		public void onTimeLimitReached();
	}

	private PushTimerListener	pushTimerListener	= null;

	private Timer				timer				= null;
	private TimerTask			timerTask			= null;

	private long				timeLimit			= 0;
	private long				firstPressTS		= 0;
	private boolean				firstPressRegistered= false;

	public PushTimer(long timeLimit, PushTimerListener pushListener) {
		this.timeLimit = timeLimit;
		this.pushTimerListener = pushListener;
	}

	public void startTimer() {
		// Cancels any earlier timer first, so repeated presses restart the countdown instead of
		// running several timers at once.
		stopTimer();

		firstPressRegistered = true;
		firstPressTS = System.currentTimeMillis();
		timer = new Timer();

		timerTask = new TimerTask() {
			@Override
			public void run() {
				if (firstPressRegistered) {
					// Because checks happen only once a second, the callback can come up to about
					// a second late; a timeLimit of 2500 ms is noticed at the check near 3000 ms.
					if (System.currentTimeMillis() - firstPressTS >= timeLimit) {
						stopTimer();

						if (pushTimerListener != null) {
							pushTimerListener.onTimeLimitReached();
						}
					}
				}
			}
		};

		// A start date of now with a 1000 ms period means the first check runs at once and repeats
		// every second.
		timer.schedule(timerTask, new Date(), 1000);
	}

	public void stopTimer() {
		firstPressRegistered = false;
		firstPressTS = 0;

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}
}
