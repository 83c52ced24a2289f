/*
 * Shows a blank, non-selectable row from the empty_preference layout and binds nothing beyond what
 * Preference does. Its single constructor takes only a context, so it is created in code.
 */
package org.me.options.widget;

import android.content.Context;
import android.preference.Preference;
import android.view.View;

import org.caltebex.guardian.R;
import org.me.constant.Constant;

public final class EmptyPreference extends Preference  implements Constant {
	
	public EmptyPreference(Context context) {
		super(context);
		setLayoutResource(R.layout.empty_preference);
		setSelectable(false);
	}

	protected void onBindView(View view) {
		super.onBindView(view);
		//Nothing to show
	}

}
