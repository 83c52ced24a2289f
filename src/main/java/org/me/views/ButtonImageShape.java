/*
 * Button built on ImageButtonTemplet that draws a submit shape. onInit wraps a SubmitShape with
 * the shape_stoke_size stroke in a ShapeDrawer, with shape_padding and direction 0. Each onDraw
 * hands the drawer the centre, the view size and the template's paint, then draws. getSize reports
 * password_element_size.
 */
package org.me.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import org.caltebex.guardian.R;
import org.me.graphics.ShapeDrawer;
import org.me.graphics.SubmitShape;

public class ButtonImageShape extends ImageButtonTemplet {
	private ShapeDrawer mShape;

	public ButtonImageShape(final Context context) {
		super(context);
	}

	public ButtonImageShape(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ButtonImageShape(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onInit(final Paint paint) {
		// create drawer for the submit shape
		this.mShape = new ShapeDrawer(new SubmitShape(this.getContext().getResources().getDimensionPixelSize(R.dimen.shape_stoke_size)));
		this.mShape.setPadding(this.getContext().getResources().getDimensionPixelSize(R.dimen.shape_padding));
		this.mShape.setDirection(0f);
	}

	@Override
	protected void onDraw(final float cx, final float cy, final Canvas canvas) {
		// Size and paint are passed again on every draw, so the drawer follows the view's current
		// dimensions and paint.
		this.mShape.setSize(cx, cy, this.getWidth(), this.getHeight());
		this.mShape.setPaint(this.getPaint());
		this.mShape.draw(canvas);
	}

	@Override
	protected int getSize() {
		return this.getContext().getResources().getDimensionPixelSize(R.dimen.password_element_size);
	}

}
