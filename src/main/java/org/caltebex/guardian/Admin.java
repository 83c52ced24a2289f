/*
 * Shows a short toast when device administrator rights are granted to or removed from the app,
 * always through the application context rather than the receiver's own context.
 */
package org.caltebex.guardian;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import org.me.constant.Constant;

public class Admin extends DeviceAdminReceiver
	   			   implements Constant 
{

	@Override
	public void onEnabled(Context context, Intent intent) {
		Toast.makeText(context.getApplicationContext(), R.string.admin_enabled, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
		Toast.makeText(context.getApplicationContext(), R.string.admin_disabled, Toast.LENGTH_SHORT).show();
	}
	
}
