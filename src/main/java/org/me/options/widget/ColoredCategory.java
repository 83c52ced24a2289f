/*
 * Shows a preference category header from a custom layout and makes it tappable. Each bound row
 * view forwards its clicks to the category, which passes itself to the callback set through
 * setOnClickListener. onBindView also copies the category title into the layout's title_category
 * text.
 */
package org.me.options.widget;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import org.caltebex.guardian.R;

public class ColoredCategory extends PreferenceCategory implements View.OnClickListener {
	
	public interface OnClickListener {
		public void onClick(PreferenceCategory preference);
	}
	
	private OnClickListener mCallback = null;
	
	public ColoredCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.category_item);
	}
	
	public void setOnClickListener(OnClickListener callback) {
		mCallback = callback;
	}
	
	protected void onBindView(final View view) {
		super.onBindView(view);
		view.setOnClickListener(this);
		
		final TextView info = (TextView) view.findViewById(R.id.title_category);
		if(info != null) {
			info.setText(getTitle());
		}
	}

	@Override
	public void onClick(final View view) {
		// With no callback set, a tap on the header is ignored.
		if(mCallback != null) {
			mCallback.onClick(this);
		}
	}

}
