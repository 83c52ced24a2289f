package org.caltebex.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.database.BlockConnector;
import org.me.database.LogConnector;
import org.me.encryption.PasswordManager;
import org.me.preference.PreferenceLoader;
import org.me.secure.SecureScreen;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Job 11: Monitor's Interval thread covers a locked app in front (as UsageStatsManager reports it)
 * with the lock window, and the reset rules end the authorisation.
 */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

	private static final String LOCKED = "com.example.locked";
	private static final String OTHER = "com.example.other";
	private static final String HOME = "com.example.home";
	private static final String PATTERN = "1235";

	private Application mApp;
	private SharedPreferences mPrefs;
	private long mUsed;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mPrefs = PreferenceLoader.getDefaultSharedPreferences(mApp);
		SharedPreferences.Editor edit = mPrefs.edit();
		PasswordManager.createPasword(edit, "main_pattern_storage", PATTERN, false);
		PasswordManager.createPasword(edit, "main_password_storage", "4711", false);
		edit.putString("secureType", "0").commit();
		BlockConnector.getDatabase(mApp).addPackage(LOCKED, "1");
		BlockConnector.getDatabase(mApp).addPackage(OTHER, "1");
		BlockConnector.leaveDatabase();
		BlockConnector.leaveDatabase();
	}

	@After
	public void tearDown() throws Exception {
		Host.reset();
		// The lock window's state is static; on Android the process goes with the service.
		Field showing = SecureScreen.class.getDeclaredField("mShowing");
		showing.setAccessible(true);
		showing.setBoolean(null, false);
		SecureScreen.resetFailCount(mApp);
		SecureScreen.removeSuspendState(mApp);
	}

	/** Makes the package the last used one, as Android reports the app in front. */
	private void front(String pkg) {
		UsageStatsManager usage = (UsageStatsManager) mApp.getSystemService(Context.USAGE_STATS_SERVICE);
		long now = System.currentTimeMillis();
		mUsed = Math.max(mUsed, now) + 1;
		shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
				.setPackageName(pkg).setFirstTimeStamp(now - 1000).setLastTimeStamp(now + 3600000).setLastTimeUsed(mUsed).build());
	}

	private Monitor start() {
		mApp.startService(new Intent(mApp, Monitor.class));
		return Host.runServices();
	}

	private List<View> windows() {
		WindowManager manager = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews();
	}

	/**
	 * Sleeps 20 ms and runs the main looper's due work. The paused host clock (SystemClock, which
	 * the Interval thread's waits and the delayed hides read) is moved on with the real time.
	 */
	private static void tick() throws InterruptedException {
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Waits up to 5 s on the Interval thread for the lock window to show (or to go). */
	private View await(boolean shown) throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			Host.idle();
			List<View> views = windows();
			if (shown == !views.isEmpty()) {
				return shown ? views.get(0) : null;
			}
			tick();
		}
		throw new AssertionError(shown ? "lock window not shown" : "lock window not hidden");
	}

	/** Lets the Interval thread run a few ticks, then checks that nothing covers the app. */
	private void assertUncovered() throws InterruptedException {
		for (int i = 0; i < 25; i++) {
			tick();
		}
		assertTrue(windows().isEmpty());
	}

	private static void touch(View view, int action, float x, float y) {
		long time = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Taps the view through the window; a click runs from the main looper. */
	private static void tap(View window, View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		touch(window, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1);
		touch(window, MotionEvent.ACTION_UP, at[0] + 1, at[1] + 1);
		Host.idle();
	}

	/** Draws the dots (1..9) on the window's PaternLayout as a finger would, through the window. */
	private static void draw(View window, String dots) {
		View patern = window.findViewById(R.id.patern);
		ViewGroup grid = (ViewGroup) patern.findViewById(R.id.layout);
		int[] origin = new int[2];
		patern.getLocationInWindow(origin);
		for (int i = 0; i < dots.length(); i++) {
			View dot = ((ViewGroup) grid.getChildAt(dots.charAt(i) - '0')).getChildAt(0);
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			touch(window, action, origin[0] + (dot.getLeft() + dot.getRight()) / 2f, origin[1] + (dot.getTop() + dot.getBottom()) / 2f);
		}
		touch(window, MotionEvent.ACTION_UP, origin[0], origin[1]);
	}

	private String events() {
		StringBuilder events = new StringBuilder();
		Cursor cursor = LogConnector.getDatabase(mApp).getDatabase().rawQuery("SELECT number, source FROM Log ORDER BY id", null);
		while (cursor.moveToNext()) {
			events.append(cursor.getString(0)).append('=').append(cursor.getString(1)).append(';');
		}
		cursor.close();
		LogConnector.leaveDatabase();
		return events.toString();
	}

	private void screen(boolean on) throws InterruptedException {
		shadowOf((PowerManager) mApp.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
		// The screen-off tick waits 400 ms before the next one.
		for (int i = 0; i < 30; i++) {
			tick();
		}
	}

	@Test
	public void patternCoversLockedAppAndRightEntryAuthorisesIt() throws Exception {
		front(LOCKED);
		start();
		View window = await(true);
		assertNotNull(window.findViewById(R.id.patern));

		draw(window, "1236");
		assertFalse(windows().isEmpty());
		draw(window, PATTERN);
		await(false);
		assertEquals(LOCKED + "=1;", events());
		// Authorised: not covered again when the user leaves and comes back.
		front(HOME);
		assertUncovered();
		front(LOCKED);
		assertUncovered();
	}

	@Test
	public void cancelGoesHomeAndLogs() throws Exception {
		front(LOCKED);
		start();
		View window = await(true);
		tap(window, window.findViewById(R.id.cancel));
		Intent home = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertEquals(LOCKED + "=2;", events());
		// The window goes once the home screen is in front, and the app is covered again after.
		front(HOME);
		await(false);
		front(LOCKED);
		await(true);
	}

	@Test
	public void passwordWindowForSecureTypeOne() throws Exception {
		mPrefs.edit().putString("secureType", "1").commit();
		front(LOCKED);
		start();
		View window = await(true);
		assertNotNull(window.findViewById(R.id.password));
		int[] buttons = { R.id.button_4, R.id.button_7, R.id.button_1, R.id.button_1 };
		for (int button : buttons) {
			tap(window, window.findViewById(button));
		}
		await(false);
		assertEquals(LOCKED + "=1;", events());
	}

	@Test
	public void notificationShowsStateAndItsIntentResetsLogin() throws Exception {
		mPrefs.edit().putBoolean("showNotification", true).commit();
		front(LOCKED);
		Monitor monitor = start();
		Notification notification = shadowOf(monitor).getLastForegroundNotification();
		assertEquals(R.drawable.stat_notify, notification.getSmallIcon().getResId());
		draw(await(true), PATTERN);
		await(false);
		NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = shadowOf(manager).getNotification(R.id.service_id);
		assertEquals(R.drawable.stat_notify_unlock, notification.getSmallIcon().getResId());

		notification.contentIntent.send();
		Host.runServices();
		assertEquals(mApp.getString(R.string.manual_login_reset), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.stat_notify, shadowOf(manager).getNotification(R.id.service_id).getSmallIcon().getResId());
		front(HOME);
		assertUncovered();
		front(LOCKED);
		await(true);
	}

	@Test
	public void wrongEntriesStartTheTemporaryDisable() throws Exception {
		mPrefs.edit().putString("temporaryDisable", "2").commit();
		front(LOCKED);
		start();
		View window = await(true);
		draw(window, "1236");
		assertEquals(View.VISIBLE, window.findViewById(R.id.input).getVisibility());
		draw(window, "1236");
		assertEquals(View.GONE, window.findViewById(R.id.input).getVisibility());
		assertEquals(View.VISIBLE, window.findViewById(R.id.progress).getVisibility());
		// Input is disabled: even the right pattern is not taken, until the wait (10 s) is over.
		draw(window, PATTERN);
		assertFalse(windows().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(View.VISIBLE, window.findViewById(R.id.input).getVisibility());
		draw(window, PATTERN);
		await(false);
	}

	@Test
	public void screenOffResetsLogin() throws Exception {
		front(LOCKED);
		start();
		draw(await(true), PATTERN);
		await(false);
		screen(false);
		assertTrue(windows().isEmpty());
		screen(true);
		await(true);
	}

	@Test
	public void screenOffWithinItsDelayKeepsLogin() throws Exception {
		mPrefs.edit().putInt("resetScreenExpire", 1).commit();
		front(LOCKED);
		start();
		draw(await(true), PATTERN);
		await(false);
		screen(false);
		screen(true);
		assertUncovered();
	}

	@Test
	public void timeoutResetsLoginOnlyAfterLeavingTheApp() throws Exception {
		mPrefs.edit().putBoolean("resetLoginTimeout", true).putInt("resetLoginExpire", 0).commit();
		front(LOCKED);
		Monitor monitor = start();
		draw(await(true), PATTERN);
		await(false);
		// The host's clock cannot be advanced: the login time is moved back 20 s instead.
		Field login = Monitor.class.getDeclaredField("mTimeLogin");
		login.setAccessible(true);
		login.setLong(monitor, System.currentTimeMillis() - 20000);
		// While the app stays in front the login timer is refreshed.
		assertUncovered();
		front(HOME);
		assertUncovered();
		login.setLong(monitor, System.currentTimeMillis() - 20000);
		front(LOCKED);
		await(true);
	}

	@Test
	public void instantResetCoversAgainOnReturn() throws Exception {
		mPrefs.edit().putBoolean("resetLoginInstant", true).commit();
		front(LOCKED);
		start();
		draw(await(true), PATTERN);
		await(false);
		assertUncovered();
		front(HOME);
		assertUncovered();
		front(LOCKED);
		await(true);
	}

	@Test
	public void sessionAuthorisesEveryLockedApp() throws Exception {
		mPrefs.edit().putBoolean("sessionMode", true).commit();
		front(LOCKED);
		start();
		View window = await(true);
		assertEquals(mApp.getString(R.string.create_session_title),
				((TextView) window.findViewById(R.id.name)).getText().toString());
		draw(window, PATTERN);
		await(false);
		front(OTHER);
		assertUncovered();
		screen(false);
		screen(true);
		await(true);
	}
}
