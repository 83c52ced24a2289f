/*
 * Registers a home activity for com.example.home so the package manager resolves a launcher, then
 * starts Main, presses its add button and picks out the single bubble added as TYPE_SYSTEM_ALERT.
 * Each test puts an app in front through Host, taps the bubble, waits for the toast naming the
 * outcome and checks Host.blocked: an ordinary app is added, while the launcher and, with
 * addRequire on, com.android.settings are refused. The first test also sends Monitor.HIDE_ADD
 * through Main's handler and expects the bubble to go.
 */
package org.caltebex.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.preference.PreferenceLoader;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 12: Main's add button shows Monitor's bubble; its tap adds the app in front (Submit). */
@RunWith(RobolectricTestRunner.class)
public class QuickAddTest {

	private static final String HOME = "com.example.home";

	private Context mContext;
	private Main mMain;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new ActivityInfo();
		home.activityInfo.packageName = HOME;
		home.activityInfo.name = HOME + ".Home";
		// Makes com.example.home the answer to the home intent, which launcherIsRefused relies on.
		shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(home(), home);
	}

	@After
	public void tearDown() {
		Host.reset();
	}

	private static Intent home() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		return intent;
	}

	/** Main is up and bound, Monitor reports active, and its add button asks for the bubble. */
	private View showBubble() {
		mMain = Host.startMain();
		mMain.findViewById(R.id.add_button).performClick();
		Host.idle();
		List<View> bubbles = bubbles();
		// Exactly one bubble must show; the button inside it is returned, not the bubble root.
		assertEquals(1, bubbles.size());
		return bubbles.get(0).findViewById(R.id.add_button);
	}

	/** Views added to the WindowManager as system alerts (the activity windows are not). */
	private static List<View> bubbles() {
		List<View> bubbles = new ArrayList<View>();
		for (View view : Host.windows()) {
			// Only system alert windows count, so activity windows in the list are skipped.
			if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT) {
				bubbles.add(view);
			}
		}
		return bubbles;
	}

	/** A single tap: down and up, then the double-tap timeout passes. */
	private void tap(View button) throws Exception {
		long time = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static String awaitToast() throws Exception {
		// Polls until any toast exists; callers reset ShadowToast before tapping, so the toast
		// found comes from the tap.
		Host.await(new Host.Check() {
			public boolean done() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void addButtonShowsBubbleWhoseTapLocksTheAppInFrontAndMessage25HidesIt() throws Exception {
		View button = showBubble();
		Host.front("com.example.notes");
		ShadowToast.reset();
		tap(button);
		assertEquals(mContext.getString(R.string.application_saved), awaitToast());
		assertTrue(Host.blocked("com.example.notes"));

		mMain.sendHandler(Message.obtain(null, Monitor.HIDE_ADD));
		Host.idle();
		assertTrue(bubbles().isEmpty());
	}

	@Test
	public void launcherIsRefused() throws Exception {
		View button = showBubble();
		Host.front(HOME);
		ShadowToast.reset();
		tap(button);
		assertEquals(mContext.getString(R.string.cant_add_launcher_info), awaitToast());
		assertFalse(Host.blocked(HOME));
	}

	/** Submit reads addRequire itself: the list Monitor loaded without the required apps does not decide. */
	@Test
	public void requiredAppIsRefusedWithAddRequire() throws Exception {
		SharedPreferences preferences = PreferenceLoader.getDefaultSharedPreferences(mContext);
		// Off while Main starts and Monitor loads its list, then on before the tap.
		preferences.edit().putBoolean("addRequire", false).commit();
		View button = showBubble();
		preferences.edit().putBoolean("addRequire", true).commit();
		Host.front("com.android.settings");
		ShadowToast.reset();
		tap(button);
		assertEquals(mContext.getString(R.string.application_not_saved), awaitToast());
		assertFalse(Host.blocked("com.android.settings"));
	}
}
