package com.sytaren.alerty;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Waiting in the app's tests: the main looper runs while the app's threads, timers and HTTP calls answer. */
public final class MainLooper {
	private MainLooper() {
	}

	/** Waits (60 s at most: a loaded machine) until the condition holds, the main looper's clock advancing by the step (ms) each round; with 0 it stands still. */
	public static void waitFor(Callable<Boolean> condition, long step) {
		// Wall-clock deadline. The looper clock below moves only by the step, so it can't time
		// this out.
		long end = System.currentTimeMillis() + 60000;
		try {
			while (true) {
				// With step 0 only tasks already due run and the looper clock stays put.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
				if (condition.call()) return;
				if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			// Assertion failures, including the timeout, pass through unwrapped. Any other
			// exception from the condition is wrapped as a failure.
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
