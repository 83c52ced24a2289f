package org.caltebex.guardian;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.database.LogConnector;
import org.me.database.LogDatabase;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 6: the Block page lists Monitor's lock events grouped by app, and "delete logs" clears them. */
@RunWith(RobolectricTestRunner.class)
public class BlockTest {

	@After
	public void tearDown() {
		Host.reset();
	}

	private static long logged() {
		try {
			return LogConnector.getDatabase(RuntimeEnvironment.getApplication()).getCount();
		} finally {
			LogConnector.leaveDatabase();
		}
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
			Thread.sleep(5);
			database.addEvent("com.example.alpha", "1");
		} finally {
			LogConnector.leaveDatabase();
		}

		Main main = Host.startMain();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		pager.setCurrentItem(1, false);
		Block block = (Block) ((Pager) pager.getAdapter()).getItem(1);
		final ExpandableListView list = block.getExpandableListView();
		Host.await(new Host.Check() {
			public boolean done() {
				return list.getExpandableListAdapter().getGroupCount() == 2;
			}
		});
		final ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(2, adapter.getChildrenCount(0));
		assertEquals(1, adapter.getChildrenCount(1));
		final TextView label = (TextView) adapter.getGroupView(0, false, null, list).findViewById(R.id.number);
		Host.await(new Host.Check() {
			public boolean done() {
				return "Alpha".equals(label.getText().toString());
			}
		});
		TextView beta = (TextView) adapter.getGroupView(1, false, null, list).findViewById(R.id.number);
		assertEquals("com.example.beta", beta.getText().toString());

		shadowOf(main).clickMenuItem(R.id.rem_logs_menu);
		Host.await(new Host.Check() {
			public boolean done() {
				return list.getExpandableListAdapter().getGroupCount() == 0;
			}
		});
		assertEquals(0, logged());
	}
}
