/*
 * Opens Password from Main's menu row 2 and checks the enter-twice flow: three digits show the add
 * button, a mismatch shows password_info_fail, and a matching pair confirmed in the dialog stores
 * the password, sets secureType "1", finishes the screen and makes Monitor log a config update.
 * Keys are pressed by touches at their centres sent to the decor view, so the whole window's
 * hit-testing takes part, not just a key's own listener.
 */
package org.caltebex.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.encryption.PasswordManager;
import org.me.preference.PreferenceLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Job 8: Main's menu opens Password; digits entered twice on the keypad are stored. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

	/**
	 * Indexed by digit value, so KEYS['7' - '0'] is button_7.
	 */
	private static final int[] KEYS = { R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
			R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9 };

	@After
	public void tearDown() {
		Host.reset();
	}

	/** Taps the keypad keys for the digits of the text, each at its centre through the window, as a finger on the screen. */
	private static void type(Password screen, String digits) {
		View window = screen.getWindow().getDecorView();
		for (char digit : digits.toCharArray()) {
			// digit - '0' maps '0' to '9' onto 0 to 9; any other char falls outside the array and
			// throws.
			View key = screen.findViewById(KEYS[digit - '0']);
			int[] at = new int[2];
			key.getLocationInWindow(at);
			// Window position plus half the size: a key at (100, 400) that is 80 by 80 is touched
			// at (140, 440).
			Host.touch(window, MotionEvent.ACTION_DOWN, at[0] + key.getWidth() / 2f, at[1] + key.getHeight() / 2f);
			Host.touch(window, MotionEvent.ACTION_UP, at[0] + key.getWidth() / 2f, at[1] + key.getHeight() / 2f);
			Host.idle();
		}
	}

	@Test
	public void passwordEnteredTwiceIsStored() {
		Context context = RuntimeEnvironment.getApplication();
		Password screen = Robolectric.buildActivity(Password.class, PaternTest.openFromMenu(2)).setup().get();
		Host.idle();
		View add = screen.findViewById(R.id.add_button);
		TextView info = (TextView) screen.findViewById(R.id.info);

		type(screen, "12");
		// Two digits keep add hidden and the third shows it.
		assertEquals(View.GONE, add.getVisibility());
		// Each typed digit shows as a dot within the row.
		ViewGroup dots = (ViewGroup) screen.findViewById(R.id.password);
		assertEquals(2, dots.getChildCount());
		// Each dot is as tall as the row itself.
		assertEquals(dots.getHeight(), dots.getChildAt(1).getHeight());
		type(screen, "3");
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		assertEquals(context.getString(R.string.password_info_repeat), info.getText().toString());
		// "124" against the first "123" gives password_info_fail, and entry starts over.
		type(screen, "124");
		add.performClick();
		assertEquals(context.getString(R.string.password_info_fail), info.getText().toString());

		// The 0 key is reached while Next shows.
		type(screen, "1230");
		// Tapped through the decor view rather than performClick, so the button must be reachable
		// by touch.
		Host.tap(screen.getWindow().getDecorView(), add);
		type(screen, "1230");
		Host.tap(screen.getWindow().getDecorView(), add);
		// Cleared just before confirming, so monitorLogged sees only what the save triggers.
		ShadowLog.clear();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();

		SharedPreferences prefs = PreferenceLoader.getDefaultSharedPreferences(context);
		assertTrue(PasswordManager.validPassword(context, prefs, "main_password_storage", "1230", false, 0));
		assertEquals("1", prefs.getString("secureType", null));
		assertEquals(context.getString(R.string.password_saved), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		assertTrue(PaternTest.monitorLogged("Config Update"));
	}
}
