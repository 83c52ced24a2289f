/*
 * Checks that once Global.onCreate has run, an exception escaping any thread is appended to a dump
 * file in external storage and still reaches the handler that was the default before. The test
 * installs a recording handler, creates Global over it, crashes two threads, then checks the
 * recorded order and the file text. mOriginal captures the default when the test object is built,
 * and tearDown restores it so later tests do not run with Global's handler chained onto the
 * recorder.
 */
package org.caltebex.stabilty.stacktrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.caltebex.guardian.Global;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 17: with Global created, an uncaught exception of any thread is appended to
 * "<package>.stacktrace.dump" in the external storage root and handed on to the earlier handler.
 */
@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerTest {

	private final Thread.UncaughtExceptionHandler mOriginal = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(mOriginal);
	}

	@Test
	public void uncaughtExceptionsAreAppendedToTheDumpAndHandedOn() throws Exception {
		final List<Throwable> handed = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				handed.add(ex);
			}
		});
		Global global = (Global) RuntimeEnvironment.getApplication();
		// Global attaches over the handler that is the default when it is created
		global.onCreate();

		RuntimeException first = crash("first crash");
		RuntimeException second = crash("second crash");

		// Both crashes arrive in order as the very same objects, so Global's handler passes each
		// exception on rather than keeping it.
		assertEquals(2, handed.size());
		assertSame(first, handed.get(0));
		assertSame(second, handed.get(1));
		File dump = new File(Environment.getExternalStorageDirectory(), "org.caltebex.guardian.stacktrace.dump");
		String text = new String(Files.readAllBytes(dump.toPath()), "UTF-8");
		assertTrue(text, text.indexOf("first crash") >= 0);
		// The second message lies after the first, which shows the dump is appended to and not
		// overwritten.
		assertTrue(text, text.indexOf("second crash") > text.indexOf("first crash"));
		// The test class name appears because each exception's stack trace, created inside crash,
		// is written to the dump.
		assertTrue(text, text.contains("ExceptionHandlerTest"));
	}

	private static RuntimeException crash(String message) throws InterruptedException {
		final RuntimeException ex = new IllegalStateException(message);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				throw ex;
			}
		});
		thread.start();
		// join waits at most 5 s; the uncaught handler runs on the dying thread before it ends, so
		// after join both the record and the dump are in place.
		thread.join(5000);
		return ex;
	}
}
