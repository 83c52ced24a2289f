package org.caltebex.guardian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;

/**
 * Plays Android's part for the tests and the start under Robolectric, which records started
 * services but runs none: it creates Monitor for the app's start requests, delivers them to
 * onStartCommand and connects the app's bindings to it, as Android does once a service is up.
 */
public final class Host {

	private static ServiceController<Monitor> sMonitor;
	private static int sStartId;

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
}
