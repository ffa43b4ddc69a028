package com.tuya.sdk.blescan.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * A Handler whose message handling can't take the looper down: an exception is logged and dropped.
 */
public class SafeHandler extends Handler {

    public SafeHandler(Looper looper, Callback callback) {
        super(looper, callback);
    }

    @Override
    public void dispatchMessage(Message msg) {
        try {
            // Catches Exception only; an Error still reaches the looper.
            super.dispatchMessage(msg);
        } catch (Exception e) {
            Log.e("SafeHandler", "dispatchMessage", e);
        }
    }
}
