/*
 * Background task that looks up an app entry by package name and binds its icon and label to an
 * ImageView and a TextView. The views are held weakly. Results apply only if the ImageView's
 * drawable is a WorkHolder still pointing at this task, so a recycled view bound to a newer lookup
 * is not overwritten. Entries fetched outside the cache are added to the shared DataCache.
 */
package org.me.loader;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.me.constant.Constant;
import org.me.constant.Implements;
import org.me.core.SmartThreded;
import org.me.data.AplicationHolder;
import org.me.data.DataCache;

public class AplicationMatcher extends
		SmartThreded<Object, Void, AplicationHolder> implements Constant {

	private WeakReference<ImageView> mImage;
	private WeakReference<TextView> mText;
	private DataCache<AplicationHolder> mCache;

	public AplicationMatcher(ImageView img, TextView txt, DataCache<AplicationHolder> cache) {
		
		mImage = new WeakReference<ImageView>(img);
		mText = new WeakReference<TextView>(txt);
		mCache = cache;
	}

	/**
	 * Returns the image view only if it is still alive and still owned by this task; otherwise
	 * returns null.
	 */
	private ImageView check() {
		if (mImage != null) {
			ImageView image = mImage.get();
			if (image != null) {
				if (this == get(image))
					return image;
			}
		}
		return null;
	}

	private AplicationMatcher get(ImageView imv) {
		if (imv != null) {
			final Drawable drawable = imv.getDrawable();
			if (drawable instanceof WorkHolder) {
				final WorkHolder workHolder = (WorkHolder) drawable;
				return workHolder.getTask();
			}
		}
		return null;
	}

	@Override
	protected AplicationHolder doInBackground(Object... ps) {
		
		// Expects the package name first and a PackageManager second; other types throw
		// ClassCastException.
		String pName = (String) ps[0];
		PackageManager pManger = (PackageManager) ps[1];
		
		// A cache hit skips the lookup; otherwise getApplication is called with true, where
		// PackageMatcher passes false.
		if (mCache.containsKey(pName))
			return mCache.get(pName);
		else
			return Implements.getApplication(pName, pManger, true);
	}

	@Override
	protected void onPostExecute(AplicationHolder app) {
		
		if (app != null) {
			ImageView img = check();
			if (img != null) {

				if (app.getIcon() != null)
					img.setImageDrawable(app.getIcon());

				TextView txt = mText.get();
				if (txt != null)
					txt.setText(app.getLabel());
				
				if (!mCache.containsKey(app.getPackage())) {
					try {
						mCache.put(app.getPackage(), app);
					} catch (OutOfMemoryError e) {
						mCache.clear();
					}
				}
			}
		}
		// Drops the view references so the finished task holds no views.
		mImage.clear();
		mText.clear();
	}

}
