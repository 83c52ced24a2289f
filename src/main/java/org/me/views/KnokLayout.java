/*
 * Draws a square pad split by a cross into four quadrants, and records which quadrant each lifted
 * touch lands in to build a knock code. onDraw paints the cross and also computes mField, the
 * padded square that onTouchEvent later divides into quadrants. Touches therefore only register
 * after the view has been drawn once. Each hit is appended to mKnoked and reported through
 * KnokLayoutInterface.onNewKnok, and getCode hands the recorded ids to Implements.implode.
 * failCode, succeedCode and hideCode only switch the line colour and redraw, while clearCode also
 * empties the recorded sequence.
 */
package org.me.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.caltebex.guardian.R;
import org.me.constant.Constant;
import org.me.constant.Implements;

public class KnokLayout extends View implements Constant {

	public static interface KnokLayoutInterface {
		public void onNewKnok();
	}

	private static final int FIELD_COUNT = 4;
	private static final int CODE_OK = 1;
	private static final int CODE_FAIL = 2;
	private static final int CODE_NA = 3;

	/**
	 * Quadrant ids in knock order; FIELD_COUNT only sets the initial capacity, and the list keeps
	 * growing with further knocks until clearCode.
	 */
	private final List<Integer> mKnoked = new ArrayList<>(FIELD_COUNT);
	private KnokLayoutInterface mCallback = null;
	private boolean mEnabled = true;
	private final Paint mLinesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mVertical = new Path();
	private final Path mHorizontal = new Path();
	private final RectF mField = new RectF();
	private final RectF mArea = new RectF();
	/**
	 * mColor selects white lines only for Color.WHITE; any other value, including the default 0,
	 * draws black. mCodeState overrides it with the success or fail colour.
	 */
	private int mColor, mPadding = 0, mCodeState = CODE_NA;

	public KnokLayout() {
		super(null);
		initView();
	}

	public KnokLayout(Context context) {
		super(context);
		initView();
	}

	public KnokLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		mPadding = getResources().getDimensionPixelSize(R.dimen.knok_pad_padding);

		mLinesPaint.setStyle(Style.STROKE);
		mLinesPaint.setStrokeJoin(Join.ROUND);
		mLinesPaint.setStrokeCap(Cap.ROUND);
		mLinesPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.lines_stoke));
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures as a square whose side is the smaller of the two offered sizes, ignoring the
		// spec modes; e.g. 720 by 1100 gives 720 by 720.
		int size = getSize(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(size, size);
	}

	private int getSize(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMeasureSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMeasureSize = MeasureSpec.getSize(heightMeasureSpec);

		return Math.min(widthMeasureSize, heightMeasureSize);
	}

	public void setStyle(int color) {
		// Takes effect on the next redraw only, since no invalidate is issued here.
		this.mColor = color;
	}

	public void setInterface(KnokLayoutInterface interfaces) {
		this.mCallback = interfaces;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mEnabled) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				// Ids are top-left 1, top-right 2, bottom-left 3, bottom-right 4. RectF.contains
				// includes the left and top edges but excludes the right and bottom, so a lift
				// exactly on a centre line counts once, in the right or lower quadrant. A lift in
				// the padding margin counts nowhere.
				testArea(event, mField.left, mField.top, mField.centerX(), mField.centerY(), 1);
				testArea(event, mField.left, mField.centerY(), mField.centerX(), mField.bottom, 3);
				testArea(event, mField.centerX(), mField.top, mField.right, mField.centerY(), 2);
				testArea(event, mField.centerX(), mField.centerY(), mField.right, mField.bottom, 4);

				break;
			}
		}

		// The event is consumed even while disabled, so the pad keeps the whole gesture.
		return true;
	}

	private void testArea(MotionEvent event, float left, float top, float right, float bottom, int id) {
		mArea.set(left, top, right, bottom);

		// mArea is reused for every quadrant test to avoid allocating; a hit appends the id and
		// fires the callback.
		if (mArea.contains(event.getX(), event.getY())) {
			mKnoked.add(id);

			if (mCallback != null)
				mCallback.onNewKnok();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		switch (mCodeState) {
		case CODE_OK:
			mLinesPaint.setColor(SUKCES_COLOR);
			break;

		case CODE_FAIL:
			mLinesPaint.setColor(FAIL_COLOR);
			break;

		case CODE_NA:
		default:
			switch (mColor) {
			case Color.WHITE:
				mLinesPaint.setColor(Color.WHITE);
				break;

			case Color.BLACK:
				mLinesPaint.setColor(Color.BLACK);
				break;

			default:
				mLinesPaint.setColor(Color.BLACK);
				break;

			}
			break;
		}

		mVertical.reset();
		mHorizontal.reset();

		// The rectangle recomputed on each draw is the same one onTouchEvent splits; e.g. a 400 px
		// view with 20 px padding gives a field from 20 to 380 with centre lines at 200.
		mField.set(mPadding, mPadding, getWidth() - mPadding, getHeight() - mPadding);

		mVertical.moveTo(mField.centerX(), mField.top);
		mVertical.lineTo(mField.centerX(), mField.bottom);

		mHorizontal.moveTo(mField.left, mField.centerY());
		mHorizontal.lineTo(mField.right, mField.centerY());

		canvas.drawPath(mVertical, mLinesPaint);
		canvas.drawPath(mHorizontal, mLinesPaint);
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (mEnabled != enabled)
			mEnabled = enabled;
	}

	public void failCode() {
		this.mCodeState = CODE_FAIL;
		invalidate();
	}

	public void succeedCode() {
		this.mCodeState = CODE_OK;
		invalidate();
	}

	public void hideCode() {
		this.mCodeState = CODE_NA;
		invalidate();
	}

	/**
	 * Empties the sequence and resets the colour, so the next getCode reflects only later knocks.
	 */
	public void clearCode() {
		mKnoked.clear();
		hideCode();
	}

	/**
	 * Ids go in knock order with an empty separator, so knocks top-left then bottom-right pass the
	 * list 1, 4.
	 */
	public String getCode() {
		return Implements.implode(mKnoked, "");
	}
}
