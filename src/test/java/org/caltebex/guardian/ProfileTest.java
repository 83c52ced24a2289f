/*
 * Takes one profile through its life on the Profile screen opened from Main's menu row 3: added as
 * a copy, an empty name refused, renamed, made default, then deleted once the first profile is
 * default again. row() finds a profile by building each adapter row and reading its name view, and
 * answer() fills and confirms the latest name dialog. Settings are read both through
 * PreferenceLoader, whose default file follows the chosen profile, and from the base file
 * directly, to show a copy is separate from its source. tearDown clears the reflected cache so
 * each test reads profiles anew.
 */
package org.caltebex.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.preference.PreferenceLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Job 9: Main's menu opens Profile; a profile is added as a copy, renamed, made default and deleted. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@After
	public void tearDown() throws Exception {
		Host.reset();
		// PreferenceLoader caches the profile list for the process; the next test starts fresh.
		Field cache = PreferenceLoader.class.getDeclaredField("mProfile");
		cache.setAccessible(true);
		cache.set(null, null);
	}

	/** The row of the named profile, as the list builds it, or -1. */
	private static int row(ListView list, String name) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convert view makes the adapter build a new row each time; rows without a name
			// view are skipped.
			View view = adapter.getView(i, null, list);
			TextView title = (TextView) view.findViewById(R.id.name);
			if (title != null && name.equals(title.getText().toString())) {
				return i;
			}
		}
		return -1;
	}

	private static View rowView(ListView list, String name) {
		return list.getAdapter().getView(row(list, name), null, list);
	}

	/** Types the name into the open dialog (ticking copy when asked) and presses OK. */
	private static void answer(String name, boolean copy) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edittext_input)).setText(name);
		// Left unticked, the copy box keeps the dialog's own state.
		if (copy) {
			((CheckBox) dialog.findViewById(R.id.edittext_copy)).setChecked(true);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	@Test
	public void profileAddedRenamedMadeDefaultAndDeleted() {
		Context context = RuntimeEnvironment.getApplication();
		// The base key is taken before any change, to compare with the new default later.
		String base = PreferenceLoader.getPreferenceDefault(context);
		ActivityController<Profile> controller = Robolectric.buildActivity(Profile.class, PaternTest.openFromMenu(3)).setup();
		Profile screen = controller.get();
		// Written to the base profile after the screen opens and before the copy, so Work inherits
		// "2".
		PreferenceLoader.getDefaultSharedPreferences(context).edit().putString("drawGuides", "2").commit();
		ListView list = screen.getListView();
		View add = screen.findViewById(R.id.add_button);

		add.performClick();
		answer("Work", true);
		assertEquals(context.getString(R.string.add_profile_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(row(list, "Work") >= 0);
		int rows = list.getAdapter().getCount();
		add.performClick();
		// An empty name adds no row.
		answer("", false);
		assertEquals(rows, list.getAdapter().getCount());

		rowView(list, "Work").findViewById(R.id.edit).performClick();
		answer("Home", false);
		assertEquals(context.getString(R.string.edit_profile_ok), ShadowToast.getTextOfLatestToast());
		// Renaming replaces the entry, so the old name is gone.
		assertEquals(-1, row(list, "Work"));

		int home = row(list, "Home");
		list.performItemClick(null, home, home);
		Host.idle();
		assertTrue(((CheckBox) rowView(list, "Home").findViewById(R.id.check)).isChecked());
		// The chosen profile's key must differ from the base.
		String key = PreferenceLoader.getSharedPreferencesProfiles(context).getDefault();
		assertFalse(base.equals(key));
		// The new default's own settings apply: the copied value, and new values stay in it.
		assertEquals("2", PreferenceLoader.getDefaultSharedPreferences(context).getString("drawGuides", null));
		PreferenceLoader.getDefaultSharedPreferences(context).edit().putString("drawGuides", "3").commit();
		// The base still holds "2" after "3" went to the new default, so the two are separate
		// files.
		assertEquals("2", context.getSharedPreferences(base, 0).getString("drawGuides", null));
		// The default row hides its delete button.
		assertEquals(View.INVISIBLE, rowView(list, "Home").findViewById(R.id.delete).getVisibility());
		// Leaving the screen tells Monitor to reload its settings and list from the new default.
		ShadowLog.clear();
		// Pausing finishes the screen and makes Monitor log both reload lines.
		controller.pause();
		Host.idle();
		assertTrue(PaternTest.monitorLogged("Config Update"));
		assertTrue(PaternTest.monitorLogged("Update List"));
		assertTrue(screen.isFinishing());
		controller = Robolectric.buildActivity(Profile.class).setup();
		list = controller.get().getListView();

		// The profile_default row is made default again, so Home's delete button shows.
		int first = row(list, context.getString(R.string.profile_default));
		list.performItemClick(null, first, first);
		Host.idle();
		rowView(list, "Home").findViewById(R.id.delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(-1, row(list, "Home"));
		// Deleting Home also removes its preference file under the key taken above.
		assertFalse(PreferenceLoader.createSharedPreferenceFile(PreferenceLoader.getPreferencesFolder(context), key).exists());
	}
}
