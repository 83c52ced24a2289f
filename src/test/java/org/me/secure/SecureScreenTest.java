/*
 * Drives SecurePatern and SecureFinger screens under Robolectric, drawing patterns through
 * Host.draw. The cancel, valid and wrong callbacks are appended to mCalls, so the order of events
 * can be checked. setUp stores the correct pattern before any screen is shown. tearDown clears the
 * static lock-screen state, so one test's shared fail count and suspend state do not carry into
 * the next. The tests check that both outlive hiding a screen and a call to restoreSuspendState,
 * and that a screen shown again is set up as at first.
 */
package org.me.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.caltebex.guardian.Host;
import org.caltebex.guardian.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.encryption.PasswordManager;
import org.me.preference.PreferenceLoader;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * The lock screen's shared fail count and its temporary disable (suspend state), which outlive a
 * screen and a restart of the service.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureScreenTest {

	/**
	 * WRONG differs from PATTERN only in its last digit, so it is a full-length draw that fails
	 * the check.
	 */
	private static final String PATTERN = "1235";
	private static final String WRONG = "1236";

	private Application mApp;
	/**
	 * Filled in call order by mCallback, so a test can compare the exact sequence of events.
	 */
	private final StringBuilder mCalls = new StringBuilder();

	private final SecureScreen.SecureInterface mCallback = new SecureScreen.SecureInterface() {
		public void onHide() {
		}

		public void onCancel(String enter) {
			mCalls.append("cancel;");
		}

		public void onValid(String enter) {
			mCalls.append("valid;");
		}

		public void onNotValid() {
			mCalls.append("wrong;");
		}

		public void onSettings() {
		}

		public void onRescue() {
		}

		public void onTouch() {
		}
	};

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		SharedPreferences.Editor edit = PreferenceLoader.getDefaultSharedPreferences(mApp).edit();
		// Stores PATTERN in the default preferences, so drawing PATTERN is accepted and drawing
		// WRONG is not.
		PasswordManager.createPasword(edit, "main_pattern_storage", PATTERN);
	}

	@After
	public void tearDown() throws Exception {
		// Static state lives as long as the process; each test starts as a fresh one.
		Host.resetLockScreen();
	}

	/**
	 * failMax goes to setTemporary as the number of failures that triggers a temporary disable,
	 * and 10000 is the length of the wait; the first test passes 0 for no disable. Idling the main
	 * looper runs any posted setup before the caller's assertions.
	 */
	private SecurePatern show(int failMax) {
		SecurePatern screen = new SecurePatern(mApp, mCallback, true);
		screen.setTemporary(failMax, 10000);
		screen.showSecure("com.example.locked", false, Color.WHITE, Color.BLACK, 80, false);
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	@Test
	public void failCountBringsRescueAndRightEntryClearsIt() {
		SecurePatern screen = show(0);
		View retake = screen.findViewById(R.id.retake);
		Host.draw(screen.getView(), WRONG);
		Host.draw(screen.getView(), WRONG);
		// Two failures are below the rescue threshold of three, so retake stays hidden.
		assertEquals(View.GONE, retake.getVisibility());
		Host.draw(screen.getView(), WRONG);
		// Three failures (the threshold without a temporary disable) show rescue, disabled while no
		// rescue password is stored.
		assertEquals(View.VISIBLE, retake.getVisibility());
		assertFalse(retake.isEnabled());
		assertEquals(3, screen.getFailCount());
		// The count is shared: a new screen shows rescue at once.
		screen.hideSecure();
		screen = show(0);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.retake).getVisibility());
		// The correct pattern resets the shared count to zero: mCalls holds the first screen's
		// three wrongs followed by one valid.
		Host.draw(screen.getView(), PATTERN);
		assertEquals("wrong;wrong;wrong;valid;", mCalls.toString());
		assertEquals(0, screen.getFailCount());
	}

	@Test
	public void suspendStateOutlivesTheScreenAndTheService() {
		// With failMax 2, the second wrong entry suspends input. The input view goes GONE, and the
		// correct pattern drawn during the wait reaches no callback, so mCalls still shows only
		// two wrongs.
		SecurePatern screen = show(2);
		Host.draw(screen.getView(), WRONG);
		Host.draw(screen.getView(), WRONG);
		assertEquals(View.GONE, screen.findViewById(R.id.input).getVisibility());
		Host.draw(screen.getView(), PATTERN);
		assertEquals("wrong;wrong;", mCalls.toString());
		// Cancel is still offered; leaving and coming back keeps the wait.
		screen.findViewById(R.id.cancel).performClick();
		screen.hideSecure();
		screen = show(2);
		// Two seconds falls short of the wait, so input stays hidden on the new screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, screen.findViewById(R.id.input).getVisibility());
		// A new start of the service (Monitor.onCreate) restores it too.
		screen.hideSecure();
		SecureScreen.restoreSuspendState(mApp);
		screen = show(2);
		assertEquals(View.GONE, screen.findViewById(R.id.input).getVisibility());
		// While suspended, the label is shown in place of the input.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.label).getVisibility());
		// Ten more seconds outlast the wait; input returns and the correct pattern is accepted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.input).getVisibility());
		Host.draw(screen.getView(), PATTERN);
		assertTrue(mCalls.toString().endsWith("valid;"));
	}

	@Test
	public void screenShownAgainIsSetUpAsAtFirst() {
		SecurePatern screen = show(0);
		screen.hideSecure();
		// setTemporary is called again before reshowing, just as show() does for a new screen.
		screen.setTemporary(0, 10000);
		screen.showSecure("com.example.locked", false, Color.WHITE, Color.BLACK, 80, false);
		// After the second show, the progress view holds a single child, as it does after a first
		// show.
		assertEquals(1, ((ViewGroup) screen.findViewById(R.id.progress)).getChildCount());
		screen.hideSecure();

		// The fingerprint screen scans again once shown again.
		SecureFinger finger = new SecureFinger(mApp, mCallback, true);
		finger.showSecure("com.example.locked", false, Color.WHITE, Color.BLACK, 80, false);
		finger.hideSecure();
		finger.showSecure("com.example.locked", false, Color.WHITE, Color.BLACK, 80, false);
		((ShadowFingerprintManager) Shadow.extract(mApp.getSystemService(Context.FINGERPRINT_SERVICE))).authenticationSucceeds();
		// No pattern was drawn in this test, so the one valid comes from the reshown fingerprint
		// scan.
		assertEquals("valid;", mCalls.toString());
		finger.hideSecure();
	}
}
