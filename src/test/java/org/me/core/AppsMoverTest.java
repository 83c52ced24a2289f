/*
 * Tests the block list's export format through AppsMover against a real BlockDatabase, which setUp
 * opens from BlockConnector and tearDown releases. saveApplications writes each row as
 * "package,active" followed by the line separator and returns how many it wrote.
 * restoreApplications reads lines back and returns how many it stored. rows() reads the Block
 * table in id order, so the expected lists also check insertion order.
 */
package org.me.core;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.database.BlockConnector;
import org.me.database.BlockDatabase;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The export format: one "package,active" line a row; restore takes only valid names and "0"/"1". */
@RunWith(RobolectricTestRunner.class)
public class AppsMoverTest {

	/**
	 * An AsyncTask whose background work returns null; it is only handed to restoreApplications.
	 */
	private static final AsyncTask<Object, Object, Object> TASK = new AsyncTask<Object, Object, Object>() {
		@Override
		protected Object doInBackground(Object... params) {
			return null;
		}
	};

	private BlockDatabase mDatabase;

	@Before
	public void setUp() {
		mDatabase = BlockConnector.getDatabase(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		BlockConnector.leaveDatabase();
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		Cursor cursor = mDatabase.getDatabase().rawQuery("SELECT package, active FROM Block ORDER BY id", null);
		while (cursor.moveToNext())
			rows.add(cursor.getString(0) + "," + cursor.getString(1));
		cursor.close();
		return rows;
	}

	@Test
	public void saveWritesPackageCommaActiveLines() throws Exception {
		mDatabase.addPackage("com.example.on", "1");
		mDatabase.addPackage("com.example.off", "0");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(2, AppsMover.saveApplications(out, mDatabase.getDatabase()));
		// The expected text uses line.separator so it matches the writer's line endings on any
		// host.
		String ending = System.getProperty("line.separator");
		assertEquals("com.example.on,1" + ending + "com.example.off,0" + ending, out.toString("UTF-8"));
	}

	@Test
	public void restoreTakesOnlyValidLinesWithZeroOrOne() throws Exception {
		// Of these lines two are stored. "com.example.good, 1 " with spaces around its fields is
		// kept as "com.example.good,1". The blank, "2", bad-name, three-field and one-field lines
		// are skipped, and the repeated good line is skipped because the package exists. The last
		// line is read even without a trailing newline.
		String text = "com.example.good, 1 \n\n"
				+ "com.example.two,2\n"      // active must be "0" or "1"
				+ "1bad.name,1\n"            // not a package name
				+ "com.example.three,1,0\n"  // three fields
				+ "com.example.none\n"       // one field
				+ "com.example.good,0\n"     // already stored
				+ "com.example.last,0";
		assertEquals(2, AppsMover.restoreApplications(new ByteArrayInputStream(text.getBytes("UTF-8")), mDatabase, TASK));
		assertEquals(java.util.Arrays.asList("com.example.good,1", "com.example.last,0"), rows());
	}
}
