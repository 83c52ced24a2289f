package org.me.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

/**
 * Image that slides in from the left when shown and slides back out before turning GONE when
 * hidden.
 */
public class AnimatedSelector extends ImageView implements Animation.AnimationListener {

	// Animations
	private TranslateAnimation mInAnimation = null;
	private TranslateAnimation mOutAnimation = null;
	// Set while an animated hide slides out, so that its end turns the view GONE.
	private boolean mHiding = false;

	public AnimatedSelector(final Context context) {
		super(context);
		this.initView(context);
	}

	public AnimatedSelector(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.initView(context);
	}

	public AnimatedSelector(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.initView(context);
	}

	private void initView(final Context context) {
		// Slide distance is 16dp in pixels (32px at density 2). Both animations move only between
		// x offset -width and 0.
		final int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
		this.mInAnimation = new TranslateAnimation(-width, 0, 0, 0);
		this.mInAnimation.setDuration(200);
		this.mInAnimation.setInterpolator(new AccelerateInterpolator(1.0f));
		this.mOutAnimation = new TranslateAnimation(0, -width, 0, 0);
		// Only the out animation has this listener, so the view stays VISIBLE while it slides out.
		this.mOutAnimation.setAnimationListener(this);
		this.mOutAnimation.setDuration(200);
		this.mOutAnimation.setInterpolator(new AccelerateInterpolator(1.0f));
	}

	public void show(final boolean withAnimation) {
		// Calls on an already visible view do nothing, so the in animation never replays on a
		// shown selector. A hide still sliding out is called off instead.
		if (!this.isVisible() || this.mHiding) {
			this.mHiding = false;
			this.setVisibility(VISIBLE);
			if (withAnimation) {
				this.startAnimation(this.mInAnimation);
			}
		}
	}

	public void hide(final boolean withAnimation) {
		if (this.isVisible()) {
			if (withAnimation) {
				this.mHiding = true;
				this.startAnimation(this.mOutAnimation);
			} else {
				this.setVisibility(GONE);
			}
		}
	}

	public boolean isVisible() {
		return getVisibility() == VISIBLE;
	}

	@Override
	public void onAnimationStart(final Animation animation) {
	}

	@Override
	public void onAnimationEnd(final Animation animation) {
		// Only mOutAnimation reports here, so this runs only at the end of an animated hide, and
		// leaves the view shown when show() came meanwhile.
		if (this.mHiding) {
			this.mHiding = false;
			this.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationRepeat(final Animation animation) {
	}
}
