/*
 * Shows a non-selectable row of HTML text with clickable links, plus an optional divider. The
 * constructor reads the starting text resource and the divider flag from the contentText
 * styleable. setContent replaces the text and calls notifyChanged so the row rebinds. onBindView
 * parses the current text with Html.fromHtml on every bind.
 */
package org.me.options.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import org.caltebex.guardian.R;
import org.me.constant.Constant;

public class InfoPreference extends Preference implements Constant {
	
	private String mContent = null;
	private boolean mDivider = false;
	
	public InfoPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.info_preference);
		setSelectable(false);
		
		final TypedArray contentText = context.obtainStyledAttributes(attrs, R.styleable.contentText, 0, 0);
		int contentId = -1;
		try {
			contentId = contentText.getResourceId(0, -1);
			// Index 0 is the text resource and index 1 the divider flag, which defaults to false
			// when it is absent.
			mDivider = contentText.getBoolean(1, false);
		} finally {
			contentText.recycle();
		}
		
		if(contentId != -1) {
			mContent = context.getString(contentId);
		}
	}
	
	protected void onBindView(final View view) {
		super.onBindView(view);
		
		final TextView info = (TextView) view.findViewById(R.id.info_preference);
		if(info != null && mContent != null) {
			// The SPANNABLE buffer plus LinkMovementMethod make the link spans react to taps. With
			// null content, the view keeps its layout text.
			info.setText(Html.fromHtml(mContent), TextView.BufferType.SPANNABLE);
			info.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		final View divider = view.findViewById(R.id.divider);
		if(divider != null) {
			// GONE removes the divider's space as well, not just its drawing.
			divider.setVisibility(mDivider ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Change content html text
	 */
	public void setContent(final String content) {
		mContent = content;
		notifyChanged();
	}
}
