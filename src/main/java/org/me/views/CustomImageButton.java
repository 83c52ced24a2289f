/*
 * Pattern-grid dot drawn as a filled circle centred in a fixed square; its colour shows its state
 * and its radius can pulse. setFaild and setSucceed set flags and switch the paint to fixed
 * colours. setHovered marks the dot and optionally pulses it. clearState resets all three flags
 * and restores the colour chosen through setColor.
 */
package org.me.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.CycleInterpolator;

import com.nineoldandroids.animation.ValueAnimator;

import org.caltebex.guardian.R;
import org.me.constant.Constant;

public class CustomImageButton extends View implements ValueAnimator.AnimatorUpdateListener {

	// Values
	private float mDotSize;
	private float mDotMax;
	private boolean mFaild = false;
	private boolean mSucceed = false;
	private boolean mHovered = false;
	/**
	 * Base colour; it reaches the paint only through clearState, which setColor calls.
	 */
	private int mColor = Color.WHITE;

	// Draw boject
	private ValueAnimator mAnimator;
	private final Paint mPaint = new Paint();

	public CustomImageButton(final Context context) {
		super(context);
		this.initView();
	}

	public CustomImageButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.initView();
	}

	/**
	 * Initialize values
	 */
	private void initView() {
		this.setSoundEffectsEnabled(false);

		this.mDotSize = this.getContext().getResources().getDimensionPixelSize(R.dimen.patern_dot_size);
		this.mDotMax = this.getContext().getResources().getDimensionPixelSize(R.dimen.patern_dot_max);
		this.mPaint.setAntiAlias(true);

	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Square of patern_element_size on both sides, regardless of the parent's specs.
		final int size = this.getContext().getResources().getDimensionPixelSize(R.dimen.patern_element_size);
		final int side = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);

		super.onMeasure(side, side);
	}

	/**
	 * Draw the dot in the center
	 * 
	 * @params is canvas used by draw methods
	 */
	@Override
	public void draw(final Canvas canvas) {
		super.draw(canvas);
		final float cx = this.getWidth() / 2;
		final float cy = this.getHeight() / 2;

		// mDotSize is used as the circle's radius.
		canvas.drawCircle(cx, cy, this.mDotSize, this.mPaint);
	}

	private void startAnimation(final float start, final float finish) {
		if (this.mAnimator == null) {
			this.mAnimator = new ValueAnimator();
			this.mAnimator.setDuration(150);
			this.mAnimator.setStartDelay(20);
			// Radius rises from start to finish and falls back to start across 150 ms after a 20
			// ms delay; a call while it runs is ignored.
			this.mAnimator.setInterpolator(new CycleInterpolator(0.5f));
			this.mAnimator.addUpdateListener(this);
		}

		if (!this.mAnimator.isRunning()) {
			this.mAnimator.setFloatValues(start, finish);
			this.mAnimator.start();
		}
	}

	/**
	 * Call on every animator update
	 * 
	 * @param animation
	 *            animator holding the current value
	 */
	@Override
	public void onAnimationUpdate(final ValueAnimator animation) {
		this.mDotSize = (Float) animation.getAnimatedValue();

		this.invalidate();
	}

	/**
	 * Set specific color
	 * 
	 * @param color
	 *            in hex value
	 */
	public void setColor(final int color) {
		this.mColor = color;
		// Setting a colour also drops the failed, succeeded and hovered states.
		this.clearState();
	}

	/**
	 * Set icon as faild
	 */
	public void setFaild() {
		this.mFaild = true;
		// Failed and succeeded flags are independent, so both can be true; the paint shows
		// whichever was set last.
		this.mPaint.setColor(Constant.FAIL_COLOR);
		this.invalidate();
	}

	public boolean isFaild() {
		return this.mFaild;
	}

	/**
	 * Set icon as succeed
	 */
	public void setSucceed() {
		this.mSucceed = true;
		this.mPaint.setColor(Constant.SUKCES_COLOR);
		this.invalidate();
	}

	public boolean isSucceed() {
		return this.mSucceed;
	}

	/**
	 * Set hover on item
	 * 
	 * @param showTouch
	 *            has animation
	 */
	@Override
	public void setHovered(final boolean showTouch) {
		this.mHovered = true;
		// The argument only chooses whether to pulse; the dot is marked hovered either way, in
		// this class's own flag rather than View's hover state.
		if (showTouch) {
			this.startAnimation(this.mDotSize, this.mDotMax);
		}
	}

	@Override
	public boolean isHovered() {
		return this.mHovered;
	}

	/**
	 * Clear every state on item
	 */
	public void clearState() {
		this.mFaild = false;
		this.mSucceed = false;
		this.mHovered = false;
		this.mPaint.setColor(this.mColor);
		this.invalidate();
	}
}
