/*
 * Checks that an AnimationTimer given only an update callback reports the same interpolated time
 * as linear time at every update and stops at exactly 1.
 */
package com.peldevo.library.timers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnimationTimerTest {

	// A timer started without an interpolator runs linearly to its end value.
	@Test
	public void runsToTheEndWithoutAnInterpolator() throws InterruptedException {
		List<float[]> updates = new ArrayList<>();
		// Each update is stored as a pair: index 0 is linear time, index 1 is interpolated time.
		AnimationTimer timer = new AnimationTimer((linearTime, interpolatedTime) -> updates.add(new float[]{linearTime, interpolatedTime}));
		timer.startNow();
		// the timer reads the wall clock
		for (int i = 0; i < 300 && (updates.isEmpty() || updates.get(updates.size() - 1)[0] < 1); i++) {
			Thread.sleep(10);
			// Sleeping for real and idling the main looper by the same 10 ms lets both the clock
			// and the posted frames move on; the loop ends once linear time reaches 1, or after
			// 300 rounds, about 3 s.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		assertEquals(1.0f, updates.get(updates.size() - 1)[1], 0);
		for (float[] update : updates)
			assertEquals(update[0], update[1], 0);
	}
}
