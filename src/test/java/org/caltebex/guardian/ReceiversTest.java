/*
 * Robolectric tests that drive the manifest receivers by sending broadcasts through the
 * application context, then check what follows: a Monitor start, the block list after a package
 * removal, or the latest toast. setUp adds the "package" data scheme to Update's filter. Removal
 * intents carry a package: URI, and an IntentFilter with no schemes only matches intents that
 * carry no data. Every broadcast goes through broadcast(), which calls Host.idle after sending,
 * and tearDown calls Host.reset after each test.
 */
package org.caltebex.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.database.BlockConnector;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** Job 15: the manifest receivers Recreate, Update and Admin. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	private Context mContext;
	private ShadowApplication mApplication;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		mApplication = shadowOf(RuntimeEnvironment.getApplication());
		// Host gap: Robolectric registers the manifest receivers with their actions only; Update's
		// filter also holds the manifest's <data android:scheme="package" />.
		for (ShadowApplication.Wrapper wrapper : mApplication.getRegisteredReceivers()) {
			if (wrapper.getBroadcastReceiver() instanceof Update) {
				// The scheme is added only to the filter whose receiver is an Update, leaving the
				// filters of the other receivers as registered.
				wrapper.getIntentFilter().addDataScheme("package");
			}
		}
	}

	@After
	public void tearDown() {
		Host.reset();
	}

	private void broadcast(Intent intent) {
		mContext.sendBroadcast(intent);
		Host.idle();
	}

	private void assertMonitorStarted() {
		// getNextStartedService removes the start it returns, so each call to this helper checks a
		// separate start; with no start recorded, the null result fails on getComponent.
		Intent started = mApplication.getNextStartedService();
		assertEquals(new ComponentName(mContext, Monitor.class), started.getComponent());
	}

	// Recreate

	@Test
	public void bootStartsMonitor() {
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertMonitorStarted();
	}

	@Test
	public void tickLeftByStoppedMonitorStartsItAgainButNotWhileRunning() throws Exception {
		Host.startMonitor();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
		// The alarm left by Host.startMonitor is fired while Monitor runs, and the assertNull
		// shows no second start is requested.
		alarms.peekNextScheduledAlarm().operation.send();
		Host.idle();
		assertNull(mApplication.getNextStartedService());

		Host.reset();
		// After Host.reset the same scheduled alarm is fired again, and this time it must start
		// Monitor.
		alarms.peekNextScheduledAlarm().operation.send();
		Host.idle();
		assertMonitorStarted();
	}

	// Update

	private void block(String packageName) {
		try {
			BlockConnector.getDatabase(mContext).addPackage(packageName, "1");
		} finally {
			// leaveDatabase sits in finally so the connector is released even when addPackage
			// throws.
			BlockConnector.leaveDatabase();
		}
	}

	private static Intent removed(String packageName) {
		// The package name travels as the scheme-specific part of a package: URI, which is why
		// setUp adds that scheme to Update's filter.
		return new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", packageName, null));
	}

	@Test
	public void removedPackageLeavesBlockList() {
		block("com.example.gone");
		broadcast(removed("com.example.gone"));
		assertFalse(Host.blocked("com.example.gone"));
	}

	@Test
	public void replacedPackageAndThisAppStay() {
		block("com.example.updated");
		Intent replacing = removed("com.example.updated");
		// EXTRA_REPLACING marks a removal that is part of an update, and the package must stay
		// blocked.
		replacing.putExtra(Intent.EXTRA_REPLACING, true);
		broadcast(replacing);
		assertTrue(Host.blocked("com.example.updated"));

		// This app's own package also stays blocked after a removal broadcast for it.
		block(Global.THIS_PROCESS);
		broadcast(removed(Global.THIS_PROCESS));
		assertTrue(Host.blocked(Global.THIS_PROCESS));
	}

	// Admin

	@Test
	public void adminToastsEnabledAndDisabled() {
		broadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
		assertEquals(mContext.getString(R.string.admin_enabled), ShadowToast.getTextOfLatestToast());
		// Android sends the disable to the admin component itself.
		broadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(new ComponentName(mContext, Admin.class)));
		assertEquals(mContext.getString(R.string.admin_disabled), ShadowToast.getTextOfLatestToast());
	}
}
