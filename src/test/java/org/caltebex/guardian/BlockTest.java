package org.caltebex.guardian;

import static org.caltebex.guardian.AppsTest.await;
import static org.caltebex.guardian.AppsTest.install;
import static org.caltebex.guardian.AppsTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;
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
		AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		install("com.example.alpha", "Alpha", true);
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

		Main main = startMain();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		pager.setCurrentItem(1, false);
		Block block = (Block) ((Pager) pager.getAdapter()).getItem(1);
		final ExpandableListView list = block.getExpandableListView();
		await(new AppsTest.Check() {
			public boolean done() {
				return list.getExpandableListAdapter().getGroupCount() == 2;
			}
		});
		final ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(2, adapter.getChildrenCount(0));
		assertEquals(1, adapter.getChildrenCount(1));
		final TextView label = (TextView) adapter.getGroupView(0, false, null, list).findViewById(R.id.number);
		await(new AppsTest.Check() {
			public boolean done() {
				return "Alpha".equals(label.getText().toString());
			}
		});
		TextView beta = (TextView) adapter.getGroupView(1, false, null, list).findViewById(R.id.number);
		assertEquals("com.example.beta", beta.getText().toString());

		shadowOf(main).clickMenuItem(R.id.rem_logs_menu);
		await(new AppsTest.Check() {
			public boolean done() {
				return list.getExpandableListAdapter().getGroupCount() == 0;
			}
		});
		assertEquals(0, logged());
	}
}
