/*
 * Checks that a PushTimer with a 100 ms limit runs its callback exactly once, no sooner than the
 * limit, and that a timer stopped right after starting never runs it.
 */
package com.peldevo.library.timers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class PushTimerTest {

	@Test
	public void firesOnceAfterLimitAndNotWhenStopped() throws Exception {
		final CountDownLatch fired = new CountDownLatch(1);
		final AtomicInteger count = new AtomicInteger();
		final AtomicInteger stoppedCount = new AtomicInteger();
		PushTimer stopped = new PushTimer(100, stoppedCount::incrementAndGet);
		PushTimer timer = new PushTimer(100, () -> { count.incrementAndGet(); fired.countDown(); });

		long start = System.currentTimeMillis();
		stopped.startTimer();
		stopped.stopTimer();
		timer.startTimer();

		assertTrue(fired.await(5, TimeUnit.SECONDS));
		assertTrue(System.currentTimeMillis() - start >= 100);
		// The extra 1.2 s wait gives a repeated or late firing time to show up in either counter
		// before the counters are checked.
		Thread.sleep(1200);
		assertEquals(1, count.get());
		assertEquals(0, stoppedCount.get());
	}
}
