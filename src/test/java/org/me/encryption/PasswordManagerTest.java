/*
 * Tests the static PasswordManager rules against a private preference file named "test": creating,
 * finding, removing and checking entries, and the minimum length. The three-argument createPasword
 * is seen to store at once, while the four-argument form with false leaves the entry in the given
 * editor until commit. validPassword is checked against stored entries and, with its time flag
 * set, against the hour and minute of the time it is given.
 */
package org.me.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.format.DateFormat;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules behind storing and checking the pattern, password and rescue password. */
@RunWith(RobolectricTestRunner.class)
public class PasswordManagerTest {

	private final Context mContext = RuntimeEnvironment.getApplication();
	private final SharedPreferences mPrefs = mContext.getSharedPreferences("test", 0);

	@Test
	public void createStoresOnlyAHashOfAnEntry() {
		// Empty and null entries are refused, and the existPassword check below shows nothing was
		// stored.
		assertFalse(PasswordManager.createPasword(mPrefs.edit(), "main_password_storage", ""));
		assertFalse(PasswordManager.createPasword(mPrefs.edit(), "main_password_storage", null));
		assertFalse(PasswordManager.existPassword(mPrefs, "main_password_storage"));

		assertTrue(PasswordManager.createPasword(mPrefs.edit(), "main_password_storage", "1234"));
		assertTrue(PasswordManager.existPassword(mPrefs, "main_password_storage"));
		// The stored string differs from the entry, so the plain text itself is not what is kept.
		assertFalse("1234".equals(mPrefs.getString("main_password_storage", null)));
		// Without commit the entry waits in the editor.
		SharedPreferences.Editor editor = mPrefs.edit();
		assertTrue(PasswordManager.createPasword(editor, "main_pattern_storage", "1236", false));
		assertFalse(PasswordManager.existPassword(mPrefs, "main_pattern_storage"));
		editor.commit();
		assertTrue(PasswordManager.existPassword(mPrefs, "main_pattern_storage"));

		assertTrue(PasswordManager.removePassword(mPrefs.edit(), "main_pattern_storage"));
		assertFalse(PasswordManager.existPassword(mPrefs, "main_pattern_storage"));
	}

	@Test
	public void validMatchesOnlyTheStoredEntry() {
		assertFalse(PasswordManager.validPassword(mContext, mPrefs, "main_password_storage", "1234", false, 0));
		PasswordManager.createPasword(mPrefs.edit(), "main_password_storage", "1234");
		assertTrue(PasswordManager.validPassword(mContext, mPrefs, "main_password_storage", "1234", false, 0));
		assertFalse(PasswordManager.validPassword(mContext, mPrefs, "main_password_storage", "1243", false, 0));
		assertFalse(PasswordManager.validPassword(mContext, mPrefs, "main_password_storage", "", false, 0));
		assertFalse(PasswordManager.validPassword(mContext, mPrefs, "main_password_storage", null, false, 0));

		// The time password is the hour and minute of the given time, not the stored one.
		Calendar time = Calendar.getInstance();
		time.set(2024, 0, 1, 14, 5);
		// The hour follows the context's clock format, so 14:05 must be entered as 1405 on a
		// 24-hour clock and as 0205 on a 12-hour one.
		int hour = DateFormat.is24HourFormat(mContext) ? 14 : 2;
		String now = String.format("%02d05", hour);
		assertTrue(PasswordManager.validPassword(mContext, mPrefs, "main_password_storage", now, true, time.getTimeInMillis()));
		// With the time flag set the stored 1234 no longer passes.
		assertFalse(PasswordManager.validPassword(mContext, mPrefs, "main_password_storage", "1234", true, time.getTimeInMillis()));
		// On a 12-hour clock the noon hour reads 12.
		Settings.System.putString(mContext.getContentResolver(), Settings.System.TIME_12_24, "12");
		time.set(2024, 0, 1, 12, 5);
		// With TIME_12_24 set to "12", DateFormat reads a 12-hour clock, and 12:05 gives 1205
		// rather than 0005.
		assertTrue(PasswordManager.validPassword(mContext, mPrefs, "main_password_storage", "1205", true, time.getTimeInMillis()));
	}

	@Test
	public void entriesNeedTheMinimumLength() {
		// Three characters is the shortest allowed entry, so "12" fails, "123" passes and null is
		// refused.
		assertEquals(3, PasswordManager.minLengthPassword());
		assertFalse(PasswordManager.canCreatePassword("12"));
		assertFalse(PasswordManager.canCreatePassword(null));
		assertTrue(PasswordManager.canCreatePassword("123"));
	}
}
