/*
 * Checks the lock window end to end: setUp stores a pattern and a password, selects secureType "0"
 * and puts two packages on the block list, then each test puts an app in front through Host,
 * starts Monitor and waits for the lock window to appear or go. Entries are made on that window
 * with Host.draw or Host.tap, and their outcome is read from the window list, view visibility and
 * the Log table, which events() flattens into number=source pairs. The reset tests change
 * preferences before Monitor starts, then move the front app, the screen state or the stored login
 * time to see when the window comes back. tearDown resets Host and its lock screen after every
 * test.
 */
package org.caltebex.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.database.BlockConnector;
import org.me.database.LogConnector;
import org.me.encryption.PasswordManager;
import org.me.preference.PreferenceLoader;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 11: Monitor's Interval thread covers a locked app in front (as UsageStatsManager reports it)
 * with the lock window, and the reset rules end the authorisation.
 */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

	/**
	 * LOCKED and OTHER both go on the block list in setUp; HOME never does, so with HOME in front
	 * nothing should be covered.
	 */
	private static final String LOCKED = "com.example.locked";
	private static final String OTHER = "com.example.other";
	private static final String HOME = "com.example.home";
	/**
	 * Stored as main_pattern_storage; the wrong entry "1236" used below differs from it only in
	 * its last dot.
	 */
	private static final String PATTERN = "1235";

	private Application mApp;
	private SharedPreferences mPrefs;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mPrefs = PreferenceLoader.getDefaultSharedPreferences(mApp);
		SharedPreferences.Editor edit = mPrefs.edit();
		// Both secrets go into one editor, which is committed once after secureType is put;
		// secureType "0" gives the pattern window, and passwordWindowForSecureTypeOne switches to
		// "1" for the keypad.
		PasswordManager.createPasword(edit, "main_pattern_storage", PATTERN, false);
		PasswordManager.createPasword(edit, "main_password_storage", "4711", false);
		edit.putString("secureType", "0").commit();
		// Two getDatabase calls are followed by two leaveDatabase calls, one for each.
		BlockConnector.getDatabase(mApp).addPackage(LOCKED, "1");
		BlockConnector.getDatabase(mApp).addPackage(OTHER, "1");
		BlockConnector.leaveDatabase();
		BlockConnector.leaveDatabase();
	}

	@After
	public void tearDown() throws Exception {
		// @After runs whether the test passed or failed, so these resets happen every time.
		Host.reset();
		Host.resetLockScreen();
	}

	/** Lets the Interval thread run a few ticks, then checks that nothing covers the app. */
	private static void assertUncovered() throws InterruptedException {
		// Twenty-five ticks give the Interval thread room to react; a window that shows up within
		// them fails the check.
		for (int i = 0; i < 25; i++) {
			Host.tick();
		}
		assertTrue(Host.windows().isEmpty());
	}

	private String events() {
		StringBuilder events = new StringBuilder();
		// Rows come in id order, so the string lists events as they were logged; one right entry
		// for LOCKED gives "com.example.locked=1;".
		Cursor cursor = LogConnector.getDatabase(mApp).getDatabase().rawQuery("SELECT number, source FROM Log ORDER BY id", null);
		while (cursor.moveToNext()) {
			events.append(cursor.getString(0)).append('=').append(cursor.getString(1)).append(';');
		}
		cursor.close();
		// The cursor is closed first, then the connection taken by getDatabase above is left.
		LogConnector.leaveDatabase();
		return events.toString();
	}

	private void screen(boolean on) throws InterruptedException {
		// Changes what PowerManager reports as interactive; the 30 ticks after it, more than
		// assertUncovered's 25, leave room for the wait after a screen-off tick.
		shadowOf((PowerManager) mApp.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
		// The screen-off tick waits 400 ms before the next one.
		for (int i = 0; i < 30; i++) {
			Host.tick();
		}
	}

	@Test
	public void patternCoversLockedAppAndRightEntryAuthorisesIt() throws Exception {
		// The locked app is put in front before Monitor starts, so awaitWindow(true) expects the
		// window from its first ticks.
		Host.front(LOCKED);
		Host.startMonitor();
		View window = Host.awaitWindow(true);
		// The pattern view is present because secureType is "0".
		assertNotNull(window.findViewById(R.id.patern));

		Host.draw(window, "1236");
		assertFalse(Host.windows().isEmpty());
		Host.draw(window, PATTERN);
		Host.awaitWindow(false);
		// Exactly one row: the wrong draw logged nothing, and the right one logged LOCKED with
		// source 1.
		assertEquals(LOCKED + "=1;", events());
		// Authorised: not covered again when the user leaves and comes back.
		Host.front(HOME);
		assertUncovered();
		Host.front(LOCKED);
		assertUncovered();
	}

	@Test
	public void cancelGoesHomeAndLogs() throws Exception {
		Host.front(LOCKED);
		Host.startMonitor();
		View window = Host.awaitWindow(true);
		Host.tap(window, window.findViewById(R.id.cancel));
		Intent home = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		// Cancel logs source 2, where a right entry logs 1.
		assertEquals(LOCKED + "=2;", events());
		// The window goes once the home screen is in front, and the app is covered again after.
		Host.front(HOME);
		Host.awaitWindow(false);
		Host.front(LOCKED);
		Host.awaitWindow(true);
	}

	@Test
	public void passwordWindowForSecureTypeOne() throws Exception {
		// Committed before startMonitor, so the first window already shows the keypad.
		mPrefs.edit().putString("secureType", "1").commit();
		Host.front(LOCKED);
		Host.startMonitor();
		View window = Host.awaitWindow(true);
		assertNotNull(window.findViewById(R.id.password));
		// Buttons 4, 7, 1, 1 spell the stored "4711"; no submit is tapped, so the window goes
		// after the fourth digit alone.
		int[] buttons = { R.id.button_4, R.id.button_7, R.id.button_1, R.id.button_1 };
		for (int button : buttons) {
			Host.tap(window, window.findViewById(button));
		}
		Host.awaitWindow(false);
		assertEquals(LOCKED + "=1;", events());
	}

	@Test
	public void notificationShowsStateAndItsIntentResetsLogin() throws Exception {
		mPrefs.edit().putBoolean("showNotification", true).commit();
		Host.front(LOCKED);
		Monitor monitor = Host.startMonitor();
		// Before login the foreground notification carries stat_notify; after it, the notification
		// under R.id.service_id carries stat_notify_unlock.
		Notification notification = shadowOf(monitor).getLastForegroundNotification();
		assertEquals(R.drawable.stat_notify, notification.getSmallIcon().getResId());
		Host.draw(Host.awaitWindow(true), PATTERN);
		Host.awaitWindow(false);
		NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = shadowOf(manager).getNotification(R.id.service_id);
		assertEquals(R.drawable.stat_notify_unlock, notification.getSmallIcon().getResId());

		// Sending the notification's own intent and running services resets the login: the toast,
		// the icon back to stat_notify, and LOCKED covered again on return.
		notification.contentIntent.send();
		Host.runServices();
		assertEquals(mApp.getString(R.string.manual_login_reset), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.stat_notify, shadowOf(manager).getNotification(R.id.service_id).getSmallIcon().getResId());
		Host.front(HOME);
		assertUncovered();
		Host.front(LOCKED);
		Host.awaitWindow(true);
	}

	@Test
	public void wrongEntriesStartTheTemporaryDisable() throws Exception {
		// With "2", the first wrong entry leaves input showing and the second hides it and shows
		// progress.
		mPrefs.edit().putString("temporaryDisable", "2").commit();
		Host.front(LOCKED);
		Host.startMonitor();
		View window = Host.awaitWindow(true);
		Host.draw(window, "1236");
		assertEquals(View.VISIBLE, window.findViewById(R.id.input).getVisibility());
		Host.draw(window, "1236");
		assertEquals(View.GONE, window.findViewById(R.id.input).getVisibility());
		assertEquals(View.VISIBLE, window.findViewById(R.id.progress).getVisibility());
		// Input is disabled: even the right pattern is not taken, until the wait (10 s) is over.
		Host.draw(window, PATTERN);
		assertFalse(Host.windows().isEmpty());
		// Advances the main looper by the 10 s wait, after which input shows again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(View.VISIBLE, window.findViewById(R.id.input).getVisibility());
		Host.draw(window, PATTERN);
		Host.awaitWindow(false);
	}

	@Test
	public void screenOffResetsLogin() throws Exception {
		Host.front(LOCKED);
		Host.startMonitor();
		Host.draw(Host.awaitWindow(true), PATTERN);
		Host.awaitWindow(false);
		// With no resetScreenExpire set, a screen off and on ends the login and LOCKED, still in
		// front, is covered again.
		screen(false);
		assertTrue(Host.windows().isEmpty());
		screen(true);
		Host.awaitWindow(true);
	}

	@Test
	public void screenOffWithinItsDelayKeepsLogin() throws Exception {
		// With resetScreenExpire 1 the short off and on cycle below keeps the login.
		mPrefs.edit().putInt("resetScreenExpire", 1).commit();
		Host.front(LOCKED);
		Host.startMonitor();
		Host.draw(Host.awaitWindow(true), PATTERN);
		Host.awaitWindow(false);
		screen(false);
		screen(true);
		assertUncovered();
	}

	@Test
	public void timeoutResetsLoginOnlyAfterLeavingTheApp() throws Exception {
		mPrefs.edit().putBoolean("resetLoginTimeout", true).putInt("resetLoginExpire", 0).commit();
		Host.front(LOCKED);
		Monitor monitor = Host.startMonitor();
		Host.draw(Host.awaitWindow(true), PATTERN);
		Host.awaitWindow(false);
		// The host's clock cannot be advanced: the login time is moved back 20 s instead.
		Field login = Monitor.class.getDeclaredField("mTimeLogin");
		login.setAccessible(true);
		login.setLong(monitor, System.currentTimeMillis() - 20000);
		// While the app stays in front the login timer is refreshed.
		assertUncovered();
		Host.front(HOME);
		assertUncovered();
		// Moved back again after leaving, since the ticks with LOCKED in front refreshed it; with
		// resetLoginExpire 0 the 20 s gap now counts, so the return is covered.
		login.setLong(monitor, System.currentTimeMillis() - 20000);
		Host.front(LOCKED);
		Host.awaitWindow(true);
	}

	@Test
	public void instantResetCoversAgainOnReturn() throws Exception {
		// The login holds while LOCKED stays in front, and leaving to HOME ends it at once.
		mPrefs.edit().putBoolean("resetLoginInstant", true).commit();
		Host.front(LOCKED);
		Host.startMonitor();
		Host.draw(Host.awaitWindow(true), PATTERN);
		Host.awaitWindow(false);
		assertUncovered();
		Host.front(HOME);
		assertUncovered();
		Host.front(LOCKED);
		Host.awaitWindow(true);
	}

	@Test
	public void sessionAuthorisesEveryLockedApp() throws Exception {
		// In session mode the window is titled create_session_title, one entry uncovers OTHER as
		// well, and a screen off and on ends the session.
		mPrefs.edit().putBoolean("sessionMode", true).commit();
		Host.front(LOCKED);
		Host.startMonitor();
		View window = Host.awaitWindow(true);
		assertEquals(mApp.getString(R.string.create_session_title),
				((TextView) window.findViewById(R.id.name)).getText().toString());
		Host.draw(window, PATTERN);
		Host.awaitWindow(false);
		Host.front(OTHER);
		assertUncovered();
		screen(false);
		screen(true);
		Host.awaitWindow(true);
	}
}
