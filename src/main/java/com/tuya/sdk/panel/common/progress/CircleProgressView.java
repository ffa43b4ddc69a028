/*
 * Draws a grey rim with a coloured arc, either sized to a value clamped to 0..100 with a rounded
 * percentage in the middle, or as a fixed 60-degree piece turning round the ring. One
 * ValueAnimator field drives both modes. setValueAnimated tweens the value, spin loops an angle,
 * and each start cancels whatever animator ran before. The current mode lives in mState, which
 * setState changes and reports to the listener only when it really changes. The window attach and
 * detach hooks stop and restart the spin so it never runs while the view is off screen.
 */
package com.tuya.sdk.panel.common.progress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that shows a value of 0 to 100 (with its number in the middle), or spins while the value is
 * unknown; each change of state goes to the listener.
 */
public class CircleProgressView extends View {
    /**
     * Upper bound of the value. Every setter clamps into 0..MAX, and onDraw turns the value into a
     * fraction of 360 degrees with it.
     */
    private static final float MAX = 100f;
    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArea = new RectF();
    private int mBarColor = Color.parseColor("#FF2C6FD1");
    /**
     * Copied once when the view is built; a later setBarColor does not change the spinning colour.
     */
    private int mSpinBarColor = mBarColor;
    /**
     * Always within 0..MAX, because setValue clamps it and the animator runs between the current
     * value and a clamped target.
     */
    private float mValue;
    /**
     * Degrees, 0..360, read by onDraw only in the SPINNING state.
     */
    private float mSpinAngle;
    /**
     * At most one animator is live; null when nothing runs.
     */
    private ValueAnimator mAnimator;
    private AnimationState mState = AnimationState.IDLE;
    private AnimationStateChangedListener mListener;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setColor(Color.parseColor("#FFD0D0D0"));
        mBarPaint.setStyle(Paint.Style.STROKE);
        // Rounded ends on the bar only; the rim is a closed circle and needs none.
        mBarPaint.setStrokeCap(Paint.Cap.ROUND);
        mTextPaint.setColor(Color.parseColor("#FF202020"));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnAnimationStateChangedListener(AnimationStateChangedListener listener) {
        mListener = listener;
    }

    public void setBarColor(int color) {
        mBarColor = color;
        invalidate();
    }

    public void setSpinBarColor(int color) {
        mSpinBarColor = color;
        invalidate();
    }

    public void setTextColor(int color) {
        mTextPaint.setColor(color);
        invalidate();
    }

    public void setRimColor(int color) {
        mRimPaint.setColor(color);
        invalidate();
    }

    public float getCurrentValue() {
        return mValue;
    }

    public void setValue(float value) {
        cancelAnimator();
        // Examples: 130 is stored as 100, -5 as 0, and 42.5 stays 42.5.
        mValue = Math.max(0, Math.min(MAX, value));
        // cancelAnimator keeps the old animator's end callback from reporting, so the move to IDLE
        // is reported here, and only if the state was not IDLE already.
        setState(AnimationState.IDLE);
        invalidate();
    }

    public void setValueAnimated(float value) {
        // The default duration is 900 ms.
        setValueAnimated(value, 900);
    }

    public void setValueAnimated(float value, long duration) {
        cancelAnimator();
        // Starts from the value shown now, so an animation cut off halfway carries on from where
        // it stopped instead of jumping.
        mAnimator = ValueAnimator.ofFloat(mValue, Math.max(0, Math.min(MAX, value)));
        mAnimator.setDuration(duration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mValue = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancelled animator still calls onAnimationEnd. Because cancelAnimator has
                // already cleared the field, that late call fails this test and cannot flip a
                // newer animation's state to IDLE.
                if (mAnimator == animation) {
                    mAnimator = null;
                    setState(AnimationState.IDLE);
                }
            }
        });
        // Reported before start, so the listener hears ANIMATING before any IDLE from the end
        // callback.
        setState(AnimationState.ANIMATING);
        mAnimator.start();
    }

    /**
     * Turns the ring until a value is set or stopSpinning is called.
     */
    public void spin() {
        cancelAnimator();
        // One full turn per second, repeated forever; only cancelAnimator stops it, and it never
        // reaches onAnimationEnd on its own.
        mAnimator = ValueAnimator.ofFloat(0, 360);
        mAnimator.setDuration(1000);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mSpinAngle = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        setState(AnimationState.SPINNING);
        mAnimator.start();
    }

    public void stopSpinning() {
        // A value animation in progress is left running; only a spin is stopped here.
        if (mState == AnimationState.SPINNING) {
            cancelAnimator();
            setState(AnimationState.IDLE);
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching cancels the spin but leaves the state at SPINNING, so reattaching restarts it.
        // spin's setState is then a no-op, and the listener is not told SPINNING twice.
        if (mState == AnimationState.SPINNING && mAnimator == null) {
            spin();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only a spin is cancelled; a running value animation is left to finish.
        if (mState == AnimationState.SPINNING) {
            cancelAnimator();
        }
        super.onDetachedFromWindow();
    }

    private void cancelAnimator() {
        if (mAnimator != null) {
            ValueAnimator animator = mAnimator;
            // The field is cleared before cancel so that the end callback, which fires during
            // cancel, sees a different animator and does nothing.
            mAnimator = null;
            animator.cancel();
        }
    }

    private void setState(AnimationState state) {
        // Repeats are dropped, so the listener gets only real changes.
        if (mState != state) {
            mState = state;
            if (mListener != null) {
                mListener.onAnimationStateChanged(state);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a twelfth of the shorter side. For a 120×120 view it is 10, and the arc's
        // box runs from 10 to 110, leaving half a stroke of margin because strokes are centred on
        // the oval.
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        mRimPaint.setStrokeWidth(stroke);
        mBarPaint.setStrokeWidth(stroke);
        mArea.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        canvas.drawArc(mArea, 0, 360, false, mRimPaint);
        if (mState == AnimationState.SPINNING) {
            mBarPaint.setColor(mSpinBarColor);
            // Canvas angle 0 points to three o'clock, so subtracting 90 starts the 60-degree piece
            // at the top when mSpinAngle is 0.
            canvas.drawArc(mArea, mSpinAngle - 90, 60, false, mBarPaint);
        } else {
            mBarPaint.setColor(mBarColor);
            // The arc sweeps clockwise from the top; a value of 25 gives 360·25/100 = 90 degrees,
            // a quarter ring.
            canvas.drawArc(mArea, -90, 360 * mValue / MAX, false, mBarPaint);
            mTextPaint.setTextSize(getHeight() / 4f);
            // Math.round turns 42.6 into "43%". The text is a quarter of the height tall, and its
            // baseline sits a third of the text size below centre so the digits look centred.
            canvas.drawText(Math.round(mValue) + "%", getWidth() / 2f, getHeight() / 2f + mTextPaint.getTextSize() / 3, mTextPaint);
        }
    }
}
