/*
 * Tests the Lista page of Main: showing, toggling, launching, reloading and deleting locked apps,
 * plus export and import through the document picker. Setup installs four launchable apps but
 * stores only three in the block database: gamma and alpha active, beta inactive. Delta is added
 * later, to show that a reload picks it up. Each test starts Main and Monitor through Host, waits
 * for the list to load, and drives it by touches dispatched through the window. Results are
 * checked against database reads, toasts and started intents. Every database access pairs
 * getDatabase with leaveDatabase in a finally block, so the connector is released even when a step
 * throws.
 */
package org.caltebex.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.database.BlockConnector;
import org.me.database.BlockDatabase;
import org.me.views.AdapterBlock;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 and 5: the Lista page shows, toggles and deletes the locked apps, and exports/imports them. */
@RunWith(RobolectricTestRunner.class)
public class ListaTest {

	private Context mContext;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		Host.allowUsageAccess(true);
		Host.install("com.example.gamma", "Gamma", true);
		Host.install("com.example.alpha", "Alpha", true);
		Host.install("com.example.beta", "Beta", true);
		Host.install("com.example.delta", "Delta", true);
		try {
			// Each record is a package and its active flag as a string: "1" is locked, "0" is
			// stored but off.
			BlockDatabase database = BlockConnector.getDatabase(mContext);
			database.addPackage("com.example.gamma", "1");
			database.addPackage("com.example.alpha", "1");
			database.addPackage("com.example.beta", "0");
		} finally {
			BlockConnector.leaveDatabase();
		}
	}

	@After
	public void tearDown() {
		Host.reset();
	}

	private static ListView page(Main main) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// The Lista fragment is page 0 of the pager.
		return ((Lista) ((Pager) pager.getAdapter()).getItem(0)).getListView();
	}

	private static void awaitCount(final ListView list, final int count) throws InterruptedException {
		Host.await(new Host.Check() {
			public boolean done() {
				return list.getAdapter().getCount() == count;
			}
		});
	}

	/** Drags a finger down the screen, as a user pulls to refresh. */
	private static void pull(View view) {
		long now = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		// The drag goes from y 20 to 420 in 20-pixel steps, with event times moving on as it goes,
		// then lifts at 420. That is a 400-pixel pull from the top.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 20, 0));
		for (int y = 40; y <= 420; y += 20)
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 440, MotionEvent.ACTION_UP, x, 420, 0));
		Host.idle();
	}

	private static void awaitToast(final int text) throws InterruptedException {
		Host.await(new Host.Check() {
			public boolean done() {
				// Compares against the latest toast, so an older toast with the same text would
				// also pass.
				return RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	private static int active(long id) {
		try {
			android.database.Cursor cursor = BlockConnector.getDatabase(RuntimeEnvironment.getApplication())
					.getDatabase().rawQuery("SELECT active FROM Block WHERE id = ?", new String[] { String.valueOf(id) });
			cursor.moveToFirst();
			int active = cursor.getInt(0);
			cursor.close();
			return active;
		} finally {
			BlockConnector.leaveDatabase();
		}
	}

	@Test
	public void listShowsTogglesLaunchesAndDeletes() throws Exception {
		Main main = Host.startMain();
		final ListView list = page(main);
		awaitCount(list, 3);
		// Alpha is first even though gamma was stored first, so the list does not keep insertion
		// order.
		assertEquals("com.example.alpha", list.getAdapter().getItem(0));
		// Builds its own row, separate from the one the list shows; its label is filled in later,
		// so the test waits for it.
		final View row = list.getAdapter().getView(0, null, list);
		Host.await(new Host.Check() {
			public boolean done() {
				return "Alpha".equals(((TextView) row.findViewById(R.id.number)).getText().toString());
			}
		});
		// The icon is the red bitmap that Host.install registered.
		assertTrue(((ImageView) row.findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable);

		// A finger on the row's check turns the lock off and on again; the row is not selected.
		long id = list.getAdapter().getItemId(0);
		View window = main.getWindow().getDecorView();
		// Touches go through the decor view, as on screen; tapRow also lets the list's delayed
		// click run.
		Host.tapRow(window, list.getChildAt(0).findViewById(R.id.check));
		assertEquals(0, active(id));
		assertFalse(((CompoundButton) list.getChildAt(0).findViewById(R.id.check)).isChecked());
		Host.tapRow(window, list.getChildAt(0).findViewById(R.id.check));
		assertEquals(1, active(id));
		assertTrue(((CompoundButton) list.getChildAt(0).findViewById(R.id.check)).isChecked());
		// Toggling the check must not select the row, or deletion would pick it up.
		assertTrue(((AdapterBlock) list.getAdapter()).getSelections().isEmpty());

		// The row's launch opens the app's details screen.
		row.findViewById(R.id.launch).performClick();
		Intent info = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
		assertEquals("package:com.example.alpha", info.getDataString());

		// A pull on the list at its top reloads it.
		try {
			// Delta is added directly in the database, so only a reload of the list can show it.
			BlockConnector.getDatabase(mContext).addPackage("com.example.delta", "1");
		} finally {
			BlockConnector.leaveDatabase();
		}
		SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout);
		pull(refresh);
		assertTrue(refresh.isRefreshing());
		// The layout announces it once its spinner has settled (an animation of drawn frames).
		main.onRefresh();
		awaitCount(list, 4);

		// Select Alpha and Gamma by a finger on their labels, delete them after the confirmation.
		Host.tapRow(window, list.getChildAt(0).findViewById(R.id.number));
		Host.tapRow(window, list.getChildAt(3).findViewById(R.id.number));
		assertEquals(2, ((AdapterBlock) list.getAdapter()).getSelections().size());
		shadowOf(main).clickMenuItem(R.id.rem_menu);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mContext.getString(R.string.delete_number_message), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitCount(list, 2);
		assertEquals(mContext.getString(R.string.delete_number_sukces), ShadowToast.getTextOfLatestToast());
		// stored() sorts by package, so beta and delta are what remain.
		assertEquals(Arrays.asList("com.example.beta", "com.example.delta"), Arrays.asList(Host.stored()));
	}

	@Test
	public void exportThenImportIntoEmptyList() throws Exception {
		Main main = Host.startMain();
		ListView list = page(main);
		awaitCount(list, 3);
		// The picker's document, as the documents provider serves it through the ContentResolver.
		Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aapps.txt");
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		ShadowContentResolver resolver = shadowOf(mContext.getContentResolver());
		// Whatever the app writes to the URI lands in this buffer, so the export can be read back.
		resolver.registerOutputStream(uri, file);

		shadowOf(main).clickMenuItem(R.id.save_menu);
		// The picker is not run; receiveResult stands in for the user choosing the document.
		Intent create = shadowOf(main).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
		assertNotNull(create.getStringExtra(Intent.EXTRA_TITLE));
		shadowOf(main).receiveResult(create, Activity.RESULT_OK, new Intent().setData(uri));
		awaitToast(R.string.saved);
		String saved = file.toString("UTF-8");
		// One "package,active" entry per app, in the order stored. Splitting on whitespace makes
		// the check independent of line endings.
		assertEquals(Arrays.asList("com.example.gamma,1", "com.example.alpha,1", "com.example.beta,0"),
				Arrays.asList(saved.trim().split("\\s+")));

		try {
			// Empties the table so the imported file is the only source of the rows that come
			// back.
			BlockConnector.getDatabase(mContext).getDatabase().delete("Block", null, null);
		} finally {
			BlockConnector.leaveDatabase();
		}
		// Feeds the exported bytes back as the document that the import reads.
		resolver.registerInputStream(uri, new ByteArrayInputStream(file.toByteArray()));
		shadowOf(main).clickMenuItem(R.id.restore_menu);
		Intent open = shadowOf(main).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
		shadowOf(main).receiveResult(open, Activity.RESULT_OK, new Intent().setData(uri));
		awaitToast(R.string.restored);
		// All three packages come back.
		assertEquals(Arrays.asList("com.example.alpha", "com.example.beta", "com.example.gamma"), Arrays.asList(Host.stored()));
	}
}
