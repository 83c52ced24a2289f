/*
 * Enables or disables the component named package + ".Alias" through PackageManager without
 * killing the app process, and reports its state.
 */
package org.me.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class Launcher {
	public static void setEnabled(Context context, boolean status){

		ComponentName alias = new ComponentName(context.getPackageName(), context.getPackageName() + ".Alias");
		PackageManager packageManager = context.getPackageManager();
		if(status){
			packageManager.setComponentEnabledSetting(alias, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		}else {
			packageManager.setComponentEnabledSetting(alias, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}
	}
	public static boolean isEnabled(Context context){
		boolean status = false;
		ComponentName alias = new ComponentName(context.getPackageName(), context.getPackageName() + ".Alias");
		PackageManager packageManager = context.getPackageManager();
		switch (packageManager.getComponentEnabledSetting(alias)){
		// The default state counts as enabled, so before any setEnabled call the alias is reported
		// as enabled. Only an explicit disable or another state gives false.
		case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
		case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
			status = true;
		break;
		default:
		break;
		}
		return status;
	}
}
