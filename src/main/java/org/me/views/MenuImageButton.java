/*
 * Draws a menu glyph of three horizontal lines through the hooks of its base class
 * ImageButtonTemplet. onInit sets the stroke width on the base's paint and reads the side inset,
 * onDraw strokes the lines, and getSize supplies the element size from resources.
 */
package org.me.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.nineoldandroids.animation.ValueAnimator;

import org.caltebex.guardian.R;

public class MenuImageButton extends ImageButtonTemplet implements ValueAnimator.AnimatorUpdateListener {

	private float mPaddingValue;

	public MenuImageButton(Context context) {
		super(context);
	}

	public MenuImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MenuImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onInit(Paint paint) {
		paint.setStrokeWidth(getContext().getResources().getDimensionPixelSize(R.dimen.buttons_stoke_width));

		mPaddingValue = getContext().getResources().getDimensionPixelSize(R.dimen.buttons_padding);
	}

	@Override
	protected void onDraw(float x, float y, Canvas canvas) {
		// getHeight() / 4 is integer division before widening. A 50 px height gives h = 12 and
		// lines at 12, 24 and 36, slightly above the exact quarters. Each line is inset by
		// mPaddingValue at both ends.
		final float h = getHeight() / 4;

		canvas.drawLine(0 + mPaddingValue, h * 1, getWidth() - mPaddingValue, h * 1, getPaint());
		canvas.drawLine(0 + mPaddingValue, h * 2, getWidth() - mPaddingValue, h * 2, getPaint());
		canvas.drawLine(0 + mPaddingValue, h * 3, getWidth() - mPaddingValue, h * 3, getPaint());
	}

	@Override
	protected int getSize() {
		return getContext().getResources().getDimensionPixelSize(R.dimen.buttons_element_size);
	}

}
