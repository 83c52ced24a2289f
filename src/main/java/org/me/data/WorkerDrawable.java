/*
 * Bitmap drawable that reuses another drawable's bitmap and holds its worker only weakly, so
 * getTask returns null once the worker has been garbage collected.
 */
package org.me.data;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

public class WorkerDrawable<Worker> extends BitmapDrawable {
	
	private WeakReference<Worker> mTaskReference;
	
	public WorkerDrawable(Worker task, Resources res, BitmapDrawable bitmap) {
	    super(res, bitmap.getBitmap());
	    mTaskReference = new WeakReference<Worker>(task);
	}
	
	public Worker getTask()
	{
		return mTaskReference.get();
	}
	
}
