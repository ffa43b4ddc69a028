package com.tuya.smart.android.mvp.model;

import android.content.Context;
import android.os.Handler;

import com.tuya.smart.android.mvp.bean.Result;

/**
 * The base of models: results go to the presenter's handler as messages.
 */
public abstract class BaseModel implements IModel {
    protected Context mContext;
    protected Handler mHandler;

    /**
     * With only a context there is no handler, so resultSuccess and resultError send nothing.
     */
    public BaseModel(Context context) {
        this.mContext = context;
    }

    public BaseModel(Context context, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;
    }

    /** Hands the result object to the presenter as message what. */
    protected void resultSuccess(int what, Object obj) {
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(what, obj));
        }
    }

    /** Hands a failed Result with the code and message to the presenter as message what. */
    protected void resultError(int what, String errorCode, String error) {
        if (mHandler != null) {
            // A failure reaches the presenter as a Result with only errorCode and error set, under
            // the same what that a success would use.
            Result result = new Result();
            result.errorCode = errorCode;
            result.error = error;
            mHandler.sendMessage(mHandler.obtainMessage(what, result));
        }
    }

    @Override
    public void onDestroy() {
    }
}
