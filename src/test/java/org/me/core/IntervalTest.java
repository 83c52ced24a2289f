/*
 * Checks that an Interval whose interval step throws stops its loop: begin starts it with a
 * callback, the latch waits up to 5 s for onException, and afterwards isRunning must be false.
 */
package org.me.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Monitor's timer loop: a run that throws ends the loop and is reported. */
@RunWith(RobolectricTestRunner.class)
public class IntervalTest {

	@Test
	public void aFailedRunEndsTheLoop() throws Exception {
		final CountDownLatch failed = new CountDownLatch(1);
		Interval<Object> interval = new Interval<Object>() {
			@Override
			protected int interval(Object... params) throws Exception {
				throw new Exception("scan failed");
			}
		};
		interval.begin(new Interval.OnExceptionCallback() {
			@Override
			public void onException() {
				failed.countDown();
			}
		});
		// await returns false on timeout, so a callback that never fires fails the test instead of
		// hanging it.
		assertTrue(failed.await(5, TimeUnit.SECONDS));
		assertFalse(interval.isRunning());
	}
}
