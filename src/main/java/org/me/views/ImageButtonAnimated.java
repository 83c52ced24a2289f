/*
 * Draws a square toggle button set up from styled attributes: a size, a main drawable and an
 * optional alternate drawable. Each press plays a short shrink-and-return scale animation. The
 * checked state flips, and every registered OnClickListener is called, only when that animation
 * ends, not at touch time. The checked state decides which drawable is shown, and it is saved and
 * restored with the view's instance state. Animator listeners are dropped while the view is
 * detached and added back when it is attached again.
 */
package org.me.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.CycleInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

import org.caltebex.guardian.R;

public class ImageButtonAnimated extends View implements ValueAnimator.AnimatorUpdateListener, GestureDetector.OnGestureListener, Animator.AnimatorListener
{
    private final Paint mPaint = new Paint();
    private final List<OnClickListener> mListner = new ArrayList<OnClickListener>();
    /**
     * Scale factors for the press animation: the button shrinks from full size toward 60 percent
     * and then returns.
     */
    private final float mStartAnimationValue = 1.0f;
    private final float mStopAnimationValue = 0.6f;
    
    private ValueAnimator mAnimator;
    private GestureDetector mGesture;
    private float mAnimationValue = 1.0f;
    private boolean mState = false;
    private Drawable mDrawable;
    private Drawable mDrawableChange;
    private int mSize;
    
    public ImageButtonAnimated(Context context)
    {
        super(context);
        initView(context, null);
    }
    
    public ImageButtonAnimated(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context, attrs);
    }
    
    public ImageButtonAnimated(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }
    
    /**
     * Attribute indices 0, 1 and 2 are read as size, main drawable and alternate drawable. If no
     * array is returned, mSize stays 0 and the view measures as zero by zero.
     */
    private void initView(Context context, AttributeSet attrs)
    {
        final int sizeDefault = getContext().getResources().getDimensionPixelSize(R.dimen.image_button_deafult_size);
        final TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.imageButton);
        
        if (array != null)
        {
            mSize = array.getDimensionPixelSize(0, sizeDefault);
            mDrawable = array.getDrawable(1);
            mDrawableChange = array.getDrawable(2);
            array.recycle();
        }
        
        mAnimator = new ValueAnimator();
        mAnimator.setDuration(150);
        // A half-cycle CycleInterpolator maps time t to sin(pi·t), which rises to 1 midway and
        // falls back to 0. With values 1.0 and 0.6, the scale goes from 1.0 to 0.6 at 75 ms and
        // back to 1.0 at 150 ms.
        mAnimator.setInterpolator(new CycleInterpolator(0.5f));
        mAnimator.addUpdateListener(this);
        mAnimator.addListener(this);
        
        mPaint.setAntiAlias(true);
        mGesture = new GestureDetector(context, this);
    }
    
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Detaching removed them, so a reattached button animates, toggles and notifies again.
        if (mAnimator.getListeners() == null)
        {
            mAnimator.addUpdateListener(this);
            mAnimator.addListener(this);
        }
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Removing this view as listener and update listener stops the animator from calling back
        // into a detached view. It then no longer toggles, notifies or redraws until it is
        // attached again.
        mAnimator.removeAllListeners();
        mAnimator.removeAllUpdateListeners();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Both dimensions are forced to exactly mSize, whatever the parent asks for.
        int measureSpec = MeasureSpec.makeMeasureSpec(mSize, MeasureSpec.EXACTLY);
        super.onMeasure(measureSpec, measureSpec);
    }
    
    @Override
    public void draw(Canvas canvas)
    {
        // The background is drawn before scaling, so only the drawable shrinks. Width and height
        // are halved in integer math before becoming floats, so a width of 45 puts the pivot at
        // 22.
        super.draw(canvas);
        float centerX = getWidth() / 2;
        float centerY = getHeight() / 2;
        canvas.scale(mAnimationValue, mAnimationValue, centerX, centerY);
        
        Drawable draw = null;
        
        
        // With an alternate drawable, checked shows mDrawable and unchecked shows mDrawableChange;
        // without one, mDrawable is shown in both states.
        if (mDrawableChange != null)
        {
            if (mState)
            {
                draw = mDrawable;
            }
            else
            {
                draw = mDrawableChange;
            }
        }
        else
        {
            draw = mDrawable;
        }
        
        if (draw != null)
        {
            draw.setBounds(0, 0, getWidth(), getHeight());
            draw.draw(canvas);
        }
    }
    
    /**
     * Sets the state directly, with no animation and no listener calls.
     */
    public void setChecked(boolean checked)
    {
        mState = checked;
        invalidate();
    }
    
    public boolean isChecked()
    {
        return mState;
    }
    
    /**
     * A press during a running animation is ignored, so fast repeated presses toggle only once per
     * finished animation.
     */
    private void startAnimation(float start, float stop)
    {
        if (!mAnimator.isRunning())
        {
            mAnimator.setFloatValues(start, stop);
            mAnimator.start();
        }
    }
    
    @Override
    public void onAnimationUpdate(ValueAnimator animation)
    {
        // Each frame stores the current scale and asks for a redraw, and draw applies that scale
        // around the center.
        mAnimationValue = (Float) animation.getAnimatedValue();
        invalidate();
    }
    
    @Override
    public void setOnClickListener(OnClickListener listner)
    {
        // Listeners pile up rather than replace each other, and every one added is called on each
        // toggle.
        mListner.add(listner);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Every touch event goes to the gesture detector, and its answer becomes this view's
        // answer.
        return mGesture.onTouchEvent(event);
    }
    
    @Override
    public boolean onDown(MotionEvent e)
    {
        // Any touch down starts the animation, and the toggle follows when it ends, so even a
        // press that turns into a scroll flips the state. Returning true keeps the rest of the
        // gesture coming to this view.
        startAnimation(mStartAnimationValue, mStopAnimationValue);
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) { }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) { }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return false;
    }
    
    @Override
    public void onAnimationStart(Animator animation) { }
    
    @Override
    public void onAnimationEnd(Animator animation)
    {
        // The toggle happens here, after the scale is back at 1.0, so listeners already see the
        // new state through isChecked.
        mState = !mState;
        
        for (OnClickListener listner : mListner)
            listner.onClick(this);
    }
    
    @Override
    public void onAnimationCancel(Animator animation) { }
    
    @Override
    public void onAnimationRepeat(Animator animation) { }
    
    @Override
    protected Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();
    
        SavedState myState = new SavedState(superState);
        myState.mState = mState;
    
        return myState;
    }
    
    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // State of any other class is passed to the superclass unchanged.
        if (!state.getClass().equals(SavedState.class))
        {
            super.onRestoreInstanceState(state);
        }
        else
        {
            SavedState myState = (SavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());
    
            mState = myState.mState;
            invalidate();
        }
    }
    
    /**
     * Writes the checked flag as an int, 1 for checked and 0 otherwise, after the parent state,
     * and the Parcel constructor reads the values back in the same order. CREATOR lets the
     * platform rebuild the state from a Parcel.
     */
    private static class SavedState extends Preference.BaseSavedState
    {
        private boolean mState;
    
        public SavedState(Parcel source)
        {
            super(source);
    
            this.mState = source.readInt() == 1;
        }
    
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.mState ? 1 : 0);
        }
    
        public SavedState(Parcelable superState)
        {
            super(superState);
        }
    
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
            @Override
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }
    
            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
    }
    
    
}
