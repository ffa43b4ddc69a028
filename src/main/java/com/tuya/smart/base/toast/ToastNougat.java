/*
 * Wraps the handler that a toast uses internally, found by reflection, in a handler that forwards
 * every message and swallows BadTokenException. hook changes only the toast it is given, and does
 * nothing on other Android versions or when the private fields cannot be read.
 */
package com.tuya.smart.base.toast;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;

/**
 * On Android 7.1 a toast whose window token is gone throws BadTokenException when shown; the
 * toast's handler is wrapped so that this is dropped.
 */
public class ToastNougat {
    public static void hook(Toast toast) {
        // Only API level 25 (N_MR1) is patched; every other level returns with the toast
        // unchanged.
        if (toast == null || Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
            return;
        }
        try {
            // mTN and mHandler are private framework fields. If they are missing or inaccessible,
            // the catch below leaves the toast as it was.
            Field tnField = Toast.class.getDeclaredField("mTN");
            tnField.setAccessible(true);
            Object tn = tnField.get(toast);
            Field handlerField = tn.getClass().getDeclaredField("mHandler");
            handlerField.setAccessible(true);
            final Handler handler = (Handler) handlerField.get(tn);
            // Stops a second hook on the same toast from wrapping the wrapper.
            if (handler instanceof SafeHandler) {
                return;
            }
            handlerField.set(tn, new SafeHandler(handler));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    private static class SafeHandler extends Handler {
        private final Handler mImpl;

        SafeHandler(Handler impl) {
            // Uses the same looper, so messages still run on the original handler's thread.
            super(impl.getLooper());
            mImpl = impl;
        }

        @Override
        public void dispatchMessage(Message msg) {
            try {
                // Forwards to the original handler, so all its behavior stays the same except that
                // this one exception no longer escapes.
                mImpl.dispatchMessage(msg);
            } catch (WindowManager.BadTokenException ignored) {
            }
        }
    }
}
