/*
 * Drawable placed in an ImageView to record which AplicationMatcher owns it; AplicationMatcher
 * reads the task back with getTask to check ownership.
 */
package org.me.loader;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

import org.me.data.WorkerDrawable;

public final class WorkHolder extends WorkerDrawable<AplicationMatcher> {

	public WorkHolder(AplicationMatcher bitmapFetchTask, Resources res,
			BitmapDrawable bitmap) {
		super(bitmapFetchTask, res, bitmap);

	}
}
