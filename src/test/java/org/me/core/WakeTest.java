/*
 * Checks Wake's shared wake lock, read from its private static mWakeLock by reflection: a timed
 * acquisition lapses on its own, and later holders are counted.
 */
package org.me.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shared wake lock that list loads hold (Monitor's for at most 60 s). */
@RunWith(RobolectricTestRunner.class)
public class WakeTest {

	@Test
	public void aHolderAfterATimedOutLockTakesItAgain() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Holders left by earlier code are released first, so the counts below start from none.
		while (Wake.isLock()) {
			Wake.leaveLock();
		}
		Wake.getLock(context, 1000);
		Field field = Wake.class.getDeclaredField("mWakeLock");
		field.setAccessible(true);
		PowerManager.WakeLock lock = (PowerManager.WakeLock) field.get(null);
		assertTrue(lock.isHeld());
		// Idling the main looper 2 s passes the 1000 ms timeout given to getLock, so the lock is
		// no longer held.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(lock.isHeld());

		Wake.getLock(context);
		assertTrue(lock.isHeld());
		Wake.leaveLock();
		// The timed-out holder from above still counts, so the lock is freed only on the second
		// leaveLock.
		assertTrue(lock.isHeld());
		Wake.leaveLock();
		assertFalse(lock.isHeld());
	}
}
