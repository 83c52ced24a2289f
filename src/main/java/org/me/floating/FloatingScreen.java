/*
 * Shows a draggable button in a system overlay window and reports taps and dismiss gestures to a
 * callback. Each touch on the button goes to a GestureDetector first, and events it does not
 * consume move the window so the finger keeps its grip point. A confirmed single tap calls
 * onOneCLick. A long press or double tap calls onCancel at most once per showing, because only
 * showFloating resets mCanceled. showFloating and hideFloating add and remove the view and report
 * the new state through onShowing.
 */
package org.me.floating;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import org.caltebex.guardian.R;
import org.me.constant.Constant;
import org.me.constant.Implements;
import org.me.constant.Services;

public class FloatingScreen implements Constant, View.OnTouchListener,
		GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

	/**
	 * Guards add and remove so the view is never added twice or removed when absent.
	 */
	private volatile boolean mShowing = false;

	private final GestureDetector mGestureDetector;
	private final WindowManager.LayoutParams mParamatrs;
	private final Context mContext;
	private final View mView;
	private final Button mScruber;

	/**
	 * Last raw touch point, already corrected for the status bar on phones.
	 */
	private float mTouchLeft;
	private float mTouchTop;
	/**
	 * Touch point inside the button at ACTION_DOWN. Subtracting it keeps the window from jumping
	 * so its corner sits under the finger.
	 */
	private float mTouchStartLeft;
	private float mTouchStartTop;
	private int mPositionLeft = 0;
	private int mPositionTop = 0;
	/**
	 * Status bar height, subtracted from raw Y only on non-tablets.
	 */
	private int mOffset = 0;
	private boolean isTablet = false;
	private FloatingScreenCallback mCallback = null;
	private boolean mCanceled = false;

	public FloatingScreen(Context context, FloatingScreenCallback callback) {

		mContext = context;
		mCallback = callback;
		mOffset = Implements.getStatusBarHeight(mContext);
		isTablet = Implements.isTablet(mContext);
		mView = Services.getLayoutInflater(mContext).inflate(
				R.layout.floating_window, null);
		mScruber = (Button) mView.findViewById(R.id.add_button);
		mScruber.setOnTouchListener(this);

		mParamatrs = new WindowManager.LayoutParams();
		mParamatrs.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		mParamatrs.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mParamatrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mParamatrs.format = PixelFormat.TRANSLUCENT;
		// Not focusable and not touch modal, so touches outside the button and key input reach the
		// windows below.
		mParamatrs.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		mParamatrs.gravity = Gravity.LEFT | Gravity.TOP;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mParamatrs.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
		mParamatrs.windowAnimations = android.R.style.Animation_Translucent;
		mGestureDetector = new GestureDetector(context, this);
		mGestureDetector.setOnDoubleTapListener(this);
	}

	public void showFloating() {

		if (!mShowing) {
			mShowing = true;
			mCanceled = false;

			DisplayMetrics m = Implements.getDisplayMetrics(mContext);

			float wPix = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 56, m);
			float hPix = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 56, m);

			// Centres a 56dp square. On a 1080px-wide screen at density 3, 56dp is 168px, so x is
			// 540 - 84 = 456; max clamps the result to zero on tiny screens.
			mParamatrs.x = Math.max(m.widthPixels / 2 - (int) wPix / 2, 0);
			mParamatrs.y = Math.max(m.heightPixels / 2 - (int) hPix / 2, 0);

			Services.getWindow(mContext).addView(mView, mParamatrs);

			if (mCallback != null)
				mCallback.onShowing(mShowing);
		}
	}

	public void hideFloating() {

		if (mShowing) {

			Services.getWindow(mContext).removeView(mView);
			mShowing = false;

			if (mCallback != null)
				mCallback.onShowing(mShowing);
		}
	}

	/**
	 * Moves the window only while it is attached, so a detached view is never laid out.
	 */
	public void updateFloating(int x, int y) {

		if (mShowing) {

			mParamatrs.x = x;
			mParamatrs.y = y;
			Services.getWindow(mContext).updateViewLayout(mView, mParamatrs);
		}
	}

	public boolean isShowing() {

		return mShowing;
	}

	public void setEnabled(boolean enable) {
		mScruber.setEnabled(enable);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Drag tracking runs only for events the gesture detector does not report as handled.
		if (!mGestureDetector.onTouchEvent(event)) {

			mTouchLeft = event.getRawX();
			if (isTablet)
				mTouchTop = event.getRawY();
			else
				mTouchTop = event.getRawY() - mOffset;

			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				mTouchStartLeft = event.getX();
				mTouchStartTop = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Raw X 300 with a down point 20px into the button places the window's left edge
				// at 280.
				mPositionLeft = (int) (mTouchLeft - mTouchStartLeft);
				mPositionTop = (int) (mTouchTop - mTouchStartTop);
				updateFloating(mPositionLeft, mPositionTop);
				break;
			case MotionEvent.ACTION_UP:
				mPositionLeft = (int) (mTouchLeft - mTouchStartLeft);
				mPositionTop = (int) (mTouchTop - mTouchStartTop);
				break;
			}
		}
		// Returning false lets the button run its own touch handling as well.
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

		// ignore
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

		// Only the first cancel gesture per showing reaches the callback.
		if (!mCanceled) {
			if (mCallback != null) {
				mCanceled = true;
				mCallback.onCancel();
			}
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {

		if (mCallback != null)
			mCallback.onOneCLick();
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {

		if (!mCanceled) {
			if (mCallback != null) {
				mCanceled = true;
				mCallback.onCancel();

			}
		}
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {

		return false;
	}

	/**
	 * Receives overlay events; onShowing gets true after the view is added and false after it is
	 * removed.
	 */
	public interface FloatingScreenCallback {

		public void onOneCLick();

		public void onCancel();

		public void onShowing(boolean showing);
	}

}
