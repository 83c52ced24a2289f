/*
 * CompoundButton whose whole look comes from the state_switch drawable, set as background by each
 * constructor. Checking and toggling are left to CompoundButton itself.
 */
package org.me.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import org.caltebex.guardian.R;

public class CustomCheckBox extends CompoundButton {

	public CustomCheckBox(final Context context) {
		super(context);
		this.setLayout();
	}

	public CustomCheckBox(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.setLayout();
	}

	public CustomCheckBox(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.setLayout();
	}

	/**
	 * Set custom icon
	 */
	private void setLayout() {
		this.setBackgroundResource(R.drawable.state_switch);
	}
}
