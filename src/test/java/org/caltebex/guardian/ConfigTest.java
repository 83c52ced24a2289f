/*
 * Checks the settings screen through its list rows, the way a user would: `tap` clicks a row,
 * `choose` picks a list entry in the dialog that opens, `slide` moves a seek bar, and `pickBlack`
 * picks in the colour dialog. After each change the tests check the stored value in the default
 * shared preferences and the reload line that Monitor logged. Other tests cover which rows are
 * enabled by the state of their switches, the launcher alias, the advanced group, the device-admin
 * request and the tables of value texts. `mContext` must be set before `prefs()` is called.
 */
package org.caltebex.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.options.widget.SeekPreference;
import org.me.preference.PreferenceLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Job 10: Main's menu opens Config; each setting persists under Monitor's key and Monitor reloads. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	private Context mContext;
	private Config mConfig;

	@After
	public void tearDown() {
		// Destroys any Monitor left from this test so the next test starts its own.
		Host.reset();
	}

	/** Opens Config from Main's menu, with Monitor running. */
	private Config open() {
		return open(PaternTest.openFromMenu(4));
	}

	/** Opens Config alone, for the rules of the screen itself. */
	private Config open(Intent intent) {
		mContext = RuntimeEnvironment.getApplication();
		// setup() takes the activity through create, start and resume; idling then runs the work
		// those steps posted to the main looper.
		mConfig = Robolectric.buildActivity(Config.class, intent).setup().get();
		Host.idle();
		return mConfig;
	}

	private Preference pref(String key) {
		return mConfig.findPreference(key);
	}

	private SharedPreferences prefs() {
		return PreferenceLoader.getDefaultSharedPreferences(mContext);
	}

	/** Taps the preference's row in Config's list. */
	private void tap(String key) {
		ListView list = mConfig.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The rows are compared by identity, because the adapter's items are the Preference
			// objects themselves.
			if (adapter.getItem(i) == pref(key)) {
				// A null view still reaches the list's item-click listener, which takes the same
				// path as a finger on the row.
				list.performItemClick(null, i, adapter.getItemId(i));
				Host.idle();
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	/** Taps a list preference's row and picks the entry. */
	private void choose(String key, int entry) {
		tap(key);
		// The tap has just opened the list preference's dialog, so it is the latest one.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		Host.idle();
	}

	/** Moves a seek preference's bar to the value and lets go; returns the text it shows. */
	private String slide(String key, int value) {
		SeekPreference seek = (SeekPreference) pref(key);
		// Builds a row view bound to this preference, so the bar and the label read back below
		// belong to the same row.
		View row = seek.getView(null, mConfig.getListView());
		SeekBar bar = (SeekBar) row.findViewById(R.id.seek);
		assertTrue(key, bar.isEnabled());
		bar.setProgress(value);
		// setProgress does not call the stop-tracking callback, so it is called here by hand, as
		// lifting a finger would.
		seek.onStopTrackingTouch(bar);
		Host.idle();
		return ((TextView) row.findViewById(R.id.current)).getText().toString();
	}

	/** Picks the darkest colour in a colour preference's dialog and presses OK. */
	private void pickBlack(String key) {
		tap(key);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View palette = dialog.findViewById(R.id.color_selector_palette);
		long now = SystemClock.uptimeMillis();
		// Only a down event is sent; pressing OK, not a touch release, commits the pick.
		palette.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100000, 0));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	private void assertReload(String line) {
		assertTrue(line, PaternTest.monitorLogged(line));
		// Clearing the log after each match means the next check cannot pass on a line that an
		// earlier change left behind.
		ShadowLog.clear();
	}

	/** Taps each box once and checks it stored the flipped value and Monitor got the given reload. */
	private void flip(String line, String... keys) {
		for (String key : keys) {
			boolean before = ((CheckBoxPreference) pref(key)).isChecked();
			tap(key);
			// The default is the old value, so the check fails unless the flipped value was
			// actually stored.
			assertEquals(key, !before, prefs().getBoolean(key, before));
			assertReload(line);
		}
	}

	@Test
	public void settingsPersistUnderMonitorKeysAndMonitorReloads() {
		// Reporting an accelerometer keeps the movement options enabled. Without it, tapping
		// resetLoginMovement or movementSensivity would leave their values unchanged (see
		// setStateEnablesOptionsByTheirSwitches).
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
		open();
		// Drops the log lines written while opening, so each reload check sees only the line from
		// its own change.
		ShadowLog.clear();
		flip("Config Update", "randomizeKeypad", "timePassword", "enableFeedback", "rescueActive", "resetLoginTimeout",
				"resetLoginMovement", "showNotification", "enableAnimation", "enable_border_mode", "showWallpaper");
		for (String key : new String[] { "secureType", "drawGuides", "drawReactions", "temporaryDisable", "cancel_hide_delay", "movementSensivity" }) {
			ListPreference list = (ListPreference) pref(key);
			choose(key, 1);
			// The stored string must be the entry value at index 1, not the label shown.
			assertEquals(key, list.getEntryValues()[1], prefs().getString(key, null));
			assertReload("Config Update");
		}
		// Each row holds a key, a bar position and the expected text. For example, timeoutDisable
		// 6 gives (6+1)×10 s = 70 s, shown as "1 min 10 s", and layerAlpha 128 of 255 gives about
		// 50%.
		String[][] seeks = { { "feedbackForce", "2", "High" }, { "timeoutDisable", "6", "1 min 10 s" },
				{ "resetScreenExpire", "0", "Immediately" }, { "resetLoginExpire", "9", "30 min" },
				{ "resetLoginMovementExpire", "1", "30 s" }, { "layerAlpha", "128", "50%" } };
		for (String[] seek : seeks) {
			assertEquals(seek[2], slide(seek[0], Integer.parseInt(seek[1])));
			// A default of -1 makes a missing value fail the check.
			assertEquals(Integer.parseInt(seek[1]), prefs().getInt(seek[0], -1));
			assertReload("Config Update");
		}
		// These boxes are flipped only after the seeks: resetLoginScreen disables
		// resetScreenExpire, and resetLoginInstant disables resetLoginExpire, so slide's enabled
		// check would fail if they came first.
		flip("Config Update", "resetLoginScreen", "resetLoginInstant", "sessionMode");
		// These two boxes lead Monitor to log a list reload instead of a config update.
		flip("Update List", "addRequire", "lockMultitask");

		pickBlack("elements_color");
		assertEquals(0xFF000000, prefs().getInt("elements_color", 0));
		assertReload("Config Update");
		// The background would become the same black as the elements, so the choice is refused
		// with a toast and the stored colour stays the resource default.
		pickBlack("background_color");
		assertEquals(mContext.getString(R.string.same_color_error), ShadowToast.getTextOfLatestToast());
		assertEquals(mContext.getResources().getColor(R.color.background_color), prefs().getInt("background_color", 0));
	}

	@Test
	public void launcherAdvancedAndAdministrator() {
		mContext = RuntimeEnvironment.getApplication();
		// The values are stored before the screen opens so it reads them at creation;
		// compatibleMode is checked later in the advanced group.
		prefs().edit().putBoolean("showWallpaper", true).putBoolean("compatibleMode", true).commit();
		// A null intent opens the screen directly, without Main and without starting Monitor.
		open(null);
		ComponentName alias = new ComponentName(mContext, "org.caltebex.guardian.Alias");
		PackageManager pm = mContext.getPackageManager();
		// Each tap toggles the launcher alias: the first disables it, the second enables it again.
		tap("removeLauncher");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));
		tap("removeLauncher");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));

		PreferenceGroup advanced = (PreferenceGroup) pref("advanced_group");
		// The advanced group starts empty and gets its three options only after show_advanced is
		// tapped.
		assertEquals(0, advanced.getPreferenceCount());
		tap("show_advanced");
		assertEquals(3, advanced.getPreferenceCount());
		assertTrue(((CheckBoxPreference) pref("compatibleMode")).isChecked());
		// Compatible mode is on, so the status bar option is offered (not a tablet).
		assertTrue(pref("hideStatusbar").isEnabled());

		tap("addAdministrator");
		// Confirming the dialog is what starts the request; the tap alone does not.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		Intent request = shadowOf(mConfig).getNextStartedActivity();
		assertEquals("android.app.action.ADD_DEVICE_ADMIN", request.getAction());
		assertEquals(new ComponentName(mContext, Admin.class), request.getParcelableExtra("android.app.extra.DEVICE_ADMIN"));
	}

	@Test
	public void setStateEnablesOptionsByTheirSwitches() {
		mContext = RuntimeEnvironment.getApplication();
		// Without an accelerometer the movement options stay off, even when stored on.
		prefs().edit().putBoolean("resetLoginMovement", true).commit();
		open(null);
		assertFalse(pref("resetLoginMovement").isEnabled());
		assertFalse(pref("resetLoginMovementExpire").isEnabled());
		assertFalse(pref("movementSensivity").isEnabled());
		assertTrue(pref("resetScreenExpire").isEnabled());
		// With nothing stored, the switches these depend on are off, so they start disabled;
		// resetScreenExpire depends on resetLoginScreen, which starts off.
		assertFalse(pref("resetLoginExpire").isEnabled());
		assertFalse(pref("feedbackForce").isEnabled());
		assertFalse(pref("timeoutDisable").isEnabled());

		tap("resetLoginTimeout");
		assertTrue(pref("resetLoginExpire").isEnabled());
		tap("resetLoginInstant");
		// The instant reset disables the timeout reset, the notification and the expiry together.
		assertFalse(pref("resetLoginTimeout").isEnabled());
		assertFalse(pref("showNotification").isEnabled());
		assertFalse(pref("resetLoginExpire").isEnabled());
		// Session mode turns the instant reset off, which brings the timeout options back.
		tap("sessionMode");
		assertFalse(pref("resetLoginInstant").isEnabled());
		assertTrue(pref("resetLoginTimeout").isEnabled());
		assertTrue(pref("showNotification").isEnabled());
		assertTrue(pref("resetLoginExpire").isEnabled());

		tap("resetLoginScreen");
		assertFalse(pref("resetScreenExpire").isEnabled());
		tap("enableFeedback");
		assertTrue(pref("feedbackForce").isEnabled());
		// Entry 2 enables the timeout and entry 0 disables it again, so the timeout depends on the
		// chosen entry, not only on a change.
		choose("temporaryDisable", 2);
		assertTrue(pref("timeoutDisable").isEnabled());
		choose("temporaryDisable", 0);
		assertFalse(pref("timeoutDisable").isEnabled());
	}

	@Test
	public void translateValueTables() {
		Config config = open(null);
		// Alpha is shown as a percentage of 255, from 0 to 255.
		assertEquals("0%", config.translateValue("layerAlpha", 0));
		assertEquals("100%", config.translateValue("layerAlpha", 255));
		String[] expire = { "15 s", "30 s", "1 min", "2 min", "3 min", "4 min", "5 min", "10 min", "15 min", "30 min" };
		for (int i = 0; i < expire.length; i++) {
			assertEquals(expire[i], config.translateValue("resetLoginExpire", i));
			assertEquals(expire[i], config.translateValue("resetLoginMovementExpire", i));
		}
		// Both expiry tables have ten entries (0–9), so index 10 has no text and gives null.
		assertNull(config.translateValue("resetLoginExpire", 10));
		String[] screen = { "Immediately", "5 s", "10 s", "15 s", "30 s", "1 min", "2 min" };
		for (int i = 0; i < screen.length; i++) {
			assertEquals(screen[i], config.translateValue("resetScreenExpire", i));
		}
		// The screen table ends at index 6, so 7 gives null.
		assertNull(config.translateValue("resetScreenExpire", 7));
		assertEquals("Low", config.translateValue("feedbackForce", 0));
		assertEquals("Normal", config.translateValue("feedbackForce", 1));
		// feedbackForce has entries 0–2 (2 is "High", seen above), so 3 gives null.
		assertNull(config.translateValue("feedbackForce", 3));
		// timeoutDisable counts in 10 s steps from 10 s: value v gives (v+1)×10 s. So 12 gives 130
		// s, "2 min 10 s", and 29 gives 300 s, "5 min".
		assertEquals("10 s", config.translateValue("timeoutDisable", 0));
		assertEquals("50 s", config.translateValue("timeoutDisable", 4));
		assertEquals("1 min", config.translateValue("timeoutDisable", 5));
		assertEquals("2 min", config.translateValue("timeoutDisable", 11));
		assertEquals("2 min 10 s", config.translateValue("timeoutDisable", 12));
		assertEquals("5 min", config.translateValue("timeoutDisable", 29));
		assertNull(config.translateValue("unknown", 1));
	}
}
