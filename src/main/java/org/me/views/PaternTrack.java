/*
 * Draws the pattern line: a polyline through the centres of the dot rectangles passed to addPoint,
 * extended to the finger position from setTrack while that position lies strictly inside the view.
 * The paint uses mColor until failSelection or succeedSelection switch it to the fail or success
 * colour; clearSelection restores mColor and drops the points. Nothing is drawn while the view is
 * disabled or before the first point is added.
 */
package org.me.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.caltebex.guardian.R;
import org.me.constant.Constant;

public class PaternTrack extends View implements Constant {
	private static final int ALPHA_VALUE = 60;
	/**
	 * Sentinel finger position: onDraw extends only to coordinates strictly inside the view, so -1
	 * hides the loose segment.
	 */
	private static final int NO_TRACK = -1;

	private int mColor;
	private final List<Point> mPoints = new ArrayList<Point>();
	private final Path mPath = new Path();
	private final Paint mPaint = new Paint();
	private final Point mTrack = new Point();

	public PaternTrack(Context context, AttributeSet attrs) {
		super(context, attrs);
		mColor = Color.BLACK;
		initView();
	}

	public PaternTrack(Context context) {
		super(context);
		mColor = Color.BLACK;
		initView();
	}

	private void initView() {
		setFocusable(false);
		setClickable(false);

		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Style.STROKE);
		mPaint.setStrokeJoin(Join.ROUND);
		mPaint.setStrokeCap(Cap.ROUND);
		mPaint.setStrokeWidth(getContext().getResources().getDimensionPixelSize(R.dimen.patern_track_stoke_size));
		mPaint.setAntiAlias(true);
	}

	public void setColor(int color) {
		mColor = color;
		mPaint.setColor(color);
	}

	public void setTrack(int x, int y) {
		mTrack.set(x, y);
		invalidate();
	}

	public void clearTrack() {
		mTrack.set(NO_TRACK, NO_TRACK);
		// invalidateOutline exists only from API 21 onward, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			invalidateOutline();
		invalidate();
	}

	public void addPoint(Rect rect) {
		// Centre of the dot rectangle, e.g. (100, 200, 180, 280) gives (140, 240); integer
		// division rounds down for odd sizes.
		final Point point = new Point(rect.left + rect.width() / 2, rect.top + rect.height() / 2);
		mPoints.add(point);
		invalidate();
	}

	public void clearSelection() {
		mPaint.setColor(mColor);

		mPoints.clear();
		invalidate();
	}

	public void failSelection() {
		mPaint.setColor(FAIL_COLOR);
		invalidate();
	}

	public void succeedSelection() {
		mPaint.setColor(SUKCES_COLOR);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (!mPoints.isEmpty()) {
			if (!isEnabled())
				return;

			// rewind empties the path but keeps its internal storage for reuse on the next frame.
			mPath.rewind();

			final int size = mPoints.size();
			for (int i = 0; i < size; i++) {
				final Point point = mPoints.get(i);

				if (i == 0)
					mPath.moveTo(point.x, point.y);
				else
					mPath.lineTo(point.x, point.y);
			}

			if (mTrack.x > 0 && mTrack.y > 0 && mTrack.x < getWidth() && mTrack.y < getHeight())
				mPath.lineTo(mTrack.x, mTrack.y);

			canvas.drawPath(mPath, mPaint);
		}
	}
}
