/*
 * Key view that draws one character centred in a fixed square and handles touch through a
 * GestureDetector. On finger-down it starts a font-size pulse (when enabled) and calls every
 * registered click listener. draw() applies size and colour to one shared Paint each time, so the
 * animator only changes mFontSize and invalidates. The used flag is kept for callers and does not
 * affect drawing.
 */
package org.me.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.CycleInterpolator;

import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

import org.caltebex.guardian.R;

/**
 * Standard element for numbers with animations
 */
public class ButtonImageButton extends View implements ValueAnimator.AnimatorUpdateListener, GestureDetector.OnGestureListener {

	// Values
	private String mCharacter = " ";
	/**
	 * Current text size in pixels. It starts at password_dot_size and is rewritten by each
	 * animator frame.
	 */
	private int mFontSize;
	private int mFontMax;
	private int mColor = Color.WHITE;
	private boolean mAnimation = true;
	private boolean mUsed = false;

	private ValueAnimator mAnimator;
	private final Paint mPaint = new Paint();
	private final Rect mBound = new Rect();
	/**
	 * setOnClickListener appends here instead of replacing, so the same listener added twice fires
	 * twice. All listeners are dropped when the view is detached from its window.
	 */
	private final List<View.OnClickListener> mListner = new ArrayList<View.OnClickListener>();
	private GestureDetector mGesture;

	public ButtonImageButton(final Context context) {
		super(context);
		this.initLayout(context);
	}

	public ButtonImageButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.initLayout(context);
	}

	public ButtonImageButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.initLayout(context);
	}

	/**
	 * Inicalize values
	 */
	private void initLayout(final Context context) {
		this.setSoundEffectsEnabled(false);
		this.mFontSize = this.getContext().getResources().getDimensionPixelSize(R.dimen.password_dot_size);
		this.mFontMax = this.getContext().getResources().getDimensionPixelSize(R.dimen.password_dot_max);

		this.mPaint.setTextSize(this.mFontSize);
		this.mPaint.setTypeface(Typeface.DEFAULT_BOLD);
		this.mPaint.setAntiAlias(true);

		this.mGesture = new GestureDetector(context, this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.mListner.clear();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int size = this.getContext().getResources().getDimensionPixelSize(R.dimen.password_element_size);
		final int side = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);

		// Both sides get the password_element_size exact spec, so the parent's width and height
		// specs are ignored.
		super.onMeasure(side, side);
	}

	/**
	 * Draw the character in the center
	 * 
	 * @params is canvas used by draw methods
	 */
	@Override
	public void draw(final Canvas canvas) {
		super.draw(canvas);
		final float cx = this.getWidth() / 2;
		final float cy = this.getHeight() / 2;

		// Size is reapplied from mFontSize on every draw so the animated value shows.
		this.mPaint.setTextSize(this.mFontSize);
		// Only the first character is measured, so mCharacter must hold at least one character.
		this.mPaint.getTextBounds(this.mCharacter, 0, 1, this.mBound);
		this.mPaint.setColor(this.mColor);
		// The baseline is cy plus half the glyph height minus its bottom, which centres the glyph
		// box on cy. With bounds top -20, bottom 0 and cy 50, the baseline is 60 and the glyph
		// spans 40 to 60.
		canvas.drawText(this.mCharacter, cx - this.mBound.width() / 2, cy + (this.mBound.height() / 2) - this.mBound.bottom, this.mPaint);
	}

	private void startAnimation(final int start, final int finish) {
		if (this.mAnimator == null) {
			this.mAnimator = new ValueAnimator();
			this.mAnimator.setDuration(150);
			this.mAnimator.setStartDelay(10);
			// Half a sine cycle takes the size from start up to finish and back to start over 150
			// ms, after a 10 ms delay.
			this.mAnimator.setInterpolator(new CycleInterpolator(0.5f));
			this.mAnimator.addUpdateListener(this);
		}

		if (!this.mAnimator.isRunning()) {
			this.mAnimator.setIntValues(start, finish);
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
		this.mFontSize = (Integer) animation.getAnimatedValue();

		this.invalidate();
	}

	@Override
	public void setOnClickListener(final View.OnClickListener listner) {
		this.mListner.add(listner);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		return this.mGesture.onTouchEvent(event);
	}

	@Override
	public boolean onDown(final MotionEvent e) {
		// start animation
		if (this.mAnimation) {
			// Listeners fire on the down event itself, before it is known whether the gesture
			// becomes a tap, scroll or long press.
			this.startAnimation(this.mFontSize, this.mFontMax);
		}
		// trigger each listener
		for (final View.OnClickListener listner : this.mListner) {
			listner.onClick(this);
		}
		// Returning true on down keeps the rest of the gesture coming to the detector.
		return true;
	}

	@Override
	public void onShowPress(final MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(final MotionEvent e) {
		return true;
	}

	@Override
	public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(final MotionEvent e) {
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
		return false;
	}

	public void setCharacter(final String character) {
		this.mCharacter = character;
	}

	public void setCharacter(final int character) {
		this.mCharacter = this.getResources().getString(character);
	}

	public void setColor(final int color) {
		this.mColor = color;
		this.invalidate();
	}

	public void setAnimation(final boolean animation) {
		this.mAnimation = animation;
	}

	public void setUsed() {
		this.mUsed = true;
	}

	public void remUsed() {
		this.mUsed = false;
	}

	public boolean isUsed() {
		return this.mUsed;
	}
}
