/*
 * Wraps a non-cancelable-on-touch AlertDialog that holds a CircleProgressView and two text lines,
 * building it all in the constructor. The circle starts at value 0 and spinning, and mSpin records
 * that mode so the first showProgress call stops the spin before it animates to a value.
 * showProgressSpin returns to spinning at 0, and onDestroy stops the spin, resets the value and
 * hides the dialog. An internal state listener keeps the previous AnimationState in mPreAnimState,
 * and calls the OnAnimationFinishListener when an animation settles to idle at 100 or more. The
 * back key cancels the dialog unless setDialogCannotCancel was called.
 */
package com.tuya.sdk.panel.common.progress;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tuya.smart.R;

public class ProgressView {

    /**
     * The dialog is always created in the constructor; a back press while cancellation is allowed
     * calls cancel(), which reaches this listener.
     */
    public void setOnViewCancelListener(DialogInterface.OnCancelListener onCancelListener){
        if(null!=mAlertDialog){
            mAlertDialog.setOnCancelListener(onCancelListener);
        }
    }

    public void setOnViewDismissListener(DialogInterface.OnDismissListener onDismissListener){
        if(null!=mAlertDialog){
            mAlertDialog.setOnDismissListener(onDismissListener);
        }
    }

    /**
     * Gives the value bar and the spinning bar the same color, so switching from spin to value
     * keeps one look.
     */
    public void setBarColor(int colorRes){
        mCircleProgressView.setBarColor(colorRes);
        mCircleProgressView.setSpinBarColor(colorRes);
    }

    public void setTextColor(int colorRes){
        mCircleProgressView.setTextColor(colorRes);
    }

    public void setBgBarColor(int colorRes){
        mCircleProgressView.setRimColor(colorRes);
    }

    public interface OnAnimationFinishListener{
        public void  OnAnimationFinish();
    }

    protected final  Context mContext;
    protected TextView mProgressDesc;
    protected TextView mProgressTip;
    protected CircleProgressView mCircleProgressView;
    protected AlertDialog mAlertDialog;
    /**
     * True while the circle is in spin mode; it starts true because initDialog calls spin(), and
     * every method that changes the mode keeps it in step.
     */
    protected boolean mSpin;

    private boolean mCanBackDismissed=true;

    public ProgressView(final Context context){
        mContext = context;
        initDialog();
    }

    /**
     * Afterwards the back key is consumed and the dialog stays open; touching outside never closes
     * it anyway.
     */
    public void setDialogCannotCancel(){
        mCanBackDismissed = false;
    }

    private void initDialog(){
        View view= LayoutInflater.from(mContext).inflate(R.layout.dialog_progress,null);
        mAlertDialog = new AlertDialog.
                Builder(mContext)
                .setView(view)
                .create();

        mProgressDesc=(TextView)view.findViewById(R.id.tv_upgrade_device_cut_off);
        mProgressTip=(TextView)view.findViewById(R.id.tv_upgrade_progress_tip);
        mCircleProgressView=(CircleProgressView)view.findViewById(R.id.circleView);
        // Start at 0 and spinning, so the dialog shows progress with no known value until the
        // first showProgress call.
        mCircleProgressView.setValue(0);
        mCircleProgressView.spin();
        mCircleProgressView.setOnAnimationStateChangedListener(new AnimationStateChangedListener() {

            @Override
            public void onAnimationStateChanged(AnimationState _animationState) {
                // Fires only on the move from ANIMATING to IDLE with the value at or above 100.
                // For example, animating to 60 and going idle does nothing, while animating to 100
                // and going idle fires once.
                if(mPreAnimState==AnimationState.ANIMATING&&
                        _animationState==AnimationState.IDLE&&
                        null!=mAnmationFinishlistener&&
                        null!=mCircleProgressView&&
                        mCircleProgressView.getCurrentValue()>=100){
                    mAnmationFinishlistener.OnAnimationFinish();
                }
                // Store the state for comparison on the next callback; onDestroy is the only other
                // place that resets it.
                mPreAnimState =_animationState;
            }
        });
        mSpin=true;
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        // Allowed: cancel() runs and false is returned. Not allowed: returning
                        // true consumes the key, so the dialog's own back handling never closes
                        // it.
                        if(mCanBackDismissed){
                            mAlertDialog.cancel();
                        }
                        else{
                            return  true;
                        }
                        break;

                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Stops the spin only once, on the first call after spinning; then the circle animates from
     * its current value to progress.
     */
    public void showProgress(int progress){
        if(mSpin){
            Log.i("HHHHHHS","stopSpinning....");
            mCircleProgressView.stopSpinning();
            mSpin=false;
        }
        mCircleProgressView.setValueAnimated(progress);
    }

    /**
     * Same flow as showProgress(int), but timeSpace is passed through to setValueAnimated.
     */
    public void showProgress(int progress,long timeSpace){
        if(mSpin){
            mCircleProgressView.stopSpinning();
            mSpin=false;
        }
        mCircleProgressView.setValueAnimated(progress,timeSpace);
    }

    /**
     * The value is reset to 0 on every call, even when already spinning; spin() runs only when not
     * already in spin mode.
     */
    public void showProgressSpin(){
        mCircleProgressView.setValue(0);
        if(mSpin){
            return;
        }
        mCircleProgressView.spin();
        mSpin = true;
    }

    public void showTip(String tip){
        // Text is set only when it differs, so repeated identical updates leave the view alone.
        if(!mProgressTip.getText().equals(tip)){
            mProgressTip.setText(tip);
        }
    }

    public void showDesc(String desc){
        if(!mProgressDesc.getText().equals(desc)){
            mProgressDesc.setText(desc);
        }
    }

    public void hideDialog(){
        // Show and hide both check isShowing, so repeated calls do nothing.
        if(isShow()){
            mAlertDialog.dismiss();
        }
    }

    public void showDialog(){
        if(!isShow()){
            mAlertDialog.show();
        }
    }

    private OnAnimationFinishListener mAnmationFinishlistener;

    private  AnimationState mPreAnimState = AnimationState.IDLE;

    /**
     * Leaves the view in its initial idle state. mPreAnimState returns to IDLE so a later
     * ANIMATING-to-IDLE check starts fresh, and the dialog is hidden but kept.
     */
    public void onDestroy(){
        if(mSpin){
            mCircleProgressView.stopSpinning();
            mSpin = false;
        }
        mCircleProgressView.setValue(0);
        mCircleProgressView.clearAnimation();
        mPreAnimState = AnimationState.IDLE;
        hideDialog();
    }

    public boolean isShow(){
        return mAlertDialog.isShowing();
    }

    public void setDescTextSize(int size){
        mProgressDesc.setTextSize(size);
    }

    public void setTipTextSize(int size){
        mProgressTip.setTextSize(size);
    }

    public void setDescTextColor(int color){
        mProgressDesc.setTextColor(color);
    }

    public void setTipTextColor(int color){
        mProgressTip.setTextColor(color);
    }

    public void setOnAnimationFinishListener(OnAnimationFinishListener l){
        mAnmationFinishlistener = l;
    }
}
