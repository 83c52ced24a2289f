package org.caltebex.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.database.BlockConnector;
import org.me.database.BlockDatabase;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Job 3: Main → menu → Apps lists the launchable apps, saves the selection and tells Monitor. */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {

	/** Condition waited for by {@link #await}. */
	interface Check {
		boolean done();
	}

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
	}

	@After
	public void tearDown() {
		Host.reset();
	}

	/** Installs a package with a label, an icon and, when launchable, a launcher activity. */
	static void install(String pkg, String label, boolean launchable) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		pm.installPackage(info);
		Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.RED);
		pm.setApplicationIcon(pkg, new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), icon));
		if (launchable) {
			ComponentName start = new ComponentName(pkg, pkg + ".Start");
			pm.addActivityIfNotPresent(start);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			pm.addIntentFilterForActivity(start, filter);
		}
	}

	/** Runs the main looper and its clock until check holds (at most 5 s: lists load on other threads). */
	static void await(Check check) throws InterruptedException {
		for (int i = 0; i < 250 && !check.done(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
		}
		assertTrue(check.done());
	}

	/** Starts Main and Monitor, as the launcher does. */
	static Main startMain() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Host.runServices();
		return main;
	}

	static String[] stored() {
		Context context = RuntimeEnvironment.getApplication();
		List<String> packages = new ArrayList<String>();
		try {
			BlockDatabase database = BlockConnector.getDatabase(context);
			android.database.Cursor cursor = database.getDatabase().query(BlockDatabase.getTableName(),
					new String[] { "package" }, null, null, null, null, "package");
			while (cursor.moveToNext())
				packages.add(cursor.getString(0));
			cursor.close();
		} finally {
			BlockConnector.leaveDatabase();
		}
		return packages.toArray(new String[packages.size()]);
	}

	@Test
	public void selectedAppsAreSavedAndMonitorReloads() throws Exception {
		install("com.example.beta", "Beta", true);
		install("com.example.alpha", "Alpha", true);
		install("com.example.service", "Service", false);
		// A required system app is locked by default (addRequire), so it is not offered.
		install("com.android.settings", "Settings", true);
		Main main = startMain();

		((ListView) main.findViewById(R.id.lista)).performItemClick(null, 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		final Apps apps = Robolectric.buildActivity(Apps.class, intent).setup().get();
		final ListView list = apps.getListView();
		await(new Check() {
			public boolean done() {
				return list.getAdapter().getCount() == 2;
			}
		});
		// Launchable apps only, sorted by label; each row gets its label and icon.
		assertEquals("com.example.alpha", list.getAdapter().getItem(0));
		assertEquals("com.example.beta", list.getAdapter().getItem(1));
		final TextView label = (TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.aplication_selector_name);
		await(new Check() {
			public boolean done() {
				return "Alpha".equals(label.getText().toString());
			}
		});

		apps.findViewById(R.id.add_button).performClick();
		assertEquals(apps.getString(R.string.applications_not_selected), ShadowToast.getTextOfLatestToast());

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		apps.findViewById(R.id.add_button).performClick();
		await(new Check() {
			public boolean done() {
				return apps.isFinishing();
			}
		});
		assertEquals(apps.getString(R.string.applications_saved), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("com.example.beta"), Arrays.asList(stored()));
		// Message 3 made Monitor load the new list.
		await(new Check() {
			public boolean done() {
				for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Guardian"))
					if ("Blocking com.example.beta".equals(item.msg))
						return true;
				return false;
			}
		});
	}
}
