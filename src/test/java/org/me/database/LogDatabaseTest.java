/*
 * Fills the log one entry past LOGS_LIMIT and checks that deleteLast trims it to its newest
 * entries by id.
 */
package org.me.database;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.constant.Constant;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lock log is trimmed to its newest entries once it passes LOGS_LIMIT. */
@RunWith(RobolectricTestRunner.class)
public class LogDatabaseTest {

	@Test
	public void deleteLastKeepsTheNewestEntries() {
		LogDatabase database = LogConnector.getDatabase(RuntimeEnvironment.getApplication());
		try {
			for (int i = 1; i <= Constant.LOGS_LIMIT + 1; i++)
				database.addEvent("app" + i, "1");
			assertEquals(Constant.LOGS_LIMIT + 1, database.getCount());

			database.deleteLast();
			Cursor cursor = database.getDatabase().rawQuery("SELECT MIN(id), MAX(id) FROM Log", null);
			cursor.moveToFirst();
			long oldest = cursor.getLong(0);
			long newest = cursor.getLong(1);
			cursor.close();
			// Ids run from 1 to LOGS_LIMIT+1, and after the trim the newest survives with the
			// oldest LOGS_TRIM below it, leaving LOGS_TRIM+1 rows; with a limit of 100 and a trim
			// of 50, ids 51 to 101 would remain.
			assertEquals(Constant.LOGS_LIMIT + 1, newest);
			assertEquals(newest - Constant.LOGS_TRIM, oldest);
			assertEquals(Constant.LOGS_TRIM + 1, database.getCount());
		} finally {
			LogConnector.leaveDatabase();
		}
	}
}
