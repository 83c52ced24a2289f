/*
 * Restarts the monitor service on any broadcast it receives, but only when Monitor reports that it
 * is not working.
 */
package org.caltebex.guardian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.me.constant.Implements;

public class Recreate extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(!Monitor.isWorking()) {
			context.startService(Implements.getService(context));
		}
	}
}
