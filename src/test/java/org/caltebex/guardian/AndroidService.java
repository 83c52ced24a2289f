package org.caltebex.guardian;

import android.app.Notification;
import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/**
 * Host behaviour that Robolectric's shadow lacks: Android takes startForeground with id 0 as "not
 * in the foreground" and reads no notification, where the shadow dereferences it.
 */
@Implements(Service.class)
public class AndroidService extends ShadowService {

	@Implementation
	@Override
	protected void startForeground(int id, Notification notification) throws Exception {
		if (id == 0) {
			stopForeground(false);
		} else {
			super.startForeground(id, notification);
		}
	}
}
