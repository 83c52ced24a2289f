package org.me.menu;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

/**
 * Menu that lies behind the activity's content. Attached to an activity it takes the window's
 * (or the content's) view, holds it above the menu and moves it aside by the menu's width to
 * show the menu. Being a ViewGroup, findViewById finds the menu's views.
 */
public class SlidingMenu extends FrameLayout implements ValueAnimator.AnimatorUpdateListener {

	public interface OnOpenListener {
		public void onOpen();
	}

	public interface OnCloseListener {
		public void onClose();
	}

	/** attachToActivity: wrap the whole window, action bar included, or only the content. */
	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;
	/** setMode: the side the menu sits on. */
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	/** setTouchModeAbove: where a drag on the content may open the menu. */
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private static final int DURATION = 250;
	private static final int MARGIN_DIP = 24;
	private static final int BEHIND_WIDTH_DIP = 240;

	private final FrameLayout mBehind;
	private View mAbove = null;

	private int mMode = LEFT;
	private int mTouchMode = TOUCHMODE_MARGIN;
	private int mBehindWidth;
	private float mScrollScale = 1.0f;
	private boolean mFade = true;
	private boolean mSlidingEnabled = true;
	private boolean mShowing = false;
	/** How far the content is moved aside, from 0 (closed) to mBehindWidth (open). */
	private float mOffset = 0;

	private ValueAnimator mAnimator = null;
	private OnOpenListener mOpenListener = null;
	private OnCloseListener mCloseListener = null;

	private final int mTouchSlop;
	private final int mMinFling;
	private final int mMargin;
	private VelocityTracker mVelocity = null;
	private float mDownX;
	private float mDownY;
	private float mStartOffset;
	/** The gesture started where it may move the menu. */
	private boolean mTracking = false;
	private boolean mDragging = false;

	public SlidingMenu(Context context) {
		super(context);
		final float density = getResources().getDisplayMetrics().density;
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinFling = configuration.getScaledMinimumFlingVelocity();
		mMargin = (int) (MARGIN_DIP * density);
		mBehindWidth = (int) (BEHIND_WIDTH_DIP * density);

		mBehind = new FrameLayout(context);
		mBehind.setVisibility(View.INVISIBLE);
		addView(mBehind, new LayoutParams(mBehindWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
	}

	/**
	 * Moves the activity's window view (SLIDING_WINDOW) or content view (SLIDING_CONTENT) into
	 * this menu, which takes its place. Call after setContentView.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		final ViewGroup parent;
		if (slideStyle == SLIDING_CONTENT)
			parent = (ViewGroup) activity.findViewById(android.R.id.content);
		else
			parent = (ViewGroup) activity.getWindow().getDecorView();

		final View above = parent.getChildAt(0);
		parent.removeView(above);
		parent.addView(this, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// The window background is drawn under everything, so without its own background the
		// content would let the menu behind show through.
		if (above.getBackground() == null) {
			final TypedArray background = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
			try {
				above.setBackgroundResource(background.getResourceId(0, 0));
			} finally {
				background.recycle();
			}
		}
		mAbove = above;
		addView(above, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		applyOffset(mShowing ? mBehindWidth : 0);
	}

	public void setMode(int mode) {
		mMode = mode;
		final LayoutParams params = (LayoutParams) mBehind.getLayoutParams();
		params.gravity = mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT;
		mBehind.setLayoutParams(params);
		applyOffset(mOffset);
	}

	/**
	 * Inflates the menu layout behind the content, in place of any earlier menu.
	 */
	public void setMenu(int layout) {
		mBehind.removeAllViews();
		inflate(getContext(), layout, mBehind);
	}

	public void setTouchModeAbove(int mode) {
		mTouchMode = mode;
	}

	/**
	 * The menu's width, which is also how far the content moves aside.
	 */
	public void setBehindWidthRes(int dimen) {
		mBehindWidth = getResources().getDimensionPixelSize(dimen);
		final LayoutParams params = (LayoutParams) mBehind.getLayoutParams();
		params.width = mBehindWidth;
		mBehind.setLayoutParams(params);
		applyOffset(mShowing ? mBehindWidth : 0);
	}

	/**
	 * 1 moves the menu in step with the content, 0 keeps it still under the content.
	 */
	public void setBehindScrollScale(float scale) {
		mScrollScale = scale;
		applyOffset(mOffset);
	}

	/**
	 * With fade the menu fades in as it opens.
	 */
	public void setFadeEnabled(boolean fade) {
		mFade = fade;
		applyOffset(mOffset);
	}

	public void setOnOpenListener(OnOpenListener listener) {
		mOpenListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		mCloseListener = listener;
	}

	public boolean isSlidingEnabled() {
		return mSlidingEnabled;
	}

	/**
	 * While disabled the menu stays closed: an open menu closes at once, and neither showMenu nor
	 * a drag opens it.
	 */
	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
		if (!enabled && (mShowing || mOffset != 0))
			setShowing(false, false);
	}

	public boolean isMenuShowing() {
		return mShowing;
	}

	public void showMenu() {
		if (mSlidingEnabled)
			setShowing(true, true);
	}

	public void showContent(boolean animate) {
		setShowing(false, animate);
	}

	/**
	 * Moves to the open or closed position and tells the listeners when the state changes.
	 */
	private void setShowing(boolean show, boolean animate) {
		final boolean changed = show != mShowing;
		mShowing = show;
		final float target = show ? mBehindWidth : 0;
		if (mAnimator != null)
			mAnimator.cancel();
		if (animate && mOffset != target) {
			mAnimator = ValueAnimator.ofFloat(mOffset, target);
			mAnimator.setDuration(DURATION);
			mAnimator.addUpdateListener(this);
			mAnimator.start();
		} else {
			applyOffset(target);
		}
		if (changed) {
			if (show && mOpenListener != null)
				mOpenListener.onOpen();
			else if (!show && mCloseListener != null)
				mCloseListener.onClose();
		}
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		applyOffset((Float) animation.getAnimatedValue());
	}

	private void applyOffset(float offset) {
		mOffset = offset;
		final int side = mMode == RIGHT ? -1 : 1;
		if (mAbove != null)
			ViewHelper.setTranslationX(mAbove, side * offset);
		ViewHelper.setTranslationX(mBehind, -side * (mBehindWidth - offset) * mScrollScale);
		ViewHelper.setAlpha(mBehind, mFade && mBehindWidth > 0 ? offset / mBehindWidth : 1f);
		mBehind.setVisibility(offset > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * The menu lies under the system bars like the content; it keeps clear of them with padding,
	 * and the content still gets the insets.
	 */
	@Override
	public WindowInsets dispatchApplyWindowInsets(WindowInsets insets) {
		mBehind.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
		return super.dispatchApplyWindowInsets(insets);
	}

	/**
	 * Distance along the opening direction.
	 */
	private float opening(float dx) {
		return mMode == RIGHT ? -dx : dx;
	}

	private boolean isOnContent(float x) {
		return mMode == RIGHT ? x <= getWidth() - mOffset : x >= mOffset;
	}

	/**
	 * An open menu is closed from anywhere on the content; a closed one is opened from where the
	 * touch mode allows.
	 */
	private boolean canTrack(float x) {
		if (mShowing)
			return isOnContent(x);
		switch (mTouchMode) {
		case TOUCHMODE_FULLSCREEN:
			return true;
		case TOUCHMODE_MARGIN:
			return mMode == RIGHT ? x >= getWidth() - mMargin : x <= mMargin;
		}
		return false;
	}

	private void startTracking(MotionEvent event) {
		mDownX = event.getX();
		mDownY = event.getY();
		mStartOffset = mOffset;
		mDragging = false;
		mTracking = canTrack(mDownX);
		if (mVelocity != null)
			mVelocity.clear();
	}

	/**
	 * A horizontal move past the slop in the direction that changes the state starts a drag; any
	 * other clear move ends the tracking.
	 */
	private void checkDrag(MotionEvent event) {
		final float dx = opening(event.getX() - mDownX);
		final float dy = event.getY() - mDownY;
		if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
			if (mShowing ? dx < 0 : dx > 0) {
				mDragging = true;
				mStartOffset = mOffset;
				mDownX = event.getX();
				if (mAnimator != null)
					mAnimator.cancel();
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
			} else {
				mTracking = false;
			}
		} else if (Math.abs(dy) > mTouchSlop) {
			mTracking = false;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!mSlidingEnabled || mAbove == null)
			return false;
		trackVelocity(event);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			startTracking(event);
			// Touches on the moved-aside content belong to the menu, which closes on them.
			return mTracking && mShowing;
		case MotionEvent.ACTION_MOVE:
			if (mTracking && !mDragging)
				checkDrag(event);
			return mDragging;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			endTracking();
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mSlidingEnabled || mAbove == null)
			return false;
		trackVelocity(event);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			startTracking(event);
			return mTracking;
		case MotionEvent.ACTION_MOVE:
			if (mTracking && !mDragging)
				checkDrag(event);
			if (mDragging) {
				final float offset = mStartOffset + opening(event.getX() - mDownX);
				applyOffset(Math.max(0, Math.min(mBehindWidth, offset)));
			}
			return mTracking;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mVelocity.computeCurrentVelocity(1000);
				final float velocity = opening(mVelocity.getXVelocity());
				// A fling decides the side; a slow release goes to the nearer one.
				if (Math.abs(velocity) > mMinFling)
					setShowing(velocity > 0, true);
				else
					setShowing(mOffset > mBehindWidth / 2f, true);
			} else if (mTracking && mShowing && isOnContent(event.getX())) {
				showContent(true);
			}
			endTracking();
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging)
				setShowing(mOffset > mBehindWidth / 2f, true);
			endTracking();
			return true;
		}
		return mTracking;
	}

	private void trackVelocity(MotionEvent event) {
		if (mVelocity == null)
			mVelocity = VelocityTracker.obtain();
		mVelocity.addMovement(event);
	}

	private void endTracking() {
		mTracking = false;
		mDragging = false;
		if (mVelocity != null) {
			mVelocity.recycle();
			mVelocity = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mAnimator != null)
			mAnimator.cancel();
		super.onDetachedFromWindow();
	}
}
