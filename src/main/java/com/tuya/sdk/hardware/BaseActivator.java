package com.tuya.sdk.hardware;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tuya.smart.android.common.utils.SafeHandler;

/**
 * A pairing search whose steps run as messages on the main looper.
 */
public abstract class BaseActivator implements Handler.Callback {
    public final Context mContext;
    public final SafeHandler mHandler;
    /**
     * Binds the gateway that the search found; set by the request that starts the search.
     */
    public DeviceBinder deviceBinder;

    public BaseActivator(Context context) {
        this.mContext = context;
        // The handler is bound to the main looper, so every step runs on the main thread,
        // whichever thread builds the activator.
        this.mHandler = new SafeHandler(Looper.getMainLooper(), this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Handles no message here; subclasses give the steps.
        return false;
    }

    public abstract void startSearch();

    public abstract void stopSearch();

    public abstract void setConfigListener(ConfigCallback configListener);

    public void onDestroy() {
        // A null token removes every pending message and callback, so no step runs after destroy.
        mHandler.removeCallbacksAndMessages(null);
    }
}
