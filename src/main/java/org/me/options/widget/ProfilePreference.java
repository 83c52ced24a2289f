/*
 * Shows one profile row, built in code with a callback. setName and setValue must run before
 * setDefault and before binding, because both call equals on mValue. Tapping the row reports its
 * value. The edit and delete icons report through the same callback. Which icons appear depends on
 * the default profile that onBindView reads from PreferenceLoader on each bind.
 */
package org.me.options.widget;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.caltebex.guardian.R;
import org.me.constant.Constant;
import org.me.preference.PreferenceLoader;

public final class ProfilePreference extends Preference implements Constant, View.OnClickListener {

	public interface ProfilePreferenceInterface {
		public void onEditPreference(String name, String value);
		public void onDeletePreference(String value);
		public void onClickPreference(String value);
	}

	private String mName;
	private String mValue;
	private boolean mDefault = false;

	private ProfilePreferenceInterface mCallback = null;

	public ProfilePreference(Context context, ProfilePreferenceInterface callback) {
		super(context);

		mCallback = callback;
		setLayoutResource(R.layout.profile_preference);
	}

	public void setName(final String name) {
		mName = name;
	}

	public void setValue(final String value) {
		mValue = value;
	}

	/**
	 * Check if preference is default
	 */
	public void setDefault(final String defaultValue) {
		// Throws if setValue has not run yet. This flag only drives the checkbox. Icon visibility
		// also compares against the default read at bind time, which can differ from the argument
		// given here.
		mDefault = mValue.equals(defaultValue);
	}

	@Override
	protected void onClick() {
		if(mCallback != null) {
			mCallback.onClickPreference(mValue);
		}
	}

	protected void onBindView(final View view) {
		super.onBindView(view);

		final String defaultValue = PreferenceLoader.getPreferenceDefault(this.getContext());
		final TextView title = (TextView) view.findViewById(R.id.name);
		title.setText(mName);

		final CheckBox check = (CheckBox) view.findViewById(R.id.check);
		check.setChecked(mDefault);

		final ImageView edit = (ImageView) view.findViewById(R.id.edit);
		// The icons are kept from taking focus, so the row's own click still reaches onClick().
		edit.setFocusable(false);
		// The row that matches the stored default cannot be edited. INVISIBLE keeps the icon's
		// space in the layout, and an invisible view gets no taps even though its listener is
		// still set.
		if(mValue.equals(defaultValue)) {
			edit.setVisibility(View.INVISIBLE);
		} else {
			edit.setVisibility(View.VISIBLE);
		}
		edit.setOnClickListener(this);

		ImageView delete = (ImageView) view.findViewById(R.id.delete);
		delete.setFocusable(false);
		// Delete shows only when the row is neither checked nor the stored default, so a checked
		// row can never delete itself.
		if(!mDefault && !mValue.equals(defaultValue)) {
			delete.setVisibility(View.VISIBLE);
		} else {
			delete.setVisibility(View.INVISIBLE);
		}
		delete.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if(mCallback != null) {
			// Only icon clicks arrive here, sorted by view id; taps on the row itself go through
			// onClick().
			switch(view.getId()) {
			case R.id.delete:
				mCallback.onDeletePreference(mValue);
				break;
			case R.id.edit:
				mCallback.onEditPreference(mName, mValue);
				break;
			default:
				break;
			}
		}
	}
}
