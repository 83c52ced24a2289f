/*
 * Robolectric test of the Block page inside Main: it writes lock events through LogConnector,
 * opens Main, moves the ViewPager to page 1 and checks the grouped list, a tap that expands a
 * group, the reload after leaving and returning, and the delete menu item. tearDown resets Host so
 * installed apps and other host state do not carry over.
 */
package org.caltebex.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.database.LogConnector;
import org.me.database.LogDatabase;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 6: the Block page lists Monitor's lock events grouped by app, and "delete logs" clears them. */
@RunWith(RobolectricTestRunner.class)
public class BlockTest {

	@After
	public void tearDown() {
		Host.reset();
	}

	/**
	 * Number of rows in the log database, with the connector released in finally.
	 */
	private static long logged() {
		try {
			return LogConnector.getDatabase(RuntimeEnvironment.getApplication()).getCount();
		} finally {
			LogConnector.leaveDatabase();
		}
	}

	/**
	 * Resource id the row's source icon was created from, read through its Robolectric shadow,
	 * telling which lock icon a child row shows.
	 */
	private static int source(View child) {
		return shadowOf(((ImageView) child.findViewById(R.id.source)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void logGroupsEventsByAppAndDeletes() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Host.allowUsageAccess(true);
		Host.install("com.example.alpha", "Alpha", true);
		// As Monitor writes them: a valid entry ("1") and a cancel ("2").
		try {
			LogDatabase database = LogConnector.getDatabase(context);
			database.addEvent("com.example.alpha", "2");
			database.addEvent("com.example.beta", "1");
			// Puts time between the earlier events and the last Alpha event, so the newest-first
			// order asserted below is fixed.
			Thread.sleep(5);
			database.addEvent("com.example.alpha", "1");
		} finally {
			LogConnector.leaveDatabase();
		}

		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Host.runServices();
		Main main = controller.get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		pager.setCurrentItem(1, false);
		Block block = (Block) ((Pager) pager.getAdapter()).getItem(1);
		final ExpandableListView list = block.getExpandableListView();
		Host.await(new Host.Check() {
			public boolean done() {
				// The three events belong to two apps, so two groups are expected.
				return list.getExpandableListAdapter().getGroupCount() == 2;
			}
		});
		final ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Group 0 is Alpha with its two events, group 1 is Beta with one.
		assertEquals(2, adapter.getChildrenCount(0));
		assertEquals(1, adapter.getChildrenCount(1));
		final TextView label = (TextView) adapter.getGroupView(0, false, null, list).findViewById(R.id.number);
		Host.await(new Host.Check() {
			public boolean done() {
				return "Alpha".equals(label.getText().toString());
			}
		});
		// Beta was never installed, so its group shows the package name instead of a label.
		TextView beta = (TextView) adapter.getGroupView(1, false, null, list).findViewById(R.id.number);
		assertEquals("com.example.beta", beta.getText().toString());

		// A finger on Alpha's row opens it: its entries, newest first, the valid one open, the cancel locked.
		Host.tapRow(main.getWindow().getDecorView(), list.getChildAt(0));
		assertTrue(list.isGroupExpanded(0));
		// Four visible children: Alpha's group row, its two entries and Beta's group row.
		assertEquals(4, list.getChildCount());
		// Child 1 is the newest Alpha entry ("1"), shown with the open lock; child 2 is the older
		// "2" entry, shown locked.
		assertEquals(R.drawable.perm_group_screenlock_open, source(list.getChildAt(1)));
		assertEquals(R.drawable.perm_group_screenlock, source(list.getChildAt(2)));

		// Leaving Main and coming back reloads the page over its rows, with the event logged meanwhile.
		controller.pause().stop();
		try {
			LogConnector.getDatabase(context).addEvent("com.example.gamma", "2");
		} finally {
			LogConnector.leaveDatabase();
		}
		controller.restart().start().resume();
		Host.await(new Host.Check() {
			public boolean done() {
				// Gamma's event was added while Main was stopped, so a third group means the page
				// reloaded on return.
				return list.getExpandableListAdapter().getGroupCount() == 3;
			}
		});

		shadowOf(main).clickMenuItem(R.id.rem_logs_menu);
		Host.await(new Host.Check() {
			public boolean done() {
				return list.getExpandableListAdapter().getGroupCount() == 0;
			}
		});
		// Checks that the database itself is empty, not only the adapter.
		assertEquals(0, logged());
	}
}
