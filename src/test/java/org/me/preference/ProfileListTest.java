/*
 * Tests ProfileList under a Robolectric application context. Adding fills the list up to
 * PreferenceLoader.LIMIT entries and refuses a name already in use. Removing the default profile
 * leaves it in place. Renaming needs a key that exists and a name that no other entry holds.
 */
package org.me.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The limits of the profile list: how many, which names, and the default that always stays. */
@RunWith(RobolectricTestRunner.class)
public class ProfileListTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void addStopsAtTheLimitAndRefusesTakenNames() {
		ProfileList list = new ProfileList(mContext);
		// A new list already holds the default profile, so the name "Default" is taken and the add
		// fails.
		assertFalse(list.addProfile(mContext, "Default", false));
		// The loop starts at 1 because the default profile already takes one of the LIMIT places.
		for (int i = 1; i < PreferenceLoader.LIMIT; i++) {
			assertTrue(list.addProfile(mContext, "P" + i, false));
		}
		assertTrue(list.isLimit());
		assertFalse(list.addProfile(mContext, "Extra", false));
		assertEquals(PreferenceLoader.LIMIT, list.getList().size());
		// The list comes sorted by name.
		assertEquals("Default", list.getList().values().iterator().next());
	}

	@Test
	public void defaultStaysAndRenamesNeedAFreeName() {
		ProfileList list = new ProfileList(mContext);
		String base = PreferenceLoader.getPreferenceDefault(mContext);
		list.remProfile(mContext, base);
		assertTrue(list.getList().containsKey(base));

		list.addProfile(mContext, "Work", false);
		list.addProfile(mContext, "Home", false);
		// The list maps keys to names, so the key of "Work" is found by searching for its value.
		String work = null;
		for (String key : list.getList().keySet()) {
			if (list.getList().get(key).equals("Work")) {
				work = key;
			}
		}
		assertFalse(list.editProfile(mContext, work, "Home"));
		assertFalse(list.editProfile(mContext, "missing", "Other"));
		assertTrue(list.editProfile(mContext, work, "Office"));
		list.remProfile(mContext, work);
		assertFalse(list.getList().containsKey(work));
		// Only the default profile and "Home" remain.
		assertEquals(2, list.getList().size());
	}
}
