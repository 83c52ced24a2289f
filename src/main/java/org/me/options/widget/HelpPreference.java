/*
 * Shows a preference row with a help button that either opens a text in an Alarm dialog or opens a
 * web page. The constructor reads both strings from the helpLink styleable, and onBindView wires
 * the button to onClick. When both strings are set, onClick shows the info text. Otherwise it
 * opens the link in a browser. The Alarm callbacks do nothing.
 */
package org.me.options.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import org.caltebex.guardian.R;
import org.me.constant.Constant;
import org.me.views.Alarm;

public class HelpPreference extends Preference implements Constant, View.OnClickListener, Alarm.AlarmCallback {
	
	private static final String PROTOCOLE = "http://";

	private String mLink = null;
	private String mInfo = null;

	public HelpPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.help_preference_widget);

		// Index 0 is the link and index 1 the info text. A missing attribute leaves -1, so that
		// field stays null. The finally block recycles the array even if a read fails.
		final TypedArray helpLink = context.obtainStyledAttributes(attrs, R.styleable.helpLink, 0, 0);
		int sourceId = -1;
		int infoId = -1;
		try {
			sourceId = helpLink.getResourceId(0, -1);
			infoId = helpLink.getResourceId(1, -1);
		} finally {
			helpLink.recycle();
		}

		if(sourceId != -1) {
			mLink = context.getString(sourceId);
		}

		if(infoId != -1) {
			mInfo = context.getString(infoId);
		}
	}

	protected void onBindView(View view) {
		super.onBindView(view);

		final View widget = view.findViewById(R.id.button);
		if(widget != null) {
			widget.setEnabled(true);
			widget.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View widget) {
		if(mInfo != null) {
			new Alarm(getContext(), 0, null, mInfo, this).deploy(android.R.string.ok, Alarm.DISABLED);
		} else if(mLink != null) {
			try {
				final Intent visit = new Intent(Intent.ACTION_VIEW, Uri.parse(PROTOCOLE + mLink));
				getContext().startActivity(visit);
			} catch(Exception e) {
				Log.d("Guardian", "Cant Open Site", e);
			}
		}
	}

	@Override
	public void onPositive(int id) {}

	@Override
	public void onNegative(int id) {}

}
