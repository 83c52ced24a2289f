/*
 * Robolectric tests of the Apps activity that put fake apps in place through Host, start Apps and
 * wait for its list adapter to fill before asserting rows, saved selections and the refresh and
 * reload paths. The list fills asynchronously, so every check on the adapter goes through
 * Host.await instead of asserting at once. Some tests replace the AsyncTask executor; tearDown
 * passes null to drop that override and resets Host, so no test leaks either into the next.
 */
package org.caltebex.guardian;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.database.BlockConnector;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Job 3: Main → menu → Apps lists the launchable apps, saves the selection and tells Monitor. */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {

	@Before
	public void setUp() {
		Host.allowUsageAccess(true);
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.overrideExecutor(null);
		Host.reset();
	}

	/**
	 * Adds the package to the block database with "1", the same value the app stores;
	 * leaveDatabase sits in finally so the connector is released even when addPackage throws.
	 */
	private static void block(String pkg) {
		try {
			BlockConnector.getDatabase(RuntimeEnvironment.getApplication()).addPackage(pkg, "1");
		} finally {
			BlockConnector.leaveDatabase();
		}
	}

	@Test
	public void selectedAppsAreSavedAndMonitorReloads() throws Exception {
		Host.install("com.example.beta", "Beta", true);
		Host.install("com.example.alpha", "Alpha", true);
		Host.install("com.example.service", "Service", false);
		// A required system app is locked by default (addRequire), so it is not offered.
		Host.install("com.android.settings", "Settings", true);
		Main main = Host.startMain();

		((ListView) main.findViewById(R.id.lista)).performItemClick(null, 0, 0);
		// Builds Apps from the intent the menu click started, so the activity is launched as the
		// menu launches it.
		Intent intent = shadowOf(main).getNextStartedActivity();
		final Apps apps = Robolectric.buildActivity(Apps.class, intent).setup().get();
		final ListView list = apps.getListView();
		// Of the four installed apps only Alpha and Beta should become rows, so the test waits for
		// exactly two.
		Host.await(new Host.Check() {
			public boolean done() {
				return list.getAdapter().getCount() == 2;
			}
		});
		// Launchable apps only, sorted by label; each row gets its label and icon.
		assertEquals("com.example.alpha", list.getAdapter().getItem(0));
		assertEquals("com.example.beta", list.getAdapter().getItem(1));
		final TextView label = (TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.aplication_selector_name);
		// The label is set after the row is created, so the test waits for it as well.
		Host.await(new Host.Check() {
			public boolean done() {
				return "Alpha".equals(label.getText().toString());
			}
		});

		// With nothing selected, Add only shows a toast and saves nothing.
		apps.findViewById(R.id.add_button).performClick();
		assertEquals(apps.getString(R.string.applications_not_selected), ShadowToast.getTextOfLatestToast());

		// Selects row 1 (Beta) and saves; the activity finishes once the save is done.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		apps.findViewById(R.id.add_button).performClick();
		Host.await(new Host.Check() {
			public boolean done() {
				return apps.isFinishing();
			}
		});
		assertEquals(apps.getString(R.string.applications_saved), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("com.example.beta"), Arrays.asList(Host.stored()));
		// Message 3 made Monitor load the new list.
		Host.await(new Host.Check() {
			public boolean done() {
				// Scans the "Guardian" log tag for Monitor's line naming the new package.
				for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Guardian"))
					if ("Blocking com.example.beta".equals(item.msg))
						return true;
				return false;
			}
		});
	}

	@Test
	public void refreshListsOnlyTheAppsStillUnlocked() throws Exception {
		Host.install("com.example.beta", "Beta", true);
		Host.install("com.example.alpha", "Alpha", true);
		final Apps apps = Robolectric.buildActivity(Apps.class).setup().get();
		final ListView list = apps.getListView();
		Host.await(new Host.Check() {
			public boolean done() {
				return list.getAdapter().getCount() == 2;
			}
		});
		// The load runs at once, so its list is complete while the rows shown so far are read.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable command) {
				command.run();
			}
		});
		// getView(1) reads a row of the old two-row list while the refresh has already produced
		// its one-row list; the assertions show the adapter ends with only Beta.
		block("com.example.alpha");
		apps.onRefresh();
		list.getAdapter().getView(1, null, list);
		Host.idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("com.example.beta", list.getAdapter().getItem(0));

		// Locking Beta as well leaves no app to list.
		block("com.example.beta");
		apps.onRefresh();
		Host.idle();
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void loadCutShortByLeavingRunsAgainOnReturn() throws Exception {
		Host.install("com.example.beta", "Beta", true);
		final Thread[] load = new Thread[1];
		// Runs each task on a thread of its own, kept in load[0] so the test can watch its state.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable command) {
				load[0] = new Thread(command);
				load[0].start();
			}
		});
		// Reads the static mLock field of BlockConnector by reflection; holding its monitor stops
		// the load thread when it reaches the database.
		Field database = BlockConnector.class.getDeclaredField("mLock");
		database.setAccessible(true);
		ActivityController<Apps> controller;
		// The user leaves and comes back while the load waits for the database.
		synchronized (database.get(null)) {
			controller = Robolectric.buildActivity(Apps.class).setup();
			// Polls about every millisecond, for at most 5000 tries, until the load thread waits
			// on the lock.
			for (int i = 0; i < 5000 && load[0].getState() != Thread.State.BLOCKED; i++)
				Thread.sleep(1);
			controller.pause().resume();
		}
		final ListView list = controller.get().getListView();
		// Once the lock is released, the list must still reach one row, which shows the load ran
		// again after resume.
		Host.await(new Host.Check() {
			public boolean done() {
				return list.getAdapter().getCount() == 1;
			}
		});
	}
}
