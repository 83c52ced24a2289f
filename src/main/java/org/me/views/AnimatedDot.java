/*
 * Draws an anti-aliased filled circle centred in the view and can pulse it once. startAnimation()
 * runs a reused ValueAnimator from the current radius up to a larger one and back. Each animator
 * frame stores the new radius and invalidates, so draw() repaints it.
 */
package org.me.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.CycleInterpolator;

import com.nineoldandroids.animation.ValueAnimator;

public class AnimatedDot extends View implements ValueAnimator.AnimatorUpdateListener {

	private ValueAnimator mAnimator;
	private final Paint mPaint = new Paint();
	/**
	 * Circle radius in pixels, 5dp at rest. The animator overwrites it each frame and draw() reads
	 * it.
	 */
	private float mDotSize;
	private float mDotSizeEnd;

	public AnimatedDot(final Context context) {
		super(context);
		initView();
	}

	public AnimatedDot(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public AnimatedDot(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	private void initView() {
		this.setSoundEffectsEnabled(false);
		this.mPaint.setAntiAlias(true);
		this.mDotSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		this.mDotSizeEnd = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Width is fixed at 30dp whatever the parent offers, while the height comes from the
		// parent's spec size.
		final int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
		final int measureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		this.setMeasuredDimension(measureSpec, MeasureSpec.getSize(heightMeasureSpec));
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

		canvas.drawCircle(cx, cy, this.mDotSize, this.mPaint);
	}

	private void startAnimation(final float start, final float finish) {
		if (this.mAnimator == null) {
			this.mAnimator = new ValueAnimator();
			this.mAnimator.setDuration(150);
			// Half a cycle of CycleInterpolator traces sin(pi*t), so the value climbs from start
			// to finish and falls back to about start. With 5dp and 15dp the radius peaks at 15dp
			// after 75 ms and settles near 5dp at 150 ms.
			this.mAnimator.setInterpolator(new CycleInterpolator(0.5f));
			this.mAnimator.addUpdateListener(this);
		}

		// A call during a running pulse is ignored, since restarting from the enlarged mid-pulse
		// radius would make that the new resting size.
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

	public void setColor(final int color) {
		this.mPaint.setColor(color);
	}

	public void startAnimation() {
		this.startAnimation(this.mDotSize, this.mDotSizeEnd);
	}
}
