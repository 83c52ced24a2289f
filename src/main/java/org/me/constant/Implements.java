package org.me.constant;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.caltebex.guardian.Admin;
import org.caltebex.guardian.Main;
import org.caltebex.guardian.Monitor;
import org.me.data.AplicationHolder;

/**
 * Static helpers shared by the activities, the service and the views: intents, package lookups,
 * checks of the device and small stream and text utilities.
 */
public final class Implements implements Constant {

	private Implements() {
	}

	// Intents

	/**
	 * Intent for the Monitor service.
	 */
	public static Intent getService(Context context) {
		return new Intent(context, Monitor.class);
	}

	/**
	 * Brings Main to the front, also from the service; an open Main gets the intent through
	 * onNewIntent.
	 */
	public static Intent getMain(Context context) {
		final Intent intent = new Intent(context, Main.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	/**
	 * Main with RESCUE_ACTION, which makes it ask for the rescue password.
	 */
	public static Intent getRescue(Context context) {
		final Intent intent = getMain(context);
		intent.setAction(Main.RESCUE_ACTION);
		return intent;
	}

	/**
	 * The home screen.
	 */
	public static Intent getLauncher() {
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * Starts the package as the launcher would, bringing its task back when it has one. Null when
	 * the package has no launch activity.
	 */
	public static Intent getProcessIntent(Context context, String packageName) {
		final Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		}
		return intent;
	}

	/**
	 * The system's details screen of the package.
	 */
	public static Intent getInfoIntent(String packageName) {
		final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", packageName, null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	// Packages

	/**
	 * Package of the default home screen; null when none is set.
	 */
	public static String getLauncherPackage(Context context) {
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		return getDefaultPackage(context, intent);
	}

	/**
	 * Package of the default app store (the handler of market:// links); null when none is set.
	 */
	public static String getMarketPackage(Context context) {
		final Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + context.getPackageName()));
		return getDefaultPackage(context, intent);
	}

	/**
	 * The chooser ("android") answers when no default is set; that counts as none.
	 */
	private static String getDefaultPackage(Context context, Intent intent) {
		try {
			final ResolveInfo info = context.getPackageManager().resolveActivity(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
			if (info != null && info.activityInfo != null
					&& !"android".equals(info.activityInfo.packageName)) {
				return info.activityInfo.packageName;
			}
		} catch (Exception e) {
			Log.d("Guardian", "Resolve Fail " + e.getLocalizedMessage());
		}
		return null;
	}

	/**
	 * Label and, when icon is true, icon of the installed package; null when it is not installed.
	 * An icon that is no BitmapDrawable is drawn into one, as AplicationHolder keeps bitmaps.
	 */
	public static AplicationHolder getApplication(String packageName, PackageManager manager, boolean icon) {
		try {
			final ApplicationInfo info = manager.getApplicationInfo(packageName, 0);
			final CharSequence label = manager.getApplicationLabel(info);
			final Drawable drawable = icon ? toBitmapDrawable(manager.getApplicationIcon(info)) : null;
			return new AplicationHolder(packageName,
					label != null ? label.toString() : packageName, drawable);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("Guardian", "Package Not Found " + packageName);
		}
		return null;
	}

	private static BitmapDrawable toBitmapDrawable(Drawable drawable) {
		if (drawable == null || drawable instanceof BitmapDrawable) {
			return (BitmapDrawable) drawable;
		}
		final Resources resources = Resources.getSystem();
		final int fallback = (int) (48 * resources.getDisplayMetrics().density);
		final int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : fallback;
		final int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : fallback;
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return new BitmapDrawable(resources, bitmap);
	}

	// Checks

	/**
	 * A cursor that exists and is open.
	 */
	public static boolean isValid(Cursor cursor) {
		return cursor != null && !cursor.isClosed();
	}

	/**
	 * A list that exists and holds at least one element.
	 */
	public static boolean isValid(List<?> list) {
		return list != null && !list.isEmpty();
	}

	/**
	 * True while Admin is an active device administrator.
	 */
	public static boolean isAdministrator(Context context) {
		final android.app.admin.DevicePolicyManager policy = Services.getPolicy(context);
		return policy != null && policy.isAdminActive(new ComponentName(context, Admin.class));
	}

	/**
	 * True on API 21+ while the app has no usage access, which it needs to read the app in front.
	 */
	@TargetApi(21)
	public static boolean requireStatisticsReader(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;
		final AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		if (manager == null) return true;
		final int mode = manager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
				Process.myUid(), context.getPackageName());
		return mode != AppOpsManager.MODE_ALLOWED;
	}

	/**
	 * True when the screen is at least large.
	 */
	public static boolean isTablet(Context context) {
		return isLayoutSizeAtLeast(context.getResources().getConfiguration().screenLayout,
				Configuration.SCREENLAYOUT_SIZE_LARGE);
	}

	/**
	 * True when the size bits of screenLayout are defined and at least size.
	 */
	public static boolean isLayoutSizeAtLeast(int screenLayout, int size) {
		final int current = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (current == Configuration.SCREENLAYOUT_SIZE_UNDEFINED) return false;
		return current >= size;
	}

	// Screen

	/**
	 * Colours the status and navigation bars on API 21+; older releases keep theirs.
	 */
	@TargetApi(21)
	public static void setSystemBarsColor(Activity activity, int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final Window window = activity.getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(color);
			window.setNavigationBarColor(color);
		}
	}

	/**
	 * Keeps the activity in the orientation it starts in, so drawing is not cut by a rotation.
	 */
	public static void setStaticOrientation(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		} else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Height of the status bar in pixels; 0 when the system does not define it.
	 */
	public static int getStatusBarHeight(Context context) {
		final Resources resources = context.getResources();
		final int id = resources.getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? resources.getDimensionPixelSize(id) : 0;
	}

	/**
	 * Metrics of the default display.
	 */
	public static DisplayMetrics getDisplayMetrics(Context context) {
		final DisplayMetrics metrics = new DisplayMetrics();
		Services.getDisplay(context).getMetrics(metrics);
		return metrics;
	}

	// Streams and text

	/**
	 * Copies input to output until input ends, then flushes output. Neither stream is closed.
	 */
	public static long copyStream(InputStream input, OutputStream output) throws IOException {
		final byte[] buffer = new byte[DEFAULT_IO_BUFFER];
		long total = 0;
		int read;
		while ((read = input.read(buffer)) != -1) {
			output.write(buffer, 0, read);
			total += read;
		}
		output.flush();
		return total;
	}

	/**
	 * Closes the stream, ignoring null and a failing close.
	 */
	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Log.d("Guardian", "Close Stream Fail " + e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Joins the elements' strings with glue between them, e.g. [1, 2, 3] and "," give "1,2,3".
	 * A null list gives "".
	 */
	public static String implode(List<?> list, String glue) {
		final StringBuilder builder = new StringBuilder();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (i > 0) builder.append(glue);
				builder.append(list.get(i));
			}
		}
		return builder.toString();
	}
}
