/*
 * Check-mark shape drawn as a stroked open path placed on a five-by-five grid of the shape's size.
 */
package org.me.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.shapes.Shape;

public class SubmitShape extends Shape {
	
	private final Path mPath;
	private final float mStoke;

	public SubmitShape(float stoke) {
	
		mStoke = stoke;
		mPath = new Path();
	}

	@Override
	protected void onResize(float w, float h) {
		
		// Zero sizes keep the previous path rather than collapsing every point to the origin.
		if(w==0f || h ==0f)
			return;
		
		float fragX = w/5;
		float fragY = h/5;
		mPath.rewind();
		// For 50x50 the points are (10,30), (20,40) and (40,10): a short down stroke, then a long
		// rise.
		mPath.moveTo(fragX*1, fragY*3);
		mPath.lineTo(fragX*2, fragY*4);
		mPath.lineTo(fragX*4, fragY*1);
	}

	@Override
	public void draw(Canvas canvas, Paint paint) {

		// Stroke style is forced on the paint passed in, so any fill style set there is
		// overridden.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.MITER);
		paint.setStrokeCap(Paint.Cap.SQUARE);
		paint.setStrokeWidth(mStoke);
		paint.setAntiAlias(true);
		canvas.drawPath(mPath, paint);
	}
}
