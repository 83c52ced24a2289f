/*
 * Draws a ring whose stroke is one eighth of the view width, starting at the bottom and sweeping
 * clockwise. The sweep is a full circle while indeterminate, the default, and otherwise the angle
 * set through setProgress. The colour comes from the first attribute of the colorTheme styleable,
 * white by default, and setColor can change it. A ValueAnimator feeds onAnimationUpdate, which
 * stores a scale factor that draw applies around the centre before stroking the arc.
 */
package org.me.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.CycleInterpolator;

import com.nineoldandroids.animation.ValueAnimator;

import org.caltebex.guardian.R;

public class ProgressCircle extends View implements ValueAnimator.AnimatorUpdateListener {

	/**
	 * Degrees in a full circle; progress percentages are mapped onto this range.
	 */
	private static final float MAX = 360f;

	private ValueAnimator mAnimator;
	private final RectF mArcOval = new RectF();
	private final float mBegin = 90f;
	private float mSweep = MAX;
	private final Paint mPaint = new Paint();
	private int mColor = Color.WHITE;
	private boolean mIndetermin = true;

	private final float mStartAnimationValue = 1f, mStopAnimationValue = 0.6f;
	private float mAnimationValue = 1f;

	public ProgressCircle(Context context) {
		super(context);
		initView(null);
	}

	public ProgressCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(attrs);
	}

	public ProgressCircle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(attrs);
	}

	private void initView(AttributeSet attrs) {
		final TypedArray styledAtttribs = getContext().obtainStyledAttributes(attrs, R.styleable.colorTheme);
		if (styledAtttribs != null) {
			mColor = styledAtttribs.getColor(0, Color.WHITE);
			styledAtttribs.recycle();
		}

		mAnimator = new ValueAnimator();
		mAnimator.setDuration(100);
		// CycleInterpolator with half a cycle follows sin(pi * t), so each run goes from the start
		// value to the finish value and back within the 100 ms duration.
		mAnimator.setInterpolator(new CycleInterpolator(0.5f));
		mAnimator.addUpdateListener(this);

		mPaint.setAntiAlias(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = getSize(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(size, size);
	}

	private int getSize(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMeasureSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMeasureSize = MeasureSpec.getSize(heightMeasureSpec);

		return Math.min(widthMeasureSize, heightMeasureSize);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		// Both values use integer division. A 160 px view gives a 20 px stroke on an oval inset to
		// 20..140, so the stroke's outer edge sits 10 px from the border.
		final float x = getWidth() / 2, y = getHeight() / 2;
		final int valueThickness = getWidth() / 8;

		// The scale is applied after super.draw, so it shrinks only the arc, about the centre, by
		// mAnimationValue.
		canvas.scale(mAnimationValue, mAnimationValue, x, y);

		mPaint.setColor(mColor);

		mArcOval.set(valueThickness, valueThickness, getWidth() - valueThickness, getHeight() - valueThickness);

		mPaint.setStyle(Style.STROKE);
		mPaint.setStrokeWidth(valueThickness);

		canvas.drawArc(mArcOval, mBegin, mIndetermin ? MAX : mSweep, false, mPaint);
	}

	private void startAnimation(float start, float finish) {
		// A request is ignored while a run is in progress, so overlapping pulses do not restart
		// the animation.
		if (!mAnimator.isRunning()) {
			mAnimator.setFloatValues(start, finish);
			mAnimator.start();
		}
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		mAnimationValue = (Float) animation.getAnimatedValue();
		invalidate();
	}

	public void setIndetermin(boolean indetermin) {
		this.mIndetermin = indetermin;
		invalidate();
	}

	public boolean getIndetermin() {
		return mIndetermin;
	}

	public void setColor(int color) {
		mColor = color;
		invalidate();
	}

	public int getColor() {
		return mColor;
	}

	public void setProgress(int value) {
		// value is a percentage, e.g. 25 gives a 90 degree sweep. The sweep shows only after
		// setIndetermin(false).
		mSweep = procentOf(value, MAX);
		invalidate();
	}

	public void setProgress(int startValue, int currentValue) {
		// startValue is the total and currentValue the part, e.g. 50 of 200 gives 25 percent and a
		// 90 degree sweep. startValue must be non-zero for a finite angle.
		final float procentStatus = ofProcent(currentValue, startValue);
		mSweep = procentOf(procentStatus, MAX);
		invalidate();
	}

	private float procentOf(float procent, float max) {
		return max * procent / 100;
	}

	private float ofProcent(float value, float max) {
		return 100 * value / max;
	}
}
