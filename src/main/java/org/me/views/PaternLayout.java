/*
 * Hosts a 3 by 3 pattern-lock grid inflated from a layout resource, with a PaternTrack view
 * inserted beneath the dots to draw the connecting line. onTouchEvent feeds createSelection, which
 * records dot tags in selection order, fills in a skipped middle dot via isIntersect, updates the
 * track and notifies PaternLayoutInterface. clearSelection must run before dots are read, because
 * it assigns each dot its tag; ACTION_DOWN and configuration changes call it. After a gesture the
 * host can colour the result with failSelection or succeedSelection, hide it with hideSelection,
 * and read it with getPatern.
 */
package org.me.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.caltebex.guardian.R;
import org.me.constant.Constant;
import org.me.constant.Implements;
import org.me.constant.Services;

public class PaternLayout extends LinearLayout implements Constant {

	public static interface PaternLayoutInterface {
		public void onStartDraw();

		public void onStopDraw(boolean isPatern);

		public void onNewDot();
	}

	private final PaternTrack mTrack;

	private static final int FIELD_COUNT = 9;
	/**
	 * Dot tags in the order selected, without duplicates; createSelection stops adding once nine
	 * are held.
	 */
	private final List<Integer> mHoverd = new ArrayList<Integer>(FIELD_COUNT);

	private final Rect mTouchRect = new Rect();
	private final Rect mIntersectRect = new Rect();

	private boolean mPressed = false;
	private boolean mEnabled = true;
	private boolean mTouchDots = true;
	/**
	 * Grid indices 1..9 of the previous and latest dot, where -1 means none yet; isIntersect uses
	 * this pair to find a skipped dot.
	 */
	private int mPastChild = -1;
	private int mCurentChild = -1;
	private PaternLayoutInterface mCallback = null;
	private final RelativeLayout mLayout;

	public PaternLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		final LayoutInflater inflater = Services.getLayoutInflater(context);
		View root = inflater.inflate(R.layout.patern_layout, this);

		mTrack = new PaternTrack(context);
		mLayout = (RelativeLayout) root.findViewById(R.id.layout);

		// Index 0 places the track behind the dot cells and shifts the cells to children 1..9, as
		// getPaternView expects.
		mLayout.addView(mTrack, 0);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		clearSelection();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthMeasureSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightMeasureSize = MeasureSpec.getSize(heightMeasureSpec);
		final int sizeMax = getContext().getResources().getDimensionPixelSize(R.dimen.patern_max_size);
		final int sizeMin = getContext().getResources().getDimensionPixelSize(R.dimen.patern_min_size);

		// Takes the smaller side, but an EXACTLY spec of 0 on either axis wins; the clamp then
		// lifts that 0 to patern_min_size. E.g. 1080 by 1600 with a 900 px maximum yields 900.
		int newSize = widthMeasureSize < heightMeasureSize ? widthMeasureSize : heightMeasureSize;
		if (widthMode == MeasureSpec.EXACTLY && widthMeasureSize == 0) {
			newSize = widthMeasureSize;
		} else if (heightMode == MeasureSpec.EXACTLY && heightMeasureSize == 0) {
			newSize = heightMeasureSize;
		}

		newSize = Math.max(Math.min(newSize, sizeMax), sizeMin);

		// Both axes get the same EXACTLY spec, so the grid is measured square.
		widthMeasureSpec = heightMeasureSpec = MeasureSpec.makeMeasureSpec(newSize, MeasureSpec.EXACTLY);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setIntersectLines(boolean enabled) {
		// With this off, PaternTrack still collects points but skips drawing the line.
		mTrack.setEnabled(enabled);
	}

	public void setTouchDots(boolean touchDots) {
		// When false, dots are never marked hovered, so failSelection and succeedSelection find
		// none to recolour.
		this.mTouchDots = touchDots;
	}

	public void setColor(int color) {
		mTrack.setColor(color);
		setStyleDrawable(color);
	}

	public void setAlpha(int aplha) {
		mTrack.setAlpha(aplha);
	}

	public void setStyleDrawable(int color) {
		for (int i = 1; i < FIELD_COUNT + 1; i++) {
			CustomImageButton child = getPaternView(i);
			child.setColor(color);
		}
	}

	public void setInterface(PaternLayoutInterface interfaces) {
		this.mCallback = interfaces;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mEnabled) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Clearing first also assigns the dot tags that createSelection casts to Integer.
				clearSelection();

				createSelection((int) event.getX(), (int) event.getY());

				if (mCallback != null)
					mCallback.onStartDraw();

				mPressed = true;
				break;

			case MotionEvent.ACTION_MOVE:
				if (mPressed)
					createSelection((int) event.getX(), (int) event.getY());
				break;

			case MotionEvent.ACTION_UP:
				// Removes only the loose segment to the finger; the selected points stay drawn.
				mTrack.clearTrack();

				mPressed = false;

				if (mCallback != null)
					mCallback.onStopDraw(mHoverd.size() > 0);
				break;

			default:
				break;
			}
		}

		return true;
	}

	private void createSelection(int x, int y) {
		for (int i = 1; i < FIELD_COUNT + 1; i++) {
			final CustomImageButton child = getPaternView(i);

			mTouchRect.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());

			// Skips dots not under the finger and the dot just entered, so lingering on it adds
			// nothing. Once all nine dots are taken, every dot is skipped.
			if (!mTouchRect.contains(x, y) || mCurentChild == i || mHoverd.size() >= FIELD_COUNT)
				continue;

			final int value = (Integer) child.getTag();

			if (!mHoverd.contains(value)) {
				mPastChild = mCurentChild;
				mCurentChild = i;

				// isIntersect returns only -1 or 1..9, so the min with FIELD_COUNT leaves its
				// result unchanged.
				final int intersect = Math.min(isIntersect(mCurentChild, mPastChild), FIELD_COUNT);

				if (intersect != -1) {
					final CustomImageButton childIntersect = getPaternView(intersect);
					mIntersectRect.set(childIntersect.getLeft(), childIntersect.getTop(), childIntersect.getRight(), childIntersect.getBottom());

					final int valueIntersect = (Integer) childIntersect.getTag();

					// The skipped middle dot is added before the dot just reached, so moving from
					// 1 straight to 3 records 1, 2, 3.
					if (!mHoverd.contains(valueIntersect)) {
						mHoverd.add(valueIntersect);
						mTrack.addPoint(mIntersectRect);
						childIntersect.setHovered(mTouchDots);

						if (mCallback != null)
							mCallback.onNewDot();
					}
				}

				mHoverd.add(value);
				mTrack.addPoint(mTouchRect);
				child.setHovered(mTouchDots);

				if (mCallback != null)
					mCallback.onNewDot();
			}
		}

		// While dots remain, the track follows the finger; with all nine selected, the loose end
		// is dropped.
		if (mHoverd.size() < FIELD_COUNT)
			mTrack.setTrack(x, y);
		else
			mTrack.clearTrack();
	}

	/**
	 * Dots are numbered row by row: 1 2 3, 4 5 6, 7 8 9. Returns the dot midway between the two
	 * when they sit two steps apart on a row, column or diagonal, otherwise -1. A pair involving
	 * the centre 5 returns -1, since 5 neighbours every dot. The ±2 branches reject pairs that
	 * wrap across rows, such as 2 and 4 or 6 and 8. E.g. current 1 with past 9 gives 5, and
	 * current 7 with past 1 gives 4.
	 */
	private int isIntersect(int curent, int past) {

		if (curent == -1 || past == -1 || curent == 5 || past == 5)
			return -1;

		// Same line
		if (curent + 2 == past) {
			if (curent + 1 == 7 || curent + 1 == 3)
				return -1;
			return curent + 1;
		} else if ((curent == 3 || curent == 7) && ((curent + 4) == past)) {
			return 5;
		} else if (curent + 6 == past) {
			return curent + 3;
		} else if (curent + 8 == past) {
			return curent + 4;
		} else if (curent - 2 == past) {
			if (curent - 1 == 7 || curent - 1 == 3)
				return -1;
			return curent - 1;
		} else if ((curent == 3 || curent == 7) && ((curent - 4) == past)) {
			return 5;
		} else if (curent - 6 == past) {
			return curent - 3;
		} else if (curent - 8 == past) {
			return curent - 4;
		}

		return -1;
	}

	/**
	 * Recolours the track and the hovered dots without touching mHoverd, so getPatern still
	 * returns the pattern.
	 */
	public void failSelection() {
		mTrack.failSelection();

		for (int i = 1; i < FIELD_COUNT + 1; i++) {
			final CustomImageButton child = getPaternView(i);

			if (child.isHovered())
				child.setFaild();
		}
	}

	public void succeedSelection() {
		mTrack.succeedSelection();

		for (int i = 1; i < FIELD_COUNT + 1; i++) {
			final CustomImageButton child = getPaternView(i);

			if (child.isHovered())
				child.setSucceed();
		}
	}

	/**
	 * Resets the track points and every dot's look but keeps mHoverd and the current and past
	 * indices, so getPatern and isSelection still report the last pattern.
	 */
	public void hideSelection() {
		mTrack.clearSelection();

		for (int i = 1; i < FIELD_COUNT + 1; i++) {
			final CustomImageButton child = getPaternView(i);
			child.clearState();
		}
	}

	public void clearSelection() {
		mPastChild = -1;
		mCurentChild = -1;

		mTrack.clearSelection();
		mHoverd.clear();

		// position rises in step with i, so each dot's tag equals its grid index 1..9.
		for (int i = 1, position = 0; i < FIELD_COUNT + 1; i++) {
			position++;

			final CustomImageButton child = getPaternView(i);
			child.clearState();
			child.setTag(position);
		}
	}

	public boolean isSelection() {
		return mHoverd.size() > 0;
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (mEnabled != enabled)
			mEnabled = enabled;
	}

	private CustomImageButton getPaternView(int position) {
		// The cell position is the child index in mLayout, where index 0 is the track; each cell's
		// first child is the dot button.
		final LinearLayout layout = (LinearLayout) mLayout.getChildAt(position);
		return (CustomImageButton) layout.getChildAt(0);
	}

	/**
	 * Passes the selected tags in selection order with an empty separator.
	 */
	public String getPatern() {
		return Implements.implode(mHoverd, "");
	}
}
