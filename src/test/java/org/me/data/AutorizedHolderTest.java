/*
 * Tests AutorizedHolder's grants and their persistence: restart() builds a new holder for the same
 * application, so anything a new holder sees after a change comes from stored state. mLock records
 * every onLockChanged value in order, letting a test check which lock changes a sequence of calls
 * reports.
 */
package org.me.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

import org.caltebex.guardian.Global;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Monitor's authorisations: the session, single and per-app grants, and their five-minute cache.
 */
@RunWith(RobolectricTestRunner.class)
public class AutorizedHolderTest {

	private Application mApp;
	private final StringBuilder mLock = new StringBuilder();
	private final AutorizedHolder.AutorizedHolderCallback mCallback = new AutorizedHolder.AutorizedHolderCallback() {
		public void onLockChanged(boolean lock) {
			mLock.append(lock).append(';');
		}
	};

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
	}

	private AutorizedHolder restart() {
		return new AutorizedHolder(mApp, mCallback);
	}

	@Test
	public void processesAreKeptAcrossRestartUntilTheCacheExpires() {
		AutorizedHolder holder = restart();
		holder.addProcess("com.example.a");
		holder.addProcess("com.example.a");
		// Adding the same package twice reports the unlock, false, only once.
		assertEquals("false;", mLock.toString());
		assertTrue(restart().containsProcess("com.example.a"));

		holder.clearProcess(true);
		holder = restart();
		assertFalse(holder.containsProcess("com.example.a"));
		// After clearProcess(true) this app's own package is still authorised for a new holder.
		assertTrue(holder.containsProcess(Global.THIS_PROCESS));

		File cache = mApp.getFileStreamPath("cache");
		// Ageing the cache file by 301 s, just past five minutes, makes a new holder ignore the
		// processes stored in it.
		assertTrue(cache.setLastModified(System.currentTimeMillis() - 301000));
		assertFalse(restart().existsProcess());
	}

	@Test
	public void sessionAuthorisesUntilReset() {
		AutorizedHolder holder = restart();
		holder.createSesion();
		assertFalse(holder.isAutorization());
		assertTrue(restart().isSesion());

		holder.addProcess("com.example.a");
		holder.resetAutorization();
		assertTrue(holder.isAutorization());
		assertFalse(restart().isSesion());
		// Three changes are reported across createSesion, addProcess and resetAutorization, and
		// the last one is a lock.
		assertEquals("false;false;true;", mLock.toString());
	}

	@Test
	public void singleAuthorisationPassesOnce() {
		AutorizedHolder holder = restart();
		holder.setSingleAutorization(Global.THIS_PROCESS);
		assertFalse(holder.isSingleAutorization("com.example.a"));
		assertTrue(holder.isSingleAutorization(Global.THIS_PROCESS));
		// The single authorisation is used up by the first matching check; a check for another
		// package leaves it in place.
		assertFalse(holder.isSingleAutorization(Global.THIS_PROCESS));
	}
}
