/*
 * TextView that shows one masked symbol. Its text is a single space at 40sp with 6dp left padding,
 * and it is non-clickable with no cursor. The password input type makes the TextView draw that
 * space masked.
 */
package org.me.views;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AnimatedText extends TextView {

	public AnimatedText(final Context context) {
		super(context);
		this.initView();
	}

	public AnimatedText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.initView();
	}

	public AnimatedText(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.initView();
	}

	private void initView() {
		final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());

		this.setClickable(false);
		this.setCursorVisible(false);
		this.setText(" ");
		this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
		this.setPadding(padding, 0, 0, 0);
		this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}

	public void setColor(final int color) {
		// Changes only the text colour; size, padding and masking stay as initView set them.
		this.setTextColor(color);
	}
}
