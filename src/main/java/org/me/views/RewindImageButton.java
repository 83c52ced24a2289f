/*
 * Draws a three-quarter ring centred on the point ImageButtonTemplet passes in, using the
 * template's paint, with outer and inner radii read in pixels from dimension resources.
 */
package org.me.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.nineoldandroids.animation.ValueAnimator;

import org.caltebex.guardian.R;

public class RewindImageButton extends ImageButtonTemplet implements ValueAnimator.AnimatorUpdateListener
{		
	private float outerRadius;
	private float innerRadius;
	private final Path mShapePath = new Path();
	private final RectF mArcOval = new RectF();
	private final RectF innerOval = new RectF();
	/**
	 * Android measures angles from three o'clock and increases them clockwise, so 90 is the bottom
	 * of the circle.
	 */
	private final float mBegin = 90f;
	/**
	 * Sweep angle in degrees.
	 */
	private final float mSweep = 270f;
	
	public RewindImageButton(Context context)
	{
		super(context);
	}

	public RewindImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}		

	public RewindImageButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onInit(Paint paint)
	{
		outerRadius = getContext().getResources().getDimensionPixelSize(R.dimen.buttons_radius_outer);
		innerRadius = getContext().getResources().getDimensionPixelSize(R.dimen.buttons_radius_inner);
	}
	
	@Override
	protected void onDraw(float centerX, float centerY, Canvas canvas)
	{
		mArcOval.set(centerX - outerRadius, centerY - outerRadius, centerX + outerRadius, centerY + outerRadius);
		innerOval.set(centerX - innerRadius, centerY - innerRadius, centerX + innerRadius, centerY + innerRadius);
		// The path is rebuilt on every draw; rewind() clears the previous shape and keeps its
		// storage.
		mShapePath.rewind();
		// The outer arc runs clockwise from 90 to 360 degrees. The inner arc starts at 360, joined
		// by a radial line, and runs counter-clockwise back to 90, where close() adds the second
		// edge. This leaves the lower-right quarter open.
		mShapePath.arcTo(mArcOval, mBegin, mSweep);
		mShapePath.arcTo(innerOval, 360, -mSweep);
		mShapePath.close();
		canvas.drawPath(mShapePath, getPaint());
	}

	@Override
	protected int getSize()
	{
		return getContext().getResources().getDimensionPixelSize(R.dimen.buttons_element_size);
	}

}
