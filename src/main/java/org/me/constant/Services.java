/*
 * Static accessors that fetch a system service from a Context and cast it to its manager type.
 * Each call queries the Context afresh and nothing is cached. getSystemService can return null
 * when a service is absent on the device, so callers need to handle null.
 */
package org.me.constant;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.WindowManager;

public class Services {
	public static Vibrator getVibrator(Context context){
		return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}
	public static FingerprintManager getFingerprint(Context context){
		return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
	}	
	public static NotificationManager getNotification(Context context){
		// Uses the application context, so the lookup does not depend on which component's context
		// is passed in.
		return  (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}
	public static TelephonyManager getTelephony(Context context){
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	public static LayoutInflater getLayoutInflater(Context context){
		return LayoutInflater.from(context);
	}
	public static WindowManager getWindow(Context context){
		return (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	}
	public static Display getDisplay(Context context){
		// Builds on getWindow, so it returns the default display of the window manager found for
		// this context.
		return getWindow(context).getDefaultDisplay();
	}
	public static ActivityManager getActivity(Context context){
		return (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	}
	/**
	 * TargetApi only silences lint; UsageStatsManager needs API 21, so callers must check the
	 * platform level before calling.
	 */
	@TargetApi(21)
	public static UsageStatsManager getStatistics(Context context){
		return (UsageStatsManager) context.getSystemService(Constant.USAGE_STATS_SERVICE);
	}
	public static PowerManager getPower(Context context){
		return  (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	}
	public static AlarmManager getAlarm(Context context){
		return  (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
	public static DevicePolicyManager getPolicy(Context context){
		return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	}
	public static KeyguardManager getKeyguard(Context context){
		return (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
	}
	/**
	 * This is the android.text ClipboardManager; the platform's android.content.ClipboardManager
	 * extends it, so the cast holds on newer releases.
	 */
	public static ClipboardManager getClipboard(Context context){
		return  (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	}
}
