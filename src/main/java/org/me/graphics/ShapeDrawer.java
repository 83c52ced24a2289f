/*
 * Drawable that draws its shape inset by a padding and rotated by an angle about the centre of the
 * inset area. setSize stores the drawing size. onDraw resizes the shape to that size minus the
 * padding on both sides before drawing it.
 */
package org.me.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

public class ShapeDrawer extends ShapeDrawable {
	
	private float directionAngle = 0;
	private int directionWidth = 0;
	private int directionHeight = 0;
	private float mPadding = 0;
	Paint fillPaint;
	
	public ShapeDrawer(Shape shape) {
		super(shape);
		fillPaint= getPaint();
		
	}
	
	public void setPaint(Paint paint)
	{
		// Copies the given paint's settings into the drawable's own paint rather than keeping the
		// reference.
		fillPaint.set(paint);
	}
	
	public void setSize(float x , float y , int w, int h)
	{
		directionWidth = w;
		directionHeight = h;
		setBounds((int)x-directionWidth/2, (int)y-directionHeight/2, 0, 0);
	}
	
	public void setDirection(float angle)
	{
		directionAngle = angle;
		
	}
	
	public void setPadding(int padding)
	{
		mPadding = padding;
	}
	
	@Override
	protected void onDraw(Shape shape, Canvas canvas, Paint fillpaint) {
		
		// A 100x100 size with padding 10 gives an 80x80 shape, shifted by 10 and rotated about
		// (40, 40) in the shifted space, which is the drawable's centre.
		float width = directionWidth - mPadding*2;
		float height = directionHeight - mPadding*2;
		
		canvas.translate(mPadding, mPadding);
		canvas.rotate(directionAngle, width/2, height/2);
		shape.resize(width, height);
		shape.draw(canvas, fillpaint);
		
	}
}
