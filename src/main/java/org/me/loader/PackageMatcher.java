/*
 * Same lookup as AplicationMatcher, but it binds only the label to a TextView. Ownership is
 * tracked through the view's tag, which holds the task that should update it. Results for a view
 * whose tag now names another task are dropped.
 */
package org.me.loader;

import android.content.pm.PackageManager;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.me.constant.Constant;
import org.me.constant.Implements;
import org.me.core.SmartThreded;
import org.me.data.AplicationHolder;
import org.me.data.DataCache;

public class PackageMatcher extends
		SmartThreded<Object, Void, AplicationHolder> implements Constant {

	private WeakReference<TextView> mText;
	private DataCache<AplicationHolder> mCache;

	public PackageMatcher(TextView txt, DataCache<AplicationHolder> cache) {

		mText = new WeakReference<TextView>(txt);
		mCache = cache;
	}

	private TextView check() {
		if (mText != null) {
			TextView text = mText.get();
			if (text != null) {
				if (this == get(text))
					return text;
			}
		}
		return null;
	}

	private PackageMatcher get(TextView txv) {
		// The tag is cast directly, so a tag of another type throws ClassCastException.
		if (txv != null)
			return (PackageMatcher) txv.getTag();
		else
			return null;
	}

	@Override
	protected AplicationHolder doInBackground(Object... ps) {

		String pName = (String) ps[0];
		PackageManager pManger = (PackageManager) ps[1];

		// On a cache miss, getApplication is called with false here.
		if (mCache.containsKey(pName))
			return mCache.get(pName);
		else
			return Implements.getApplication(pName, pManger, false);
	}

	@Override
	protected void onPostExecute(AplicationHolder app) {

		if (app != null) {
			TextView txv = check();
			if (txv != null) {
				txv.setText(app.getLabel());
				if (!mCache.containsKey(app.getPackage())) {
					try {
						mCache.put(app.getPackage(), app);
					} catch (OutOfMemoryError e) {
						mCache.clear();
					}
				}
			}
		}
		mText.clear();
	}
}
