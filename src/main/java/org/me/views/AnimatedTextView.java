/*
 * Keeps entered text as a plain string and reports each change to an optional listener.
 * Separately, it shows input as a row of symbol views: AnimatedDot on API 14 and later,
 * AnimatedText below. setText, appendText and remText never touch the children, and addSymbol and
 * remSymbol never touch the string. Symbols are added while the next one fits; otherwise the last
 * one pulses.
 */
package org.me.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import org.me.constant.Constant;

public class AnimatedTextView extends LinearLayout implements Constant {

	public interface OnTextChangeListner {
		public void afterTextChanged(String s);
	}

	/**
	 * True after any addSymbol call until remSymbol empties the row.
	 */
	private boolean isSymbol = false;
	/**
	 * Colour for symbols created later; children already added keep their colour.
	 */
	private int mColor;
	private int mSize;
	private String mText;

	/**
	 * One LayoutParams instance shared by every added symbol.
	 */
	private LayoutParams mLayout;
	private OnTextChangeListner mCallback = null;

	public AnimatedTextView(final Context context) {
		super(context);
		this.intLayout();
	}

	public AnimatedTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.intLayout();
	}

	public AnimatedTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.intLayout();
	}

	/**
	 * Inicialize views values
	 */
	private void intLayout() {
		this.setSoundEffectsEnabled(false);

		final LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.setLayoutParams(layout);

		this.mLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		this.mSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics());
	}

	public void setCallback(final OnTextChangeListner callback) {
		this.mCallback = callback;
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Height is forced to exactly 36dp while the width spec passes through unchanged.
		final int heightSpec = MeasureSpec.makeMeasureSpec(this.mSize, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightSpec);
	}

	public void setTextColor(final int color) {
		this.mColor = color;
	}

	public void setText(final String text) {
		this.mText = text;
		if (this.mCallback != null) {
			this.mCallback.afterTextChanged(this.mText);
		}
	}

	public void appendText(final String text) {
		if (this.mText == null) {
			this.mText = text;
		} else {
			// For example, "12" appended with "3" gives "123", and the listener receives the whole
			// text, not the added part.
			this.mText = this.mText.concat(text);
		}
		if (this.mCallback != null) {
			this.mCallback.afterTextChanged(this.mText);
		}
	}

	public void remText() {
		this.mText = null;
		if (this.mCallback != null) {
			// After clearing, the listener gets "" rather than null, matching what getText
			// returns.
			this.mCallback.afterTextChanged("");
		}
	}

	public String getText() {
		return this.mText == null ? "" : this.mText;
	}

	public void addSymbol(final boolean showInput) {
		final int count = this.getChildCount();

		// check if there is enough space to add element
		if (this.isSpace(count)) {
			// create new element
			final View view = this.getElement();

			if (showInput) {
				// add to layout and start animation
				this.addView(view, this.mLayout);
				this.startAnimation(view);
			} else {
				// With input hidden only one symbol is ever added, and later calls just pulse it,
				// so the row does not grow with the text length.
				if (count == 0) {
					this.addView(view, this.mLayout);
					this.startAnimation(view);
				} else {
					// animate last element
					final View el = this.getChildAt(count - 1);
					this.startAnimation(el);
				}
			}
		} else {
			// get last element
			final View el = this.getChildAt(count - 1);
			// animate last element
			this.startAnimation(el);
		}
		// mark as symbols
		this.isSymbol = true;
	}

	public void remSymbol() {
		this.removeAllViews();
		this.isSymbol = false;
	}

	public boolean isSumbol() {
		return this.isSymbol;
	}

	private boolean isSpace(final int count) {
		if (count == 0) {
			return true;
		} else {
			final int width = this.getChildAt(0).getWidth();
			// Room is judged as the first child's width times (count + 1). With 30px symbols, 3
			// present and a 100px row, 120 >= 100, so no new symbol is added.
			final int sum = width * count + width;
			if (sum >= this.getWidth()) {
				return false;
			} else {
				return true;
			}
		}
	}

	private void startAnimation(final View view) {
		// Only AnimatedDot children pulse; AnimatedText children stay still.
		if (view instanceof AnimatedDot) {
			final AnimatedDot e = (AnimatedDot) view;
			e.startAnimation();
		}
	}

	private View getElement() {
		// check sdk
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			final AnimatedDot e = new AnimatedDot(this.getContext());
			e.setColor(this.mColor);
			return e;
		} else {
			final AnimatedText et = new AnimatedText(this.getContext());
			et.setColor(this.mColor);
			return et;
		}
	}
}
