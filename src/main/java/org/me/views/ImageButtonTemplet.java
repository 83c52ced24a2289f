/*
 * An abstract square view that subclasses complete with a size, a paint setup and a drawing
 * routine. On each touch down it waits 20 ms, then plays a 200 ms grow-and-return scale animation
 * around its center. After that it passes the event to View's own handling, so click listeners
 * still fire. draw applies the current color and scale before calling the subclass's onDraw with
 * the center point.
 */
package org.me.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.CycleInterpolator;

import com.nineoldandroids.animation.ValueAnimator;

public abstract class ImageButtonTemplet extends View implements ValueAnimator.AnimatorUpdateListener
{
    private final Paint mPaint = new Paint();
    private ValueAnimator mAnimator;
    private int mColor = Color.WHITE;
    /**
     * By default the view grows to 160 percent midway through the animation and then returns; the
     * setters change these values for the next press that starts an animation.
     */
    private float mStartAnimationValue = 1.0f;
    private float mStopAnimationValue = 1.6f;
    private float mAnimationValue = 1.0f;
    
    public ImageButtonTemplet(Context context)
    {
        super(context);
        initView();
    }
    
    public ImageButtonTemplet(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }
    
    public ImageButtonTemplet(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView();
    }
    
    private void initView()
    {
        setSoundEffectsEnabled(false);
        mAnimator = new ValueAnimator();
        mAnimator.setDuration(200);
        mAnimator.setStartDelay(20);
        mAnimator.setInterpolator(new CycleInterpolator(0.5f));
        mAnimator.addUpdateListener(this);
        
        mPaint.setAntiAlias(true);
        // onInit is called from the constructor chain, so it runs before any subclass field
        // initializers or constructor body.
        onInit(mPaint);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int measureSpec = MeasureSpec.makeMeasureSpec(getSize(), MeasureSpec.EXACTLY);
        super.onMeasure(measureSpec, measureSpec);
    }
    
    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        float centerX = getWidth() / 2;
        float centerY = getHeight() / 2;
        
        // The color is applied again on every draw, so setColor only needs an invalidate to show.
        mPaint.setColor(mColor);
        canvas.scale(mAnimationValue, mAnimationValue, centerX, centerY);
        
        // This three-argument onDraw is the subclass hook; it runs under the scale, after View's
        // own drawing inside super.draw.
        onDraw(centerX, centerY, canvas);
    }
    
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
        mAnimationValue = (Float) animation.getAnimatedValue();
        invalidate();
    }
    
    public void setColor(int color)
    {
        mColor = color;
        invalidate();
    }
    
    protected int getColor()
    {
        return mColor;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                startAnimation(mStartAnimationValue, mStopAnimationValue);
                break;
        }
    
        // Returns View's own handling of the event, so click and pressed-state handling still take
        // place after the animation starts.
        return super.onTouchEvent(event);
    }
    
    protected Paint getPaint()
    {
        return mPaint;
    }
    
    protected void setStartAnimvationValue(float value)
    {
        mStartAnimationValue = value;
    }
    
    protected void setStopAnimvationValue(float value)
    {
        mStopAnimationValue = value;
    }
    
    protected float getAnimvationValue()
    {
        return mAnimationValue;
    }
    
    protected abstract int getSize();
    
    protected abstract void onInit(Paint paint);
    
    protected abstract void onDraw(float x, float y, Canvas canvas);
}
