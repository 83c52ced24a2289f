/*
 * Starts Main through Host with usage access granted and checks what it shows and does: two pager
 * pages, five menu rows that each launch their screen, an active switch that flips saveMode with a
 * toast, and a usage access prompt when access is withheld. Touches go through tap, which sends a
 * real down and up pair and then lets the main looper and Host settle, so click handlers and
 * Monitor's reply have run before the asserts.
 */
package org.caltebex.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.preference.PreferenceLoader;
import org.me.views.ImageButtonAnimated;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2 and 14: Main starts, binds Monitor, switches protection and asks for usage access. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private Context mContext;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		// Granted by default; missingUsageAccessPromptsForIt withdraws it before Main starts.
		Host.allowUsageAccess(true);
	}

	@After
	public void tearDown() {
		Host.reset();
	}

	private ImageButtonAnimated activeSwitch(Main main) {
		return (ImageButtonAnimated) main.findViewById(R.id.active_switch);
	}

	private void tap(View view) {
		// Down and up share one down time, the up 50 ms later, so the pair reads as a short click,
		// not a long press.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		// One second of main looper time plus Host.idle let the toast and Monitor's answer arrive.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		Host.idle();
	}

	@Test
	public void startShowsPagesMenuAndMonitorState() {
		Main main = Host.startMain();
		assertTrue(Monitor.isWorking());
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertTrue(((Pager) pager.getAdapter()).getItem(0).isAdded());
		assertTrue(((Pager) pager.getAdapter()).getItem(1).isAdded());
		assertNotNull(main.findViewById(R.id.strip));
		// Monitor answered message 20 with 21: protection is on by default.
		assertTrue(activeSwitch(main).isChecked());
		// No pattern is stored in this test, so pattern_not_created is the latest toast.
		assertEquals(mContext.getString(R.string.pattern_not_created), ShadowToast.getTextOfLatestToast());

		ListView menu = (ListView) main.findViewById(R.id.lista);
		// Menu rows 0 to 4 open these screens in this order; PaternTest.openFromMenu relies on
		// rows 1, 2 and 3.
		Class<?>[] screens = { Apps.class, Patern.class, Password.class, Profile.class, Config.class };
		assertEquals(screens.length, menu.getAdapter().getCount());
		for (int i = 0; i < screens.length; i++) {
			menu.performItemClick(null, i, i);
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
		}
	}

	@Test
	public void activeSwitchTurnsProtectionOffAndOn() {
		Main main = Host.startMain();
		shadowOf(main).clickMenuItem(android.R.id.home);
		ImageButtonAnimated state = activeSwitch(main);

		tap(state);
		// The default passed is the opposite of the expected value, so the assert holds only if
		// the switch wrote the key; the next check flips the default the same way.
		assertFalse(PreferenceLoader.getDefaultSharedPreferences(mContext).getBoolean("saveMode", true));
		assertEquals(mContext.getString(R.string.lock_inactive), ShadowToast.getTextOfLatestToast());
		assertFalse(state.isChecked());

		tap(state);
		assertTrue(PreferenceLoader.getDefaultSharedPreferences(mContext).getBoolean("saveMode", false));
		assertEquals(mContext.getString(R.string.lock_active), ShadowToast.getTextOfLatestToast());
		assertTrue(state.isChecked());

		// Taken out of its window and put back, the switch still works.
		ViewGroup parent = (ViewGroup) state.getParent();
		int index = parent.indexOfChild(state);
		parent.removeView(state);
		parent.addView(state, index);
		tap(state);
		assertFalse(PreferenceLoader.getDefaultSharedPreferences(mContext).getBoolean("saveMode", true));
		assertFalse(state.isChecked());
	}

	@Test
	public void missingUsageAccessPromptsForIt() {
		Host.allowUsageAccess(false);
		Main main = Host.startMain();
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		assertEquals(mContext.getString(R.string.statistics_prompt), shadowOf(prompt).getMessage().toString());
		// The positive button leads to the usage access settings screen.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}
}
