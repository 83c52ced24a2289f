/*
 * Covers the pattern setup screen. openFromMenu starts Main through Host, clicks a menu row and
 * returns the intent Main started, which PasswordTest and ProfileTest reuse; draw feeds one finger
 * path over the grid as a down, moves and an up. The main flow draws a pattern, repeats it,
 * confirms, then fills the rescue dialog; a path 1, 3, 6 is checked as "1236", so dot 2, crossed
 * between 1 and 3, is stored too. The other tests show that a stored rescue password skips the
 * dialog, that lifting the finger redraws the track, and that the rescue dialog still shows after
 * a Patern was destroyed with it open.
 */
package org.caltebex.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.encryption.PasswordManager;
import org.me.preference.PreferenceLoader;
import org.me.views.PaternLayout;
import org.me.views.RescueInput;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Job 7: Main's menu opens Patern; a pattern drawn twice, a rescue password, then it is stored. */
@RunWith(RobolectricTestRunner.class)
public class PaternTest {

	@After
	public void tearDown() {
		Host.reset();
	}

	/** Opens a screen from Main's sliding menu as the user does, with Monitor running. */
	static Intent openFromMenu(int position) {
		// Each call starts a fresh Main.
		Main main = Host.startMain();
		ListView menu = (ListView) main.findViewById(R.id.lista);
		menu.performItemClick(null, position, position);
		return shadowOf(main).getNextStartedActivity();
	}

	/** Draws through the given dots (1..9) with one finger. */
	private static void draw(PaternLayout patern, int... dots) {
		// In the grid, child 0 is the track and children 1 to 9 are the dot cells, each holding
		// its dot as child 0.
		ViewGroup grid = (ViewGroup) patern.findViewById(R.id.layout);
		long now = SystemClock.uptimeMillis();
		for (int i = 0; i < dots.length; i++) {
			View dot = ((ViewGroup) grid.getChildAt(dots[i])).getChildAt(0);
			// Centre from the dot's bounds in its cell: left 10 and right 50 give x 30.
			float x = (dot.getLeft() + dot.getRight()) / 2f;
			float y = (dot.getTop() + dot.getBottom()) / 2f;
			// The first dot starts the stroke and later ones move it; all events share one time.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			patern.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
			if (i == dots.length - 1) {
				// The up comes at the last dot, so a one-dot path is a down and an up.
				patern.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
		Host.idle();
	}

	@Test
	public void patternDrawnTwiceIsStoredAfterRescuePassword() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = openFromMenu(1);
		Patern patern = Robolectric.buildActivity(Patern.class, intent).setup().get();
		Host.idle();
		PaternLayout layout = (PaternLayout) patern.findViewById(R.id.patern);
		View add = patern.findViewById(R.id.add_button);
		TextView info = (TextView) patern.findViewById(R.id.info);

		draw(layout, 1, 3, 6);
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		assertEquals(context.getString(R.string.patern_info_repeat), info.getText().toString());
		// 1, 5, 9 does not match 1, 3, 6, so the second entry fails and the flow restarts.
		draw(layout, 1, 5, 9);
		add.performClick();
		assertEquals(context.getString(R.string.patern_info_fail), info.getText().toString());

		draw(layout, 1, 3, 6);
		add.performClick();
		draw(layout, 1, 3, 6);
		add.performClick();
		// Cleared before confirming, so monitorLogged sees only lines logged by the save.
		ShadowLog.clear();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();

		// No rescue password is stored yet here, so confirming the pattern opens the rescue
		// dialog.
		Dialog rescue = ShadowDialog.getLatestDialog();
		assertTrue(rescue.isShowing());
		((EditText) rescue.findViewById(R.id.rescue)).setText("1234");
		((EditText) rescue.findViewById(R.id.rescue_repeat)).setText("1234");
		rescue.findViewById(R.id.rescue_input_button_ok).performClick();
		Host.idle();

		SharedPreferences prefs = PreferenceLoader.getDefaultSharedPreferences(context);
		assertTrue(PasswordManager.validPassword(context, prefs, "main_pattern_storage", "1236", false, 0));
		assertTrue(PasswordManager.validPassword(context, prefs, "main_rescue_storage", "1234", false, 0));
		// "0" marks the pattern as the active type, where Password sets "1".
		assertEquals("0", prefs.getString("secureType", null));
		assertEquals(context.getString(R.string.patern_saved), ShadowToast.getTextOfLatestToast());
		assertTrue(patern.isFinishing());
		assertTrue(monitorLogged("Config Update"));
	}

	/** Whether Monitor logged the line since ShadowLog was last cleared (it logs each message it handles). */
	static boolean monitorLogged(String line) {
		// Only the Guardian tag is searched, and a line must equal the whole message.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Guardian")) {
			if (item.msg.equals(line)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void storedRescuePasswordLetsThePatternSaveAtOnce() {
		Context context = RuntimeEnvironment.getApplication();
		// Started without Main's intent.
		Patern patern = Robolectric.buildActivity(Patern.class).setup().get();
		shadowOf(patern).clickMenuItem(R.id.rescue_manu);
		Dialog rescue = ShadowDialog.getLatestDialog();
		((EditText) rescue.findViewById(R.id.rescue)).setText("4321");
		((EditText) rescue.findViewById(R.id.rescue_repeat)).setText("4321");
		rescue.findViewById(R.id.rescue_input_button_ok).performClick();
		Host.idle();
		assertEquals(context.getString(R.string.rescue_saved), ShadowToast.getTextOfLatestToast());

		PaternLayout layout = (PaternLayout) patern.findViewById(R.id.patern);
		draw(layout, 7, 5, 3);
		patern.findViewById(R.id.add_button).performClick();
		draw(layout, 7, 5, 3);
		patern.findViewById(R.id.add_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		// A rescue password is already stored, so confirming does not open the rescue dialog.
		assertFalse(ShadowDialog.getLatestDialog() instanceof RescueInput);
		SharedPreferences prefs = PreferenceLoader.getDefaultSharedPreferences(context);
		// 7, 5, 3 is stored as "753": neighbouring dots cross no other dot.
		assertTrue(PasswordManager.validPassword(context, prefs, "main_pattern_storage", "753", false, 0));
		assertEquals(context.getString(R.string.patern_saved), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void liftedFingerRedrawsTheTrack() {
		Patern patern = Robolectric.buildActivity(Patern.class).setup().get();
		ViewGroup grid = (ViewGroup) patern.findViewById(R.id.layout);
		View track = grid.getChildAt(0);
		View dot = ((ViewGroup) grid.getChildAt(1)).getChildAt(0);
		long now = SystemClock.uptimeMillis();
		View layout = patern.findViewById(R.id.patern);
		// Down one pixel inside the first dot's top-left corner starts a stroke.
		layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, dot.getLeft() + 1, dot.getTop() + 1, 0));
		// Cleared after the down, so only the up can set the flag.
		shadowOf(track).clearWasInvalidated();
		// The up at (0, 0) is away from every dot.
		layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		// The line to the finger goes, so the track is drawn again.
		assertTrue(shadowOf(track).wasInvalidated());
	}

	@Test
	public void rescueInputShowsAfterPaternWasDestroyedWithIt() {
		// The first Patern opens the rescue dialog and is then destroyed with it still open.
		ActivityController<Patern> first = Robolectric.buildActivity(Patern.class).setup();
		shadowOf(first.get()).clickMenuItem(R.id.rescue_manu);
		Host.destroy(first);
		Patern patern = Robolectric.buildActivity(Patern.class).setup().get();
		shadowOf(patern).clickMenuItem(R.id.rescue_manu);
		Host.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The new dialog's decor view must be attached, showing it was really added to a window.
		assertTrue(dialog.getWindow().getDecorView().isAttachedToWindow());
		dialog.dismiss();
	}
}
