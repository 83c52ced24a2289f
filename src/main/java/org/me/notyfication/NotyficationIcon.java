/*
 * Builds the status-bar notification for the Monitor service, and shows or removes it through the
 * manager that Services.getNotification returns. getNotification takes its text from the session
 * flag and its icon from the secure flag. Tapping the notification sends the reset-login action to
 * Monitor. Callers pass the result to showNotify, which posts it under one fixed id, so each later
 * call replaces the earlier notification. hideNotify cancels every notification this app has
 * shown.
 */
package org.me.notyfication;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

import org.caltebex.guardian.Monitor;
import org.caltebex.guardian.R;
import org.me.constant.Services;
import org.me.reflection.Reflection;

@SuppressWarnings("deprecation")
public class NotyficationIcon {

	public static Notification getNotification(Context context, boolean sesion,
			boolean secure) {

		Intent resetLogin = new Intent(context, Monitor.class);
		resetLogin.setAction("org.caltebex.guardian.resetLogin");
		// getService means a tap starts Monitor with this action instead of opening an activity.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0,
				resetLogin, 0);

		String contentTitle = context.getResources().getString(R.string.app_name);
		String contentText;
		if (sesion) {
			contentText = context.getResources().getString(
					R.string.notify_text_sesion);
		} else {
			contentText = context.getResources().getString(R.string.notify_text);
		}

		int drawable;
		if (secure) {
			drawable = R.drawable.stat_notify;
		} else {
			drawable = R.drawable.stat_notify_unlock;
		}

		Notification notification;
		// From API 16 the Builder is used at maximum priority; older releases fill the public
		// fields of the Notification directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			/* API 16 */
			Notification.Builder builder = new Notification.Builder(
					context.getApplicationContext());
			builder.setPriority(Notification.PRIORITY_MAX);
			builder.setSmallIcon(drawable);
			builder.setContentTitle(contentTitle);
			builder.setContentText(contentText);
			builder.setContentIntent(pendingIntent);
			builder.setWhen(System.currentTimeMillis());
			notification = builder.build();
		} else {

			notification = new Notification();
			notification.icon = drawable;
			notification.when = System.currentTimeMillis();
			// FLAG_NO_CLEAR keeps clear-all from removing the notification, and it is set only on
			// the older branch.
			notification.flags = Notification.FLAG_NO_CLEAR;

			//setLatestEventInfo is invoked through reflection
			Method m = Reflection.getMethodFromClass(notification,
					"setLatestEventInfo");
			Reflection.runMethodFromClass(notification, m, context, contentTitle,
					contentText, pendingIntent);

		}

		return notification;
	}

	public static void showNotify(Context context, Notification notification) {
		Log.d("Guardian", "Show/Update Notification");
		// Posting with the same R.id.service_id each time updates the shown notification instead
		// of stacking a new one.
		Services.getNotification(context).notify(R.id.service_id, notification);
	}

	public static void hideNotify(Context context) {
		Log.d("Guardian", "Hide Notification");
		Services.getNotification(context).cancelAll();
	}
}
