/*
 * Button on ImageButtonTemplet that draws a cross. onInit sets the stroke width on the template's
 * paint and stores the inset, and onDraw strokes both diagonals inside it. The button's size comes
 * from buttons_element_size.
 */
package org.me.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.nineoldandroids.animation.ValueAnimator;

import org.caltebex.guardian.R;

public class CancelImageButton extends ImageButtonTemplet implements ValueAnimator.AnimatorUpdateListener {

	// Values
	private float mPaddingValue;

	public CancelImageButton(final Context context) {
		super(context);
	}

	public CancelImageButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public CancelImageButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onInit(final Paint paint) {
		paint.setStrokeWidth(this.getContext().getResources().getDimensionPixelSize(R.dimen.buttons_stoke_width));
		this.mPaddingValue = this.getContext().getResources().getDimensionPixelSize(R.dimen.buttons_padding);
	}

	@Override
	protected void onDraw(final float cx, final float cy, final Canvas canvas) {
		// Bottom-left to top-right, then top-left to bottom-right, each inset mPaddingValue from
		// every edge. A 48px view with 12px inset gets lines (12,36)-(36,12) and (12,12)-(36,36).
		canvas.drawLine(0f + this.mPaddingValue, this.getHeight() - this.mPaddingValue, this.getWidth() - this.mPaddingValue, 0f + this.mPaddingValue, this.getPaint());
		canvas.drawLine(0f + this.mPaddingValue, 0f + this.mPaddingValue, this.getWidth() - this.mPaddingValue, this.getHeight() - this.mPaddingValue, this.getPaint());
	}

	@Override
	protected int getSize() {
		return this.getContext().getResources().getDimensionPixelSize(R.dimen.buttons_element_size);
	}
}
