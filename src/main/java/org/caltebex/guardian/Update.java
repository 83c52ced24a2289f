/*
 * Removes a deleted package's entries from the block database when the system reports
 * ACTION_PACKAGE_REMOVED. Removals of this app itself and removals that are part of an update are
 * ignored. The work runs under a wake lock, and the finally block releases both the database and
 * the lock even after an exception is logged.
 */
package org.caltebex.guardian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.me.constant.Constant;
import org.me.core.Wake;
import org.me.database.BlockConnector;
import org.me.database.BlockDatabase;

public class Update extends BroadcastReceiver implements Constant {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			if(action != null && action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
				Uri uri = intent.getData();
				if(uri != null) {
					// The data URI has the form package:name, so its scheme-specific part is the
					// package name.
					String name = uri.getSchemeSpecificPart();
					boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
					if(!Global.THIS_PROCESS.equals(name) && !replacing) {
						try {
							BlockDatabase database;
							Wake.getLock(context);
							database = BlockConnector.getDatabase(context);
							if(BlockConnector.validDatabase()) {
								database.deletePackage(name);
							}
						} catch (Exception e) {
							Log.d("Guardian", "Application Not Removed", e);
						} finally {
							BlockConnector.leaveDatabase();
							Wake.leaveLock();
						}
					}
				}
			}
		}
	}
}
