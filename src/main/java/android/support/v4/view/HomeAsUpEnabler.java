package android.support.v4.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

/**
 * Turns on the action bar's home-as-up button and gives it its own icon.
 */
public class HomeAsUpEnabler {

	public static void setActionBarUpIndicator(Activity activity, int drawable) {
		final ActionBar bar = activity.getActionBar();
		if (bar == null)
			return;
		bar.setDisplayHomeAsUpEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			bar.setHomeAsUpIndicator(drawable);
		} else {
			// Before API 18 the indicator is the action bar's own "up" image view.
			final int upId = Resources.getSystem().getIdentifier("up", "id", "android");
			final View up = upId != 0 ? activity.getWindow().getDecorView().findViewById(upId) : null;
			if (up instanceof ImageView)
				((ImageView) up).setImageResource(drawable);
		}
	}
}
