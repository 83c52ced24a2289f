package org.me.database;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.caltebex.guardian.Global;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.constant.Constant;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lock list Monitor enforces: active rows, this app, and the addRequire / lockMultitask defaults. */
@RunWith(RobolectricTestRunner.class)
public class BlockDatabaseTest {

	private Context mContext;
	private BlockDatabase mDatabase;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		// The default app store, which the market:// link resolves to.
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.example.store";
		store.activityInfo.name = "com.example.store.Details";
		// The ResolveInfo is registered for a VIEW intent on this app's own market details URI, so
		// resolving that link yields com.example.store.
		shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + mContext.getPackageName())), store);
		mDatabase = BlockConnector.getDatabase(mContext);
		mDatabase.addPackage("com.example.locked", "1");
		mDatabase.addPackage("com.example.unlocked", "0");
		mDatabase.addPackage("com.android.settings", "1");
	}

	@After
	public void tearDown() {
		BlockConnector.leaveDatabase();
	}

	private Set<String> select(boolean addRequire, boolean lockMultitask) {
		String[] list = mDatabase.selectPackages(mContext, addRequire, lockMultitask);
		Set<String> set = new HashSet<String>(Arrays.asList(list));
		// Comparing the array length with the set size catches a package listed both as a row and
		// as a default.
		assertEquals("no duplicates", list.length, set.size());
		return set;
	}

	private static Set<String> set(String... packages) {
		return new HashSet<String>(Arrays.asList(packages));
	}

	@Test
	public void selectPackagesFollowsAddRequireAndLockMultitask() {
		Set<String> all = set(Constant.REQUIRE_PROCESS);
		all.addAll(set("com.android.systemui", "com.example.store", Global.THIS_PROCESS, "com.example.locked"));
		// With both flags the list is the required packages, the system UI, the store, this app
		// and the active row; the inactive row is left out.
		assertEquals(all, select(true, true));

		// Turning lockMultitask off drops only com.android.systemui.
		all.remove("com.android.systemui");
		assertEquals(all, select(true, false));

		// Without addRequire only this app and the active rows remain, settings among them.
		assertEquals(set(Global.THIS_PROCESS, "com.example.locked", "com.android.settings"), select(false, false));
	}
}
