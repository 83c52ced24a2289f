package org.caltebex.guardian;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import org.me.database.BlockConnector;
import org.me.database.BlockDatabase;
import org.me.secure.SecureScreen;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the tests and the start under Robolectric, which records started
 * services but runs none: it creates Monitor for the app's start requests, delivers them to
 * onStartCommand and connects the app's bindings to it, as Android does once a service is up.
 * It also sets what Android reports (installed apps, usage access, the app in front), lets time
 * pass, touches views as a finger does, and reads back the block list the app stored.
 */
public final class Host {

	private static ServiceController<Monitor> sMonitor;
	private static int sStartId;
	private static long sUsed;

	/** Condition waited for by {@link #await}. */
	public interface Check {
		boolean done();
	}

	private Host() {
	}

	/** Runs the main looper's due work. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Brings up and starts Monitor for each start the app asked for, then connects its bindings. */
	public static Monitor runServices() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadow = shadowOf(app);
		ComponentName name = new ComponentName(app, Monitor.class);
		Intent intent;
		while ((intent = shadow.getNextStartedService()) != null) {
			if (!name.equals(intent.getComponent())) {
				continue;
			}
			if (sMonitor == null || !Monitor.isWorking()) {
				sMonitor = Robolectric.buildService(Monitor.class, intent).create();
				IBinder binder = sMonitor.get().onBind(intent);
				shadow.setComponentNameAndServiceForBindService(name, binder);
				for (ServiceConnection connection : new ArrayList<ServiceConnection>(shadow.getBoundServiceConnections())) {
					connection.onServiceConnected(name, binder);
				}
			}
			sMonitor.withIntent(intent).startCommand(0, ++sStartId);
		}
		idle();
		return sMonitor == null ? null : sMonitor.get();
	}

	/** Stops Monitor as Android does when the test ends. */
	public static void reset() {
		if (sMonitor != null && Monitor.isWorking()) {
			sMonitor.destroy();
		}
		sMonitor = null;
		sStartId = 0;
	}

	/** Asks for Monitor, as Recreate does at boot, and brings it up. */
	public static Monitor startMonitor() {
		Application app = RuntimeEnvironment.getApplication();
		app.startService(new Intent(app, Monitor.class));
		return runServices();
	}

	/** Starts Main and Monitor, as the launcher does. */
	public static Main startMain() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		runServices();
		return main;
	}

	/** Destroys the activity as Android does (on rotation, say), closing the windows it left open, such as a dialog. */
	public static void destroy(ActivityController<?> activity) {
		activity.pause().stop().destroy();
		WindowManagerGlobal.getInstance().closeAll(activity.get().getActivityToken(), activity.get().getClass().getName(), "Activity");
		idle();
	}

	/** Sleeps 20 ms and moves the paused main looper's clock (SystemClock) on as far, running what falls due. */
	public static void tick() throws InterruptedException {
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Ticks until check holds, at most 5 s (lists load and Monitor's Interval runs on other threads). */
	public static void await(Check check) throws InterruptedException {
		for (int i = 0; i < 250 && !check.done(); i++) {
			tick();
		}
		if (!check.done()) {
			throw new AssertionError("not done within 5 s");
		}
	}

	/** Waits (at most 5 s) for a window over other apps (Monitor's lock window) and returns it; with shown false, until none is left. */
	public static View awaitWindow(final boolean shown) throws InterruptedException {
		await(new Check() {
			public boolean done() {
				return shown == !windows().isEmpty();
			}
		});
		return shown ? windows().get(0) : null;
	}

	/** Makes the package the last used one, as UsageStatsManager reports the app in front. */
	public static void front(String pkg) {
		Application app = RuntimeEnvironment.getApplication();
		UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
		long now = System.currentTimeMillis();
		sUsed = Math.max(sUsed, now) + 1;
		shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
				.setPackageName(pkg).setFirstTimeStamp(now - 1000).setLastTimeStamp(now + 3600000).setLastTimeUsed(sUsed).build());
	}

	/** Grants (or refuses) this app usage access, as the user does in the settings. */
	public static void allowUsageAccess(boolean allowed) {
		Application app = RuntimeEnvironment.getApplication();
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
	}

	/** Installs a package with a label, an icon and, when launchable, a launcher activity. */
	public static void install(String pkg, String label, boolean launchable) {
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

	/** The windows added over other apps (system types: Monitor's lock window, the bubble); activity and dialog windows are left out. */
	public static List<View> windows() {
		WindowManager manager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		List<View> windows = new ArrayList<View>();
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews()) {
			if (((WindowManager.LayoutParams) view.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) {
				windows.add(view);
			}
		}
		return windows;
	}

	/** Dispatches one touch event at (x, y) of the view. */
	public static void touch(View view, int action, float x, float y) {
		long time = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Taps the view through its window, laid out as on screen; a click runs from the main looper. */
	public static void tap(View window, View view) {
		idle();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		touch(window, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1);
		touch(window, MotionEvent.ACTION_UP, at[0] + 1, at[1] + 1);
		idle();
	}

	/** Taps a list's row (or a view in it) through its window, then lets 200 ms pass for the list's delayed item click. */
	public static void tapRow(View window, View view) throws InterruptedException {
		tap(window, view);
		for (int i = 0; i < 10; i++)
			tick();
	}

	/** Draws the dots (1..9) on the lock window's PaternLayout as a finger would, through the window. */
	public static void draw(View window, String dots) {
		View patern = window.findViewById(R.id.patern);
		ViewGroup grid = (ViewGroup) patern.findViewById(R.id.layout);
		int[] origin = new int[2];
		patern.getLocationInWindow(origin);
		for (int i = 0; i < dots.length(); i++) {
			View dot = ((ViewGroup) grid.getChildAt(dots.charAt(i) - '0')).getChildAt(0);
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			touch(window, action, origin[0] + (dot.getLeft() + dot.getRight()) / 2f, origin[1] + (dot.getTop() + dot.getBottom()) / 2f);
		}
		touch(window, MotionEvent.ACTION_UP, origin[0], origin[1]);
	}

	/** Drops the lock screen's static state (shown, suspended, fail count and its file), which on Android goes with the process. */
	public static void resetLockScreen() throws Exception {
		for (String name : new String[] { "mShowing", "isSuspended" }) {
			Field field = SecureScreen.class.getDeclaredField(name);
			field.setAccessible(true);
			field.setBoolean(null, false);
		}
		SecureScreen.resetFailCount(RuntimeEnvironment.getApplication());
		SecureScreen.removeSuspendState(RuntimeEnvironment.getApplication());
	}

	/** The packages in the block database, sorted. */
	public static String[] stored() {
		List<String> packages = new ArrayList<String>();
		try {
			BlockDatabase database = BlockConnector.getDatabase(RuntimeEnvironment.getApplication());
			Cursor cursor = database.getDatabase().query(BlockDatabase.getTableName(),
					new String[] { "package" }, null, null, null, null, "package");
			while (cursor.moveToNext())
				packages.add(cursor.getString(0));
			cursor.close();
		} finally {
			BlockConnector.leaveDatabase();
		}
		return packages.toArray(new String[packages.size()]);
	}

	/** Whether the block database holds the package. */
	public static boolean blocked(String packageName) {
		try {
			return BlockConnector.getDatabase(RuntimeEnvironment.getApplication()).existsPackage(packageName);
		} finally {
			BlockConnector.leaveDatabase();
		}
	}
}
